/*
 * Hosts a Media3 media session backed by an ExoPlayer, plus a sleep timer that stops playback.
 * onCreate builds the player and session and registers one receiver for two broadcast actions.
 * ACTION_TIMEOUT, carrying a minutes extra, schedules a TimeoutWorker through WorkManager; when
 * the delay runs out, the worker broadcasts ACTION_STOP, which the same receiver handles by
 * stopping the player and clearing the schedule. Each media item change is forwarded to the
 * application's AudioPlaylist. The static minutes field mirrors the length of the pending timer,
 * or holds -1 when none is set.
 */
package melrovik.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class AudioService extends MediaSessionService {

    public static final String ACTION_STOP = "action-stop";
    public static final String ACTION_TIMEOUT = "action-timeout";

    /**
     * Length of the pending timer in minutes, kept static so it can be read without a service
     * instance; it is set only by startTimeout and reset to -1 by releaseScheduler.
     */
    public static int minutes = -1;

    private MediaSession session;
    /**
     * Handles both registered actions and ignores an intent with any other action. A missing
     * minutes extra reads as -1, which startTimeout treats as a cancel.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_TIMEOUT.equals(action)){
                int minutes = intent.getIntExtra("minutes",-1);
                startTimeout(minutes);
            }else if(ACTION_STOP.equals(action)){
                // Stops the player without releasing it, so the session stays usable until
                // onDestroy; any pending timer is cancelled as well.
                session.getPlayer().stop();
                releaseScheduler();
            }
        }
    };

    private AudioPlaylist getAudioPlayList(){
        return ((MainApplication)this.getApplication()).getAudioPlaylist();
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The listener is attached only once the session exists, because PlayerListener reads
        // session.getPlayer() whenever the media item changes.
        ExoPlayer player = new ExoPlayer.Builder(this).build();
        session = new MediaSession.Builder(this,player).build();
        player.addListener(new PlayerListener());

        //register broadcast
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
            this.registerReceiver(receiver,new IntentFilter(ACTION_TIMEOUT),
                    Context.RECEIVER_NOT_EXPORTED);
            this.registerReceiver(receiver,new IntentFilter(ACTION_STOP),
                    Context.RECEIVER_NOT_EXPORTED);
        }else{
            this.registerReceiver(receiver,new IntentFilter(ACTION_TIMEOUT));
            this.registerReceiver(receiver,new IntentFilter(ACTION_STOP));
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the session that wraps it, and session is then nulled, so
        // a later onGetSession returns null instead of a released session.
        session.getPlayer().release();
        session.release();
        session = null;
        super.onDestroy();
        this.unregisterReceiver(receiver);
        this.releaseScheduler();
    }

    /**
     * Builds a playable item whose media id is id and whose URI is the remote URL. The metadata
     * extras carry all five raw strings, including the remote URL, alongside the typed title,
     * artist and artwork fields.
     */
    public static MediaItem createItem(String id,String title,String artist,String cover,String remoteUrl){
        Bundle extras = new Bundle();
        extras.putString("id",id);
        extras.putString("title",title);
        extras.putString("artist",artist);
        extras.putString("cover",cover);
        extras.putString("url",remoteUrl);

        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setDisplayTitle(title)
                .setArtist(artist)
                .setArtworkUri(Uri.parse(cover))
                .setExtras(extras)
                .build();
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(remoteUrl)
                .setMediaMetadata(metadata)
                .build();
    }



    private void startTimeout(int minutes) {
        // A positive value schedules a one-shot stop after that many minutes, for example 30 means
        // 30 minutes from now, replacing an earlier timer. Zero or a negative value cancels the
        // timer instead.
        if(minutes > 0){
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TimeoutWorker.class)
                    .setInitialDelay(minutes, TimeUnit.MINUTES).build();
            // Because the unique name ACTION_TIMEOUT is fixed and the policy is REPLACE, at most
            // one timer is pending: setting 30 minutes and then 10 leaves only the 10-minute
            // request.
            WorkManager.getInstance(this).enqueueUniqueWork(ACTION_TIMEOUT, ExistingWorkPolicy.REPLACE, request);
            AudioService.minutes = minutes;
        }else{
            releaseScheduler();
        }
    }

    private void releaseScheduler(){
        // cancelAllWork cancels every WorkManager request of the app, not only the request under
        // ACTION_TIMEOUT; minutes is then set to -1 to mark that no timer is set.
        WorkManager.getInstance(this).cancelAllWork();
        minutes = -1;
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    /**
     * Holds no reference to the service and reaches it only through the ACTION_STOP broadcast sent
     * with the application context. Returning success marks the one-shot work as finished.
     */
    public static class TimeoutWorker extends Worker {
    	public TimeoutWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }
        @Override
        public Result doWork() {
            Intent intent = new Intent();
            intent.setAction(ACTION_STOP);
            getApplicationContext().sendBroadcast(intent);
            return Worker.Result.success();
        }
    }

    /**
     * Keeps the shared AudioPlaylist in step with the player by passing the player and the new
     * item to onPlayerChangeMedia. A transition to a null item, or a missing playlist, is skipped.
     */
    private class PlayerListener implements Player.Listener {

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            if(mediaItem == null ) return;
            AudioPlaylist audioPlaylist = getAudioPlayList();
            if(audioPlaylist == null) return;
            audioPlaylist.onPlayerChangeMedia(session.getPlayer(),mediaItem);
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            Log.i("app-sg","``````````` Error```````````" + error.getMessage());
            error.printStackTrace();
        }
    }
}
