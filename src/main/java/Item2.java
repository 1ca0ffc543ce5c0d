/*
 * Holds one instance of an item: a shared ItemTemplate for static data, a list of ItemAttribute
 * values, and per-instance counters such as quantity, durability, enhance level and expiry. copy()
 * builds an independent instance with fresh attribute objects. withEnhanceLevel works on such a
 * copy, so the caller's item is left unchanged while attribute values shift by the level
 * difference. The other methods are read-only tests over template.category,
 * template.levelRequired, kind and the attribute list. Two formatters turn expiryTime into display
 * text, one as a GMT+7 date and one as a coarse duration.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;

public final class Item2 {
   public int level;
   public ItemTemplate template; // dữ liệu tĩnh, static data
   public SyncVector attributes; // các trường sử dụng khi chờn thuộc tính cho trang bị
   public int quantity;
   private int stackLimit;
   public int durability;
   public int maxDurability;
   public long expiryTime;
   public boolean dirty; // Cờ để đánh dấu item bị sửa đổi
   public int weight;
   public int enhanceLevel;
   public int socketCount;
   public int gemSlot;
   public int reforgeCount;
   private int bonusPoints;
   public int rarity;
   public int kind; // Equipment kind
   public boolean bound;
   public ItemData extraData;
   public int slotIndex;
   public int equipSlot = -1;
   public int pickupSlot = -1;
   public Image icon; // Item icon
   public boolean selected = false;
   public long startTime = 0L;
   public long lastUpdate = 0L;
   public boolean locked = false;
   public boolean tradeable = false;
   public int stackCount = 0;
   public long cooldownEnd = 0L;
   public long seed;
   public byte state;

   /**
    * Makes a new Item2 that shares the same template but has new ItemAttribute objects carrying
    * each source entry's def and value, so editing values on the copy never touches this item.
    * Only the fields assigned below are carried over; level, extraData, icon, slot indices,
    * timers, seed and state stay at their declared defaults.
    */
   public final Item2 copy() {
      Item2 item2 = new Item2();
      item2.template = this.template;
      // A null attribute list stays null on the copy rather than becoming empty.
      if (this.attributes != null) {
         item2.attributes = new SyncVector();

         for (int i = 0; i < this.attributes.size(); i++) {
            ItemAttribute itemAttribute = new ItemAttribute();
            itemAttribute.def = ((ItemAttribute)this.attributes.elementAt(i)).def;
            itemAttribute.value = ((ItemAttribute)this.attributes.elementAt(i)).value;
            item2.attributes.addElement(itemAttribute);
         }
      }

      item2.quantity = this.quantity;
      item2.stackLimit = this.stackLimit;
      item2.durability = this.durability;
      item2.maxDurability = this.maxDurability;
      item2.expiryTime = this.expiryTime;
      item2.dirty = this.dirty;
      item2.weight = this.weight;
      item2.enhanceLevel = this.enhanceLevel;
      item2.socketCount = this.socketCount;
      item2.gemSlot = this.gemSlot;
      item2.reforgeCount = this.reforgeCount;
      item2.bonusPoints = this.bonusPoints;
      item2.rarity = this.rarity;
      item2.kind = this.kind;
      item2.bound = this.bound;
      return item2;
   }

   /**
    * Returns a modified copy that is marked dirty even when the level is unchanged. Each attribute
    * shifts by a fixed step per level times the difference, so lowering the level subtracts: going
    * from 5 to 3 gives levelChange -2, and an id 8 attribute loses 20.
    */
   public final Item2 withEnhanceLevel(int newEnhanceLevel) {
      Item2 item2 = this.copy();
      item2.dirty = true;
      int levelChange = newEnhanceLevel - item2.enhanceLevel;
      if (levelChange == 0) {
         return item2;
      } else {
         item2.enhanceLevel = newEnhanceLevel;
         if (item2.attributes != null) {
            for (int i = 0; i < item2.attributes.size(); i++) {
               ItemAttribute attr = (ItemAttribute)item2.attributes.elementAt(i);
               // Step sizes by attribute id: 6 and 7 add 15; 8, 9 and 19 add 10; 10–15, 17, 18 and
               // 20 add 5; 21–26 add 150; 16 adds 3. All other ids are left as they are.
               if (attr.def.id != 6 && attr.def.id != 7) {
                  if (attr.def.id != 8 && attr.def.id != 9 && attr.def.id != 19) {
                     if (attr.def.id != 10
                        && attr.def.id != 11
                        && attr.def.id != 12
                        && attr.def.id != 13
                        && attr.def.id != 14
                        && attr.def.id != 15
                        && attr.def.id != 17
                        && attr.def.id != 18
                        && attr.def.id != 20) {
                        if (attr.def.id != 21
                           && attr.def.id != 22
                           && attr.def.id != 23
                           && attr.def.id != 24
                           && attr.def.id != 25
                           && attr.def.id != 26) {
                           if (attr.def.id == 16) {
                              attr.value += 3 * levelChange;
                           }
                        } else {
                           attr.value += 150 * levelChange;
                        }
                     } else {
                        attr.value += 5 * levelChange;
                     }
                  } else {
                     attr.value += 10 * levelChange;
                  }
               } else {
                  attr.value += 15 * levelChange;
               }
            }
         }

         return item2;
      }
   }

   public final boolean isLowTier() {
      return this.template.category >= 0 && this.template.category <= 15;
   }

   public final boolean isMidTier() {
      return 29 <= this.template.category && this.template.category <= 33;
   }

   public final boolean isTierThirtyFour() {
      return this.template.category == 34;
   }

   public final String getTimeText() {
      // A zero or negative expiryTime means no expiry and yields the shared no-time text.
      if (this.expiryTime <= 0L) {
         return Strings.noTimeText;
      } else {
         Calendar calendar = Calendar.getInstance();
         // Here expiryTime is read as epoch milliseconds and shown in a fixed GMT+7 zone, whatever
         // the device zone is.
         calendar.setTimeZone(TimeZone.getTimeZone("GMT+7"));
         calendar.setTime(new Date(this.expiryTime));
         // Calendar fields 11, 12, 5, 2 and 1 are HOUR_OF_DAY, MINUTE, DAY_OF_MONTH, MONTH and
         // YEAR; MONTH is zero-based, hence the +1.
         int hour = calendar.get(11);
         int minute = calendar.get(12);
         int day = calendar.get(5);
         int month = calendar.get(2) + 1;
         int year = calendar.get(1);
         // Numbers are not zero-padded, so hour 9 and minute 5 print as 9h5'.
         return day + "/" + month + "/" + year + " " + hour + "h" + minute + "'";
      }
   }

   /**
    * Here expiryTime is treated as a length in milliseconds and reduced to the largest whole unit,
    * with 30-day months and 7-day weeks. For example, 90000 ms is 90 s, which falls through to the
    * minutes branch and gives 1 plus the minutes text.
    */
   public final String getDurationText() {
      if (this.expiryTime <= 0L) {
         return Strings.noTimeText;
      } else {
         String result = "";
         if (this.expiryTime / 1000L >= 2592000L) {
            result = this.expiryTime / 1000L / 2592000L + " " + Strings.monthsText;
         } else if (this.expiryTime / 1000L >= 604800L) {
            result = this.expiryTime / 1000L / 604800L + " " + Strings.weeksText;
         } else if (this.expiryTime / 1000L >= 86400L) {
            result = this.expiryTime / 1000L / 86400L + " " + Strings.daysText;
         } else if (this.expiryTime / 1000L >= 3600L) {
            result = this.expiryTime / 1000L / 3600L + " " + Strings.hoursText;
         } else if (this.expiryTime / 1000L >= 60L) {
            // Values under 60 seconds match no branch and return an empty string.
            result = this.expiryTime / 1000L / 60L + " " + Strings.minutesText;
         }

         return result;
      }
   }

   public final void clearExpiry() {
      // Items in categories 29–33 keep their expiry; all others have it cleared.
      if (!this.isMidTier()) {
         this.expiryTime = 0L;
      }
   }

   public final boolean isSpecialKind() {
      return this.kind == 5 || this.kind == 3 || this.kind == 4 || this.kind == 39;
   }

   public final boolean isConsumable() {
      // True for any recipe kind, and for kinds 14, 15, 32 and 34.
      return this.isRecipeKind() ? true : this.isKindFourteen() || this.isKindFifteen() || this.isKindThirtyTwo() || this.isKindThirtyFour();
   }

   public final boolean isRecipeKind() {
      return this.kind == 20
         || this.kind == 21
         || this.kind == 22
         || this.kind == 23
         || this.kind == 24
         || this.kind == 25
         || this.kind == 26
         || this.kind == 27
         || this.kind == 28
         || this.kind == 29
         || this.kind == 16
         || this.kind == 17
         || this.kind == 18
         || this.kind == 19
         || this.kind == 2
         || this.kind == 6
         || this.kind == 8
         || this.kind == 34;
   }

   public final boolean isKindSevenOrNine() {
      return this.kind == 7 || this.kind == 9;
   }

   public final boolean isKindFourteen() {
      return this.kind == 14;
   }

   public final boolean isKindFifteen() {
      return this.kind == 15;
   }

   public final boolean isKindThirtyTwo() {
      return this.kind == 32;
   }

   public final boolean isKindThirtyFour() {
      return this.kind == 34;
   }

   /**
    * This is an equality test only, so a level above the cap also returns false.
    */
   public final boolean isAtEnhanceLevel() {
      return this.getMaxEnhanceLevel() == this.enhanceLevel;
   }

   /**
    * The cap depends on template.levelRequired: 1–19 gives 4, 20–39 gives 8, 40–49 gives 12, 50–59
    * gives 14, and everything else, including 0 or negative values, gives 16. For example,
    * levelRequired 45 gives 12.
    */
   public final int getMaxEnhanceLevel() {
      if (this.template.levelRequired >= 1 && this.template.levelRequired < 20) {
         return 4;
      } else if (this.template.levelRequired >= 20 && this.template.levelRequired < 40) {
         return 8;
      } else if (this.template.levelRequired >= 40 && this.template.levelRequired < 50) {
         return 12;
      } else {
         return this.template.levelRequired >= 50 && this.template.levelRequired < 60 ? 14 : 16;
      }
   }

   public final boolean isEvenTier() {
      return this.template.category == 0
         || this.template.category == 2
         || this.template.category == 4
         || this.template.category == 6
         || this.template.category == 8;
   }

   public final boolean isOddTier() {
      return this.template.category == 3 || this.template.category == 5 || this.template.category == 7 || this.template.category == 9;
   }

   public final boolean isTierOne() {
      return this.template.category == 1;
   }

   /**
    * Scans for an attribute with id 155; a null list counts as having none.
    */
   public final boolean hasSpecialAttribute() {
      if (this.attributes != null) {
         for (int i = 0; i < this.attributes.size(); i++) {
            ItemAttribute attr = (ItemAttribute)this.attributes.elementAt(i);
            if (attr.def.id == 155) {
               return true;
            }
         }
      }

      return false;
   }

   public final int getEnhanceAttribute() {
      if (this.attributes != null) {
         for (int i = 0; i < this.attributes.size(); i++) {
            ItemAttribute attr = (ItemAttribute)this.attributes.elementAt(i);
            // Returns the value of the first attribute with id 85, or -1 when the list is null or
            // has no such entry.
            if (attr != null && attr.def.id == 85) {
               return attr.value;
            }
         }
      }

      return -1;
   }

   /**
    * The first match wins, and null entries are skipped.
    */
   public final boolean hasAttribute(int attrId) {
      if (this.attributes != null) {
         for (int i = 0; i < this.attributes.size(); i++) {
            ItemAttribute attr = (ItemAttribute)this.attributes.elementAt(i);
            if (attr != null && attr.def.id == attrId) {
               return true;
            }
         }
      }

      return false;
   }

   public final int countAttributesByType(int type) {
      int count = 0;
      if (this.attributes != null) {
         for (int i = 0; i < this.attributes.size(); i++) {
            ItemAttribute attr = (ItemAttribute)this.attributes.elementAt(i);
            // Matches on the definition's category rather than its id.
            if (attr != null && attr.def.category == type) {
               count++;
            }
         }
      }

      return count;
   }
}
