import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The auto menu (GameConfig.menu): starts each auto job and opens each settings form. Quest jobs
 * are queued over the running task and return to it; the others replace it.
 */
public final class AutoMenu extends List implements CommandListener {
	private static final String[] labels = new String[]{
		"Tàn sát", "Tàn sát nhóm", "Tự đánh", "Auto pk", "Auto NVHN", "Auto Tà Thú", "Auto Nhiệm Vụ 10", "Trả NV",
		"Auto Nhiệm Vụ 20S", "Hang 9x", "Lôi win", "Lôi lose", "Quét khu", "Diệt ma", "Dừng auto",
		"Cài Đánh Quái", "Cài đặt nhặt đồ", "Cài skill", "Cài Auto NVHN", "Cài Auto NVTT", "Cài PK & đi map", "Auto buff", "Auto nhóm",
		"Đồ họa và nút bấm", "Auto Lật Hình", "Chuyển Tinh Thạch", "Del All", "Cất hết vào rương", "Lấy hết từ rương",
		"Đổi khu", "Đi tới map", "Đi qua cổng", "Dùng liên tục", "Lặp hành động"
	};
	private final Command closeCommand = new Command("Đóng", Command.CANCEL, 1);
	/**
	 * The number the entries from "Auto Lật Hình" on need: a count, an item id or a zone.
	 */
	private final TextBox argumentBox = new TextBox("", "", 6, TextField.NUMERIC);
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private int pendingIndex;

	public AutoMenu() {
		super("Auto", List.IMPLICIT, labels, null);
		this.addCommand(this.closeCommand);
		this.setCommandListener(this);
		this.argumentBox.addCommand(this.okCommand);
		this.argumentBox.addCommand(this.closeCommand);
		this.argumentBox.setCommandListener(this);
	}

	public void show() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this.argumentBox && command == this.okCommand && this.argumentBox.size() > 0) {
			this.startWith(this.pendingIndex, Integer.parseInt(this.argumentBox.getString()));
		}
		// The forms set the display themselves; everything else goes back to the game.
		if (command == List.SELECT_COMMAND && this.select(this.getSelectedIndex())) {
			return;
		}
		Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
		GameCanvas.getInstance().setFullScreenMode(true);
	}

	/**
	 * Returns true when a form took the display.
	 */
	private boolean select(int index) {
		AutoPlayer task = null;
		switch (index) {
		case 0:
		case 1:
			GameConfig.startAuto(-1, MapManager.mapId);
			if (index == 1 && GameConfig.currentTask != null) {
				GameConfig.currentTask.inParty = true;
			}
			break;
		case 2:
			task = new AutoAttackAction();
			break;
		case 3:
			task = new AutoPkTask();
			break;
		case 4:
		case 5:
			QuestTask quest = index == 4 ? new AutoQuestTask() : new BeastHuntTask();
			quest.resetState();
			quest.activate();
			break;
		case 6:
			GameConfig.startTask(new AutoQuestTask2());
			break;
		case 7:
			GameConfig.startTask(new TurnInQuestAction());
			break;
		case 8:
			GameConfig.startTask(new AutoHuntTask(LoginScreen.userName));
			break;
		case 9:
			GameConfig.startTask(new HangHunter());
			break;
		case 10:
		case 11:
			Player opponent = Player.local().nearestTarget;
			if (opponent == null) {
				Notifier.showMessage("Hãy chọn đối thủ trước.");
				break;
			}
			BotConfig.homeMapId = MapManager.mapId;
			BotConfig.homeZoneId = MapManager.areaId;
			BotConfig.opponentName = opponent.name;
			BotConfig.acceptCode = opponent.id;
			task = index == 10 ? new WinState() : new LoseState();
			break;
		case 12:
			new Thread(new ZoneScanner()).start();
			break;
		case 13:
			new Thread(new ExorcismTask(Notifier.getInstance())).start();
			break;
		case 14:
			GameConfig.stopAll();
			break;
		case 15:
			HuntSettingsForm.show();
			return true;
		case 16:
			PickupSettingsForm.show();
			return true;
		case 17:
			SkillSettingsForm.openSkillScreen();
			return true;
		case 18:
			NvhnSettingsForm.show();
			return true;
		case 19:
			NvttSettingsForm.show();
			return true;
		case 20:
			PkSettingsForm.show();
			return true;
		case 21:
			AutoBuffForm.show();
			return true;
		case 22:
			AutoGroupForm.show();
			return true;
		case 23:
			GraphicsSettingsForm.show();
			return true;
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			this.pendingIndex = index;
			this.argumentBox.setTitle(index == 24 || index == 33 ? "Số lần" : index == 29 ? "Khu" : index == 30 ? "Map" : index == 31 ? "Cổng" : "Mã vật phẩm");
			this.argumentBox.setString("");
			Display.getDisplay(GameMidlet.instance).setCurrent(this.argumentBox);
			return true;
		}
		if (task != null) {
			task.resetState();
			GameConfig.startTask(task);
		}
		return false;
	}

	/**
	 * Starts the one-shot job of an entry from "Auto Lật Hình" on. The item jobs take the first bag
	 * item with that id.
	 */
	private void startWith(int index, int value) {
		int slot = Player.findItemIndex(value);
		Item2 item = slot < 0 ? null : Player.local().items[slot];
		switch (index) {
		case 24:
			new Thread(new AutoFlipTask(value)).start();
			break;
		case 25:
			new Thread(new CrystalUseTask(item)).start();
			break;
		case 26:
			DeleteAllTask.start(item);
			break;
		case 27:
		case 28:
			ItemMoveTask.start(value, index == 28);
			break;
		case 29:
			new Thread(new TargetSelectTask(value)).start();
			break;
		case 30:
			MapManager.startGoToMap(value);
			break;
		case 31:
			MapManager.startRegionExit(value);
			break;
		case 32:
			new Thread(new BatchSender(item, item == null ? 0 : item.quantity)).start();
			break;
		case 33:
			new Thread(new RepeatedSender(value, Player.local().x, Player.local().y)).start();
			break;
		}
	}
}
