/*
 * Dialog with wrapped prompt text over two labelled text fields, where one field at a time takes
 * keys and supplies the delete button. setLabels must run before setup, since it sets the margin
 * that setup wraps the text with, and places both fields right of the wider label. setup clears
 * the fields, sets their limits, takes the two caller buttons and makes this form
 * Config.activeDialog. update then picks the active field from keys 2 and 8 or a tap, refocuses it
 * and repositions the buttons each frame.
 */
import javax.microedition.lcdui.Image;

public final class TwoFieldForm extends EffectController
  implements ResultCallback
{
  private String[] wrappedLines;
  public TextField2 primaryField;
  public TextField2 secondaryField;
  private int margin;
  /**
   * 0 selects the primary field, 1 the secondary one.
   */
  private int activeIndex;
  private int lineCount;
  private int labelWidth;

  public TwoFieldForm()
  {
    new MenuButton("", 1000, null);
    primaryField = new TextField2();
    secondaryField = new TextField2();
  }

  public final void setLabels(String primary, String secondary)
  {
    // Both fields start after the wider of the two labels, so their left edges line up.
    labelWidth = Font2.regular.stringWidth(primary) > Font2.regular.stringWidth(secondary) ? Font2.regular.stringWidth(primary) : Font2.regular.stringWidth(secondary);

    margin = 40;
    activeIndex = 0;

    if (Config.screenWidth <= 176) {
      margin = 10;
    }

    primaryField.x = (margin + labelWidth + 10);
    // Primary sits above secondary: its bottom is screenHeight - fieldHeight - 48, leaving a
    // 5-pixel gap above the secondary field's top.
    primaryField.y = (Config.screenHeight - (Layout.fieldHeight << 1) - 50);
    primaryField.width = (Config.screenWidth - (margin << 1) - labelWidth - 20);
    primaryField.height = (Layout.fieldHeight + 2);
    primaryField.focused = true;
    primaryField.title = primary;
    secondaryField.x = (margin + labelWidth + 10);
    secondaryField.y = (Config.screenHeight - Layout.fieldHeight - 43);
    secondaryField.width = (Config.screenWidth - (margin << 1) - labelWidth - 20);
    secondaryField.height = (Layout.fieldHeight + 2);
    secondaryField.title = secondary;
    rightButton = primaryField.deleteButton;
  }

  public final void setup(String text, MenuButton primary, MenuButton secondary, int primaryMax, int secondaryMax)
  {
    primaryField.setText("");
    primaryField.setMaxLength(primaryMax);
    secondaryField.setText("");
    secondaryField.setMaxLength(secondaryMax);

    wrappedLines = Font2.regular.wrapText(text, Config.screenWidth - margin * 3);
    // The wrapped line count grows the message box by 13 per line in render.
    lineCount = Font2.regular.wrapLines(text, Config.screenWidth - margin * 3).size();

    leftButton = primary;
    middleButton = secondary;
    Config.activeDialog = this;
  }

  public final void render(Graphics2 g)
  {
    // Box height is 80 + 13 per line and its top moves up by the same amount; two lines give a
    // height of 106.
    Config.messageBox.drawMessageBox(g, margin, Config.screenHeight - 85 - Layout.bottomBarHeight - lineCount * 13, Config.screenWidth - (margin << 1), 80 + lineCount * 13, wrappedLines, (Image)null);

    // Labels start at margin + 5, right of the box edge and left of their field.
    Font2.regular.drawString(g, primaryField.title + ": ", primaryField.x - labelWidth - 5, primaryField.y + 5, 0);

    primaryField.paint(g);
    // Restores a full-screen clip before the second label is drawn, so it is not cut by any clip
    // set while painting the first field.
    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

    Font2.regular.drawString(g, secondaryField.title + ": ", secondaryField.x - labelWidth - 5, secondaryField.y + 5, 0);

    secondaryField.paint(g);
    super.render(g);
  }

  public final void onKeyCode(int key)
  {
    // Keys go only to the active field.
    if (activeIndex == 0)
      primaryField.handleKey(key);
    else {
      secondaryField.handleKey(key);
    }
    super.onKeyCode(key);
  }

  public final void update()
  {
    // keys[8] is checked second, so the secondary field wins when both keys are pressed.
    if (Config.keys[2]) activeIndex = 0;

    if (Config.keys[8]) activeIndex = 1;
    if (activeIndex == 0) {
      primaryField.focused = true;
      secondaryField.focused = false;
      rightButton = primaryField.deleteButton;
      primaryField.update();
    } else {
      primaryField.focused = false;
      secondaryField.focused = true;
      rightButton = secondaryField.deleteButton;
      secondaryField.update();
    }

    // A tap on a field changes activeIndex after focus was already applied above, so the switch
    // takes effect on the next update.
    if ((Config.touchScreen) && (Config.pointerReleased) && (Config.pointerPressed))
    {
      if (Config.pointerIn(primaryField.x, primaryField.y, primaryField.width, primaryField.height))
      {
        activeIndex = 0;
      }
      if (Config.pointerIn(secondaryField.x, secondaryField.y, secondaryField.width, secondaryField.height))
      {
        activeIndex = 1;
      }

    }

    // Buttons are repositioned every frame because rightButton changes with the active field.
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

    super.update();
  }

  public final void onResult(int resultCode, Object result)
  {
  }
}
