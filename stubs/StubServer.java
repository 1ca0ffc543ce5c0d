import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * A stand-in for the game server, NOT the game: just enough of a server to run the client's
 * start, account and character jobs on this machine. It listens on 127.0.0.1 (port from the first
 * argument, default 19128), does the -27 key handshake and the XOR framing of GameConnection /
 * MessageReader, answers pings (-30), keeps accounts (guest "-1" and user/password, created on
 * first login) and their characters in memory, sends character data and a small first map, and
 * logs every request it receives in readable form to stdout.
 *
 * Build and run: javac -d /tmp/stub stubs/StubServer.java && java -cp /tmp/stub StubServer 19128
 * With "--busy N" after the port, the first N logins are told to wait (login reply result 2), which
 * starts the client's 31 s retry countdown. The chat line "/drop" closes that client's connection
 * (to try the auto reconnect).
 */
public class StubServer {

    // ---- message type codes: mirror of NetworkManager's constants ----
    static final byte HANDSHAKE = -27;
    static final byte PING = -30;
    static final byte LOGIN = 1;
    static final byte SELECT_CHAR = 2;
    static final byte CREATE_CHAR = 3;
    static final byte CHAR_LIST = 4;
    static final byte CHAR_INFO = 5;
    static final byte MAP_ENTER = 6;
    static final byte SERVER_TEXT = 7;
    static final byte NOTICE = 8;
    static final byte SPAWN_TABLE = 9;
    static final byte ITEM_TEMPLATES = 10;
    static final byte MOVE = 20;
    static final byte ZONE_LIST = 21;
    static final byte CHANGE_ZONE = 22;
    static final byte RETURN_TOWN = 23;
    static final byte CHAT = 24;
    static final byte PARTY_CHAT = 25;
    static final byte OPEN_NPC = 26;
    static final byte SELECT_MENU = 27;
    static final byte NPC_ACTION = 28;
    static final byte COMMAND = 29;
    static final byte SELECT_MONSTER = 30;
    static final byte SELECT_SKILL = 31;
    static final byte USE_SKILL = 32;
    static final byte TARGET_SKILL = 33;
    static final byte ATTACK = 34;
    static final byte DUEL = 35;
    static final byte CHANGE_FLAG = 36;
    static final byte REVIVE = 37;
    static final byte REVIVE_MEMBER = 38;
    static final byte USE_ITEM = 39;
    static final byte DELETE_ITEM = 40;
    static final byte BUY_ITEM = 41;
    static final byte ARENA = 42;
    static final byte SELECT_SLOT = 43;
    static final byte PICKUP = 44;
    static final byte COMBINE = 45;
    static final byte ITEM_INFO = 46;
    static final byte BOX_DEPOSIT = 47;
    static final byte BOX_WITHDRAW = 48;
    static final byte MAIL_LIST = 49;
    static final byte MAIL_READ = 50;
    static final byte MAIL_CLAIM = 51;
    static final byte MAIL_CLAIM_ALL = 52;
    static final byte MAIL_DELETE = 53;
    static final byte MAIL_DELETE_READ = 54;
    static final byte MAIL_DELETE_ALL = 55;
    static final byte RESOURCE = 56;
    static final byte SELECT = 57;
    static final byte ACTION = 58;
    static final byte MINIGAME = 59;
    static final byte PARTY_CREATE = 60;
    static final byte PARTY_INVITE = 61;
    static final byte PARTY_LEAVE = 62;
    static final byte PARTY_JOIN = 63;

    static final int DEFAULT_PORT = 19128;

    // ---- accounts, shared by all connections ----
    static final Hashtable accounts = new Hashtable(); // user -> Account
    static final Hashtable charNames = new Hashtable(); // character name -> Account
    static int guestCounter = 0;
    static int nextCharId = 1000;
    static int nextClient = 1;
    static int busyLogins = 0;
    static final Random random = new Random();

    static class Account {
        String user;
        String pass;
        Vector chars = new Vector(); // of Character
    }

