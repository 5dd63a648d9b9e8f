/*
 * Signs the user out and then brings the library's folios into line with what the user is still
 * entitled to. doWork logs out first, then takes one of two paths. In content viewer mode it
 * cancels downloads and removes folios that are not installed. Otherwise it groups folios by
 * product id and cancels paid downloads; when online it fetches entitlements, rewrites the
 * entitlement fields of folios that match and clears those that don't; when offline or when the
 * fetch fails it clears only "integrator" types. Every change goes through updateWith with this
 * operation's _key, and the library is persisted only when some update reports a change.
 */
package issf.issfnews.android.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import issf.issfnews.android.auth.AuthenticationProvider;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.entitlement.Entitlement;
import issf.issfnews.android.entitlement.EntitlementService;
import issf.issfnews.android.entitlement.exceptions.EntitlementException;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.persistence.PersistenceManager;
import issf.issfnews.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>
{
    protected SignOut()
    {
        super(true);
    }
    
    /**
     * These fields are package-private so the injection adapter in the same package can assign
     * them directly.
     */
    @Inject
    AuthenticationProvider _authenticationProvider;
    
    @Inject
    LibraryModel _libraryModel;
    
    @Inject
    EntitlementService _entitlementService;

    @Inject
    NetworkUtils _networkUtils;
    
    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Must run after injection; before that, _libraryModel is still null and would be passed
        // to setOwner as null.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable
    {

        // Once any folio update reports a change this stays true, so the library is saved once
        // instead of once per folio.
        boolean needToPersist = false;

        // Logout happens before any entitlement lookup, so the later getEntitlements call runs in
        // the signed-out state.
        _authenticationProvider.logout();
        
        if (_settingsService.isAdobeContentViewer())
        {
            doWorkForAdobeContentViewer();
        }
        else
        {
        
            // A multimap, because several folios can share a product id; each key maps to a set of
            // those folios.
            Multimap<String, Folio> pendingUpdateFolios = HashMultimap.create();

            /* First, populate a collection of folios with entitlements that are pending changes */

            for (Folio folio : _libraryModel.getFolios().values())
            {

                String productId = folio.getProductId();
                // Folios with a null or empty product id are neither cancelled nor reconciled;
                // they stay exactly as they are.
                if (Strings.isNullOrEmpty(productId))
                {
                    // Folios without a product id are skipped.
                    continue;

                }

                pendingUpdateFolios.put(productId, folio);

                /* If the folio is being downloaded, cancel its download. */
                if (!folio.isFree() && folio.isDownloading())
                {
                    String entitlementType = folio.getEntitlementType();
                    if (entitlementType != null)
                    {

                        Operation stateChangingOperation = folio
                                .getCurrentStateChangingOperation();

                        if ((stateChangingOperation != null)
                                && stateChangingOperation instanceof BaseFolioDownload)
                        {
                            stateChangingOperation.cancel();
                        }
                    }
                }
            }

            if (_networkUtils.isOnline())
            {

                try
                {
                    List<Entitlement> entitlements = _entitlementService
                            .getEntitlements();

                    // A null list leaves the map untouched and changes no folio, not even
                    // integrator types.
                    if (entitlements != null)
                    {
                        
                        for (Entitlement entitlement : entitlements)
                        {

                            // Multimap.get returns an empty collection, never null, for an unknown
                            // product id, which is why emptiness is the test here.
                            Collection<Folio> folios = pendingUpdateFolios.get(entitlement.productId);
                            if (!folios.isEmpty())
                            {
                                for (Folio folio : folios)
                                {

                                    // Null entitlement fields become empty strings, so every
                                    // matched folio gets all three subscriber and type fields
                                    // overwritten.
                                    FolioDescriptor vo = new FolioDescriptor();
                                    vo.id = folio.getId();
                                    vo.entitlementType = Strings
                                            .nullToEmpty(entitlement.type);
                                    vo.subscriberId = Strings
                                            .nullToEmpty(entitlement.subscriberId);
                                    vo.subscriberType = Strings
                                            .nullToEmpty(entitlement.subscriberType);

                                    boolean changed = folio.updateWith(_key, vo);
                                    needToPersist = changed || needToPersist;

                                }

                                // Removing the key keeps these folios out of the clearing loop
                                // below. If a second entitlement carries the same product id, for
                                // example two entitlements for "A", the second finds no folios and
                                // only logs the error.
                                pendingUpdateFolios.removeAll(entitlement.productId);
                                
                            } else {
                                
                                DpsLog.e(DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %s"
                                                + "could not complete because the folio could not be found.",
                                        entitlement.productId);
                            }
                        }

                        /*
                         * Any folios left in the pendingUpdateFolios collection
                         * have no matching entitlement, so their entitlement
                         * type is cleared.
                         */

                        for (Folio folio : pendingUpdateFolios.values())
                        {

                            FolioDescriptor vo = new FolioDescriptor();
                            vo.id = folio.getId();
                            vo.entitlementType = Strings.nullToEmpty("");

                            boolean changed = folio.updateWith(_key, vo);
                            needToPersist = changed || needToPersist;
                        }

                        // The flag is reset after saving so the final check at the end of doWork
                        // does not persist a second time.
                        if (needToPersist)
                        {
                            _libraryModel.persist();
                            needToPersist = false;
                        }

                    }

                } catch (EntitlementException ex)
                {

                    // When the fetch fails, no entitlement has been applied yet, so every folio
                    // with a product id is checked, but only the "integrator" ones are cleared.
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, ex, "exception while trying to get entitlements.");

                    // Since we can't access the server to update the
                    // entitlements, clear the "integrator" entitlement types
                    // of the folios that are still in the pendingUpdateFolios
                    // collection.

                    boolean changed = clearIntegratorEntitlements(pendingUpdateFolios.values());
                    needToPersist = changed || needToPersist;

                }

            } else {
    
                // When offline, the same integrator-only clearing applies to every folio that has
                // a product id.
                boolean changed = clearIntegratorEntitlements(pendingUpdateFolios.values());
                needToPersist = changed || needToPersist;
            }
    
            if (needToPersist)
            {
                _libraryModel.persist();
            }
        }
    }

    /**
     * When the AdobeContentViewerService is being used, signing out cancels
     * any running folio downloads and removes the {@link Folio Folios} that
     * are not installed so they don't show up in the library.
     * 
     * @throws Throwable
     */
    private void doWorkForAdobeContentViewer() throws Throwable
    {
        // Removals are collected and applied after the loop, so the model's folio map is not
        // changed while it is being iterated.
        List<Folio> foliosToRemove = new ArrayList<Folio>();

        // Cancel any folios currently being downloaded.
        for (Folio folio : _libraryModel.getFolios().values())
        {
            Operation currentOp = folio.getCurrentStateChangingOperation();
            // instanceof is false for null, so a folio with no current operation is skipped
            // without a separate check; unlike the normal path, free folios are cancelled too.
            if (currentOp instanceof BaseFolioDownload)
            {
                currentOp.cancel();
            }

            if (!folio.isInstalled())
            {
                foliosToRemove.add(folio);
            }
        }

        // Remove and unpersist the folios not installed.
        if (foliosToRemove.size() > 0)
        {
            // The folios are removed and the library saved before each folio is unpersisted.
            _libraryModel.removeFolios(_key, foliosToRemove);
            _libraryModel.persist();

            for (Folio folio : foliosToRemove)
            {
                folio.unpersist();
            }
        }
    }

    /**
     * Returns true if at least one integrator folio reported a change. Other entitlement types are
     * left alone, and an empty collection returns false.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios)
    {
     
        boolean needToPersist = false;

        for (Folio folio : folios)
        {
            // Calling equals on the literal handles a null entitlement type, which simply does not
            // match.
            if ("integrator".equals(folio.getEntitlementType()))
            {
                FolioDescriptor vo = new FolioDescriptor();
                vo.id = folio.getId();
                vo.entitlementType = Strings
                        .nullToEmpty("");

                boolean changed = folio.updateWith(_key, vo);
                needToPersist = changed || needToPersist;
            }
        }

        return needToPersist;
    }
}
