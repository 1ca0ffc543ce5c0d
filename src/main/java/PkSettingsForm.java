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
import javax.microedition.lcdui.TextField;

/**
 * "Cài PK & đi map": the auto PK settings (GameConfig, NameFilter; record "PkSetting"), the party
 * revive and the maps a route may enter (Player; record "V7ProSetting").
 */
public final class PkSettingsForm extends Form implements CommandListener {
   private final ChoiceGroup pkChoice = new ChoiceGroup("Auto PK", Choice.MULTIPLE, new String[]{"Tự PK khi auto", "Tự vệ (chỉ đánh tên trong DS)", "Báo bị đánh và đánh trả"}, null);
   private final ChoiceGroup pkModeChoice = new ChoiceGroup("Chế độ PK", Choice.EXCLUSIVE, new String[]{"Thách đấu", "Bật cờ khi đánh", "Chỉ đánh người bật cờ / phe địch", "Luôn bật cờ"}, null);
   private final ChoiceGroup nameFilterChoice = new ChoiceGroup("Lọc tên", Choice.EXCLUSIVE, new String[]{"Chỉ đánh tên trong DS", "Đánh tất cả"}, null);
   private final TextField namesField;
   private final ChoiceGroup chaseChoice = new ChoiceGroup("Đuổi theo", Choice.EXCLUSIVE, new String[]{"Không (chỉ đánh trong tầm chiêu)", "Có (lại gần rồi đánh)"}, null);
   private final ChoiceGroup targetChoice = new ChoiceGroup("Mục tiêu", Choice.EXCLUSIVE, new String[]{"Chỉ đánh người", "Đánh cả quái quanh người đó"}, null);
   private final ChoiceGroup otherOptionsChoice = new ChoiceGroup("Tùy chọn khác", Choice.MULTIPLE, new String[]{"Hồi sinh trong nhóm", "Cho đi map 134-138", "Cho đi map 162-165", "Tự mua cổ lệnh", "Tự mua truyền thuyết lệnh"}, null);
   private final Command saveCommand = new Command("Lưu", Command.OK, 1);
   private final Command exitCommand = new Command("Thoát", Command.CANCEL, 1);

