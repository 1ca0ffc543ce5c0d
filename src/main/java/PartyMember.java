/**
 * Holds one party entry and links it to a Player. The first constructor, given an id, sets actor
 * to the local player or to a Notifier lookup. The second builds a listing entry with level and
 * role but no id or actor. Both map class types 0 to 6 to an icon id and leave iconId at 0 for any
 * other type.
 */
public final class PartyMember {
    public int memberId;
    public String name;
    public int level;
    public short iconId;
    public int role;
    public Player actor;
    public boolean online;

    public PartyMember(int id, byte classType, String playerName, boolean isOnline) {
        memberId = id;
        online = isOnline;
        switch (classType) {
            case 0: iconId = 647; break;
            case 1: iconId = 1182; break;
            case 2: iconId = 1181; break;
            case 3: iconId = 643; break;
            case 4: iconId = 645; break;
            case 5: iconId = 676; break;
            case 6: iconId = 1119; break;
        }
        name = playerName;
        if (id == Player.local().id) {
            actor = Player.local();
        } else {
            actor = Notifier.findPlayer(id);
        }
    }

    public PartyMember(byte classType, int lvl, String playerName, int roleId) {
        switch (classType) {
            case 0: iconId = 647; break;
            case 1: iconId = 1182; break;
            case 2: iconId = 1181; break;
            case 3: iconId = 643; break;
            case 4: iconId = 645; break;
            case 5: iconId = 676; break;
            case 6: iconId = 1119; break;
        }
        name = playerName;
        level = lvl;
        role = roleId;
    }

    /**
     * Re-resolves every member's actor by id through findPlayer, leaving the local player's entry
     * unchanged.
     */
    public static void refreshAllMembers() {
        for (int i = 0; i < Notifier.partyMembers.size(); i++) {
            PartyMember pm = (PartyMember) Notifier.partyMembers.elementAt(i);
            if (pm.memberId != Player.local().id) {
                pm.actor = Notifier.findPlayer(pm.memberId);
            }
        }
    }

    /**
     * Clears the actor of only the first entry with that id, then stops.
     */
    public static void clearMember(int id) {
        for (int i = 0; i < Notifier.partyMembers.size(); i++) {
            PartyMember pm = (PartyMember) Notifier.partyMembers.elementAt(i);
            if (pm.memberId == id) {
                pm.actor = null;
                return;
            }
        }
    }
}
