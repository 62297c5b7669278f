package melrovik.com;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.room.Room;

/**
 * Builds the app's objects once: the database, the download records over it, the playlist over
 * those records, and the network monitor that the download service follows.
 */
public class MainApplication extends Application {
    public static final String SETTINGS = "settings";
    public static final String SUPPORT_MOBILE_DATA = "supportMobileData";

    private DownloadTaskManager downloadTaskManager;
    private AudioPlaylist audioPlaylist;
    private NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        MainDatabase database = Room.databaseBuilder(this, MainDatabase.class, "main.db").build();
        downloadTaskManager = new DownloadTaskManager(this, database);
        audioPlaylist = new AudioPlaylist(downloadTaskManager);
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.start();

        // Room refuses queries on the main thread. Unfinished tasks go on in the download service.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (downloadTaskManager.loadLatestUnCompleteTasks() > 0) {
                startService(new Intent(this, DownloadService.class).setAction(DownloadService.ACTION_START));
            }
        });
    }

    public DownloadTaskManager getDownloadTaskManager() {
        return downloadTaskManager;
    }

    public AudioPlaylist getAudioPlaylist() {
        return audioPlaylist;
    }

    public boolean isNetworkConnected() {
        return networkMonitor.isConnected();
    }

    public boolean isWifi() {
        return networkMonitor.isWifi();
    }

    public boolean isSupportMobileData() {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE).getBoolean(SUPPORT_MOBILE_DATA, false);
    }
}
