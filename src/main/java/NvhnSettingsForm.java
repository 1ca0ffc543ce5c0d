/*
 * Edits, stores and reloads the auto-run settings kept in this class's static fields: an on/off
 * flag, a run hour and minute, and a task count. When built, the form copies the statics into its
 * items. On save it parses them into an NvhnSettings, validates it, stores the encoded record
 * under "chipNVHN", and only then copies it back into the statics and calls
 * AutoTaskScheduler.reschedule. loadSettings and saveSettings move the same record between storage
 * and the statics without the form, reading fields in the order storeSettings writes them.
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

/**
 * The on/off choice is always item 0, which refreshItems relies on when it rebuilds the rest of
 * the form.
 */
public final class NvhnSettingsForm extends Form implements CommandListener, ItemStateListener {
    private final TextField hourField;
    private final TextField minuteField;
    private final TextField taskCountField;
    private final ChoiceGroup autoRunChoice;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command closeCommand = new Command("Đóng", Command.CANCEL, 1);

    /**
     * A fresh form is built on every call, so its items start from the current static values and
     * not from earlier unsaved edits.
     */
    public static void show() {
        Display.getDisplay(GameMidlet.instance).setCurrent(new NvhnSettingsForm());
    }

    public NvhnSettingsForm() {
        super("Cài Auto NVHN");
        // Index 0 means on and index 1 means off; refreshItems and commandAction read the same
        // mapping.
        this.autoRunChoice = new ChoiceGroup("Tự chạy khi đến giờ:", Choice.EXCLUSIVE, new String[]{"Bật", "Tắt"}, null);
        this.autoRunChoice.setSelectedIndex(enabled ? 0 : 1, true);
        this.append(this.autoRunChoice);
        // A maximum size of 2 with NUMERIC limits input to two characters; range checks happen
        // only on save, in validate.
        this.hourField = new TextField("Giờ chạy (0 - 23):", String.valueOf(savedHour), 2, TextField.NUMERIC);
        this.minuteField = new TextField("Phút chạy (0 - 59):", String.valueOf(savedMinute), 2, TextField.NUMERIC);
        this.append(this.hourField);
        this.append(this.minuteField);
        this.taskCountField = new TextField("Số nhiệm vụ sẽ làm (1 - 20):", String.valueOf(savedTaskCount), 2, TextField.NUMERIC);
        this.append(this.taskCountField);
        this.addCommand(this.saveCommand);
        this.addCommand(this.closeCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);
        // The items appended above are rebuilt here, which removes the time fields at once when
        // auto-run starts off.
        this.refreshItems();
    }

    @Override
    public void itemStateChanged(Item item) {
        // Only the on/off choice changes the layout; edits to the text fields need no rebuild.
        if (item == this.autoRunChoice) {
            this.refreshItems();
        }
    }

