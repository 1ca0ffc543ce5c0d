/**
 * One monster (or a player's pet) as sent by the server. Its template (Monster.templates, by
 * kind) gives the name and the base hp that tiers are graded against.
 */
public final class Monster {
    /** Monster templates by kind; label is the name, dataSize the base max hp. */
    public static SpriteDef[] templates = new SpriteDef[0];

    public int id;
    /** Template id (202 and 89 are special). */
    public int kind;
    public int hp;
    public int maxHp;
    public int level;
    public int rank;
    public int bossLevel;
    public int x;
    public int y;
    /** Home point: where it was spawned. */
    public int mapX;
    public int mapY;
    /** 0 and 1 are dead; 8 is special for kind 202; 5 for a pet. */
    public int state;
    /** 0 normal, 1 and 2 graded by hp, 3 beast. */
    public short tier;
    public boolean active = true;
    public boolean flagged;
    public boolean flagR;
    public boolean flagS;
    public boolean flagT;
    public boolean isBoss;
    public boolean isSpecial;

    /**
     * Arguments follow the MONSTER_ADD layout in order. id and kind arrive as shorts and widen to
     * int. A hidden monster starts inactive.
     */
    public Monster(short id, boolean flagged, boolean flagR, boolean flagS, boolean flagT, boolean isBoss, short kind, int level, int hp, int maxHp, int bossLevel, short x, short y, byte state, byte tier, boolean isSpecial, boolean hidden) {
        this.id = id;
        this.flagged = flagged;
        this.flagR = flagR;
        this.flagS = flagS;
        this.flagT = flagT;
        this.isBoss = isBoss;
        this.kind = kind;
        this.level = level;
        this.hp = hp;
        this.maxHp = maxHp;
        this.bossLevel = bossLevel;
        this.x = x;
        this.y = y;
        // The home point starts as the spawn position given here.
        this.mapX = x;
        this.mapY = y;
        this.state = state;
        this.tier = tier;
        this.isSpecial = isSpecial;
        // drawMonster skips inactive monsters, so a hidden one is in the list but not drawn.
        this.active = !hidden;
    }

    /** The template of this kind, or null when templates are not loaded that far. */
    public final SpriteDef spriteDef() {
        // A kind can arrive before MONSTER_TEMPLATES has filled the table that far. Because kind
        // comes from a short, it can also be negative.
        return kind >= 0 && kind < templates.length ? templates[kind] : null;
    }
}
