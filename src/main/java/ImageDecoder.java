import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The listener of GameConnection: reads every incoming message by its type (codes in
 * NetworkManager) and hands it to the code that handles it. Also keeps the scene counter, which
 * changes whenever the client enters a map or loses its connection, and decodes server images.
 */
public class ImageDecoder {

	private static volatile int scene;
	private static boolean tileSetsLoaded;

	public static int currentScene() {
		return scene;
	}

	/**
	 * Null or undecodable bytes give null.
	 */
	public static Image decode(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	public void onMessage(Message message) throws IOException {
		DataInputStream in = message.getInput();
		switch (message.type) {
			case NetworkManager.LOGIN:
				onLoginReply(in);
				break;
			case NetworkManager.CHAR_LIST:
				onCharacterList(in);
				break;
			case NetworkManager.CHAR_INFO:
				onCharacterInfo(in);
				break;
			case NetworkManager.MAP_ENTER:
				onEnterMap(in);
				break;
			case NetworkManager.SERVER_TEXT:
				onServerText(in.readByte(), in.readUTF());
				break;
			case NetworkManager.NOTICE:
				new PacketHandler().handlePacket(message);
				break;
			case NetworkManager.SPAWN_TABLE:
				SpawnEntry.loadAll(message);
				break;
			case NetworkManager.ITEM_TEMPLATES:
				onItemTemplates(in);
				break;
			case NetworkManager.CHAT:
			case NetworkManager.PARTY_CHAT:
				onChat(in.readUTF(), in.readUTF());
				break;
			case NetworkManager.RESOURCE:
				onResource(in);
				break;
			default:
				break;
		}
		message.closeStreams();
	}

	/**
	 * Result 0 accepts the account (the server names it, a guest gets a tmpusr name); 1 refuses
	 * with a text; 2 asks the client to wait and retry (LoginScreen counts down 31 s).
	 */
	private void onLoginReply(DataInputStream in) throws IOException {
		byte result = in.readByte();
		if (result == 0) {
			String user = in.readUTF();
			String pass = in.readUTF();
			if (!user.equals(LoginScreen.userName) || !pass.equals(LoginScreen.password)) {
				LoginScreen.userName = user;
				LoginScreen.password = pass;
				Storage.putString("", user);
				Storage.putString("pass", pass);
			}
			return;
		}
		String text = in.readUTF();
		GameConnection.getInstance().disconnect();
		ReconnectManager.onServerMessage(text);
		if (ReconnectManager.isActive()) {
			return;
		}
		if (result == 2 && Config.mainScreen instanceof LoginScreen) {
			LoginScreen login = (LoginScreen) Config.mainScreen;
			login.countdownActive = true;
			login.countdownStart = System.currentTimeMillis();
		}
		Config.showMessage(text);
	}

	private void onCharacterList(DataInputStream in) throws IOException {
		int count = in.readUnsignedByte();
		String[] names = new String[count];
		short[] levels = new short[count];
		for (int i = 0; i < count; i++) {
			names[i] = in.readUTF();
			// gender and look: the list shows names and levels only
			in.readByte();
			in.readShort();
			levels[i] = in.readShort();
		}
		if (ReconnectManager.isActive()) {
			ReconnectManager.onCandidateList(names);
			return;
		}
		Player.loggedIn = false;
		Config.closeDialog();
		GameManager.getInstance().setCharacters(names, levels);
		GameManager.getInstance().onEnter();
	}

	/**
	 * The same character keeps its Player (a reconnect); another one gets a new local Player.
	 */
	private void onCharacterInfo(DataInputStream in) throws IOException {
		int id = in.readInt();
		Player player = Player.local();
		if (player == null || player.id != id) {
			player = new Player();
			player.isMainChar = true;
			Player.setLocal(player);
		}
		player.id = id;
		player.name = in.readUTF();
		player.gender = in.readByte();
		player.look = in.readShort();
		player.level = in.readShort();
		player.hp = in.readInt();
		player.maxHp = in.readInt();
		player.mp = in.readInt();
		player.maxMp = in.readInt();
		player.currency = in.readInt();
		Player.loggedIn = true;
		ReconnectManager.setLastCharName(player.name);
		ReconnectManager.confirmSelect();
	}

	/**
	 * The template is [ubyte w][ubyte h][w*h tile bytes], as MapManager.readMapTemplate reads it.
	 */
	private void onEnterMap(DataInputStream in) throws IOException {
		short mapId = in.readShort();
		byte areaId = in.readByte();
		byte theme = in.readByte();
		String title = in.readUTF();
		short x = in.readShort();
		short y = in.readShort();
		byte[] template = new byte[in.readUnsignedShort()];
		in.readFully(template);
		MapManager.cacheMap(mapId, new ByteArrayInputStream(template));
		MapManager.mapId = mapId;
		MapManager.areaId = areaId;
		MapManager.mapTheme = theme;
		MapManager.mapTitle = title;
		MapManager.regions.removeAllElements();
		MapManager.readMapTemplate();
		MapManager.buildTileFlags(theme);
		if (!tileSetsLoaded) {
			tileSetsLoaded = true;
			MapManager.loadTileSets();
		}
		MapManager.selectTileSet();
		Player player = Player.local();
		player.x = x;
		player.y = y;
		scene++;
		MapManager.notifySeq();
		Config.closeDialog();
		Notifier.getInstance().onEnter();
	}

	private void onServerText(byte kind, String text) {
		ReconnectManager.onServerMessage(text);
		QuestTask.notifyMessage(text);
		if (kind == 1) {
			Config.showMessage(text);
		} else {
			MessageTicker.enqueue(text);
		}
	}

	private void onChat(String name, String text) {
		MessageTicker.enqueue(name + ": " + text);
	}

	/**
	 * The item templates are the session's game data: once they are in, GameConfig.resources holds
	 * them (a reconnect needs it).
	 */
	private void onItemTemplates(DataInputStream in) throws IOException {
		ItemTemplate[] templates = new ItemTemplate[in.readShort()];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = new ItemTemplate(in.readShort(), in.readByte(), in.readByte(), in.readUTF(), in.readUTF(),
					in.readByte(), in.readShort(), in.readShort(), in.readBoolean());
			ShortUtil.putItemTemplate(templates[i]);
		}
		GameConfig.resources = templates;
	}

