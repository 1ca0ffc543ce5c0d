/**
 * Switches to the given zone. When NPC 13 is present and not of kind 15, it first walks within 22
 * units of it. Otherwise it continues only on maps 99, 103 and 134–137 and only with an item of
 * template 37, or else 35. That item's inventory index goes with the request, and it is -1 when
 * the NPC is used.
 */
public final class TargetSelectTask implements Runnable {
    private final int zone;

    TargetSelectTask(int zone) {
        this.zone = zone;
    }

    public final void run() {
        Player npc = Notifier.findNpc(13);
        int ticketIndex = -1;

        if (npc == null || npc.kind == 15) {
            if (MapManager.mapId != 99 && MapManager.mapId != 103
                    && MapManager.mapId != 134 && MapManager.mapId != 135
                    && MapManager.mapId != 136 && MapManager.mapId != 137) {
                return;
            }

            if ((ticketIndex = Player.findItemIndex(37)) < 0 && (ticketIndex = Player.findItemIndex(35)) < 0) {
                return;
            }
        } else if (Math.abs(npc.x - Player.local().x) > 22
                || Math.abs(npc.y - Player.local().y) > 22) {
            Player.moveTo(npc.x, npc.y);
        }

        AutoPlayer.setZone(zone);
        NetworkManager.getInstance().changeZone(zone, ticketIndex);
        // It blocks until the map sequence advances, then pauses 100 ms more.
        MapManager.waitSeq();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
