/*
 * Runs queued downloads in a foreground service with PRDownloader, at most RUNNING_LIMIT of them
 * at once. ACTION_START enters the foreground and pulls waiting tasks from the application's
 * DownloadTaskManager. Each started task is recorded in runningTasks by target id. Completion, an
 * error or a user pause removes the task and triggers another scheduling pass, so the queue drains
 * until nothing waits and nothing runs, and then the service stops itself. ACTION_CANCEL cancels
 * one running download, network events pause or resume all running downloads, and state changes
 * are persisted through the manager's saveTaskRecords.
 */
package melrovik.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadService extends Service {

    public static final String CHANNEL_ID = "download_channel";
    private static final int NOTIFICATION_ID = 1001;

    private static final int RUNNING_LIMIT = 3;
    /**
     * Maps a task's target id to its PRDownloader download id; the map's size is the count
     * measured against RUNNING_LIMIT. It is a concurrent map because changeTaskByNetwork0 iterates
     * it on a pool thread while other methods modify it.
     */
    private final Map<String,Integer> runningTasks = new ConcurrentHashMap<>();

    public static final String ACTION_START = "action_start";
    public static final String ACTION_CANCEL = "action_cancel";
    public static final String TARGET_ID = "targetId";

    public static final String DOWNLOAD_DIR = "download";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("正在下载...")
                .setSmallIcon(R.drawable.ic_app)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).build();
    }

    private void createNotificationChannel() {
        // Uses IMPORTANCE_HIGH; creating a channel with the same id again on each onCreate does
        // not add a duplicate.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "下载通知", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private void startForegroundService() {
        // Runs on every ACTION_START and reposts the same NOTIFICATION_ID, so the notification is
        // replaced rather than stacked.
        startForeground(NOTIFICATION_ID, createNotification());
        Log.i("app-sg", "download service startForeground...OK");
    }

    private void stopForegroundService() {
        // stopForeground(true) removes the notification; stopSelf then ends the service, which
        // leads to onDestroy and the EventBus unregister there.
        stopForeground(true);
        this.stopSelf();
        Log.i("app-sg", "download service stopForeground...OK");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.createNotificationChannel();
        // Registration lets onNetworkChange receive NetworkState events; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        Log.i("app-sg", "download service create");
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.i("app-sg", "download service destroy");
    }

    private DownloadTaskManager getDownloadTaskManager() {
        return ((MainApplication) this.getApplication()).getDownloadTaskManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action is ignored. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after killing it.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        Log.i("app-sg", ">>>>>> " + action);
        if (ACTION_START.equals(action)) {
            this.startForegroundService();
            // Each ACTION_START refills any free slots, so repeated starts while downloads run
            // only add tasks up to the limit.
            scheduleWaitTask();
        } else if (ACTION_CANCEL.equals(action)) {
            String targetId = intent.getStringExtra(TARGET_ID);
            // Removing the entry first frees its slot before rescheduling. An id that is not
            // running yields null and leaves everything unchanged; the stored state of the task is
            // not touched here.
            Integer downloadId = this.runningTasks.remove(targetId);
            if(downloadId != null){
                PRDownloader.cancel(downloadId);
                scheduleWaitTask();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Network events pass through TaskUtil.debounceTask with a 1000 argument; the pass it triggers
     * runs on AsyncTask's thread pool, not on the main thread that delivers the event.
     */
    private final TaskUtil changeTaskByNetwork = TaskUtil.debounceTask(
            ()->AsyncTask.THREAD_POOL_EXECUTOR.execute(this::changeTaskByNetwork0),1000);
    @Subscribe(threadMode = ThreadMode.MAIN)
    synchronized public void onNetworkChange(NetworkMonitor.NetworkState state) {
        this.changeTaskByNetwork.run();
    }

    /**
     * Only running downloads are affected; waiting tasks are not started here, and no scheduling
     * pass follows.
     */
    private void changeTaskByNetwork0(){
        //不区分具体网络状态，只是简单地恢复或暂停所有任务
        if (canDownload()) {
            for (Integer tag : runningTasks.values()) {
                PRDownloader.resume(tag);
            }
        } else {
            for (Integer tag : runningTasks.values()) {
                PRDownloader.pause(tag);
            }
        }
    }

    private boolean canDownload() {
        MainApplication app = (MainApplication) this.getApplication();
        // Downloading is allowed only when connected and either on Wi-Fi or with the application's
        // mobile-data option on; for example, mobile data with the option off yields false.
        return app.isNetworkConnected() && (app.isWifi() || app.isSupportMobileData());
    }

    /**
     * Synchronized because it is reached from onStartCommand and, through onTaskEnd, from download
     * callbacks, and free slots come from runningTasks.size(). Example: with 1 download running,
     * value is 3 - 1 = 2, so at most two waiting tasks start. When downloading is not allowed,
     * nothing starts, and the service stops only if nothing is running.
     */
    private synchronized void scheduleWaitTask() {
        if(canDownload()){
            int value = RUNNING_LIMIT - this.runningTasks.size();
            if(value > 0){
                DownloadTaskManager manager = this.getDownloadTaskManager();
                List<DownloadTaskItem> waitTasks = manager.getWaitTasks(value);
                // No waiting work is left, so the service stops, but only once the last running
                // download has also ended.
                if (waitTasks.isEmpty()) {
                    if(this.runningTasks.isEmpty()){
                        this.stopForegroundService();
                    }
                } else {
                    for (DownloadTaskItem item : waitTasks) {
                        // The state is set to RUNNING before startTask, so a later getWaitTasks
                        // call, which returns only WAIT items, cannot pick the same item again.
                        item.setState(DownloadTaskItem.RUNNING);
                        int downloadId = this.startTask(item, manager.getDownloadDir());
                        this.runningTasks.put(item.getTargetId(),downloadId);
                    }
                    // One save covers every item just marked RUNNING.
                    saveTaskRecords();
                }
            }
        }else{
            if(this.runningTasks.isEmpty()){
                this.stopForegroundService();
            }
        }
    }

    /**
     * Called on completion, on an error, or on a pause already marked USER_PAUSE. It frees the
     * slot and tries at once to start the next waiting task.
     */
    private void onTaskEnd(DownloadTaskItem item){
        this.runningTasks.remove(item.getTargetId());
        this.scheduleWaitTask();
    }

    /**
     * Returns PRDownloader's id, which is later used to cancel, pause and resume. A pause ends the
     * task only when the item was already marked USER_PAUSE. Any other pause, such as one from the
     * network pass, becomes SYSTEM_PAUSE and keeps its slot in runningTasks.
     */
    private int startTask(DownloadTaskItem item,File dir){
        return PRDownloader.download(item.getUrl(), dir.getAbsolutePath(), item.getName()).build()
            .setOnStartOrResumeListener(()->{
                item.setState(DownloadTaskItem.RUNNING);
                this.saveTaskRecords();
            }).setOnPauseListener(()->{
                if(DownloadTaskItem.USER_PAUSE.equals(item.getState())){
                    this.onTaskEnd(item);
                }else{
                    item.setState(DownloadTaskItem.SYSTEM_PAUSE);
                }
                this.saveTaskRecords();
            }).setOnProgressListener(progress->{
                // Progress only marks the item as changed; it is written out by the next
                // saveTaskRecords that another event triggers.
                item.setProgress(progress.currentBytes,progress.totalBytes);
            }).start(new OnDownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // The state is set before saving, so the save writes COMPLETE and then drops
                    // the item from the manager's map of uncompleted tasks.
                    item.setState(DownloadTaskItem.COMPLETE);
                    saveTaskRecords();
                    DownloadService.this.onTaskEnd(item);
                }
                @Override
                public void onError(com.downloader.Error error) {
                    item.setState(DownloadTaskItem.ERROR);
                    Log.i("app-sg","task error: " + item.getTargetId() + "," + error.getServerErrorMessage());
                    saveTaskRecords();
                    DownloadService.this.onTaskEnd(item);
                }
            });
    }

    private void saveTaskRecords(){
        this.getDownloadTaskManager().saveTaskRecords();
    }
}
