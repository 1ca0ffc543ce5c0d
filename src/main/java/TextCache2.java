/**
 * Caches built strings, one per caller-chosen slot from 0 to 39, so text made from a prefix plus
 * numbers or strings is rebuilt only when an input changes. Each lookup method fixes a mode and
 * funnels into lookupCached, which compares the stored inputs and, on any difference, refills that
 * slot's reusable builder. The returned builder is the slot's own and changes on the next
 * differing call for that slot.
 */
final class TextCache2
{
  private final CacheEntry[] entries = new CacheEntry[40];

  FastStringBuilder lookup(int slot, String prefix, long num)
  {
    return lookupCached(slot, prefix, null, num, null, 0L, 0);
  }

  FastStringBuilder lookupText(int slot, String prefix, String text) {
    return lookupCached(slot, prefix, text, 0L, null, 0L, 1);
  }

  FastStringBuilder lookupWithExtra(int slot, String prefix, long num, String extra, long extraNum) {
    return lookupCached(slot, prefix, null, num, extra, extraNum, 2);
  }

  FastStringBuilder lookupWithText(int slot, String prefix, long num, String text) {
    return lookupCached(slot, prefix, null, num, text, 0L, 3);
  }

  private static boolean equalsNullSafe(String a, String b)
  {
    // Reference equality covers two nulls and the same instance without calling equals.
    return (a == b) || ((a != null) && (a.equals(b)));
  }

  // Rebuilds the slot's text only when one of its inputs changed.
  private FastStringBuilder lookupCached(int slot, String prefix, String subPrefix, long num, String extra, long extraNum, int mode)
  {
    CacheEntry e = entries[slot];
    if (e == null) e = entries[slot] = new CacheEntry();

    // The mode is part of the key, so calls with equal fields but a different layout still
    // rebuild.
    if ((!e.valid) || (!equalsNullSafe(e.key, prefix)) || (!equalsNullSafe(e.subKey, subPrefix)) || (e.longKey != num) || (!equalsNullSafe(e.extra, extra)) || (e.extraLong != extraNum) || (e.kind != mode))
    {
      e.valid = true;
      e.key = prefix;
      e.subKey = subPrefix;
      e.longKey = num;
      e.extra = extra;
      e.extraLong = extraNum;
      e.kind = mode;
      e.builder.reset().append(prefix);

      // Layouts: mode 0 prefix + num, 1 prefix + text, 2 prefix + num + extra + extraNum, 3 prefix
      // + num + text. lookup(3, "Gold: ", 120) builds "Gold: 120"; repeating it returns the
      // builder untouched, while 121 rebuilds it.
      if (mode == 1) {
        e.builder.append(subPrefix);
      } else {
        e.builder.appendLong(num);
        if (mode == 2) {
          e.builder.append(extra).appendLong(extraNum);
        } else if (mode == 3) {
          e.builder.append(extra);
        }
      }
    }
    return e.builder;
  }

  private static final class CacheEntry
  {
    final FastStringBuilder builder = new FastStringBuilder(64);
    String key;
    String subKey;
    String extra;
    long longKey;
    long extraLong;
    int kind;
    boolean valid;
  }
}
