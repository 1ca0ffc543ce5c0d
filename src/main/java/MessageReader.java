/*
 * Runs on its own thread, reading framed packets for one connection generation, decrypting them
 * once the connection is encrypted, and handing each to the connection's listener until the
 * generation changes or the stream fails. A frame is a type byte, a 2-byte length and the payload.
 * The handshake packet installs the cipher key and wakes the send queue. Steps that touch shared
 * connection state lock the connection and recheck the generation first, so a reader of a replaced
 * connection stops without affecting the new one.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class MessageReader implements Runnable {

	private final GameConnection connection;
	/**
	 * Generation at construction; once the connection moves to another generation, this reader
	 * stops.
	 */
	private final int connectionId;
	private final DataInputStream input;

	MessageReader(GameConnection connection) {
		this.connection = connection;
		this.connectionId = connection.getGeneration();
		this.input = connection.inStream;
	}

	public void run() {
		try {
			while (connection.matchesGeneration(connectionId) && connection.isConnected()) {
				Message message = readMessage();
				// null means PingMonitor consumed the packet.
				if (message == null) {
					continue;
				}
				// Rechecked after the blocking read, since the connection may have been replaced
				// meanwhile.
				if (!connection.matchesGeneration(connectionId)) {
					return;
				}
				if (message.type == -27) {
					handleHandshake(message);
					continue;
				}
				if (connection.listener != null) {
					try {
						// Listener exceptions are printed and swallowed so the loop keeps reading.
						connection.listener.onMessage(message);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			if (connection.matchesGeneration(connectionId)) {
				System.out.println((new StringBuffer()).append("Mất kết nối: ").append(e.toString()).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when the loop ends or an exception is caught; the early return above skips it.
		notifyClosed();
	}

	private Message readMessage() throws IOException {
		byte type = readDecryptedByte();
		int length;
		// Type -32 marks a long frame: the real type follows, then a 4-byte length instead of 2.
		if (type == -32) {
			type = readDecryptedByte();
			byte high = input.readByte();
			byte midHigh = input.readByte();
			byte midLow = input.readByte();
			byte low = input.readByte();
			synchronized (connection) {
				if (!connection.matchesGeneration(connectionId)) {
					throw new IOException("Obsolete connection");
				}
				if (connection.encrypted) {
					high = GameConnection.decryptByte(connection, high);
					midHigh = GameConnection.decryptByte(connection, midHigh);
					midLow = GameConnection.decryptByte(connection, midLow);
					low = GameConnection.decryptByte(connection, low);
				}
				// Big-endian: bytes 0, 1, 2, 3 give 66051. A set top bit makes this negative,
				// which is rejected below; the 2-byte form tops out at 65535.
				length = (high & 0xff) << 24 | (midHigh & 0xff) << 16 | (midLow & 0xff) << 8 | low & 0xff;
			}
		} else {
			byte high = input.readByte();
			byte low = input.readByte();
			synchronized (connection) {
				if (!connection.matchesGeneration(connectionId)) {
					throw new IOException("Obsolete connection");
				}
				if (connection.encrypted) {
					high = GameConnection.decryptByte(connection, high);
					low = GameConnection.decryptByte(connection, low);
				}
				length = (high & 0xff) << 8 | low & 0xff;
			}
		}
		if (length < 0) {
			throw new IOException("Invalid message length");
		}
		byte[] payload = readPayload(length);
		synchronized (connection) {
			if (!connection.matchesGeneration(connectionId)) {
				throw new IOException("Obsolete connection");
			}
			connection.bytesReceived += length + 5;
			if (connection.encrypted) {
				for (int index = 0; index < payload.length; index++) {
					payload[index] = GameConnection.decryptByte(connection, payload[index]);
				}
			}
		}
		if (PingMonitor.onPacket(type, payload)) {
			return null;
		}
		return new Message(type, payload, connectionId);
	}

	/**
	 * Reads exactly length bytes. Up to 8192 are read in one go; larger payloads come in 8192-byte
	 * pieces, so 20000 arrives as 8192, 8192 and 3616, and memory grows as bytes arrive rather
	 * than from the declared length. Length 0 returns an empty array.
	 */
	private byte[] readPayload(int length) throws IOException {
		byte[] chunk = new byte[Math.min(length, 8192)];
		if (chunk.length == length) {
			input.readFully(chunk);
			return chunk;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int count = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, count);
			out.write(chunk, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/**
	 * Reads one byte, then checks the generation and decrypts it under the connection's lock.
	 */
	private byte readDecryptedByte() throws IOException {
		byte value = input.readByte();
		synchronized (connection) {
			if (!connection.matchesGeneration(connectionId)) {
				throw new IOException("Obsolete connection");
			}
			if (connection.encrypted) {
				value = GameConnection.decryptByte(connection, value);
			}
			return value;
		}
	}

	/**
	 * Only a reader of the current, still-connected generation resets the connection, so the close
	 * is reported once. More than 500 ms since lastActivity counts as a timeout. The listener is
	 * called outside the lock and only if no newer generation took over after the reset.
	 */
	private void notifyClosed() {
		boolean timedOut;
		int generation;
		synchronized (connection) {
			if (!connection.matchesGeneration(connectionId) || !connection.connected) {
				return;
			}
			timedOut = System.currentTimeMillis() - connection.lastActivity > 500L;
			GameConnection.resetConnection(connection);
			generation = connection.getGeneration();
		}
		if (connection.matchesGeneration(generation) && connection.listener != null) {
			if (timedOut) {
				connection.listener.onTimeout();
			} else {
				connection.listener.onClosed();
			}
		}
	}

	/**
	 * Reads a key of 1 to 127 bytes and turns it into a running XOR, each byte XORed with the
	 * already-changed one before it: 1, 2, 4 becomes 1, 3, 7. Key and encrypted flag are set
	 * together under the lock, then threads waiting on the send queue are woken and
	 * ReconnectManager.onLoginReady is called for this generation.
	 */
	private void handleHandshake(Message message) throws IOException {
		int keyLength = message.getInput().readUnsignedByte();
		if (keyLength == 0 || keyLength > 127) {
			throw new IOException("Invalid handshake key");
		}
		byte[] key = new byte[keyLength];
		message.getInput().readFully(key);
		for (int index = 1; index < key.length; index++) {
			key[index] ^= key[index - 1];
		}
		synchronized (connection) {
			if (!connection.matchesGeneration(connectionId)) {
				return;
			}
			connection.cipherKey = key;
			connection.encrypted = true;
		}
		GameConnection.getSendQueue(connection).wakeWaiters();
		ReconnectManager.onLoginReady(connection, connectionId);
	}
}
