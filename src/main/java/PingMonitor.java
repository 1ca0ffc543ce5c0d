/*
 * Measures round-trip latency over the GameConnection with ping messages tagged by a token,
 * keeping static state under the class lock. pingIfDue sends a ping at most every 3 seconds.
 * markSent must then receive that same message, which starts the timer, because handleReply
 * ignores replies until it has run. onPacket checks a reply against the exact payload layout and
 * folds the round trip into a running average. latency is that average in milliseconds, -1 when
 * there is none, and -2 after a 10-second timeout.
 */
import java.io.IOException;

public final class PingMonitor {
    public static final int STATE_NONE = -1;
    public static final int STATE_TIMED_OUT = -2;
    public static volatile int latency = -1;

    private static final long MIN_PING_INTERVAL = 3000L;
    private static final long PING_TIMEOUT = 10000L;
    /**
     * Volatile because markSent and onPacket compare it before taking the lock.
     */
    private static volatile Message pendingPing;
    private static String pingToken;
    private static int pingCounter;
    private static long lastPingTime;
    private static long pingSentTime;
    private static long pingReplyBaseTime;
    private static boolean awaitingReply;

    private PingMonitor() {
    }

    public static synchronized void pingIfDue() {
        updateAt(System.currentTimeMillis());
    }

    static synchronized void updateAt(long now) {
        GameConnection connection = GameConnection.getInstance();
        if (!connection.isConnected()) {
            resetAll();
            return;
        }
        if (lastPingTime != 0L && now < lastPingTime) {
            // The clock moved backwards: reset all ping state.
            resetAll();
        }

        // A ping is timed from markSent if that has run, otherwise from sending. After 10 seconds,
        // a marked ping sets -2 and is dropped so a new one can go out. An unmarked ping sets -1
        // and stays pending, which blocks new pings.
        if (pendingPing != null) {
            long base = awaitingReply ? pingReplyBaseTime : pingSentTime;
            long elapsed = now - base;
            if (elapsed < 0) {
                resetAll();
            } else if (elapsed < PING_TIMEOUT) {
                return;
            } else {
                if (awaitingReply) {
                    latency = STATE_TIMED_OUT;
                    resetPending();
                } else {
                    latency = STATE_NONE;
                    return;
                }
            }
        }

        if (lastPingTime != 0L && now - lastPingTime < MIN_PING_INTERVAL) {
            return;
        }

        sendPing(connection, now);
    }

    private static void sendPing(GameConnection connection, long now) {
        Message message = new Message((byte) -30);
        lastPingTime = now;
        // The counter gives each ping its own token, so a late reply to an earlier ping does not
        // match. pendingPing is set before send because markSent only accepts that exact message.
        pingToken = "NSOPing:" + (++pingCounter);
        try {
            message.getOutput().writeByte(-65);
            message.getOutput().writeUTF(pingToken);
            pendingPing = message;
            pingSentTime = now;
            connection.send(message);
        } catch (IOException e) {
            resetPending();
            latency = STATE_NONE;
            System.out.println(new StringBuffer().append("Cannot prepare ping request: ").append(e.toString()).toString());
        } finally {
            message.closeStreams();
        }
    }

    /**
     * The unlocked check skips other messages, and it is repeated under the lock. Only the first
     * mark counts, and it restarts the 3-second spacing from the actual send.
     */
    public static void markSent(Message message) {
        if (message != pendingPing) {
            return;
        }
        synchronized (PingMonitor.class) {
            if (message == pendingPing && !awaitingReply) {
                pingReplyBaseTime = System.currentTimeMillis();
                lastPingTime = pingReplyBaseTime;
                awaitingReply = true;
            }
        }
    }

    public static synchronized void cancelPing(Message message) {
        if (message == pendingPing) {
            resetPending();
            latency = STATE_NONE;
        }
    }

    public static boolean onPacket(byte command, byte[] payload) {
        if (command != -30 || pendingPing == null) {
            return false;
        }
        return handleReply(command, payload, System.currentTimeMillis());
    }

    static synchronized boolean handleReply(byte command, byte[] payload, long now) {
        if (command != -30 || !awaitingReply || !isPingReply(payload)) {
            return false;
        }
        long rtt = now - pingReplyBaseTime;
        resetPending();
        if (rtt < 0) {
            resetAll();
        } else if (rtt >= PING_TIMEOUT) {
            latency = STATE_TIMED_OUT;
        } else {
            // Samples are at least 1 ms, so latency stays positive and the next reply averages
            // instead of replacing it; old 100 with sample 200 gives (300 + 200 + 2) / 4 = 125.
            int sample = rtt < 1 ? 1 : (int) rtt;
            latency = latency > 0 ? (latency * 3 + sample + 2) / 4 : sample;
        }
        return true;
    }

    private static boolean isPingReply(byte[] payload) {
        if (pingToken == null || payload == null) {
            return false;
        }
        int tokenLen = pingToken.length();
        // A reply needs byte -65, then a big-endian length equal to the token's, then the token's
        // characters, then four zero bytes, then one optional unchecked byte. For the 9-character
        // token NSOPing:1 that means 16 or 17 bytes.
        if (payload.length < tokenLen + 7 || payload.length > tokenLen + 8) {
            return false;
        }
        if (payload[0] != -65 || (((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF)) != tokenLen) {
            return false;
        }
        for (int i = 0; i < tokenLen; i++) {
            if (payload[i + 3] != pingToken.charAt(i)) {
                return false;
            }
        }
        for (int i = tokenLen + 3; i < tokenLen + 7; i++) {
            if (payload[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static void resetPending() {
        pendingPing = null;
        pingToken = null;
        pingReplyBaseTime = 0L;
        pingSentTime = 0L;
        awaitingReply = false;
    }

    public static synchronized void resetAll() {
        resetPending();
        latency = STATE_NONE;
        lastPingTime = 0L;
    }
}
