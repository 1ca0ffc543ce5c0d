/**
 * Holds a small animation at a fixed position and draws one frame of a vertical sprite strip per
 * paint call. advance() raises the frame counter and paint() uses that counter as the source row,
 * so callers advance once per tick and paint per draw. The type picks both the strip and the
 * speed: type 0 steps every advance, types 1 to 5 every second one, so four advances give frame 2.
 * Frame is never wrapped or bounded here.
 */
public final class AnimatedEffect
{
  private int tick = 0;
  public int frame = 0;
  private int type;
  private int posX;
  private int posY;

  public AnimatedEffect(int x, int y, int type)
  {
    this.posX = x;
    this.posY = y;
    this.type = type;
  }

  public final void advance() {
    if (this.type == 1) {
      this.tick += 1;
      if (this.tick % 2 == 0)
        this.frame += 1;
    }
    else if (this.type == 0) {
      this.frame += 1;
    }
    else if (this.type == 2) {
      this.tick += 1;
      if (this.tick % 2 == 0)
        this.frame += 1;
    }
    else if (this.type == 3) {
      this.tick += 1;
      if (this.tick % 2 == 0)
        this.frame += 1;
    }
    else if (this.type == 4) {
      this.tick += 1;
      if (this.tick % 2 == 0)
        this.frame += 1;
    }
    else if (this.type == 5) {
      this.tick += 1;
      if (this.tick % 2 == 0)
        this.frame += 1;
    }
  }

  public final void paint(Graphics2 g)
  {
    if (this.type == 0) {
      g.drawRegion(Notifier.dotSprite, 0, this.frame * 3, 3, 3, 0, this.posX, this.posY, 0);
    }
    else if (this.type == 1) {
      g.drawRegion(Notifier.largeSprite, 0, this.frame * 20, 20, 20, 0, this.posX, this.posY, 33);
    }
    else if (this.type == 2) {
      g.drawRegion(Notifier.tallSprite, 0, this.frame * 15, 14, 15, 0, this.posX + 20, this.posY + 4, 20);
    }
    else if (this.type == 3) {
      // Frames are stacked vertically, and frame << 3 equals frame * 8, so frame 2 of this 8-pixel
      // strip starts at row 16.
      g.drawRegion(Notifier.smallSprite, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
    }
    else if (this.type == 4) {
      g.drawRegion(Notifier.otherSmallSprite, 0, this.frame << 3, 8, 8, 0, this.posX + 20, this.posY + 4, 20);
    }
    else if (this.type == 5)
      g.drawRegion(Notifier.squareSprite, 0, this.frame * 14, 14, 14, 0, this.posX + 20, this.posY + 4, 20);
  }
}
