package issf.issfnews.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.common.base.Strings;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.FolioDownloadProgress;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.library.preview.PreviewDescriptor;
import issf.issfnews.android.library.preview.PreviewLoadPriority;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.purchasing.PurchasingActivity;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.AlertUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the library grid (layout cover_view): the folio's portrait preview at the cover
 * width, its title and date, and its state: a Download, Buy (price) or View button, or a progress
 * bar while an operation changes the folio. The buttons start the matching operation; a paused or
 * failed download is offered again with the Download button, which resumes it.
 *
 * The preview is requested from the FolioPreviewProvider at IN_VIEW priority whenever the folio
 * or the width changes, and the previous request is cancelled. The shown preview is held with one
 * reference until it is replaced.
 */
public class CoverView extends LinearLayout
{
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    ThreadUtils _threadUtils;

    private ImageView _previewView;
    private CoverTextView _titleView;
    private CoverTextView _dateView;
    private Button _downloadButton;
    private Button _buyButton;
    private Button _viewButton;
    private ProgressBar _progressBar;

    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private Folio _folio = null;
    private int _coverWidth = 0;

    /** The request in flight, or null. Touched on the UI thread only. */
    private FolioPreviewProvider.RequestFuture _previewFuture = null;
    /** The preview shown, with the reference this view holds, or null. */
    private RefCountedBitmap _previewBitmap = null;
    private PreviewDescriptor _previewDescriptor = null;

    /** The operation whose progress is shown, or null. */
    private BaseFolioDownload<?> _observedDownload = null;

