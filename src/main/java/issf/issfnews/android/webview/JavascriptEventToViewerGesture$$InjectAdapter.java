/*
 * A Dagger members injector that fills the single injected gesture-detector field of an existing
 * JavascriptEventToViewerGesture. It does not implement Provider, so it never creates instances.
 * attach must resolve the detector binding before injectMembers reads from it.
 */
package issf.issfnews.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.folioview.gesture.FolioViewGestureDetector;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter
        extends
        Binding<JavascriptEventToViewerGesture>
        implements
        MembersInjector<JavascriptEventToViewerGesture> {

    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter() {
        // The provide key is null because the graph cannot construct this type, only inject into
        // it.
        super(
                null,
                "members/issf.issfnews.android.webview.JavascriptEventToViewerGesture",
                false,
                JavascriptEventToViewerGesture.class);
    }

    @Override
    public void attach(Linker linker) {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker
                .requestBinding(
                        "issf.issfnews.android.folioview.gesture.FolioViewGestureDetector",
                        JavascriptEventToViewerGesture.class);
    }

    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_centralGestureDetector);
    }

    @Override
    public void injectMembers(JavascriptEventToViewerGesture object) {
        // This overwrites whatever value the field already holds.
        object._centralGestureDetector = _centralGestureDetector.get();
    }

}
