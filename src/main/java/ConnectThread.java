/*
 * Opens the socket for a GameConnection on a background thread, guarded by a generation number
 * taken at construction so that a superseded attempt quietly stops. Under the session lock it
 * marks the session connected and starts a timeout watcher. It then opens the socket and streams
 * outside the lock, installs them and starts two reader threads. Next it stops the watcher and
 * sends a handshake message of type -27 carrying the generation. On failure it closes the socket
 * and tears the session down only if this thread still owns the current generation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class ConnectThread implements Runnable {
	private final String url;
	private final GameConnection session;
	private final int generation;

	ConnectThread(GameConnection session, String url) {
		this.session = session;
		this.url = url;
		// Captured once; every later step compares it with the session's current generation.
		this.generation = session.getGeneration();
	}

	public final void run() {
		Thread timeout;
		synchronized (session) {
			if (!session.matchesGeneration(generation)) {
				return;
			}
			session.connected = true;
			timeout = new Thread(new TimeoutRunnable(session, Thread.currentThread(), generation));
			timeout.start();
		}
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		SocketConnection socket = null;
		try {
			// Opened outside the lock so a slow connect doesn't block other users of the session.
			socket = (SocketConnection) Connector.open(url);
			DataOutputStream out = socket.openDataOutputStream();
			DataInputStream in = socket.openDataInputStream();
			synchronized (session) {
				// Checked again because the generation can change while Connector.open blocks; a
				// stale socket is closed rather than installed.
				if (!session.matchesGeneration(generation)) {
					socket.close();
					return;
				}
				session.socketConn = socket;
				GameConnection.setOutputStream(session, out);
				session.inStream = in;
				Thread readerThread = new Thread(new PacketReaderTask(session, generation));
				readerThread.setPriority(Thread.NORM_PRIORITY);
				readerThread.start();
				session.readThread = new Thread(new MessageReader(session));
				session.readThread.setPriority(Thread.NORM_PRIORITY);
				session.readThread.start();
				session.lastActivity = System.currentTimeMillis();
				session.connecting = false;
			}
			// The socket is ready, so the timeout watcher is stopped before the handshake goes
			// out.
			timeout.interrupt();
			Message handshake = new Message((byte) -27);
			handshake.connectionId = generation;
			GameConnection.sendPacket(session, handshake);
			return;
		} catch (Exception ex) {
			timeout.interrupt();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ioException) {
					System.out.println(new StringBuffer().append("Kh\u00f4ng \u0111\u00f3ng \u0111\u01b0\u1ee3c k\u1ebft n\u1ed1i l\u1ed7i: ").append(ioException.toString()).toString());
				}
			}
			int errorGeneration = -1;
			synchronized (session) {
				// Only the session's own connect thread, still on the current generation, may
				// disconnect; otherwise a newer attempt owns the session.
				if (!session.matchesGeneration(generation) || session.connectThread != Thread.currentThread()) {
					return;
				}
				session.disconnect();
				errorGeneration = session.getGeneration();
			}
			// The generation is read after disconnect, so the listener is told only if nothing
			// changed it between leaving the lock and this check.
			if (session.matchesGeneration(errorGeneration) && session.listener != null) {
				session.listener.onDisconnect();
			}
		}
	}
}
