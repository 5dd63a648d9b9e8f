/*
 * Tests PrioritizedTaskScheduler with one running slot and an executor that only queues what the
 * scheduler starts, so the test decides when started tasks run and can observe their order. Lower
 * priority numbers start first, equal ones in arrival order, and null after every number.
 * Scheduling a waiting task again moves it, and with preemption allowed a more urgent task cancels
 * the running one.
 */
package issf.issfnews.android.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest
{
    /** Holds what the scheduler starts until the test runs it. */
    private final LinkedList<Runnable> _started = new LinkedList<Runnable>();
    /**
     * A task counts as started as soon as the scheduler hands it here, and it stays in _started
     * until runAll runs it.
     */
    private final Executor _executor = new Executor()
    {
        @Override
        public void execute(Runnable command)
        {
            _started.add(command);
        }
    };
    private final List<String> _ran = new ArrayList<String>();

    private Runnable task(final String name)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                _ran.add(name);
            }
        };
    }

    /**
     * Running a task frees the single slot, and the scheduler then starts the next waiting task,
     * adding it to _started, so the loop ends only when every scheduled task has run.
     */
    private void runAll()
    {
        while (!_started.isEmpty())
        {
            _started.removeFirst().run();
        }
    }

    @Test
    public void waitingTasksStartByPriorityThenArrivalWithNullLast()
    {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
        // "first" takes the free slot at once despite priority 5; the others wait and start in the
        // order 1, 1 (by arrival), 3, null.
        scheduler.schedule(task("first"), 5);
        scheduler.schedule(task("three"), 3);
        scheduler.schedule(task("none"), null);
        scheduler.schedule(task("one"), 1);
        scheduler.schedule(task("oneAgain"), 1);
        runAll();
        assertEquals(Arrays.asList("first", "one", "oneAgain", "three", "none"), _ran);
    }

    @Test
    public void schedulingAWaitingTaskAgainMovesItToItsNewPriority()
    {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
        scheduler.schedule(task("first"), 0);
        Runnable late = task("late");
        scheduler.schedule(task("early"), 1);
        scheduler.schedule(late, 2);
        // Rescheduling late at 0 moves it ahead of early at 1, and it runs only once.
        scheduler.schedule(late, 0);
        runAll();
        assertEquals(Arrays.asList("first", "late", "early"), _ran);
    }

    @Test
    public void aMoreUrgentTaskPreemptsTheLeastUrgentRunningOneOnlyWhenAllowed()
    {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1,
            PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        // Wrapped in a FutureTask so the test can see the cancellation; a cancelled FutureTask
        // does nothing when run, so runAll records only "high".
        FutureTask<Void> low = new FutureTask<Void>(task("low"), null);
        scheduler.schedule(low, 9);
        scheduler.schedule(task("high"), 1);
        assertTrue(low.isCancelled());
        runAll();
        assertEquals(Arrays.asList("high"), _ran);

        _ran.clear();
        // Built without preemption options, this scheduler lets the running task finish before the
        // more urgent one starts.
        PrioritizedTaskScheduler<Integer> polite = new PrioritizedTaskScheduler<Integer>(_executor, 1);
        FutureTask<Void> kept = new FutureTask<Void>(task("kept"), null);
        polite.schedule(kept, 9);
        polite.schedule(task("high"), 1);
        assertFalse(kept.isCancelled());
        runAll();
        assertEquals(Arrays.asList("kept", "high"), _ran);
    }
}
