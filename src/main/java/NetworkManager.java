import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the client's requests as Messages and sends them through GameConnection. The message
 * type codes of both directions are defined here once; ImageDecoder dispatches replies by them and
 * the stand-in server (stubs/StubServer.java) mirrors them.
 */
public final class NetworkManager {

	// Client -> server and server -> client (same code where a reply answers a request)
	public static final byte LOGIN = 1;            // C: UTF user, UTF pass, UTF version; S: byte result (0 ok: UTF user, UTF pass; 1 refused: UTF text; 2 wait: UTF text)
	public static final byte SELECT_CHAR = 2;      // C: UTF name
	public static final byte CREATE_CHAR = 3;      // C: UTF name, byte gender, short look
	public static final byte CHAR_LIST = 4;        // S: ubyte n, n x (UTF name, byte gender, short look, short level)
	public static final byte CHAR_INFO = 5;        // S: int id, UTF name, byte gender, short look, short level, int hp, int maxHp, int mp, int maxMp, int currency, long experience, short head, short body, short leg (part sets)
	public static final byte MAP_ENTER = 6;        // S: short mapId, byte areaId, byte theme, UTF title, short x, short y, short n, n template bytes
	public static final byte SERVER_TEXT = 7;      // S: byte kind (0 ticker, 1 dialog, 2 banner), UTF text
	public static final byte NOTICE = 8;           // S: PacketHandler layout (sub-command byte first)
	public static final byte SPAWN_TABLE = 9;      // S: SpawnEntry.loadAll layout
	public static final byte ITEM_TEMPLATES = 10;  // S: short n, n x (short id, byte category, byte sub, UTF name, UTF desc, byte level, short a, short b, bool tradable)
	public static final byte PART_TABLE = 11;      // S: ubyte n, n x (byte type (0 head, 1 body, 2 leg), the type's ItemSlots cells x (short imageId, byte offsetX, byte offsetY)), ubyte m, m x long experience a level needs (Notifier.expTable, by level)
	public static final byte SERVER_INFO = 15;     // S: read by AutoPlayer through GameConfig.applyPacket
	public static final byte ITEM_DURABILITY = 16; // S: read by AutoPlayer through GameConfig.applyPacket
	public static final byte MOVE = 20;            // C: short x, short y
	public static final byte ZONE_LIST = 21;       // C: empty; S: ubyte n, n x ubyte players
	public static final byte CHANGE_ZONE = 22;     // C: byte zone, short ticket inventory index (-1 none)
	public static final byte RETURN_TOWN = 23;     // C: empty
	public static final byte CHAT = 24;            // C: UTF text; S: UTF name, UTF text
	public static final byte PARTY_CHAT = 25;      // C: UTF text; S: UTF name, UTF text
	public static final byte OPEN_NPC = 26;        // C: short npcId
	public static final byte SELECT_MENU = 27;     // C: byte kind, short npcId, byte menuIndex, byte option
	public static final byte NPC_ACTION = 28;      // C: short npcId, byte option, byte extra
	public static final byte COMMAND = 29;         // C: byte a, byte b, byte c
	public static final byte SELECT_MONSTER = 30;  // C: int monsterId
	public static final byte SELECT_SKILL = 31;    // C: short skillId
	public static final byte USE_SKILL = 32;       // C: empty
	public static final byte TARGET_SKILL = 33;    // C: int playerId
	public static final byte ATTACK = 34;          // C: byte kind, ubyte n, n x int monsterId, ubyte m, m x int playerId
	public static final byte DUEL = 35;            // C: int playerId
	public static final byte CHANGE_FLAG = 36;     // C: byte flag
	public static final byte REVIVE = 37;          // C: empty
	public static final byte REVIVE_MEMBER = 38;   // C: int memberId
	public static final byte USE_ITEM = 39;        // C: short inventory index
	public static final byte DELETE_ITEM = 40;     // C: short inventory index, short count
	public static final byte BUY_ITEM = 41;        // C: short shopId, short itemIndex, short quantity
	public static final byte ARENA = 42;           // C: short kind (2 challenge: name, 3 accept: code), UTF text; S: short kind (1 a challenge waits: int slot, 0 none; 4 match: int seconds)
	public static final byte SELECT_SLOT = 43;     // C: byte slot
	public static final byte PICKUP = 44;          // C: short typeId; S: short typeId, int playerId (who took it off the ground)
	public static final byte COMBINE = 45;         // C: short main index, ubyte n, n x short material index
	public static final byte ITEM_INFO = 46;       // C: int objectId, byte kind
	public static final byte BOX_DEPOSIT = 47;     // C: short inventory index
	public static final byte BOX_WITHDRAW = 48;    // C: short box index
	public static final byte MAIL_LIST = 49;       // C: empty; S: ubyte n, n x (long id, UTF title, UTF sender, UTF content, bool read, bool claimed, long expiresAt, long coins, int stamina, ubyte m, m x (short templateId, short count, byte enhance, bool locked))
	public static final byte MAIL_READ = 50;       // C: long mailId
	public static final byte MAIL_CLAIM = 51;      // C: long giftId
	public static final byte MAIL_CLAIM_ALL = 52;  // C: empty
	public static final byte MAIL_DELETE = 53;     // C: long mailId
	public static final byte MAIL_DELETE_READ = 54; // C: empty
	public static final byte MAIL_DELETE_ALL = 55; // C: empty
	public static final byte RESOURCE = 56;        // C: byte kind, short id; S: byte kind, short id, the bytes to the end
	public static final byte SELECT = 57;          // C: short id
	public static final byte ACTION = 58;          // C: byte kind, short id, short x, short y
	public static final byte MINIGAME = 59;        // C: empty
	public static final byte PARTY_CREATE = 60;    // C: empty
	public static final byte PARTY_INVITE = 61;    // C: UTF name
	public static final byte PARTY_LEAVE = 62;     // C: empty
	public static final byte PARTY_JOIN = 63;      // C: UTF leader name
	public static final byte PARTY_LIST = 64;      // S: ubyte n, n x (int id, byte class, UTF name, bool online); the first is the leader, n = 0 no party
	// World fill (S): the map's players, NPCs, monsters, ground items; NPC menus
	public static final byte PLAYER_ADD = 65;      // S: int id, UTF name, byte gender, short look, short level, short x, short y, int hp, int maxHp, byte faction, int partyId, byte state, short head, short body, short leg (same id: replaced)
	public static final byte PLAYER_MOVE = 66;     // S: int id, short x, short y
	public static final byte PLAYER_REMOVE = 67;   // S: int id (left the map)
	public static final byte UNIT_TYPES = 68;      // S: ubyte n, n x (short id, UTF name, short head, short body, short leg, ubyte m, m x (ubyte k, k x UTF text)) = AnimatedUnit.unitTypes, index = type id (AutoQuestTask2 reads unitTypes[npc id])
	public static final byte NPC_LIST = 69;        // S: ubyte n, n x (short id, byte kind, short x, short y, ubyte unitType index): the map's NPCs, replaces the list
	public static final byte MONSTER_ADD = 70;     // S: the Monster ctor in order: short id, 5 x bool (flagged, flagR, flagS, flagT, boss), short kind, int level, int hp, int maxHp, int bossLevel, short x, short y, byte state, byte tier, bool special, bool hidden (same id: replaced, a respawn)
	public static final byte MONSTER_MOVE = 71;    // S: short id, short x, short y
	public static final byte MONSTER_HP = 72;      // S: short id, int hp, byte state (0 = died; a respawn comes as MONSTER_ADD), int attackerId (the player who hit it, -1 none)
	public static final byte ITEM_ADD = 73;        // S: short id, short templateId, short x, short y, short originX (== x: lying there; else it drops from the monster at originX); it leaves by PICKUP
	public static final byte NPC_MENU = 75;        // S: short npc type id, ubyte n, n x (ubyte k, k x UTF text): entry 0 of each is shown, the rest are its sub-choices
	public static final byte MONSTER_TEMPLATES = 76; // S: ubyte n, n x (UTF label, int base maxHp) = Monster.templates by kind
	public static final byte WORLD_CHAT = 80;      // C: UTF text; S: UTF name, UTF text
	public static final byte PRIVATE_CHAT = 81;    // C: UTF to, UTF text; S: UTF partner (the private tab), UTF name, UTF text
	public static final byte INBOX = 82;          // C: empty; S: the gift letters, as MAIL_LIST
	public static final byte BAG = 83;            // S: ubyte n slots, n x short templateId (-1 empty), short quantity
	public static final byte HP = 90;             // S: int playerId, int hp, int mp, int attackerId (-1 none; a player who hit this one), short monsterId (-1 none; a monster that hit this one)
	public static final byte EXPERIENCE = 91;     // S: long experience (the character's, after a kill)
	public static final byte CURRENCY = 92;       // S: int currency (the character's purse, whenever it changes)
	public static final byte QUEST = 100;          // S: byte type (0 daily, 1 beast), bool present, [short map, short monster template, short progress, short required, UTF name]
	public static final byte QUEST_CHAIN = 101;    // S: short questStep, int questProgress, byte target map, byte target NPC, bool has quest, [byte stepIndex, ubyte n, n x UTF step]
	public static final byte SHOP = 102;           // S: short shopId, ubyte n, n x short templateId (the index is the buy index)
	public static final byte MAP_EXITS = 103;      // S: ubyte n, n x (short left, short top, short right, short bottom), after MAP_ENTER; in the order of MapManager.mapLinks of the map
	public static final byte BOX = 110;            // S: the box, as BAG
	public static final byte EXORCISM = 111;       // S: ushort n, n x int ARGB grid cell (60 per row), ubyte m, m x UTF choice name
	public static final byte SKILLS = 120;        // S: byte jobType, ubyte n, n x (byte id, byte category, UTF name, short effectGroup, short mpCost, short level, int cooldownMs, short rangeX, short rangeY, ubyte maxTargets)
	public static final byte BUFF = 121;          // S: int playerId, byte effect type (8 heal, 19/20 buffs), short effectGroup, int milliseconds
	public static final byte SKILL_USED = 122;    // S: int playerId, short skillId (a cast went through: an attack, a buff, a cast on a party member)