    public CoverView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _dateView = (CoverTextView) findViewById(R.id.cover_date);
        _downloadButton = (Button) findViewById(R.id.cover_download_button);
        _buyButton = (Button) findViewById(R.id.cover_buy_button);
        _viewButton = (Button) findViewById(R.id.cover_view_button);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);

        _downloadButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                download();
            }
        });
        _buyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                purchase();
            }
        });
        _viewButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                view();
            }
        });
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator)
    {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Shows the folio, or clears the cover and hides it (keeping its place) for null.
     */
    public void setFolio(Folio folio)
    {
        if (folio != _folio)
        {
            if (_folio != null)
            {
                _folio.getChangedSignal().remove(_folioChangedHandler);
            }
            _folio = folio;
            if (_folio != null)
            {
                _folio.getChangedSignal().add(_folioChangedHandler);
            }
        }
        setVisibility(_folio == null ? View.INVISIBLE : View.VISIBLE);
        updateTexts();
        updateState();
        updatePreviewHeight();
        requestPreview();
    }

    /**
     * Sets the width the cover is laid out at. The preview is loaded at this width, and its
     * height follows from it.
     */
    public void setCoverWidth(int width)
    {
        if (width != _coverWidth)
        {
            _coverWidth = width;
            updatePreviewHeight();
            requestPreview();
        }
    }

    private void updateTexts()
    {
        if (_folio == null)
        {
            _titleView.setText(null);
            _dateView.setText(null);
            return;
        }
        final String title = Strings.isNullOrEmpty(_folio.getFolioNumber()) ? _folio.getMagazineTitle() : _folio.getFolioNumber();
        _titleView.setText(title);
        _dateView.setText(_folio.getDate() == null ? null : android.text.format.DateFormat.getMediumDateFormat(getContext()).format(_folio.getDate()));
    }

    /**
     * Shows the control for the folio's state: progress while an operation changes it, else View
     * when viewable, Download when downloadable, Buy when purchasable, else nothing.
     */
    private void updateState()
    {
        final Operation<?> operation = _folio == null ? null : _folio.getCurrentStateChangingOperation();
        observeDownload(operation instanceof BaseFolioDownload ? (BaseFolioDownload<?>) operation : null);

        View shown = null;
        if (_folio != null)
        {
            if (isResumable(operation))
            {
                shown = _downloadButton;
            }
            else if (operation != null)
            {
                shown = _progressBar;
                updateProgress();
            }
            else if (_folio.isViewable())
            {
                shown = _viewButton;
            }
            else if (_folio.canDownload())
            {
                shown = _downloadButton;
            }
            else if (_folio.canPurchase())
            {
                _buyButton.setText(_folio.getPrice());
                shown = _buyButton;
            }
        }
        for (View control : new View[] { _downloadButton, _buyButton, _viewButton, _progressBar })
        {
            control.setVisibility(control == shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Percent of the download's bytes received; indeterminate for other operations or while the
     * total is unknown.
     */
    private void updateProgress()
    {
        final BaseFolioDownload<?> download = _observedDownload;
        final FolioDownloadProgress progress = download == null ? null : download.getProgress();
        if (progress == null || progress.getTotalBytes() <= 0)
        {
            _progressBar.setIndeterminate(true);
        }
        else
        {
            _progressBar.setIndeterminate(false);
            _progressBar.setProgress((int) Math.min(100, progress.getBytesDownloaded() * 100 / progress.getTotalBytes()));
        }
    }

    private void observeDownload(BaseFolioDownload<?> download)
    {
        if (download != _observedDownload)
        {
            if (_observedDownload != null)
            {
                _observedDownload.getProgressSignal().remove(_progressHandler);
                _observedDownload.getStateChangeSignal().remove(_progressHandler);
            }
            _observedDownload = download;
            if (_observedDownload != null)
            {
                _observedDownload.getProgressSignal().add(_progressHandler);
                _observedDownload.getStateChangeSignal().add(_progressHandler);
            }
        }
    }

    /**
     * The preview keeps the folio's portrait aspect at the cover width.
     */
    private void updatePreviewHeight()
    {
        if (_folio != null && _coverWidth > 0)
        {
            final int height = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth).dimensions.height;
            final ViewGroup.LayoutParams params = _previewView.getLayoutParams();
            if (params.height != height)
            {
                params.height = height;
                _previewView.setLayoutParams(params);
            }
        }
    }

    /**
     * Requests the preview for the current folio and width, unless it is already shown. The
     * previous request is cancelled, and a shown preview of another descriptor is dropped.
     */
    private void requestPreview()
    {
        final PreviewDescriptor descriptor = _folio == null || _coverWidth <= 0 ? null
                : new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        if (descriptor != null && descriptor.equals(_previewDescriptor)
                && (_previewBitmap != null || _previewFuture != null))
        {
            return;
        }

        if (_previewFuture != null)
        {
            _previewFuture.cancel(false);
            _previewFuture = null;
        }
        showPreview(null);
        _previewDescriptor = descriptor;

        if (descriptor != null && _loadPriorityGenerator != null)
        {
            final FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.next());
            future.getDoneSignal().add(_previewDoneHandler);
            // Set before submit: a memory cache hit completes the future inside submit.
            _previewFuture = future;
            _previewProvider.submit(future);
        }
    }

    /**
     * Shows the bitmap, taking over the caller's reference, and releases the one shown before.
     */
    private void showPreview(RefCountedBitmap bitmap)
    {
        final RefCountedBitmap previous = _previewBitmap;
        _previewBitmap = bitmap;
        _previewView.setImageBitmap(bitmap == null ? null : bitmap.getBitmap());
        if (previous != null)
        {
            previous.release();
        }
    }

    private void download()
    {
        final Folio folio = _folio;
        if (folio == null)
        {
            return;
        }
        _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable()
        {
            @Override
            public void run()
            {
                final Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (folio.isNewStateChangingOperationAllowed())
                {
                    start(_operationFactory.createFolioDownload(folio));
                }
                else if (isResumable(operation))
                {
                    operation.resume();
                }
            }
        }, null);
    }

    /**
     * A download that was paused or failed short of the end (its failure is not terminal) goes
     * on with resume.
     */
    private static boolean isResumable(Operation<?> operation)
    {
        return operation instanceof BaseFolioDownload && (operation.isPaused() || operation.getState() == OperationState.FAILED);
    }

    /**
     * The store flow needs the hosting PurchasingActivity (the library activity).
     */
    private void purchase()
    {
        if (_folio != null && _folio.isNewStateChangingOperationAllowed() && getContext() instanceof PurchasingActivity)
        {
            start(_operationFactory.createFolioPurchase(_folio, (PurchasingActivity) getContext()));
        }
    }

    private void view()
    {
        if (_folio != null)
        {
            start(_operationFactory.createViewFolio(null, _folio));
        }
    }

    private void start(Operation<?> operation)
    {
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }

    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes)
        {
            final Folio folio = changes.isEmpty() ? null : changes.get(0).getChangedObject();
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (folio == _folio)
                    {
                        updateTexts();
                        updateState();
                    }
                }
            });
        }
    };

    /**
     * Progress and state changes of the observed download.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (operation == _observedDownload)
                    {
                        updateState();
                    }
                }
            });
        }
    };

    /**
     * The fulfiller releases its reference right after the futures complete, so the preview is
     * retained here, on the completing thread, before it is handed to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>()
    {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future)
        {
            future.getDoneSignal().remove(this);
            if (future.isCancelled())
            {
                return;
            }
            RefCountedBitmap result = null;
            try
            {
                result = future.get();
            }
            catch (Exception e)
            {
                DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "[Cover] [%s] Preview request failed.", future.getDescriptor());
            }
            final RefCountedBitmap bitmap = result;
            if (bitmap != null)
            {
                bitmap.retain();
            }
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (future == _previewFuture)
                    {
                        _previewFuture = null;
                        if (bitmap != null)
                        {
                            showPreview(bitmap);
                        }
                    }
                    else if (bitmap != null)
                    {
                        bitmap.release();
                    }
                }
            });
        }
    };
}
