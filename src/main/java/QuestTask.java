/**
 * Runs one quest step as a tick-driven state machine on top of AutoPlayer. tick checks the
 * following in order: this is the current task, it is not returning, no failure is stored, the
 * main character is used, the player is alive and nothing is loading. handlePending and
 * moveToTargetZone can then claim the tick before the subclass acts. Requests made through
 * setMode, setMenuTarget, requestZoneList and startZoneMove each get a REQUEST_TIMEOUT_MS deadline
 * and a retry counter, and failures are stored in failReason until the next tick aborts. The
 * static hooks reach the active quest through the pendingTask chain to feed server messages, NPC
 * menus and zone lists back into that state, and abort may walk back to the position captured at
 * resetState.
 */
public abstract class QuestTask extends AutoPlayer {
	protected static final int TYPE_ACCEPT = 1;
	protected static final int TYPE_SUBMIT = 2;
	protected static final int TYPE_TRAVEL = 3;
	/**
	 * Time each server request is given (quest mode, NPC menu, zone list, zone change) before it
	 * counts as unanswered.
	 */
	private static final long REQUEST_TIMEOUT_MS = 3500L;
	/**
	 * Total time returnToSavedPosition may take to reach the saved spot, 180000 ms being three
	 * minutes.
	 */
	private static final long RETURN_TIMEOUT_MS = 180000L;
	private static final long RETRY_DELAY_MS = 500L;
	private static final long MOVE_DELAY_MS = 250L;

	private final int type;
	/**
	 * Pending request mode: 0 for none, or TYPE_ACCEPT, TYPE_SUBMIT or TYPE_TRAVEL as set by
	 * setMode.
	 */
	private volatile int state;
	private int lastMode;
	/**
	 * Counts consecutive setMode calls with the same mode; handlePending fails once three have
	 * timed out.
	 */
	private int attemptCount;
	private long deadline;
	/**
	 * Quest entry present when a submit was requested; handlePending needs it non-null before a
	 * vanished entry counts as a completed submit.
	 */
	private ActionInfo pendingQuest;
	private volatile String failReason;
	private long npcMissingSince;
	private long nextMoveTime;
	private int menuNpcId = -1;
	private long menuDeadline;
	private String menuLabel;
	/**
	 * Menu step read by selectMenuItem: 1 picks menuLabel, 2 picks the action label for state, 0
	 * picks nothing.
	 */
	private volatile int menuState;
	/**
	 * Map whose zone list has arrived, paired with zoneCount; both are written by refreshZoneList.
	 */
	private volatile int lastScannedMap = -1;
	private int zoneListMap = -1;
	private int zoneCount;
	private volatile boolean zoneListRequested;
	private int zoneListAttempts;
	private long zoneListDeadline;
	/**
	 * Zone being switched to and the map it belongs to; -1 means no switch is pending.
	 */
	private int pendingZone = -1;
	private int pendingZoneMap = -1;
	private int zoneMoveAttempts;
	private long zoneMoveDeadline;
	/**
	 * Destination of the previous current task, taken at reset; abort may walk back to it.
	 */
	private PositionSnapshot savedPosition;
	private volatile boolean returning;
	/**
	 * Time of the latest tick, used by abort as the start of the return deadline.
	 */
	private long lastTick;
	private long returnDeadline;
	private long nextReturnTime;

	protected QuestTask(int type) {
		this.type = type;
	}

	public void resetState() {
		// The destination is read before super.resetState() runs; with no current task a new
		// PositionSnapshot is used instead.
		PositionSnapshot snapshot = GameConfig.currentTask == null ? new PositionSnapshot() : GameConfig.currentTask.getDestination();
		super.resetState();
		savedPosition = snapshot;
		returning = false;
		lastTick = System.currentTimeMillis();
		nextReturnTime = 0L;
		returnDeadline = 0L;
		attemptCount = 0;
		lastMode = 0;
		state = 0;
		pendingQuest = null;
		failReason = null;
		nextMoveTime = 0L;
		npcMissingSince = 0L;
		menuNpcId = -1;
		menuState = 0;
		pendingZoneMap = -1;
		pendingZone = -1;
		zoneListMap = -1;
		lastScannedMap = -1;
		zoneListRequested = false;
		zoneMoveAttempts = 0;
		zoneListAttempts = 0;
	}

	public final int getType() {
		return type;
	}

	protected final ActionInfo getQuestEntry() {
		return Player.getQuest(this.type);
	}

