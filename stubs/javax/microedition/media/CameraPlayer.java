/*
 * Camera stand-in (the phone's camera is a device): a Player whose only frame is the picture in the
 * file named by the system property camera.image. It draws nothing, so the viewfinder stays blank;
 * start, stop, setVisible and close only change its state.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

class CameraPlayer extends BasicPlayer implements VideoControl {

    private final String file;
    private BufferedImage frame;

    CameraPlayer(String file) {
        this.file = file;
    }

    public void realize() throws MediaException {
        BufferedImage picture = null;
        try {
            picture = file == null ? null : ImageIO.read(new File(file));
        } catch (IOException e) {
            // reported below, as a missing picture
        }
        if (picture == null) {
            throw new MediaException("No camera picture in " + file);
        }
        // JPEG takes no alpha channel, so the frame is kept as plain RGB.
        frame = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        frame.createGraphics().drawImage(picture, 0, 0, null);
        setState(REALIZED);
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "video";
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String controlType) {
        return "VideoControl".equals(controlType) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public int getDisplayWidth() {
        return frame.getWidth();
    }

    public int getDisplayHeight() {
        return frame.getHeight();
    }

    public void setVisible(boolean visible) {
    }

    /** imageType is "encoding=" and an ImageIO format name, as in "encoding=jpeg". */
    public byte[] getSnapshot(String imageType) throws MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (ImageIO.write(frame, imageType.substring(imageType.indexOf('=') + 1), out)) {
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        throw new MediaException("Unsupported snapshot type: " + imageType);
    }
}