	/**
	 * Kind and id echo the request (NetworkManager.requestData); the rest of the message is the data.
	 */
	private void onResource(DataInputStream in) throws IOException {
		byte kind = in.readByte();
		short id = in.readShort();
		byte[] data = new byte[in.available()];
		in.readFully(data);
		if (kind == NetworkManager.RES_EFFECT_IMAGE) {
			Effect.setImage(id, data);
		} else if (kind == NetworkManager.RES_EFFECT_DATA) {
			Effect.setData(id, data);
		} else if (kind == NetworkManager.RES_ITEM_IMAGE) {
			Storage.write(String.valueOf(id), data);
		} else if (kind == NetworkManager.RES_ICON) {
			IconCache.setIconData(id, data);
		} else if (kind == NetworkManager.RES_SKILL_DATA) {
			RawData raw = (RawData) IconCache.effectCache.get(id);
			if (raw == null) {
				raw = new RawData();
				IconCache.effectCache.put(id, raw);
			}
			raw.data = data;
		}
	}

	public void onTimeout() {
		onConnectionLost();
	}

	public void onClosed() {
		onConnectionLost();
	}

	/**
	 * Connect failed. A running reconnect retries on its own; during the game a reconnect starts;
	 * otherwise the player is told.
	 */
	public void onDisconnect() {
		scene++;
		if (ReconnectManager.isActive()) {
			return;
		}
		if (Player.loggedIn) {
			GameConnection.getInstance().startThreads();
			return;
		}
		Config.showMessage("Không kết nối được máy chủ.");
	}

	/**
	 * The connection dropped: in the game ReconnectManager logs in again, before it the login
	 * screen comes back.
	 */
	public void onConnectionLost() {
		scene++;
		MapManager.notifySeq();
		GameConnection.getInstance().startThreads();
	}
}
