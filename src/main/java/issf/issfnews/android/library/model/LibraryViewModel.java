/*
 * Keeps a filtered, sorted list of the library's folios for display and dispatches a changed
 * signal whenever that list actually changes. Refreshes run on a background executor. One trigger
 * is a successful LibraryUpdate or SignOut operation seen through the library model's change
 * signal. Another is an explicit call. Each refresh copies the model's folios and drops those the
 * current mode and the shared filter constraint exclude. It then sorts the rest and swaps in the
 * new list only when it differs from the previous one.
 */
package issf.issfnews.android.library.model;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.library.operation.FolioArchive;
import issf.issfnews.android.library.operation.FolioDownload;
import issf.issfnews.android.library.operation.FolioDownloadProgress;
import issf.issfnews.android.library.operation.LibraryUpdate;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationManager;
import issf.issfnews.android.library.operation.SignOut;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.RenditionUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The view model for the library
 */
@Singleton
public class LibraryViewModel
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    RenditionUtils _renditionUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    OperationManager _operationManager;

    /**
     * Starts null and is replaced, never edited in place, by each refresh that finds a different
     * list.
     */
    private List<Folio> _displayableFolios = null;

    /**
     * Written by UI callers and read on the executor thread, so both accessors are synchronized.
     */
    private String _filterConstraint = null;

    /**
     * Watches model changes. For a change to currentStateChangingOperation that is a LibraryUpdate
     * or SignOut, it arranges one refresh when that operation's work completes.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> payload)
        {
            for (PropertyChange<LibraryModel> change : payload)
            {
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    // The operation is read back from the model rather than from the change
                    // payload. A null operation fails both instanceof tests and is ignored.
                    Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

                    if (currentOperation instanceof LibraryUpdate || currentOperation instanceof SignOut)
                    {
                        // addOnce detaches the handler after its first dispatch, so each operation
                        // triggers at most one refresh.
                        currentOperation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> payload)
        {
            // A refresh is only queued when the operation finished without a throwable. A failed
            // update leaves the current list unchanged.
            if (payload.getThrowable() == null)
            {
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> payload)
        {

        }
    };    

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> payload)
        {

        }
    };

    /**
     * Called as operations are added to the operation manager. Download and archive operations get
     * a handler on their removed signal.
     */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> payload)
        {
            // Only the first element is examined, and the list must not be empty because get(0)
            // would throw.
            Operation<?> operation = payload.get(0);
            if (operation != null)
            {
                if (operation instanceof FolioDownload)
                {
                    ((FolioDownload)operation).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive)
                {
                    ((FolioArchive)operation).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Dispatched with a null payload. Listeners re-read getDisplayableFolios() to get the new
     * state.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * Constructor
     * 
     * @param signalFactory The signal factory
     * @param libraryModel The library model
     */
    @Inject
    public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
    {
        // Field injection must happen here, before the next line, because _operationManager is
        // otherwise still null when the constructor reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

        _changedSignal = signalFactory.createSignal();

        // The subscription is made on the constructor's model argument, while refreshes read
        // folios through the injected _libraryModel field.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    /**
     * @return The view model changed signal
     */
    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Asynchronously update the list of displayable folios
     */
    public void updateDisplayableFoliosAsync()
    {
        // Refreshes run off the caller's thread. Callers learn of the result only through the
        // changed signal.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                updateDisplayableFolios();
            }
        });
    }

    /**
     * Update the list of displayable folios.
     */
    public void updateDisplayableFolios()
    {
        // The constraint is read once under the lock, so the whole pass filters against one value
        // even if it is changed concurrently.
        String filterConstraint = getFilterConstraint();

        // The folios are copied into a new list, so removing entries through the iterator never
        // touches the model's collection.
        List<Folio> displayableFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());
        Iterator<Folio> iterator = displayableFolios.iterator();
        while (iterator.hasNext())
        {
            Folio folio = iterator.next();

            // In content-viewer mode, only free or viewable folios that match the constraint are
            // kept.
            if (_settingsService.isAdobeContentViewer())
            {
                // Remove folios that the user doesn't have access to in Adobe or that don't match the filter
                // constraint
                if ((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, filterConstraint))
                {
                    // No-op
                }
                else
                {
                    iterator.remove();
                }
            }
            else
            {
                // Remove folios that are not viewable, not in the middle of downloading,
                // and not in the process of being purchased or that don't match the filter constraint
                if ((folio.isViewable() || folio.getCurrentStateChangingOperation() != null || folio.isFree()
                                || !Strings.isNullOrEmpty(folio.getEntitlementType()) || !Strings.isNullOrEmpty(folio
                                .getPrice()))
                                && folioMatchesConstraint(folio, filterConstraint))
                {
                    // No-op
                }
                else
                {
                    iterator.remove();
                }
            }
        }
        // The list is sorted before the comparison, so a change in order alone also counts as a
        // change.
        Collections.sort(displayableFolios, _folioComparator);

        // List.equals compares folios element by element. On the first run the stored list is
        // null, so the new list is always stored and the signal fires.
        if (!displayableFolios.equals(_displayableFolios))
        {
            _displayableFolios = displayableFolios;

            _changedSignal.dispatch(null);
        }
    }

    /**
     * Get the currently displayable folios
     * 
     * @return A list of folios that can be displayed to the user
     */
    public List<Folio> getDisplayableFolios()
    {
        // Returns the stored reference, or null before the first refresh has completed.
        return _displayableFolios;
    }

    /**
     * Compares a folio with a search constraint and returns if the folio matches the search
     * 
     * @param constraint The search text
     * @return true if the text matches a part of the folio title, folio number or product id
     */
    private boolean folioMatchesConstraint(Folio folio, CharSequence constraint)
    {
        // A null or empty constraint matches every folio.
        boolean retVal = true;

        if (constraint != null && constraint.length() != 0)
        {
            // Both sides are upper-cased, making the test a case-insensitive substring match. For
            // example, "spring" matches the title "Spring Issue".
            String filterString = constraint.toString().toUpperCase();

            // The folio is rejected only when none of title, folio number or product id contains
            // the text. A null field counts as not containing it.
            if ((folio.getMagazineTitle() == null || !folio.getMagazineTitle().toUpperCase().contains(filterString))
                            && (folio.getFolioNumber() == null || !folio.getFolioNumber().toUpperCase()
                                            .contains(filterString)) && (folio.getProductId() == null || !folio.getProductId().toUpperCase().contains(filterString)))
            {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Default folio comparator.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {
        @Override
        public int compare(Folio lhs, Folio rhs)
        {
            // Orders by date, newest first, then by title and then folio number, both ascending
            // and case-insensitive, then stage folios first. A null value sorts before any
            // non-null one at every step.
            int sortOrder = 0;
            Date lhsDate = lhs.getDate();
            Date rhsDate = rhs.getDate();
            
            // Two null dates tie and fall through to the title comparison.
            if (lhsDate == null && rhsDate == null)
            {
                sortOrder = 0;
            }
            else if (lhsDate == null)
            {
                sortOrder = -1;
            }
            else if (rhsDate == null)
            {
                sortOrder = 1;
            }
            else
            {
                // Reverse for date
                sortOrder = -lhsDate.compareTo(rhsDate);
            }

            // Only consulted when the dates tie. A null title sorts first.
            if (sortOrder == 0)
            {
                String lhsTitle = lhs.getMagazineTitle();
                String rhsTitle = rhs.getMagazineTitle();

                if (lhsTitle == null && rhsTitle == null)
                {
                    sortOrder = 0;
                }
                else if (lhsTitle == null)
                {
                    sortOrder = -1;
                }
                else if (rhsTitle == null)
                {
                    sortOrder = 1;
                }
                else
                {
                    sortOrder = lhsTitle.compareToIgnoreCase(rhsTitle);
                }
            }

            // Only consulted when the dates and titles both tie.
            if (sortOrder == 0)
            {
                String lhsFolioNum = lhs.getFolioNumber();
                String rhsFolioNum = rhs.getFolioNumber();

                if (lhsFolioNum == null && rhsFolioNum == null)
                {
                    sortOrder = 0;
                }
                else if (lhsFolioNum == null)
                {
                    sortOrder = -1;
                }
                else if (rhsFolioNum == null)
                {
                    sortOrder = 1;
                }
                else
                {
                    sortOrder = lhsFolioNum.compareToIgnoreCase(rhsFolioNum);
                }
            }
            
            if (sortOrder == 0)
            {
                // Reverse sorting for boolean (we want stage at the top)
                sortOrder = Boolean.valueOf(rhs.isStage()).compareTo(lhs.isStage());
            }

            return sortOrder;
        }
    };

    /**
     * Sets the filter string for the filter method
     * 
     * @param filterString Filter string
     */
    public synchronized void setFilterConstraint(String filterString)
    {
        // Setting the constraint does not refresh the list. A later update call is needed for it
        // to take effect.
        _filterConstraint = filterString;
    }

    /**
     * Returns the current filter constraint
     * 
     * @return The last set filter constraint
     */
    public synchronized String getFilterConstraint()
    {
        return _filterConstraint;
    }
}
