/**
 * Waits 20 seconds and then, if the same connection attempt is still in progress, closes the
 * connection and reports the loss to the listener. The generation, the thread and the connecting
 * flag are checked under the session lock. An interrupted sleep restores the interrupt flag and
 * exits.
 */
final class TimeoutRunnable implements Runnable {
    private final GameConnection session;
    private final Thread expectedThread;
    private final int expectedGeneration;

    TimeoutRunnable(GameConnection connection, Thread thread, int generation) {
        session = connection;
        expectedThread = thread;
        expectedGeneration = generation;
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
            if (!session.matchesGeneration(expectedGeneration)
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
