/**
 * The auto hub: the running task and its pendingTask chain, the auto settings, the display
 * settings and the scheduler thread that ticks the task, the buff mover, the party inviter and
 * the timed starts. Everything is static; the one instance is the scheduler's Runnable.
 */
public final class GameConfig implements Runnable {
	/**
	 * TICK_MS is the pause between ticks while in the game. IDLE_MS is used while not in the game.
	 */
	private static final long TICK_MS = 80L;
	private static final long IDLE_MS = 250L;
	private static final int UPDATE_INTERVAL_MS = 50;

	// ── Task state
	/**
	 * The running task, head of the pendingTask chain; null while no auto task runs.
	 */
	public static volatile AutoPlayer currentTask;
	/**
	 * The auto buff mover; ticked while no task runs and auto buff is on.
	 */
	public static volatile AutoMoveController activeMover;
	/**
	 * The instance is created eagerly, so load() can always hand it to the worker thread.
	 */
	public static final GameConfig instance = new GameConfig();
	public static long lastStartTime;
	/**
	 * Index into targetXs/targetYs (-1 = none chosen yet).
	 */
	public static int searchIndex = -1;
	/**
	 * Index into zoneList of the zone last switched to.
	 */
	public static int zoneIdx;

	// ── Menu and resources
	public static AutoMenu menu;
	/**
	 * Game data of the logged-in session; null until the server has sent it. Cleared with the
	 * session.
	 */
	public static Object resources;

	// ── Running flags (AutoStatus)
	public static boolean autoActive;
	public static boolean autoLoopEnabled;
	public static boolean autoWaitEnabled;
	public static boolean autoLogicEnabled;

	// ── Party and buff ("V6Group" and the buff records, moved through PartySettings)
	/**
	 * Party leader to follow (role 1) or the leader's own name (role 0); null when unset.
	 */
	public static String leaderName;
	/**
	 * Names the leader invites, at most 5; all of them make the group complete.
	 */
	public static SyncVector inviteNames = new SyncVector();
	/**
	 * The "DS BUFF & HS" list: members that auto buff and revive serve in list mode.
	 */
	public static SyncVector memberNames = new SyncVector();
	public static int partyRole;
	public static boolean autoPartyEnabled;
	/**
	 * 0 = party leader, 1 = memberNames, 2 = buffTargetName.
	 */
	public static int buffTargetType;
	public static String buffTargetName;
	public static boolean buffEnabled;
	public static boolean buffOptBuff = true;
	public static boolean buffOptRevive;

	// ── Hunt ("TeaCombat", moved through CombatSettings)
	/**
	 * Hunt radius around anchorX/anchorY; -1 is the whole map.
	 */
	public static int combatDistance = -1;
	public static int combatLimit = -1;
	public static int combatThreshold = -1;
	public static int combatMode;
	/**
	 * Switch position ("dcvt").
	 */
	public static boolean switchPosition;
	/**
	 * Change zone through zoneList instead of the next zone.
	 */
	public static boolean zoneCycling;
	public static int[] zoneList = new int[0];
	public static int anchorX;
	public static int anchorY;
	/**
	 * Search points: targetXs holds the x and targetYs the y of each point, in pairs.
	 */
	public static SyncVector targetXs = new SyncVector();
	public static SyncVector targetYs = new SyncVector();
	public static boolean useSearch;
	public static boolean showWaypoints;

	// ── Pickup ("SettingNhat")
	public static boolean remotePickup;
	public static boolean pickByList;
	/**
	 * Exclusive pickup distance; -1 is the whole map.
	 */
	public static int pickupRange = -1;
	public static boolean autoUseItem;
	public static int minRank;

	// ── PK
	public static boolean autoPk;
	public static boolean autoDefend;
	public static boolean notifyAttack;
	/**
	 * 0 to 3.
	 */
	public static int pkMode;
	/**
	 * 0 = PK targets must pass NameFilter.
	 */
	public static int nameFilterMode;
	/**
	 * 1 = chase a PK target only shortly after the last call.
	 */
	public static int chaseMode;
	/**
	 * 0 = one target, 1 = every monster in skill range.
	 */
	public static int targetMode;

	// ── Display ("renderFPS", "playerRenderLimit", "isToiUu" into Config.lowEffects, "displayOptions")
	public static boolean safeMode;
	public static boolean partyOnly;
	public static boolean mapHidden;
	public static boolean hideEffects;
	private static int renderFps = 60;
	private static int playerRenderLimit = 10;

	// ── Skill overrides (TimedItem)
	public static boolean rangeOverridden;
	public static boolean damageOverridden;
	public static boolean cooldownOverridden;
	public static int rangeOverride;
	public static int damageOverride;
	public static int cooldownOverride;

