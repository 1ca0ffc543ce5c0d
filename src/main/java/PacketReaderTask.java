final class PacketReaderTask implements Runnable {

	final GameConnection manager;
	private final int sessionId;

	public PacketReaderTask(GameConnection manager) {

		this.manager = manager;
		this.sessionId = manager.getGeneration();
	}

	PacketReaderTask(GameConnection manager, int sessionId) {

		this.manager = manager;
		this.sessionId = sessionId;
	}

	public final void run() {

		while (this.manager.connected && this.manager.matchesGeneration(this.sessionId)) {
			try {

				MessageQueue queue = GameConnection.getSendQueue(this.manager);
				Message message;
				synchronized (queue) {

				// Wait until a message may be sent or this session has ended
				while (this.manager.matchesGeneration(this.sessionId) && this.manager.connected && (!this.manager.encrypted || queue.isEmpty())) {
					queue.wait();
				}
					if (!this.manager.matchesGeneration(this.sessionId) || !this.manager.connected) {
						return;
					}

					message = queue.dequeue();
				}
				GameConnection.sendPacket(this.manager, message);
			} catch (InterruptedException e) {

				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {

				e.printStackTrace();
				int generation;
				synchronized (this.manager) {
					if (!this.manager.matchesGeneration(this.sessionId)) {
						return;
					}

					this.manager.closeConnection();

					generation = this.manager.getGeneration();
				}
				if (this.manager.matchesGeneration(generation) && this.manager.listener != null) {

					this.manager.listener.onConnectionLost();
				}
				return;
			}
		}
	}

}
