import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Realiza la carga de la imagen en canvas
 */
class DisplayCanvas extends Canvas implements CommandListener {

    /**
     * Shows the captured image centered on black. Process and FIRE both hand the same stored bytes
     * to the midlet.
     */
    private final CameraMIDlet midlet;
    private Image image = null;
    private Command procesarCommand = new Command("Process", Command.SCREEN, 1);
    private final Command atrasCommand = new Command("Back", Command.BACK, 1);
    private byte[] jpegImage;

    DisplayCanvas(CameraMIDlet midlet) {
        this.midlet = midlet;
        addCommand(procesarCommand);
        addCommand(atrasCommand);
        setCommandListener(this);
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    /**
     * Muestra la imagen como raw data (un arreglo de bytes)
     *
     * @param data
     */
    void setImage(byte[] data) {
        // The raw bytes are kept next to the decoded Image so Process can forward them without
        // re-encoding.
        this.jpegImage = data;
        // If the bytes cannot be decoded this throws, and jpegImage has already been replaced.
        image = Image.createImage(data, 0, data.length);
    }

    /**
     * Atiende los comandos de volver y de procesar la imagen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == atrasCommand) {
            midlet.displayCanvasBack();
        } else if (c == procesarCommand) {
            // jpegImage stays null until setImage has run.
            midlet.procesarJpeg(jpegImage);
        }
    }

    public void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            midlet.procesarJpeg(jpegImage);
        }
    }
}
