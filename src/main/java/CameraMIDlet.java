import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet que inicia la aplicacion: crea las pantallas y pasa de una a otra cuando ellas lo piden.
 */
public class CameraMIDlet extends MIDlet {

    private Display display;
    private CameraCanvas cameraCanvas = null;
    private DisplayCanvas displayCanvas;
    private GaugeForm gaugeForm;
    private PlayerForm playerForm;
    private UrlInputForm urlInputForm;

    // URL del servidor MobileEye; UrlInputForm la limita a 60 caracteres
    private String mobileServerUrl = "http://localhost:8080/mobileeye";
    // Pantalla a la que vuelve UrlInputForm al guardar
    private Displayable configureReturn;

    public void startApp() {
        if (cameraCanvas == null) {
            display = Display.getDisplay(this);
            cameraCanvas = new CameraCanvas(this);
            displayCanvas = new DisplayCanvas(this);
            gaugeForm = new GaugeForm(this);
            playerForm = new PlayerForm(this);
            urlInputForm = new UrlInputForm(this);
        }
        displayCanvasBack();
    }

    public void pauseApp() {
        cameraCanvas.stop();
    }

    public void destroyApp(boolean unconditional) {
        if (cameraCanvas != null) {
            cameraCanvas.stop();
        }
    }

    String getMobileServerUrl() {
        return mobileServerUrl;
    }

    void saveUrl(String url) {
        mobileServerUrl = url;
        if (configureReturn == cameraCanvas) {
            displayCanvasBack();
        } else {
            display.setCurrent(configureReturn);
        }
    }

    /**
     * @param fromCamera true desde el visor en marcha, false desde GaugeForm
     */
    void displayConfigureMobileEyeServerUrl(boolean fromCamera) {
        if (fromCamera) {
            cameraCanvas.stop();
            configureReturn = cameraCanvas;
        } else {
            configureReturn = gaugeForm;
        }
        urlInputForm.setUrl(mobileServerUrl);
        display.setCurrent(urlInputForm);
    }

    void cameraCanvasCaptured(byte[] jpeg) {
        cameraCanvas.stop();
        displayCanvas.setImage(jpeg);
        display.setCurrent(displayCanvas);
    }

    void displayCanvasBack() {
        display.setCurrent(cameraCanvas);
        cameraCanvas.start();
    }

    void procesarJpeg(byte[] jpeg) {
        gaugeForm.setImage(jpeg);
        display.setCurrent(gaugeForm);
    }

    void responseRetrieved(String response) {
        // Se pide mostrar PlayerForm antes de que su hebra pueda pedir una alerta.
        display.setCurrent(playerForm);
        playerForm.setResponseContent(response);
    }

    void displayPlayerBack() {
        // Runs after the screens already asked for, and only while PlayerForm is showing, so an
        // info alert about its picture, or a screen the user went on to, stays up.
        display.callSerially(new Runnable() {
            public void run() {
                if (display.getCurrent() == playerForm) {
                    display.setCurrent(playerForm);
                }
            }
        });
    }

    void displayInfoAlert(String text) {
        display.setCurrent(new Alert("Info", text, null, AlertType.INFO));
    }

    void displayErrorAlert(String text) {
        display.setCurrent(new Alert("Error", text, null, AlertType.ERROR));
    }

    void cameraCanvasExit() {
        cameraCanvas.stop();
        notifyDestroyed();
    }

    void exitRequested() {
        cameraCanvasExit();
    }
}
