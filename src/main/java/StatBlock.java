/**
 * Plain holder for five integer stats, with no behavior of its own.
 */
public final class StatBlock {
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int speed;
}
