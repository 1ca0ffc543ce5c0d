/**
 * Sender loop for one connection session: it waits on the connection's send queue until the link
 * is encrypted and a message is queued, then dequeues the message and sends it outside the lock.
 * Every check compares the stored generation with the connection's current one, so a task left
 * over from an earlier session exits rather than sending. When a send fails, the connection is
 * closed under its lock, and the listener is told only if the generation still matches after the
 * close.
 */
final class PacketReaderTask implements Runnable {

	final GameConnection connection;
	private final int generation;

	public PacketReaderTask(GameConnection connection) {

		this.connection = connection;
		// Records the generation that is current at construction, which ties this task to that
		// session.
		this.generation = connection.getGeneration();
	}

	PacketReaderTask(GameConnection connection, int generation) {

		this.connection = connection;
		this.generation = generation;
	}

	public final void run() {

		while (this.connection.connected && this.connection.matchesGeneration(this.generation)) {
			try {

				MessageQueue queue = GameConnection.getSendQueue(this.connection);
				Message message;
				synchronized (queue) {

				// Wait until a message may be sent or this session has ended
				while (this.connection.matchesGeneration(this.generation) && this.connection.connected && (!this.connection.encrypted || queue.isEmpty())) {
					queue.wait();
				}
					if (!this.connection.matchesGeneration(this.generation) || !this.connection.connected) {
						return;
					}

					message = queue.dequeue();
				}
				GameConnection.sendPacket(this.connection, message);
			} catch (InterruptedException e) {

				// Sets the interrupt flag again before leaving, so code further up can still see
				// the interruption.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {

				e.printStackTrace();
				int newGeneration;
				synchronized (this.connection) {
					// If another session has already replaced this one, the failure is left alone
					// and the newer connection is not closed.
					if (!this.connection.matchesGeneration(this.generation)) {
						return;
					}

					this.connection.closeConnection();

					newGeneration = this.connection.getGeneration();
				}
				if (this.connection.matchesGeneration(newGeneration) && this.connection.listener != null) {

					this.connection.listener.onConnectionLost();
				}
				return;
			}
		}
	}

}
