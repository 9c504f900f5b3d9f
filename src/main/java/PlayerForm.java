import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Shows one parsed server response. A valid result also fetches the object image on a background
 * thread.
 */
public class PlayerForm extends Form implements Runnable, CommandListener {

    private Command salir;
    private Display display;
    private String mens;
    private CameraMIDlet midlet;
    
    private StringItem codeLabel = null;
    private StringItem nameLabel = null;
    private StringItem descLabel = null;
    private StringItem urlLabel = null;
    private ImageItem imageItem = null;

    private final Command captureCommand = new Command("Capture", Command.BACK, 1);
    private final Command exitCommand = new Command("Exit", Command.SCREEN, 1);


    public PlayerForm(CameraMIDlet midlet) {
        super("Processing results");
        this.midlet = midlet;

        codeLabel = new StringItem("Code:", "");
        append(codeLabel);
        nameLabel = new StringItem("Name:", "");
        append(nameLabel);
        descLabel = new StringItem("Desc:", "");
        append(descLabel);
        urlLabel = new StringItem("Url:", "");
        append(urlLabel);
        imageItem = new ImageItem("Object view", null, Item.LAYOUT_DEFAULT, "Object view");
        append(imageItem);
        
        addCommand(captureCommand);
        addCommand(exitCommand);

        setCommandListener(this);

    }

    /**
     * Muestra en un formato legible la respuesta XML
     *
     * @param response
     *            respuesta XML del servidor
     */
    public void setResponseContent(String response) {
        Contenido contenido = processXMLContent(response);
        updateForm(contenido);
    }

    /**
     * Trae la imagen con su descripcion
     *
     * @param contenido
     *
     */
    public void updateForm(Contenido contenido) {
        // "Invalid" comes only from state code 400. The error text is in mens, set as a side
        // effect of processXMLContent, so parsing must happen before this call, as in
        // setResponseContent.
        if (contenido.getEstado().equals("Invalid")) {
            codeLabel.setText("Error: "+mens);
            nameLabel.setText("");
            descLabel.setText("");
            urlLabel.setText("");
            imageItem.setImage(null);
        } else {
            codeLabel.setText(Integer.toString(contenido.getCodigo()));
            nameLabel.setText(contenido.getDescShort());
            descLabel.setText(contenido.getDescLong());
            urlLabel.setText(contenido.getUrl());
            imageItem.setImage(null);
            // run reads the code back from codeLabel, so the label has to be set before the thread
            // starts.
            new Thread(this).start();
        }
    }

    /**
     * Recibe la hebra y el contenido de la imagen segun el código que este predefinido
     *
     *
     */
    public void run() {
        try{
            // retrieveImage returns null after an IOException, so displayPlayerBack still runs
            // with no image. Any other exception, such as bytes that are no image, skips it and
            // shows an info alert.
            Image image = retrieveImage(this.codeLabel.getText());
            imageItem.setImage(image);
            midlet.displayPlayerBack();
        } catch (Exception e) {
            System.out.println("La imagen no ha podido ser cargada");
            midlet.displayInfoAlert("La imagen no ha podido ser cargada");
        }
    }

    /**
     * Escucha la actividad del usuario y ejecuta al salir.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.exitRequested();
        } else if (c == captureCommand) {
            midlet.displayCanvasBack();
        }
    }

    /**
     * Trae a string el XML mapeado al contenido
     *
     * @param xml
     *           		respuesta XML del servidor con el contenido
     * @return retorna un objeto de contenido mapeado al XML
     */
    public Contenido processXMLContent(String xml) {
        Contenido contenido = new Contenido();

            // 12 is the length of state code plus the equals sign and quote. The next three
            // characters are the status, for example 200.
            int initState = xml.indexOf("state code");
            String valState = xml.substring(initState + 12, initState + 15);

            // Every code other than 400 is treated as valid.
            if (valState.equals("400")) {
                contenido.setEstado("Invalid");
                int ini = xml.indexOf("<state code=\"400\">");
                int fin =  xml.indexOf("</state>");
                // 18 is the length of the opening state tag with code 400. The message is
                // everything up to the first closing state tag.
                mens = xml.substring(ini + 18, fin);
                contenido.setDescShort(""); 
                contenido.setDescLong("");
                contenido.setUrl("");
                return contenido;
            } else {
                contenido.setEstado("Valid");
            }

            // Offsets 6, 11, 10 and 5 are the lengths of the opening tags code, descShort,
            // descLong and url. Only the first occurrence of each is read, verbatim with no entity
            // decoding.
            int ini = xml.indexOf("<code>");
            int fin = xml.indexOf("</code>");
            String codigo = xml.substring(ini + 6, fin);
            // A non-numeric code throws NumberFormatException out of this method.
            contenido.setCodigo(Integer.parseInt(codigo));

            ini = xml.indexOf("<descShort>");
            fin = xml.indexOf("</descShort>");
            String descShort = xml.substring(ini + 11, fin);
            contenido.setDescShort(descShort);

            ini = xml.indexOf("<descLong>");
            fin = xml.indexOf("</descLong>");
            String descLong = xml.substring(ini + 10, fin);
            contenido.setDescLong(descLong);

            ini = xml.indexOf("<url>");
            fin = xml.indexOf("</url>");
            String url = xml.substring(ini + 5, fin);
            contenido.setUrl(url);

            return contenido;
    }

    private Image retrieveImage(String code) {
        String mobileServerUrl = midlet.getMobileServerUrl();
        String mobileServerSessionUrl =
            mobileServerUrl + "/ControllerServlet?category=images&action=retrieve&code="+code;
        HttpConnection hc = null;
        InputStream is = null;
        try {
            //Abre la conexion con el servidor
            hc = (HttpConnection)Connector.open(mobileServerSessionUrl);
            //Abre el flujo de entrada
            is = hc.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            // Reads to end of stream whatever Content-Length reports.
            while((ch=is.read()) != -1)
                bos.write(ch);
            return Image.createImage(bos.toByteArray(), 0, bos.size());
        } catch (IOException ioe) {
            midlet.displayInfoAlert(ioe.getMessage());
        } finally {
            //Cierra el flujo y la conexion tambien tras un error
            try {
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
            } catch (IOException ioe) {
            }
        }
        return null;
    }

}
