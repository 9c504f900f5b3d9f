/*
 * Shows the device camera's live video centered on this canvas and hands JPEG snapshots to the
 * midlet. The constructor opens and realizes a capture player; if that fails or video can't be
 * controlled, it releases the player and stores two message lines that paint draws on a white
 * background. The synchronized start and stop pair toggles playback, guarded by the active flag.
 * The Capture command or the FIRE key calls takeSnapshot, which passes the JPEG bytes to the
 * midlet. Capture and Configure are added only when a video control was obtained.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

class CameraCanvas extends Canvas implements CommandListener {

    /**
     * 	Midlet que usa el CameraCanvas
     */
    private final CameraMIDlet midlet;

    //Comandos usados por la clase
    private final Command exitCommand;
    /**
     * Stays null when the camera can't be controlled; commandAction compares commands by identity,
     * so a null field never matches a real command.
     */
    private Command captureCommand = null;
    private Command configureCommand = null;

    /**
     * After the constructor, player and videoControl are either both set or both null, because
     * discardPlayer clears both; start, stop and takeSnapshot test only player and then use
     * videoControl.
     */
    private Player player = null;
    private VideoControl videoControl = null;
    /**
     * True once start has run without a matching stop; it is set even when player.start threw, so
     * a failed start isn't retried until stop runs.
     */
    private boolean active = false;
    /**
     * A non-null mensaje1 means an error is shown; paint draws mensaje2 on the next line below it.
     */
    private String mensaje1 = null;
    private String mensaje2 = null;

    /**
     * Constructor que inicializa los comandos y el reproductor de la camara.
     */
    CameraCanvas(CameraMIDlet m) {
        midlet = m;
        exitCommand = new Command("Exit", Command.BACK, 1);
        addCommand(exitCommand);
        setCommandListener(this);

        try {
            // The capture locator opens the camera; realize must finish before getControl can
            // return the video control.
            player = Manager.createPlayer("capture://video");
            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");

            if (videoControl == null) {
                discardPlayer();
                mensaje1 = "Unsupported feature!:";
                mensaje2 = "Video cannot be controlled";
            } else {
                // Direct video draws onto this canvas, and the display width and height are read
                // only after this call.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                int canvasWidth = getWidth();
                int canvasHeight = getHeight();
                int videoWidth = videoControl.getDisplayWidth();
                int videoHeight = videoControl.getDisplayHeight();
                // Centers the video, for example a 240x320 canvas with 176x144 video gives x = 32,
                // y = 88.
                int x = (canvasWidth - videoWidth) / 2;
                int y = (canvasHeight - videoHeight) / 2;
                videoControl.setDisplayLocation(x, y);
                captureCommand = new Command("Capture", Command.SCREEN, 1);
                configureCommand = new Command("Configure", Command.SCREEN, 2);
                addCommand(captureCommand);
                addCommand(configureCommand);
            }
        } catch (IOException ioe) {
            discardPlayer();
            mensaje1 = "IOException:";
            mensaje2 = ioe.getMessage();
        } catch (MediaException me) {
            discardPlayer();
            mensaje1 = "MediaException";
            mensaje2 = me.getMessage();
        } catch (SecurityException se) {
            discardPlayer();
            mensaje1 = "SecurityException";
            mensaje2 = se.getMessage();
        }
    }

    /**
     * Closes the player to release the camera and nulls both references, so later start, stop and
     * snapshot calls do nothing.
     */
    private void discardPlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        videoControl = null;
    }

    /**
     * Dibuja los mensajes de error
     *
     */
    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (mensaje1 != null) {
            g.setColor(0x000000);
            g.drawString(mensaje1, 1, 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(mensaje2, 1, 1 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Inicializa la camara en caso de que no haya sido puesta en marcha
     */

    synchronized void start() {
        // Does nothing without a player or when already started, so repeated calls don't restart
        // playback.
        if (player != null && !active) {
            try {
                player.start();
                videoControl.setVisible(true);
            } catch (MediaException me) {
                mensaje1 = "Error en Media";
                mensaje2 = me.getMessage();
            } catch (SecurityException se) {
                mensaje1 = "Error de seguridad:";
                mensaje2 = se.getMessage();
            }
            active = true;
        }
    }

    synchronized void stop() {
        if (player != null && active) {
            try {
                // Video is hidden before playback stops, the reverse of start's order.
                videoControl.setVisible(false);
                player.stop();
            } catch (MediaException me) {
                mensaje1 = "Excepci?n en Media:";
                mensaje2 = me.getMessage();
            }
            active = false;
        }
    }
/**
 * Escucha las actividades de comandos que se produzca.
 */
    public void commandAction(Command c, Displayable d) {

        if (c == exitCommand) {
            midlet.cameraCanvasExit();
        } else if (c == captureCommand) {
            takeSnapshot();
        } else if (c == configureCommand) {
            midlet.displayConfigureMobileEyeServerUrl(true);
        }
    }

    public void keyPressed(int keyCode) {
        // Maps the device key to a game action so the select key works as FIRE on any keypad
        // layout.
        int action = this.getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            takeSnapshot();
        }
    }
    /**
     * Toma una instantanea JPEG y la entrega al midlet
     */
    private void takeSnapshot() {

        if (player != null) {
            try {
                // Errors here only set the messages; no repaint is requested, so they show on the
                // next paint.
                byte[] rawImage = videoControl.getSnapshot("encoding=jpeg");
                midlet.cameraCanvasCaptured(rawImage);
            } catch (MediaException me) {
                mensaje1 = "Exception en Media:";
                mensaje2 = me.getMessage();
            }
        }
    }
}