    // Time fields are only shown while auto-run is switched on.
    private void refreshItems() {
        // Deletes from the end until only the choice at index 0 remains, then re-appends in a
        // fixed order, so repeated toggling never duplicates items. The same TextField objects are
        // reused, so text typed before a toggle is still there when they reappear.
        while (this.size() > 1) {
            this.delete(this.size() - 1);
        }
        if (this.autoRunChoice.getSelectedIndex() == 0) {
            this.append(this.hourField);
            this.append(this.minuteField);
        }
        this.append(this.taskCountField);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            NvhnSettings settings = new NvhnSettings();
            try {
                settings.enabled = this.autoRunChoice.getSelectedIndex() == 0;
                // With auto-run off, the hidden time fields are not parsed and the saved time is
                // carried over unchanged, so blank time fields cannot block the save.
                settings.hour = settings.enabled ? Integer.parseInt(this.hourField.getString().trim()) : savedHour;
                settings.minute = settings.enabled ? Integer.parseInt(this.minuteField.getString().trim()) : savedMinute;
                settings.taskCount = Integer.parseInt(this.taskCountField.getString().trim());
                settings.validate();
            } catch (IllegalArgumentException e) {
                this.showError("Nhập giờ 0–23, phút 0–59 và số nhiệm vụ 1–20.");
                return;
            }
            // The record is stored before applySettings, so the statics change only after the
            // write and its check report success.
            if (!storeSettings(settings)) {
                this.showError("Không lưu được cài đặt. Hãy thử lại.");
                return;
            }
            applySettings(settings);
            AutoTaskScheduler.reschedule(0);
            MessageTicker.enqueue("Đã lưu Cài Auto NVHN");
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

    private static void applySettings(NvhnSettings settings) {
        savedHour = settings.hour;
        savedMinute = settings.minute;
        savedTaskCount = settings.taskCount;
        enabled = settings.enabled;
    }

    /**
     * A missing record (null) keeps the defaults. A truncated record raises EOFException, caught
     * as IOException, and out-of-range values fail validate; in both cases nothing is applied,
     * because applySettings runs last.
     */
    public static void loadSettings() {
        byte[] data = Storage.load("chipNVHN");
        if (data == null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            final NvhnSettings settings = new NvhnSettings();
            settings.enabled = stream.readBoolean();
            settings.hour = stream.readInt();
            settings.minute = stream.readInt();
            settings.taskCount = stream.readInt();
            stream.close();
            settings.validate();
            applySettings(settings);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Không đọc được chipNVHN: ").append(e.toString()).toString());
        } catch (IllegalArgumentException e) {
            System.out.println(new StringBuffer().append("chipNVHN không hợp lệ: ").append(e.toString()).toString());
        }
    }

    /**
     * Writes the current statics back unchanged; a failure is only logged and the statics keep
     * their values.
     */
    public static void saveSettings() {
        NvhnSettings settings = new NvhnSettings();
        settings.enabled = enabled;
        settings.hour = savedHour;
        settings.minute = savedMinute;
        settings.taskCount = savedTaskCount;
        if (!storeSettings(settings)) {
            System.out.println("Không lưu được chipNVHN.");
        }
    }

    /**
     * Validates before encoding, so out-of-range values are never written. Returns false on any
     * exception. Otherwise it returns the result of QuestTask.saveAndVerify, which callers treat
     * as whether the save worked.
     */
    private static boolean storeSettings(NvhnSettings settings) {
        try {
            settings.validate();
            // writeBoolean emits one byte and each writeInt four big-endian bytes, so the record
            // is 1 + 3×4 = 13 bytes; loadSettings must read the same sequence.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(settings.enabled);
            stream.writeInt(settings.hour);
            stream.writeInt(settings.minute);
            stream.writeInt(settings.taskCount);
            stream.close();
            return QuestTask.saveAndVerify("chipNVHN", bytes.toByteArray());
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Không ghi được chipNVHN: ").append(e.toString()).toString());
        } catch (IllegalArgumentException e) {
            System.out.println(new StringBuffer().append("chipNVHN không hợp lệ: ").append(e.toString()).toString());
        }
        return false;
    }

    /**
     * These defaults hold until loadSettings applies a valid stored record. Only enabled is
     * volatile, so only its updates are guaranteed visible across threads.
     */
    public static volatile boolean enabled = false;
    public static int savedHour = 0;
    public static int savedMinute = 30;
    public static int savedTaskCount = 20;

    /**
     * Scratch holder, so a record is fully parsed and checked before any static field changes.
     */
    private static final class NvhnSettings {
        boolean enabled;
        int hour;
        int minute;
        int taskCount;

        void validate() {
            // The task count must be between 1 and 20 inclusive, so 0 or 21 is rejected; the time
            // check is left to TimeWindowGate.isValidTime.
            if (!TimeWindowGate.isValidTime(this.hour, this.minute) || this.taskCount < 1 || this.taskCount > 20) {
                throw new IllegalArgumentException("Task settings out of range");
            }
        }
    }

}
