import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The game screen. It owns the world lists (players, party, monsters, NPCs, ground items,
 * notices), the camera with its tile window, the part and effect tables loaded from data, and the
 * commands of the screen: walking, NPC talk, chat, and the menu strip. Nearly everything is
 * static; the one instance is the Layout that Config drives while in the game.
 */
public class Notifier extends Layout implements ChatListener
{
	/**
	 * Created on first getInstance and kept for the whole run, so the world lists survive leaving
	 * the screen.
	 */
	private static Notifier instance;

	// ---- world lists (filled by the message handler, cast on read) ----
	public static SyncVector players = new SyncVector();
	public static SyncVector partyMembers = new SyncVector();
	public static SyncVector monsters = new SyncVector();
	public static SyncVector units = new SyncVector();
	public static SyncVector items = new SyncVector();
	public static SyncVector projectiles = new SyncVector();
	public static SyncVector timedNotices = new SyncVector();

	// ---- tables (loaded from data) ----
	/**
	 * Looping animations over characters and NPCs; 57 and 62 are the quest markers.
	 */
	public static EffectFrames[] effects = new EffectFrames[0];
	/**
	 * The animation started on a caster, by skill id.
	 */
	public static EffectFrames[] skillEffects = new EffectFrames[0];
	/**
	 * Part sets of characters and NPCs (head, body, leg and other parts).
	 */
	public static ItemSlots[] slots = new ItemSlots[0];
	public static FrameSet[] effectSets = new FrameSet[0];
	public static StatDef[] statDefs = new StatDef[0];
	/**
	 * Experience needed per level.
	 */
	public static long[] expTable = new long[0];
	/**
	 * The five skill slots of the hotbar; 0 is the main attack.
	 */
	public static TimedItem[] skillBar = new TimedItem[5];
	public static Item2[] primaryShopItems;
	public static Item2[] secondaryShopItems;
	public static Item2 mainItem;
	public static Item2[] materialItems;

	// ---- camera and view ----
	/**
	 * Top-left world pixel of the view and the view size; cameraCenterX is the view's centre
	 * column on screen (parallax tiles lean towards it).
	 */
	public static int cameraX;
	public static int cameraY;
	public static int cameraCenterX;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * The visible tile window, end exclusive, for MapManager.drawTiles and drawOverlays.
	 */
	public static int tileStartX;
	public static int tileStartY;
	public static int tileEndX;
	public static int tileEndY;
	public static int portalLevel;
	/**
	 * The popup frame of the menu screens (setSize sets width and height).
	 */
	public static int originX;
	public static int originY;
	public static int width;
	public static int height;
	public static int bottomY;
	/**
	 * Background scroll counter of the menu screens (Config.drawBackground).
	 */
	public static int scrollX;

	// ---- counters (bumped on every change, so cached scans know when to redo) ----
	public static int itemVersion;
	public static int monsterVersion;
	public static int zoneUpdateCount;

	// ---- flags ----
	/**
	 * Set while a dialog is open or a map is loading.
	 */
	public static boolean isBusy;
	/**
	 * Set while a request waits for its reply (the reply handler clears it).
	 */
	public static boolean waiting;
	/**
	 * The command strip shows the chat tabs.
	 */
	public static boolean chatEnabled;
	/**
	 * The chat panel is open.
	 */
	public static boolean chatVisible;
	public static boolean hasPendingMail;
	public static boolean altPortal;
	public static boolean visible;
	/**
	 * The chat line the panel is scrolled to.
	 */
	public static int chatScrollLine;
	/**
	 * A message left for the main menu (for example why the connection ended).
	 */
	public static String message;
	/**
	 * Seconds of the running timed match and its start (seconds since the epoch).
	 */
	public static int durationSeconds;
	public static int startSeconds;

	// ---- images (null when the art is missing) ----
	public static Image tabImage;
	public static Image buttonImage;
	public static Image buttonSelectedImage;
	public static Image infoPanel;
	public static Image spriteSheet;
	public static Image dotSprite;
	public static Image largeSprite;
	public static Image smallSprite;
	public static Image otherSmallSprite;
	public static Image squareSprite;
	public static Image tallSprite;

	// ---- quest target and selection ----
	private static byte questMap = -1;
	private static byte questNpc = -1;
	private static byte selectedType = -1;

	// ---- commands ----
	public static final int CMD_MENU = 14000;
	public static final int CMD_CHAT = 14001;
	public static final int CMD_CHAT_PANEL = 14002;
	public static final int CMD_CHAT_TABS = 14003;
	public static final int CMD_AUTO = 14004;
	public static final int CMD_INBOX = 14005;
	public static final int CMD_CLAIM_ALL = 14006;
	public static final int CMD_NPC_MENU = 14010;
	public static final int CMD_NPC_OPTION = 14011;
	public static final int CMD_SELECT_TAB = 12001;
	/**
	 * The two fixed entries after the chat tabs: private chat and blocking world chat.
	 */
	public static final int CMD_TAB_CHAT = 12006;
	public static final int CMD_TAB_BLOCK = 12008;

	/**
	 * Pixels per update a key walk moves the local player.
	 */
	private static final int WALK_STEP = 4;

