/*
 * Dagger binding that creates DpsWebViewClient objects and fills in their injected fields. attach
 * must run first so the linker can resolve the NetworkUtils and NavigationController bindings.
 * getDependencies reports both of them for member injection. get and injectMembers then read
 * instances from them.
 */
package issf.issfnews.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.controller.NavigationController;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link issf.issfnews.android.webview.DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // The third argument is false, so no single instance is cached and each get call returns a new
    // client.
    super("issf.issfnews.android.webview.DpsWebViewClient", "members/issf.issfnews.android.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("issf.issfnews.android.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  /**
   * Creates the client with its public constructor, then sets both fields through injectMembers
   * before handing it out.
   */
  @Override public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_networkUtils);
      injectMembersBindings.add(_navigationController);
    }

  /**
   * Relies on attach having set both bindings; the values come from whatever scope those bindings
   * have.
   */
  @Override public void injectMembers(DpsWebViewClient object) {
	  object._networkUtils = _networkUtils.get();
	  object._navigationController = _navigationController.get();
    }
}
