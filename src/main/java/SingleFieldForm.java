import javax.microedition.lcdui.Image;

public final class SingleFieldForm extends EffectController
{
  private String[] wrappedLines;
  public InputField field;
  private int margin = 40;

  /**
   * The layout is computed once, from the screen size at construction.
   */
  public SingleFieldForm() {
    if (MainCanvas.screenWidth <= 176) {
      margin = 10;
    }
    field = new InputField();
    field.x = (margin + 10);
    field.y = (MainCanvas.screenHeight - Layout.fieldHeight - 43);
    // The field is inset margin + 10 px on each side; a 240-wide screen gives a width of 180.
    field.width = (MainCanvas.screenWidth - 2 * (margin + 10));
    field.height = (Layout.fieldHeight + 2);
    field.focused = true;
    effectMid = field.actionButton;
  }

  public final void setup(String text, Button primary, int maxLen) {
    // An exception here is printed and swallowed. If it occurs before the last line, this form
    // does not become the active dialog.
    try {
      field.setText("");
      field.setMaxLength(maxLen);
      wrappedLines = Font2.regular.wrapText(text, MainCanvas.screenWidth - (margin << 1));
      // A new back button is created on every setup.
      effectTop = new Button(Strings.backLabel, MainCanvas.buttonImage(), 8882, null);
      effectBottom = primary;
      if (effectTop != null) {
        effectTop.x = (MainCanvas.screenWidth / 2 - 160);
        effectTop.y = (MainCanvas.screenHeight - 26);
      }
      if (effectBottom != null) {
        effectBottom.x = (MainCanvas.screenWidth / 2 - 35);
        effectBottom.y = (MainCanvas.screenHeight - 26);
      }
      if (effectMid != null) {
        effectMid.x = (MainCanvas.screenWidth / 2 + 88);
        effectMid.y = (MainCanvas.screenHeight - 26);
      }
      MainCanvas.activeDialog = this;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void render(Graphics2 g) {
    // The box height is fixed at 69 px, whatever the number of wrapped lines.
    MainCanvas.messageBox.draw(g, margin, MainCanvas.screenHeight - 77 - Layout.softKeyHeight, MainCanvas.screenWidth - (margin << 1), 69, wrappedLines, (Image)null);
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
