/*
 * Decides which folio previews the preview provider keeps in memory and on disk as the cover grid
 * scrolls or lays out. Scroll and layout events feed updateCachingWindows, which widens the
 * visible rows by a margin on each side, gathers the folios of every row in that range and passes
 * the list to the provider. The memory window is recomputed whenever the first visible row
 * changes, but the disk window only after the first row moves 250 rows or more. Two last-update
 * positions record when each window was last built, and a layout change resets them to force both.
 */
package issf.issfnews.android.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides what previews should be cached.
 */
public class PreviewCachingStrategy extends DataSetObserver
    implements OnLayoutChangeListener, OnScrollListener {

    /**
     * Row margins around the visible rows: 8 rows in memory and 500 rows on disk; 250 is how far
     * the first visible row must move before the disk window is rebuilt.
     */
    private static final int PREFETCH_IN_MEMORY_THRESHOLD = 8;
    private static final int PREFETCH_ON_DISK_THRESHOLD = 500;
    private static final int ON_DISK_UPDATE_DISTANCE = 250;

    private final FolioPreviewProvider _previewProvider;
    private final CoverGridView _view;

    /**
     * A value of -1 means the window has not been computed since creation or since the last layout
     * change.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    /**
     * Constructs PreviewCachingStrategy.
     * @param view the CoverGridView view presenting previews in the grid
     * @param previewProvider the FolioPreviewProvider
     */
    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        _previewProvider = previewProvider;
        _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        _view = view;
        // Only layout changes are subscribed here; scroll events arrive only if the owner also
        // registers this object as the grid's scroll listener.
        _view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleRow,
        final int visibleRowCount, final int totalRowCount) {
        updateCachingWindows(firstVisibleRow, visibleRowCount, totalRowCount);
    }

    private void updateCachingWindows(final int firstVisibleRow, final int visibleRowCount,
        final int totalRowCount) {
        // An empty grid, or a callback before any row is visible, changes nothing, and the stored
        // positions stay as they were.
        if ((visibleRowCount > 0) && (totalRowCount > 0)) {

            // Update preview images to keep in-memory and where to keep them
            if (_lastMemoryUpdatePosition != firstVisibleRow) {
                // With first row 20, 4 visible rows and 100 rows in total, the memory window is
                // rows 12 to 31; at first row 3 the lower bound clamps to 0, and near the end the
                // upper bound clamps to totalRowCount - 1.
                final int lowerCachingPosition =
                    Math.max(0, firstVisibleRow - PREFETCH_IN_MEMORY_THRESHOLD);
                final int upperCachingPosition =
                    Math.max(0, Math.min(totalRowCount - 1, firstVisibleRow + visibleRowCount - 1
                            + PREFETCH_IN_MEMORY_THRESHOLD));
                final List<Folio> toCache =
                    new ArrayList<Folio>(upperCachingPosition - lowerCachingPosition + 1);

                for (int i = lowerCachingPosition; i <= upperCachingPosition; ++i) {
                    // Each grid position holds a list of folios for one row, so the cache list
                    // collects folios, not rows; rows that return null add nothing.
                    final List<Folio> folios =
                        ((List<Folio>) _view.getItemAtPosition(i));
                    if (folios != null) {
                        toCache.addAll(folios);
                    }
                }
                // The folios of the whole window are passed on each update, not only those of
                // newly reached rows.
                _previewProvider.setFoliosToCacheInMemory(toCache);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                    "In-memory cache adjusted to window: (%d, %d)", lowerCachingPosition,
                    upperCachingPosition);
                _lastMemoryUpdatePosition = firstVisibleRow;
            }

            // If we haven't updated on-disk caching or if the new visible row is at least
            // ON_DISK_UPDATE_DISTANCE away from the old visible row, update on-disk caching
            // positions
            if ((_lastDiskUpdatePosition == -1)
                || (Math.abs(_lastDiskUpdatePosition - firstVisibleRow) >= ON_DISK_UPDATE_DISTANCE)) {
                // For example, first row 0 with 10 visible rows and 2000 rows gives a disk window
                // of rows 0 to 509; the next rebuild happens only once the first row is 250 or
                // more rows away, in either direction.
                final int lowerCachingPosition =
                    Math.max(0, firstVisibleRow - PREFETCH_ON_DISK_THRESHOLD);
                final int upperCachingPosition =
                    Math.max(0, Math.min(totalRowCount - 1, firstVisibleRow + visibleRowCount - 1
                            + PREFETCH_ON_DISK_THRESHOLD));
                final List<Folio> toCache =
                    new ArrayList<Folio>(upperCachingPosition - lowerCachingPosition + 1);

                for (int i = lowerCachingPosition; i <= upperCachingPosition; ++i) {
                    final List<Folio> folios =
                        ((List<Folio>) _view.getItemAtPosition(i));
                    if (folios != null) {
                        toCache.addAll(folios);
                    }
                }
                _previewProvider.setFoliosToCacheOnDisk(toCache);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES,
                    "On-disk cache adjusted to window: (%d, %d)", lowerCachingPosition,
                    upperCachingPosition);
                _lastDiskUpdatePosition = firstVisibleRow;
            }
        }
    }

    /**
     * Resetting both positions to -1 makes the next update rebuild both windows, even if the first
     * visible row is unchanged.
     */
    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
        int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // The number of visible rows. Rows 3..7 give 5, and no visible rows give 0 and skip the
        // update.
        final int visibleRowCount =
            _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;

        // A layout change can alter how many rows fit or what each row holds, so both windows are
        // rebuilt from the grid's current positions, with the adapter's count used as the total
        // row count.
        if (visibleRowCount > 0) {
            invalidateCurrentCachingWindow();
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleRowCount, _view
                .getAdapter().getCount());
        }
    }
}