	// ── Misc
	/**
	 * Pause between route steps in ms.
	 */
	public static long stepDelay = 300L;
	public static boolean trackServerInfo;
	public static int serverInfoValue;

	/**
	 * The worker is started once by load() and never started again here.
	 */
	private static Thread worker;
	private static boolean loaded;
	private static int lastTownMap = 1;
	private static final MemorySweeper sweeper = new MemorySweeper();

	private GameConfig() {
	}

	// ── Start and stop

	/**
	 * Loads every auto and display setting, builds the menu and starts the scheduler thread.
	 * Called at start and again before a reconnect; the records are read once.
	 */
	public static synchronized void load() {
		// The setting records are read only on the first call. Later calls only make sure the
		// scheduler thread runs.
		if (!loaded) {
			loaded = true;
			loadDisplay();
			Player.loadSettings();
			CombatSettings.load();
			PartySettings.load();
			PickupSettingsForm.loadSettings();
			PkSettingsForm.loadSettings();
			NvhnSettingsForm.loadSettings();
			NvttSettingsForm.loadSettings();
			SkillSettingsForm.loadSkillSettings();
			TouchSizePreset.loadTouchSize();
			AutoTaskScheduler.reschedule(0);
			AutoTaskScheduler.reschedule(1);
			menu = new AutoMenu();
		}
		if (worker == null) {
			worker = new Thread(instance);
			worker.start();
		}
	}

	private static void loadDisplay() {
		byte[] fps = Storage.load("renderFPS");
		byte[] limit = Storage.load("playerRenderLimit");
		byte[] lowEffects = Storage.load("isToiUu");
		// Only a positive first byte replaces the default. A missing or empty record keeps 60 fps
		// and 10 players. Bytes are signed, so stored values above 127 read as negative and are
		// ignored.
		if (fps != null && fps.length > 0 && fps[0] > 0) {
			renderFps = fps[0];
		}
		if (limit != null && limit.length > 0 && limit[0] > 0) {
			playerRenderLimit = limit[0];
		}
		if (lowEffects != null && lowEffects.length > 0) {
			// Any first byte other than 1 turns low effects off.
			Config.lowEffects = lowEffects[0] == 1;
		}
		// A missing or empty record leaves all four display options off.
		byte[] options = Storage.load("displayOptions");
		if (options != null && options.length > 0) {
			applyDisplayOptions(options[0]);
		}
	}

	/**
	 * Replaces whatever runs with task. The task must already be reset.
	 */
	public static synchronized void startTask(AutoPlayer task) {
		// stopAll unlinks the old chain and clears the special targets and the busy flag before
		// the new task is installed.
		stopAll();
		currentTask = task;
		lastStartTime = System.currentTimeMillis();
	}

	/**
	 * Hunts on mapId (the current zone when standing there). kind -1 takes any monster.
	 */
	public static void startAuto(int kind, int mapId) {
		HuntSession session = new HuntSession();
		// The current zone is passed only when already standing on mapId; on any other map the
		// zone is -1.
		session.startSession(kind, mapId, MapManager.mapId == mapId ? MapManager.areaId : -1);
		startTask(session);
	}

	/**
	 * Stops the task and everything queued under it. Auto buff is left as it is.
	 */
	public static synchronized void stopAll() {
		AutoPlayer task = currentTask;
		currentTask = null;
		// The walk stops after 32 links, so a chain that loops back to an earlier task cannot hang
		// it. A task that points to itself ends the walk.
		for (int i = 0; task != null && i < 32; ++i) {
			AutoPlayer next = task.pendingTask == task ? null : task.pendingTask;
			task.pendingTask = null;
			task = next;
		}
		MapManager.routeRunning = false;
		AutoPlayer.specialTargets.removeAllElements();
		AutoPlayer.busy = false;
	}

	/**
	 * Ends the running task; the task queued under it resumes, if any.
	 */
	public static synchronized void finishCurrent() {
		AutoPlayer task = currentTask;
		if (task == null) {
			return;
		}
		// A task whose pendingTask is itself counts as having nothing queued.
		AutoPlayer next = task.pendingTask == task ? null : task.pendingTask;
		task.pendingTask = null;
		currentTask = next;
	}

	/**
	 * The connection is gone: per-connection state is dropped. The task stays, so it resumes
	 * after a reconnect.
	 */
	public static void reset() {
		AutoPlayer.clearSpecialTargets();
		AutoPlayer.clearNearbyPlayers();
		AutoPlayer.specialTargets.removeAllElements();
		AutoPlayer.busy = false;
		AutoPartyInviter.reset();
	}

