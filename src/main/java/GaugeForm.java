/*
 * Uploads a captured JPEG to the configured server as a multipart/form-data POST on a background
 * thread, with progress shown on a gauge that runs from 0 to 10. setImage must run first to store
 * the bytes and show the preview. The Send command then starts run, which posts to "/ImageServlet"
 * under the server URL, collects the reply text in the shared buffer and hands it to the midlet.
 * Any failure becomes a reply with state code 400 instead of an exception. The buffer is replaced
 * after every run, so replies never accumulate.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public class GaugeForm extends Form implements Runnable, CommandListener {

    /**
     * Set by setImage and read by the upload in postViaHttpConnection.
     */
    private byte[] jpegImage;
    private CameraMIDlet midlet;
    private Gauge gauge;
    /**
     * Reply text is accumulated here by process and by the read loop, and replaced with a fresh
     * buffer at the end of each run.
     */
    private StringBuffer buffer = new StringBuffer();
    private final Command processCommand = new Command("Send", Command.SCREEN, 1);
    private final Command configureCommand = new Command("Configure", Command.SCREEN, 2);
    private final Command captureCommand = new Command("Capture", Command.BACK, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);

    //Imagen a mostrar
    private ImageItem imageItem = null;

    //Constructor
    public GaugeForm(CameraMIDlet midlet) {
        super("Processing");
        this.midlet = midlet;
        // Non-interactive gauge with maximum 10 and initial value 0; run relabels it when sending
        // starts.
        gauge = new Gauge("Click Options-->Process to start processing ...", false, 10, 0);
        imageItem = new ImageItem("Captured image", null, Item.LAYOUT_DEFAULT, "Captures image view");
        append(gauge);
        append(imageItem);
        addCommand(processCommand);
        addCommand(configureCommand);
        addCommand(captureCommand);
        setCommandListener(this);
    }

    /**
     * Synchronized on the form, so pressing Send twice runs the uploads one after the other
     * instead of interleaving on buffer and the gauge.
     */
    public synchronized void run() {
        String mobileServerUrl = midlet.getMobileServerUrl();
        try {
            gauge.setValue(0);
            gauge.setLabel("Enviando Imagen");			
            String response = postViaHttpConnection(mobileServerUrl + "/ImageServlet");
            midlet.responseRetrieved(response);
            
            buffer = new StringBuffer();
        } catch (Exception e) {
            // The exception text becomes the state content, e.g. a message msg gives
            // "<mobileeye><state code=\"400\">msg</state></mobileeye>".
            String response =
                    "<mobileeye><state code=\"400\">" +
                    e.getMessage() +
                    "</state></mobileeye>";
            midlet.responseRetrieved(response);
            buffer = new StringBuffer();
        }
    }
	
    private String postViaHttpConnection(String url) throws IOException {
        int ch;
        HttpConnection hc = null;
        InputStream dis = null;
        OutputStream dos = null;
        try {
            hc = (HttpConnection)Connector.open(url);
            hc.setRequestMethod(HttpConnection.POST);
            // The header declares the boundary, for example millis 123456 giving "--123456";
            // generateMultiPartFormData writes "--" before it as the part delimiter.
            String boundary = "--"+System.currentTimeMillis();
            byte[] data = generateMultiPartFormData(boundary, jpegImage);
            hc.setRequestProperty("Content-type", "multipart/form-data; boundary="+boundary);
            hc.setRequestProperty("Accept","text/plain");
            hc.setRequestProperty("Content-Length", String.valueOf(data.length));
            dos = hc.openOutputStream();
            // El gauge avanza un paso por cada octavo de los datos enviados
            int percent = data.length / 8;
            int value = 0;
            for(int i=0;i<data.length;i++){
                if (i % percent == 0){
                    gauge.setValue(value);
                    ++value;
                }
                dos.write(data[i]);
            }
            dos.flush();
            // Sends the request and waits for the status line; the code isn't checked, and the
            // body is read whatever the status.
            hc.getResponseCode();
            // 9 marks that the response has arrived; 10 follows once the body is read.
            gauge.setValue(9);
            dis = hc.openInputStream();
            // getLength returns -1 when the server sends no length, which takes the read-to-end
            // branch.
            int len = (int)hc.getLength();
            if (len > 0) {
                byte[] databyte = new byte[len];
                int off = 0;
                int n;
                // Stops at len bytes or when read returns 0 or -1; process then appends all len
                // entries of the array.
                while (off < len && (n = dis.read(databyte, off, len - off)) > 0) {
                    off += n;
                }
                process(databyte);
            } else  {
                while ((ch = dis.read()) != -1) {
                    // Each byte becomes one char with no charset decoding.
                    buffer.append((char) (byte) ch);
                }
            }
            gauge.setValue(10);
            return buffer.toString();

        } finally {
            if (dis != null) {
                dis.close();
            }
            if (dos != null) {
                dos.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
    }

    /**
     * Widens one byte to a char and appends it to buffer.
     */
    void process (byte b) {
        buffer.append((char)b);
    }

    void process (byte[] data){
        for (int i = 0; i<data.length; i++) {
            process(data[i]);
        }
    }

    //Crea el formulario de datos multipart
    private byte[] generateMultiPartFormData(String boundary, byte[] imageData){
        // Create a new output stream to hold the multipart/form-data.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(imageData.length+1024);
        // Capacity is the image size plus 1024 bytes for the boundary lines and part headers.
        try{

            // Layout: "--" and boundary line, part headers, blank line, image bytes, CRLF, then
            // "--", the boundary and a "--" suffix to close. All text written here is ASCII.
            bos.write( ("--"+boundary+"\r\n").getBytes() );
            bos.write( ("Content-Disposition: form-data; name=\"filename\"; " +
                "filename=\"CapturedImage.jpg\"\r\n").getBytes() );
            bos.write( ("Content-Type: application/octet-stream\r\n\r\n").getBytes() );
            bos.write( imageData );
            // The CRLF ends the image data before the closing delimiter line.
            bos.write( ("\r\n").getBytes() );
            bos.write( ("--"+boundary+"--").getBytes() );
            // Closing a ByteArrayOutputStream doesn't clear it, so toByteArray still returns the
            // written bytes.
            bos.close();
            return  bos.toByteArray();
        }catch (IOException ioe){
            return null;
        }
    }

    /**
     * The bytes are stored before decoding; if createImage throws on undecodable data, jpegImage
     * is already replaced but the preview keeps the old image.
     */
    public void setImage(byte[] jpegImage) {
        this.jpegImage = jpegImage;
        imageItem.setImage(Image.createImage(jpegImage, 0, jpegImage.length));
    }

//Escucha los eventos de los comandos
    public void commandAction(Command c, Displayable d){
        if (c == captureCommand) {
            midlet.displayCanvasBack();
        } else if (c == configureCommand) {
            midlet.displayConfigureMobileEyeServerUrl(false);
        } else if (c == processCommand) {
            // A new thread keeps the network I/O off the event thread that delivers this command.
            new Thread(this).start();
        } else if (c == okCommand) {
            new Thread(this).start();
        }
    }

    private byte[] captureImage() {
        return jpegImage.toString().getBytes();
    }
}
