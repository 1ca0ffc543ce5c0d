import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A character on the map: the local player, other players and (through AnimatedUnit) NPCs. The
 * statics hold the local player, its bag helpers, the auto-play settings and the part table used
 * to draw every character.
 */
public class Player {
    // ---- the local player ----
    private static Player localPlayer;

    // ---- runtime flags ----
    public static boolean loggedIn;
    public static boolean changingMap;
    public static boolean forcePause;
    public static boolean needRefresh;
    public static boolean isFrozen;
    public static boolean isBlocked;

    // ---- auto settings (saved in the "V7ProSetting" record by encodeSettings) ----
    // hunt: monster types
    public static boolean attackNormal = true;
    public static boolean attackElite = true;
    public static boolean attackBoss = true;
    public static boolean huntTatl;
    // hunt: remap options ("Auto ReMap" is autoReturn, below)
    public static boolean autoReconnect;
    // hunt: other options
    public static boolean killOnEmptyMap;
    /** "Chuyển map hết quái": the hunt changes zone when its zone has no monsters left. */
    public static boolean changeMapWhenEmpty;
    public static boolean partyAttack;
    public static boolean avoidPk;
    public static boolean autoRevive;
    // pickup filters
    public static boolean pickNothing;
    public static boolean pickAll = true;
    public static boolean pickYen = true;
    public static boolean pickStone = true;
    public static boolean pickEquipment = true;
    public static boolean pickPotion = true;
    public static boolean pickQuestItem = true;
    public static boolean pickEventItem = true;
    public static boolean pickSkillBook = true;
    public static int minPotionLevel = 1;
    public static int minStoneLevel = 1;
    public static int minEquipmentLevel = 1;
    // buffs, heal and revive
    public static boolean autoBuff = true;
    public static boolean autoTransform;
    public static boolean allowBuff31;
    public static boolean healOnlyWhenLow = true;
    public static boolean useHpPotion;
    public static int healPercent = 50;
    public static int lowHpPercent = 50;
    public static boolean partyRevive;
    // movement and targets
    public static boolean pickupDisabled;
    public static boolean vipGoBack;
    public static boolean chaseSpecial;
    public static boolean autoReturn;
    public static boolean autoReturnWhenFull;
    public static boolean waitForParty = true;
    public static boolean allowMap138;
    public static boolean allowMap162;
    public static boolean autoBuyToken;
    public static boolean autoBuyLegendToken;

    /**
     * [frame][part 0..2][image index in the part set, dx, dy]. Parts are drawn in order 0, 1, 2
     * at (x + dx, y - dy); frames 0-1 stand, 2-5 walk, 6 is down.
     */
    public static int[][][] partOffsets = {
        {{0, -2, 40}, {0, -1, 26}, {0, 0, 12}},
        {{0, -2, 39}, {0, -1, 25}, {0, 0, 12}},
        {{1, -3, 41}, {0, -1, 27}, {0, 0, 12}},
        {{0, -2, 41}, {1, -1, 27}, {0, 0, 13}},
        {{1, -1, 41}, {0, -1, 27}, {0, 0, 12}},
        {{0, -2, 41}, {1, -1, 27}, {0, 0, 13}},
        {{1, -14, 4}, {1, -2, 8}, {1, 12, 10}}
    };

    private static final int[] LINK_COLORS = {0xAAB7FC, 0xFCB7AA, 0xB7FCAA, 0xFCF0AA, 0xE0AAFC, 0xAAFCF0, 0xFCFCFD};

    // bag lookups by template id: id -> Integer slot, checked before use
    private static Hashtable slotCache = new Hashtable();

    // ---- identity ----
    public int id;
    public String name = "";
    public String clanName;
    public int gender;
    /** Look (hair) chosen at character creation. */
    public int look;

    // ---- position and look ----
    public int x;
    public int y;
    public int renderX;
    public int renderY;
    public int width = 24;
    public int height = 48;
    public int direction = 1;
    public int frame;
    public int headPart;
    public int bodyPart = 1;
    public int legPart = 2;
    private int lastX;
    private int lastY;
    private int animTick;

