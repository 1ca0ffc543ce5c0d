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

	/**
	 * The network thread increments it while other threads read it through currentScene().
	 */
	private static volatile int scene;
	/**
	 * Tile sets are loaded on the first map entry only.
	 */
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
		// Each case must read exactly its message's fields in wire order, because the stream is
		// read sequentially.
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
				// Java evaluates arguments left to right, so the kind byte is read before the
				// text.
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
			case NetworkManager.PART_TABLE:
				onPartTable(in);
				break;
			case NetworkManager.CHAT:
				// Argument order reads the name before the text.
				onChat(ChatManager.getInstance().tabAt(1).owner, in.readUTF(), in.readUTF());
				break;
			case NetworkManager.PARTY_CHAT: {
				String name = in.readUTF();
				String text = in.readUTF();
				onChat(ChatManager.getInstance().tabAt(4).owner, name, text);
				onPartyCall(name, text);
				break;
			}
			case NetworkManager.WORLD_CHAT:
				// Blocked world chat is read and dropped.
				if (!ChatManager.blockGlobalChat) {
					onChat(ChatManager.getInstance().tabAt(2).owner, in.readUTF(), in.readUTF());
				}
				break;
			case NetworkManager.PRIVATE_CHAT:
				// A private line is read as tab, sender and text, in that order.
				onChat(in.readUTF(), in.readUTF(), in.readUTF());
				break;
			case NetworkManager.MAIL_LIST:
				MailScreen.openWithMails(readLetters(in));
				break;
			case NetworkManager.INBOX:
				onInbox(readLetters(in));
				break;
			case NetworkManager.BAG:
				onBag(in);
				break;
			case NetworkManager.QUEST:
				onQuest(in);
				break;
			case NetworkManager.QUEST_CHAIN:
				onQuestChain(in);
				break;
			case NetworkManager.SHOP:
				onShop(in);
				break;
			case NetworkManager.BOX:
				onBox(in);
				break;
			case NetworkManager.EXORCISM:
				onExorcism(in);
				break;
			case NetworkManager.MAP_EXITS:
				onMapExits(in);
				break;
			case NetworkManager.PARTY_LIST:
				onPartyList(in);
				break;
			case NetworkManager.SKILLS:
				onSkills(in);
				break;
			case NetworkManager.HP:
				onHp(in);
				break;
			case NetworkManager.EXPERIENCE:
				// This requires the local Player, which CHAR_INFO creates.
				Player.local().experience = in.readLong();
				break;
			case NetworkManager.CURRENCY:
				Player.local().currency = in.readInt();
				break;
			case NetworkManager.PICKUP:
				onPickup(in.readShort(), in.readInt());
				break;
			case NetworkManager.BUFF:
				onBuff(in);
				break;
			case NetworkManager.SKILL_USED: {
				int playerId = in.readInt();
				short skillId = in.readShort();
				// The mover is read once into a local, so a concurrent change cannot null it
				// between the check and the call.
				AutoMoveController mover = GameConfig.activeMover;
				if (mover != null) {
					mover.onSkillUsed(playerId, skillId);
				}
				onSkillUsed(Notifier.findPlayer(playerId), skillId);
				break;
			}
			case NetworkManager.ARENA:
				onArena(in.readShort(), in.readInt());
				break;
			case NetworkManager.ZONE_LIST:
				onZoneList(in);
				break;
			case NetworkManager.PLAYER_ADD:
				onPlayerAdd(in);
				break;
			case NetworkManager.PLAYER_MOVE:
				onPlayerMove(in.readInt(), in.readShort(), in.readShort());
				break;
			case NetworkManager.PLAYER_REMOVE:
				onPlayerRemove(in.readInt());
				break;
			case NetworkManager.UNIT_TYPES:
				onUnitTypes(in);
				break;
			case NetworkManager.NPC_LIST:
				onNpcList(in);
				break;
			case NetworkManager.MONSTER_TEMPLATES:
				onMonsterTemplates(in);
				break;
			case NetworkManager.MONSTER_ADD:
				onMonsterAdd(in);
				break;
			case NetworkManager.MONSTER_MOVE:
				onMonsterMove(in.readShort(), in.readShort(), in.readShort());
				break;
			case NetworkManager.MONSTER_HP:
				onMonsterHp(in.readShort(), in.readInt(), in.readByte(), in.readInt());
				break;
			case NetworkManager.ITEM_ADD:
				onItemAdd(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
				break;
			case NetworkManager.NPC_MENU:
				onNpcMenu(in);
				break;
			case NetworkManager.RESOURCE:
				onResource(in);
				break;
			default:
				break;
		}
		// Streams are closed after every known and unknown type. An IOException from a read skips
		// this.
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
			// The account is stored only when it changed, so repeated logins do not rewrite the
			// records.
			if (!user.equals(LoginScreen.userName) || !pass.equals(LoginScreen.password)) {
				LoginScreen.userName = user;
				LoginScreen.password = pass;
				Storage.putString("", user);
				Storage.putString("pass", pass);
			}
			return;
		}
		String text = in.readUTF();
		// Any non-zero result drops the connection before the text is passed on.
		GameConnection.getInstance().disconnect();
		ReconnectManager.onServerMessage(text);
		// While a reconnect runs, no dialog or countdown shows; the reconnect deals with the text.
		if (ReconnectManager.isActive()) {
			if (result == 2) {
				// told to wait: the reconnect tries again after the same 31 s as LoginScreen
				ReconnectManager.forceRetry(31000L);
			}
			return;
		}
		// The countdown starts only when the login screen is the main screen.
		if (result == 2 && Config.mainScreen instanceof LoginScreen) {
			LoginScreen login = (LoginScreen) Config.mainScreen;
			login.countdownActive = true;
			login.countdownStart = System.currentTimeMillis();
		}
		Config.showMessage(text);
	}

	private void onCharacterList(DataInputStream in) throws IOException {
		// At most 255 characters, as the count is an unsigned byte.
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
		// a login from the game (the lose bot's, after the countdown) takes the last character again
		boolean relogin = Player.loggedIn;
		// Cleared so the list shows as it does before the game.
		Player.loggedIn = false;
		Config.closeDialog();
		GameManager.getInstance().setCharacters(names, levels);
		GameManager.getInstance().onEnter();
		// Only after a login from inside the game: the saved character is picked again without
		// input.
		for (int i = 0; relogin && i < count; i++) {
			if (names[i].equals(SavedSettings.savedCharName)) {
				NetworkManager.getInstance().selectCharacter(names[i]);
			}
		}
	}

	/**
	 * The same character keeps its Player (a reconnect); another one gets a new local Player.
	 */
	private void onCharacterInfo(DataInputStream in) throws IOException {
		int id = in.readInt();
		Player player = Player.local();
		// Matching the id keeps the same Player on a reconnect, so its other fields survive.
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
		player.experience = in.readLong();
		player.headPart = in.readShort();
		player.bodyPart = in.readShort();
		player.legPart = in.readShort();
		// hp again revives, as in onHp (a Player kept from before the login may lie dead)
		if (player.hp > 0 && (player.state == 5 || player.state == 14)) {
			player.state = 0;
		}
		// Set only after all fields are filled, so isInGame never sees a half-read player.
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
		// The template length is an unsigned short, up to 65535 bytes.
		byte[] template = new byte[in.readUnsignedShort()];
		in.readFully(template);
		// The template is cached before mapId changes.
		MapManager.cacheMap(mapId, new ByteArrayInputStream(template));
		MapManager.mapId = mapId;
		MapManager.areaId = areaId;
		MapManager.mapTheme = theme;
		MapManager.mapTitle = title;
		// The old exits are dropped; MAP_EXITS refills them.
		MapManager.regions.removeAllElements();
		// the old map's weather goes with it; the new map queues its own
		Screen.overlays.removeAllElements();
		MapManager.readMapTemplate();
		MapManager.buildTileFlags(theme);
		if (!tileSetsLoaded) {
			tileSetsLoaded = true;
			MapManager.loadTileSets();
		}
		MapManager.selectTileSet();
		// This requires the local Player from CHAR_INFO.
		Player player = Player.local();
		player.x = x;
		player.y = y;
		// In the map: the auto party and the buff mover act only now.
		player.ready = true;
		player.loaded = true;
		// The special monsters and listed players of the old zone are gone.
		AutoPlayer.clearSpecialTargets();
		AutoPlayer.clearNearbyPlayers();
		// The scene changes only after the new map's state is set, so code that compares
		// currentScene sees it complete.
		scene++;
		Config.closeDialog();
		Notifier.getInstance().onEnter();
	}

	private void onServerText(byte kind, String text) {
		ReconnectManager.onServerMessage(text);
		QuestTask.notifyMessage(text);
		// A pickup refusal puts the claimed item on its wait.
		PickupClaim.claimFromMessage(text, System.currentTimeMillis());
		AutoMoveController mover = GameConfig.activeMover;
		if (mover != null) {
			mover.onServerMessage(text);
		}
		// Kind 1 opens a dialog, kind 2 a banner shown for 60; any other kind goes to the ticker.
		if (kind == 1) {
			Config.showMessage(text);
		} else if (kind == 2) {
			MessageBanner.addMessage(text, 60, Font2.yellow);
		} else {
			MessageTicker.enqueue(text);
		}
	}

	/**
	 * A chat line goes to the chat tab named tab (a new private tab for a new partner) and to the
	 * ticker.
	 */
	private void onChat(String tab, String name, String text) {
		ChatManager.getInstance().addMessage(tab, name, text);
		MessageTicker.enqueue(name + ": " + text);
		onZoneCall(name, text);
	}

	/**
	 * "khu N" from another player (the party leader after a zone change): the running task follows
	 * to zone N.
	 */
	private static void onZoneCall(String name, String text) {
		Player me = Player.local();
		// A player's own "khu" line is ignored. "khu 3" sets zone 3, and text that does not parse
		// is dropped.
		if (text.startsWith("khu ") && me != null && !name.equals(me.name)) {
			try {
				AutoPlayer.setZone(Integer.parseInt(text.substring(4).trim()));
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * The beast quest's party lines from another member (BeastHuntTask sends them): "att map zone
	 * target" gives the spot, which a member in group mode (NvttSettingsForm.runAlone off) takes up;
	 * "waitGr" and "notifyGr" hold and release the members; the done line sends them back.
	 */
	private static void onPartyCall(String name, String text) {
		Player me = Player.local();
		if (me == null || name.equals(me.name)) {
			return;
		}
		QuestTask current = QuestTask.current();
		BeastHuntTask task = current instanceof BeastHuntTask ? (BeastHuntTask) current : null;
		if (text.startsWith("att ")) {
			try {
				// "att 12 3 45" gives a = 6 and b = 8, so map 12, zone 3, target 45. A missing
				// space throws a RuntimeException, and the catch drops the line.
				int a = text.indexOf(' ', 4);
				int b = text.indexOf(' ', a + 1);
				int map = Integer.parseInt(text.substring(4, a));
				int zone = Integer.parseInt(text.substring(a + 1, b));
				int target = Integer.parseInt(text.substring(b + 1).trim());
				// In group mode a member with no beast task starts one. With runAlone on, only an
				// already running task takes the spot.
				if (task == null && !NvttSettingsForm.runAlone) {
					task = new BeastHuntTask();
				}
				if (task != null) {
					task.startTask(map, zone, target);
				}
			} catch (RuntimeException e) {
			}
		} else if (text.equals("waitGr")) {
			BeastHuntTask.waiting = true;
			BeastHuntTask.waitStart = System.currentTimeMillis();
		} else if (text.equals("notifyGr")) {
			BeastHuntTask.waiting = false;
		} else if (text.equals(BeastHuntTask.doneMessage) && task != null) {
			task.markGroupDone();
		}
	}

	/**
	 * A player's hp and mp: 0 hp is the dead state 5, hp again revives. A hit on the local player
	 * by another player tells the auto fight who it was. A hit by a player or a monster shows as
	 * its shot, as strong as the damage; the shot takes no more hp off (the hp here is the
	 * server's).
	 */
	private static void onHp(DataInputStream in) throws IOException {
		Player player = Notifier.findPlayer(in.readInt());
		int hp = in.readInt();
		int mp = in.readInt();
		int attackerId = in.readInt();
		Monster monster = findMonster(in.readShort());
		if (player == null) {
			return;
		}
		// A negative attackerId means no player hit.
		Player attacker = attackerId >= 0 ? Notifier.findPlayer(attackerId) : null;
		// A shot shows only when hp fell, and its strength is the loss: 500 down to 380 shows 120.
		if (hp < player.hp && (attacker != null || monster != null)) {
			Projectile2.spawn(attacker != null ? attacker.x : monster.x, attacker != null ? attacker.y - attacker.height / 2 : monster.y,
					attacker != null, (short) (player.hp - hp), 0, 0, 0, player);
		}
		player.hp = hp;
		player.mp = mp;
		// Both dead states, 5 and 14, revive once hp is back above 0.
		if (hp <= 0) {
			player.state = 5;
		} else if (player.state == 5 || player.state == 14) {
			player.state = 0;
		}
		if (player == Player.local() && attackerId >= 0) {
			AutoPlayer.onAttackedBy(Notifier.findPlayer(attackerId));
		}
	}

	/**
	 * An item left the ground: picked up by playerId, it rises and flies to the taker (Effect2). The
	 * local player's own pickup ends its claim.
	 */
	private static void onPickup(short typeId, int playerId) {
		Player taker = Notifier.findPlayer(playerId);
		synchronized (Notifier.items) {
			// Walking backwards keeps the unvisited indexes valid while every entry with this id
			// is removed.
			for (int i = Notifier.items.size() - 1; i >= 0; i--) {
				MovingUnit item = (MovingUnit) Notifier.items.elementAt(i);
				if (item.id == typeId) {
					if (taker != null) {
						Screen.effects.addElement(new Effect2(item.startX, item.startY, taker));
					}
					Notifier.items.removeElementAt(i);
				}
			}
		}
		// The version is bumped even when no item matched.
		Notifier.itemVersion++;
		Player me = Player.local();
		if (me != null && me.id == playerId) {
			PickupClaim.releaseClaimIfMatch(typeId);
		}
	}

	/**
	 * The letters of MAIL_LIST and INBOX; each gift is an Item2 of its template.
	 */
	private static SyncVector readLetters(DataInputStream in) throws IOException {
		SyncVector letters = new SyncVector();
		int n = in.readUnsignedByte();
		for (int i = 0; i < n; i++) {
			InboxScreen.Letter letter = new InboxScreen.Letter();
			letter.giftId = in.readLong();
			letter.title = in.readUTF();
			letter.senderName = in.readUTF();
			letter.content = in.readUTF();
			letter.read = in.readBoolean();
			letter.claimed = in.readBoolean();
			letter.expiresAt = in.readLong();
			letter.coinReward = in.readLong();
			letter.staminaReward = in.readInt();
			int gifts = in.readUnsignedByte();
			letter.attachedGifts = new SyncVector();
			for (int j = 0; j < gifts; j++) {
				Item2 gift = new Item2();
				gift.template = ShortUtil.getItemTemplate(in.readShort());
				gift.maxDurability = in.readShort();
				gift.enhanceLevel = in.readByte();
				gift.dirty = in.readBoolean();
				letter.attachedGifts.addElement(gift);
			}
			letters.addElement(letter);
		}
		return letters;
	}

	/**
	 * The gift inbox opens (as the dialog) if it is not open yet, then shows the letters.
	 */
	private static void onInbox(SyncVector letters) {
		InboxScreen inbox = InboxScreen.getInstance();
		// beginLoading runs only when the inbox is not already the dialog, so an open inbox just
		// refreshes.
		if (Config.activeDialog != inbox) {
			inbox.beginLoading();
		}
		inbox.setMails(letters);
	}

	/**
	 * The whole bag of the local player, slot by slot.
	 */
	private static void onBag(DataInputStream in) throws IOException {
		Player me = Player.local();
		// The slots are read even with no local player, so the message is still consumed in full.
		Item2[] bag = readSlots(in, me == null ? null : me.items);
		if (me != null) {
			me.items = bag;
		}
	}

	/**
	 * The box of the local player, as the bag.
	 */
	private static void onBox(DataInputStream in) throws IOException {
		Player me = Player.local();
		Item2[] box = readSlots(in, me == null ? null : me.boxItems);
		if (me != null) {
			me.boxItems = box;
		}
	}

	/**
	 * Slots of the bag or the box, written into the old array when it has the same size: the item
	 * tasks wait for a change of the array they read (ItemMoveTask).
	 */
	private static Item2[] readSlots(DataInputStream in, Item2[] old) throws IOException {
		int n = in.readUnsignedByte();
		// A same-sized array is reused, so a task holding it sees its contents change. A different
		// size gives a new array.
		Item2[] slots = old != null && old.length == n ? old : new Item2[n];
		for (int i = 0; i < n; i++) {
			short templateId = in.readShort();
			short quantity = in.readShort();
			// A negative template id is an empty slot.
			if (templateId >= 0) {
				slots[i] = new Item2();
				slots[i].template = ShortUtil.getItemTemplate(templateId);
				slots[i].quantity = quantity;
				// the count that DeleteAllTask sends
				slots[i].maxDurability = quantity;
				slots[i].slotIndex = i;
				// the slot index that useItem and the box moves send
				slots[i].durability = i;
			} else {
				slots[i] = null;
			}
		}
		return slots;
	}

	/**
	 * The exorcism board (ExorcismTask): the grid cells and the names of the choices.
	 */
	private static void onExorcism(DataInputStream in) throws IOException {
		int[] grid = new int[in.readUnsignedShort()];
		for (int i = 0; i < grid.length; i++) {
			grid[i] = in.readInt();
		}
		String[] labels = new String[in.readUnsignedByte()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = in.readUTF();
		}
		Notifier.getInstance().grid = grid;
		Notifier.getInstance().labels = labels;
	}

	/**
	 * A daily (0) or beast (1) quest entry of the local player, or its end: ActionInfo keeps the
	 * map in mapId, the monster in monsterKind, progress and goal in progress and required.
	 */
	private static void onQuest(DataInputStream in) throws IOException {
		byte type = in.readByte();
		ActionInfo entry = null;
		if (in.readBoolean()) {
			short map = in.readShort();
			short monster = in.readShort();
			short progress = in.readShort();
			short required = in.readShort();
			entry = new ActionInfo(type, progress, required, in.readUTF(), "", monster, map);
		}
		Player me = Player.local();
		if (me != null) {
			if (me.quests == null) {
				// The array holds two entries, so type must be 0 or 1.
				me.quests = new ActionInfo[2];
			}
			// A null entry clears that quest.
			me.quests[type] = entry;
		}
	}

	/**
	 * The main quest chain: the step, its progress and where it is given or handed in.
	 */
	private static void onQuestChain(DataInputStream in) throws IOException {
		Player me = Player.local();
		int step = in.readShort();
		int progress = in.readInt();
		byte map = in.readByte();
		byte npc = in.readByte();
		QuestProgress quest = null;
		if (in.readBoolean()) {
			quest = new QuestProgress();
			quest.stepIndex = in.readByte();
			quest.steps = new String[in.readUnsignedByte()];
			for (int i = 0; i < quest.steps.length; i++) {
				quest.steps[i] = in.readUTF();
			}
		}
		// The quest target is set even without a local player.
		Notifier.setQuestTarget(map, npc);
		if (me != null) {
			me.questStep = step;
			me.questProgress = progress;
			me.quest = quest;
		}
		// Released after the player fields are set, so the waiting code sees them.
		GameFlags.releaseQuestUpdate();
	}

	/**
	 * The exits of the map just entered (MapManager.regions): a route walks into exit i to reach
	 * the map mapLinks[map][i]. They end the map's entry: a route waiting for the map goes on.
	 */
	private static void onMapExits(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		// Exits are replaced, never appended.
		MapManager.regions.removeAllElements();
		for (int i = 0; i < n; i++) {
			MapManager.regions.addElement(new ShortRect(in.readShort(), in.readShort(), in.readShort(), in.readShort()));
		}
		// Signalled only after every exit is in.
		MapManager.notifySeq();
	}

	/**
	 * Shop 14 fills Notifier.primaryShopItems, any other secondaryShopItems; an item's durability
	 * is its index, which the buy request names.
	 */
	private static void onShop(DataInputStream in) throws IOException {
		short shopId = in.readShort();
		Item2[] items = new Item2[in.readUnsignedByte()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item2();
			items[i].template = ShortUtil.getItemTemplate(in.readShort());
			items[i].durability = i;
		}
		if (shopId == 14) {
			Notifier.primaryShopItems = items;
		} else {
			Notifier.secondaryShopItems = items;
		}
		BeastHuntTask.onShopLoaded(shopId);
	}

	/**
	 * The item templates are the session's game data: once they are in, GameConfig.resources holds
	 * them (a reconnect needs it).
	 */
	private void onItemTemplates(DataInputStream in) throws IOException {
		// The count is a signed short.
		ItemTemplate[] templates = new ItemTemplate[in.readShort()];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = new ItemTemplate(in.readShort(), in.readByte(), in.readByte(), in.readUTF(), in.readUTF(),
					in.readByte(), in.readShort(), in.readShort(), in.readBoolean());
			ShortUtil.putItemTemplate(templates[i]);
		}
		// resources is set only after every template was read. A read that fails partway leaves it
		// as it was.
		GameConfig.resources = templates;
	}

	/**
	 * The character part sets (Notifier.slots), drawn by Player, AnimatedUnit and CharCreateScreen,
	 * and the experience each level needs (the hunt's exp per hour).
	 */
	private void onPartTable(DataInputStream in) throws IOException {
		ItemSlots[] slots = new ItemSlots[in.readUnsignedByte()];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new ItemSlots(in.readByte());
			for (int j = 0; j < slots[i].parts.length; j++) {
				slots[i].parts[j] = new SlotCell();
				slots[i].parts[j].imageId = in.readShort();
				slots[i].parts[j].offsetX = in.readByte();
				slots[i].parts[j].offsetY = in.readByte();
			}
		}
		Notifier.slots = slots;
		long[] expTable = new long[in.readUnsignedByte()];
		for (int i = 0; i < expTable.length; i++) {
			expTable[i] = in.readLong();
		}
		Notifier.expTable = expTable;
	}

	/**
	 * The party as the server has it now (the leader first); the auto party checks its leader.
	 */
	private void onPartyList(DataInputStream in) throws IOException {
		int count = in.readUnsignedByte();
		SyncVector members = new SyncVector();
		for (int i = 0; i < count; i++) {
			members.addElement(new PartyMember(in.readInt(), in.readByte(), in.readUTF(), in.readBoolean()));
		}
		// The list is decoded first and swapped under its lock, so readers never see it
		// half-filled.
		synchronized (Notifier.partyMembers) {
			Notifier.partyMembers.removeAllElements();
			for (int i = 0; i < members.size(); i++) {
				Notifier.partyMembers.addElement(members.elementAt(i));
			}
		}
		AutoPartyInviter.checkFirstMember();
	}

	/**
	 * The local player's job and skills. The first attack skill (category 1) is the selected one.
	 */
	private void onSkills(DataInputStream in) throws IOException {
		Player me = Player.local();
		// This requires the local Player.
		me.jobType = in.readByte();
		me.skills.removeAllElements();
		me.activeSkill = null;
		int count = in.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			SpeciesInfo info = new SpeciesInfo();
			info.id = in.readByte();
			info.category = in.readByte();
			info.name = in.readUTF();
			info.effectGroup = in.readShort();
			info.limit = in.readShort();
			TimedItem skill = new TimedItem();
			skill.template = info;
			skill.power = 1;
			skill.baseDelay = in.readShort();
			skill.durationMs = in.readInt();
			skill.rangeX = in.readShort();
			skill.rangeY = in.readShort();
			skill.maxTargets = in.readUnsignedByte();
			me.skills.addElement(skill);
			// Only the first category 1 skill becomes active; later ones do not replace it.
			if (me.activeSkill == null && info.category == 1) {
				me.activeSkill = skill;
			}
		}
	}

	/**
	 * A buff (or heal) effect on a player: it replaces a running one of the same type, and the buff
	 * mover hears of it (its cast went through).
	 */
	private void onBuff(DataInputStream in) throws IOException {
		Player player = Notifier.findPlayer(in.readInt());
		byte type = in.readByte();
		short effectGroup = in.readShort();
		int ms = in.readInt();
		// The array grows to type + 1 and keeps the old entries: length 3 with type 5 gives length
		// 6 with 0 to 2 copied.
		if (SpriteFrame.sprites == null || SpriteFrame.sprites.length <= type) {
			ItemInfo[] sprites = new ItemInfo[type + 1];
			if (SpriteFrame.sprites != null) {
				System.arraycopy(SpriteFrame.sprites, 0, sprites, 0, SpriteFrame.sprites.length);
			}
			SpriteFrame.sprites = sprites;
		}
		if (SpriteFrame.sprites[type] == null) {
			SpriteFrame.sprites[type] = new ItemInfo();
			SpriteFrame.sprites[type].type = type;
		}
		SpriteFrame.sprites[type].effectGroup = effectGroup;
		// The start time is in whole seconds.
		SpriteFrame frame = new SpriteFrame(type, (int) (System.currentTimeMillis() / 1000L), ms, (short) 0);
		if (player != null) {
			// Backwards removal keeps the unvisited indexes valid.
			for (int i = player.effects.size() - 1; i >= 0; i--) {
				if (((SpriteFrame) player.effects.elementAt(i)).sprite.type == type) {
					player.effects.removeElementAt(i);
				}
			}
			player.effects.addElement(frame);
			// drawn under and over the player while the buff lasts, in place of a running one
			for (int i = player.layers.items.size() - 1; i >= 0; i--) {
				if (((SkillEffect) player.layers.items.elementAt(i)).effectId == effectGroup) {
					player.layers.items.removeElementAt(i);
				}
			}
			player.layers.items.addElement(new SkillEffect(effectGroup, ms, 0, false));
		}
		// The mover hears of the buff even when the player is unknown here.
		AutoMoveController mover = GameConfig.activeMover;
		if (mover != null) {
			mover.onBuffApplied(frame);
		}
	}

	/**
	 * A cast shows on its caster, facing its way: the effect of the skill's group (from the local
	 * player's skills, the only skill table the client has), unless skill effects are hidden.
	 */
	private static void onSkillUsed(Player caster, short skillId) {
		Player me = Player.local();
		// This requires the local Player. The loop stops at the first skill with the same id.
		for (int i = 0; caster != null && !GameConfig.hideEffects && i < me.skills.size(); i++) {
			TimedItem skill = (TimedItem) me.skills.elementAt(i);
			if (skill.template.id == skillId) {
				Effect.spawn((short) skill.template.effectGroup, caster.x, caster.y, (byte) 1, (short) 0, caster.direction);
				return;
			}
		}
	}

	/**
	 * Kind 1: a challenge waits in arena slot value (0 none); the lose bot accepts it. Kind 4: the
	 * arena match runs for value seconds from now.
	 */
	private void onArena(short kind, int value) {
		if (kind == 1) {
			if (value > 0 && GameConfig.currentTask instanceof LoseState) {
				((LoseState) GameConfig.currentTask).pendingSlot = value;
			}
			// Released for every kind 1 message, whether or not a slot was taken.
			GameFlags.releaseChallenge();
		} else if (kind == 4) {
			Notifier.durationSeconds = value;
			Notifier.startSeconds = (int) (System.currentTimeMillis() / 1000L);
		}
	}

	/**
	 * Kind and id echo the request (NetworkManager.requestData); the rest of the message is the data.
	 */
	private void onResource(DataInputStream in) throws IOException {
		byte kind = in.readByte();
		short id = in.readShort();
		// Everything the stream reports as left is the data.
		byte[] data = new byte[in.available()];
		in.readFully(data);
		if (kind == NetworkManager.RES_EFFECT_IMAGE) {
			Effect.setImage(id, data);
		} else if (kind == NetworkManager.RES_EFFECT_DATA) {
			Effect.setData(id, data);
		} else if (kind == NetworkManager.RES_ITEM_IMAGE) {
			// The image is stored under its id as the record name before it is decoded.
			Storage.write(String.valueOf(id), data);
			Draw.getCachedImage(id).image = decode(data);
			Draw.refresh();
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

	// ---- the world of the map: players, NPCs, monsters, ground items, zones ----

	/**
	 * Players per zone of this map: the auto code waits for it (GameFlags.awaitZoneList) and
	 * compares zoneUpdateCount.
	 */
	private static void onZoneList(DataInputStream in) throws IOException {
		int[] zones = new int[in.readUnsignedByte()];
		for (int i = 0; i < zones.length; i++) {
			zones[i] = in.readUnsignedByte();
		}
		Notifier.getInstance().zones = zones;
		// The count goes up with every list, so waiters can tell a new list from the old one.
		Notifier.zoneUpdateCount++;
		QuestTask.refreshZoneList();
		GameFlags.releaseZoneList();
	}

	/**
	 * Another player came into the map (or changed): a player with the same id is replaced.
	 */
	private static void onPlayerAdd(DataInputStream in) throws IOException {
		Player p = new Player();
		p.id = in.readInt();
		p.name = in.readUTF();
		p.gender = in.readByte();
		p.look = in.readShort();
		p.level = in.readShort();
		p.x = in.readShort();
		p.y = in.readShort();
		p.hp = in.readInt();
		p.maxHp = in.readInt();
		p.faction = in.readByte();
		p.partyId = in.readInt();
		p.state = in.readByte();
		p.headPart = in.readShort();
		p.bodyPart = in.readShort();
		p.legPart = in.readShort();
		p.loaded = true;
		Player me = Player.local();
		// The local player's entry is read in full but dropped; its own data comes from CHAR_INFO.
		if (me != null && me.id == p.id) {
			return;
		}
		synchronized (Notifier.players) {
			// findPlayer runs inside the players lock, so no other add can interleave.
			Player old = Notifier.findPlayer(p.id);
			if (old != null) {
				Notifier.players.removeElement(old);
			}
			Notifier.players.addElement(p);
		}
		PartyMember.refreshAllMembers();
		AutoPlayer.updateNearbyPlayer(p);
	}

	private static void onPlayerMove(int id, short x, short y) {
		Player p = Notifier.findPlayer(id);
		if (p != null && p != Player.local()) {
			// Facing changes only on horizontal moves; a purely vertical move keeps it.
			if (x != p.x) {
				p.direction = x > p.x ? 1 : -1;
			}
			p.x = x;
			p.y = y;
		}
	}

	private static void onPlayerRemove(int id) {
		Player p = Notifier.findPlayer(id);
		// The local player is never removed here.
		if (p != null && p != Player.local()) {
			Notifier.players.removeElement(p);
			PartyMember.clearMember(id);
		}
	}

	/**
	 * The NPC types of the game (AnimatedUnit.unitTypes): their parts and their menu texts.
	 */
	private static void onUnitTypes(DataInputStream in) throws IOException {
		UnitType[] types = new UnitType[in.readUnsignedByte()];
		for (int i = 0; i < types.length; i++) {
			types[i] = new UnitType();
			types[i].id = in.readShort();
			types[i].name = in.readUTF();
			types[i].firstPart = in.readShort();
			types[i].secondPart = in.readShort();
			types[i].thirdPart = in.readShort();
			types[i].texts = readTexts(in);
		}
		AnimatedUnit.unitTypes = types;
	}

	/**
	 * ubyte n, n x (ubyte k, k x UTF): an NPC type's menu, as UnitType.texts keeps it.
	 */
	private static String[][] readTexts(DataInputStream in) throws IOException {
		String[][] texts = new String[in.readUnsignedByte()][];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new String[in.readUnsignedByte()];
			for (int j = 0; j < texts[i].length; j++) {
				texts[i][j] = in.readUTF();
			}
		}
		return texts;
	}

	/**
	 * The NPCs of the map just entered; they replace the ones there were.
	 */
	private static void onNpcList(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		SyncVector npcs = new SyncVector();
		for (int i = 0; i < n; i++) {
			short id = in.readShort();
			byte kind = in.readByte();
			short x = in.readShort();
			short y = in.readShort();
			AnimatedUnit npc = new AnimatedUnit(id, kind, x, y, in.readUnsignedByte());
			npc.id = id;
			npc.name = npc.unitType.name;
			// an NPC has no hp of its own, and 0 hp would draw it dead
			npc.hp = npc.maxHp = 1;
			npcs.addElement(npc);
		}
		synchronized (Notifier.units) {
			Notifier.units.removeAllElements();
			for (int i = 0; i < npcs.size(); i++) {
				Notifier.units.addElement(npcs.elementAt(i));
			}
		}
	}

	/**
	 * Monster templates by kind: the name and the base max hp the tiers are graded against.
	 */
	private static void onMonsterTemplates(DataInputStream in) throws IOException {
		SpriteDef[] templates = new SpriteDef[in.readUnsignedByte()];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = new SpriteDef();
			templates[i].label = in.readUTF();
			templates[i].baseMaxHp = in.readInt();
		}
		Monster.templates = templates;
	}

	private static Monster findMonster(int id) {
		synchronized (Notifier.monsters) {
			for (int i = 0; i < Notifier.monsters.size(); i++) {
				Monster m = (Monster) Notifier.monsters.elementAt(i);
				if (m.id == id) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * A monster appears (or respawns: the one with the same id is replaced). A graded one is a
	 * special target of the auto hunt.
	 */
	private static void onMonsterAdd(DataInputStream in) throws IOException {
		Monster m = new Monster(in.readShort(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean(),
				in.readBoolean(), in.readShort(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readShort(),
				in.readShort(), in.readByte(), in.readByte(), in.readBoolean(), in.readBoolean());
		synchronized (Notifier.monsters) {
			// findMonster takes the same lock again, which Java allows for the thread that holds
			// it.
			Monster old = findMonster(m.id);
			if (old != null) {
				Notifier.monsters.removeElement(old);
				AutoPlayer.removeSpecialTarget(old);
			}
			Notifier.monsters.addElement(m);
		}
		Notifier.monsterVersion++;
		// Only monsters with a sprite definition become special targets.
		if (m.spriteDef() != null) {
			AutoPlayer.addSpecialTarget(m);
		}
	}

	private static void onMonsterMove(short id, short x, short y) {
		Monster m = findMonster(id);
		if (m != null) {
			m.x = x;
			m.y = y;
			Notifier.monsterVersion++;
		}
	}

	/**
	 * A monster's hp; state 0 is its death (it stays in the list, dead, until it respawns).
	 */
	private static void onMonsterHp(short id, int hp, byte state, int attackerId) {
		Monster m = findMonster(id);
		if (m == null) {
			return;
		}
		// another player who hit it fights it (a party follower takes its leader's target)
		Player attacker = Notifier.findPlayer(attackerId);
		// The local player's target is left to the local code.
		if (attacker != null && attacker != Player.local()) {
			attacker.target = m;
		}
		m.hp = hp;
		m.state = state;
		// Both states 0 and 1 drop the monster from the special targets.
		if (state == 0 || state == 1) {
			AutoPlayer.removeSpecialTarget(m);
		}
		Notifier.monsterVersion++;
	}

	/**
	 * An item on the ground; one with originX != x drops there from the monster at originX.
	 */
	private static void onItemAdd(short id, short templateId, short x, short y, short originX) {
		// originX equal to x is a still item. Otherwise the item moves from originX to x on the
		// same y.
		MovingUnit item = originX == x ? new MovingUnit(id, templateId, x, y) : new MovingUnit(id, templateId, originX, y, x, y);
		synchronized (Notifier.items) {
			// Any item with this id is replaced.
			for (int i = Notifier.items.size() - 1; i >= 0; i--) {
				if (((MovingUnit) Notifier.items.elementAt(i)).id == id) {
					Notifier.items.removeElementAt(i);
				}
			}
			Notifier.items.addElement(item);
		}
		Notifier.itemVersion++;
	}

	/**
	 * The menu the server offers for an NPC type: it becomes the type's texts and opens, unless a
	 * waiting quest task takes it.
	 */
	private static void onNpcMenu(DataInputStream in) throws IOException {
		short type = in.readShort();
		String[][] texts = readTexts(in);
		Notifier.getInstance().showNpcMenu(type, texts);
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
		// The scene changes even when a reconnect is already running.
		scene++;
		if (ReconnectManager.isActive()) {
			return;
		}
		if (Player.loggedIn) {
			GameConnection.getInstance().startReconnect();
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
		if (Player.loggedIn) {
			MessageTicker.enqueue("Mất kết nối, đang kết nối lại...");
		}
		// This is the same signal that ends a map's entry in onMapExits, so a waiting route is
		// woken.
		MapManager.notifySeq();
		GameConnection.getInstance().startReconnect();
	}
}
