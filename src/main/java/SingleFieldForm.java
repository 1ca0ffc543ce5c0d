/*
 * Dialog that shows wrapped prompt text in a message box above a single text field, with back,
 * primary and field-delete buttons along the bottom. The constructor places the field and adopts
 * its delete button as the right button. setup clears the field, sets its length limit, builds the
 * back button and makes this form Config.activeDialog, after which render, onKeyCode and update
 * hand work to the field before the EffectController base.
 */
import javax.microedition.lcdui.Image;

public final class SingleFieldForm extends EffectController
{
  private String[] wrappedLines;
  public TextField2 field;
  private int margin = 40;

  public SingleFieldForm() {
    // Screens 176 wide or less get a 10 margin instead of 40; a 240 screen keeps 40 and gives a
    // field 140 wide.
    if (Config.screenWidth <= 176) {
      margin = 10;
    }
    field = new TextField2();
    field.x = (margin + 10);
    field.y = (Config.screenHeight - Layout.fieldHeight - 43);
    field.width = (Config.screenWidth - 2 * (margin + 10));
    field.height = (Layout.fieldHeight + 2);
    field.focused = true;
    rightButton = field.deleteButton;
  }

  public final void setup(String text, MenuButton primary, int maxLen) {
    try {
      field.setText("");
      field.setMaxLength(maxLen);
      wrappedLines = Font2.regular.wrapText(text, Config.screenWidth - (margin << 1));
      // The back button reports 8882 to Config.mainHandler; the buttons then sit at centre - 160,
      // centre - 35 and centre + 88 along y screenHeight - 26.
      leftButton = new MenuButton(Strings.backLabel, Config.mainHandler, 8882, null);
      middleButton = primary;
      if (leftButton != null) {
        leftButton.x = (Config.screenWidth / 2 - 160);
        leftButton.y = (Config.screenHeight - 26);
      }
      if (middleButton != null) {
        middleButton.x = (Config.screenWidth / 2 - 35);
        middleButton.y = (Config.screenHeight - 26);
      }
      if (rightButton != null) {
        rightButton.x = (Config.screenWidth / 2 + 88);
        rightButton.y = (Config.screenHeight - 26);
      }
      Config.activeDialog = this;
    } catch (Exception e) {
      // On failure the stack trace is printed and the form may not have become the active dialog.
      e.printStackTrace();
    }
  }

  public final void render(Graphics2 g) {
    Config.messageBox.drawMessageBox(g, margin, Config.screenHeight - 77 - Layout.bottomBarHeight, Config.screenWidth - (margin << 1), 69, wrappedLines, (Image)null);
    field.paint(g);
    super.render(g);
  }

  public final void onKeyCode(int key) {
    field.handleKey(key);
    super.onKeyCode(key);
  }

  public final void update() {
    field.update();
    super.update();
  }
}