    // ---- numbers ----
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int level;
    public long experience;
    public int currency;
    public int hostility;
    public int rank;
    public int faction;
    public int partyId;
    public int allyId;
    public int jobType;
    public int actionCode;
    public int questStep;
    public int questProgress;

    // ---- state ----
    /** 5 and 14 are dead, 15 is hidden. */
    public int state;
    /** 0 normal, 15 hidden. */
    public int status;
    /** 15 is never drawn. */
    public int kind;
    public boolean alwaysShown;
    public boolean hidden;
    public boolean busy;
    public boolean loaded;
    public boolean active;
    public boolean isMainChar;
    public boolean pendingMapAction;
    public boolean ready;
    public boolean isGuard;
    public boolean isPet;
    public boolean autoAttack;
    public boolean attackQueued;

    // ---- targets ----
    public Monster target;
    public Player nearestTarget;
    public MovingUnit pickupTarget;
    public AnimatedUnit focus;
    public Rect primaryTarget;
    public Rect secondaryTarget;
    public AimHelper aim;
    public Player selectedObject;
    /** The targets of the last attack sent, for the hit links drawn from this character. */
    public ObjectEntry[] pendingTargets;

    // ---- skills and effects ----
    /** TimedItem skills; buffs are those with template.category 2. */
    public Vector skills = new Vector();
    public Vector otherSkills = new Vector();
    /** SpriteFrame effects running on this character. */
    public Vector effects = new Vector();
    public TimedItem activeSkill;
    public TimedItem lastSkill;
    public TimedItem selectedSkill;
    public Object[] skillSlots;
    public EffectFrames effect;
    /** -1 means no effect is drawn. */
    public int effectFrame = -1;
    /** The SkillEffect layers of the buffs on this character (BUFF). */
    public ItemPanel layers = new ItemPanel();
    public Object mount;

    // ---- items ----
    public Item2[] equipment;
    /** The bag, indexed by slot; null slots are free. */
    public Item2[] items;
    public Item2[] boxItems;
    public Object[] slots;
    /** Quest entries by type (0 daily quest, 1 beast quest). */
    public ActionInfo[] quests;

    // ---- quest and route ----
    public QuestProgress quest;
    public WalkPath path;

    // ---- links ----
    public Monster pet;
    public SpeechBubble speechBubble;

    public Player() {
    }

    // ======== local player ========

    /** The local player, or null before a character is in the game. */
    public static Player local() {
        return localPlayer;
    }

    public static void setLocal(Player player) {
        localPlayer = player;
        // Cached slots belong to the previous player's bag, so they are dropped whenever the local
        // player is replaced.
        slotCache.clear();
    }

    // ======== bag helpers (local player) ========

    /** The first bag item of this template id, or null. */
    public static Item2 findItem(int templateId) {
        int index = findItemIndex(templateId);
        return index < 0 ? null : localPlayer.items[index];
    }

    /** The bag slot of the first item of this template id, or -1. */
    public static int findItemIndex(int templateId) {
        Player me = localPlayer;
        if (me == null || me.items == null) {
            return -1;
        }
        // A cached slot is reused only while it is inside the bag and still holds this template. A
        // moved or used item drops the entry, and the scan below runs again.
        Integer cached = (Integer) slotCache.get(new Integer(templateId));
        if (cached != null) {
            int slot = cached.intValue();
            if (slot < me.items.length && isTemplate(me.items[slot], templateId)) {
                return slot;
            }
            slotCache.remove(new Integer(templateId));
        }
        for (int i = 0; i < me.items.length; i++) {
            if (isTemplate(me.items[i], templateId)) {
                // Only found slots are cached. A template that is absent is scanned for on every
                // call.
                slotCache.put(new Integer(templateId), new Integer(i));
                return i;
            }
        }
        return -1;
    }

