/*
 * Dagger members injector for OverlayTracker: attach looks up the FolioViewUtils and
 * TrackerService bindings by key, getDependencies reports them to the graph, and injectMembers
 * copies their current values into the tracker's fields. attach must run before the other two,
 * since the binding fields stay null until then.
 */
package issf.issfnews.android.analytics.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.folioview.controller.FolioViewUtils;

import java.util.Set;

/**
 * Injects the members of an {@link OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<TrackerService> _trackerService;

    public OverlayTracker$$InjectAdapter() {
            // The null provide key means this binding only injects members, and false marks it as
            // not a singleton.
            super(null, "members/issf.issfnews.android.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
            }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
            _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("issf.issfnews.android.folioview.controller.FolioViewUtils", OverlayTracker.class);
            _trackerService = (Binding<TrackerService>) linker.requestBinding("issf.issfnews.android.analytics.TrackerService", OverlayTracker.class);
            }

    /**
     * Adds the bindings needed to inject the members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            injectMembersBindings.add(_folioViewUtils);
            injectMembersBindings.add(_trackerService);
            }

    /**
     * Injects {@code object}'s members.
     */
    @Override
    public void injectMembers(OverlayTracker object) {
            // Assigns package-private fields directly, which works only because this adapter sits
            // in OverlayTracker's package.
            object._folioViewUtils = _folioViewUtils.get();
            object._trackerService = _trackerService.get();
            }

}
