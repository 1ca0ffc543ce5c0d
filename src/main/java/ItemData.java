/**
 * Extra data carried by an item (Item2.extraData). Only the type is used.
 */
public final class ItemData {
}
