/*
 * Moves combat settings as a value object between the live static fields of GameConfig and Player
 * and a stored record. snapshot copies the live fields out and apply writes them back. save
 * serialises its own combat part first. It then applies itself briefly so Player.encodeSettings
 * encodes the matching player part, and restores the old values. It stores both records together
 * and applies itself for good only after the store succeeds. load checks a stored combat record
 * and copies it into GameConfig. The zone-list helpers convert between a space-separated string
 * and int arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CombatSettings {

	public int distance;
	public int limit;
	public int threshold;
	public boolean switchPosition;
	public boolean zoneCycling;
	public int[] zones;
	public boolean[] monsterTypeFlags;
	public boolean[] remapFlags;
	public boolean[] otherOptionFlags;
	/**
	 * Never serialised; it is carried only across snapshot and apply.
	 */
	private int mode;

	public static CombatSettings snapshot() {
		CombatSettings s = new CombatSettings();
		s.distance = GameConfig.combatDistance;
		s.limit = GameConfig.combatLimit;
		s.threshold = GameConfig.combatThreshold;
		s.switchPosition = GameConfig.switchPosition;
		s.zoneCycling = GameConfig.zoneCycling;
		// The same array is shared, not copied, so later changes to it show in both places.
		s.zones = GameConfig.zoneList;
		s.mode = GameConfig.combatMode;
		// The order of each flag array is fixed; apply reads the same indices.
		s.monsterTypeFlags = new boolean[]{
				Player.attackNormal, Player.attackElite, Player.attackBoss,
				Player.huntTatl
			};
		s.remapFlags = new boolean[]{
				Player.autoReturn, Player.autoReconnect
			};
		s.otherOptionFlags = new boolean[]{
				Player.killOnEmptyMap, Player.changeMapWhenEmpty, Player.partyAttack,
				Player.avoidPk, Player.autoRevive
			};
		return s;
	}

	public void apply() {
		GameConfig.combatDistance = distance;
		GameConfig.combatLimit = limit;
		GameConfig.combatThreshold = threshold;
		GameConfig.switchPosition = switchPosition;
		GameConfig.zoneCycling = zoneCycling;
		GameConfig.zoneList = zones;
		GameConfig.combatMode = mode;
		Player.attackNormal = monsterTypeFlags[0];
		Player.attackElite = monsterTypeFlags[1];
		Player.attackBoss = monsterTypeFlags[2];
		Player.huntTatl = monsterTypeFlags[3];
		Player.autoReturn = remapFlags[0];
		Player.autoReconnect = remapFlags[1];
		Player.killOnEmptyMap = otherOptionFlags[0];
		Player.changeMapWhenEmpty = otherOptionFlags[1];
		Player.partyAttack = otherOptionFlags[2];
		Player.avoidPk = otherOptionFlags[3];
		Player.autoRevive = otherOptionFlags[4];
	}

	public boolean save() {
		CombatSettings oldState = snapshot();
		try {
			// serialize runs before apply, so an out-of-range distance throws
			// IllegalArgumentException out of save before any live field changes. That exception
			// is not caught here.
			byte[] combatSetting = serialize();
			// encode the player settings with these values applied, then restore the old ones
			apply();
			byte[] playerSettings;
			try {
				playerSettings = Player.encodeSettings();
			} finally {
				// In a finally block, so the old values come back even if encodeSettings throws.
				oldState.apply();
			}
			if (playerSettings == null) {
				return false;
			}
			if (!SettingsStore.saveSettings(new String[]{"TeaCombat", "V7ProSetting"}, new byte[][]{combatSetting, playerSettings})) {
				return false;
			}
			// Reached only after both records are stored, so a failed store leaves the live
			// settings as they were.
			apply();
			return true;
		} catch (IOException ex) {
			System.out.println("Không mã hóa được cài đánh quái: " + ex.toString());
			return false;
		}
	}

	private byte[] serialize() throws IOException {
		if (distance != -1 && (distance <= 0 || distance > 999999)) {
			throw new IllegalArgumentException("Khoảng cách phải là -1 hoặc 1 đến 999999.");
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		// Record layout: version byte 1, distance, limit and threshold as ints, two booleans, then
		// the zone list as a modified UTF string. load reads it in this order.
		out.writeByte(1);
		out.writeInt(distance);
		out.writeInt(limit);
		out.writeInt(threshold);
		out.writeBoolean(switchPosition);
		out.writeBoolean(zoneCycling);
		out.writeUTF(joinZones(zones));
		out.close();
		return buffer.toByteArray();
	}

	public static void load() {
		byte[] data = Storage.load("TeaCombat");
		if (data == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (in.readUnsignedByte() != 1) {
				throw new IOException("Invalid combat version");
			}
			int distance = in.readInt();
			int limit = in.readInt();
			int threshold = in.readInt();
			boolean switchPosition = in.readBoolean();
			boolean zoneCycling = in.readBoolean();
			// parseZones can throw IllegalArgumentException, which the second handler below
			// catches.
			int[] zones = parseZones(in.readUTF());
			in.close();
			// limit and threshold may be -1 or higher, and zone cycling needs at least one zone.
			// Nothing is written to GameConfig until every check passes, so a bad record keeps the
			// current settings.
			if (distance != -1 && (distance <= 0 || distance > 999999) || limit < -1 || threshold < -1 || zoneCycling && zones.length == 0) {
				throw new IOException("Invalid combat values");
			}
			GameConfig.combatDistance = distance;
			GameConfig.combatLimit = limit;
			GameConfig.combatThreshold = threshold;
			GameConfig.switchPosition = switchPosition;
			GameConfig.zoneCycling = zoneCycling;
			GameConfig.zoneList = zones;
		} catch (IOException ex) {
			System.out.println("Không đọc được cài đánh quái: " + ex.toString());
		} catch (IllegalArgumentException ex) {
			System.out.println("Cài khu không hợp lệ: " + ex.getMessage());
		}
	}

	/**
	 * Splits on any character at or below space and keeps zones in first-seen order, dropping
	 * duplicates. For example, "5 3 5 10" gives {5, 3, 10}, and null or blank text gives an empty
	 * array. At most 128 distinct zones exist, so tmp cannot overflow.
	 */
	public static int[] parseZones(String text) {
		boolean[] seen = new boolean[128];
		int[] tmp = new int[128];
		int count = 0;
		int start = 0;
		String t = text == null ? "" : text.trim();
		// Running i up to the length flushes the last token.
		for (int i = 0; i <= t.length(); i++) {
			if (i != t.length() && t.charAt(i) > ' ') {
				continue;
			}
			if (i > start) {
				int zone;
				try {
					zone = Integer.parseInt(t.substring(start, i));
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException("Danh sách khu chỉ được chứa số 0–127.");
				}
				if (zone < 0 || zone >= seen.length) {
					throw new IllegalArgumentException("Khu phải từ 0 đến 127.");
				}
				if (!seen[zone]) {
					seen[zone] = true;
					tmp[count++] = zone;
				}
			}
			start = i + 1;
		}
		int[] result = new int[count];
		System.arraycopy(tmp, 0, result, 0, count);
		return result;
	}

	public static String joinZones(int[] values) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) {
				buf.append(' ');
			}
			buf.append(values[i]);
		}
		return buf.toString();
	}

	/**
	 * Returns the zone after current in the list, wrapping around. It skips zones outside 0 to
	 * zoneCount - 1 and current itself, and returns -1 if none is left. Example: zones {2, 5, 9},
	 * current 5, zoneCount 8 skips 9 and returns 2. If current is not listed, pos stays -1 and the
	 * search starts at index 0.
	 */
	public static int nextZone(int[] zones, int current, int zoneCount) {
		if (zones == null || zoneCount <= 0) {
			return -1;
		}
		int pos = -1;
		for (int i = 0; i < zones.length; i++) {
			if (zones[i] == current) {
				pos = i;
				break;
			}
		}
		for (int i = 1; i <= zones.length; i++) {
			int c = zones[(pos + i) % zones.length];
			if (c >= 0 && c < zoneCount && c != current) {
				return c;
			}
		}
		return -1;
	}
}
