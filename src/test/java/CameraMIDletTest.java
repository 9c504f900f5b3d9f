/*
 * Runs CameraMIDlet headless in MicroEmulator and drives it like a user would. Each test calls
 * start(), which sets the camera.image property and launches the MIDlet, and then alternates
 * press() and waitFor(). press() fires a command of the current screen, and waitFor() polls until
 * the expected screen class is showing. Private state such as the camera player, form items and
 * canvas message lines is read by reflection through field(). One RecognitionServer on a free
 * loopback port serves the whole class. After each test, the MIDlet is ended if it is still
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Runs CameraMIDlet in MicroEmulator, with the camera and recognition server stand-ins. */
public class CameraMIDletTest {

    /**
     * Relative to the working directory, so tests must run from the project root. The send test
     * expects this picture to come back as catalogue code "1".
     */
    private static final String RED_CIRCLE = "stubs/pictures/1.png";
    private static HttpServer server;
    /**
     * Built from the port actually bound, because start(0) lets the system choose one.
     */
    private static String serverUrl;
    private CameraMIDlet midlet;
    private DisplayAccess display;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RecognitionServer.start(0);
        serverUrl = "http://localhost:" + server.getAddress().getPort() + "/mobileeye";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void exit() {
        // A test that already pressed Exit has ended its MIDlet, and another one may be current,
        // so only this test's own MIDlet is asked to exit.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.exitRequested();
        }
    }

    @Test
    public void startShowsRunningViewfinder() throws Exception {
        start(RED_CIRCLE);
        // Labels appear in the order getCommands returns them, which is the order the screen added
        // them.
        assertEquals("[Exit, Capture, Configure]", commands());
        assertTrue(cameraRunning());
    }

    @Test
    public void startWithoutPictureShowsMessageLinesAndOnlyExit() throws Exception {
        start("stubs/pictures/missing.png");
        assertEquals("[Exit]", commands());
        // The missing file makes the camera player's realize throw a MediaException whose message
        // names the file. The canvas is expected to show the exception's class name on the first
        // line and that message on the second.
        assertEquals("MediaException", field(display.getCurrent(), "mensaje1"));
        assertTrue(((String) field(display.getCurrent(), "mensaje2")).contains("missing.png"));
    }

    @Test
    public void captureShowsSnapshotCentredOnBlack() throws Exception {
        start(RED_CIRCLE);
        press("Capture");
        DisplayCanvas canvas = waitFor(DisplayCanvas.class);
        assertEquals("[Process, Back]", commands());
        assertFalse(cameraRunning());
        // Paints the canvas into an offscreen image of the canvas's own size, so its pixels can be
        // read back.
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] corner = new int[1];
        int[] centre = new int[1];
        screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
        screen.getRGB(centre, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
        // Masking with 0xffffff drops the alpha byte, so an opaque black pixel 0xFF000000 compares
        // equal to 0.
        assertEquals(0x000000, corner[0] & 0xffffff);
        // Red is tested loosely to allow for JPEG loss: a pure red pixel 0xFF0000 gives red 255 >
        // 180 and blue 0 < 80.
        assertTrue("red centre", (centre[0] >> 16 & 0xff) > 180 && (centre[0] & 0xff) < 80);
    }

    @Test
    public void backRestartsCameraAndFireCaptures() throws Exception {
        start(RED_CIRCLE);
        press("Capture");
        waitFor(DisplayCanvas.class);
        press("Back");
        Canvas viewfinder = waitFor(CameraCanvas.class);
        assertTrue(cameraRunning());
        // Uses the key code that the viewfinder maps to FIRE, sent as a hardware key press.
        display.keyPressed(viewfinder.getKeyCode(Canvas.FIRE));
        waitFor(DisplayCanvas.class);
    }

    @Test
    public void processShowsGaugeFormWithPicture() throws Exception {
        GaugeForm form = startAndProcess(RED_CIRCLE);
        assertEquals("Processing", form.getTitle());
        assertTrue(form.get(0) instanceof Gauge);
        assertNotNull(((ImageItem) form.get(1)).getImage());
        assertEquals("[Send, Capture, Configure]", commands());
    }

    @Test
    public void configureFromViewfinderSavesUrlAndBackReturns() throws Exception {
        start(RED_CIRCLE);
        // The returned text is what the form showed before typing, which checks that it was filled
        // with the default URL.
        assertEquals("http://localhost:8080/mobileeye", configure(serverUrl));
        waitFor(CameraCanvas.class);
        assertTrue(cameraRunning());
        assertEquals(serverUrl, midlet.getMobileServerUrl());
        press("Configure");
        assertEquals(serverUrl, urlField().getString());
        // Opening Configure from the viewfinder stops the camera before the form appears.
        assertFalse(cameraRunning());
        press("Back");
        waitFor(CameraCanvas.class);
        assertTrue(cameraRunning());
    }

    @Test
    public void invalidUrlShowsErrorAlert() throws Exception {
        start(RED_CIRCLE);
        configure("ftp://localhost/mobileeye");
        assertEquals(AlertType.ERROR, waitFor(Alert.class).getType());
        // A rejected URL must leave the stored URL unchanged.
        assertEquals("http://localhost:8080/mobileeye", midlet.getMobileServerUrl());
    }

    @Test
    public void sendShowsRecognisedObjectAndItsPicture() throws Exception {
        GaugeForm gauge = send(RED_CIRCLE, serverUrl);
        assertEquals("1", text(0));
        assertEquals("Red circle", text(1));
        assertEquals("A red disc on a white card", text(2));
        assertEquals("http://localhost:8080/mobileeye/objects/1", text(3));
        // The gauge is expected at 10 once the reply has been handed to PlayerForm.
        assertEquals(10, ((Gauge) gauge.get(0)).getValue());
        // The picture arrives after the text items, so the test polls for it for up to 100 × 50 ms
        // = 5 s.
        for (int i = 0; i < 100 && ((ImageItem) playerForm().get(4)).getImage() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(((ImageItem) playerForm().get(4)).getImage());
    }

    @Test
    public void unrecognisedPictureShowsErrorThenCaptureReturnsToViewfinder() throws Exception {
        File black = File.createTempFile("black", ".png");
        black.deleteOnExit();
        // A new 60x40 RGB image is all black, which the test expects to match no catalogue
        // picture. The server answers with state 400, which PlayerForm shows as an error in item
        // 0.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", black);
        send(black.getPath(), serverUrl);
        assertEquals("Error: Object not recognised", text(0));
        press("Capture");
        waitFor(CameraCanvas.class);
        assertTrue(cameraRunning());
    }

    @Test
    public void unreachableServerShowsErrorThenExitEnds() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        // Closing the socket frees a port that was just unused, so the send is expected to fail to
        // connect.
        socket.close();
        send(RED_CIRCLE, "http://localhost:" + socket.getLocalPort() + "/mobileeye");
        assertTrue(text(0), text(0).startsWith("Error: "));
        press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void failedPictureFetchShowsInfoAlert() throws Exception {
        start(RED_CIRCLE);
        configure(serverUrl);
        waitFor(CameraCanvas.class);
        // Skips the send and hands PlayerForm a reply with code 9. Fetching that picture from the
        // configured server is expected to fail, which should raise an INFO alert while the text
        // items stay filled.
        midlet.responseRetrieved("<mobileeye><state code=\"200\">Recognised</state><code>9</code>"
                + "<descShort>a</descShort><descLong>b</descLong><url>c</url></mobileeye>");
        assertEquals(AlertType.INFO, waitFor(Alert.class).getType());
        assertEquals("9", text(0));
    }

    @Test
    public void pauseStopsCameraResumeStartsItAndExitEnds() throws Exception {
        start(RED_CIRCLE);
        // Calls the lifecycle methods as the emulator would. On the second startApp, cameraCanvas
        // is already set, so the existing screens are reused.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertFalse(cameraRunning());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor(CameraCanvas.class);
        assertTrue(cameraRunning());
        press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Exit must also leave the player stopped, not merely end the MIDlet.
        assertFalse(cameraRunning());
    }

    /** Starts the MIDlet as the emulator does and waits for its viewfinder. */
    private void start(String picture) throws Exception {
        // Must be set before launch, because Manager reads it when the MIDlet's canvas creates its
        // player.
        System.setProperty("camera.image", picture);
        // The system class loader makes the MIDlet's classes the same ones this test uses, so the
        // cast on the next line and the reflection calls see one CameraMIDlet class.
        Headless.main(new String[] {"--appclassloader", "system", "CameraMIDlet"});
        midlet = (CameraMIDlet) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        waitFor(CameraCanvas.class);
    }

    private GaugeForm startAndProcess(String picture) throws Exception {
        start(picture);
        press("Capture");
        waitFor(DisplayCanvas.class);
        press("Process");
        return waitFor(GaugeForm.class);
    }

    /** Captures, processes, sets the server URL through Configure and sends; waits for the results. */
    private GaugeForm send(String picture, String url) throws Exception {
        GaugeForm gauge = startAndProcess(picture);
        configure(url);
        waitFor(GaugeForm.class);
        press("Send");
        waitFor(PlayerForm.class);
        return gauge;
    }

    /** Opens Configure, types the URL and saves; returns the URL the form showed. */
    private String configure(String url) throws Exception {
        press("Configure");
        TextField field = urlField();
        String shown = field.getString();
        field.setString(url);
        press("Save");
        return shown;
    }

    private TextField urlField() throws Exception {
        return (TextField) waitFor(UrlInputForm.class).get(0);
    }

    private PlayerForm playerForm() throws Exception {
        return (PlayerForm) field(midlet, "playerForm");
    }

    private String text(int item) throws Exception {
        return ((StringItem) playerForm().get(item)).getText();
    }

    private <T> T waitFor(Class<T> screen) throws InterruptedException {
        // Polls up to 200 × 25 ms = 5 s. Screen changes requested through Display are not assumed
        // to have taken effect at once.
        for (int i = 0; i < 200 && !screen.isInstance(display.getCurrent()); i++) {
            Thread.sleep(25);
        }
        // On timeout, the failure message names the screen that is showing instead.
        assertTrue("showing " + display.getCurrent(), screen.isInstance(display.getCurrent()));
        return screen.cast(display.getCurrent());
    }

    /** Presses a command of the current screen as a soft key does. */
    private void press(String label) throws Exception {
        for (Command command : commandList()) {
            if (command.getLabel().equals(label)) {
                // Delivers the command to the screen's listener as a soft key press would.
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError(label + " not in " + commands());
    }

    private String commands() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Command command : commandList()) {
            labels.add(command.getLabel());
        }
        return labels.toString();
    }

    @SuppressWarnings("unchecked")
    private List<Command> commandList() throws Exception {
        // getCommands is not public, so it is looked up with getDeclaredMethod and made accessible
        // before the call.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (List<Command>) getCommands.invoke(display.getCurrent());
    }

    private boolean cameraRunning() throws Exception {
        // Reads CameraCanvas's private player. The viewfinder counts as running only in the
        // STARTED state.
        Player camera = (Player) field(field(midlet, "cameraCanvas"), "player");
        return camera.getState() == Player.STARTED;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself. A field that the owner inherits
        // from a superclass would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