	/**
	 * Returns true only when the subclass may act this tick: the task is current and active, no
	 * request is awaiting confirmation and no zone switch is in progress.
	 */
	protected final boolean tick(long now) {
		if (GameConfig.currentTask != this) {
			return false;
		} else {
			this.lastTick = now;
			if (this.returning) {
				this.continueReturn(now);
				return false;
			} else if (this.failReason != null) {
				this.abort(this.failReason);
				return false;
			} else if (!Player.local().isMainChar) {
				this.abort("Hãy dùng nhân vật chính để làm nhiệm vụ.");
				return false;
			} else if (isSelfDead()) {
				// While dead, refreshAndWait is called unless the subclass reports isReady,
				// passing true only for type 1.
				if (!this.isReady(now)) {
					refreshAndWait(this.type == 1);
				}

				return false;
			} else if (isLoading()) {
				return false;
			} else {
				return !this.handlePending(now) && !this.moveToTargetZone(now);
			}
		}
	}

	/**
	 * Confirmation rules: accept is confirmed when the quest entry appears; submit when the entry
	 * present at request time is gone; travel when the current map equals the entry's mapId.
	 * Returning true blocks the subclass this tick.
	 */
	private boolean handlePending(long now) {
		if (this.state == 0) {
			return false;
		} else {
			ActionInfo entry = this.getQuestEntry();
			if (this.state == TYPE_ACCEPT && entry != null) {
				this.clearState();
				this.onTaskStart(entry);
				return true;
			} else if (this.state == TYPE_SUBMIT && this.pendingQuest != null && entry == null) {
				this.clearState();
				this.onTaskComplete();
				return true;
			} else if (this.state != TYPE_TRAVEL || entry == null || MapManager.mapId != entry.mapId) {
				if (now < this.deadline) {
					return true;
				} else if (this.attemptCount >= 3) {
					this.setFailReason("Không nhận được xác nhận nhiệm vụ từ server.");
					return true;
				} else {
					this.state = 0;
					return false;
				}
			} else {
				// Travel is confirmed because the player stands on the entry's map.
				this.clearState();
				return true;
			}
		}
	}

	protected final void clearState() {
		this.attemptCount = 0;
		this.lastMode = 0;
		this.state = 0;
		this.menuState = 0;
		this.pendingQuest = null;
	}

	/**
	 * Returns true once the player is within 22 units of the NPC on both axes and focuses it;
	 * otherwise it walks toward it at most once per MOVE_DELAY_MS. The first miss only stamps the
	 * time, and a miss 10000 ms or more later sets a failure, so first missing at 1000 and still
	 * missing at 11000 fails.
	 */
	protected final boolean walkToNpc(int npcId, long now) {
		AnimatedUnit npc = Notifier.findNpc(npcId);
		if (npc == null) {
			if (this.npcMissingSince == 0L) {
				this.npcMissingSince = now;
			} else if (now - this.npcMissingSince >= 10000L) {
				this.setFailReason(new StringBuffer().append("Không tìm thấy NPC ").append(npcId).append(" tại map hiện tại.").toString());
			}

			return false;
		} else {
			this.npcMissingSince = 0L;
			Player player = Player.local();
			if (MathUtil.abs(npc.x - player.x) <= 22 && MathUtil.abs(npc.y - player.y) <= 22) {
				player.focus = npc;
				return true;
			} else {
				if (now >= this.nextMoveTime) {
					this.nextMoveTime = now + MOVE_DELAY_MS;
					Player.moveTo(npc.x, npc.y);
				}

				return false;
			}
		}
	}

	/**
	 * Off a teleport map it starts moveAndWait with npcId and zone -2 and returns false; on one it
	 * returns walkToNpc's result for NPC 25.
	 */
	protected final boolean ensureNpcInRange(int npcId, long now) {
		if (!MapManager.isTeleportMap(MapManager.mapId)) {
			this.moveAndWait(npcId, -2, -1, -1);
			return false;
		} else {
			return this.walkToNpc(25, now);
		}
	}

	/**
	 * Example: three setMode(TYPE_ACCEPT) calls without reply raise attemptCount to 1, 2 and 3, so
	 * only the third timeout fails. Each call also opens NPC 25's menu with kind type + 1.
	 */
	protected final void setMode(int mode, long now) {
		if (this.lastMode != mode) {
			this.lastMode = mode;
			this.attemptCount = 0;
		}

		++this.attemptCount;
		this.state = mode;
		this.deadline = now + REQUEST_TIMEOUT_MS;
		// Only a submit keeps the current entry, so handlePending can notice when it disappears.
		this.pendingQuest = mode == TYPE_SUBMIT ? this.getQuestEntry() : null;
		this.setMenuTarget(25, this.type + 1, now);
	}

