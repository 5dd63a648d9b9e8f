package issf.issfnews.android.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The priority of a preview load. Lower sorts first and is loaded first: the load reason decides,
 * then the order in which the priorities were generated.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /**
     * Why a preview is loaded, most urgent first.
     */
    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    /**
     * Hands out priorities for one load reason, each later one sorting after the earlier ones.
     * Thread-safe.
     */
    public static class PreviewLoadPriorityGenerator {
        private final LoadReason _reason;
        private final AtomicLong _sequence = new AtomicLong();

        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        public PreviewLoadPriority next() {
            return new PreviewLoadPriority(_reason, _sequence.getAndIncrement());
        }
    }

    private final LoadReason _reason;
    private final long _sequence;

    private PreviewLoadPriority(LoadReason reason, long sequence) {
        _reason = reason;
        _sequence = sequence;
    }

    @Override
    public int compareTo(PreviewLoadPriority another) {
        int result = _reason.compareTo(another._reason);
        if (result == 0) {
            result = _sequence < another._sequence ? -1 : (_sequence == another._sequence ? 0 : 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return _reason + "#" + _sequence;
    }
}
