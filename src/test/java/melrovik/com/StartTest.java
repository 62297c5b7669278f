package melrovik.com;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 0, and the README's start: the app started as the host starts it, one call from the web side. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndAnswersTheWebSide() throws Exception {
        MainActivity activity = Host.start();
        JSONObject answer = Host.call(activity, "getStatus", "{}");
        System.out.println("AudioPlayer.getStatus -> " + answer);
        assertEquals("ok", answer.getString("result"));
        assertEquals("next", answer.getJSONObject("data").getString("loop"));
    }
}