    static class Character {
        int id;
        String name;
        byte gender;
        short look;
        short level = 1;
        int hp = 100;
        int maxHp = 100;
        int mp = 50;
        int maxMp = 50;
        int currency = 0;
        short mapId = 1;
        byte areaId = 0;
        short x = 120;
        short y = 312;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (args.length > 2 && args[1].equals("--busy")) {
            busyLogins = Integer.parseInt(args[2]);
        }
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        log("stand-in game server listening on 127.0.0.1:" + port);
        while (true) {
            final Socket socket = server.accept();
            final int clientNo;
            synchronized (StubServer.class) {
                clientNo = nextClient++;
            }
            new Thread(new Runnable() {
                public void run() {
                    new Session(socket, clientNo).run();
                }
            }).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** One client connection: handshake, then framed XOR messages both ways. */
    static class Session {
        final Socket socket;
        final int clientNo;
        DataInputStream in;
        OutputStream out;
        byte[] key;
        int readPos;
        int writePos;
        boolean encrypted;
        Account account;
        Character character;

        Session(Socket socket, int clientNo) {
            this.socket = socket;
            this.clientNo = clientNo;
        }

        void log(String line) {
            StubServer.log("[client " + clientNo + "] " + line);
        }

        void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                log("connected from " + socket.getRemoteSocketAddress());
                while (true) {
                    readFrame();
                }
            } catch (IOException e) {
                log("closed (" + e + ")");
            } catch (RuntimeException e) {
                log("error: " + e);
                e.printStackTrace(System.out);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        // ---- framing, as GameConnection.writePacket/buildHeader and MessageReader.readMessage ----

        byte readByte() throws IOException {
            byte b = in.readByte();
            if (encrypted) {
                b = (byte) (b ^ key[readPos++]);
                if (readPos >= key.length) {
                    readPos %= key.length;
                }
            }
            return b;
        }

        void readFrame() throws IOException {
            byte type = readByte();
            int length;
            if (encrypted && type == -31) {
                // The client sends the two length bytes of type -31 unencrypted.
                length = in.readUnsignedShort();
            } else {
                length = ((readByte() & 0xff) << 8) | (readByte() & 0xff);
            }
            byte[] payload = new byte[length];
            for (int i = 0; i < length; i++) {
                payload[i] = readByte();
            }
            handle(type, payload);
        }

        byte encryptByte(byte b) {
            byte r = (byte) (b ^ key[writePos++]);
            if (writePos >= key.length) {
                writePos %= key.length;
            }
            return r;
        }

        synchronized void send(byte type, byte[] payload) throws IOException {
            byte[] frame;
            if (payload.length > 0xffff) {
                frame = new byte[6 + payload.length];
                frame[0] = -32;
                frame[1] = type;
                frame[2] = (byte) (payload.length >> 24);
                frame[3] = (byte) (payload.length >> 16);
                frame[4] = (byte) (payload.length >> 8);
                frame[5] = (byte) payload.length;
                System.arraycopy(payload, 0, frame, 6, payload.length);
            } else {
                frame = new byte[3 + payload.length];
                frame[0] = type;
                frame[1] = (byte) (payload.length >> 8);
                frame[2] = (byte) payload.length;
                System.arraycopy(payload, 0, frame, 3, payload.length);
            }
            if (encrypted) {
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = encryptByte(frame[i]);
                }
            }
            out.write(frame);
            out.flush();
        }

        /** Builds a payload; one per outgoing message. */
        static class Out {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream data = new DataOutputStream(bytes);

            byte[] toBytes() {
                return bytes.toByteArray();
            }
        }

        // ---- handshake: plain reply [n][k'0..k'n-1], client key K0=k'0, Ki=k'i^K(i-1) ----

        void handshake() throws IOException {
            int n = 8 + random.nextInt(8);
            byte[] realKey = new byte[n];
            random.nextBytes(realKey);
            byte[] sent = new byte[n];
            sent[0] = realKey[0];
            for (int i = 1; i < n; i++) {
                sent[i] = (byte) (realKey[i] ^ realKey[i - 1]);
            }
            Out o = new Out();
            o.data.writeByte(n);
            o.data.write(sent);
            send(HANDSHAKE, o.toBytes());
            key = realKey;
            readPos = 0;
            writePos = 0;
            encrypted = true;
            log("HANDSHAKE key of " + n + " bytes sent, encryption on");
        }

        // ---- requests ----

        void handle(byte type, byte[] payload) throws IOException {
            DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
            switch (type) {
                case HANDSHAKE:
                    log("HANDSHAKE request");
                    handshake();
                    return;
                case PING: {
                    byte marker = p.readByte();
                    String token = p.readUTF();
                    log("PING " + token);
                    Out o = new Out();
                    o.data.writeByte(marker);
                    o.data.writeUTF(token);
                    o.data.writeInt(0);
                    send(PING, o.toBytes());
                    return;
                }
                case LOGIN:
                    login(p.readUTF(), p.readUTF(), p.readUTF());
                    return;
                case CREATE_CHAR:
                    createCharacter(p.readUTF(), p.readByte(), p.readShort());
                    return;
                case SELECT_CHAR:
                    selectCharacter(p.readUTF());
                    return;
                case MOVE: {
                    short x = p.readShort();
                    short y = p.readShort();
                    log("MOVE x=" + x + " y=" + y);
                    if (character != null) {
                        character.x = x;
                        character.y = y;
                    }
                    return;
                }
                case CHANGE_ZONE: {
                    byte zone = p.readByte();
                    short ticket = p.readShort();
                    log("CHANGE_ZONE zone=" + zone + " ticket=" + ticket);
                    if (character != null) {
                        character.areaId = zone;
                        enterMap();
                    }
                    return;
                }
                case RETURN_TOWN:
                    log("RETURN_TOWN");
                    if (character != null) {
                        character.mapId = 1;
                        enterMap();
                    }
                    return;
                case CHAT:
                case PARTY_CHAT: {
                    String text = p.readUTF();
                    log((type == CHAT ? "CHAT " : "PARTY_CHAT ") + quote(text));
                    if (text.equals("/drop")) {
                        // Test hook: the connection drops, as a lost network would.
                        log("  dropping the connection");
                        socket.close();
                        return;
                    }
                    Out o = new Out();
                    o.data.writeUTF(character != null ? character.name : "?");
                    o.data.writeUTF(text);
                    send(type, o.toBytes());
                    return;
                }
                case ZONE_LIST:
                    log("ZONE_LIST");
                    return;
                case OPEN_NPC:
                    log("OPEN_NPC npc=" + p.readShort());
                    return;
                case SELECT_MENU:
                    log("SELECT_MENU kind=" + p.readByte() + " npc=" + p.readShort() + " menu=" + p.readByte() + " option=" + p.readByte());
                    return;
                case NPC_ACTION:
                    log("NPC_ACTION npc=" + p.readShort() + " option=" + p.readByte() + " extra=" + p.readByte());
                    return;
                case COMMAND:
                    log("COMMAND " + p.readByte() + " " + p.readByte() + " " + p.readByte());
                    return;
                case SELECT_MONSTER:
                    log("SELECT_MONSTER id=" + p.readInt());
                    return;
                case SELECT_SKILL:
                    log("SELECT_SKILL skill=" + p.readShort());
                    return;
                case USE_SKILL:
                    log("USE_SKILL");
                    return;
                case TARGET_SKILL:
                    log("TARGET_SKILL player=" + p.readInt());
                    return;
                case ATTACK: {
                    StringBuffer line = new StringBuffer("ATTACK kind=" + p.readByte() + " monsters=[");
                    int n = p.readUnsignedByte();
                    for (int i = 0; i < n; i++) {
                        line.append(i > 0 ? "," : "").append(p.readInt());
                    }
                    line.append("] players=[");
                    n = p.readUnsignedByte();
                    for (int i = 0; i < n; i++) {
                        line.append(i > 0 ? "," : "").append(p.readInt());
                    }
                    log(line.append("]").toString());
                    return;
                }
                case DUEL:
                    log("DUEL player=" + p.readInt());
                    return;
                case CHANGE_FLAG:
                    log("CHANGE_FLAG flag=" + p.readByte());
                    return;
                case REVIVE:
                    log("REVIVE");
                    return;
                case REVIVE_MEMBER:
                    log("REVIVE_MEMBER member=" + p.readInt());
                    return;
                case USE_ITEM:
                    log("USE_ITEM index=" + p.readShort());
                    return;
                case DELETE_ITEM:
                    log("DELETE_ITEM index=" + p.readShort() + " count=" + p.readShort());
                    return;
                case BUY_ITEM:
                    log("BUY_ITEM shop=" + p.readShort() + " item=" + p.readShort() + " quantity=" + p.readShort());
                    return;
                case ARENA:
                    log("ARENA kind=" + p.readShort() + " text=" + quote(p.readUTF()));
                    return;
                case SELECT_SLOT:
                    log("SELECT_SLOT slot=" + p.readByte());
                    return;
                case PICKUP:
                    log("PICKUP type=" + p.readShort());
                    return;
                case COMBINE: {
                    StringBuffer line = new StringBuffer("COMBINE main=" + p.readShort() + " materials=[");
                    int n = p.readUnsignedByte();
                    for (int i = 0; i < n; i++) {
                        line.append(i > 0 ? "," : "").append(p.readShort());
                    }
                    log(line.append("]").toString());
                    return;
                }
                case ITEM_INFO:
                    log("ITEM_INFO object=" + p.readInt() + " kind=" + p.readByte());
                    return;
                case BOX_DEPOSIT:
                    log("BOX_DEPOSIT index=" + p.readShort());
                    return;
                case BOX_WITHDRAW:
                    log("BOX_WITHDRAW index=" + p.readShort());
                    return;
                case MAIL_LIST:
                    log("MAIL_LIST");
                    return;
                case MAIL_READ:
                    log("MAIL_READ id=" + p.readLong());
                    return;
                case MAIL_CLAIM:
                    log("MAIL_CLAIM id=" + p.readLong());
                    return;
                case MAIL_CLAIM_ALL:
                    log("MAIL_CLAIM_ALL");
                    return;
                case MAIL_DELETE:
                    log("MAIL_DELETE id=" + p.readLong());
                    return;
                case MAIL_DELETE_READ:
                    log("MAIL_DELETE_READ");
                    return;
                case MAIL_DELETE_ALL:
                    log("MAIL_DELETE_ALL");
                    return;
                case RESOURCE:
                    // The stand-in has no art or effect data, so resource requests get no answer.
                    log("RESOURCE kind=" + p.readByte() + " id=" + p.readShort() + " (no data in the stand-in)");
                    return;
                case SELECT:
                    log("SELECT id=" + p.readShort());
                    return;
                case ACTION:
                    log("ACTION kind=" + p.readByte() + " id=" + p.readShort() + " x=" + p.readShort() + " y=" + p.readShort());
                    return;
                case MINIGAME:
                    log("MINIGAME");
                    return;
                case PARTY_CREATE:
                    log("PARTY_CREATE");
                    return;
                case PARTY_INVITE:
                    log("PARTY_INVITE name=" + quote(p.readUTF()));
                    return;
                case PARTY_LEAVE:
                    log("PARTY_LEAVE");
                    return;
                case PARTY_JOIN:
                    log("PARTY_JOIN leader=" + quote(p.readUTF()));
                    return;
                default:
                    log("UNKNOWN type=" + type + " " + payload.length + " bytes: " + hex(payload));
            }
        }

        void login(String user, String pass, String version) throws IOException {
            log("LOGIN user=" + quote(user) + " pass=(" + pass.length() + " chars) version=" + quote(version));
            Account acc;
            synchronized (accounts) {
                if (busyLogins > 0) {
                    busyLogins--;
                    log("  told to wait");
                    Out o = new Out();
                    o.data.writeByte(2);
                    o.data.writeUTF("Máy chủ đang bận, vui lòng thử lại sau 30 giây.");
                    send(LOGIN, o.toBytes());
                    return;
                }
                if (user.equals("-1")) {
                    acc = new Account();
                    acc.user = "tmpusr" + (++guestCounter) + (100 + random.nextInt(900));
                    acc.pass = String.valueOf(100000 + random.nextInt(900000));
                    accounts.put(acc.user, acc);
                    log("  new guest account " + acc.user);
                } else {
                    acc = (Account) accounts.get(user);
                    if (acc == null) {
                        if (user.length() == 0 || pass.length() == 0) {
                            refuse("Bạn đã nhập sai tài khoản hoặc mật khẩu.");
                            return;
                        }
                        acc = new Account();
                        acc.user = user;
                        acc.pass = pass;
                        accounts.put(user, acc);
                        log("  new account " + user);
                    } else if (!acc.pass.equals(pass)) {
                        refuse("Bạn đã nhập sai mật khẩu.");
                        return;
                    }
                }
            }
            account = acc;
            Out o = new Out();
            o.data.writeByte(0);
            o.data.writeUTF(acc.user);
            o.data.writeUTF(acc.pass);
            send(LOGIN, o.toBytes());
            sendItemTemplates();
            sendCharacterList();
        }

        void refuse(String text) throws IOException {
            log("  refused: " + text);
            Out o = new Out();
            o.data.writeByte(1);
            o.data.writeUTF(text);
            send(LOGIN, o.toBytes());
        }

        void sendText(int kind, String text) throws IOException {
            log("  text: " + text);
            Out o = new Out();
            o.data.writeByte(kind);
            o.data.writeUTF(text);
            send(SERVER_TEXT, o.toBytes());
        }

        void sendItemTemplates() throws IOException {
            String[] names = {"Bình máu", "Bình năng lượng", "Kiếm gỗ"};
            Out o = new Out();
            o.data.writeShort(names.length);
            for (int i = 0; i < names.length; i++) {
                o.data.writeShort(i);
                o.data.writeByte(i < 2 ? 16 : 1);
                o.data.writeByte(0);
                o.data.writeUTF(names[i]);
                o.data.writeUTF("");
                o.data.writeByte(1);
                o.data.writeShort(0);
                o.data.writeShort(0);
                o.data.writeBoolean(true);
            }
            send(ITEM_TEMPLATES, o.toBytes());
        }

        void sendCharacterList() throws IOException {
            Out o = new Out();
            synchronized (accounts) {
                o.data.writeByte(account.chars.size());
                for (int i = 0; i < account.chars.size(); i++) {
                    Character c = (Character) account.chars.elementAt(i);
                    o.data.writeUTF(c.name);
                    o.data.writeByte(c.gender);
                    o.data.writeShort(c.look);
                    o.data.writeShort(c.level);
                }
                log("  character list of " + account.user + ": " + account.chars.size());
            }
            send(CHAR_LIST, o.toBytes());
        }

        void createCharacter(String name, byte gender, short look) throws IOException {
            log("CREATE_CHAR name=" + quote(name) + " gender=" + gender + " look=" + look);
            if (account == null) {
                sendText(1, "Chưa đăng nhập.");
                return;
            }
            name = name.trim();
            if (name.length() < 3 || name.length() > 20) {
                sendText(1, "Tên nhân vật phải dài từ 3 đến 20 ký tự.");
                return;
            }
            synchronized (accounts) {
                if (charNames.get(name) != null) {
                    sendText(1, "Tên nhân vật đã có người dùng.");
                    return;
                }
                Character c = new Character();
                c.id = nextCharId++;
                c.name = name;
                c.gender = gender;
                c.look = look;
                account.chars.addElement(c);
                charNames.put(name, account);
            }
            sendCharacterList();
        }

        void selectCharacter(String name) throws IOException {
            log("SELECT_CHAR name=" + quote(name));
            if (account == null) {
                sendText(1, "Chưa đăng nhập.");
                return;
            }
            Character found = null;
            synchronized (accounts) {
                for (int i = 0; i < account.chars.size(); i++) {
                    Character c = (Character) account.chars.elementAt(i);
                    if (c.name.equals(name)) {
                        found = c;
                    }
                }
            }
            if (found == null) {
                sendText(1, "Không có nhân vật này.");
                return;
            }
            character = found;
            Out o = new Out();
            o.data.writeInt(found.id);
            o.data.writeUTF(found.name);
            o.data.writeByte(found.gender);
            o.data.writeShort(found.look);
            o.data.writeShort(found.level);
            o.data.writeInt(found.hp);
            o.data.writeInt(found.maxHp);
            o.data.writeInt(found.mp);
            o.data.writeInt(found.maxMp);
            o.data.writeInt(found.currency);
            send(CHAR_INFO, o.toBytes());
            log("  character data of " + found.name + " (id " + found.id + ")");
            enterMap();
            sendText(0, "Chào mừng " + found.name + " đến với máy chủ thử.");
        }

        /**
         * A small platform map: [ubyte w][ubyte h][w*h tiles]; theme 1 tile 2 is solid ground.
         */
        void enterMap() throws IOException {
            int w = 24;
            int h = 16;
            byte[] template = new byte[2 + w * h];
            template[0] = (byte) w;
            template[1] = (byte) h;
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    byte tile = 0;
                    if (row >= h - 2) {
                        tile = 2;
                    } else if (row == h - 6 && col >= 8 && col < 14) {
                        tile = 2;
                    }
                    template[2 + row * w + col] = tile;
                }
            }
            Out o = new Out();
            o.data.writeShort(character.mapId);
            o.data.writeByte(character.areaId);
            o.data.writeByte(1);
            o.data.writeUTF("Làng thử " + character.mapId);
            o.data.writeShort(character.x);
            o.data.writeShort(character.y);
            o.data.writeShort(template.length);
            o.data.write(template);
            send(MAP_ENTER, o.toBytes());
            log("  map " + character.mapId + " area " + character.areaId + " (" + w + "x" + h + ") sent");
        }
    }

    static String quote(String s) {
        return "\"" + s + "\"";
    }

    static String hex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length && i < 64; i++) {
            int v = data[i] & 0xff;
            sb.append(v < 16 ? "0" : "").append(Integer.toHexString(v)).append(' ');
        }
        return sb.toString().trim();
    }
}
