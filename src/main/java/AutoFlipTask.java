/*
 * Runs a mini-game request loop, only on map 72. Outside it, it shows a message and stops. On the
 * map it selects one NPC option, then repeatedly sends the mini-game message, ticks the screen and
 * sleeps sleepMillis. The static fields are shared by every instance.
 */
import java.util.Random;

public class AutoFlipTask implements Runnable {
    public static long sleepMillis = 1L;
    public final int repeatCount;


    public static int pendingA;
    public static int pendingB;
    public static int pendingC;
    public static boolean flagA;
    public static boolean flagB;
    public static Random random = new Random();

    AutoFlipTask(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public final void run() {
        int i = 0;
        if (MapManager.mapId != 72) {
            Notifier.showMessage("Vui lòng về trường Okaza để Auto Lật Hình");
            return;
        }
        Notifier.selectNpcOption(30, 0, 0);
        // i is checked after it is incremented, so the loop sends repeatCount + 1 times. With
        // repeatCount 2 it sends at i = 1, 2 and 3; with 0 it still sends once.
        do {
            i++;
            NetworkManager.getInstance().sendMiniGame();
            Config.screen.tickFrame();
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (i <= repeatCount);
    }
}
