/*
 * Bridges the web layer's "AudioPlayer" calls to a media3 MediaController and to the shared
 * AudioPlaylist held by MainApplication, with the controller reached through the hosting
 * MainActivity. Playlist methods (setPlayList, append, remove, play, setLoop) pass the controller
 * to AudioPlaylist, which decides what the player holds; pause and seek act on the controller
 * directly. getStatus reads player state, playlist index and loop mode, AudioService's timer
 * minutes and the activity's error string. The plugin keeps only the last known position and
 * duration, which getStatus and seek update. setTimeout uses no controller and only sends a
 * broadcast to AudioService.
 */
package melrovik.com;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each method queues its work on the controller thread and answers with result "ok", even when
 * nothing was changed. If there is no controller, the work runs at once and still answers.
 */
@CapacitorPlugin(name = "AudioPlayer")
public class AudioPlayerPlugin extends Plugin {

    public static final String NAME = "AudioPlayer";

    /**
     * Both values are in whole seconds and keep their last values while playback is paused, so
     * getStatus reports where playback stopped.
     */
    private long currentTime = 0;
    private long duration = 0;

    /**
     * Can be null, so every caller checks the result before use.
     */
    private MediaController getController() {
        return getApp().getController();
    }

    private AudioPlaylist getPlaylist() {
        return ((MainApplication)getApp().getApplication()).getAudioPlaylist();
    }

    /**
     * The cast requires the plugin to be hosted by MainActivity.
     */
    private MainActivity getApp() {
        return (MainActivity) getActivity();
    }

