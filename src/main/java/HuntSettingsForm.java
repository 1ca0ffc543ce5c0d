/*
 * Builds a form for the automatic monster-hunting options: monster kinds to attack, attack
 * distance, position switching, zone cycling with a zone list, remap and reconnect toggles, and
 * several other flags, all preset from Player and GameConfig statics. Toggling zone cycling shows
 * or hides the zone list field by rebuilding the tail of the form. Save copies every item into a
 * CombatSettings snapshot, checks the zone list and persists it. Errors raise an alert over the
 * form, while success or Exit returns to the full-screen game canvas.
 */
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

public final class HuntSettingsForm extends Form implements CommandListener, ItemStateListener {
   /**
    * Entry order must match CombatSettings.monsterTypeFlags, because save copies the selections by
    * position.
    */
   private final ChoiceGroup monsterTypeChoice = new ChoiceGroup("Loại quái đánh", Choice.MULTIPLE, new String[]{"Quái thường", "Tinh anh", "Thủ lĩnh", "Săn TATL"}, null);
   private final TextField attackRangeField;
   private final ChoiceGroup cvtChoice;
   private final ChoiceGroup zoneChoice;
   private final TextField zoneListField;
   private final ChoiceGroup remapChoice;
   private final ChoiceGroup otherOptionsChoice;
   private final Command saveCommand;
   private final Command exitCommand;