	/**
	 * Arms the menu hook: isMenuActive holds while the focused NPC's template id equals menuNpcId
	 * and menuDeadline has not passed, and menuState 1 makes the first choice menuLabel.
	 */
	protected final void setMenuTarget(int menuNpcId, int kind, long now) {
		this.menuNpcId = menuNpcId;
		this.menuDeadline = now + REQUEST_TIMEOUT_MS;
		this.menuLabel = menuNpcId == 25 ? (this.type == 0 ? "NV mỗi ngày" : "NV Truy bắt Tà Thú") : (kind == 0 ? "Cửa hàng" : "Quầy sách");
		this.menuState = 1;
		NetworkManager.getInstance().openNpcMenu(menuNpcId);
	}

	/**
	 * Returns true once the current map's zone list has arrived with at least one zone. Otherwise
	 * it sends at most one request per REQUEST_TIMEOUT_MS, only after zoneListReady, and fails
	 * after three unanswered requests; moving to another map resets the counters.
	 */
	protected final boolean requestZoneList(long now) {
		if (this.zoneListMap != MapManager.mapId) {
			this.zoneListMap = MapManager.mapId;
			this.zoneListRequested = false;
			this.zoneListAttempts = 0;
		}

		if (this.lastScannedMap == MapManager.mapId && this.zoneCount > 0) {
			return true;
		} else if (this.zoneListRequested && now < this.zoneListDeadline) {
			return false;
		} else if (!this.zoneListReady(now)) {
			return false;
		} else if (this.zoneListAttempts >= 3) {
			this.setFailReason("Không nhận được danh sách khu từ server.");
			return false;
		} else {
			++this.zoneListAttempts;
			this.zoneListRequested = true;
			this.zoneListDeadline = now + REQUEST_TIMEOUT_MS;
			NetworkManager.getInstance().requestZoneList();
			return false;
		}
	}

	/**
	 * Inventory index of item 37, or else that of item 35; zoneListReady treats a negative result
	 * as neither being held.
	 */
	private static int findZoneSlot() {
		int i = Player.findItemIndex(37);
		if (i >= 0) {
			return i;
		} else {
			return Player.findItemIndex(35);
		}
	}

	/**
	 * Holding either item is enough; without one, the player must first reach NPC 13.
	 */
	private boolean zoneListReady(long now) {
		return findZoneSlot() >= 0 || this.walkToNpc(13, now);
	}

	protected final int getZoneCount() {
		return this.zoneCount;
	}

	/**
	 * Ignores ids outside 0 to zoneCount - 1 and the current zone. Setting zoneMoveDeadline to now
	 * lets the immediate moveToTargetZone call send the first change request.
	 */
	protected final void startZoneMove(int zoneId, long now) {
		if (zoneId >= 0 && zoneId < this.zoneCount && zoneId != MapManager.areaId) {
			this.pendingZone = zoneId;
			this.pendingZoneMap = MapManager.mapId;
			this.zoneMoveAttempts = 0;
			this.zoneMoveDeadline = now;
			this.moveToTargetZone(now);
		}
	}

	/**
	 * Returns true while a zone switch holds the tick. Leaving the map drops the target, and
	 * arriving in the zone clears it and records targetZone. Each request waits
	 * REQUEST_TIMEOUT_MS, and once three have timed out a failure is set.
	 */
	private boolean moveToTargetZone(long now) {
		if (this.pendingZoneMap != MapManager.mapId) {
			this.clearZoneTarget();
		}

		if (this.pendingZone < 0) {
			return false;
		} else if (MapManager.areaId == this.pendingZone) {
			targetZone = this.pendingZone;
			this.pendingZone = -1;
			return false;
		} else if (now < this.zoneMoveDeadline) {
			return true;
		} else if (!this.zoneListReady(now)) {
			return true;
		} else if (this.zoneMoveAttempts >= 3) {
			this.setFailReason("Không thể chuyển tới khu làm nhiệm vụ.");
			return true;
		} else {
			++this.zoneMoveAttempts;
			this.zoneMoveDeadline = now + REQUEST_TIMEOUT_MS;
			targetZone = this.pendingZone;
			NetworkManager.getInstance().changeZone(this.pendingZone, findZoneSlot());
			lastZoneChangeTime = System.currentTimeMillis();
			return true;
		}
	}

	protected final void clearZoneTarget() {
		this.pendingZoneMap = -1;
		this.pendingZone = -1;
		this.zoneMoveAttempts = 0;
	}