    /**
     * Answers with only result "ok" and no data key when the controller or playlist is missing.
     * Position and duration are sampled only while playing; 125400 ms becomes 125 by integer
     * division.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        run(() -> {
            JSObject ret = new JSObject();
            ret.put("result", "ok");

            MediaController controller = getController();
            AudioPlaylist playlist = getPlaylist();
            if ((controller != null) && (playlist != null)) {
                boolean isPlaying = controller.isPlaying();
                if (isPlaying) {
                    currentTime = controller.getCurrentPosition() / 1000;
                    duration = controller.getContentDuration() / 1000;
                }

                JSObject data = new JSObject();
                data.put("isPlaying", isPlaying);
                // The playlist index, which is -1 when the list is empty.
                data.put("current", playlist.getIndex());
                data.put("currentTime", currentTime);
                data.put("duration", duration);
                // One of "one", "all", "rand" or "next".
                data.put("loop", playlist.getLoopMode());
                data.put("timeout", AudioService.minutes);
                data.put("error", getApp().errorString);

                ret.put("data", data);
            }
            call.resolve(ret);
        });
    }

    /**
     * Needs no controller; answers with an empty array when there is no playlist. The ids come in
     * playlist order.
     */
    @PluginMethod
    public void getPlayList(PluginCall call) {
        run(() -> {
            List<String> contents = new ArrayList<>();
            AudioPlaylist playlist = getPlaylist();
            if (playlist != null) {
                contents = playlist.getContents();
            }

            JSArray rets = new JSArray();
            for (String targetId: contents)
            {
                rets.put(targetId);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            ret.put("data", rets);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setPlayList(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  setPlayList");
        run(() -> {
            AudioPlaylist playlist = getPlaylist();
            MediaController controller = getController();
            if ((controller != null) && (playlist != null)) {
                // An index that is missing defaults to 0 and a missing list to an empty one. The
                // playlist wraps out-of-range values, so 5 on three items becomes 2.
                Integer index = call.getInt("index", 0);
                JSArray items = call.getArray("list", new JSArray());

                // getString throws when any of the five keys is missing, so that item is skipped.
                // The list can then be shorter than the input, and the index applies to the
                // shortened list.
                List<AudioPlaylist.AudioPlayItem> contents = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject item = items.getJSONObject(i);
                        AudioPlaylist.AudioPlayItem playItem = new AudioPlaylist.AudioPlayItem();
                        playItem.targetId = item.getString("id");
                        playItem.title = item.getString("title");
                        playItem.artist = item.getString("artist");
                        playItem.cover = item.getString("cover");
                        playItem.url = item.getString("url");
                        contents.add(playItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("app-sg", "parse fail, ignore one item");
                    }
                }

                // Replaces the whole list and rebuilds the player's queue around the chosen item.
                playlist.setContents(controller, contents, index);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    /**
     * Adds the item right after the current one, or jumps to it if its id is already in the list,
     * and starts playback. A success clears the activity's error text.
     */
    @PluginMethod
    public void append(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  append");
        run(() -> {
            AudioPlaylist playlist = getPlaylist();
            MediaController controller = getController();
            if ((controller != null) && (playlist != null)) {
                AudioPlaylist.AudioPlayItem playItem = new AudioPlaylist.AudioPlayItem();
                playItem.targetId = call.getString("id");
                playItem.title = call.getString("title");
                playItem.artist = call.getString("artist");
                playItem.cover = call.getString("cover");
                playItem.url = call.getString("url");
                
                playlist.append(controller, playItem);

                getApp().errorString = "";
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  remove");
        run(() -> {
            // Without an index the call does nothing but still answers "ok".
            Integer index = call.getInt("index");

            MediaController controller = getController();
            AudioPlaylist playlist = getPlaylist();
            if ((controller != null) && (index != null) && (playlist != null)) {
                playlist.remove(controller, index);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  play");
        run(() -> {
            // The offset is relative to the current item: 0 resumes it, 1 moves to the next and -1
            // to the previous, wrapping at the ends.
            Integer offset = call.getInt("offset");

            AudioPlaylist playlist = getPlaylist();
            MediaController controller = getController();
            if ((controller != null) && (offset != null) && (playlist != null)) {
                playlist.play(controller, offset);

                getApp().errorString = "";
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  pause");
        run(() -> {
            MediaController controller = getController();
            if (controller != null) {
                // Acts only on the player; the playlist's index and loop state stay unchanged.
                controller.pause();
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  seek");
        run(() -> {
            Integer time = call.getInt("time");
            MediaController controller = getController();
            if ((controller != null) && (time != null)) {
                // The seek target is stored so getStatus reports it even while paused. The time is
                // in seconds, multiplied as long so that large times don't overflow.
                currentTime = time;
                controller.seekTo(time * 1000L);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setLoop(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  setLoop");
        run(() -> {
            // AudioPlaylist ignores modes other than its four strings, so a bad mode still answers
            // "ok".
            String mode = call.getString("mode");
            MediaController controller = getController();
            AudioPlaylist playlist = getPlaylist();
            if ((playlist != null) && (controller != null)) {
                playlist.setLoopMode(controller, mode);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setTimeout(PluginCall call) {
        Log.i("app-sg", "<<<<<<[audio]<<<<<<  setTimeout");
        run(() -> {
            // The minutes travel as an extra with AudioService's timeout action; getStatus reads
            // the resulting value back from AudioService.minutes.
            Integer minutes = call.getInt("minutes");
            if (minutes != null) {
                Intent intent = new Intent();
                intent.setAction(AudioService.ACTION_TIMEOUT);
                intent.putExtra("minutes", minutes);
                getApp().sendBroadcast(intent);
            }

            JSObject ret = new JSObject();
            ret.put("result", "ok");
            call.resolve(ret);
        });
    }

    /**
     * Posts to the controller's application looper because MediaController calls must run on that
     * thread. Without a controller the work runs on the calling thread, and each body then skips
     * its controller work.
     */
    private void run(Runnable r) {
        MediaController controller = getController();
        if (controller != null) {
            new Handler(controller.getApplicationLooper()).post(r);
        } else {
            r.run();
        }
    }

    /**
     * Turns player repeat and shuffle state into the loop strings the playlist uses, with shuffled
     * repeat-all shown as "rand".
     */
    private String loopMode(int repeatMode, boolean isShuffle) {
        switch (repeatMode) {
            case Player.REPEAT_MODE_ONE:
                return "one";
            case Player.REPEAT_MODE_ALL:
                return isShuffle ? "rand" : "all";
            case Player.REPEAT_MODE_OFF:
            default:
                return "next";
        }
    }
}
