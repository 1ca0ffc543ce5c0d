/**
 * Pairs a StatDef with an integer value and renders it as text by putting the value in place of
 * '#' in the definition's name; category 9 values are stored in hundredths and shown as decimals.
 */
public final class ItemAttribute {
   public int value; // giá trị hiện tại của thuộc tính cụ thể này.
   public byte flags;
   public StatDef def;

   public ItemAttribute() {
   }

   /**
    * Looks up the definition by id in Notifier.statDefs, so an id outside that array throws.
    */
   public ItemAttribute(int id, int rawValue) {
      this.value = rawValue;
      this.def = Notifier.statDefs[id];
   }

   public final String getLabel() {
      String valueStr;


      if (this.def.category == 9) {
         valueStr = formatValue(this.value);
      } else {
         valueStr = String.valueOf(this.value);
      }

      return Formatter.replace(this.def.name, "#", valueStr);
   }

   // Formats a value stored in hundredths, e.g. 1087 -> "10.87"
   private static String formatValue(int value) {
      // Trailing zeros are dropped: 1200 gives "12" and 1050 gives "10.5". 1005 gives "10.05"
      // because the tenths digit 0 is written before the units digit.
      if (value % 100 == 0) {
         return String.valueOf(value / 100);
      } else {
         String valueStr;
         if (value % 10 == 0) {
            valueStr = value / 100 + "." + value % 100 / 10;
         } else {
            valueStr = value / 100 + "." + value % 100 / 10 + value % 10;
         }

         return valueStr;
      }
   }

   /**
    * Appends a range that ends at the value, with a width that depends on the id: 50 for ids 0, 1
    * and 21–26; 10 for 6–9 and 19; 5 for 2–5, 10–15, 17, 18 and 20; 3 for 16. For example, id 0
    * with value 120 gives the label plus " (71-120)". Other ids get the same text as getLabel.
    */
   public final String getDescription() {
      String description = null;
      int startRange = 0;
      if (this.def.id == 0 || this.def.id == 1 || this.def.id == 21 || this.def.id == 22 || this.def.id == 23 
	  || this.def.id == 24 || this.def.id == 25 || this.def.id == 26) {
         startRange = this.value - 50 + 1;
         description = Formatter.replace(this.def.name, "#", String.valueOf(this.value)) + " (" + startRange + "-" + this.value + ")";
         
      } else if (this.def.id != 6 && this.def.id != 7 && this.def.id != 8 && this.def.id != 9 && this.def.id != 19) {
         if (this.def.id != 2
            && this.def.id != 3
            && this.def.id != 4
            && this.def.id != 5
            && this.def.id != 10
            && this.def.id != 11
            && this.def.id != 12
            && this.def.id != 13
            && this.def.id != 14
            && this.def.id != 15
            && this.def.id != 17
            && this.def.id != 18
            && this.def.id != 20) {
            if (this.def.id == 16) {
               startRange = this.value - 3 + 1;
               description = Formatter.replace(this.def.name, "#", String.valueOf(this.value)) + " (" + startRange + "-" + this.value + ")";
            } else {
               String valueText;
               if (this.def.category == 9) {
                  valueText = formatValue(this.value);
                  description = Formatter.replace(this.def.name, "#", valueText);
               } else {
                  valueText = String.valueOf(this.value);
                  description = Formatter.replace(this.def.name, "#", valueText);
               }
            }
         } else {
            startRange = this.value - 5 + 1;
            description = Formatter.replace(this.def.name, "#", String.valueOf(this.value)) + " (" + startRange + "-" + this.value + ")";
         }
      } else {
         startRange = this.value - 10 + 1;
         description = Formatter.replace(this.def.name, "#", String.valueOf(this.value)) + " (" + startRange + "-" + this.value + ")";
      }

      return description;
   }
}
