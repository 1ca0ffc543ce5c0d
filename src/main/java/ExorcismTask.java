/**
 * Answers six rounds of a choice mini-game, one each second, by reading the screen's grid. A cell
 * counts as set when its top byte is non-zero. Round i picks 2 if grid[120 + 10i] is set.
 * Otherwise it counts the ten row cells 10i..10i+9 against the ten column cells 10i, 10i+60, ...,
 * 10i+540. More column hits picks 1, and a tie or more row hits picks 0. The grid must hold at
 * least 591 entries.
 */
public final class ExorcismTask implements Runnable {
    private Notifier screen;

    ExorcismTask(Notifier screen) {
        this.screen = screen;
    }

    public final void run() {
        SpeechBubble.show("Diệt ma", 1000, Player.local());

        for (int i = 0; i < 6; i++) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int choice;
            if (screen.grid[120 + i * 10] >>> 24 != 0) {
                choice = 2;
            } else {
                int columnHits = 0;
                int rowHits = 0;
                int j;
                for (j = 0; j < 10; j++) {
                    if (screen.grid[i * 10 + j] >>> 24 != 0) {
                        rowHits++;
                    }
                }
                for (j = 0; j < 10; j++) {
                    if (screen.grid[i * 10 + 60 * j] >>> 24 != 0) {
                        columnHits++;
                    }
                }
                if (rowHits < columnHits) {
                    choice = 1;
                } else {
                    choice = 0;
                }
            }

            SpeechBubble.show(new StringBuffer().append("Diệt ma: ").append(screen.labels[choice]).toString(), 1000, Player.local());
            Notifier.applyChoice(screen, (byte) choice);
        }
    }
}