	/**
	 * The session is over (failed relogin): auto stops and the session data is dropped.
	 */
	public static void clearSession() {
		stopAll();
		reset();
		// With resources cleared, the next session must receive the game data again.
		resources = null;
	}

	// ── Packets

	/**
	 * Every incoming message passes here. Types 15 and 16 are read by the running task.
	 */
	public static void applyPacket(byte type, byte[] data) {
		AutoPlayer task = currentTask;
		// Only types 15 and 16 reach the task. Every other type is ignored here.
		if (task != null && (type == 15 || type == 16)) {
			// Holding the task's lock keeps opcode, payload and handling together. Another packet
			// cannot replace the payload between setPayload and handlePacket.
			synchronized (task) {
				task.setOpcode(type);
				task.setPayload(data);
				task.handlePacket();
			}
		}
	}

	// ── Scheduler

	public void run() {
		while (true) {
			long now = System.currentTimeMillis();
			long delay = IDLE_MS;
			// A RuntimeException in one tick is printed and the loop goes on, so it never ends the
			// scheduler thread.
			try {
				sweeper.sweepIfDue(now);
				if (isInGame()) {
					delay = TICK_MS;
					// The last town seen is remembered for getQuestNpcMap.
					if (MapManager.isTeleportMap(MapManager.mapId)) {
						lastTownMap = MapManager.mapId;
					}
					AutoPlayer task = currentTask;
					if (task != null) {
						// When handleVipGoBack returns true, the tick is spent on it. Revive, auto
						// item and onTick wait for a later tick, but update still runs.
						if (!task.handleVipGoBack()) {
							task.tryRevive();
							task.checkAutoItem();
							task.onTick();
						}
					}
					update();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			AutoPlayer.sleep(delay);
		}
	}

	/**
	 * The work beside the task: the buff mover while no task runs, the party inviter and the
	 * timed starts. Long-running tasks call this from their own tick.
	 */
	public void update() {
		long now = System.currentTimeMillis();
		AutoMoveController mover;
		// The mover is created under the class lock, as in saveAutoBuff, so two movers never start
		// at once. Its tick runs outside the lock.
		synchronized (GameConfig.class) {
			// Auto buff loaded as on starts where the player stands.
			if (activeMover == null && buffEnabled) {
				activeMover = startMover();
			}
			mover = activeMover;
		}
		// The mover ticks only while no task runs and auto buff is on.
		if (mover != null && currentTask == null && buffEnabled) {
			mover.onTick();
		}
		AutoPartyInviter.tick(now);
		// the game's time (GMT+7), as the clock on the game screen shows it and the forms take it
		AutoTaskScheduler.tick(MathUtil.getGmtCalendar());
	}

	private static boolean isInGame() {
		return Player.loggedIn && Player.local() != null && GameConnection.getInstance().isConnected() && !AutoPlayer.isPaused();
	}

	// ── Settings helpers

	/**
	 * Stores the party settings and applies them on success.
	 */
	public static boolean saveParty(PartySettings settings) {
		if (!settings.encode()) {
			return false;
		}
		settings.apply();
		// The inviter starts over, so it works from the newly applied names.
		AutoPartyInviter.reset();
		return true;
	}

	/**
	 * Stores the auto buff settings; on success they apply and the mover starts on the current
	 * map and zone, or stops.
	 */
	public static boolean saveAutoBuff(boolean on, boolean buff, boolean revive, int mode, String name, SyncVector members) {
		// Starts from the current party settings; only the buff fields below change.
		PartySettings settings = PartySettings.capture();
		settings.memberNames = members;
		settings.buffEnabled = on;
		settings.buffOptBuff = buff;
		settings.buffOptRevive = revive;
		settings.buffTargetType = mode;
		settings.buffTargetName = name;
		if (!settings.encode()) {
			return false;
		}
		settings.apply();
		// The class lock here is the same one update() takes before it creates a mover.
		synchronized (GameConfig.class) {
			AutoMoveController old = activeMover;
			if (old != null) {
				// The old mover's entries are taken out of the task chain before it is replaced.
				currentTask = old.removeFromChain(currentTask);
			}
			activeMover = on ? startMover() : null;
		}
		return true;
	}

	/**
	 * A mover anchored to the current map and zone, with the saved options and target.
	 */
	private static AutoMoveController startMover() {
		AutoMoveController mover = new AutoMoveController();
		mover.startWithDefaults(MapManager.mapId, MapManager.areaId, buffOptBuff, buffOptRevive);
		return mover;
	}

	public static String autoBuffSummary() {
		StringBuffer text = new StringBuffer();
		if (buffOptBuff) {
			text.append("Buff");
		}
		if (buffOptRevive) {
			// The comma is added only when "Buff" was written before it.
			text.append(buffOptBuff ? ", Hồi sinh" : "Hồi sinh");
		}
		text.append(" - ");
		// Type 0 and any unknown value show the party leader.
		if (buffTargetType == 1) {
			text.append("Theo danh sách");
		} else if (buffTargetType == 2) {
			text.append(buffTargetName);
		} else {
			text.append("Trưởng nhóm");
		}
		return text.toString();
	}

	/**
	 * Players never attacked: our own party and the names we group with.
	 */
	public static boolean isBlacklisted(String name) {
		if (name == null) {
			return false;
		}
		// A null leaderName never matches, since equals(null) is false.
		if (name.equals(leaderName) || inviteNames != null && inviteNames.contains(name)) {
			return true;
		}
		for (int i = 0; i < Notifier.partyMembers.size(); ++i) {
			PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
			if (member != null && name.equals(member.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The pickup filter of PickupSettingsForm, by the template's category: 0..15 equipment (from
	 * minEquipmentLevel), 16 HP/MP potions (from minPotionLevel), 17 yên, 18 stones (from
	 * minStoneLevel), 19 quest items, 20 event items, 21 skill books; "pick all" takes any item.
	 */
	public static boolean isWantedItem(ItemTemplate template) {
		// pickNothing wins over pickAll.
		if (template == null || Player.pickNothing) {
			return false;
		}
		if (Player.pickAll) {
			return true;
		}
		int category = template.category;
		int level = template.levelRequired;
		// The first matching category decides. Any category not listed gives false.
		return template.isCategoryLow() ? Player.pickEquipment && level >= Player.minEquipmentLevel
				: category == 16 ? Player.pickPotion && level >= Player.minPotionLevel
				: category == 17 ? Player.pickYen
				: category == 18 ? Player.pickStone && level >= Player.minStoneLevel
				: category == 19 ? Player.pickQuestItem
				: category == 20 ? Player.pickEventItem
				: category == 21 && Player.pickSkillBook;
	}

	/**
	 * A town is reachable from here: not in a town already and not on maps 139 to 148.
	 */
	public static boolean canReturnToTown() {
		return !MapManager.isTeleportMap(MapManager.mapId) && (MapManager.mapId < 139 || MapManager.mapId > 148);
	}

	/**
	 * The town with the quest NPC 25: the one we stand in, else the last one visited.
	 */
	public static int getQuestNpcMap() {
		// lastTownMap is 1 until the scheduler has seen the player in a town.
		return MapManager.isTeleportMap(MapManager.mapId) ? MapManager.mapId : lastTownMap;
	}

	// ── Display

	public static int getRenderFps() {
		return renderFps;
	}

	public static int getPlayerRenderLimit() {
		return playerRenderLimit;
	}

	/**
	 * The paint rate: renderFps, capped by Throttle while auto runs untouched on the game screen.
	 */
	public static int getFps() {
		// The buff mover counts as running auto only while auto buff is on.
		boolean autoRunning = currentTask != null || activeMover != null && buffEnabled;
		// Painting counts as blocked when another screen shows or the connection is paused.
		boolean blocked = Config.currentScreen != Notifier.getInstance() || GameConnection.paused;
		return Throttle.clampSpeed(renderFps, autoRunning, blocked, System.currentTimeMillis());
	}

	/**
	 * The game update interval in ms. It stays fixed whatever the paint rate, so walking and
	 * animations keep their speed when fps is capped.
	 */
	public static int getUpdateInterval() {
		return UPDATE_INTERVAL_MS;
	}

	public static void applyDisplayPreset(int fps, int renderLimit, boolean lowEffects) {
		renderFps = fps;
		playerRenderLimit = renderLimit;
		Config.lowEffects = lowEffects;
	}

	/**
	 * The display options of GraphicsSettingsForm, one bit each in the "displayOptions" record:
	 * safeMode, partyOnly, mapHidden, hideEffects. They apply once stored.
	 */
	public static boolean saveDisplayOptions(boolean[] on) {
		int bits = 0;
		for (int i = 0; i < on.length; ++i) {
			// Bit i holds on[i]; {true, false, true, false} gives 5. Only the low 8 bits fit in
			// the byte, and bits 0 to 3 are read back.
			bits |= on[i] ? 1 << i : 0;
		}
		// The options apply only after the record is stored, so a failed save leaves the running
		// options unchanged.
		if (!SettingsStore.saveSetting("displayOptions", new byte[]{(byte) bits})) {
			return false;
		}
		applyDisplayOptions(bits);
		return true;
	}

	private static void applyDisplayOptions(int bits) {
		safeMode = (bits & 1) != 0;
		partyOnly = (bits & 2) != 0;
		mapHidden = (bits & 4) != 0;
		hideEffects = (bits & 8) != 0;
	}
}