   public static void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(new HuntSettingsForm());
   }

   public HuntSettingsForm() {
      super("Cài Đánh Quái");
      this.monsterTypeChoice.setSelectedIndex(0, Player.attackNormal);
      this.monsterTypeChoice.setSelectedIndex(1, Player.attackElite);
      this.monsterTypeChoice.setSelectedIndex(2, Player.attackBoss);
      this.monsterTypeChoice.setSelectedIndex(3, Player.huntTatl);
      this.attackRangeField = new TextField("KC tàn sát (-1 là toàn map):", String.valueOf(GameConfig.combatDistance), 6, TextField.ANY);
      this.cvtChoice = new ChoiceGroup("Đánh chuyển vị trí (CVT)", Choice.EXCLUSIVE, new String[]{"Bật", "Tắt"}, null);
      this.cvtChoice.setSelectedIndex(GameConfig.switchPosition ? 0 : 1, true);
      this.zoneChoice = new ChoiceGroup("Đánh chuyển khu (CK)", Choice.EXCLUSIVE, new String[]{"Bật", "Tắt"}, null);
      this.zoneChoice.setSelectedIndex(GameConfig.zoneCycling ? 0 : 1, true);
      this.zoneListField = new TextField("Danh sách khu CK (cách nhau dấu cách):", CombatSettings.joinZones(GameConfig.zoneList), 512, TextField.ANY);
      this.remapChoice = new ChoiceGroup("Cài đặt ReMap", Choice.MULTIPLE, new String[]{"Auto ReMap (về map cũ khi chết)", "Auto Reconnect (kết nối lại)"}, null);
      this.remapChoice.setSelectedIndex(0, Player.autoReturn);
      this.remapChoice.setSelectedIndex(1, Player.autoReconnect);
      this.otherOptionsChoice = new ChoiceGroup("Tùy chọn khác", Choice.MULTIPLE, new String[]{"Tàn sát map trắng", "Chuyển map hết quái", "Đánh theo nhóm", "Né PK", "Auto hồi sinh lượng"}, null);
      this.otherOptionsChoice.setSelectedIndex(0, Player.killOnEmptyMap);
      this.otherOptionsChoice.setSelectedIndex(1, Player.changeMapWhenEmpty);
      this.otherOptionsChoice.setSelectedIndex(2, Player.partyAttack);
      this.otherOptionsChoice.setSelectedIndex(3, Player.avoidPk);
      this.otherOptionsChoice.setSelectedIndex(4, Player.autoRevive);
      // All seven items are appended here. rebuildZoneItems then trims and re-appends the last
      // three according to the zone choice.
      this.append(this.monsterTypeChoice);
      this.append(this.attackRangeField);
      this.append(this.cvtChoice);
      this.append(this.zoneChoice);
      this.append(this.zoneListField);
      this.append(this.remapChoice);
      this.append(this.otherOptionsChoice);
      this.saveCommand = new Command("Lưu", Command.OK, 1);
      this.exitCommand = new Command("Thoát", Command.CANCEL, 1);
      this.addCommand(this.exitCommand);
      this.addCommand(this.saveCommand);
      this.setCommandListener(this);
      this.setItemStateListener(this);
      // Runs last so that the initial zone choice decides whether the list field stays. Without it
      // the list would show even when zone cycling starts off.
      this.rebuildZoneItems();
   }

   @Override
   public void itemStateChanged(Item item) {
      if (item == this.zoneChoice) {
         this.rebuildZoneItems();
      }
   }

   // The zone list field is shown only while zone switching is on.
   private void rebuildZoneItems() {
      // Items 0 to 3 (monster types, distance, CVT and CK) stay fixed. The zone list, remap and
      // other-options items are removed and appended again so that they always follow the CK
      // choice in the same order.
      while (this.size() > 4) {
         this.delete(this.size() - 1);
      }

      if (this.zoneChoice.getSelectedIndex() == 0) {
         this.append(this.zoneListField);
      }

      this.append(this.remapChoice);
      this.append(this.otherOptionsChoice);
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         try {
            CombatSettings settings = CombatSettings.snapshot();
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException. A non-numeric distance therefore reaches the outer catch
            // and gets the dedicated distance message.
            settings.distance = Integer.parseInt(this.attackRangeField.getString().trim());
            settings.switchPosition = this.cvtChoice.getSelectedIndex() == 0;
            settings.zoneCycling = this.zoneChoice.getSelectedIndex() == 0;

            // A malformed zone list blocks saving only when zone cycling is on. With cycling off,
            // the stored GameConfig.zoneList is kept, so half-typed text in the hidden field does
            // not stop the other options from saving.
            try {
               settings.zones = CombatSettings.parseZones(this.zoneListField.getString());
            } catch (IllegalArgumentException err) {
               if (settings.zoneCycling) {
                  throw err;
               }

               settings.zones = GameConfig.zoneList;
            }

            // Parsing can succeed with no zones, for example on an empty field. That case is
            // rejected only while cycling is on.
            if (settings.zoneCycling && settings.zones.length == 0) {
               throw new IllegalArgumentException("Nhập ít nhất một khu khi bật CK.");
            }

            // These loops run over the snapshot's array lengths, so each choice group needs at
            // least that many entries in the same order.
            for (int i = 0; i < settings.monsterTypeFlags.length; i++) {
               settings.monsterTypeFlags[i] = this.monsterTypeChoice.isSelected(i);
            }

            for (int i = 0; i < settings.remapFlags.length; i++) {
               settings.remapFlags[i] = this.remapChoice.isSelected(i);
            }

            for (int i = 0; i < settings.otherOptionFlags.length; i++) {
               settings.otherOptionFlags[i] = this.otherOptionsChoice.isSelected(i);
            }

            // A failed save is turned into an IllegalArgumentException so it shares the alert path
            // below and the form stays open.
            if (!settings.save()) {
               throw new IllegalArgumentException("Không lưu được cài đặt. Cấu hình cũ được giữ nguyên.");
            }

            // Sends the position-switch state as it stands in GameConfig after the save, as party
            // chat "dcvt 1" or "dcvt 0".
            if (Player.partyAttack) {
               NetworkManager.getInstance().sendPartyChat("dcvt " + (GameConfig.switchPosition ? 1 : 0));
            }

            MessageTicker.enqueue("Lưu Cài Đánh Quái thành công");
         } catch (IllegalArgumentException err) {
            // A NumberFormatException can only come from the distance field, so it gets a fixed
            // message. Other errors show their own message, and the alert returns to this form.
            Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("Lỗi", err instanceof NumberFormatException ? "Khoảng cách phải là -1 hoặc số dương." : err.getMessage(), null, AlertType.ERROR), this);
            return;
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
      GameCanvas.getInstance().setFullScreenMode(true);
   }
}
