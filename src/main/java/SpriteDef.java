/*
 * Holds one sprite definition: frames, animations, hit boxes, raw pixel and palette bytes, plus
 * four layer-data slots with one flag byte each.
 */
import javax.microedition.lcdui.Image;

public final class SpriteDef
{
	public byte frameCount;
	public byte frameSize;
	public byte flags;
	public byte paletteIndex = 0;
	public short originOffset;
	public int baseMaxHp;
	public String label;
	public Image[] frames;
	public Rect[] animations;
	public SpriteData[] hitBoxes;
	public byte[] pixelData;
	public byte[][] paletteData;
	public byte[][] layerData = new byte[4][];
	public byte[] extraData;
	public byte[] layerFlags = new byte[4];
}
