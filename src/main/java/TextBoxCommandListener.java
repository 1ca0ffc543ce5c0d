/*
 * Handles commands from a native TextBox used to edit a TextField2. The OK command copies the
 * box's text into the field, and every command returns the display to the game canvas in
 * full-screen mode and marks the field dirty.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxCommandListener implements CommandListener {
    private TextField2 owner;
    private final TextBox textBox;

    TextBoxCommandListener(TextField2 field, TextBox box) {
        owner = field;
        textBox = box;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getLabel().equals(Strings.okLabel))
            owner.setText(textBox.getString());
        Display.getDisplay(TextField2.midlet).setCurrent(TextField2.canvas);
        TextField2.canvas.setFullScreenMode(true);
        owner.dirty = true;
    }
}
