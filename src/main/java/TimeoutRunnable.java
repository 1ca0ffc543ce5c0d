final class TimeoutRunnable implements Runnable {
    private final GameConnection session;
    private final Thread expectedThread;
    private final int expectedId;

    TimeoutRunnable(GameConnection game2Session, Thread thread, int id) {
        session = game2Session;
        expectedThread = thread;
        expectedId = id;
    }

    public final void run() {
        try {
            Thread.sleep(20000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        int generation;
        synchronized (session) {
            if (!session.matchesGeneration(expectedId)
                || session.connectThread != expectedThread
                || !session.connecting)
                return;

            session.closeConnection();
            generation = session.getGeneration();
        }

        if (session.matchesGeneration(generation) && session.listener != null)
            session.listener.onConnectionLost();
    }
}
