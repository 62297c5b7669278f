/*
 * Drives the AudioPlayer plugin through the Capacitor bridge the way the web page does, and checks
 * both its JSON replies and the media controller connected to AudioService. Each test gets a fresh
 * activity and controller from Host.start and builds a playlist with setPlayList. It then calls
 * the plugin and waits on the controller, because player changes reach the controller
 * asynchronously. Tracks point at a closed local port and so fail, except those made by served,
 * which stream silent WAV audio from Host's server.
 */
package melrovik.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The AudioPlayer plugin's jobs, called through the bridge as the web side calls them. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPluginTest {
    /**
     * Runs after every test, failed ones included, so the next test's start finds no session still
     * open.
     */
    @After
    public void stop() {
        Host.stop();
    }

    /**
     * Field initialisers run for each test instance, so every test starts its own service and
     * activity; Host.start has already waited for the controller read next.
     */
    private final MainActivity activity = Host.start();
    private final MediaController controller = activity.getController();

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, method, options);
        // Every call must answer with result ok; callers read the rest of the answer.
        assertEquals("ok", answer.getString("result"));
        return answer;
    }

    private JSONObject status() throws Exception {
        return call("getStatus", "{}").getJSONObject("data");
    }

    /** Tracks that nothing serves: the player reports an error for them. */
    private static String track(String id) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"artist\":\"x\",\"cover\":\"\",\"url\":\"http://127.0.0.1:1/" + id + ".mp3\"}";
    }

    /** A track of 1000 seconds' silence served on 127.0.0.1 (the host's player plays faster than real time). */
    private static String served(String id) throws Exception {
        // 8,000,044 bytes is the 44-byte WAV header plus 8,000,000 one-byte samples, which at 8000
        // samples a second make the 1000 seconds that the duration check expects.
        return track(id).replace("http://127.0.0.1:1/" + id + ".mp3", Host.serve(8_000_044) + "/" + id + ".wav");
    }

    private void setPlayList(int index, String... ids) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            // Entries starting with { are taken as ready JSON, so callers can mix served tracks or
            // malformed entries with plain ids.
            list.append(list.length() == 0 ? "" : ",").append(id.startsWith("{") ? id : track(id));
        }
        call("setPlayList", "{\"index\":" + index + ",\"list\":[" + list + "]}");
    }

    /** The player's window, the current item in brackets, once the controller shows it. */
    private void assertWindow(String expected) {
        try {
            // On a timeout the check falls through to assertEquals, so a failure shows the
            // expected and actual windows instead of only "timed out".
            Host.waitFor(() -> expected.equals(window()));
        } catch (AssertionError e) {
            assertEquals(expected, window());
        }
    }

    private String window() {
        StringBuilder window = new StringBuilder();
        for (int i = 0; i < controller.getMediaItemCount(); i++) {
            String id = controller.getMediaItemAt(i).mediaId;
            // Items a, b and c with index 1 give "a [b] c".
            window.append(i == 0 ? "" : " ").append(i == controller.getCurrentMediaItemIndex() ? "[" + id + "]" : id);
        }
        return window.toString();
    }

    @Test
    public void setPlayListFillsTheWindowAroundTheWrappedIndexSkippingMalformedEntries() throws Exception {
        // The malformed entry is dropped, leaving four, and index 5 wraps to 5 mod 4 = 1, so b is
        // current with its neighbours on either side.
        setPlayList(5, "a", "{\"id\":\"bad\"}", "b", "c", "d");
        assertEquals("[\"a\",\"b\",\"c\",\"d\"]", call("getPlayList", "{}").getJSONArray("data").toString());
        assertEquals(1, status().getInt("current"));
        assertWindow("a [b] c");
        // Leaving out list empties the playlist.
        call("setPlayList", "{\"index\":0}");
        assertEquals("[]", call("getPlayList", "{}").getJSONArray("data").toString());
    }

    @Test
    public void appendPlaysANewIdAfterTheCurrentAndJumpsToAKnownOne() throws Exception {
        setPlayList(0, "a", "b", "c");
        // x is new, so it goes in right after the current a and starts playing.
        call("append", track("x"));
        assertEquals("[\"a\",\"x\",\"b\",\"c\"]", call("getPlayList", "{}").getJSONArray("data").toString());
        assertWindow("a [x] b");
        assertTrue(controller.getPlayWhenReady());
        // c is already listed, so append jumps to it at index 3 instead of adding it again; the
        // window wraps to b and a around it.
        call("append", track("c"));
        assertEquals(3, status().getInt("current"));
        assertWindow("b [c] a");
    }

    @Test
    public void removeResyncsTheIndexAndWithoutAnIndexRemovesNothing() throws Exception {
        setPlayList(3, "a", "b", "c", "d", "e");
        // Without an index nothing is removed.
        call("remove", "{}");
        assertEquals(5, call("getPlayList", "{}").getJSONArray("data").length());
        // Removing an item before the current one shifts the current item down, so d moves from 3
        // to 2.
        call("remove", "{\"index\":0}");
        assertEquals("[\"b\",\"c\",\"d\",\"e\"]", call("getPlayList", "{}").getJSONArray("data").toString());
        assertEquals(2, status().getInt("current"));
        assertWindow("c [d] e");
    }

    @Test
    public void removeOfTheCurrentAndOfTheLastItem() throws Exception {
        setPlayList(3, "a", "b", "c", "d", "e");
        // Removing the current d leaves index 3, which is now e, and the player moves on to e.
        call("remove", "{\"index\":3}");
        assertEquals(3, status().getInt("current"));
        Host.waitFor(() -> "e".equals(controller.getCurrentMediaItem().mediaId));
        assertFalse(window().contains("d"));

        setPlayList(0, "a");
        // Removing the only item leaves current at -1 and the player empty.
        call("remove", "{\"index\":0}");
        assertEquals(-1, status().getInt("current"));
        assertEquals(0, controller.getMediaItemCount());
    }

    @Test
    public void playMovesWithWrapAroundAndPausePauses() throws Exception {
        setPlayList(0, "a", "b", "c");
        // Offset -1 from index 0 wraps round to the last item, index 2.
        call("play", "{\"offset\":-1}");
        assertEquals(2, status().getInt("current"));
        assertWindow("b [c] a");
        assertTrue(controller.getPlayWhenReady());
        call("pause", "{}");
        assertFalse(controller.getPlayWhenReady());
        // Offset 0 keeps the current item and resumes it.
        call("play", "{\"offset\":0}");
        assertEquals(2, status().getInt("current"));
        assertTrue(controller.getPlayWhenReady());
    }

    @Test
    public void seekIsReportedAndReachesThePlayerInMilliseconds() throws Exception {
        setPlayList(0, served("a"));
        // Seeking needs a ready player, so prepare loads the served WAV first.
        controller.prepare();
        Host.waitFor(() -> controller.getPlaybackState() == Player.STATE_READY);
        // The plugin takes seconds and the player gets milliseconds, so 5 becomes 5000.
        call("seek", "{\"time\":5}");
        assertEquals(5, status().getLong("currentTime"));
        Host.waitFor(() -> controller.getCurrentPosition() == 5000);
        // 3,000,000 s is 3,000,000,000 ms, above Integer.MAX_VALUE of 2,147,483,647; getStatus
        // still reports the seconds as given.
        call("seek", "{\"time\":3000000}");
        assertEquals(3000000, status().getLong("currentTime"));
        // past the end of the track: an int overflow would have sent it back to the start
        Host.waitFor(() -> controller.getCurrentPosition() > 19000);
    }

    @Test
    public void setLoopSetsTheModeAndRefillsTheWindowButIgnoresAnUnknownMode() throws Exception {
        setPlayList(0, "a", "b", "c", "d");
        // Before any setLoop, the window already wraps round the four items, with d before a and b
        // after it.
        assertWindow("d [a] b");
        call("setLoop", "{\"mode\":\"one\"}");
        assertEquals(Player.REPEAT_MODE_ONE, controller.getRepeatMode());
        // Repeat one fills every slot of the window with the current item.
        assertWindow("a [a] a");
        // An unknown mode changes nothing, so the status still says one.
        call("setLoop", "{\"mode\":\"sometimes\"}");
        assertEquals("one", status().getString("loop"));
        call("setLoop", "{\"mode\":\"all\"}");
        assertEquals(Player.REPEAT_MODE_ALL, controller.getRepeatMode());
        assertWindow("d [a] b");
        // Random mode keeps a in the middle and puts other items beside it; which items those are
        // is not checked.
        call("setLoop", "{\"mode\":\"rand\"}");
        assertEquals("rand", status().getString("loop"));
        Host.waitFor(() -> controller.getMediaItemCount() == 3 && controller.getCurrentMediaItemIndex() == 1);
        assertEquals("a", controller.getMediaItemAt(1).mediaId);
        assertNotEquals("a", controller.getMediaItemAt(0).mediaId);
        assertNotEquals("a", controller.getMediaItemAt(2).mediaId);
    }

    @Test
    public void nextModeStopsAfterTheLastItem() throws Exception {
        setPlayList(1, "a", "b", "c");
        // From b the player moves on to c, the last item. Moving on again from c leaves the window
        // and the index unchanged and the player idle.
        controller.seekToNextMediaItem();
        assertWindow("b [c] a");
        controller.seekToNextMediaItem();
        assertWindow("b [c] a");
        assertEquals(2, status().getInt("current"));
        assertEquals(Player.STATE_IDLE, controller.getPlaybackState());

        // removing the item after the current one makes the current one last
        setPlayList(1, "a", "b", "c");
        // With c removed, b is last, and the window fills both sides with a.
        call("remove", "{\"index\":2}");
        assertWindow("a [b] a");
        controller.seekToNextMediaItem();
        assertWindow("a [b] a");
        assertEquals(1, status().getInt("current"));
        assertEquals(Player.STATE_IDLE, controller.getPlaybackState());
    }

    /** Job 9: the player moving on to another track moves the playlist and slides its window. */
    @Test
    public void playerMovingOnMovesThePlaylist() throws Exception {
        setPlayList(1, "a", "b", "c", "d");
        // Moving on from b slides the window one step, so c becomes current with b and d beside
        // it.
        controller.seekToNextMediaItem();
        assertWindow("b [c] d");
        assertEquals(2, status().getInt("current"));
    }

    @Test
    public void getStatusReportsThePlayersErrorUntilPlay() throws Exception {
        setPlayList(0, "a");
        controller.prepare();
        // The closed port makes loading fail, and MainActivity's controller listener fills
        // errorString.
        Host.waitFor(() -> !activity.errorString.isEmpty());
        assertFalse(status().getString("error").isEmpty());
        // play clears the stored error.
        call("play", "{\"offset\":0}");
        assertEquals("", status().getString("error"));
    }

    @Test
    public void playingTrackServedLocallyIsReported() throws Exception {
        setPlayList(0, served("a"));
        call("play", "{\"offset\":0}");
        // under the host the player outruns the clock and rebuffers, so it plays in short spells
        JSONObject playing = status();
        // Up to 500 polls, each a full round trip over the bridge, to catch one of the playing
        // spells.
        for (int i = 0; i < 500 && !playing.getBoolean("isPlaying"); i++) {
            playing = status();
        }
        assertTrue(playing.getBoolean("isPlaying"));
        // Duration is reported in seconds.
        assertEquals(1000, playing.getLong("duration"));
        call("pause", "{}");
        assertFalse(status().getBoolean("isPlaying"));
    }

    @Test
    @Config(instrumentedPackages = {"androidx.work"})
    public void sleepTimerStopsPlaybackWhenItFiresAndZeroCancelsIt() throws Exception {
        setPlayList(0, served("a"));
        // Cancelling with no timer set still answers ok.
        call("setTimeout", "{\"minutes\":0}");
        call("setTimeout", "{\"minutes\":2}");
        assertEquals(2, status().getInt("timeout"));
        call("setTimeout", "{\"minutes\":0}");
        // Once cancelled, the timeout reads -1.
        assertEquals(-1, status().getInt("timeout"));

        // a later timer replaces the earlier one
        call("setTimeout", "{\"minutes\":1}");
        call("setTimeout", "{\"minutes\":2}");
        call("play", "{\"offset\":0}");
        Host.waitFor(() -> controller.getPlaybackState() != Player.STATE_IDLE);
        // After 61 seconds the replaced one-minute timer would have fired, but the two-minute
        // timer is still the one reported.
        Host.idle(61_000);
        // Short extra idles give the player's and service's threads time to act before the check.
        for (int i = 0; i < 200; i++) {
            Host.idle(10);
        }
        assertEquals(2, status().getInt("timeout"));
        // Another 60 seconds passes the two-minute mark, so AudioService.minutes drops to -1 and
        // the player stops.
        Host.idle(60_000);
        Host.waitFor(() -> AudioService.minutes == -1);
        Host.waitFor(() -> controller.getPlaybackState() == Player.STATE_IDLE);
    }
}
