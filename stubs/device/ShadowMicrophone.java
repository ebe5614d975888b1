/*
 * Stand-in for the phone's microphone (not part of the app): Robolectric's MediaRecorder writes no
 * file, so when a recording stops this shadow writes the clip the microphone heard to the output
 * file the app set: a short text naming how long it recorded. Every other MediaRecorder call keeps
 * Robolectric's own shadow. Phone's speaker plays such a clip back as that text.
 */
package device;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String clip = "voice " + (System.currentTimeMillis() - started) + " ms";
        try (FileOutputStream output = new FileOutputStream(getOutputPath())) {
            output.write(clip.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
