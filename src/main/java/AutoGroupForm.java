/*
 * Provides an editable form for the automatic party feature, with an on/off choice, a role choice,
 * and either five invitee name fields or one leader name field depending on the role. Initial
 * values come from GameConfig, and changing the role rebuilds the text fields while carrying typed
 * names across. Save builds a PartySettings from the current selections, validates it and passes
 * it to GameConfig.saveParty. Any error shows an alert and keeps the form open, while a successful
 * save or Close returns to the full-screen game canvas.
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

public final class AutoGroupForm extends Form implements CommandListener, ItemStateListener {
   private ChoiceGroup groupStatusChoice;
   private ChoiceGroup roleChoice;
   private TextField[] memberFields;
   private TextField leaderField;
   /**
    * Holds the five invitee names while their fields are hidden, so switching the role back and
    * forth keeps typed text. Its length fixes how many names are read from GameConfig.inviteNames.
    */
   private String[] memberNames = new String[5];
   private String leaderName;
   private Command saveCommand = new Command("Lưu", Command.OK, 1);
   private Command closeCommand = new Command("Đóng", Command.CANCEL, 1);

   public static void show() {
      Display.getDisplay(GameMidlet.instance).setCurrent(new AutoGroupForm());
   }

   public AutoGroupForm() {
      super("Auto nhóm");
      this.groupStatusChoice = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE, new String[]{"Bật auto nhóm", "Tắt auto nhóm"}, null);
      this.groupStatusChoice.setSelectedIndex(GameConfig.autoPartyEnabled ? 0 : 1, true);
      this.append(this.groupStatusChoice);
      this.roleChoice = new ChoiceGroup("Vai trò:", Choice.EXCLUSIVE, new String[]{"Mời vào nhóm", "Xin vào nhóm"}, null);
      // Any stored partyRole other than 1 maps to index 0, so an unexpected value opens the form
      // in invite mode.
      int role = GameConfig.partyRole == 1 ? 1 : 0;
      this.roleChoice.setSelectedIndex(role, true);
      this.append(this.roleChoice);

      for (int i = 0; i < this.memberNames.length; i++) {
         // A missing or short invite list fills the remaining slots with empty strings; a list of
         // two names leaves slots 2 to 4 empty.
         this.memberNames[i] = GameConfig.inviteNames != null && i < GameConfig.inviteNames.size() ? (String)GameConfig.inviteNames.elementAt(i) : "";
      }

      this.leaderName = GameConfig.leaderName == null ? "" : GameConfig.leaderName;
      // This must run after memberNames and leaderName are filled, because it copies them into the
      // new fields. Both field references are still null here, so nothing is read back first.
      this.rebuildFields(role);
      this.addCommand(this.saveCommand);
      this.addCommand(this.closeCommand);
      this.setCommandListener(this);
      this.setItemStateListener(this);
   }

   @Override
   public void itemStateChanged(Item item) {
      if (item == this.roleChoice) {
         this.rebuildFields(this.roleChoice.getSelectedIndex());
      }
   }

   // Keeps the typed names, then shows member fields for inviting or the leader field for joining.
   private void rebuildFields(int role) {
      if (this.memberFields != null) {
         for (int i = 0; i < this.memberFields.length; i++) {
            this.memberNames[i] = this.memberFields[i].getString();
         }
      }

      if (this.leaderField != null) {
         this.leaderName = this.leaderField.getString();
      }

      // Items 0 and 1 are the status and role choices; everything after them is a role-specific
      // text field and is removed.
      while (this.size() > 2) {
         this.delete(this.size() - 1);
      }

      this.memberFields = null;
      this.leaderField = null;
      if (role == 0) {
         this.memberFields = new TextField[5];

         for (int i = 0; i < 5; i++) {
            this.memberFields[i] = new TextField("Thành viên " + (i + 1) + ":", this.memberNames[i], 20, TextField.ANY);
            this.append(this.memberFields[i]);
         }
      } else {
         this.leaderField = new TextField("Tên trưởng nhóm:", this.leaderName, 20, TextField.ANY);
         this.append(this.leaderField);
      }
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         // Starts from the captured current settings, so fields not edited here keep their values.
         PartySettings partySettings = PartySettings.capture();

         try {
            partySettings.autoParty = this.groupStatusChoice.getSelectedIndex() == 0;
            partySettings.partyRole = this.roleChoice.getSelectedIndex();
            if (partySettings.partyRole == 0) {
               partySettings.leaderName = Player.local().name;
               partySettings.inviteNames = new SyncVector();

               // Relies on rebuildFields having built the member fields for role 0.
               for (int i = 0; i < this.memberFields.length; i++) {
                  String name = SettingsStore.validateName(this.memberFields[i].getString());
                  // Blank names, the local player's own name and repeats are skipped, so entering
                  // "An", "", "An" stores a single "An".
                  if (name.length() > 0 && !name.equals(partySettings.leaderName) && !partySettings.inviteNames.contains(name)) {
                     partySettings.inviteNames.addElement(name);
                  }
               }
            } else {
               partySettings.leaderName = this.leaderField.getString();
               // The own-party request is rejected only while auto party is on. The trim applies
               // to this check only, and the stored leader name keeps its spaces.
               if (partySettings.autoParty && partySettings.leaderName.trim().equals(Player.local().name)) {
                  throw new IllegalArgumentException("Không thể xin nhóm của chính mình.");
               }
            }

            // Both validate and the own-party check report problems as IllegalArgumentException,
            // and the exception message becomes the alert text.
            partySettings.validate();
         } catch (IllegalArgumentException err) {
            this.showError(err.getMessage());
            return;
         }

         if (!GameConfig.saveParty(partySettings)) {
            this.showError("Không lưu được Auto nhóm. Cài đặt cũ được giữ nguyên.");
            return;
         }

         MessageTicker.enqueue("Đã lưu Auto nhóm");
      }

      // Reached after a successful save or on any other command, such as Close.
      Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
      GameCanvas.getInstance().setFullScreenMode(true);
   }

   private void showError(String message) {
      // Passing this form as the next displayable returns the user here once the alert is
      // dismissed, so the input can be corrected.
      Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("Lỗi", message, null, AlertType.ERROR), this);
   }
}