	// RESOURCE kinds
	public static final byte RES_EFFECT_IMAGE = 0; // PNG -> Effect.setImage
	public static final byte RES_EFFECT_DATA = 1;  // Effect.parseData layout -> Effect.setData
	public static final byte RES_ITEM_IMAGE = 2;   // PNG -> record "<id>"
	public static final byte RES_ICON = 3;         // PNG -> IconCache.setIconData
	public static final byte RES_SKILL_DATA = 4;   // SkillEffect.parseData layout -> IconCache.effectCache

	/**
	 * Created eagerly; every request goes through this one instance.
	 */
	private static final NetworkManager instance = new NetworkManager();

	/**
	 * Kept so reconnect can send the same login again.
	 */
	private String lastUser;
	private String lastPass;
	private String lastVersion;
	/**
	 * The skill last selected, by whichever caller (a buff cast, too): AutoPlayer.selectSkill
	 * selects its own again when this differs.
	 */
	public int selectedSkillId = -1;

	private NetworkManager() {
	}

	public static NetworkManager getInstance() {
		return instance;
	}

	/**
	 * Every request passes here, so its output is closed before GameConnection takes it.
	 */
	private static void send(Message message) {
		message.closeStreams();
		GameConnection.getInstance().send(message);
	}

	/**
	 * Only the type code goes out, with no body.
	 */
	private static void sendEmpty(byte type) {
		send(new Message(type));
	}

