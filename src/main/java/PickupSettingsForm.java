/*
 * Edits and stores the item pickup options: pickup mode, pickup range, ten item-type checkboxes
 * and three minimum levels. The form mirrors Player and GameConfig statics, and itemStateChanged
 * enforces the links between the "pick all" and "pick nothing" entries and the individual types.
 * Save builds a PickupSettings from the form, validates the ranges and writes two records together
 * through SettingsStore, applying the values to the game only once that write succeeds. Static
 * saveSettings and loadSettings handle the short "SettingNhat" record, which holds only the mode,
 * the range and the pick-by-list flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class PickupSettingsForm extends Form implements CommandListener, ItemStateListener {
   private ChoiceGroup pickupModeChoice;
   private TextField pickupRangeField;
   private ChoiceGroup itemTypeChoice;
   private TextField hpMpMinLevelField;
   private TextField stoneMinLevelField;
   private TextField equipMinLevelField;
   /**
    * pickNothing and pickAll record the state of entries 9 and 8 after the last handled change.
    * itemStateChanged compares against them to tell whether the user has just turned one of those
    * entries on or off.
    */
   private boolean pickNothing;
   private boolean pickAll;
   /**
    * Set while itemStateChanged changes selections itself, so any notification triggered by those
    * calls is ignored instead of re-entering the logic.
    */
   private boolean updatingItems;
   private Command saveCommand = new Command("Lưu", Command.OK, 1);
   private Command closeCommand = new Command("Đóng", Command.CANCEL, 1);

   public static void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(new PickupSettingsForm());
   }

   public PickupSettingsForm() {
      super("Cài đặt nhặt đồ");
      this.pickupModeChoice = new ChoiceGroup(
         "Chế độ nhặt:",
         Choice.EXCLUSIVE,
         new String[]{"Tự nhặt xa (tiếp cận rồi quay lại)", "Nhặt thường (Chạy lại gần)"},
         null
      );
      this.pickupModeChoice.setSelectedIndex(GameConfig.remotePickup ? 0 : 1, true);
      this.append(this.pickupModeChoice);
      this.pickupRangeField = new TextField("Khoảng cách nhặt (-1 là toàn map):", String.valueOf(GameConfig.pickupRange), 6, TextField.ANY);
      this.append(this.pickupRangeField);
      this.itemTypeChoice = new ChoiceGroup(
         "Loại vật phẩm:",
         Choice.MULTIPLE,
         new String[]{
            "Nhặt theo DS nhặt",
            "Yên",
            "Đá",
            "Trang bị",
            "Bình HP / MP",
            "Vật phẩm nhiệm vụ",
            "Vật phẩm sự kiện",
            "Sách võ công",
            "Nhặt tất cả",
            "Không nhặt gì"
         },
         null
      );
      this.pickNothing = Player.pickNothing;
      this.pickAll = Player.pickAll;
      // When "pick nothing" is stored, every other entry is shown cleared whatever its own flag
      // says, so the form opens with only entry 9 ticked.
      if (Player.pickNothing) {
         this.itemTypeChoice.setSelectedIndex(0, false);
         this.itemTypeChoice.setSelectedIndex(1, false);
         this.itemTypeChoice.setSelectedIndex(2, false);
         this.itemTypeChoice.setSelectedIndex(3, false);
         this.itemTypeChoice.setSelectedIndex(4, false);
         this.itemTypeChoice.setSelectedIndex(5, false);
         this.itemTypeChoice.setSelectedIndex(6, false);
         this.itemTypeChoice.setSelectedIndex(7, false);
         this.itemTypeChoice.setSelectedIndex(8, false);
         this.itemTypeChoice.setSelectedIndex(9, true);
      } else {
         this.itemTypeChoice.setSelectedIndex(0, GameConfig.pickByList);
         this.itemTypeChoice.setSelectedIndex(1, Player.pickYen);
         this.itemTypeChoice.setSelectedIndex(2, Player.pickStone);
         this.itemTypeChoice.setSelectedIndex(3, Player.pickEquipment);
         this.itemTypeChoice.setSelectedIndex(4, Player.pickPotion);
         this.itemTypeChoice.setSelectedIndex(5, Player.pickQuestItem);
         this.itemTypeChoice.setSelectedIndex(6, Player.pickEventItem);
         this.itemTypeChoice.setSelectedIndex(7, Player.pickSkillBook);
         this.itemTypeChoice.setSelectedIndex(8, Player.pickAll);
         this.itemTypeChoice.setSelectedIndex(9, false);
      }
      this.append(this.itemTypeChoice);
      // Displayed levels are clamped into their range, so a stored potion level of 0 appears as 1
      // and 95 appears as 90. The stored value is unchanged until a save.
      this.hpMpMinLevelField = new TextField("Cấp bình HP/MP tối thiểu (1-90):", String.valueOf(Math.max(1, Math.min(90, Player.minPotionLevel))), 2, TextField.NUMERIC);
      this.append(this.hpMpMinLevelField);
      this.stoneMinLevelField = new TextField("Cấp đá tối thiểu (1-12):", String.valueOf(Math.max(1, Math.min(12, Player.minStoneLevel))), 2, TextField.NUMERIC);
      this.append(this.stoneMinLevelField);
      this.equipMinLevelField = new TextField("Cấp trang bị tối thiểu (1-100):", String.valueOf(Math.max(1, Math.min(100, Player.minEquipmentLevel))), 3, TextField.NUMERIC);
      this.append(this.equipMinLevelField);
      this.addCommand(this.saveCommand);
      this.addCommand(this.closeCommand);
      this.setCommandListener(this);
      this.setItemStateListener(this);
   }

   // Keeps "pick nothing" (index 9) exclusive and "pick all" (index 8) in sync with entries 1-7.
   @Override
   public void itemStateChanged(Item item) {
      if (!this.updatingItems) {
         if (item == this.itemTypeChoice) {
            this.updatingItems = true;

            try {
               // Entry 9 ticked alongside any of entries 0 to 8 means one of two things. If 9 was
               // off before, the user has just ticked it, so all other entries are cleared. If it
               // was already on, the user has ticked another entry, so 9 is cleared instead.
               if (this.itemTypeChoice.isSelected(9)) {
                  boolean anySelected = false;

                  for (int i = 0; i < 9; i++) {
                     if (this.itemTypeChoice.isSelected(i)) {
                        anySelected = true;
                        break;
                     }
                  }

                  if (anySelected) {
                     if (!this.pickNothing) {
                        for (int i = 0; i < 9; i++) {
                           this.itemTypeChoice.setSelectedIndex(i, false);
                        }

                        this.pickNothing = true;
                        this.pickAll = false;
                        // This early return skips the pick-all checks, and the finally block still
                        // clears the guard.
                        return;
                     }

                     this.itemTypeChoice.setSelectedIndex(9, false);
                     this.pickNothing = false;
                  } else {
                     this.pickNothing = true;
                  }
               } else {
                  this.pickNothing = false;
               }

               // A fresh tick of entry 8 selects entries 1 to 7, and unticking 8 only records
               // that. While 8 stays ticked, clearing any of 1 to 7 unticks it. While 8 is off,
               // completing 1 to 7 ticks it, so with 1 to 6 ticked, ticking 7 also ticks 8. Entry
               // 0, pick by list, is outside this group.
               boolean pickAllSelected = this.itemTypeChoice.isSelected(8);
               if (pickAllSelected && !this.pickAll) {
                  for (int i = 1; i <= 7; i++) {
                     this.itemTypeChoice.setSelectedIndex(i, true);
                  }

                  this.pickAll = true;
               } else if (!pickAllSelected && this.pickAll) {
                  this.pickAll = false;
               } else if (pickAllSelected) {
                  boolean allSelected = true;

                  for (int i = 1; i <= 7; i++) {
                     if (!this.itemTypeChoice.isSelected(i)) {
                        allSelected = false;
                        break;
                     }
                  }

                  if (!allSelected) {
                     this.itemTypeChoice.setSelectedIndex(8, false);
                     this.pickAll = false;
                  }
               } else {
                  boolean allSelected = true;

                  for (int i = 1; i <= 7; i++) {
                     if (!this.itemTypeChoice.isSelected(i)) {
                        allSelected = false;
                        break;
                     }
                  }

                  if (allSelected) {
                     this.itemTypeChoice.setSelectedIndex(8, true);
                     this.pickAll = true;
                  }
               }
            } finally {
               // Clearing the guard in finally keeps later user changes from being ignored after
               // an early return.
               this.updatingItems = false;
            }
         }
      }
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         // The new object starts from the live game values. Every field it saves is then
         // overwritten from the form.
         PickupSettings settings = new PickupSettings();

         try {
            settings.remotePickup = this.pickupModeChoice.getSelectedIndex() == 0;
            // Non-integer text makes parseInt throw NumberFormatException, which the catch below
            // handles together with validation failures and answers with one message that lists
            // every valid range.
            settings.pickupRange = Integer.parseInt(this.pickupRangeField.getString().trim());
            settings.hpMpMinLevel = Integer.parseInt(this.hpMpMinLevelField.getString().trim());
            settings.stoneMinLevel = Integer.parseInt(this.stoneMinLevelField.getString().trim());
            settings.equipMinLevel = Integer.parseInt(this.equipMinLevelField.getString().trim());
            settings.itemFilters = new boolean[10];

            for (int i = 0; i < settings.itemFilters.length; i++) {
               // While entry 9 is ticked, every other filter is saved as false, so entries 2 and 9
               // ticked store only index 9 as true.
               settings.itemFilters[i] = this.itemTypeChoice.isSelected(i) && (i == 9 || !this.itemTypeChoice.isSelected(9));
            }

            settings.validate();
         } catch (IllegalArgumentException err) {
            this.showError("Khoảng cách -1 hoặc 1–3000; cấp bình 1–90, đá 1–12, trang bị 1–100.");
            return;
         }

         if (!settings.save()) {
            this.showError("Không lưu được cài nhặt. Cấu hình cũ được giữ nguyên.");
            return;
         }

         MessageTicker.enqueue("Lưu cài đặt nhặt thành công");
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
      GameCanvas.getInstance().setFullScreenMode(true);
   }

   /**
    * Writes only the short record, built by a fresh PickupSettings from the current game values. A
    * false result queues a message on screen, while an encoding IOException is only printed.
    */
   public static void saveSettings() {
      try {
         if (!SettingsStore.saveSetting("SettingNhat", new PickupSettings().toBytes())) {
            MessageTicker.enqueue("Không lưu được cài nhặt.");
         }
      } catch (IOException err) {
         System.out.println("Không ghi được cài nhặt: " + err.toString());
      }
   }

   public static void loadSettings() {
      try {
         byte[] settings = Storage.load("SettingNhat");
         // A null result means no stored record, and the config is left untouched.
         if (settings != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(settings);
            DataInputStream dis = new DataInputStream(bais);
            boolean remotePickup = dis.readBoolean();
            int pickupRange = dis.readInt();
            boolean pickByList = GameConfig.pickByList;
            // Older records end after the range field.
            if (dis.available() > 0) {
               pickByList = dis.readBoolean();
            }

            dis.close();
            // Uses the same range rule as validate. The assignments come after this check, so a
            // bad range such as 5000 discards the whole record, including the mode and list flag.
            // A truncated record fails earlier with an EOFException and is handled the same way.
            if (pickupRange != -1 && (pickupRange <= 0 || pickupRange > 3000)) {
               throw new IOException("Invalid pickup radius");
            }

            GameConfig.remotePickup = remotePickup;
            GameConfig.pickupRange = pickupRange;
            GameConfig.pickByList = pickByList;
         }
      } catch (IOException err) {
         System.out.println("Không đọc được cài nhặt: " + err.toString());
      }
   }

   private void showError(String message) {
      Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("Lỗi", message, null, AlertType.ERROR), this);
   }

   private static final class PickupSettings {
      /**
       * The field initializers copy the game's current values, so new PickupSettings() is a
       * snapshot of the live state. save relies on this to remember what to restore.
       */
      boolean remotePickup = GameConfig.remotePickup;
      int pickupRange = GameConfig.pickupRange;
      int hpMpMinLevel = Player.minPotionLevel;
      int stoneMinLevel = Player.minStoneLevel;
      int equipMinLevel = Player.minEquipmentLevel;
      /**
       * Array order matches the itemTypeChoice entries 0 to 9 and the assignments in applyToGame.
       */
      boolean[] itemFilters = new boolean[]{
         GameConfig.pickByList, Player.pickYen, Player.pickStone, Player.pickEquipment, Player.pickPotion,
         Player.pickQuestItem, Player.pickEventItem, Player.pickSkillBook, Player.pickAll, Player.pickNothing
      };

      PickupSettings() {
      }

      /**
       * The range must be -1 (whole map) or 1 to 3000. The levels must lie within 1 to 90, 1 to 12
       * and 1 to 100.
       */
      void validate() {
         if ((this.pickupRange != -1 && (this.pickupRange <= 0 || this.pickupRange > 3000))
            || this.hpMpMinLevel < 1
            || this.hpMpMinLevel > 90
            || this.stoneMinLevel < 1
            || this.stoneMinLevel > 12
            || this.equipMinLevel < 1
            || this.equipMinLevel > 100) {
            throw new IllegalArgumentException("Invalid pickup settings");
         }
      }

      void applyToGame() {
         GameConfig.remotePickup = this.remotePickup;
         GameConfig.pickupRange = this.pickupRange;
         Player.minPotionLevel = this.hpMpMinLevel;
         Player.minStoneLevel = this.stoneMinLevel;
         Player.minEquipmentLevel = this.equipMinLevel;
         GameConfig.pickByList = this.itemFilters[0];
         Player.pickYen = this.itemFilters[1];
         Player.pickStone = this.itemFilters[2];
         Player.pickEquipment = this.itemFilters[3];
         Player.pickPotion = this.itemFilters[4];
         Player.pickQuestItem = this.itemFilters[5];
         Player.pickEventItem = this.itemFilters[6];
         Player.pickSkillBook = this.itemFilters[7];
         Player.pickAll = this.itemFilters[8];
         Player.pickNothing = this.itemFilters[9];
      }

      /**
       * Write order (boolean, int, boolean) must match the reads in loadSettings. The levels and
       * the other filters are not part of this record.
       */
      byte[] toBytes() throws IOException {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeBoolean(this.remotePickup);
         dos.writeInt(this.pickupRange);
         dos.writeBoolean(this.itemFilters[0]);
         dos.close();
         return baos.toByteArray();
      }

      // Encodes the full settings with these values applied, restores the old values,
      // and applies these again only once both records are written.
      boolean save() {
         // The snapshot is taken before anything is applied, so it holds the values to fall back
         // to.
         PickupSettings previous = new PickupSettings();

         try {
            this.applyToGame();
            byte[] playerSettings = null;

            try {
               // Player.encodeSettings reads the live statics, so this object's values are applied
               // only long enough to encode them. The finally block restores the previous values
               // even if encoding throws.
               playerSettings = Player.encodeSettings();
            } finally {
               previous.applyToGame();
            }

            // Both records go through one saveSettings call. On a null encoding or a failed write,
            // false is returned with the game still on the previous values.
            if (playerSettings == null
               || !SettingsStore.saveSettings(
                  new String[]{"SettingNhat", "V7ProSetting"},
                  new byte[][]{this.toBytes(), playerSettings}
               )) {
               return false;
            }

            // Applied for real only after storage has succeeded, so memory and storage agree.
            this.applyToGame();
            return true;
         } catch (IOException err) {
            System.out.println("Không mã hóa được cài nhặt: " + err.toString());
            return false;
         }
      }
   }
}
