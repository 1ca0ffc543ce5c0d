/*
 * Builds the auto buff settings form from the current GameConfig values and writes the user's
 * choices back through GameConfig.saveAutoBuff. show() puts a fresh form on the display, the
 * constructor fills each control from GameConfig, and commandAction handles both commands. Saving
 * checks the choices and reports the result through Notifier. After a successful save, or on
 * Close, the display returns to the full-screen GameCanvas; a missing name or a failed save keeps
 * the form up.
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
import javax.microedition.lcdui.TextField;

// Form cấu hình Auto buff. Lưu qua GameConfig.saveAutoBuff(...).
public final class AutoBuffForm extends Form implements CommandListener
{
	private ChoiceGroup statusGroup;
	private ChoiceGroup optionGroup;
	private ChoiceGroup targetGroup;
	private TextField nameField;
	private TextField listField;
	private Command saveCommand;
	private Command closeCommand;

	public static void show()
	{
		Display.getDisplay(GameMidlet.instance).setCurrent(new AutoBuffForm());
	}

	public AutoBuffForm()
	{
		super("Auto buff");
		saveCommand = new Command("Lưu", Command.OK, 1);
		closeCommand = new Command("Đóng", Command.CANCEL, 1);

		// 0 = Bật, 1 = Tắt
		statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE, new String[]{ "Bật auto buff", "Tắt auto buff" }, null);
		statusGroup.setSelectedIndex(GameConfig.buffEnabled ? 0 : 1, true);
		append(statusGroup);

		// 0 = Buff, 1 = Hồi sinh
		optionGroup = new ChoiceGroup("Tùy chọn:", Choice.MULTIPLE, new String[]{ "Buff", "Hồi sinh" }, null);
		// The group is multiple choice, so buff and revive can both be selected.
		optionGroup.setSelectedIndex(0, GameConfig.buffOptBuff);
		optionGroup.setSelectedIndex(1, GameConfig.buffOptRevive);
		append(optionGroup);

		// 0 = Trưởng nhóm, 1 = Theo danh sách DS BUFF, 2 = Theo tên
		targetGroup = new ChoiceGroup("Mục tiêu trong nhóm:", Choice.EXCLUSIVE,
			new String[]{ "Trưởng nhóm", "Theo danh sách", "Theo tên" }, null);
		// A stored target type outside 0 to 2 falls back to the leader choice, so setSelectedIndex
		// never gets an out-of-range index; for example a stored 5 selects index 0.
		targetGroup.setSelectedIndex(GameConfig.buffTargetType >= 0 && GameConfig.buffTargetType <= 2 ? GameConfig.buffTargetType : 0, true);
		append(targetGroup);

		// Input is capped at 20 characters of any text.
		nameField = new TextField("Tên thành viên nhóm (khi chọn Theo tên):", GameConfig.buffTargetName != null ? GameConfig.buffTargetName : "", 20, TextField.ANY);
		append(nameField);

		// Saved member names are shown joined by joinNames and are split back by splitNames on
		// save; the field takes up to 512 characters.
		listField = new TextField("DS BUFF & HS (khi chọn Theo danh sách, cách nhau dấu cách):", SettingsStore.joinNames(GameConfig.memberNames), 512, TextField.ANY);
		append(listField);

		addCommand(saveCommand);
		addCommand(closeCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == saveCommand)
		{
			// Index 0 of the exclusive status group means on, and the target group's index is
			// passed on as the mode 0 to 2.
			boolean on = statusGroup.getSelectedIndex() == 0;
			boolean buff = optionGroup.isSelected(0);
			boolean heal = optionGroup.isSelected(1);
			int mode = targetGroup.getSelectedIndex();
			// Trimming makes a name of only spaces count as empty in the check below.
			String name = nameField.getString().trim();

			// With auto buff on and neither option ticked, Buff is switched on and the save goes
			// ahead rather than stopping.
			if (on && !buff && !heal)
			{
				buff = true;
				Notifier.showMessage("Chưa chọn loại -> bật Buff");
			}
			// Name mode (2) needs a name, so returning here leaves the form shown without saving.
			if (on && mode == 2 && name.length() == 0)
			{
				Notifier.showMessage("Nhập tên nhân vật nhận buff");
				return;
			}

			// If this returns false, the error alert is shown with this form as the next screen,
			// so the user can correct the input and save again.
			if (!GameConfig.saveAutoBuff(on, buff, heal, mode, name, SettingsStore.splitNames(listField.getString())))
			{
				Display.getDisplay(GameMidlet.instance).setCurrent(new Alert(
					"Lỗi", "Không lưu được cài buff. Kiểm tra tên và thử lại.",
					null, AlertType.ERROR), this);
				return;
			}


			if (on)
			{
				Notifier.showMessage((new StringBuffer()).append("Đã bật Auto buff (").append(GameConfig.autoBuffSummary()).append(")").toString());
				// The empty-list warning reads GameConfig.memberNames after saving and appears
				// only in list mode (1).
				if (mode == 1 && (GameConfig.memberNames == null || GameConfig.memberNames.size() == 0))
					Notifier.showMessage("Lưu ý: DS BUFF & HS đang trống!");
			}
			else
			{
				Notifier.showMessage("Đã tắt Auto buff");
			}
		}

		// Quay lại màn hình chơi game
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
		// This is reached after a successful save and for any other command, including Close.
		GameCanvas.getInstance().setFullScreenMode(true);
	}
}
