/*
 * Hosts the web bridge with the AudioPlayer plugin and connects a media controller to AudioService
 * in the background. When the connection completes on the main thread, the controller is kept for
 * getController, and its listener copies each playback error's message into errorString. onDestroy
 * releases the connection and clears the reference.
 */
package melrovik.com;

import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.BridgeActivity;
import com.google.common.util.concurrent.ListenableFuture;

public class MainActivity extends BridgeActivity {

    /**
     * The player's last error, reported by getStatus until append or play clears it.
     */
    public String errorString = "";

    /**
     * Kept so that onDestroy can release the connection whether or not it has finished.
     */
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(AudioPlayerPlugin.class);
        super.onCreate(savedInstanceState);

        SessionToken token = new SessionToken(this, new ComponentName(this, AudioService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // The listener runs on the main executor, so controller and errorString are written on the
        // main thread.
        controllerFuture.addListener(() -> {
            try {
                controller = controllerFuture.get();
                controller.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(@NonNull PlaybackException error) {
                        errorString = error.getMessage();
                    }
                });
            } catch (Exception e) {
                // A failed connection leaves controller null for good; the failure is only logged.
                Log.i("app-sg", "controller connect fail: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Null until the controller is connected to AudioService.
     */
    public MediaController getController() {
        return controller;
    }

    @Override
    public void onDestroy() {
        // releaseFuture cancels a connection that is still pending or releases a controller that
        // has connected.
        MediaController.releaseFuture(controllerFuture);
        controller = null;
        super.onDestroy();
    }
}