   public static void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(new PkSettingsForm());
   }

   public PkSettingsForm() {
      super("Cài PK & đi map");
      this.pkChoice.setSelectedFlags(new boolean[]{GameConfig.autoPk, GameConfig.autoDefend, GameConfig.notifyAttack});
      this.pkModeChoice.setSelectedIndex(GameConfig.pkMode, true);
      this.nameFilterChoice.setSelectedIndex(GameConfig.nameFilterMode == 0 ? 0 : 1, true);
      this.namesField = new TextField("DS tên được đánh (cách nhau dấu cách, trống là tất cả):", SettingsStore.joinNames(NameFilter.names), 512, TextField.ANY);
      this.chaseChoice.setSelectedIndex(GameConfig.chaseMode, true);
      this.targetChoice.setSelectedIndex(GameConfig.targetMode, true);
      this.otherOptionsChoice.setSelectedFlags(new boolean[]{Player.partyRevive, Player.allowMap138, Player.allowMap162, Player.autoBuyToken, Player.autoBuyLegendToken});
      this.append(this.pkChoice);
      this.append(this.pkModeChoice);
      this.append(this.nameFilterChoice);
      this.append(this.namesField);
      this.append(this.chaseChoice);
      this.append(this.targetChoice);
      this.append(this.otherOptionsChoice);
      this.addCommand(this.exitCommand);
      this.addCommand(this.saveCommand);
      this.setCommandListener(this);
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         try {
            SyncVector names = SettingsStore.dedupeNames(SettingsStore.splitNames(this.namesField.getString()));
            boolean[] pk = new boolean[3];
            boolean[] flags = new boolean[5];
            this.pkChoice.getSelectedFlags(pk);
            this.otherOptionsChoice.getSelectedFlags(flags);
            int[] modes = {this.pkModeChoice.getSelectedIndex(), this.nameFilterChoice.getSelectedIndex(), this.chaseChoice.getSelectedIndex(), this.targetChoice.getSelectedIndex()};
            if (!save(pk, modes, names, flags)) {
               throw new IllegalArgumentException("Không lưu được cài PK. Cấu hình cũ được giữ nguyên.");
            }

            MessageTicker.enqueue("Lưu Cài PK thành công");
         } catch (IllegalArgumentException err) {
            Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("Lỗi", err.getMessage(), null, AlertType.ERROR), this);
            return;
         }
      }

      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
      GameCanvas.getInstance().setFullScreenMode(true);
   }

   /**
    * Stores both records, then applies the values; on a failed write the old values stay. The
    * Player flags are applied only long enough to encode "V7ProSetting". pk holds autoPk,
    * autoDefend and notifyAttack, modes pkMode, nameFilterMode, chaseMode and targetMode.
    */
   private static boolean save(boolean[] pk, int[] modes, SyncVector names, boolean[] flags) {
      boolean[] old = {Player.partyRevive, Player.allowMap138, Player.allowMap162, Player.autoBuyToken, Player.autoBuyLegendToken};
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(1);
         for (int i = 0; i < pk.length; i++) {
            out.writeBoolean(pk[i]);
         }
         for (int i = 0; i < modes.length; i++) {
            out.writeByte(modes[i]);
         }
         out.writeUTF(SettingsStore.joinNames(names));
         out.close();
         setFlags(flags);
         byte[] playerSettings = Player.encodeSettings();
         if (playerSettings == null || !SettingsStore.saveSettings(new String[]{"PkSetting", "V7ProSetting"}, new byte[][]{buffer.toByteArray(), playerSettings})) {
            setFlags(old);
            return false;
         }
      } catch (IOException ex) {
         setFlags(old);
         return false;
      }
      apply(pk, modes, names);
      return true;
   }

   private static void setFlags(boolean[] flags) {
      Player.partyRevive = flags[0];
      Player.allowMap138 = flags[1];
      Player.allowMap162 = flags[2];
      Player.autoBuyToken = flags[3];
      Player.autoBuyLegendToken = flags[4];
   }

   private static void apply(boolean[] pk, int[] modes, SyncVector names) {
      GameConfig.autoPk = pk[0];
      GameConfig.autoDefend = pk[1];
      GameConfig.notifyAttack = pk[2];
      GameConfig.pkMode = modes[0];
      GameConfig.nameFilterMode = modes[1];
      GameConfig.chaseMode = modes[2];
      GameConfig.targetMode = modes[3];
      synchronized (NameFilter.names) {
         NameFilter.names.removeAllElements();
         for (int i = 0; i < names.size(); i++) {
            NameFilter.names.addElement(names.elementAt(i));
         }
      }
   }

   /**
    * Reads "PkSetting" at start (the Player flags come with "V7ProSetting"). A missing or bad
    * record leaves the current settings.
    */
   public static void loadSettings() {
      byte[] data = Storage.load("PkSetting");
      if (data == null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         if (in.readUnsignedByte() != 1) {
            throw new IOException("Invalid PK version");
         }
         boolean[] pk = {in.readBoolean(), in.readBoolean(), in.readBoolean()};
         int[] modes = {in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte()};
         SyncVector names = SettingsStore.dedupeNames(SettingsStore.splitNames(in.readUTF()));
         in.close();
         // pkMode 0 to 3, the other modes 0 or 1
         if (modes[0] > 3 || modes[1] > 1 || modes[2] > 1 || modes[3] > 1) {
            throw new IOException("Invalid PK values");
         }
         apply(pk, modes, names);
      } catch (IOException ex) {
         System.out.println("Không đọc được cài PK: " + ex.toString());
      } catch (IllegalArgumentException ex) {
         System.out.println("Cài PK không hợp lệ: " + ex.getMessage());
      }
   }
}
