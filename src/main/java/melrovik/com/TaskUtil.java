package melrovik.com;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

/**
 * Runs a task on the main looper after delayMS. The state is RUNNING from scheduling until the
 * task ends or is cancelled.
 */
public class TaskUtil {
    private static final int IDLE = 0;  // 空闲状态，可以启动新任务
    private static final int RUNNING = 1;  // 执行状态，不允许启动新任务
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Runnable taskHandle;
    private final int delayMS;
    private int state = IDLE;

    @MainThread
    protected TaskUtil(@NonNull Runnable task, int delayMS) {
        // onEnd runs in finally, so a throwing task still returns to IDLE. Otherwise a
        // non-overlapping task would refuse every later run.
        this.taskHandle = () -> {
            try {
                task.run();
            } finally {
                onEnd();
            }
        };
        this.delayMS = delayMS;
    }

    synchronized public boolean isRunning() {
        return state == RUNNING;
    }

    @MainThread
    synchronized public void run() {
        // The state is set before posting, so isRunning is already true while the task waits out
        // its delay.
        state = RUNNING;
        mainHandler.postDelayed(taskHandle, delayMS);
    }

    @MainThread
    synchronized public void cancel() {
        if (state == RUNNING) {
            state = IDLE;
            // This only removes a pending post; a task that has already started runs to the end.
            mainHandler.removeCallbacks(taskHandle);
        }
    }

    @MainThread
    protected synchronized void onEnd() {
        state = IDLE;
    }

    /**
     * 防抖任务，每次调用run都会取消正在执行或等待的任务，重新计算延迟
     *
     * @param task    任务过程
     * @param delayMS 延迟毫秒数
     * @return 任务对象
     */
    public static TaskUtil debounceTask(@NonNull Runnable task, int delayMS) {
        return new DebounceTask(task, delayMS);
    }

    /**
     * 排斥任务，如果任务正在执行或等待中，就不对run方法进行任何操作
     *
     * @param task    任务过程
     * @param delayMS 延迟毫秒数
     * @return 任务对象
     */
    public static TaskUtil nonOverlappingTask(@NonNull Runnable task, int delayMS) {
        return new NonOverlappingTask(task, delayMS);
    }

    /**
     * 定时任务，一定根据定制的时间间隔重复执行
     *
     * @param task    任务过程
     * @param delayMS 延迟毫秒数
     * @return 任务对象
     */
    public static TaskUtil timerTask(@NonNull Runnable task, int delayMS) {
        return new TimerTask(task, delayMS);
    }

    private static class TimerTask extends NonOverlappingTask {
        private TimerTask(@NonNull Runnable task, int delayMS) {
            super(task, delayMS);
        }

        @MainThread
        @Override
        protected synchronized void onEnd() {
            // Reschedules after each run ends, so runs are spaced by task time plus delayMS. For
            // example, a 100 ms task with a 1000 ms delay starts about every 1100 ms. A task that
            // cancelled itself has already gone back to IDLE and is not rescheduled.
            if (isRunning()) {
                super.onEnd();
                this.run();
            }
        }
    }

    private static class NonOverlappingTask extends TaskUtil {
        private NonOverlappingTask(@NonNull Runnable task, int delayMS) {
            super(task, delayMS);
        }

        @MainThread
        @Override
        synchronized public void run() {
            // Calls made while the task is waiting or running are ignored.
            if (!isRunning()) {
                super.run();
            }
        }
    }

    private static class DebounceTask extends TaskUtil {
        private DebounceTask(@NonNull Runnable task, int delayMS) {
            super(task, delayMS);
        }

        @MainThread
        @Override
        synchronized public void run() {
            // Each call restarts the delay. With delayMS 500 and calls at 0 ms and 200 ms, the
            // task runs once, at 700 ms.
            cancel();
            super.run();
        }
    }
}
