/*
 * Edits, stores and reloads the auto-run settings kept in this class's static fields: an on/off
 * flag, a run hour and minute, and three independent options from a multi-select choice. On save
 * the form parses its items into an NvttSettings, validates it, and stores the encoded record
 * under "chipNVTT". Only after that does it copy the record into the statics and call
 * AutoTaskScheduler.reschedule. loadSettings and saveSettings move the same record between storage
 * and the statics, reading fields in the order storeSettings writes them. The time fields stay
 * visible whatever the on/off choice, because no item listener rebuilds the layout.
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
import javax.microedition.lcdui.TextField;

/**
 * Only command events are handled; changing an item triggers nothing, so the layout built in the
 * constructor stays fixed.
 */
public final class NvttSettingsForm extends Form implements CommandListener {
    private final TextField hourField;
    private final TextField minuteField;
    private final ChoiceGroup autoRunChoice;
    private final ChoiceGroup beastModeChoice;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command closeCommand = new Command("Đóng", Command.CANCEL, 1);

    /**
     * A fresh form is built on every call, so its items start from the current static values and
     * not from earlier unsaved edits.
     */
    public static void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(new NvttSettingsForm());
    }

    public NvttSettingsForm() {
        super("Cài Auto NVTT");
        // Index 0 means on and index 1 means off; commandAction reads the same mapping.
        this.autoRunChoice = new ChoiceGroup("Tự chạy khi đến giờ:", Choice.EXCLUSIVE, new String[]{"Bật", "Tắt"}, null);
        this.autoRunChoice.setSelectedIndex(enabled ? 0 : 1, true);
        this.append(this.autoRunChoice);
        // A maximum size of 2 with NUMERIC limits input to two characters; range checks happen
        // only on save, in validate.
        this.hourField = new TextField("Giờ chạy (0 - 23):", String.valueOf(savedHour), 2, TextField.NUMERIC);
        this.minuteField = new TextField("Phút chạy (0 - 59):", String.valueOf(savedMinute), 2, TextField.NUMERIC);
        this.append(this.hourField);
        this.append(this.minuteField);
        // MULTIPLE lets any combination be ticked. Indices 0, 1 and 2 map to runAlone, buyPass and
        // usePass here and in commandAction, so reordering the labels means changing both places.
        this.beastModeChoice = new ChoiceGroup("Tùy chọn Tà thú:", Choice.MULTIPLE,
                new String[]{"Tà thú: chạy một mình", "Tà thú: tự mua lệnh bài", "Tà thú: tự dùng lệnh bài"}, null);
        this.beastModeChoice.setSelectedIndex(0, runAlone);
        this.beastModeChoice.setSelectedIndex(1, buyPass);
        this.beastModeChoice.setSelectedIndex(2, usePass);
        this.append(this.beastModeChoice);
        this.addCommand(this.saveCommand);
        this.addCommand(this.closeCommand);
        this.setCommandListener(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            NvttSettings settings = new NvttSettings();
            try {
                // The time is parsed even when auto-run is off, so a blank or non-numeric hour
                // rejects the save whatever the choice.
                settings.hour = Integer.parseInt(this.hourField.getString().trim());
                settings.minute = Integer.parseInt(this.minuteField.getString().trim());
                settings.enabled = this.autoRunChoice.getSelectedIndex() == 0;
                settings.runAlone = this.beastModeChoice.isSelected(0);
                settings.buyPass = this.beastModeChoice.isSelected(1);
                settings.usePass = this.beastModeChoice.isSelected(2);
                settings.validate();
            } catch (IllegalArgumentException e) {
                this.showError("Nhập giờ 0–23 và phút 0–59.");
                return;
            }
            // The record is stored before applySettings, so the statics change only after the
            // write and its check report success.
            if (!storeSettings(settings)) {
                this.showError("Không lưu được cài đặt. Hãy thử lại.");
                return;
            }
            applySettings(settings);
            AutoTaskScheduler.reschedule(1);
            MessageTicker.enqueue("Đã lưu Cài Auto NVTT");
        }
        // Reached after a successful save and for any other command, such as close; both error
        // paths return early and keep the form behind the alert.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameCanvas.getInstance());
        GameCanvas.getInstance().setFullScreenMode(true);
    }

    private void showError(String message) {
        // The second argument sends the display back to this form after the alert, with the typed
        // values still in place.
        Display.getDisplay(GameMidlet.instance).setCurrent(new Alert("Lỗi", message, null, AlertType.ERROR), this);
    }

    private static void applySettings(NvttSettings settings) {
        savedHour = settings.hour;
        savedMinute = settings.minute;
        runAlone = settings.runAlone;
        buyPass = settings.buyPass;
        usePass = settings.usePass;
        enabled = settings.enabled;
    }

    /**
     * A missing record (null) keeps the defaults. A truncated record raises EOFException, caught
     * as IOException, and an invalid time fails validate; in both cases nothing is applied,
     * because applySettings runs last.
     */
    public static void loadSettings() {
        byte[] data = Storage.load("chipNVTT");
        if (data == null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            final NvttSettings settings = new NvttSettings();
            settings.enabled = stream.readBoolean();
            settings.hour = stream.readInt();
            settings.minute = stream.readInt();
            settings.runAlone = stream.readBoolean();
            settings.buyPass = stream.readBoolean();
            settings.usePass = stream.readBoolean();
            stream.close();
            settings.validate();
            applySettings(settings);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Không đọc được chipNVTT: ").append(e.toString()).toString());
        } catch (IllegalArgumentException e) {
            System.out.println(new StringBuffer().append("chipNVTT không hợp lệ: ").append(e.toString()).toString());
        }
    }

    /**
     * Writes the current statics back unchanged; a failure is only logged and the statics keep
     * their values.
     */
    public static void saveSettings() {
        NvttSettings settings = new NvttSettings();
        settings.enabled = enabled;
        settings.hour = savedHour;
        settings.minute = savedMinute;
        settings.runAlone = runAlone;
        settings.buyPass = buyPass;
        settings.usePass = usePass;
        if (!storeSettings(settings)) {
            System.out.println("Không lưu được chipNVTT.");
        }
    }

    /**
     * Validates first, so out-of-range times are never written. Returns false on any exception.
     * Otherwise it returns the result of QuestTask.saveAndVerify, which callers take as whether
     * the save worked.
     */
    private static boolean storeSettings(NvttSettings settings) {
        try {
            settings.validate();
            // Each boolean takes one byte and each int four big-endian bytes, so the record is 1 +
            // 4 + 4 + 3 = 12 bytes; loadSettings must read the same sequence.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(settings.enabled);
            stream.writeInt(settings.hour);
            stream.writeInt(settings.minute);
            stream.writeBoolean(settings.runAlone);
            stream.writeBoolean(settings.buyPass);
            stream.writeBoolean(settings.usePass);
            stream.close();
            return QuestTask.saveAndVerify("chipNVTT", bytes.toByteArray());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Không ghi được chipNVTT: ").append(e.toString()).toString());
        } catch (IllegalArgumentException e) {
            System.out.println(new StringBuffer().append("chipNVTT không hợp lệ: ").append(e.toString()).toString());
        }
        return false;
    }

    /**
     * These defaults hold until a valid stored record is applied: off, 0:40, with all three
     * options on. Only enabled is volatile.
     */
    public static volatile boolean enabled = false;
    public static int savedHour = 0;
    public static int savedMinute = 40;
    public static boolean runAlone = true;
    public static boolean buyPass = true;
    public static boolean usePass = true;

    /**
     * Scratch holder, so a record is fully parsed and checked before any static field changes.
     */
    private static final class NvttSettings {
        boolean enabled;
        int hour;
        int minute;
        boolean runAlone;
        boolean buyPass;
        boolean usePass;

        void validate() {
            // Only the time is range-checked; enabled and the three flags accept any combination.
            if (!TimeWindowGate.isValidTime(this.hour, this.minute)) {
                throw new IllegalArgumentException("Task settings out of range");
            }
        }
    }

}