	/**
	 * Only the low 16 bits are written: 70000 goes out as 4464.
	 */
	private static void sendShort(byte type, int value) {
		Message message = new Message(type);
		try {
			// A write failure is swallowed, and the message still goes out with whatever was
			// written before the failure.
			message.getOutput().writeShort(value);
		} catch (IOException e) {
		}
		send(message);
	}

	private static void sendInt(byte type, int value) {
		Message message = new Message(type);
		try {
			message.getOutput().writeInt(value);
		} catch (IOException e) {
		}
		send(message);
	}

	private static void sendLong(byte type, long value) {
		Message message = new Message(type);
		try {
			message.getOutput().writeLong(value);
		} catch (IOException e) {
		}
		send(message);
	}

	private static void sendText(byte type, String text) {
		Message message = new Message(type);
		try {
			// writeUTF throws on null, so null is sent as an empty string. Text over 65535 encoded
			// bytes makes writeUTF throw. That is swallowed, and the message then goes without the
			// text.
			message.getOutput().writeUTF(text == null ? "" : text);
		} catch (IOException e) {
		}
		send(message);
	}

	// ---- session ----

	public void login(String user, String pass, String version) {
		lastUser = user;
		lastPass = pass;
		lastVersion = version;
		Message message = new Message(LOGIN);
		try {
			DataOutputStream out = message.getOutput();
			out.writeUTF(user);
			out.writeUTF(pass);
			out.writeUTF(version);
		} catch (IOException e) {
		}
		send(message);
	}

