/**
 * A looping skill or marker animation drawn over a character: one image and offset per frame
 * (Notifier.effects entries, started on a Player with setEffect).
 */
public final class EffectFrames {
    public SlotCell[] frames;
}