	// ---- instance state ----
	/**
	 * Players per zone of the current map, from the zone-list reply.
	 */
	public int[] zones;
	/**
	 * The mini-game board as ARGB cells (60 per row, six 10 px cells) and the names of its three choices.
	 */
	public int[] grid;
	public String[] labels;
	private DirectionHint joystick = new DirectionHint();
	/**
	 * Touch buttons in their TouchLayout slots: the chat box and the auto-logic toggle (the buffer
	 * fights and picks up between buffs).
	 */
	private MenuButton chatButton = new MenuButton("Chat", CMD_CHAT, null);
	private MenuButton autoLogicButton = new MenuButton("\u0110\u00e1nh", 0);
	private AnimatedUnit talkingNpc;
	private int lastSentX;
	private int lastSentY;
	private int walkTicks;
	private int shownMap = -1;
	private int shownArea = -1;
	private long lastUpdate;

	public static Notifier getInstance()
	{
		if (instance == null)
			instance = new Notifier();
		return instance;
	}

	protected Notifier()
	{
		// The soft keys open the menu strip and the chat box.
		leftCommand = new MenuButton("Menu", CMD_MENU, null);
		rightCommand = new MenuButton("Chat", CMD_CHAT, null);
	}

	// =====================================================================
	// Lookups
	// =====================================================================

	/**
	 * The player with this id among the others, the local player, or null.
	 */
	public static Player findPlayer(int id)
	{
		// The scan holds the list's monitor, so the message handler cannot add or remove elements
		// halfway through it.
		synchronized (players)
		{
			for (int i = 0; i < players.size(); i++)
			{
				Player p = (Player) players.elementAt(i);
				if (p != null && p.id == id)
					return p;
			}
		}
		// The local player is checked last, after the others.
		Player me = Player.local();
		return me != null && me.id == id ? me : null;
	}

	/**
	 * The first NPC of the map whose type id is templateId, or null.
	 */
	public static AnimatedUnit findNpc(int templateId)
	{
		synchronized (units)
		{
			for (int i = 0; i < units.size(); i++)
			{
				AnimatedUnit npc = (AnimatedUnit) units.elementAt(i);
				if (npc != null && npc.unitType != null && npc.unitType.id == templateId)
					return npc;
			}
		}
		return null;
	}

	/**
	 * The animation a skill starts on its caster, or null when the table has none.
	 */
	public static EffectFrames effectFor(int skillId)
	{
		return skillId >= 0 && skillId < skillEffects.length ? skillEffects[skillId] : null;
	}

	/**
	 * The NPC type that gets the quest marker: the one set by setSelectedType, or the quest NPC
	 * while on the quest map (see update).
	 */
	public static byte getSelectedType()
	{
		return selectedType;
	}

	/**
	 * The map and the NPC type of the current quest step, -1 when unknown.
	 */
	public static byte getTargetMap()
	{
		return questMap;
	}

	public static byte getTargetNpc()
	{
		return questNpc;
	}

	/**
	 * Set by the quest reply: where the current quest step is given or handed in.
	 */
	public static void setQuestTarget(byte map, byte npc)
	{
		questMap = map;
		questNpc = npc;
	}

	public static void setSelectedType(int type)
	{
		selectedType = (byte) type;
	}

	/**
	 * True while the game screen is up with a character in it.
	 */
	public static boolean isInGame()
	{
		// A character and the game screen being current are both required. Having an instance
		// alone does not count.
		return instance != null && Config.currentScreen == instance && Player.local() != null;
	}

	// =====================================================================
	// Actions
	// =====================================================================

	/**
	 * A line in the scrolling ticker at the bottom.
	 */
	public static void showMessage(String text)
	{
		// Null and empty text are dropped, so the ticker never shows blank lines.
		if (text != null && text.length() > 0)
			MessageTicker.enqueue(text);
	}

	/**
	 * Refreshes the quest marker: on the quest map the quest NPC is the selected type.
	 */
	public static void update()
	{
		// On the quest map this overwrites selectedType on every tick, so setSelectedType only
		// holds elsewhere.
		if (questNpc >= 0 && questMap == MapManager.mapId)
			selectedType = questNpc;
	}

	public static void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	public static void setVisible(boolean v)
	{
		visible = v;
	}

	/**
	 * Back to screen coordinates.
	 */
	public static void resetTranslate(Graphics2 g)
	{
		// Translating by the negative of the current offset puts the origin back at the screen's
		// top-left.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
	}

	/**
	 * The hotbar changed: the first slot becomes the player's selected skill.
	 */
	public static void refreshSkillBar()
	{
		Player me = Player.local();
		if (me != null && skillBar != null && skillBar.length > 0 && skillBar[0] != null)
			me.selectedSkill = skillBar[0];
	}

	/**
	 * Chooses entry option (sub-entry sub) of the menu of NPC type npc.
	 */
	public static void selectNpcOption(int npc, int option, int sub)
	{
		NetworkManager.getInstance().selectMenu((byte) 0, npc, option, sub);
	}

	/**
	 * Starts talking to NPC type npc: it becomes the focus and the server opens its menu.
	 */
	public static void prepareNpc(byte npc)
	{
		Player me = Player.local();
		// The menu request goes out even when no NPC of that type is on the map. Only the focus
		// needs the unit.
		AnimatedUnit unit = findNpc(npc);
		if (me != null && unit != null)
			me.focus = unit;
		NetworkManager.getInstance().openNpcMenu(npc);
	}

	/**
	 * Sends the choice of the mini-game whose board is in session.grid.
	 */
	public static void applyChoice(Notifier session, byte choice)
	{
		// The choice goes out as a short through SELECT.
		NetworkManager.getInstance().sendSelect(choice);
	}