    private static boolean isTemplate(Item2 item, int templateId) {
        return item != null && item.template != null && item.template.id == templateId;
    }

    /** The total quantity of this template id in the bag (an item without a count counts 1). */
    public static int countItem(int templateId) {
        Player me = localPlayer;
        int count = 0;
        if (me == null || me.items == null) {
            return 0;
        }
        for (int i = 0; i < me.items.length; i++) {
            if (isTemplate(me.items[i], templateId)) {
                // A quantity of 0 or less counts as one item. For example, stacks of 5 and 0 give
                // a count of 6.
                count += me.items[i].quantity > 0 ? me.items[i].quantity : 1;
            }
        }
        return count;
    }

    /** Every bag item of this template id, in slot order. */
    public static SyncVector getItemsById(int templateId) {
        SyncVector found = new SyncVector();
        Player me = localPlayer;
        if (me == null || me.items == null) {
            return found;
        }
        for (int i = 0; i < me.items.length; i++) {
            if (isTemplate(me.items[i], templateId)) {
                found.addElement(me.items[i]);
            }
        }
        return found;
    }

    /** True when a stackable item of this template type is already in the bag. */
    public static boolean hasStack(int type) {
        Player me = localPlayer;
        if (me == null || me.items == null) {
            return false;
        }
        for (int i = 0; i < me.items.length; i++) {
            Item2 item = me.items[i];
            // The template must be set and stackable; the bag slot does not matter.
            if (item != null && item.template != null && item.template.stackable && item.template.type == type) {
                return true;
            }
        }
        return false;
    }

    /** The number of empty bag slots; 0 when there is no bag. */
    public static int freeSlots() {
        Player me = localPlayer;
        int free = 0;
        if (me == null || me.items == null) {
            return 0;
        }
        for (int i = 0; i < me.items.length; i++) {
            if (me.items[i] == null) {
                ++free;
            }
        }
        return free;
    }

    /** The local player's quest entry of this type, or null. */
    public static ActionInfo getQuest(int type) {
        Player me = localPlayer;
        // An out-of-range type gives null rather than an exception, so callers only need a null
        // check.
        if (me == null || me.quests == null || type < 0 || type >= me.quests.length) {
            return null;
        }
        return me.quests[type];
    }

    /** Drops the cached bag lookups. */
    public static void clearCache() {
        slotCache.clear();
    }

