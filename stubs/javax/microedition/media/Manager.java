/*
 * Stand-in for the phone's media Manager, ahead of MicroEmulator's on the class path (whose
 * createPlayer answers null): "capture://video" opens the camera stand-in, CameraPlayer.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CameraPlayer(System.getProperty("camera.image"));
        }
        throw new MediaException("Unsupported locator: " + locator);
    }
}
