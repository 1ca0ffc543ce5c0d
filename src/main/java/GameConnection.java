/*
 * Manages one socket session through a shared static instance. connect builds a socket URI and,
 * when idle, bumps the generation counter, clears the send queue and hands a ConnectThread to
 * ConnectionStarter. send queues Messages whose connectionId matches the current generation, and
 * writePacket writes each one as a header plus payload, XORing the bytes with a rolling cipherKey
 * once encrypted is set. closeConnection bumps the generation again and closes the socket and
 * streams, so packets tagged with an older generation are dropped.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class GameConnection {
    protected static GameConnection instance;
    public        boolean            active          = false;
    private       DataOutputStream   outStream;
    private       Object             writeLock;
    public        DataInputStream    inStream;
    public        ImageDecoder       listener;
    public        SocketConnection   socketConn;
    public volatile boolean connected;
    public volatile boolean connecting;
    private final PacketReaderTask sender;
    public        Thread connectThread;
    public        Thread readThread;
    public        int  bytesSent;
    public        int  bytesReceived;
    volatile      boolean encrypted;
    public        byte[]  cipherKey;
    private       byte    readKeyPos;
    private       byte    writeKeyPos;
    long       lastActivity;
    public static String  host;
    public static int     port;
    public static byte    gameMode;
    public static boolean paused;
    private static Object    waitLock;
    private final MessageQueue       sendQueue;
    /**
     * Incremented by every connect that starts and by every closeConnection; Messages carry it as
     * connectionId, and a mismatch marks them as belonging to an earlier session.
     */
    public  volatile int                  generation;

    final int getGeneration() {
        return generation;
    }

    final boolean matchesGeneration(int g) {
        return generation == g;
    }

    public static GameConnection getInstance() {
        return instance;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isReady() {
        return connected && !connecting && encrypted;
    }

    public final void setListener(ImageDecoder listener) {
        this.listener = listener;
    }

    static {
        instance = new GameConnection();
        instance.setListener(new ImageDecoder());
        waitLock = new Object();
    }

    public GameConnection() {
        cipherKey = null;
        writeLock = new Object();
        sender = new PacketReaderTask(this);
        sendQueue = new MessageQueue();
    }

    public final synchronized void connect(String host, int port) {
        // The URI is built on every call but is only used when no session is connected or
        // connecting; the Config flags append either a wifi interface option or a device-side
        // option.
        String uri = new String(new char[]{'s', 'o', 'c', 'k', 'e', 't', ':', '/', '/'}) + host + new String(new char[]{':'}) + port;
        if (Config.useConnectionOptions) {
            if (!Config.useDeviceSide) {
                uri += new String(new char[]{';', 'i', 'n', 't', 'e', 'r', 'f', 'a', 'c', 'e', '=', 'w', 'i', 'f', 'i'});
            } else {
                uri += new String(new char[]{';', 'd', 'e', 'v', 'i', 'c', 'e', 's', 'i', 'd', 'e', '=', 't', 'r', 'u', 'e'});
            }
        }
        if (!connected && !connecting) {
            // A new generation makes any packet still queued or mid-write for the previous session
            // fail matchesGeneration.
            ++generation;
            sendQueue.clear();
            PingMonitor.resetAll();
            connecting = true;
            encrypted = false;
            socketConn = null;
            GameConnection.host = host;
            GameConnection.port = port;
            gameMode = GameMidlet.gameMode;
            connectThread = new Thread(new ConnectThread(this, uri));
            ConnectionStarter.startConnectionThread();
        }
    }

    public final void send(Message packet) {
        synchronized (sendQueue) {
            // Null packets, packets from another generation and packets sent while neither
            // connected nor connecting are dropped without error.
            if (packet != null && matchesGeneration(packet.connectionId)) {
                if (connected || connecting) {
                    sendQueue.enqueue(packet);
                }
            }
        }
    }

    private void writePacket(Message packet) throws IOException {
        DataOutputStream stream;
        Object writeLock;
        // Snapshot the stream and its lock together so both belong to the same connection even if
        // setOutputStream runs meanwhile.
        synchronized (this) {
            stream = outStream;
            writeLock = this.writeLock;
        }
        synchronized (writeLock) {
            byte[] data = packet.toByteArray();
            byte[] key;
            synchronized (this) {
                // Skip packets from an older connection or after the stream was replaced
                if (!matchesGeneration(packet.connectionId) || !connected || stream == null) {
                    return;
                }
                if (outStream != stream) {
                    return;
                }
                // The header is built, and so encrypted, before the payload, which keeps the write
                // key position in the same order as the bytes go on the wire.
                key = buildHeader(packet.type, data.length);
                if (encrypted) {
                    for (int i = 0; i < data.length; ++i) {
                        data[i] = encryptByte(data[i]);
                    }
                }
            }
            // Marked before writing so that a failed write can be undone with cancelPing below
            // before the exception propagates.
            PingMonitor.markSent(packet);
            try {
                stream.write(key);
                stream.write(data);
                stream.flush();
                synchronized (this) {
                    if (matchesGeneration(packet.connectionId)) {
                        bytesSent += 5 + data.length;
                    }
                }
            } catch (IOException e) {
                PingMonitor.cancelPing(packet);
                throw e;
            }
        }
    }

    private byte[] buildHeader(byte type, int size) {
        // The size is stored big-endian in two bytes, so it must fit in 16 bits; for example, size
        // 300 gives bytes 1 and 44.
        byte[] header = {type, (byte) (size >> 8), (byte) size};
        if (encrypted) {
            header[0] = this.encryptByte(header[0]);
            // For type -31 only the type byte is XORed, so the write key advances by one instead
            // of three for that header.
            if (type != -31) {
                header[1] = this.encryptByte(header[1]);
                header[2] = this.encryptByte(header[2]);
            }
        }
        return header;
    }

    // XOR with the rolling key position used for outgoing bytes
    private byte encryptByte(byte data) {
        byte result = (byte) ((cipherKey[writeKeyPos++] & 0xFF) ^ (data & 0xFF));
        // Example: with a 4-byte key and writeKeyPos 3, key byte 3 is used, and the position
        // becomes 4 and then wraps to 0.
        if (writeKeyPos >= cipherKey.length) {
            writeKeyPos %= cipherKey.length;
        }
        return result;
    }

    public final void disconnect() {
        GameConfig.reset();
        closeConnection();
    }

    public synchronized void closeConnection() {
        // Bumping the generation first makes in-flight writes and queued packets stale; clearing
        // cipherKey and both key positions makes the next session start its cipher from the
        // beginning.
        ++generation;
        connected = false;
        connecting = false;
        encrypted = false;
        PingMonitor.resetAll();
        sendQueue.clear();
        cipherKey = null;
        writeKeyPos = readKeyPos = 0;
        // The fields are cleared while this lock is held, so writePacket's snapshot afterwards
        // sees null and returns instead of using a stream about to close.
        Connection socket = socketConn;
        DataOutputStream outputStream = outStream;
        DataInputStream inputStream = inStream;
        socketConn = null;
        outStream = null;
        inStream = null;
        readThread = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            System.out.println("Không đóng được socket cũ: " + e.toString());
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            System.out.println("Không đóng được luồng gửi cũ: " + e.toString());
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            System.out.println("Không đóng được luồng nhận cũ: " + e.toString());
        }
    }

    public final void startReconnect() {
        ReconnectManager.start(this);
    }

    public static void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * Waits up to ms milliseconds or until notifyWaiters is called; as with Object.wait, 0 means
     * wait until notified, and an interruption just ends the wait early.
     */
    static void waitFor(long ms) {
        synchronized (waitLock) {
            try {
                waitLock.wait(ms);
            } catch (Exception e) {
                // Ignore interruption
            }
        }
    }

    /**
     * A new stream always comes with a fresh writeLock, so writers queued on the old lock find
     * outStream changed and return.
     */
    static void setOutputStream(GameConnection connection, DataOutputStream stream) {
        synchronized (connection) {
            connection.outStream = stream;
            connection.writeLock = new Object();
        }
    }

    static PacketReaderTask getSender(GameConnection connection) {
        return connection.sender;
    }

    static void sendPacket(GameConnection connection, Message packet) throws IOException {
        connection.writePacket(packet);
    }

    static MessageQueue getSendQueue(GameConnection connection) {
        return connection.sendQueue;
    }

    static void resetConnection(GameConnection connection) {
        connection.closeConnection();
    }

    // XOR with the rolling key position used for incoming bytes
    static byte decryptByte(GameConnection connection, byte data) {
        // Same XOR as encryptByte, but with readKeyPos, so the read and write positions advance
        // independently.
        byte result = (byte) ((connection.cipherKey[connection.readKeyPos++] & 0xFF) ^ (data & 0xFF));
        if (connection.readKeyPos >= connection.cipherKey.length) {
            connection.readKeyPos %= connection.cipherKey.length;
        }
        return result;
    }
}