	/**
	 * Failures are deferred: tick or continueReturn acts on the stored reason on a later call.
	 */
	protected final void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	/**
	 * Shows the reason and clears request and zone state. A snapshot of another character stops
	 * everything. Otherwise onStart runs, and the task walks back when the snapshot is valid and
	 * either a different pendingTask exists or the saved map is neither a teleport nor a door map;
	 * in any other case it finishes at once.
	 */
	protected final void abort(String reason) {
		Notifier.showMessage(reason);
		this.clearState();
		this.clearZoneTarget();
		if (this.savedPosition != null && !this.savedPosition.isSameCharacter()) {
			GameConfig.stopAll();
		} else {
			this.onStart();
			if (this.savedPosition != null && this.savedPosition.isValid() && (this.pendingTask != null && this.pendingTask != this || !MapManager.isTeleportMap(this.savedPosition.mapId) && !MapManager.isDoorMap(this.savedPosition.mapId))) {
				this.returnToSavedPosition(this.lastTick);
			} else {
				this.finishTask();
			}
		}
	}

	/**
	 * failReason is cleared so continueReturn does not stop straight away; menu and zone-list
	 * state are reset and the inherited targets point at the saved spot.
	 */
	private void returnToSavedPosition(long now) {
		this.failReason = null;
		this.returning = true;
		this.returnDeadline = now + RETURN_TIMEOUT_MS;
		this.nextReturnTime = 0L;
		this.menuNpcId = -1;
		this.zoneListMap = -1;
		this.lastScannedMap = -1;
		this.zoneListRequested = false;
		this.zoneListAttempts = 0;
		this.nextMoveTime = 0L;
		this.npcMissingSince = 0L;
		targetMapId = this.savedPosition.mapId;
		targetZone = this.savedPosition.zoneId;
		targetX = this.savedPosition.x;
		targetY = this.savedPosition.y;
		this.continueReturn(now);
	}

	public final boolean isReturning() {
		return this.returning;
	}

	/**
	 * Order for each call: character check, then failure or timeout, then wait while busy or
	 * loading, revive if dead, travel to the saved map every RETRY_DELAY_MS, finish any zone
	 * switch, switch to the saved zone, walk to the saved coordinates every MOVE_DELAY_MS, and
	 * finish once near.
	 */
	private void continueReturn(long now) {
		if (!this.savedPosition.isSameCharacter()) {
			this.failReturn("Đã đổi nhân vật, dừng quay lại bãi cũ.");
		} else if (this.failReason == null && now < this.returnDeadline) {
			Player player = Player.local();
			if (!player.busy && !isLoading()) {
				if (isSelfDead()) {
					refreshAndWait(this.type == 1);
				} else if (MapManager.mapId != this.savedPosition.mapId) {
					if (now >= this.nextReturnTime) {
						this.nextReturnTime = now + RETRY_DELAY_MS;
						this.moveAndWait(this.savedPosition.mapId, -2, -1, -1);
					}
				} else if (!this.moveToTargetZone(now)) {
					if (MapManager.areaId != this.savedPosition.zoneId) {
						this.moveToSavedZone(now);
					} else if (now >= this.nextReturnTime) {
						if (!this.savedPosition.isNearPosition()) {
							this.nextReturnTime = now + MOVE_DELAY_MS;
							Player.moveTo(this.savedPosition.x, this.savedPosition.y);
						} else {
							this.finishTask();
						}
					}
				}
			}
		} else {
			this.failReturn(this.failReason != null ? this.failReason : "Quá thời gian quay lại bãi cũ.");
		}
	}

	/**
	 * Waits for the zone list; a saved zone id at or above the zone count ends the return.
	 */
	private void moveToSavedZone(long now) {
		if (this.requestZoneList(now)) {
			if (this.savedPosition.zoneId >= this.getZoneCount()) {
				this.failReturn("Khu cũ không còn tồn tại tại map này.");
			} else {
				this.startZoneMove(this.savedPosition.zoneId, now);
			}
		}
	}

	private void failReturn(String message) {
		this.returning = false;
		Notifier.showMessage(new StringBuffer().append("Không thể quay lại bãi: ").append(message).toString());
		GameConfig.stopAll();
	}

	/**
	 * Clears the player's targets, then hands over control. With another pendingTask it calls
	 * finishCurrent. With a valid saved map that is neither a teleport nor a door map it calls
	 * finishCurrent and startAuto on that map, and in every other case stopAll. The saved
	 * selection is restored last.
	 */
	private void finishTask() {
		this.returning = false;
		Player player = Player.local();
		player.pickupTarget = null;
		player.target = null;
		player.nearestTarget = null;
		player.focus = null;
		if (this.pendingTask != null && this.pendingTask != this) {
			GameConfig.finishCurrent();
		} else if (this.savedPosition != null && this.savedPosition.isValid() && !MapManager.isTeleportMap(this.savedPosition.mapId) && !MapManager.isDoorMap(this.savedPosition.mapId)) {
			GameConfig.finishCurrent();
			GameConfig.startAuto(-1, this.savedPosition.mapId);
		} else {
			GameConfig.stopAll();
		}

		if (this.savedPosition != null) {
			this.savedPosition.restoreSelection();
		}
	}

