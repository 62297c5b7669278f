/*
 * Checks TaskUtil's debounce, non-overlapping and timer tasks on Robolectric's main looper. Each
 * test counts runs of a runnable in the shared counter, then moves the looper's clock forward with
 * idle, so it can check the count at exact moments without real waiting.
 */
package melrovik.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: TaskUtil's three kinds of task on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TaskUtilTest {
    private final AtomicInteger runs = new AtomicInteger();

    /**
     * idleFor moves the main looper's simulated clock forward by ms and runs every task that falls
     * due in that time.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void debounceRunsOnceAfterTheLastCall() {
        TaskUtil task = TaskUtil.debounceTask(runs::incrementAndGet, 500);
        task.run();
        idle(200);
        task.run();
        // The second call at 200 ms restarts the 500 ms wait, so nothing has run at 699 ms and the
        // single run comes at 700 ms.
        idle(499);
        assertEquals(0, runs.get());
        idle(1);
        assertEquals(1, runs.get());
        idle(1000);
        assertEquals(1, runs.get());
    }

    @Test
    public void nonOverlappingIgnoresCallsWhileWaitingOrRunning() {
        TaskUtil task = TaskUtil.nonOverlappingTask(runs::incrementAndGet, 500);
        task.run();
        idle(300);
        // This call comes 300 ms into the first 500 ms wait, so it is dropped; no second run
        // follows it.
        task.run();
        idle(200);
        assertEquals(1, runs.get());
        idle(1000);
        assertEquals(1, runs.get());
        // The first run has finished, so this call is accepted and runs after a fresh 500 ms.
        task.run();
        idle(500);
        assertEquals(2, runs.get());
    }

    @Test
    public void aTaskThatThrowsCanRunAgain() {
        TaskUtil task = TaskUtil.nonOverlappingTask(() -> {
            throw new IllegalStateException();
        }, 100);
        task.run();
        // The exception surfaces through idle, from the looper, and the task must not be left
        // marked as running.
        assertThrows(IllegalStateException.class, () -> idle(100));
        assertFalse(task.isRunning());
    }

    @Test
    public void timerRepeatsUntilCancelled() {
        TaskUtil task = TaskUtil.timerTask(runs::incrementAndGet, 500);
        task.run();
        idle(1500);
        // A 500 ms period over 1500 ms gives runs at 500, 1000 and 1500 ms, so the count is 3.
        assertEquals(3, runs.get());
        task.cancel();
        idle(1500);
        assertEquals(3, runs.get());
    }

    @Test
    public void timerStopsWhenItsTaskCancelsIt() {
        // A one-slot array lets the lambda reach the task it belongs to, because a lambda cannot
        // refer to a local variable that is still being initialised.
        TaskUtil[] task = new TaskUtil[1];
        task[0] = TaskUtil.timerTask(() -> {
            runs.incrementAndGet();
            task[0].cancel();
        }, 500);
        task[0].run();
        idle(1500);
        assertEquals(1, runs.get());
        assertFalse(task[0].isRunning());
    }
}
