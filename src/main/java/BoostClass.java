/**
 * An item task fed by message 16 (slot and durability of the selected item); mode 4 also picks
 * up item 26. None is created in this build, so nothing is shown on refresh.
 */
abstract class BoostClass extends AutoPlayer {
	static int mode;
	static Item2 selectedItem;

	static void refresh() {
	}
}