	/**
	 * Closes whatever is open over the world: the strip, the dialog, the chat panel and box.
	 */
	public final void closeMenus()
	{
		Config.reset();
		chatEnabled = false;
		talkingNpc = null;
		if (MailScreen.panelOpen)
			MailScreen.close();
		ChatInput input = ChatInput.getInstance();
		// A chat box that is waiting stays open.
		if (input.active && !input.waiting)
			input.active = false;
	}

	/**
	 * Scrolls the chat view to the newest line of the selected tab.
	 */
	public final void scrollToLatest()
	{
		MessageLog tab = ChatManager.getInstance().tabAt(ChatManager.getInstance().selectedIndex);
		// An empty tab gives -1.
		chatScrollLine = tab == null ? 0 : tab.displayLines.size() - 1;
	}

	/**
	 * Sends a chat line to the channel named as in MailScreen.getChannelName: the party channel
	 * goes to the party, the world channel to the world, a partner's name privately to the
	 * partner, any other to the map.
	 */
	public final void sendChat(String text, String channel)
	{
		// Blank or whitespace-only lines are not sent.
		if (text == null || text.trim().length() == 0)
			return;
		MessageLog tab = channel == null ? null : ChatManager.getInstance().findTab(channel);
		// The tests run in order: party, world, private, then map. A channel name matching the
		// party text never falls through to private chat.
		if (channel != null && Strings.groupChatTexts != null && channel.equals(Strings.groupChatTexts[0]))
			NetworkManager.getInstance().sendPartyChat(text);
		else if (channel != null && channel.equals(Strings.worldChatTexts[0]))
			NetworkManager.getInstance().worldChat(text);
		// Any other name than a channel's (or the shared private tab's) is a private partner.
		else if (channel != null && (tab == null || tab.type == 2) && !channel.equals(ChatManager.WHISPER_TAB))
			NetworkManager.getInstance().privateChat(channel, text);
		else
			NetworkManager.getInstance().chat(text);
	}

	/**
	 * The chat box sends its text with its title, which is the channel.
	 */
	public void onChat(String text, String channel)
	{
		sendChat(text, channel);
	}

	public void onClose()
	{
		MailScreen.stopEditing();
	}

	/**
	 * The commands of the game screen: its soft commands, its menu strip, the chat tab strip and
	 * NPC menus. Buttons without a listener end up here.
	 */
	public void performCommand(int command, Object payload)
	{
		switch (command)
		{
		case CMD_MENU:
			openMenu();
			break;
		case CMD_CHAT:
			openChat();
			break;
		case CMD_CHAT_PANEL:
			MailScreen.toggle();
			break;
		case CMD_CHAT_TABS:
			openChatTabs();
			break;
		case CMD_AUTO:
			if (GameConfig.menu != null)
				GameConfig.menu.show();
			break;
		case CMD_INBOX:
			InboxScreen.getInstance().beginLoading();
			NetworkManager.getInstance().requestInbox();
			break;
		case CMD_CLAIM_ALL:
			InboxScreen.getInstance().claimAll();
			break;
		case CMD_SELECT_TAB:
		{
			// The payload is the tab's index in ChatManager.tabs. MailScreen shows at most six
			// tabs, so an index of 7 shows tab 5.
			int index = ((Integer) payload).intValue();
			ChatManager.getInstance().setSelectedIndex(index);
			MailScreen.currentTab = index < 6 ? index : 5;
			chatEnabled = false;
			if (!MailScreen.panelOpen)
				MailScreen.open();
			scrollToLatest();
			break;
		}
		case CMD_TAB_CHAT:
			chatEnabled = false;
			// Tab 5 is the private chat tab of the panel.
			MailScreen.currentTab = 5;
			if (!MailScreen.panelOpen)
				MailScreen.open();
			break;
		case CMD_TAB_BLOCK:
			chatEnabled = false;
			ChatManager.setBlockGlobalChat(!ChatManager.blockGlobalChat);
			break;
		case CMD_NPC_MENU:
			openNpcOption(((Integer) payload).intValue());
			break;
		case CMD_NPC_OPTION:
		{
			// choice[0] is the NPC entry, and choice[1] is the sub-choice, counted from 0.
			int[] choice = (int[]) payload;
			if (talkingNpc != null && talkingNpc.unitType != null)
				selectNpcOption(talkingNpc.unitType.id, choice[0], choice[1]);
			break;
		}
		}
	}

	private void openMenu()
	{
		SyncVector v = new SyncVector();
		v.addElement(new MenuButton("Chat", CMD_CHAT_PANEL, null));
		v.addElement(new MenuButton("Kênh", CMD_CHAT_TABS, null));
		v.addElement(new MenuButton("Auto", CMD_AUTO, null));
		v.addElement(new MenuButton("Qu\u00e0", CMD_INBOX, null));
		v.addElement(new MenuButton("Nh\u1eadn h\u1ebft qu\u00e0", CMD_CLAIM_ALL, null));
		// Cleared so the strip is not taken for the chat tabs.
		chatEnabled = false;
		Config.activeStrip.open(v);
	}

	/**
	 * The chat box for the channel of the selected chat tab.
	 */
	private void openChat()
	{
		ChatInput input = ChatInput.getInstance();
		input.listener = this;
		input.openText(MailScreen.getChannelName());
	}

