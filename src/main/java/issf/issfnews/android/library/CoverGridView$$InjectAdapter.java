/*
 * Injects the four service fields of CoverGridView with Dagger. CoverGridView's constructors call
 * inject on the application graph, which leads to injectMembers here. attach must have run first
 * so that each binding is set. getDependencies lists all four bindings as members dependencies. No
 * superclass binding is requested, so only these four fields are filled.
 */
package issf.issfnews.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.utils.AssetUtils;
import issf.issfnews.android.utils.DeviceUtils;

import java.util.Set;

/**
 * Implements MembersInjector but not Provider, because the view is built by its own constructors
 * and injected afterwards.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // The null provide key means no provider is offered for CoverGridView.
    super(null, "members/issf.issfnews.android.library.CoverGridView", false, CoverGridView.class);
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("issf.issfnews.android.utils.DeviceUtils", CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("issf.issfnews.android.configuration.SettingsService", CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("issf.issfnews.android.library.model.LibraryModel", CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("issf.issfnews.android.utils.AssetUtils", CoverGridView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }

  /**
   * Each field gets the instance its binding returns. CoverGridView's constructors read
   * _settingsService, _assetUtils and _libraryModel right after this runs.
   */
  @Override public void injectMembers(CoverGridView object) {
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
