/*
 * Moves party and buff settings between GameConfig and persistent storage through a value object.
 * capture copies the live values, validate normalizes the names and checks ranges, apply writes
 * the values back, and encode validates them and saves them as named records. load starts from
 * capture, overlays the stored records, then validates before applying. Because validate throws
 * before apply runs, a failed load leaves GameConfig as it was. Invalid data surfaces as
 * IllegalArgumentException or IOException and is logged, not rethrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PartySettings {
    public String leaderName;
    public SyncVector inviteNames;
    public SyncVector memberNames;
    public boolean autoParty;
    public int partyRole;
    public int buffTargetType;
    public String buffTargetName;
    public boolean buffOptBuff;
    public boolean buffOptRevive;
    public boolean buffEnabled;

    public static PartySettings capture() {
        PartySettings settings = new PartySettings();
        settings.leaderName = GameConfig.leaderName;
        settings.inviteNames = SettingsStore.dedupeNames(GameConfig.inviteNames);
        settings.memberNames = SettingsStore.dedupeNames(GameConfig.memberNames);
        settings.autoParty = GameConfig.autoPartyEnabled;
        settings.partyRole = GameConfig.partyRole;
        settings.buffTargetType = GameConfig.buffTargetType;
        settings.buffTargetName = GameConfig.buffTargetName;
        settings.buffOptBuff = GameConfig.buffOptBuff;
        settings.buffOptRevive = GameConfig.buffOptRevive;
        settings.buffEnabled = GameConfig.buffEnabled;
        return settings;
    }

    public void validate() {
        leaderName = SettingsStore.validateName(leaderName);
        buffTargetName = SettingsStore.validateName(buffTargetName);
        inviteNames = SettingsStore.dedupeNames(inviteNames);
        memberNames = SettingsStore.dedupeNames(memberNames);
        // Five invites fit the one-byte count written by encode and the limit readNames enforces
        // on load; members are capped at 1000.
        if (partyRole < 0 || partyRole > 1
                || buffTargetType < 0 || buffTargetType > 2
                || inviteNames.size() > 5
                || memberNames.size() > 1000) {
            throw new IllegalArgumentException("C\u00e0i nh\u00f3m ho\u1eb7c buff kh\u00f4ng h\u1ee3p l\u1ec7.");
        }
        // Following a leader needs a leader name.
        if (autoParty && partyRole == 1 && leaderName.length() == 0) {
            throw new IllegalArgumentException("Ch\u01b0a nh\u1eadp t\u00ean tr\u01b0\u1edfng nh\u00f3m.");
        }
        // Buffing needs the buff option, the revive option or both, and target type 2 also needs a
        // target name.
        if (buffEnabled && !buffOptBuff && !buffOptRevive
                || buffEnabled && buffTargetType == 2 && buffTargetName.length() == 0) {
            throw new IllegalArgumentException("H\u00e3y ch\u1ecdn Buff/HS v\u00e0 m\u1ee5c ti\u00eau h\u1ee3p l\u1ec7.");
        }
    }

    public void apply() {
        // An empty leader name is stored as null, which isAutoInviteActive treats as no leader.
        GameConfig.leaderName = leaderName == null || leaderName.length() == 0 ? null : leaderName;
        // The lists are assigned by reference, so GameConfig shares these SyncVector objects.
        GameConfig.inviteNames = inviteNames;
        GameConfig.memberNames = memberNames;
        GameConfig.partyRole = partyRole;
        GameConfig.buffTargetType = buffTargetType;
        GameConfig.buffTargetName = buffTargetName;
        GameConfig.buffOptBuff = buffOptBuff;
        GameConfig.buffOptRevive = buffOptRevive;
        GameConfig.buffEnabled = buffEnabled;
        GameConfig.autoPartyEnabled = autoParty;
    }

    /**
     * Validates first, so invalid settings are never saved; returns false on any error. "V6Group"
     * holds the leader name (writeUTF), the invite count as one byte, those names, the member count
     * as an int, then those names. Booleans store 1 for true and 2 for false.
     */
    public boolean encode() {
        try {
            validate();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(leaderName);
            // validate has capped the count at 5, so one byte holds it.
            out.writeByte(inviteNames.size());
            writeNames(out, inviteNames);
            out.writeInt(memberNames.size());
            writeNames(out, memberNames);
            out.close();

            return SettingsStore.saveSettings(
                    new String[]{"V6Group", "isAutoParty", "partyRole", "buffTargetType",
                            "buffTargetName", "buffOptBuff", "buffOptRevive", "buffEnabled"},
                    new byte[][]{
                            buffer.toByteArray(),
                            encodeByte(autoParty ? 1 : 0),
                            encodeByte(partyRole),
                            encodeByte(buffTargetType),
                            buffTargetName.getBytes("UTF-8"),
                            encodeByte(buffOptBuff ? 1 : 2),
                            encodeByte(buffOptRevive ? 1 : 2),
                            encodeByte(buffEnabled ? 1 : 2)
                    });
        } catch (IOException e) {
            // Either failure is logged and the method falls through to return false.
            System.out.println("Kh\u00f4ng m\u00e3 h\u00f3a \u0111\u01b0\u1ee3c c\u00e0i nh\u00f3m: " + e.toString());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    private static byte[] encodeByte(int value) {
        return new byte[]{(byte) value};
    }

    private static void writeNames(DataOutputStream out, SyncVector names) throws IOException {
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF((String) names.elementAt(i));
        }
    }

    public static void load() {
        PartySettings settings = capture();
        try {
            // Without a V6Group record the captured names stay; the other fields are taken from
            // Storage either way.
            byte[] partyData = Storage.load("V6Group");
            if (partyData != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(partyData));
                settings.leaderName = in.readUTF();
                // The invite count is read unsigned and checked against 5; the member count is a
                // signed int checked against 1000.
                settings.inviteNames = readNames(in, in.readUnsignedByte(), 5);
                settings.memberNames = readNames(in, in.readInt(), 1000);
                in.close();
            }
            // Only 1 means true for autoParty and buffEnabled, while any value but 2 means true
            // for the two buff options, matching how encode writes them.
            settings.autoParty = Storage.getInt("isAutoParty") == 1;
            // An out-of-range role or target type falls back to 0 instead of failing validation.
            settings.partyRole = Storage.getInt("partyRole") == 1 ? 1 : 0;
            int targetType = Storage.getInt("buffTargetType");
            settings.buffTargetType = targetType >= 0 && targetType <= 2 ? targetType : 0;
            settings.buffTargetName = Storage.getString("buffTargetName");
            settings.buffOptBuff = Storage.getInt("buffOptBuff") != 2;
            settings.buffOptRevive = Storage.getInt("buffOptRevive") != 2;
            settings.buffEnabled = Storage.getInt("buffEnabled") == 1;
            settings.validate();
            settings.apply();
        } catch (IOException e) {
            System.out.println("Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c c\u00e0i nh\u00f3m: " + e.toString());
        } catch (IllegalArgumentException e) {
            System.out.println("C\u00e0i nh\u00f3m kh\u00f4ng h\u1ee3p l\u1ec7: " + e.getMessage());
        }
    }

    private static SyncVector readNames(DataInputStream in, int count, int maxCount) throws IOException {
        // A negative or oversized count, such as -1 from a corrupt record, fails before any name
        // is read.
        if (count < 0 || count > maxCount) {
            throw new IOException("Invalid name count");
        }
        SyncVector names = new SyncVector();
        for (int i = 0; i < count; i++) {
            names.addElement(in.readUTF());
        }
        // Duplicates are removed the same way validate does.
        return SettingsStore.dedupeNames(names);
    }
}