	/**
	 * The strip of chat tabs, with the same entries ItemStrip rebuilds after deleting a tab.
	 */
	private void openChatTabs()
	{
		SyncVector v = new SyncVector();
		ChatManager manager = ChatManager.getInstance();
		// Each button carries the tab's index, so CMD_SELECT_TAB maps back to the same ChatManager
		// tab.
		for (int n = 0; n < manager.tabs.size(); n++)
			v.addElement(new MenuButton(((MessageLog) manager.tabs.elementAt(n)).owner, (ResultCallback) null, CMD_SELECT_TAB, new Integer(n)));
		v.addElement(new MenuButton(Strings.privateChatLabel, (ResultCallback) null, CMD_TAB_CHAT, null));
		v.addElement(new MenuButton(Strings.blockWorldChatLabel, (ResultCallback) null, CMD_TAB_BLOCK, null));
		Config.activeStrip.open(v);
		// Set after opening, marking this strip as the chat tabs.
		chatEnabled = true;
	}

	/**
	 * Talks to an NPC: the server is told, and answers with its menu (showNpcMenu).
	 */
	private void talkTo(AnimatedUnit npc)
	{
		// Callers must pass a local player and an NPC with a type. nearestNpc and npcAt only
		// return NPCs that have one.
		Player me = Player.local();
		me.focus = npc;
		talkingNpc = npc;
		NetworkManager.getInstance().openNpcMenu(npc.unitType.id);
	}

