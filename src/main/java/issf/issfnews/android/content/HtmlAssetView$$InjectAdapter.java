/*
 * Dagger members-injection binding for HtmlAssetView. attach looks up bindings for the three
 * injected fields by their key strings, plus a members binding for the DpsAbstractWebView
 * superclass. getDependencies reports all four bindings. injectMembers fills the fields and then
 * hands the object to the superclass binding, so inherited injected fields are set too. attach
 * must precede injectMembers.
 */
package issf.issfnews.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory;
import issf.issfnews.android.utils.NetworkUtils;
import issf.issfnews.android.utils.concurrent.ThreadUtils;
import issf.issfnews.android.webview.DpsAbstractWebView;

import java.util.Set;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    // The members key names a binding that injects fields of an existing instance rather than
    // constructing one, and false marks it as not a singleton.
    super(null, "members/issf.issfnews.android.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("issf.issfnews.android.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("issf.issfnews.android.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("issf.issfnews.android.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // The superclass's members binding is requested so that fields declared in DpsAbstractWebView
    // also receive injections.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/issf.issfnews.android.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // This class's own fields are set first, and then the superclass's fields are set through its
    // binding.
    supertype.injectMembers(object);
  }
}
