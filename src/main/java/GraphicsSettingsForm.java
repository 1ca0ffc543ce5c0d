/*
 * Shows a MIDP settings form where the user picks a preset index, a button size and four display
 * flags, then saves them through TouchSizePreset and GameConfig. The constructor seeds each
 * control from current settings, and the item listener rebuilds the summary text whenever the
 * preset choice changes. Save applies the preset and size first and the display flags second. On
 * failure it shows an error alert over the form; otherwise, or on close, it returns to the
 * full-screen game canvas.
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
import javax.microedition.lcdui.StringItem;

public final class GraphicsSettingsForm extends Form implements CommandListener, ItemStateListener {
    private final ChoiceGroup qualityGroup = new ChoiceGroup("Cấu hình đồ họa", Choice.EXCLUSIVE,
            new String[]{"Tùy chỉnh hiện tại", "Nhẹ", "Cân bằng", "Đẹp"}, null);
    private final StringItem summaryItem = new StringItem("Nội dung áp dụng", "");
    private final ChoiceGroup buttonSizeGroup = new ChoiceGroup("Cỡ nút chiến đấu", Choice.EXCLUSIVE,
            new String[]{"Nhỏ (giao diện gốc)", "Vừa", "Lớn"}, null);
    // In the order of the bits of GameConfig.saveDisplayOptions.
    private final ChoiceGroup optionGroup = new ChoiceGroup("Tùy chọn hiển thị", Choice.MULTIPLE,
            new String[]{"Chế độ an toàn (bớt hiệu ứng)", "Chỉ hiện người trong nhóm", "Ẩn bản đồ", "Ẩn hiệu ứng kỹ năng"}, null);
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command closeCommand = new Command("Đóng", Command.CANCEL, 2);

    public static void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(new GraphicsSettingsForm());
    }

    public GraphicsSettingsForm() {
        super("Đồ họa và nút bấm");
        // detectPreset must return 0 to 3 and getTouchSize 0 to 2, matching the entries of the two
        // exclusive groups.
        this.qualityGroup.setSelectedIndex(TouchSizePreset.detectPreset(), true);
        this.buttonSizeGroup.setSelectedIndex(TouchSizePreset.getTouchSize(), true);
        append(this.qualityGroup);
        append(this.summaryItem);
        append(this.buttonSizeGroup);
        // The flags must keep this order, which matches both the item order of optionGroup and
        // what saveDisplayOptions expects.
        this.optionGroup.setSelectedFlags(new boolean[]{GameConfig.safeMode, GameConfig.partyOnly, GameConfig.mapHidden, GameConfig.hideEffects});
        append(this.optionGroup);
        append(new StringItem("",
                "Cỡ nút tự thu nhỏ trên màn hình hẹp. Chế độ treo giảm FPS khi không thao tác."));
        addCommand(this.saveCommand);
        addCommand(this.closeCommand);
        setCommandListener(this);
        setItemStateListener(this);
        // Called here because the item listener reacts only to user edits, so the summary would
        // otherwise start empty.
        updateSummary();
    }

    public void itemStateChanged(Item item) {
        if (item == this.qualityGroup) {
            updateSummary();
        }
    }

    private void updateSummary() {
        int preset = this.qualityGroup.getSelectedIndex();
        // Index 0 keeps the current graphics settings, so there are no FPS or render-limit figures
        // to show.
        if (preset == 0) {
            this.summaryItem.setText("Lưu cỡ nút với các thiết lập đồ họa hiện tại.");
            return;
        }
        // For preset 2 the text is fpsForPreset(2) and renderLimitForPreset(2) joined with labels;
        // only preset 1 gets the reduced-decoration ending.
        this.summaryItem.setText(new StringBuffer()
                .append(TouchSizePreset.fpsForPreset(preset))
                .append(" FPS; ")
                .append(TouchSizePreset.renderLimitForPreset(preset))
                .append(" người vẽ đầy đủ; ")
                .append(preset == 1 ? "giảm trang phục và hiệu ứng trang trí." : "hiệu ứng theo các tùy chọn hiển thị.")
                .toString());
    }

    public void commandAction(Command command, Displayable display) {
        if (command == this.saveCommand) {
            // The length 4 matches the four entries of optionGroup, which getSelectedFlags
            // requires.
            boolean[] options = new boolean[4];
            this.optionGroup.getSelectedFlags(options);
            // Short-circuit evaluation means the display options are not saved if applyPreset
            // fails.
            if (!TouchSizePreset.applyPreset(this.qualityGroup.getSelectedIndex(), this.buttonSizeGroup.getSelectedIndex())
                    || !GameConfig.saveDisplayOptions(options)) {
                // The alert returns to this form afterwards, keeping the user's choices for a
                // retry.
                Display.getDisplay(GameMidlet.instance).setCurrent(
                        new Alert("Lỗi", "Chưa lưu được cài đặt. Hãy thử lại.", null,
                        AlertType.ERROR), this);
                return;
            }
        }
        // Reached after a successful save or on close, where nothing is saved.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().setFullScreenMode(true);
    }
}
