package melrovik.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 0, and the README's start: the app started as the host starts it, one call from the web side. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stop() {
        Host.stop();
    }

    @Test
    public void appStartsAndAnswersTheWebSide() throws Exception {
        MainActivity activity = Host.start();
        JSONObject answer = Host.call(activity, "getStatus", "{}");
        System.out.println("AudioPlayer.getStatus -> " + answer);
        assertEquals("ok", answer.getString("result"));
        assertEquals("next", answer.getJSONObject("data").getString("loop"));
    }

    /** Before its controller connects, the plugin still answers, without "data". */
    @Test
    public void callBeforeTheControllerConnectsIsAnswered() throws Exception {
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), AudioService.class));
        JSONObject answer = Host.call(Host.activity(), "getStatus", "{}");
        assertEquals("{\"result\":\"ok\"}", answer.toString());
    }
}