	protected void onStart() {
	}

	protected void onTaskStart(ActionInfo entry) {
	}

	protected void onTaskComplete() {
	}

	/**
	 * The default false means a dead task always asks tick to revive.
	 */
	protected boolean isReady(long now) {
		return false;
	}

	protected void checkMessage(String message) {
		// Server messages containing any of these phrases become the failure reason.
		if (message.indexOf("đạt cấp 30") >= 0 || message.indexOf("dưới cấp độ 30") >= 0 || message.indexOf("thành viên đã nhận nhiệm vụ khác") >= 0 || message.indexOf("thành viên hết lượt nhận nhiệm vụ") >= 0) {
			this.setFailReason(message);
		}

	}

	protected void onNoTarget(boolean changeZone) {
	}

	/**
	 * Follows pendingTask from the current task and returns the first QuestTask, visiting at most
	 * 16 nodes so a cyclic chain still ends.
	 */
	public static QuestTask current() {
		AutoPlayer node = GameConfig.currentTask;
		int depth = 0;

		while (node != null && depth < 16) {
			if (node instanceof QuestTask) {
				return (QuestTask) node;
			}

			node = node.pendingTask;
			++depth;
		}

		return null;
	}

	public static void notifyMessage(String message) {
		QuestTask task = current();
		// Messages are ignored while the task is returning.
		if (task != null && !task.returning && message != null) {
			task.checkMessage(message);
		}
	}

	public static boolean isMenuActive() {
		QuestTask task = current();
		AnimatedUnit focus = Player.local().focus;
		// Active only while the targeted NPC's template matches menuNpcId and before menuDeadline.
		return task != null && focus != null && focus.unitType != null && task.menuNpcId == focus.unitType.id && System.currentTimeMillis() < task.menuDeadline;
	}

	/**
	 * Returns false when no quest menu is active and true otherwise. It selects the first button
	 * whose text matches the label ignoring case; the first choice at NPC 25 moves menuState to 2
	 * so the next menu picks the action label, for example "Hoàn thành" for a submit. No match
	 * stores a failure.
	 */
	public static boolean selectMenuItem(SyncVector menu) {
		QuestTask task = current();
		if (task != null && isMenuActive()) {
			int menuState = task.menuState;
			if (menuState == 0) {
				return true;
			} else {
				String label = menuState == 1 ? task.menuLabel : (task.state == TYPE_ACCEPT ? "Nhận" : (task.state == TYPE_SUBMIT ? "Hoàn thành" : "Đi làm NV"));

				for (int i = 0; i < menu.size(); ++i) {
					MenuButton item = (MenuButton) menu.elementAt(i);
					if (item != null && item.text != null && item.text.equalsIgnoreCase(label)) {
						task.menuState = menuState == 1 && task.menuNpcId == 25 ? 2 : 0;
						NetworkManager.getInstance().selectMenu((byte) 0, task.menuNpcId, i, 0);
						return true;
					}
				}

				task.menuState = 0;
				task.setFailReason(new StringBuffer().append("Menu server không có mục: ").append(label).toString());
				return true;
			}
		} else {
			return false;
		}
	}

	public static void refreshZoneList() {
		QuestTask task = current();
		// Accepts a list only if this task asked for one on the current map; a null zones array
		// counts as zero zones, which keeps requestZoneList from returning true.
		if (task != null && task.zoneListRequested && task.zoneListMap == MapManager.mapId) {
			task.zoneCount = Notifier.getInstance().zones == null ? 0 : Notifier.getInstance().zones.length;
			task.lastScannedMap = MapManager.mapId;
			task.zoneListRequested = false;
			task.zoneListAttempts = 0;
			Notifier.getInstance().closeMenus();
		}
	}

	// Writes the record, then reads it back and compares it byte by byte.
	public static boolean saveAndVerify(String fileName, byte[] expected) {
		SettingsStore.saveSetting(fileName, expected);
		byte[] actual = Storage.load(fileName);
		// A missing record or a length mismatch fails before any byte comparison.
		if (actual != null && actual.length == expected.length) {
			for (int i = 0; i < expected.length; ++i) {
				if (actual[i] != expected[i]) {
					return false;
				}
			}

			return true;
		} else {
			return false;
		}
	}
}