	/**
	 * Opens a new connection if none is up and sends the last login again.
	 */
	public void reconnect() {
		// Nothing can be resent before the first login.
		if (lastUser == null) {
			return;
		}
		GameConnection connection = GameConnection.getInstance();
		if (!connection.isConnected()) {
			connection.connect(GameMidlet.host, GameMidlet.port);
		}
		// Out of the game (LoseState) it is the account's login, the one the server named for a guest.
		if (Player.loggedIn) {
			lastUser = LoginScreen.userName;
			lastPass = LoginScreen.password;
		}
		// login stores the credentials again, so the in-game account names taken above become the
		// remembered ones.
		login(lastUser, lastPass, lastVersion);
	}

	/**
	 * Drops the connection and opens a fresh one, so that a following login starts a new session.
	 */
	public void resetSession() {
		GameConnection connection = GameConnection.getInstance();
		connection.disconnect();
		connection.connect(GameMidlet.host, GameMidlet.port);
	}

	public void selectCharacter(String name) {
		sendText(SELECT_CHAR, name);
	}

	/**
	 * gender goes out as one byte and look as a short, in the order the server reads them.
	 */
	public void sendCharacter(String name, int gender, int look) {
		Message message = new Message(CREATE_CHAR);
		try {
			DataOutputStream out = message.getOutput();
			out.writeUTF(name == null ? "" : name);
			out.writeByte(gender);
			out.writeShort(look);
		} catch (IOException e) {
		}
		send(message);
	}

	// ---- map and zones ----

