package issf.issfnews.android.utils.concurrent;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TaskScheduler whose waiting tasks start in the order of their priority: the priority that
 * sorts first (compareTo) starts first, tasks of equal priority in the order they came, and a
 * null priority after all others. Scheduling a task that is already waiting again moves it to
 * its new priority. With PreemptionOptions.ALLOWED, a task that finds every slot taken cancels
 * the running task of the lowest priority if its own priority sorts before that one's.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler
{
    public enum PreemptionOptions
    {
        ALLOWED,
        NOT_ALLOWED
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final PriorityBlockingQueue<Runnable> _waiting;
    private final PreemptionOptions _preemptionOptions;
    /** The entry of every task that waits or runs, by task. */
    private final Map<Runnable, Entry> _entries = new IdentityHashMap<Runnable, Entry>();

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
    {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
    {
        this(executor, new PriorityBlockingQueue<Runnable>(), maxSimultaneousTasks, preemptionOptions);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityBlockingQueue<Runnable> queue, int maxSimultaneousTasks, PreemptionOptions preemptionOptions)
    {
        super(executor, queue, maxSimultaneousTasks);
        _waiting = queue;
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Schedules the task at the given priority, or moves it to that priority if it is waiting
     * already. A running task is left as it is.
     */
    public synchronized void schedule(Runnable task, P priority)
    {
        Entry existing = _entries.get(task);
        if (existing != null && !_waiting.remove(existing) && getRunningTasks().contains(existing))
        {
            return;
        }
        Entry entry = new Entry(task, priority);
        _entries.put(task, entry);
        boolean mustWait = !hasCapacityToRun() && !isPaused();
        schedule(entry);
        if (mustWait && _preemptionOptions == PreemptionOptions.ALLOWED)
        {
            preemptFor(entry);
        }
    }

    @Override
    public synchronized void cancelAll()
    {
        super.cancelAll();
        _entries.clear();
    }

    /**
     * Cancels the running task of the lowest priority if the waiting entry sorts before it. Its
     * slot is then freed and the best waiting entry starts.
     */
    private void preemptFor(Entry waiting)
    {
        Entry lowest = null;
        for (Runnable running : getRunningTasks())
        {
            Entry entry = (Entry) running;
            if (lowest == null || entry.compareTo(lowest) > 0)
            {
                lowest = entry;
            }
        }
        if (lowest != null && comparePriorities(waiting._priority, lowest._priority) < 0)
        {
            if (lowest._task instanceof Future)
            {
                ((Future<?>) lowest._task).cancel(true);
            }
            _entries.remove(lowest._task);
            cancel(lowest);
        }
    }

    private synchronized void onEntryDone(Entry entry)
    {
        if (_entries.get(entry._task) == entry)
        {
            _entries.remove(entry._task);
        }
    }

    /**
     * A null priority sorts after every other.
     */
    private static <P extends Comparable<? super P>> int comparePriorities(P a, P b)
    {
        if (a == null || b == null)
        {
            return a == b ? 0 : (a == null ? 1 : -1);
        }
        return a.compareTo(b);
    }

    /**
     * What the queue and the running set hold: the task with its priority and arrival order.
     */
    private final class Entry implements Runnable, Comparable<Entry>
    {
        final Runnable _task;
        final P _priority;
        final long _sequence = SEQUENCE.incrementAndGet();

        Entry(Runnable task, P priority)
        {
            _task = task;
            _priority = priority;
        }

        @Override
        public void run()
        {
            try
            {
                _task.run();
            }
            finally
            {
                onEntryDone(this);
            }
        }

        @Override
        public int compareTo(Entry another)
        {
            int result = comparePriorities(_priority, another._priority);
            if (result == 0)
            {
                result = _sequence < another._sequence ? -1 : (_sequence == another._sequence ? 0 : 1);
            }
            return result;
        }
    }
}
