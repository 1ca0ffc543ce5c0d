public final class TargetSelectTask implements Runnable {
    private final int slotIndex;

    TargetSelectTask(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public final void run() {
        Player target = Notifier.findNpc(13);
        int slot = -1;

        if (target == null || target.kind == 15) {
            if (MapManager.mapId != 99 && MapManager.mapId != 103
                    && MapManager.mapId != 134 && MapManager.mapId != 135
                    && MapManager.mapId != 136 && MapManager.mapId != 137) {
                return;
            }

            if ((slot = Player.findItemIndex(37)) < 0 && (slot = Player.findItemIndex(35)) < 0) {
                return;
            }
        } else if (Math.abs(target.x - Player.local().x) > 22
                || Math.abs(target.y - Player.local().y) > 22) {
            Player.moveTo(target.x, target.y);
        }

        AutoPlayer.setZone(slotIndex);
        NetworkManager.getInstance().changeZone(slotIndex, slot);
        MapManager.waitSeq();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
