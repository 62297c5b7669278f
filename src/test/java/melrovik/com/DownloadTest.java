/*
 * Exercises the download path from end to end. Tasks are queued through the app's
 * DownloadTaskManager, and DownloadService is started with intents. Host's local server supplies
 * the bodies, and network changes are faked through Robolectric's ConnectivityManager shadow.
 * Checks read each DownloadTaskItem's state and byte counts, the files in the manager's download
 * directory, and the Room records, which are only queried on Host's background thread. A gate in
 * the server holds downloads after their first kilobyte, so a test can see them running before
 * they finish.
 */
package melrovik.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import melrovik.com.dao.DownloadTaskStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The download jobs, from MainApplication's objects as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 100,000 bytes is 98 one-kilobyte chunks, so a gated download stops far short of its end.
     */
    private static final int SIZE = 100_000;
    /**
     * The application that Robolectric created, whose onCreate has already built the manager and
     * started the network monitor.
     */
    private final MainApplication app = Host.app();
    private final DownloadTaskManager manager = app.getDownloadTaskManager();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private ServiceController<DownloadService> service;

    /** The app's start reloads unfinished tasks in the background: the tests begin after it. */
    @Before
    public void started() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // MainApplication.onCreate queued loadLatestUnCompleteTasks on this pool, and waiting
        // until the pool is idle keeps that load from racing the tasks a test adds.
        Host.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    @After
    public void stop() {
        // The gate is static and shared, so it is reopened for the next test and for any server
        // threads still holding a body.
        Host.gateOpen = true;
        if (service != null) {
            // Only a test that sent a command has a service to destroy.
            service.destroy();
        }
    }

    private DownloadTaskItem task(String targetId, String url) {
        DownloadTaskItem item = DownloadTaskItem.createBlank();
        item.setTargetId(targetId);
        item.setName(targetId + ".mp3");
        item.setUrl(url);
        // The file name is the target id plus .mp3, the name that file() looks up.
        item.setState(DownloadTaskItem.WAIT);
        manager.putToWait(item);
        return item;
    }

    /** Four tasks whose downloads hold after their first kilobyte until the gate opens. */
    private List<DownloadTaskItem> gatedTasks(String prefix) throws Exception {
        String url = Host.serve(SIZE) + "/gate";
        // Closed before any task exists, so every download from this server stops after its first
        // kilobyte.
        Host.gateOpen = false;
        return Arrays.asList(task(prefix + 1, url), task(prefix + 2, url), task(prefix + 3, url), task(prefix + 4, url));
    }

    /** The host's network change: connected on Wi-Fi or mobile data, or (null) lost. */
    private void network(Integer transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Internet capability plus the given transport; with null no transport is added, and the
        // callbacks get onLost instead of onAvailable.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (transport != null) {
            shadowOf(capabilities).addTransportType(transport);
        }
        // The capabilities are set on the active network before the callbacks run, so a callback
        // that reads them sees the new transport.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (transport == null) {
                callback.onLost(connectivity.getActiveNetwork());
            } else {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        }
        Host.idle(1000); // the service's debounce
    }

    private DownloadService command(String action, String targetId) {
        // TARGET_ID is null for START, and for CANCEL it names the task to stop.
        Intent intent = new Intent(app, DownloadService.class).setAction(action).putExtra(DownloadService.TARGET_ID, targetId);
        if (service == null) {
            // Built and created once per test; later commands reuse this instance, so its state
            // carries over between them.
            service = Robolectric.buildService(DownloadService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    private long count(List<DownloadTaskItem> items, String state) {
        // Counts items by the state each object holds at the moment of the call.
        return items.stream().filter(item -> state.equals(item.getState())).count();
    }

    private File file(String name) {
        return new File(manager.getDownloadDir(), name);
    }

    @Test
    public void startDownloadsWaitingTasksThreeAtATimeOnlyWhenConnected() throws Exception {
        List<DownloadTaskItem> items = gatedTasks("t");
        DownloadService downloads = command(DownloadService.ACTION_START, null);
        // With no network yet, all four tasks stay waiting and the service stops itself.
        assertEquals(4, count(items, DownloadTaskItem.WAIT));
        assertTrue(shadowOf(downloads).isStoppedBySelf());

        network(NetworkCapabilities.TRANSPORT_WIFI);
        // Wi-Fi is up, so START goes to the foreground and begins downloading.
        command(DownloadService.ACTION_START, null);
        assertNotNull(shadowOf(downloads).getLastForegroundNotification());
        // Three with bytes and one still waiting shows the limit of three downloads at a time;
        // each running download got its first kilobyte before the gate.
        Host.waitFor(() -> items.stream().filter(item -> item.getDao().currentBytes > 0).count() == 3);
        assertEquals(3, count(items, DownloadTaskItem.RUNNING));
        assertEquals(1, count(items, DownloadTaskItem.WAIT));

        // The /404 path makes the server answer 404, so this fifth task ends in ERROR.
        DownloadTaskItem missing = task("t5", items.get(0).getUrl().replace("/gate", "/404"));
        Host.gateOpen = true;
        // Opening the gate lets the three finish and frees a slot for the fourth, so all four
        // complete.
        Host.waitFor(() -> count(items, DownloadTaskItem.COMPLETE) == 4 && DownloadTaskItem.ERROR.equals(missing.getState()));
        assertEquals(SIZE, file("t4.mp3").length());
        // totalBytes matches the length the server sent, 100,000.
        assertEquals(SIZE, items.get(0).getDao().totalBytes);
        // Waits until the service has left the foreground and isChange is false on both items
        // before the records are read.
        Host.waitFor(() -> shadowOf(downloads).isForegroundStopped() && !items.get(0).isChange() && !missing.isChange());
        // checkExist gives one status for each known target id, here both of them.
        List<DownloadTaskStatus> states = Host.background(() -> manager.checkExist(Arrays.asList("t1", "t5")));
        assertEquals(2, states.size());
        for (DownloadTaskStatus status : states) {
            assertEquals(status.targetId.equals("t1") ? DownloadTaskItem.COMPLETE : DownloadTaskItem.ERROR, status.state);
        }
    }

    @Test
    public void mobileDataDownloadsOnlyWithTheSetting() throws Exception {
        // Served without the gate, so the task completes as soon as it is allowed to start.
        DownloadTaskItem item = task("m1", Host.serve(SIZE) + "/m1");
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        command(DownloadService.ACTION_START, null);
        // On mobile data with the setting off, the task stays waiting.
        assertEquals(DownloadTaskItem.WAIT, item.getState());

        // commit writes synchronously, so the next START reads the setting as true.
        app.getSharedPreferences(MainApplication.SETTINGS, Context.MODE_PRIVATE).edit()
                .putBoolean(MainApplication.SUPPORT_MOBILE_DATA, true).commit();
        command(DownloadService.ACTION_START, null);
        Host.waitFor(() -> DownloadTaskItem.COMPLETE.equals(item.getState()));
    }

    @Test
    public void cancelStopsThatDownloadAndTheNextWaitingOneStarts() throws Exception {
        List<DownloadTaskItem> items = gatedTasks("c");
        network(NetworkCapabilities.TRANSPORT_WIFI);
        command(DownloadService.ACTION_START, null);
        Host.waitFor(() -> items.stream().filter(item -> item.getDao().currentBytes > 0).count() == 3);
        // The one waiting task is picked before the cancel, so the test can see it start
        // afterwards.
        DownloadTaskItem waiting = items.stream().filter(item -> DownloadTaskItem.WAIT.equals(item.getState())).findFirst().get();
        DownloadTaskItem running = items.stream().filter(item -> item.getDao().currentBytes > 0).findFirst().get();

        // Cancelling frees a slot, so the waiting task starts; the cancelled task's .temp file is
        // deleted and no finished file is left.
        command(DownloadService.ACTION_CANCEL, running.getTargetId());
        Host.waitFor(() -> waiting.getDao().currentBytes > 0);
        Host.waitFor(() -> !file(running.getName() + ".temp").exists());
        assertFalse(file(running.getName()).exists());
    }

    @Test
    public void networkLostPausesTheDownloadAndItsReturnResumesIt() throws Exception {
        DownloadTaskItem item = task("n1", Host.serve(SIZE) + "/gate");
        Host.gateOpen = false;
        network(NetworkCapabilities.TRANSPORT_WIFI);
        command(DownloadService.ACTION_START, null);
        Host.waitFor(() -> item.getDao().currentBytes > 0);

        // Losing the network puts the running download into SYSTEM_PAUSE.
        network(null);
        Host.waitFor(() -> DownloadTaskItem.SYSTEM_PAUSE.equals(item.getState()));
        Host.gateOpen = true;
        // With Wi-Fi back, the paused task resumes and the file still ends at the full 100,000
        // bytes.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        Host.waitFor(() -> DownloadTaskItem.COMPLETE.equals(item.getState()));
        assertEquals(SIZE, file("n1.mp3").length());
    }

    @Test
    public void recordsAreSavedReadBackReloadedAtStartAndRemoved() throws Exception {
        String[] states = {DownloadTaskItem.COMPLETE, DownloadTaskItem.RUNNING, DownloadTaskItem.SYSTEM_PAUSE,
                DownloadTaskItem.USER_PAUSE};
        DownloadTaskItem[] items = new DownloadTaskItem[states.length];
        for (int i = 0; i < states.length; i++) {
            // Port 1 has no server; these tasks are never fetched, and only their records matter.
            items[i] = task("r" + i, "http://127.0.0.1:1/r" + i);
            items[i].setState(states[i]);
        }
        // Saving runs asynchronously, and the waits below last until the last item has a database
        // id.
        manager.saveTaskRecords();
        Host.idle(500);
        Host.waitFor(() -> items[3].getDao().id > 0);
        // 10 of 20 bytes, stored by the synchronous saveTaskRecords0 on the background thread.
        items[1].setProgress(10, 20);
        Host.background(() -> {
            manager.saveTaskRecords0();
            return null;
        });
        assertEquals(4L, (long) Host.background(manager::getTotalCount));

        // Pages list the newest ids first: the second id of the first page is the offset for the
        // next page, which holds only smaller ids.
        List<DownloadTaskItem> first = Host.background(() -> manager.getListBy(0, 2));
        long offset = first.get(1).getDao().id;
        assertTrue(first.get(0).getDao().id > offset && offset > 2);
        List<DownloadTaskItem> next = Host.background(() -> manager.getListBy((int) offset, 10));
        assertEquals(2, next.size());
        assertTrue(next.get(0).getDao().id < offset && next.get(1).getDao().id < next.get(0).getDao().id);
        // Unknown ids are skipped, so one status comes back.
        assertEquals(1, Host.background(() -> manager.checkExist(Arrays.asList("r0", "none"))).size());
        assertEquals(DownloadTaskItem.COMPLETE, Host.background(() -> manager.get("r0")).getState());
        assertEquals(20, Host.background(() -> manager.getTaskProgress(Arrays.asList("r1", "none"))).get(0).getDao().totalBytes);

        shadowOf(app).clearStartedServices();
        // Calling onCreate again rebuilds the manager on the same database file and reloads the
        // unfinished tasks, which sends a START intent.
        app.onCreate(); // the app's next start, on the same database
        DownloadTaskManager restarted = app.getDownloadTaskManager();
        Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(DownloadService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // RUNNING and SYSTEM_PAUSE reload as WAIT, while USER_PAUSE stays as it was.
        assertEquals(DownloadTaskItem.WAIT, restarted.get("r1").getState());
        assertEquals(DownloadTaskItem.WAIT, restarted.get("r2").getState());
        assertEquals(DownloadTaskItem.USER_PAUSE, restarted.get("r3").getState());

        // Both the finished file and its .temp partner are created so that removeTask can be seen
        // deleting each one.
        assertTrue(file("r3.mp3").createNewFile() && file("r3.mp3.temp").createNewFile());
        Host.background(() -> {
            restarted.removeTask(items[3]);
            return null;
        });
        assertFalse(file("r3.mp3").exists() || file("r3.mp3.temp").exists());
        // One of the four records is gone.
        assertEquals(3L, (long) Host.background(restarted::getTotalCount));
    }

    /** Job 10: a track whose title.mp3 was downloaded goes to the player as that file. */
    @Test
    public void downloadedTrackPlaysFromItsLocalFile() throws Exception {
        // An empty file named after the title is enough for the track to count as downloaded.
        assertTrue(file("one.mp3").createNewFile());
        ExoPlayer player = new ExoPlayer.Builder(app).build();
        AudioPlaylist.AudioPlayItem one = new AudioPlaylist.AudioPlayItem();
        one.targetId = "1";
        one.title = "one";
        one.url = "http://127.0.0.1:1/one.mp3";
        AudioPlaylist.AudioPlayItem two = new AudioPlaylist.AudioPlayItem();
        two.targetId = "2";
        two.title = "two";
        two.url = "http://127.0.0.1:1/two.mp3";
        // setContents fills the player's window around index 0; with two items, the current one
        // sits at position 1 and the next at position 2.
        app.getAudioPlaylist().setContents(player, Arrays.asList(one, two), 0);
        // The file one.mp3 exists, so its URI is that file; two has no file and keeps its URL.
        assertEquals("file://" + file("one.mp3").getPath(), player.getMediaItemAt(1).localConfiguration.uri.toString());
        assertEquals(two.url, player.getMediaItemAt(2).localConfiguration.uri.toString());
        player.release();
    }
}
