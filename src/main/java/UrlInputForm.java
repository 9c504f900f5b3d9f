/*
 * A form lets the user edit the midlet's server URL, starting from getMobileServerUrl() at
 * construction, with setUrl able to replace the text later. Save validates the text and passes it
 * to the midlet, while Back hands control back without saving.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Configuration for the "MobileEye" MIDlet. Provides an interface so that
 * user can config server URL.
 * 
 */
public class UrlInputForm extends Form implements CommandListener {

    private CameraMIDlet midlet;
    private final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private TextField urlField;

    public UrlInputForm(CameraMIDlet midlet) {
        super("Configure MobileEye MIDlet");
        this.midlet = midlet;
        // The field holds at most 60 characters of any input type.
        urlField = new TextField("MobileEye Server URL", this.midlet
                .getMobileServerUrl(), 60, TextField.ANY);
        append(urlField);
        addCommand(saveCommand);
        addCommand(backCommand);
        // The form is its own listener, so both commands reach commandAction.
        setCommandListener(this);
    }

    public void setUrl(String url) {
        System.out.println("Current url passed: " + url);
        urlField.setString(url);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // save url to parent midlet
            String url = urlField.getString();
            if (url.startsWith("http://") && url.length() > 10) {
                midlet.saveUrl(url);
            } else {
                midlet
                        .displayErrorAlert("The URL introduced is incorrect, please retry again!");
            }
        } else if (command == backCommand) {
            // Any unsaved edit stays in the field.
            midlet.displayCanvasBack();
        }
    }
}