	/**
	 * The server's menu of NPC type npcType becomes the type's texts; a quest task waiting for it
	 * takes it, else it opens as the strip (the first text of each entry).
	 */
	public void showNpcMenu(int npcType, String[][] texts)
	{
		// The NPC being talked to is preferred when its type matches. Otherwise the first NPC of
		// that type on the map is used.
		AnimatedUnit npc = talkingNpc != null && talkingNpc.unitType.id == npcType ? talkingNpc : findNpc(npcType);
		if (npc == null)
			return;
		talkingNpc = npc;
		// Stored so openNpcOption can find the sub-choices by entry index.
		npc.unitType.texts = texts;
		SyncVector v = new SyncVector();
		// Null or empty entries are skipped but keep their numbering, so each button's index is
		// the server's entry index.
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null && texts[i].length > 0)
				v.addElement(new MenuButton(texts[i][0], CMD_NPC_MENU, new Integer(i)));
		// A quest task waiting for this menu takes the entries first. The strip opens only when no
		// task takes them, and not at all for an empty menu.
		if (v.size() == 0 || QuestTask.selectMenuItem(v))
			return;
		chatEnabled = false;
		Config.activeStrip.open(v);
	}

	/**
	 * An entry with further texts opens them as a second strip; a plain entry is sent at once.
	 */
	private void openNpcOption(int option)
	{
		if (talkingNpc == null || talkingNpc.unitType == null)
			return;
		String[][] texts = talkingNpc.unitType.texts;
		if (texts == null || option < 0 || option >= texts.length)
			return;
		// An entry that has only its title is sent as sub-choice 0.
		if (texts[option].length <= 1)
		{
			selectNpcOption(talkingNpc.unitType.id, option, 0);
			return;
		}
		SyncVector v = new SyncVector();
		for (int j = 1; j < texts[option].length; j++)
			v.addElement(new MenuButton(texts[option][j], CMD_NPC_OPTION, new int[] { option, j - 1 }));
		Config.activeStrip.open(v);
	}

	/**
	 * The nearest NPC within 48 px of the local player, or null.
	 */
	private static AnimatedUnit nearestNpc(Player me)
	{
		AnimatedUnit best = null;
		// Squared distances are compared. Starting at 48*48 + 1 makes an NPC exactly 48 px away
		// count.
		int bestDistance = 48 * 48 + 1;
		synchronized (units)
		{
			for (int i = 0; i < units.size(); i++)
			{
				AnimatedUnit npc = (AnimatedUnit) units.elementAt(i);
				// NPCs with state or kind 15 cannot be talked to.
				if (npc == null || npc.unitType == null || npc.state == 15 || npc.kind == 15)
					continue;
				int dx = npc.x - me.x;
				int dy = npc.y - me.y;
				if (dx * dx + dy * dy < bestDistance)
				{
					bestDistance = dx * dx + dy * dy;
					best = npc;
				}
			}
		}
		return best;
	}

	/**
	 * The NPC under a world point (a tap), or null.
	 */
	private static AnimatedUnit npcAt(int worldX, int worldY)
	{
		synchronized (units)
		{
			for (int i = 0; i < units.size(); i++)
			{
				AnimatedUnit npc = (AnimatedUnit) units.elementAt(i);
				// The hit box is centred on x, width wide, and reaches height px up from the feet
				// at y.
				if (npc != null && npc.unitType != null && npc.state != 15 && npc.kind != 15
						&& worldX >= npc.x - npc.width / 2 && worldX <= npc.x + npc.width / 2
						&& worldY >= npc.y - npc.height && worldY <= npc.y)
					return npc;
			}
		}
		return null;
	}

	private static Player playerAt(int worldX, int worldY)
	{
		synchronized (players)
		{
			for (int i = 0; i < players.size(); i++)
			{
				Player p = (Player) players.elementAt(i);
				// Only players ActorRenderer calls targetable can be tapped.
				if (ActorRenderer.isTargetable(p) && worldX >= p.x - p.width / 2 && worldX <= p.x + p.width / 2
						&& worldY >= p.y - p.height && worldY <= p.y)
					return p;
			}
		}
		return null;
	}

	// =====================================================================
	// Camera
	// =====================================================================

	/**
	 * Centres the view on the local player, held inside the map, and derives the tile window.
	 * A map smaller than the screen is drawn from its top-left corner.
	 */
	private static void updateCamera()
	{
		viewWidth = Config.screenWidth;
		viewHeight = Config.screenHeight;
		cameraCenterX = viewWidth / 2;
		Player me = Player.local();
		if (me == null)
			return;
		int mapW = MapManager.mapWidth * MapManager.tileSize;
		int mapH = MapManager.mapHeight * MapManager.tileSize;
		cameraX = me.x - viewWidth / 2;
		cameraY = me.y - viewHeight / 2;
		// The upper bound is applied before the lower one, so a map narrower than the view ends at
		// 0. For example, a 200 px map in a 240 px view gives -40, then 0.
		if (cameraX > mapW - viewWidth)
			cameraX = mapW - viewWidth;
		if (cameraY > mapH - viewHeight)
			cameraY = mapH - viewHeight;
		if (cameraX < 0)
			cameraX = 0;
		if (cameraY < 0)
			cameraY = 0;
		// The window is end-exclusive, with one extra tile for the partly visible edge. With 24 px
		// tiles, cameraX 100 and a 240 px view, columns 4 to 15 are drawn. The end is capped at
		// the map size.
		tileStartX = cameraX / MapManager.tileSize;
		tileStartY = cameraY / MapManager.tileSize;
		tileEndX = (cameraX + viewWidth) / MapManager.tileSize + 1;
		tileEndY = (cameraY + viewHeight) / MapManager.tileSize + 1;
		if (tileEndX > MapManager.mapWidth)
			tileEndX = MapManager.mapWidth;
		if (tileEndY > MapManager.mapHeight)
			tileEndY = MapManager.mapHeight;
	}

	// =====================================================================
	// Layout hooks
	// =====================================================================

	/**
	 * Entering another map or zone starts with an empty world; the server then sends what is
	 * there. Entering the same place again (a screen refresh) keeps it.
	 */
	public void onEnter()
	{
		// The world lists are cleared only when the map or zone differs from the one shown last.
		if (MapManager.mapId != shownMap || MapManager.areaId != shownArea)
		{
			shownMap = MapManager.mapId;
			shownArea = MapManager.areaId;
			players.removeAllElements();
			monsters.removeAllElements();
			units.removeAllElements();
			items.removeAllElements();
			projectiles.removeAllElements();
			Screen.entities.removeAllElements();
			Screen.effects.removeAllElements();
			// Bumped so cached scans of monsters and ground items redo after the lists empty.
			monsterVersion++;
			itemVersion++;
			talkingNpc = null;
		}
		super.onEnter();
	}

	public void onShow()
	{
		super.onShow();
		// The mini-map frame at the top left: drawMiniMap puts the clock, fps and auto lines from
		// 45 px below its top.
		MapManager.setViewport(1, 1, Config.screenWidth / 3, 44);
		// Restarting the clock keeps the time spent away out of the first tick's elapsed time.
		lastUpdate = System.currentTimeMillis();
		walkTicks = 0;
		updateCamera();
		layoutTouch();
	}

	/**
	 * The touch controls at the chosen touch size; the buttons take their slots.
	 */
	private void layoutTouch()
	{
		// When updateLayout returns false, the buttons keep their previous places.
		if (!TouchLayout.updateLayout(Config.screenWidth, Config.screenHeight, TouchSizePreset.getTouchSize()))
			return;
		place(chatButton, TouchLayout.BUTTON_CHAT);
		place(autoLogicButton, TouchLayout.BUTTON_AUTO_LOGIC);
	}

	private static void place(MenuButton b, int slot)
	{
		b.x = TouchLayout.buttonX[slot];
		b.y = TouchLayout.buttonY[slot];
		b.width = b.height = TouchLayout.buttonSize;
	}

	/**
	 * One tick of the world: units, players, effects, notices, the ticker and the ping.
	 */
	public void updateMenu()
	{
		long now = System.currentTimeMillis();
		// The first tick after construction counts 0 ms.
		int elapsed = lastUpdate == 0L ? 0 : (int) (now - lastUpdate);
		lastUpdate = now;
		PingMonitor.pingIfDue();
		layoutTouch();
		// Recomputed each tick from the open dialog and the map change.
		isBusy = Config.activeDialog != null || Player.changingMap;
		chatVisible = MailScreen.panelOpen;
		GameState.idleTicks++;
		MessageTicker.update();
		MessageBanner.update();
		updateHint(elapsed);
		Player me = Player.local();
		// The ticker, banner and hint run without a character. The world ticks only with one.
		if (me == null)
			return;
		update();
		// Iterating backwards keeps elements from being skipped when an update removes entries.
		// elementOrNull covers lists that other threads shorten meanwhile.
		for (int i = units.size() - 1; i >= 0; i--)
		{
			AnimatedUnit npc = (AnimatedUnit) elementOrNull(units, i);
			try
			{
				if (npc != null)
					npc.updateState();
			}
			catch (RuntimeException e)
			{
				// The marker and part tables come with the game data; until then NPCs are skipped.
			}
		}
		for (int i = players.size() - 1; i >= 0; i--)
		{
			Player p = (Player) elementOrNull(players, i);
			// The local player is skipped here and updated once, after the others.
			if (p != null && p != me)
				p.updateState();
		}
		me.updateState();
		for (int i = items.size() - 1; i >= 0; i--)
		{
			MovingUnit item = (MovingUnit) elementOrNull(items, i);
			if (item != null)
				updateItem(item, now);
		}
		for (int i = projectiles.size() - 1; i >= 0; i--)
		{
			Projectile p = (Projectile) elementOrNull(projectiles, i);
			if (p != null)
				p.update();
		}
		updateScreens(Screen.entities);
		updateScreens(Screen.overlays);
		for (int i = Screen.effects.size() - 1; i >= 0; i--)
		{
			Object o = elementOrNull(Screen.effects, i);
			if (o instanceof Effect2)
				((Effect2) o).update();
		}
		for (int i = timedNotices.size() - 1; i >= 0; i--)
		{
			TimedNotice notice = (TimedNotice) elementOrNull(timedNotices, i);
			if (notice == null)
				continue;
			notice.checkExpired();
			if (notice.expired)
				timedNotices.removeElement(notice);
		}
		MapManager.centerView();
		MapManager.smoothScroll();
		MapManager.tickEvents();
		updateCamera();
	}

	/**
	 * The element at i, or null when another thread has shortened the list meanwhile.
	 */
	private static Object elementOrNull(Vector v, int i)
	{
		try
		{
			return v.elementAt(i);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	private static void updateScreens(Vector list)
	{
		for (int i = list.size() - 1; i >= 0; i--)
		{
			Screen s = (Screen) elementOrNull(list, i);
			if (s != null)
				s.update();
		}
	}

	/**
	 * A ground item flying to the one who picked it up (moveState 2) moves a quarter of the way
	 * each tick and leaves the ground once there; its pickup claim times out as usual.
	 */
	private static void updateItem(MovingUnit item, long now)
	{
		// Expiry is checked for every item, not only for those flying to a picker.
		item.checkExpired(now);
		if (item.moveState != 2)
			return;
		// The item has arrived when the remaining distance on both axes is within one step plus 1
		// px. For example, a target at 100, the item at 94 and a step of 5 gives 6 <= 6, so the
		// item is removed.
		if (Math.abs(item.targetX - item.startX) <= Math.abs(item.stepX) + 1 && Math.abs(item.targetY - item.startY) <= Math.abs(item.stepY) + 1)
		{
			items.removeElement(item);
			itemVersion++;
			return;
		}
		item.startX += item.stepX;
		item.startY += item.stepY;
	}

	/**
	 * Counts the hint message down; a timed message goes when its time is up.
	 */
	private static void updateHint(int elapsed)
	{
		if (!DirectionHint.messageActive || DirectionHint.messageTimeout <= 0)
			return;
		DirectionHint.messageTimeout -= elapsed;
		if (DirectionHint.messageTimeout <= 0)
		{
			// A persistent message stays with its timeout at 0. The guard above then stops
			// counting it down.
			if (DirectionHint.messagePersistent)
				DirectionHint.messageTimeout = 0;
			else
				DirectionHint.reset();
		}
	}

	/**
	 * Input of the game screen: the chat box when open, the chat panel, the soft commands, the
	 * fire key or a tap to talk to an NPC, then walking by keys or the touch stick.
	 */
	public void handleKeys()
	{
		ChatInput input = ChatInput.getInstance();
		if (input.active && !input.waiting)
		{
			// Keys are cleared after use so the next handler does not see them again. 8000 is the
			// send result and 8001 the close result.
			if (Config.keys[12] || isTouched(input.sendButton))
			{
				Config.keys[12] = false;
				input.onResult(8000, null);
			}
			else if (Config.keys[13] || isTouched(input.closeButton))
			{
				Config.keys[13] = false;
				input.onResult(8001, null);
			}
			// While the chat box is open it takes all input. The world gets none.
			return;
		}
		// A true result means the chat panel used the input.
		if (MailScreen.update())
			return;
		super.handleKeys();
		Player me = Player.local();
		if (me == null)
			return;
		// Without an NPC within 48 px, the fire key falls through to walking.
		if (Config.keys[5])
		{
			Config.keys[5] = false;
			AnimatedUnit npc = nearestNpc(me);
			if (npc != null)
			{
				talkTo(npc);
				return;
			}
		}
		if (Config.touchScreen && chatButton.isClicked())
		{
			Config.clearPointerStates();
			openChat();
			return;
		}
		if (Config.touchScreen && autoLogicButton.isClicked())
		{
			Config.clearPointerStates();
			GameConfig.autoLogicEnabled = !GameConfig.autoLogicEnabled;
			showMessage(GameConfig.autoLogicEnabled ? "T\u1ef1 \u0111\u00e1nh gi\u1eefa c\u00e1c l\u1ea7n buff: b\u1eadt" : "T\u1ef1 \u0111\u00e1nh gi\u1eefa c\u00e1c l\u1ea7n buff: t\u1eaft");
			return;
		}
		// Only a completed tap above the bottom command bar counts.
		if (Config.pointerReleased && Config.pointerPressed && Config.pointerY < Config.screenHeight - buttonHeight)
		{
			AnimatedUnit npc = npcAt(Config.pointerX + cameraX, Config.pointerY + cameraY);
			if (npc != null)
			{
				Config.clearPointerStates();
				// An NPC farther than 24 px on either axis is walked to first. The menu request is
				// still sent at once.
				if (Math.abs(npc.x - me.x) > 24 || Math.abs(npc.y - me.y) > 24)
					Player.moveTo(npc.x, npc.y);
				talkTo(npc);
				return;
			}
			// A tap on another player makes it the chosen one (the opponent of the arena bots).
			Player other = playerAt(Config.pointerX + cameraX, Config.pointerY + cameraY);
			if (other != null)
			{
				Config.clearPointerStates();
				me.nearestTarget = other;
				showMessage(other.name);
				return;
			}
		}
		if (Config.touchScreen)
			joystick.update();
		walk(me);
	}

	/**
	 * Left and right walk along the ground; up and down (and the diagonals 1 and 3) climb to the
	 * next standing row above or below. The server gets the position while walking every fifth
	 * tick, and once more when the walk stops.
	 */
	private void walk(Player me)
	{
		int dx = 0;
		int dy = 0;
		// Keys 1 and 3 are the diagonals: they set both the horizontal step and an upward climb.
		if (Config.keyHeld[4] || Config.keyHeld[1])
			dx = -WALK_STEP;
		else if (Config.keyHeld[6] || Config.keyHeld[3])
			dx = WALK_STEP;
		if (Config.keyHeld[2] || Config.keyHeld[1] || Config.keyHeld[3])
			dy = -1;
		else if (Config.keyHeld[8])
			dy = 1;
		if (dx == 0 && dy == 0)
		{
			// When a walk stops, the position is sent once, and only if it moved since the last
			// send.
			if (walkTicks > 0 && (me.x != lastSentX || me.y != lastSentY))
				sendPosition(me);
			walkTicks = 0;
			return;
		}
		GameState.idleTicks = 0;
		int nx = me.x + dx;
		int ny = me.y;
		if (MapManager.tiles != null)
		{
			// With tiles loaded, up and down pick a standing row. A plain left or right step snaps
			// to the ground.
			if (dy != 0)
				ny = nextRow(nx, ny, dy);
			else
				ny = MapManager.findGroundY(nx, ny);
			// A blocked step is dropped without counting towards the five-tick send.
			if (MapManager.isBlocked(nx, ny))
				return;
		}
		else
		{
			// Without tiles, up and down move 4 px straight.
			ny += dy * WALK_STEP;
		}
		if (!Player.moveToDirect(nx, ny))
			return;
		// Only successful steps count, so a send goes out every fifth step taken.
		if (++walkTicks % 5 == 0)
			sendPosition(me);
	}

	/**
	 * The next standing row (a tile with bit 2) above (dir -1) or below (dir 1), within four
	 * rows; the current row when there is none.
	 */
	private static int nextRow(int x, int y, int dir)
	{
		// Candidates are whole rows. With 24 px tiles and y at row 240, going up tries 216, 192,
		// 168 and 144.
		int row = MapManager.snapToTile(y);
		for (int k = 1; k <= 4; k++)
		{
			int candidate = row + dir * k * MapManager.tileSize;
			// Row 0 and the rows at or past the map's bottom end the search.
			if (candidate <= 0 || candidate >= MapManager.mapHeight * MapManager.tileSize)
				break;
			if (MapManager.hasFlags(x, candidate, 2))
				return candidate;
		}
		return y;
	}

	private void sendPosition(Player me)
	{
		NetworkManager.getInstance().sendPosition();
		// Remembered so walk can tell whether the player moved since the last send.
		lastSentX = me.x;
		lastSentY = me.y;
	}

	/**
	 * Raw keys go to the chat box while it is open.
	 */
	public void handleKey(int key)
	{
		ChatInput input = ChatInput.getInstance();
		if (input.active && !input.waiting && input.field != null)
			input.field.handleKey(key);
	}

	/**
	 * The world (tiles, ground items, NPCs, monsters, players, effects, top tiles) in world
	 * coordinates, then the mini-map, notices, ticker, chat and soft commands on the screen.
	 */
	public void paint(Graphics2 g)
	{
		Player me = Player.local();
		// Recomputed here so the drawing matches the player's latest position, even between ticks.
		updateCamera();
		// The translation is reset before drawing, so a translation left over from earlier drawing
		// does not shift the frame.
		resetTranslate(g);
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		if (me != null)
		{
			// Everything until the next reset is drawn in world coordinates. Draw order is layer
			// order: tiles, ground items, NPCs, monsters, players, effects, then the top tiles.
			g.translate(-cameraX, -cameraY);
			if (MapManager.tiles != null)
				MapManager.drawTiles(g);
			for (int i = 0; i < items.size(); i++)
			{
				MovingUnit item = (MovingUnit) elementOrNull(items, i);
				if (item != null && item.template != null)
					Draw.drawSprite(g, item.template.iconId, item.startX, item.startY, 0, 33);
			}
			for (int i = 0; i < units.size(); i++)
			{
				AnimatedUnit npc = (AnimatedUnit) elementOrNull(units, i);
				try
				{
					if (npc != null)
						npc.draw(g);
				}
				catch (RuntimeException e)
				{
					// No part table for this NPC yet.
				}
			}
			for (int i = 0; i < monsters.size(); i++)
			{
				Monster m = (Monster) elementOrNull(monsters, i);
				if (m != null)
					drawMonster(g, m);
			}
			ActorRenderer.renderActors(g);
			for (int i = 0; i < players.size(); i++)
			{
				Player p = (Player) elementOrNull(players, i);
				// Only players marked alwaysShown and currently visible are drawn here; the local
				// player is drawn last, over them.
				if (p != null && p != me && p.alwaysShown && ActorRenderer.getRenderState(p) == ActorRenderer.STATE_VISIBLE)
					p.draw(g);
			}
			me.draw(g);
			for (int i = 0; i < Screen.entities.size(); i++)
			{
				Screen s = (Screen) elementOrNull(Screen.entities, i);
				if (s != null && ActorRenderer.isRenderable(s))
					s.render(g);
			}
			for (int i = 0; i < Screen.effects.size(); i++)
			{
				Object o = elementOrNull(Screen.effects, i);
				if (o instanceof Effect2)
					((Effect2) o).render(g);
			}
			if (MapManager.tiles != null)
				MapManager.drawOverlays(g);
			// Overlays, the mini-map and notices use screen coordinates.
			resetTranslate(g);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			for (int i = 0; i < Screen.overlays.size(); i++)
			{
				Screen s = (Screen) elementOrNull(Screen.overlays, i);
				if (s != null)
					s.render(g);
			}
			if (MapManager.mapImage != null)
				MapManager.drawMiniMap(g);
			resetTranslate(g);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			// Notices stack downward from 4 px, one font height plus 2 px apart, aligned to 4 px
			// from the right edge.
			int y = 4;
			for (int i = 0; i < timedNotices.size(); i++)
			{
				TimedNotice notice = (TimedNotice) elementOrNull(timedNotices, i);
				if (notice != null)
				{
					notice.draw(g, Config.screenWidth - 4, y);
					y += Font2.darkFont.getHeight() + 2;
				}
			}
			if (Config.touchScreen)
				drawTouch(g);
		}
		DirectionHint.render(g);
		MessageBanner.paint(g);
		MessageTicker.render(g);
		resetTranslate(g);
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		MailScreen.paint(g);
		ChatInput.getInstance().render(g);
		drawMenu(g);
	}

	/**
	 * The touch stick (its knob follows a drag that started on it), the chat button and the
	 * auto-logic toggle, lit while on.
	 */
	private void drawTouch(Graphics2 g)
	{
		int x = TouchLayout.buttonX[TouchLayout.BUTTON_JOYSTICK];
		int y = TouchLayout.buttonY[TouchLayout.BUTTON_JOYSTICK];
		int size = TouchLayout.buttonSize;
		// The knob follows only a drag that started inside the stick's square.
		boolean held = Config.pointerHeld && MathUtil.inRect(Config.pointerStartX, Config.pointerStartY, x, y, size, size);
		g.setColor(UiRenderer.BORDER_COLOR);
		g.drawRoundRect(x, y, size - 1, size - 1, size, size);
		// The 12 px knob rests at the centre when the stick is not held.
		g.fillRoundRect((held ? joystick.targetX : x + size / 2) - 6, (held ? joystick.targetY : y + size / 2) - 6, 12, 12, 12, 12);
		chatButton.paint(g);
		UiRenderer.drawButtonFrame(g, autoLogicButton.x, autoLogicButton.y, size, size, GameConfig.autoLogicEnabled);
		Font2.small.drawString(g, autoLogicButton.text, autoLogicButton.x + size / 2, autoLogicButton.y + (size - Font2.small.getHeight()) / 2, 2);
	}

	/**
	 * While the chat box is open its send and close buttons take the place of the soft commands.
	 */
	public void drawMenu(Graphics2 g)
	{
		ChatInput input = ChatInput.getInstance();
		// The soft keys are replaced only while no dialog is open.
		if (input.active && !input.waiting && Config.activeDialog == null)
		{
			resetTranslate(g);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			UiRenderer.drawBottomBar(g);
			UiRenderer.drawCommandButtons(g, input.sendButton, null, input.closeButton);
			return;
		}
		// The open chat panel takes the keys and its own bottom row.
		if (MailScreen.panelOpen)
			return;
		super.drawMenu(g);
	}

	/**
	 * A monster: the current frame of its sprite, or a small box while the sprite is missing;
	 * dead or hidden ones are not drawn.
	 */
	private static void drawMonster(Graphics2 g, Monster m)
	{
		// Monsters in states 0 and 1 are not drawn. Off-screen culling keeps margins of 48 px left
		// and right, 8 px above and 96 px below the view.
		if (!m.active || m.state == 0 || m.state == 1 || m.x < cameraX - 48 || m.x > cameraX + viewWidth + 48
				|| m.y < cameraY - 8 || m.y > cameraY + viewHeight + 96)
			return;
		SpriteDef def = m.spriteDef();
		// The frame advances every third frame count and wraps over the template's frames.
		Image img = def != null && def.frames != null && def.frames.length > 0 ? def.frames[Config.frameCount / 3 % def.frames.length] : null;
		if (img != null)
		{
			g.drawImage(img, m.x, m.y, 33);
		}
		else
		{
			g.setColor(m.isBoss ? 0xFF4040 : 0xC08040);
			// The fallback box is 16 px square, standing on the monster's feet.
			g.fillRect(m.x - 8, m.y - 16, 16, 16);
		}
		// the hp bar and the name above it
		int top = m.y - (img != null ? Graphics2.getImageHeight(img) : 16) - 5;
		g.setColor(0x400000);
		g.fillRect(m.x - 12, top, 24, 3);
		g.setColor(0xE02020);
		// The fill is 24 px scaled by hp / maxHp: 30 of 120 hp gives 6 px. Negative hp gives an
		// empty bar, and a maxHp of 0 draws no fill.
		g.fillRect(m.x - 12, top, m.maxHp > 0 ? 24 * Math.max(0, m.hp) / m.maxHp : 0, 3);
		if (def != null && def.label != null)
			Font2.nameFont.drawString(g, def.label, m.x, top - 2 - Font2.baseFont.getHeight(), 2, Font2.nameStyle);
	}
}
