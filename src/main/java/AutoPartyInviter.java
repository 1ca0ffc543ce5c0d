/**
 * Drives automatic party forming from a throttled tick. With partyRole 1 the client follows a
 * named leader: it requests to join, or leaves a party whose first entry is someone else. With any
 * other role it creates a party and, while it is the first entry and the party has under six
 * members, invites one configured name per tick in round-robin order. nextTime and nextIndex are
 * shared state guarded by the class lock that tick and reset take.
 */
public final class AutoPartyInviter {
    private static long nextTime;
    private static int nextIndex;

    private AutoPartyInviter() {}

    public static synchronized void reset() {
        nextTime = 0L;
        nextIndex = 0;
    }

    public static boolean isAutoInviteActive() {
        // Active only with auto party on, role 1 and a non-empty leader name.
        return GameConfig.autoPartyEnabled && GameConfig.partyRole == 1 && GameConfig.leaderName != null && GameConfig.leaderName.length() > 0;
    }

    public static void checkFirstMember() {
        if (Notifier.partyMembers.isEmpty()) {
            return;
        }

        PartyMember firstMember = (PartyMember) Notifier.partyMembers.firstElement();
        if (isAutoInviteActive()) {
            // Leaves a party whose first entry is not the configured leader. When auto invite is
            // inactive, the first entry's name becomes the leader name instead.
            if (!GameConfig.leaderName.equals(firstMember.name)) {
                NetworkManager.getInstance().leaveParty();
            }
        } else {
            GameConfig.leaderName = firstMember.name;
        }
    }

    public static synchronized void tick(long currentTime) {
        Player player = Player.local();
        // Any failed precondition returns before nextTime moves, so a blocked tick is retried on
        // the next call.
        if (!GameConfig.autoPartyEnabled || currentTime < nextTime
                || !(Config.currentScreen instanceof Notifier)
                || player == null
                || player.busy
                || !player.ready
                || GameConfig.currentTask != null
                || !GameConnection.getInstance().isConnected()) {
            return;
        }

        // At most one action every 5000 ms: a tick at 10000 that passes the checks blocks further
        // actions until 15000.
        nextTime = currentTime + 5000L;
        if (GameConfig.partyRole == 1) {
            if (isAutoInviteActive()) {
                if (Notifier.partyMembers.isEmpty()) {
                    NetworkManager.getInstance().requestJoin(GameConfig.leaderName);
                } else if (!GameConfig.leaderName.equals(((PartyMember) Notifier.partyMembers.firstElement()).name)) {
                    NetworkManager.getInstance().leaveParty();
                }
            }
            return;
        }

        if (Notifier.partyMembers.isEmpty()) {
            NetworkManager.getInstance().createParty();
            return;
        }

        // Only the first entry of the list sends invites, and only while the party has fewer than
        // six members.
        if (((PartyMember) Notifier.partyMembers.firstElement()).memberId != player.id || Notifier.partyMembers.size() >= 6) {
            return;
        }

        // The local player, as first entry, records itself as leader.
        GameConfig.leaderName = player.name;
        for (int i = 0; GameConfig.inviteNames != null && i < GameConfig.inviteNames.size(); i++) {
            // Increments before reading: with three names and nextIndex 0, successive ticks try 1,
            // 2, 0. The loop checks each name at most once, skips self and current members, and
            // sends at most one invite.
            nextIndex = (nextIndex + 1) % GameConfig.inviteNames.size();
            String candidateName = (String) GameConfig.inviteNames.elementAt(nextIndex);
            if (!player.name.equals(candidateName) && !isMemberName(candidateName)) {
                NetworkManager.getInstance().invite(candidateName);
                return;
            }
        }
    }

    private static boolean isMemberName(String name) {
        for (int i = 0; i < Notifier.partyMembers.size(); i++) {
            PartyMember member = (PartyMember) Notifier.partyMembers.elementAt(i);
            if (member != null && name.equals(member.name)) {
                return true;
            }
        }
        return false;
    }
}