    /**
     * The auto settings as the "V7ProSetting" record: version 1, the 11 hunt flags, the 10 pickup
     * flags, the 3 minimum levels, then the buff, heal and movement settings. Null on failure.
     */
    public static byte[] encodeSettings() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Version byte. loadSettings rejects any other value, so a change of layout needs a
            // new version there too.
            out.writeByte(1);
            // The layout is 10 hunt flags, then 9 pickup flags plus pickupDisabled, 3 ints, 5 buff
            // flags, 2 ints and 10 movement flags: 56 bytes in all. A new setting must be added at
            // the same position in loadSettings.
            out.writeBoolean(attackNormal);
            out.writeBoolean(attackElite);
            out.writeBoolean(attackBoss);
            out.writeBoolean(huntTatl);
            out.writeBoolean(autoReconnect);
            out.writeBoolean(killOnEmptyMap);
            out.writeBoolean(changeMapWhenEmpty);
            out.writeBoolean(partyAttack);
            out.writeBoolean(avoidPk);
            out.writeBoolean(autoRevive);
            out.writeBoolean(pickNothing);
            out.writeBoolean(pickAll);
            out.writeBoolean(pickYen);
            out.writeBoolean(pickStone);
            out.writeBoolean(pickEquipment);
            out.writeBoolean(pickPotion);
            out.writeBoolean(pickQuestItem);
            out.writeBoolean(pickEventItem);
            out.writeBoolean(pickSkillBook);
            out.writeBoolean(pickupDisabled);
            out.writeInt(minPotionLevel);
            out.writeInt(minStoneLevel);
            out.writeInt(minEquipmentLevel);
            out.writeBoolean(autoBuff);
            out.writeBoolean(autoTransform);
            out.writeBoolean(allowBuff31);
            out.writeBoolean(healOnlyWhenLow);
            out.writeBoolean(useHpPotion);
            out.writeInt(healPercent);
            out.writeInt(lowHpPercent);
            out.writeBoolean(partyRevive);
            out.writeBoolean(vipGoBack);
            out.writeBoolean(chaseSpecial);
            out.writeBoolean(autoReturn);
            out.writeBoolean(autoReturnWhenFull);
            out.writeBoolean(waitForParty);
            out.writeBoolean(allowMap138);
            out.writeBoolean(allowMap162);
            out.writeBoolean(autoBuyToken);
            out.writeBoolean(autoBuyLegendToken);
            out.close();
            return buffer.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream does not fail on write, so null here only covers the checked
            // exception DataOutputStream declares.
            return null;
        }
    }

    /**
     * Reads the "V7ProSetting" record back in encodeSettings' order. A missing or short record
     * leaves the settings it does not hold.
     */
    public static void loadSettings() {
        byte[] data = Storage.load("V7ProSetting");
        if (data == null) {
            return;
        }
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            // Another version leaves every setting unchanged.
            if (in.readByte() != 1) {
                return;
            }
            // Fields are applied one by one. A short record stops at the first missing field with
            // an EOFException, and the fields already read keep their new values.
            attackNormal = in.readBoolean();
            attackElite = in.readBoolean();
            attackBoss = in.readBoolean();
            huntTatl = in.readBoolean();
            autoReconnect = in.readBoolean();
            killOnEmptyMap = in.readBoolean();
            changeMapWhenEmpty = in.readBoolean();
            partyAttack = in.readBoolean();
            avoidPk = in.readBoolean();
            autoRevive = in.readBoolean();
            pickNothing = in.readBoolean();
            pickAll = in.readBoolean();
            pickYen = in.readBoolean();
            pickStone = in.readBoolean();
            pickEquipment = in.readBoolean();
            pickPotion = in.readBoolean();
            pickQuestItem = in.readBoolean();
            pickEventItem = in.readBoolean();
            pickSkillBook = in.readBoolean();
            pickupDisabled = in.readBoolean();
            minPotionLevel = in.readInt();
            minStoneLevel = in.readInt();
            minEquipmentLevel = in.readInt();
            autoBuff = in.readBoolean();
            autoTransform = in.readBoolean();
            allowBuff31 = in.readBoolean();
            healOnlyWhenLow = in.readBoolean();
            useHpPotion = in.readBoolean();
            healPercent = in.readInt();
            lowHpPercent = in.readInt();
            partyRevive = in.readBoolean();
            vipGoBack = in.readBoolean();
            chaseSpecial = in.readBoolean();
            autoReturn = in.readBoolean();
            autoReturnWhenFull = in.readBoolean();
            waitForParty = in.readBoolean();
            allowMap138 = in.readBoolean();
            allowMap162 = in.readBoolean();
            autoBuyToken = in.readBoolean();
            autoBuyLegendToken = in.readBoolean();
        } catch (IOException ex) {
        }
    }

    // ======== movement (local player; the walk is client side, the server gets the position) ========

    /**
     * Walks the local player to (x, y), clamped to the map, and sends the new position. Returns
     * true when the player now stands on that point.
     */
    public static boolean moveTo(int x, int y) {
        Player me = localPlayer;
        if (!moveToDirect(x, y)) {
            return false;
        }
        NetworkManager.getInstance().sendPosition();
        // This compares against the requested point, not the clamped one. A point off the map
        // returns false even though the clamped position was applied and sent.
        return me.x == x && me.y == y;
    }

    /** Places the local player at (x, y), clamped to the map, without telling the server. */
    public static boolean moveToDirect(int x, int y) {
        Player me = localPlayer;
        if (me == null || me.isDead() || isFrozen) {
            return false;
        }
        // Clamping happens only once the map size is known. Before that, any coordinate is
        // accepted as is. With a width of 480, x = -10 becomes 0 and x = 600 becomes 480.
        if (MapManager.mapPixelWidth > 0) {
            x = Math.max(0, Math.min(x, MapManager.mapPixelWidth));
            y = Math.max(0, Math.min(y, MapManager.mapPixelHeight));
        }
        // Facing changes only on a horizontal move; a purely vertical move keeps the old
        // direction.
        if (x != me.x) {
            me.direction = x > me.x ? 1 : -1;
        }
        me.x = x;
        me.y = y;
        return true;
    }

    /**
     * Moves only when the point differs from the current one and is not blocked. Returns true
     * when a move was sent.
     */
    public static boolean tryMoveTo(int x, int y) {
        Player me = localPlayer;
        // The blocked check uses the unclamped point. Standing on the point already sends nothing.
        if (me == null || me.x == x && me.y == y || MapManager.isBlocked(x, y)) {
            return false;
        }
        moveTo(x, y);
        return me.x == x && me.y == y;
    }

    /** Walks to (x, y) unless it is blocked; true when the player got there. */
    public static boolean canReach(int x, int y) {
        if (localPlayer == null || MapManager.isBlocked(x, y)) {
            return false;
        }
        // Unlike tryMoveTo, this sends the position even when the player already stands there.
        return moveTo(x, y);
    }

    // ======== state ========

    public boolean isDead() {
        // hp at or below 0 counts as dead whatever the state is.
        return hp <= 0 || state == 5 || state == 14;
    }

    /** True when the character stands inside the camera view (with a part-width margin). */
    public boolean isInView() {
        // The margin is one width on each side and one height below, with none above. For example,
        // with width 24, cameraX 100 and viewWidth 240, x may range from 76 to 364.
        int left = Notifier.cameraX - width;
        int top = Notifier.cameraY;
        return x >= left && x <= left + Notifier.viewWidth + 2 * width
                && y >= top && y <= top + Notifier.viewHeight + height;
    }

    /** In view, not hidden and not in the hidden state. */
    public boolean isVisible() {
        return !hidden && state != 15 && status != 15 && isInView();
    }

    public int halfWidth() {
        return width / 2;
    }

    public int halfHeight() {
        return height / 2;
    }

    /** The color of this character's attack links, by job. */
    public int linkColor() {
        // A jobType outside the table uses the first color.
        return LINK_COLORS[jobType >= 0 && jobType < LINK_COLORS.length ? jobType : 0];
    }

    /** The aim marker is done: drop it and its targets. */
    public void endAim() {
        aim = null;
        primaryTarget = null;
        secondaryTarget = null;
    }

    /** Takes up the attack that was queued while aiming. */
    public void resumeAttack() {
        attackQueued = false;
        autoAttack = true;
    }

    /**
     * Starts effect animation e at the given frame; a null e stops the effect.
     */
    public void setEffect(EffectFrames e, int startFrame) {
        effect = e;
        effectFrame = e == null ? -1 : startFrame;
    }

    /**
     * Casts a skill. A skill still cooling down, without enough mana, or cast while dead is
     * refused and its startTime stays unchanged; that is how callers see a refusal.
     */
    public void useSkill(TimedItem skill) {
        // Mana is compared with baseDelay.
        if (skill == null || skill.template == null || isDead() || skill.isActive() || mp < skill.baseDelay) {
            return;
        }
        // The skill is selected before the use message is sent. startTime is set only after both,
        // and only for accepted casts.
        NetworkManager.getInstance().selectSkill(skill.template.id);
        NetworkManager.getInstance().sendUseSkill();
        skill.startTime = System.currentTimeMillis();
        skill.flashing = true;
        // With hideEffects set, the cast still goes out and only the overlay is skipped.
        if (!GameConfig.hideEffects) {
            setEffect(Notifier.effectFor(skill.template.id), 0);
        }
    }

    /**
     * A projectile hit: damage comes off hp and manaDamage off mp. At 0 hp the character goes to
     * the dead state 5.
     */
    public void receiveHit(int damage, int manaDamage, boolean playerOwned, int spriteId) {
        // A dead character ignores further hits, so its dead state is not overwritten.
        if (isDead()) {
            return;
        }
        // Both values floor at 0. For example, hp 30 with damage 50 gives 0, and the state becomes
        // 5.
        hp = Math.max(0, hp - damage);
        mp = Math.max(0, mp - manaDamage);
        if (hp == 0) {
            state = 5;
        }
    }

    // ======== drawing ========

    /**
     * Picks the frame: standing frames 0-1 alternate slowly, walking frames 2-5 run while the
     * position changes, and a dead character lies in frame 6.
     */
    public void updateState() {
        ++animTick;
        if (isDead()) {
            frame = 6;
        } else if (x != lastX || y != lastY) {
            // This is (animTick / 2) % 4. Ticks 0 to 7 give frames 2, 2, 3, 3, 4, 4, 5, 5, so each
            // walk frame shows for two ticks. Standing frames swap every 8 ticks.
            frame = 2 + animTick / 2 % 4;
        } else {
            frame = animTick / 8 % 2;
        }
        // The position is stored after the frame is chosen, so the next call can detect movement.
        lastX = x;
        lastY = y;
        layers.updateItems((byte) 0, state);
    }

    /**
     * Draws the buff layers' bottom, the three parts of the current frame (mirrored unless
     * direction is 1), the effect overlay, the buff layers' top and the name. Missing part sets or
     * images are skipped.
     */
    public void draw(Graphics2 g) {
        if (!isVisible() || kind == 15) {
            return;
        }
        // The modulo keeps any frame value inside the 7 rows of the table.
        int[][] offsets = partOffsets[frame % partOffsets.length];
        int[] partSets = {headPart, bodyPart, legPart};
        layers.paintItems(g, x, y, 0);
        for (int i = 0; i < 3; i++) {
            // A part-set index outside Notifier.slots, or an empty entry, skips only that part, so
            // the other parts still draw.
            if (Notifier.slots == null || partSets[i] < 0 || partSets[i] >= Notifier.slots.length || Notifier.slots[partSets[i]] == null) {
                continue;
            }
            SlotCell[] parts = Notifier.slots[partSets[i]].parts;
            if (parts == null || offsets[i][0] >= parts.length || parts[offsets[i][0]] == null) {
                continue;
            }
            SlotCell cell = parts[offsets[i][0]];
            if (direction == 1) {
                Draw.drawSprite(g, cell.imageId, x + offsets[i][1] + cell.offsetX, y - offsets[i][2] + cell.offsetY, 0, 0);
            } else {
                // When mirrored, both the table dx and the cell's offsetX change sign around x; dy
                // is unchanged.
                Draw.drawSprite(g, cell.imageId, x - offsets[i][1] - cell.offsetX, y - offsets[i][2] + cell.offsetY, 2, 24);
            }
        }
        if (effectFrame >= 0 && effect != null && effect.frames != null && effectFrame < effect.frames.length) {
            SlotCell cell = effect.frames[effectFrame];
            if (cell != null) {
                Draw.drawSprite(g, cell.imageId, x + cell.offsetX, y + cell.offsetY, 0, 3);
            }
            // The effect advances on even frame counts only, so each image shows for two frames,
            // and it loops back to 0 after the last.
            if (Config.frameCount % 2 == 0 && ++effectFrame >= effect.frames.length) {
                effectFrame = 0;
            }
        }
        layers.paintItemsIfVisible(g, x, y, 0);
        if (name != null) {
            // The name sits 3 pixels plus one base-font line above the top. With height 48 and a
            // 12-pixel font, that is y - 63.
            Font2.nameFont.drawString(g, name, x, y - height - 3 - Font2.baseFont.getHeight(), 2, Font2.nameStyle);
        }
    }
}
