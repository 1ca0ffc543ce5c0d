/**
 * One ticker message: mutable text, its drawing font, and how many ticks it stays shown.
 */
public final class QueuedMessage
{
  public String text;

  Font2 font = Font2.small;
  public int displayTime;

  public QueuedMessage(String message)
  {
    text = message;
    displayTime = 20;
  }

  public QueuedMessage(String message, Font2 fontType, int duration)
  {
    font = fontType;
    text = message;
    displayTime = duration;
  }
}
