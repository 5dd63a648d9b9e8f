/*
 * Dagger member injector for DpsWebViewJavascriptInterface. attach asks the linker for the
 * NavigationController, ExternalIntentHandler and ThreadUtils bindings, and getDependencies lists
 * all three. injectMembers then copies one instance from each binding into the matching field. It
 * offers no Provider, since the class needs a handler and an overlay id passed to its constructor.
 */
package issf.issfnews.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.utils.ExternalIntentHandler;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * A binding for {@link issf.issfnews.android.webview.DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    // A null provide key means this binding can only inject members into objects built elsewhere.
    super(null, "members/issf.issfnews.android.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override 
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("issf.issfnews.android.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_navigationController);
      injectMembersBindings.add(_externalIntentHandler);
      injectMembersBindings.add(_threadUtils);
    }

  /**
   * attach must have run first, because each binding field is null until the linker fills it.
   */
  @Override public void injectMembers(DpsWebViewJavascriptInterface object) {
	object._navigationController = _navigationController.get();
	object._externalIntentHandler = _externalIntentHandler.get();
	object._threadUtils = _threadUtils.get();
  }
}