	public void sendPosition() {
		// No local player means no position to report yet.
		Player player = Player.local();
		if (player == null) {
			return;
		}
		Message message = new Message(MOVE);
		try {
			// Positions are written as shorts, so they must stay within -32768..32767.
			message.getOutput().writeShort(player.x);
			message.getOutput().writeShort(player.y);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestZoneList() {
		sendEmpty(ZONE_LIST);
	}

	/**
	 * ticketIndex is -1 when no ticket is used.
	 */
	public void changeZone(int zone, int ticketIndex) {
		Message message = new Message(CHANGE_ZONE);
		try {
			message.getOutput().writeByte(zone);
			message.getOutput().writeShort(ticketIndex);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestReturnTown() {
		sendEmpty(RETURN_TOWN);
	}

	// ---- chat ----

	public void chat(String text) {
		sendText(CHAT, text);
	}

	public void sendPartyChat(String text) {
		sendText(PARTY_CHAT, text);
	}

	public void worldChat(String text) {
		sendText(WORLD_CHAT, text);
	}

	/**
	 * Unlike sendText, neither string is mapped from null here.
	 */
	public void privateChat(String to, String text) {
		Message message = new Message(PRIVATE_CHAT);
		try {
			message.getOutput().writeUTF(to);
			message.getOutput().writeUTF(text);
		} catch (IOException e) {
		}
		send(message);
	}

	// ---- NPCs and menus ----

	public void openNpcMenu(int npcId) {
		sendShort(OPEN_NPC, npcId);
	}

	/**
	 * kind and the two indices go out as single bytes, so values above 255 keep only their low 8
	 * bits.
	 */
	public void selectMenu(byte kind, int npcId, int menuIndex, int option) {
		Message message = new Message(SELECT_MENU);
		try {
			DataOutputStream out = message.getOutput();
			out.writeByte(kind);
			out.writeShort(npcId);
			out.writeByte(menuIndex);
			out.writeByte(option);
		} catch (IOException e) {
		}
		send(message);
	}

	public void sendNpcAction(int npcId, int option, int extra) {
		Message message = new Message(NPC_ACTION);
		try {
			DataOutputStream out = message.getOutput();
			out.writeShort(npcId);
			out.writeByte(option);
			out.writeByte(extra);
		} catch (IOException e) {
		}
		send(message);
	}

	public void sendCommand(int a, int b, int c) {
		Message message = new Message(COMMAND);
		try {
			DataOutputStream out = message.getOutput();
			out.writeByte(a);
			out.writeByte(b);
			out.writeByte(c);
		} catch (IOException e) {
		}
		send(message);
	}

	// ---- combat ----

	public void selectMonster(int monsterId) {
		sendInt(SELECT_MONSTER, monsterId);
	}

	public void selectSkill(int skillId) {
		sendShort(SELECT_SKILL, skillId);
		// Recorded when the request is sent, whether or not the server accepts it. AutoPlayer
		// compares against this.
		selectedSkillId = skillId;
	}

	public void sendUseSkill() {
		sendEmpty(USE_SKILL);
	}

	public void sendTargetSkill(int playerId) {
		sendInt(TARGET_SKILL, playerId);
	}

	/**
	 * Sends one attack on up to 255 monsters and 255 players. A null list counts as empty.
	 */
	public void sendAttack(SyncVector monsters, SyncVector players, int kind) {
		Message message = new Message(ATTACK);
		try {
			DataOutputStream out = message.getOutput();
			out.writeByte(kind);
			// The count goes out as one byte, so each list is capped at 255 entries: with 300
			// monsters, only the first 255 ids are sent. The lists must hold only Monster and
			// Player objects respectively.
			int count = monsters == null ? 0 : Math.min(255, monsters.size());
			out.writeByte(count);
			for (int i = 0; i < count; i++) {
				out.writeInt(((Monster) monsters.elementAt(i)).id);
			}
			count = players == null ? 0 : Math.min(255, players.size());
			out.writeByte(count);
			for (int i = 0; i < count; i++) {
				out.writeInt(((Player) players.elementAt(i)).id);
			}
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestDuel(int playerId) {
		sendInt(DUEL, playerId);
	}

	public void changeFlag(int flag) {
		Message message = new Message(CHANGE_FLAG);
		try {
			message.getOutput().writeByte(flag);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestRevive() {
		sendEmpty(REVIVE);
	}

	public void reviveMember(int memberId) {
		sendInt(REVIVE_MEMBER, memberId);
	}

	// ---- items ----

	public void useItem(int inventoryIndex) {
		sendShort(USE_ITEM, inventoryIndex);
	}

	public void sendDelete(int inventoryIndex, int count) {
		Message message = new Message(DELETE_ITEM);
		try {
			message.getOutput().writeShort(inventoryIndex);
			message.getOutput().writeShort(count);
		} catch (IOException e) {
		}
		send(message);
	}

	public void buyItem(int shopId, int itemIndex, int quantity) {
		Message message = new Message(BUY_ITEM);
		try {
			DataOutputStream out = message.getOutput();
			out.writeShort(shopId);
			out.writeShort(itemIndex);
			out.writeShort(quantity);
		} catch (IOException e) {
		}
		send(message);
	}

	public void sendArena(short kind, String text) {
		Message message = new Message(ARENA);
		try {
			message.getOutput().writeShort(kind);
			message.getOutput().writeUTF(text == null ? "" : text);
		} catch (IOException e) {
		}
		send(message);
	}

	public void sendSlot(int slot) {
		Message message = new Message(SELECT_SLOT);
		try {
			message.getOutput().writeByte(slot);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestPickup(int typeId) {
		sendShort(PICKUP, typeId);
	}

	/**
	 * Sends the main item's slot (-1 without one), then the slots of the non-null materials.
	 */
	public void sendCombineItems(Item2 main, Item2[] materials) {
		Message message = new Message(COMBINE);
		try {
			DataOutputStream out = message.getOutput();
			out.writeShort(main == null ? -1 : main.slotIndex);
			// Counted first because the count byte comes before the indices. Both passes skip the
			// same null entries, so the count and the indices agree.
			int count = 0;
			for (int i = 0; materials != null && i < materials.length; i++) {
				if (materials[i] != null) {
					count++;
				}
			}
			out.writeByte(count);
			for (int i = 0; materials != null && i < materials.length; i++) {
				if (materials[i] != null) {
					out.writeShort(materials[i].slotIndex);
				}
			}
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestItemInfo(int objectId, int kind) {
		Message message = new Message(ITEM_INFO);
		try {
			message.getOutput().writeInt(objectId);
			message.getOutput().writeByte(kind);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestDepositToBox(int inventoryIndex) {
		sendShort(BOX_DEPOSIT, inventoryIndex);
	}

	public void requestWithdrawFromBox(int boxIndex) {
		sendShort(BOX_WITHDRAW, boxIndex);
	}

	// ---- party ----

	public void createParty() {
		sendEmpty(PARTY_CREATE);
	}

	public void invite(String name) {
		sendText(PARTY_INVITE, name);
	}

	public void leaveParty() {
		sendEmpty(PARTY_LEAVE);
	}

	public void requestJoin(String leaderName) {
		sendText(PARTY_JOIN, leaderName);
	}

	// ---- mail ----

	public void requestMails() {
		sendEmpty(MAIL_LIST);
	}

	public void readMail(long mailId) {
		sendLong(MAIL_READ, mailId);
	}

	public void claimMail(long giftId) {
		sendLong(MAIL_CLAIM, giftId);
	}

	public void claimAllMail() {
		sendEmpty(MAIL_CLAIM_ALL);
	}

	public void deleteMail(long mailId) {
		sendLong(MAIL_DELETE, mailId);
	}

	public void deleteReadMails() {
		sendEmpty(MAIL_DELETE_READ);
	}

	public void deleteAllMails() {
		sendEmpty(MAIL_DELETE_ALL);
	}

	public void requestInbox() {
		sendEmpty(INBOX);
	}

	// ---- resources ----

	public void requestData(byte kind, short id) {
		Message message = new Message(RESOURCE);
		try {
			message.getOutput().writeByte(kind);
			message.getOutput().writeShort(id);
		} catch (IOException e) {
		}
		send(message);
	}

	public void requestEffectData(short effectId) {
		// Effect data is requested as kind 4 (RES_SKILL_DATA), whose reply fills
		// IconCache.effectCache.
		requestData(RES_SKILL_DATA, effectId);
	}

	public void requestItemImage(int itemId) {
		// The id is narrowed to a short, so ids above 32767 wrap.
		requestData(RES_ITEM_IMAGE, (short) itemId);
	}

	public void requestIcon(short iconId) {
		requestData(RES_ICON, iconId);
	}

	// ---- misc ----

	public void sendSelect(int id) {
		// The id goes out as a short.
		sendShort(SELECT, id);
	}

	public void sendAction(byte kind, int id, int x, int y) {
		Message message = new Message(ACTION);
		try {
			DataOutputStream out = message.getOutput();
			out.writeByte(kind);
			out.writeShort(id);
			out.writeShort(x);
			out.writeShort(y);
		} catch (IOException e) {
		}
		send(message);
	}

	public void sendMiniGame() {
		sendEmpty(MINIGAME);
	}
}
