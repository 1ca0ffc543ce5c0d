/**
 * Decides which players are drawn and draws them. Each frame renderActors copies the shared player
 * list and a party-member snapshot into reusable static arrays, marks each copied player hidden or
 * visible, draws visible ones up to the configured limit, then clears the copy. The shared
 * Notifier lists are read only while holding their locks, and drawing works on the copies, so no
 * list lock is held during draw calls. isTargetable and getRenderState judge a single player
 * against the live party list instead. isRenderable filters other screen objects when safe mode is
 * on.
 */
public final class ActorRenderer {
    public static final int STATE_HIDDEN = 0;
    public static final int STATE_VISIBLE = 2;

    /**
     * Parallel to actorStates: entry i's state is actorStates[i]. Only the first actorCount
     * entries are valid, and both arrays are reallocated together.
     */
    private static Player[] actorSnapshot = new Player[32];
    private static byte[] actorStates = new byte[32];
    private static int actorCount;
    /**
     * Party snapshot kept as parallel arrays of ids and players, with the first memberCount
     * entries valid; snapshotMembers rebuilds it.
     */
    private static int[] memberIds = new int[6];
    private static Player[] memberActors = new Player[6];
    private static int memberCount;

    private ActorRenderer() {
    }

    public static boolean isSafeMode() {
        return GameConfig.safeMode;
    }

    public static boolean isTargetable(Player actor) {
        if (actor == null) {
            return false;
        }
        // True for the local player, for alwaysShown players, for everyone when partyOnly is off,
        // and otherwise only for party members.
        return actor == Player.local()
                || actor.alwaysShown
                || !GameConfig.partyOnly
                || isInParty(actor);
    }

    private static boolean isInParty(Player actor) {
        // Scans the live party list under its lock. A member matches by Player reference or by id,
        // so a member whose actor is not yet resolved still counts.
        synchronized (Notifier.partyMembers) {
            for (int i = 0; i < Notifier.partyMembers.size(); i++) {
                PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
                if (member != null && (member.actor == actor || member.memberId == actor.id)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void snapshotMembers() {
        synchronized (Notifier.partyMembers) {
            int size = Notifier.partyMembers.size();
            // The arrays grow to exactly the party size and never shrink.
            if (size > memberIds.length) {
                memberIds = new int[size];
                memberActors = new Player[size];
            }
            for (int i = 0; i < size; i++) {
                PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
                // A null entry gets Integer.MIN_VALUE and no actor, so it matches only a player
                // whose id is that value.
                memberIds[i] = member == null ? Integer.MIN_VALUE : member.memberId;
                memberActors[i] = member == null ? null : member.actor;
            }
            // Clears actor references left over from a larger previous party so they are not kept
            // alive.
            for (int i = size; i < memberCount; i++) {
                memberActors[i] = null;
            }
            memberCount = size;
        }
    }

    private static boolean isMemberSnapshot(Player actor) {
        for (int i = 0; i < memberCount; i++) {
            if (memberActors[i] == actor || memberIds[i] == actor.id) {
                return true;
            }
        }
        return false;
    }

    public static void snapshotActors() {
        // Drops the previous frame's references before the arrays are refilled.
        for (int i = 0; i < actorCount; i++) {
            actorSnapshot[i] = null;
        }

        // Called before the players lock is taken, not inside it, so the two locks are never held
        // together here.
        snapshotMembers();
        synchronized (Notifier.players) {
            actorCount = Notifier.players.size();
            if (actorCount > actorSnapshot.length) {
                // Grows to at least double: 40 players with capacity 32 gives 64. copyInto needs
                // room for the whole list.
                int capacity = Math.max(actorCount, actorSnapshot.length * 2);
                actorSnapshot = new Player[capacity];
                actorStates = new byte[capacity];
            }
            Notifier.players.copyInto(actorSnapshot);
        }

        Player self = Player.local();
        for (int i = 0; i < actorCount; i++) {
            Player actor = actorSnapshot[i];
            // Hidden when null, the local player, alwaysShown, outside the party in partyOnly
            // mode, or not in view, hidden or in status 15. renderActors draws only the rest.
            actorStates[i] = actor == null
                    || actor == self
                    || actor.alwaysShown
                    || GameConfig.partyOnly && !isMemberSnapshot(actor)
                    || !(actor.isInView() && !actor.hidden && actor.status != 15)
                    ? (byte) STATE_HIDDEN : (byte) STATE_VISIBLE;
        }
    }

    public static int getRenderState(Player actor) {
        if (!isTargetable(actor)) {
            return STATE_HIDDEN;
        }
        // The local player and alwaysShown players count as visible without the view check.
        if (actor == Player.local() || actor.alwaysShown) {
            return STATE_VISIBLE;
        }
        return actor.isInView() && !actor.hidden && actor.status != 15
                ? STATE_VISIBLE : STATE_HIDDEN;
    }

    public static void renderActors(Graphics2 g) {
        snapshotActors();
        try {
            int drawn = 0;
            // The limit is read on every pass. Actors are taken in list order, so with a limit of
            // 10 only the first 10 visible ones are drawn.
            for (int i = 0; i < actorCount && drawn < GameConfig.getPlayerRenderLimit(); i++) {
                Player actor = actorSnapshot[i];
                if (actorStates[i] == STATE_VISIBLE) {
                    actor.draw(g);
                    drawn++;
                }
            }
        } finally {
            // Runs even if a draw throws, so no player reference outlives the frame and actorCount
            // is back to zero.
            for (int i = 0; i < actorCount; i++) {
                actorSnapshot[i] = null;
            }
            actorCount = 0;
        }
    }

    public static boolean isRenderable(Screen screen) {
        // With safe mode off every screen is rendered. With it on only these types are, and a
        // VisualEffect only when isSpecialEffect is true, because && binds before ||.
        return !GameConfig.safeMode
                || screen instanceof Projectile2
                || screen instanceof Ripple
                || screen instanceof SpeechBubble
                || screen instanceof VisualEffect
                && ((VisualEffect) screen).isSpecialEffect();
    }
}
