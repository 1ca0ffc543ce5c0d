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
 * logs every request it receives in readable form to stdout. Each character also has a bag and a
 * box; the maps are linked as the client's MapManager.mapLinks (LINKS, one exit per link); the
 * flip-card game (NPC 30 on map 72), the exorcism board and the action spot keep their state.
 * Chat lines go to everyone in their channel (map and area, world, party); the other player "Lan"
 * greets each character privately and answers private lines. Each character has a mail box of four
 * letters, two with gifts; claiming puts the gifts in the bag (the bag is sent again). NPC 25
 * gives the daily quest (DAILY_LIMIT a day) and the beast quest (one free run a day, one more for
 * each pass, item 268, used; in a party the leader takes it for all), both hunted on map 3; NPC 26
 * sells the pass in shop 15 (shop 14 has potions); NPC 9 gives the main quest chain step by step.
 * Entering the game shows a banner; a kill gives KILL_EXPERIENCE (the level table comes with the
 * part table) and KILL_MONEY; the purse is sent whenever it changes (kills, quest rewards, buys at
 * their price); casts, hits back and buffs are sent so their effects show (with blank frames).
 *
 * Build and run: javac -d /tmp/stub stubs/StubServer.java && java -cp /tmp/stub StubServer 19128
 * With "--busy N" after the port, the first N logins are told to wait (login reply result 2), which
 * starts the client's 31 s retry countdown. The chat line "/drop" closes that client's connection
 * (to try the auto reconnect); "/down N" stops the whole server for N seconds, keeping its accounts.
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
    static final byte PART_TABLE = 11;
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
    static final byte PARTY_LIST = 64;
    static final byte PLAYER_ADD = 65;
    static final byte PLAYER_MOVE = 66;
    static final byte PLAYER_REMOVE = 67;
    static final byte UNIT_TYPES = 68;
    static final byte NPC_LIST = 69;
    static final byte MONSTER_ADD = 70;
    static final byte MONSTER_MOVE = 71;
    static final byte MONSTER_HP = 72;
    static final byte ITEM_ADD = 73;
    static final byte NPC_MENU = 75;
    static final byte MONSTER_TEMPLATES = 76;
    static final byte WORLD_CHAT = 80;
    static final byte PRIVATE_CHAT = 81;
    static final byte INBOX = 82;
    static final byte BAG = 83;
    static final byte HP = 90;
    static final byte EXPERIENCE = 91;
    static final byte CURRENCY = 92;
    static final byte QUEST = 100;
    static final byte QUEST_CHAIN = 101;
    static final byte SHOP = 102;
    static final byte MAP_EXITS = 103;
    static final byte BOX = 110;
    static final byte EXORCISM = 111;
    static final byte SKILLS = 120;
    static final byte BUFF = 121;
    static final byte SKILL_USED = 122;

    static final int DEFAULT_PORT = 19128;

    // quests (NPC 25): both are hunted on map 3; the daily one asks DAILY_REQUIRED normal
    // monsters, the beast one a single tier-3 beast (in zones 0, 5, 10, ...); DAILY_LIMIT daily
    // quests a day
    static final short QUEST_MAP = 3;
    static final short DAILY_MONSTER = 1;
    static final short BEAST_MONSTER = 2;
    static final short DAILY_REQUIRED = 2;
    static final int DAILY_LIMIT = 5;

    // ---- accounts, shared by all connections ----
    static final Hashtable accounts = new Hashtable(); // user -> Account
    static final Hashtable charNames = new Hashtable(); // character name -> Account
    static int guestCounter = 0;
    static int nextCharId = 1000;
    static int nextClient = 1;
    static int busyLogins = 0;
    static final Random random = new Random();
    /** The sessions with a character in the game: the members of the chat channels. */
    static final Vector sessions = new Vector();
    /** The stand-in's other player: greets each character privately and answers private lines. */
    static final String OTHER_PLAYER = "Lan";
    static long nextMailId = 1;

    // ---- party, skills on party members, the arena ----
    /** Every character is a healer (job 6): an attack, heal 47, buffs 51 and 52, revive 49, a ranged attack 3 (for the skill slots). */
    static final byte JOB = 6;
    static final byte[] SKILL_IDS = {1, 47, 51, 52, 49, 3};
    static final byte[] SKILL_CATEGORIES = {1, 2, 2, 2, 4, 1};
    static final String[] SKILL_NAMES = {"Chém", "Hồi máu", "Tăng công", "Tăng thủ", "Hồi sinh", "Bắn"};
    static final int[] SKILL_COOLDOWNS = {1000, 3000, 5000, 5000, 5000, 3000};
    /** The effect group of each skill, within the client's effect table (0 to 19); a buff's is that of the effect it puts on. */
    static final short[] SKILL_EFFECTS = {1, 8, 19, 18, 17, 1};
    /** An arena match: about a minute of countdown, then the fight. */
    static final int MATCH_SECONDS = 90;
    /** The other player's body: it joins parties, takes damage in one, dies, is revived, fights in the arena. */
    static final Body OTHER = new Body(900, OTHER_PLAYER);
    static final Hashtable parties = new Hashtable(); // character name -> Party
    static Thread damageThread;

    static class Body {
        final int id;
        final String name;
        int hp = 100;
        int maxHp = 100;
        short mapId = 1;
        short x = 200;
        short y = 312;

        Body(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A party: character names (sessions or the other player), the leader first. */
    static class Party {
        final Vector names = new Vector();

        String leader() {
            return (String) names.firstElement();
        }

        synchronized void join(String name) {
            names.addElement(name);
            parties.put(name, this);
            if (name.equals(OTHER_PLAYER)) {
                startDamage();
            }
        }

        synchronized void leave(String name) {
            names.removeElement(name);
            parties.remove(name);
            // A party of the other player alone ends.
            if (names.size() == 1 && names.contains(OTHER_PLAYER)) {
                parties.remove(OTHER_PLAYER);
                names.removeAllElements();
            }
        }

        void sendList() throws IOException {
            for (int i = 0; i < names.size(); i++) {
                Session s = Session.online((String) names.elementAt(i));
                if (s != null) {
                    s.sendPartyList(names);
                }
            }
        }

        void sendBuff(int playerId, byte type, short group, int ms) throws IOException {
            for (int i = 0; i < names.size(); i++) {
                Session s = Session.online((String) names.elementAt(i));
                if (s != null) {
                    s.sendBuff(playerId, type, group, ms);
                }
            }
        }

        /** The other player's hp to every member on its map. */
        void sendOther() throws IOException {
            for (int i = 0; i < names.size(); i++) {
                Session s = Session.online((String) names.elementAt(i));
                if (s != null && s.character.mapId == OTHER.mapId) {
                    s.sendHp(OTHER.id, OTHER.hp, -1);
                }
            }
        }
    }

    /**
     * While the other player is in a party it takes 20 damage every 2 s, and every tenth blow is a
     * heavy one of 100 that kills it; it stays dead until revived. Alive, every 4 s it hits a
     * monster near it (otherHits).
     */
    static synchronized void startDamage() {
        if (damageThread != null) {
            return;
        }
        damageThread = new Thread(new Runnable() {
            public void run() {
                for (int tick = 1; ; tick++) {
                    try {
                        Thread.sleep(2000);
                        Party party = (Party) parties.get(OTHER_PLAYER);
                        if (party == null || OTHER.hp <= 0 || OTHER.mapId >= 110 && OTHER.mapId <= 111) {
                            continue;
                        }
                        if (tick % 2 == 0) {
                            otherHits(party);
                        }
                        int damage = tick % 10 == 0 ? 100 : 20;
                        OTHER.hp = Math.max(0, OTHER.hp - damage);
                        log("[party] " + OTHER_PLAYER + " takes " + damage + " damage: hp " + OTHER.hp + "/" + OTHER.maxHp + (OTHER.hp == 0 ? ", dead" : ""));
                        party.sendOther();
                    } catch (Exception e) {
                        log("[party] " + e);
                    }
                }
            }
        });
        damageThread.setDaemon(true);
        damageThread.start();
    }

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
        // a new character's purse: enough for the route tokens (MapManager buys them from 100 on)
        int currency = 100;
        long experience = 0;
        short mapId = 1;
        byte areaId = 0;
        short x = 120;
        short y = 312;
        Vector mails = firstMails(); // of Mail
        short[] bagIds = emptyBag(); // template id per slot, -1 empty
        short[] bagCounts = new short[40];
        // the box, the upgrade level per bag slot, the flip-card deck, the exorcism board, the
        // object chosen for actions
        short[] boxIds = emptyBag();
        short[] boxCounts = new short[40];
        short[] bagLevels = new short[40];
        int[] deck;
        int flipped;
        int[] ghosts;
        int ghostRound;
        int ghostHits;
        int selectedObject = -1;
        int actions;
        // quests: the daily and the beast quest of NPC 25 ({map, monster, progress, required},
        // null when none), and the main quest chain of NPC CHAIN_NPC (chainIndex -1: none taken)
        short[] daily;
        int dailyDone;
        short[] beast;
        int beastRuns = 1;
        int passUses; // item 268 used today (one a day)
        int chainStep;
        int chainIndex = -1;
        int chainProgress;
        int chainKills; // of the chain's hunt (CHAIN_HUNT_STEP)
    }

    static class Mail {
        long id;
        String title;
        String sender;
        String content;
        boolean read;
        boolean claimed;
        long expiresAt;
        short[] giftIds; // template ids
        short[] giftCounts;

        Mail(String title, String sender, String content, short[] giftIds, short[] giftCounts) {
            synchronized (StubServer.class) {
                this.id = nextMailId++;
            }
            this.title = title;
            this.sender = sender;
            this.content = content;
            this.giftIds = giftIds;
            this.giftCounts = giftCounts;
            this.expiresAt = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        }

        boolean hasGifts() {
            return giftIds.length > 0;
        }
    }

    /** The mail box of a new character: four letters, two with gifts (item templates 0-2). */
    static Vector firstMails() {
        Vector v = new Vector();
        v.addElement(new Mail("Quà tân thủ", "Hệ thống", "Chào mừng bạn! Đây là quà tân thủ.", new short[] {0, 2}, new short[] {5, 1}));
        v.addElement(new Mail("Thư chào mừng", "Hệ thống", "Chúc bạn chơi vui vẻ.", new short[0], new short[0]));
        v.addElement(new Mail("Quà đăng nhập", "Lan", "Tặng bạn ít bình năng lượng.", new short[] {1}, new short[] {3}));
        v.addElement(new Mail("Thông báo", "Hệ thống", "Máy chủ thử không bảo trì.", new short[0], new short[0]));
        return v;
    }

    static short[] emptyBag() {
        short[] ids = new short[40];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = -1;
        }
        return ids;
    }

    static int port;
    static ServerSocket server;
    /** Every open connection; "/down" closes them all. */
    static final Vector sockets = new Vector();

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (args.length > 2 && args[1].equals("--busy")) {
            busyLogins = Integer.parseInt(args[2]);
        }
        listen();
    }

    /** Accepts connections until the listening socket is closed ("/down"). */
    static void listen() throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        log("stand-in game server listening on 127.0.0.1:" + port);
        while (true) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (server.isClosed()) {
                    log("stopped listening");
                    return;
                }
                throw e;
            }
            sockets.addElement(socket);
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

    /**
     * The server goes away for some seconds, as if stopped, and comes back with its accounts and
     * characters: all connections close and none are taken meanwhile.
     */
    static void goDown(final int seconds) throws IOException {
        server.close();
        synchronized (sockets) {
            for (int i = 0; i < sockets.size(); i++) {
                ((Socket) sockets.elementAt(i)).close();
            }
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(seconds * 1000L);
                    listen();
                } catch (Exception e) {
                    log("cannot listen again: " + e);
                }
            }
        }).start();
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
        short staleX = -1;
        int exits138;
        short staleY;
        short arrivalX;
        short selectedSkill = -1;
        /** Arena: 0 none, 1 on the arena map 110, 2 in the match on 111. */
        int arenaStage;
        boolean challenged;
        boolean winSide;
        short homeMap;
        byte homeArea;

        /** The zone the character is in and whether the NPC types and monster templates went out. */
        Zone zone;
        boolean typesSent;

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
                sessions.removeElement(this);
                sockets.removeElement(socket);
                try {
                    leave(this);
                } catch (IOException e) {
                }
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
                        moved(this);
                        checkExit();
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
                        revive();
                    }
                    return;
                case CHAT:
                case PARTY_CHAT:
                case WORLD_CHAT: {
                    String text = p.readUTF();
                    log((type == CHAT ? "CHAT " : type == PARTY_CHAT ? "PARTY_CHAT " : "WORLD_CHAT ") + quote(text));
                    if (text.startsWith("/down ")) {
                        // Test hook: the server is away for N seconds.
                        int seconds = Integer.parseInt(text.substring(6).trim());
                        log("  server down for " + seconds + " s");
                        goDown(seconds);
                        return;
                    }
                    if (text.equals("/drop")) {
                        // Test hook: the connection drops, as a lost network would.
                        log("  dropping the connection");
                        socket.close();
                        return;
                    }
                    Out o = new Out();
                    o.data.writeUTF(character != null ? character.name : "?");
                    o.data.writeUTF(text);
                    // The map channel is everyone on this map and area, the world everyone, the
                    // party its members online (the sender alone without a party).
                    Session[] members = channelMembers(type);
                    for (int i = 0; i < members.length; i++) {
                        members[i].send(type, o.toBytes());
                    }
                    log("  sent to " + members.length + " in the channel");
                    return;
                }
                case PRIVATE_CHAT:
                    privateChat(p.readUTF(), p.readUTF());
                    return;
                case ZONE_LIST:
                    log("ZONE_LIST");
                    zoneList(this);
                    return;
                case OPEN_NPC: {
                    short npc = p.readShort();
                    log("OPEN_NPC npc=" + npc);
                    questOpenNpc(npc);
                    String[] labels = questMenu(npc);
                    String[][] texts = npcMenu(npc);
                    if (labels != null) {
                        texts = new String[labels.length][];
                        for (int i = 0; i < labels.length; i++) {
                            texts[i] = new String[] {labels[i]};
                        }
                    }
                    sendNpcMenu(this, npc, texts);
                    return;
                }
                case SELECT_MENU: {
                    byte kind = p.readByte();
                    short npc = p.readShort();
                    byte menu = p.readByte();
                    byte option = p.readByte();
                    log("SELECT_MENU kind=" + kind + " npc=" + npc + " menu=" + menu + " option=" + option);
                    if (character != null && transfer(npc, menu, option)) {
                        // a transfer of the client's route steps (see transfer)
                    } else if (questMenu(npc) != null) {
                        // the quest NPCs 25, 26 and 9 (see questMenuChoice); NPC 25 opens its second menu
                        String[] next = questMenuChoice(npc, menu);
                        if (next != null) {
                            String[][] texts = new String[next.length][];
                            for (int i = 0; i < next.length; i++) {
                                texts[i] = new String[] {next[i]};
                            }
                            sendNpcMenu(this, npc, texts);
                        }
                    } else if (character != null && plainChoice(this, npc, menu, option)) {
                        // zone NPC 13, Admin 43 and NPC 0 answer in a dialog
                    } else if (npc == 5 && menu == 1) {
                        arenaPanel();
                    } else if (character != null && npc == 30 && menu == 0 && character.mapId == 72) {
                        openFlip();
                    }
                    return;
                }
                case NPC_ACTION: {
                    short npc = p.readShort();
                    byte option = p.readByte();
                    log("NPC_ACTION npc=" + npc + " option=" + option + " extra=" + p.readByte());
                    chainAction(npc, option);
                    return;
                }
                case COMMAND: {
                    byte a = p.readByte();
                    byte b = p.readByte();
                    byte c = p.readByte();
                    log("COMMAND " + a + " " + b + " " + c);
                    // command 9 0 3 is the first part of chain step 3
                    if (character != null && a == 9 && b == 0 && c == 3 && character.chainStep == 3 && character.chainIndex == 0) {
                        advanceChain();
                    }
                    return;
                }
                case SELECT_MONSTER:
                    log("SELECT_MONSTER id=" + p.readInt());
                    return;
                case SELECT_SKILL:
                    selectedSkill = p.readShort();
                    log("SELECT_SKILL skill=" + selectedSkill);
                    return;
                case USE_SKILL:
                    useSkill();
                    return;
                case TARGET_SKILL: {
                    int id = p.readInt();
                    log("TARGET_SKILL player=" + id);
                    reviveMember(id);
                    return;
                }
                case ATTACK: {
                    StringBuffer line = new StringBuffer("ATTACK skill=" + selectedSkill + " kind=" + p.readByte() + " monsters=[");
                    int n = p.readUnsignedByte();
                    int[] mobs = new int[n];
                    for (int i = 0; i < n; i++) {
                        mobs[i] = p.readInt();
                        line.append(i > 0 ? "," : "").append(mobs[i]);
                    }
                    line.append("] players=[");
                    n = p.readUnsignedByte();
                    boolean hitOther = false;
                    boolean hitPk = false;
                    for (int i = 0; i < n; i++) {
                        int id = p.readInt();
                        line.append(i > 0 ? "," : "").append(id);
                        hitOther |= id == OTHER.id;
                        hitPk |= id == PK.id;
                    }
                    log(line.append("]").toString());
                    if (character == null || character.hp <= 0) {
                        log("  (dead: no attack)");
                        return;
                    }
                    castSeen();
                    if (hitPk) {
                        hitPk();
                    }
                    for (int i = 0; i < mobs.length; i++) {
                        int killed = hit(this, mobs[i]);
                        if (killed >= 0) {
                            character.experience += KILL_EXPERIENCE;
                            log("  experience " + character.experience);
                            Out o = new Out();
                            o.data.writeLong(character.experience);
                            send(EXPERIENCE, o.toBytes());
                            pay(KILL_MONEY);
                        }
                        questKill(killed);
                    }
                    if (hitOther && arenaStage == 2 && OTHER.hp > 0) {
                        OTHER.hp = Math.max(0, OTHER.hp - 30);
                        log("  " + OTHER_PLAYER + " hit in the arena: hp " + OTHER.hp);
                        sendHp(OTHER.id, OTHER.hp, character.id);
                    }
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
                    if (character != null) {
                        revive();
                    }
                    return;
                case REVIVE_MEMBER: {
                    int id = p.readInt();
                    log("REVIVE_MEMBER member=" + id);
                    reviveMember(id);
                    return;
                }
                case USE_ITEM: {
                    short index = p.readShort();
                    log("USE_ITEM index=" + index);
                    if (!useQuestItem(index)) {
                        useItem(index);
                    }
                    return;
                }
                case DELETE_ITEM: {
                    short index = p.readShort();
                    short count = p.readShort();
                    log("DELETE_ITEM index=" + index + " count=" + count);
                    deleteItem(index, count);
                    return;
                }
                case BUY_ITEM: {
                    short shop = p.readShort();
                    short item = p.readShort();
                    short quantity = p.readShort();
                    log("BUY_ITEM shop=" + shop + " item=" + item + " quantity=" + quantity);
                    buy(shop, item, quantity);
                    return;
                }
                case ARENA:
                    arena(p.readShort(), p.readUTF());
                    return;
                case SELECT_SLOT:
                    arenaSlot(p.readByte());
                    return;
                case PICKUP: {
                    short id = p.readShort();
                    log("PICKUP item=" + id);
                    if (character != null) {
                        pickup(id);
                    }
                    return;
                }
                case COMBINE: {
                    short main = p.readShort();
                    StringBuffer line = new StringBuffer("COMBINE main=" + main + " materials=[");
                    short[] materials = new short[p.readUnsignedByte()];
                    for (int i = 0; i < materials.length; i++) {
                        materials[i] = p.readShort();
                        line.append(i > 0 ? "," : "").append(materials[i]);
                    }
                    log(line.append("]").toString());
                    if (character != null) {
                        combine(main, materials);
                    }
                    return;
                }
                case ITEM_INFO:
                    log("ITEM_INFO object=" + p.readInt() + " kind=" + p.readByte());
                    return;
                case BOX_DEPOSIT:
                case BOX_WITHDRAW: {
                    short index = p.readShort();
                    log((type == BOX_DEPOSIT ? "BOX_DEPOSIT index=" : "BOX_WITHDRAW index=") + index);
                    if (character != null) {
                        moveStack(type == BOX_DEPOSIT, index);
                    }
                    return;
                }
                case MAIL_LIST:
                case INBOX:
                    log(type == MAIL_LIST ? "MAIL_LIST" : "INBOX");
                    if (character != null) {
                        sendMails(type);
                    }
                    return;
                case MAIL_READ:
                case MAIL_CLAIM:
                case MAIL_DELETE:
                case MAIL_CLAIM_ALL:
                case MAIL_DELETE_READ:
                case MAIL_DELETE_ALL:
                    if (character != null) {
                        mailAction(type, type <= MAIL_CLAIM || type == MAIL_DELETE ? p.readLong() : -1);
                    }
                    return;
                case RESOURCE: {
                    byte kind = p.readByte();
                    short id = p.readShort();
                    byte[] png = kind == 2 ? partImage(id) : null;
                    if (kind != 1 && kind != 4 && png == null) {
                        // any other image (item icons, NPC sprites, markers, effect images): a blank square
                        png = iconImage();
                    }
                    // the frames of an effect (kind 1 Effect, kind 4 SkillEffect): six of one blank square
                    byte[] data = png != null ? png : effectFrames(kind);
                    log("RESOURCE kind=" + kind + " id=" + id + (png != null ? " image sent" : " frames sent"));
                    Out o = new Out();
                    o.data.writeByte(kind);
                    o.data.writeShort(id);
                    o.data.write(data);
                    send(RESOURCE, o.toBytes());
                    return;
                }
                case SELECT: {
                    short id = p.readShort();
                    log("SELECT id=" + id);
                    if (character != null && !exorcise(id)) {
                        character.selectedObject = id;
                    }
                    return;
                }
                case ACTION: {
                    byte kind = p.readByte();
                    short id = p.readShort();
                    short x = p.readShort();
                    short y = p.readShort();
                    log("ACTION kind=" + kind + " id=" + id + " x=" + x + " y=" + y);
                    act(id, x, y);
                    return;
                }
                case MINIGAME:
                    log("MINIGAME");
                    flip();
                    return;
                case PARTY_CREATE:
                    partyCreate();
                    return;
                case PARTY_INVITE:
                    partyInvite(p.readUTF());
                    return;
                case PARTY_LEAVE:
                    partyLeave();
                    return;
                case PARTY_JOIN:
                    partyJoin(p.readUTF());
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
            sendPartTable();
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
            String[] names = {"Bình máu", "Bình năng lượng", "Kiếm gỗ", "Tà Thú Lệnh", "Chuyển Tinh Thạch", "Giáp vải", "Bánh bao", "Đá thường", "Quặng sắt", "Lá khô", "Bùa trừ tà", "Cổ lệnh", "Truyền thuyết lệnh"};
            short[] ids = {0, 1, 2, 268, 454, 455, 456, 457, 458, 459, 460, 490, 833};
            // categories as GameConfig.isWantedItem reads them: 0-15 equipment, 16 potions, 18 stones, 19 quest items, 20 event items
            byte[] categories = {16, 16, 1, 19, 18, 2, 16, 18, 18, 19, 20, 19, 19};
            Out o = new Out();
            o.data.writeShort(names.length);
            for (int i = 0; i < names.length; i++) {
                o.data.writeShort(ids[i]);
                o.data.writeByte(categories[i]);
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

        /**
         * The character part sets: set i has type PART_TYPES[i] and the cells of that type
         * (ItemSlots: head 8, body 18, leg 10), cell j showing image PART_IMAGE_BASE + i * 20 + j.
         */
        void sendPartTable() throws IOException {
            Out o = new Out();
            o.data.writeByte(PART_TYPES.length);
            for (int i = 0; i < PART_TYPES.length; i++) {
                o.data.writeByte(PART_TYPES[i]);
                for (int j = 0; j < PART_CELLS[PART_TYPES[i]]; j++) {
                    o.data.writeShort(PART_IMAGE_BASE + i * 20 + j);
                    o.data.writeByte(0);
                    o.data.writeByte(0);
                }
            }
            // the experience each level needs: 1000 x level x level (level 0 needs none)
            o.data.writeByte(MAX_LEVEL + 1);
            for (int level = 0; level <= MAX_LEVEL; level++) {
                o.data.writeLong(1000L * level * level);
            }
            send(PART_TABLE, o.toBytes());
            log("  part table of " + PART_TYPES.length + " sets and the experience of " + MAX_LEVEL + " levels sent");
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
                starterItems(c);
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
            o.data.writeLong(found.experience);
            o.data.writeShort(found.look);
            o.data.writeShort(found.gender == 0 ? 9 : 0);
            o.data.writeShort(found.gender == 0 ? 10 : 1);
            send(CHAR_INFO, o.toBytes());
            log("  character data of " + found.name + " (id " + found.id + ")");
            sendBag();
            sendBox();
            sendGhosts();
            sendSkills();
            if (!sessions.contains(this)) {
                sessions.addElement(this);
            }
            enterMap();
            sendQuest(0);
            sendQuest(1);
            sendChain();
            sendText(0, "Chào mừng " + found.name + " đến với máy chủ thử.");
            sendText(2, "Máy chủ thử: quái vật rơi đồ và cho kinh nghiệm, chúc vui!");
            sendPrivate(OTHER_PLAYER, OTHER_PLAYER, "Chào " + found.name + "! Nhắn riêng cho mình nhé.");
        }

        /**
         * A small platform map: [ubyte w][ubyte h][w*h tiles]; theme 1 tile 2 is solid ground. A
         * character stands at y = 312 (GROUND_Y), the top of the ground rows 13 to 15, or at 240 on
         * the platform of row 10.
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
                    if (row >= h - 3) {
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
            sendExits();
            if (OTHER.mapId == character.mapId) {
                sendOtherPlayer();
            }
            enter(this);
            if (PK.mapId == character.mapId && character.areaId == 0) {
                send(PLAYER_ADD, pkAdd());
            }
        }
        // ---- chat ----

        /** The sessions a map (CHAT), world or party line goes to. */
        Session[] channelMembers(byte type) {
            Vector v = new Vector();
            Party party = character != null ? (Party) parties.get(character.name) : null;
            synchronized (sessions) {
                for (int i = 0; i < sessions.size(); i++) {
                    Session s = (Session) sessions.elementAt(i);
                    if (s == this || type == WORLD_CHAT
                            || type == CHAT && s.character != null && character != null && s.character.mapId == character.mapId && s.character.areaId == character.areaId
                            || type == PARTY_CHAT && s.character != null && party != null && party.names.contains(s.character.name)) {
                        v.addElement(s);
                    }
                }
            }
            if (!v.contains(this)) {
                v.addElement(this);
            }
            Session[] out = new Session[v.size()];
            v.copyInto(out);
            return out;
        }

        /** A private line: back to the sender under the partner's tab, and on to the partner. */
        void privateChat(String to, String text) throws IOException {
            log("PRIVATE_CHAT to=" + quote(to) + " " + quote(text));
            String me = character != null ? character.name : "?";
            Session target = null;
            synchronized (sessions) {
                for (int i = 0; i < sessions.size(); i++) {
                    Session s = (Session) sessions.elementAt(i);
                    if (s.character != null && s.character.name.equals(to)) {
                        target = s;
                    }
                }
            }
            if (target == null && !to.equals(OTHER_PLAYER)) {
                sendText(0, to + " không trực tuyến.");
                return;
            }
            sendPrivate(to, me, text);
            if (target != null && target != this) {
                target.sendPrivate(me, me, text);
            } else if (target == null) {
                sendPrivate(OTHER_PLAYER, OTHER_PLAYER, "Mình nhận được rồi: " + text);
            }
        }

        void sendPrivate(String partner, String name, String text) throws IOException {
            Out o = new Out();
            o.data.writeUTF(partner);
            o.data.writeUTF(name);
            o.data.writeUTF(text);
            send(PRIVATE_CHAT, o.toBytes());
            log("  private line to " + (character != null ? character.name : "?") + " in tab " + quote(partner) + ": " + name + ": " + quote(text));
        }

        // ---- mail and bag ----

        /** MAIL_LIST: every letter; INBOX: the letters whose gifts are not claimed yet. */
        void sendMails(byte type) throws IOException {
            Vector list = new Vector();
            synchronized (character.mails) {
                for (int i = 0; i < character.mails.size(); i++) {
                    Mail m = (Mail) character.mails.elementAt(i);
                    if (type == MAIL_LIST || m.hasGifts() && !m.claimed) {
                        list.addElement(m);
                    }
                }
            }
            Out o = new Out();
            o.data.writeByte(list.size());
            for (int i = 0; i < list.size(); i++) {
                Mail m = (Mail) list.elementAt(i);
                o.data.writeLong(m.id);
                o.data.writeUTF(m.title);
                o.data.writeUTF(m.sender);
                o.data.writeUTF(m.content);
                o.data.writeBoolean(m.read);
                o.data.writeBoolean(m.claimed);
                o.data.writeLong(m.expiresAt);
                o.data.writeLong(0);
                o.data.writeInt(0);
                o.data.writeByte(m.giftIds.length);
                for (int j = 0; j < m.giftIds.length; j++) {
                    o.data.writeShort(m.giftIds[j]);
                    o.data.writeShort(m.giftCounts[j]);
                    o.data.writeByte(0);
                    o.data.writeBoolean(false);
                }
            }
            send(type, o.toBytes());
            log("  " + list.size() + " letters sent");
        }

        /** Read, claim, delete one (by id) or claim all, delete the read ones, delete all. */
        void mailAction(byte type, long id) throws IOException {
            String[] names = {"MAIL_READ", "MAIL_CLAIM", "MAIL_CLAIM_ALL", "MAIL_DELETE", "MAIL_DELETE_READ", "MAIL_DELETE_ALL"};
            log(names[type - MAIL_READ] + (id >= 0 ? " id=" + id : ""));
            boolean bagChanged = false;
            synchronized (character.mails) {
                for (int i = character.mails.size() - 1; i >= 0; i--) {
                    Mail m = (Mail) character.mails.elementAt(i);
                    if (id >= 0 && m.id != id) {
                        continue;
                    }
                    if (type == MAIL_READ) {
                        m.read = true;
                    } else if ((type == MAIL_CLAIM || type == MAIL_CLAIM_ALL) && m.hasGifts() && !m.claimed) {
                        m.claimed = true;
                        m.read = true;
                        for (int j = 0; j < m.giftIds.length; j++) {
                            putInBag(m.giftIds[j], m.giftCounts[j]);
                        }
                        bagChanged = true;
                        log("  gifts of letter " + m.id + " put in the bag");
                    } else if (type == MAIL_DELETE || type == MAIL_DELETE_ALL
                            || type == MAIL_DELETE_READ && (m.claimed || !m.hasGifts() && m.read)) {
                        character.mails.removeElementAt(i);
                        log("  letter " + m.id + " deleted");
                    }
                }
                if (type >= MAIL_DELETE) {
                    log("  " + character.mails.size() + " letters left");
                }
            }
            if (bagChanged) {
                sendBag();
            }
        }

        // ---- quests: NPC 25 (daily and beast quest), NPC 26 (shops 14, 15), the chain NPC ----

        /** The NPC whose menu is open and the level shown: 0 its first menu, 1 daily, 2 beast. */
        int menuNpc = -1;
        int menuLevel;

        /** The labels of the NPC's open menu, as QuestTask looks for them; null for other NPCs. */
        String[] questMenu(int npc) {
            if (npc == 25) {
                return menuLevel == 0 ? new String[] {"NV mỗi ngày", "NV Truy bắt Tà Thú", "Đi bản đồ", "Đi bản đồ 113"} : new String[] {"Nhận", "Hoàn thành", "Đi làm NV"};
            }
            if (npc == 26) {
                return new String[] {"Cửa hàng", "Quầy sách"};
            }
            return npc == CHAIN_NPC ? new String[] {"Nói chuyện"} : null;
        }

        /** OPEN_NPC: the menu of NPCs 25 and 26 starts at its first level. */
        void questOpenNpc(int npc) {
            menuNpc = npc;
            menuLevel = 0;
        }

        /** SELECT_MENU on a quest NPC; returns the labels of the menu that opens next, or null. */
        String[] questMenuChoice(int npc, int index) throws IOException {
            String[] labels = questMenu(npc);
            // the chain NPC's talk is chosen straight from its type's texts, without opening it
            if (character == null || labels == null || npc != menuNpc && npc != CHAIN_NPC || index < 0 || index >= labels.length) {
                return null;
            }
            String label = labels[index];
            log("  chose " + quote(label) + " at NPC " + npc);
            if (npc == 25 && menuLevel == 0 && index < 2) {
                menuLevel = index + 1;
                return questMenu(npc);
            }
            if (npc == 25 && menuLevel > 0) {
                questAction(menuLevel - 1, label);
            } else if (npc == 26) {
                sendShop(index == 0 ? 14 : 15);
            } else if (npc == CHAIN_NPC && label.equals("Nói chuyện") && character.chainStep == 0 && character.chainIndex == 0) {
                advanceChain();
            }
            menuNpc = -1;
            return null;
        }

        /** "Nhận", "Hoàn thành" or "Đi làm NV" of the daily (type 0) or beast (type 1) quest. */
        void questAction(int type, String label) throws IOException {
            Character c = character;
            short[] q = type == 0 ? c.daily : c.beast;
            if (label.equals("Nhận")) {
                if (q != null) {
                    sendText(1, "Con đang làm nhiệm vụ này rồi.");
                } else if (type == 0 && c.dailyDone >= DAILY_LIMIT) {
                    sendText(1, "Hôm nay con đã làm hết nhiệm vụ ta giao. Hãy quay lại vào ngày hôm sau.");
                } else if (type == 1 && party() != null && !party().leader().equals(c.name)) {
                    // in a party only the leader takes the beast quest, for the whole party
                    sendText(0, "Bạn không phải đội trưởng.");
                } else if (type == 1 && c.beastRuns <= 0) {
                    sendText(1, "Nhiệm vụ truy bắt tà thú của ngày hôm nay đã hết con hãy quay lại vào ngày mai.");
                } else {
                    if (type == 0) {
                        c.daily = new short[] {QUEST_MAP, DAILY_MONSTER, 0, DAILY_REQUIRED};
                    } else {
                        c.beastRuns--;
                        c.beast = new short[] {QUEST_MAP, BEAST_MONSTER, 0, 1};
                    }
                    sendQuest(type);
                    for (int i = 0; type == 1 && party() != null && i < party().names.size(); i++) {
                        Session member = online((String) party().names.elementAt(i));
                        if (member != null && member != this && member.character.beast == null) {
                            member.character.beast = new short[] {QUEST_MAP, BEAST_MONSTER, 0, 1};
                            member.sendQuest(1);
                        }
                    }
                }
            } else if (label.equals("Hoàn thành")) {
                if (q == null || q[2] < q[3]) {
                    sendText(1, "Con chưa làm xong nhiệm vụ.");
                    return;
                }
                if (type == 0) {
                    c.daily = null;
                    c.dailyDone++;
                    putInBag((short) 0, (short) 1);
                } else {
                    c.beast = null;
                }
                pay(type == 0 ? 50 : 100);
                sendQuest(type);
                sendBag();
                sendText(0, "Hoàn thành nhiệm vụ, nhận " + (type == 0 ? 50 : 100) + " xu" + (type == 0 ? " và 1 Bình máu (hôm nay " + c.dailyDone + "/" + DAILY_LIMIT + ")." : "."));
            } else if (q != null) {
                // "Đi làm NV": straight to the quest map
                c.mapId = q[0];
                c.areaId = 0;
                c.x = 72;
                enterMap();
            }
        }

        /**
         * A monster of this template (-1: none) died by this character's hand: quest progress and the
         * chain's hunt; a beast counts for the party members on the map too.
         */
        void questKill(int template) throws IOException {
            for (int i = 0; template == BEAST_MONSTER && party() != null && i < party().names.size(); i++) {
                Session member = online((String) party().names.elementAt(i));
                if (member != null && member != this) {
                    member.questProgress(template, 1);
                }
            }
            questProgress(template, 0);
            Character c = character;
            if (template >= 0 && c.chainStep == CHAIN_HUNT_STEP && c.chainIndex == 0 && c.mapId == CHAIN_HUNT_MAP) {
                sendText(0, "NV " + ++c.chainKills + "/" + CHAIN_KILLS);
                if (c.chainKills >= CHAIN_KILLS) {
                    advanceChain();
                }
            }
        }

        void questProgress(int template, int from) throws IOException {
            Character c = character;
            for (int type = from; c != null && type < 2; type++) {
                short[] q = type == 0 ? c.daily : c.beast;
                if (q != null && q[0] == c.mapId && q[1] == template && q[2] < q[3]) {
                    q[2]++;
                    sendQuest(type);
                    sendText(0, (type == 0 ? "NVHN " : "NVTT ") + q[2] + "/" + q[3]);
                }
            }
        }

        void sendQuest(int type) throws IOException {
            short[] q = type == 0 ? character.daily : character.beast;
            Out o = new Out();
            o.data.writeByte(type);
            o.data.writeBoolean(q != null);
            if (q != null) {
                for (int i = 0; i < 4; i++) {
                    o.data.writeShort(q[i]);
                }
                o.data.writeUTF(type == 0 ? "Nhiệm vụ hằng ngày" : "Truy bắt Tà Thú");
            }
            send(QUEST, o.toBytes());
            log("  quest " + type + (q == null ? " none" : ": map " + q[0] + " monster " + q[1] + " " + q[2] + "/" + q[3]));
        }

        /** Shop 14 sells potions, shop 15 the beast pass (item 268); the index is the buy index. */
        void sendShop(int shopId) throws IOException {
            short[] goods = shopId == 14 ? new short[] {0, 1} : new short[] {268};
            Out o = new Out();
            o.data.writeShort(shopId);
            o.data.writeByte(goods.length);
            for (int i = 0; i < goods.length; i++) {
                o.data.writeShort(goods[i]);
            }
            send(SHOP, o.toBytes());
            log("  shop " + shopId + " sent: " + goods.length + " items");
        }

        /** Shop 14 also sells the route tokens at the client's buy indexes 0x1c (item 490) and 0x28 (item 833). */
        void buy(int shopId, int index, int quantity) throws IOException {
            short[] goods = shopId == 14 ? new short[] {0, 1} : shopId == 15 ? new short[] {268} : new short[0];
            short token = (short) (shopId == 14 && index == 0x1c ? 490 : shopId == 14 && index == 0x28 ? 833 : -1);
            if (character == null || token < 0 && (index < 0 || index >= goods.length) || quantity <= 0) {
                sendText(0, "Không thể mua món này.");
                return;
            }
            short id = token >= 0 ? token : goods[index];
            int cost = price(id) * quantity;
            if (character.currency < cost) {
                sendText(0, "Không đủ xu.");
                return;
            }
            putInBag(id, (short) quantity);
            pay(-cost);
            sendBag();
        }

        /** What an item costs in the shops: a route token 490 50 xu, 833 5 xu, the pass 268 20 xu, a potion 10 xu. */
        static int price(short id) {
            return id == 490 ? 50 : id == 833 ? 5 : id == 268 ? 20 : 10;
        }

        /** The purse changes by amount (a buy takes, a kill or a quest pays); the client is told it. */
        void pay(int amount) throws IOException {
            character.currency += amount;
            log("  purse " + character.currency + " xu (" + (amount > 0 ? "+" : "") + amount + ")");
            Out o = new Out();
            o.data.writeInt(character.currency);
            send(CURRENCY, o.toBytes());
        }

        /** Using item 268 (once a day) gives one more beast run; true when the slot held it. */
        boolean useQuestItem(int index) throws IOException {
            Character c = character;
            if (c == null || index < 0 || index >= c.bagIds.length || c.bagIds[index] != 268) {
                return false;
            }
            if (c.passUses >= 1) {
                sendText(0, "Đã hết số lần dùng Tà Thú Lệnh hôm nay.");
                return true;
            }
            c.passUses++;
            if (--c.bagCounts[index] <= 0) {
                c.bagIds[index] = -1;
                c.bagCounts[index] = 0;
            }
            c.beastRuns++;
            sendBag();
            sendText(0, "Bạn nhận được thêm 1 lần làm nhiệm vụ tà thú.");
            return true;
        }

        /**
         * The chain's steps per quest step: steps 0 and 1 are talks with the chain NPC, step 3
         * starts with command 9 0 3, step 8 with a hunt (CHAIN_KILLS monsters of any kind killed
         * on map CHAIN_HUNT_MAP, where AutoQuestTask2 hunts it); every other step is handed in at
         * once. The last step of each is the hand-in.
         */
        static final int CHAIN_NPC = 9;
        static final int CHAIN_HUNT_STEP = 8;
        static final int CHAIN_HUNT_MAP = 26;
        static final int CHAIN_KILLS = 3;

        int chainLength(int step) {
            return step == 0 || step == 3 || step == CHAIN_HUNT_STEP ? 2 : step == 1 ? 6 : 1;
        }

        /** NPC_ACTION with the chain NPC: take the next quest, answer a talk, or hand it in. */
        void chainAction(int npc, int option) throws IOException {
            Character c = character;
            if (c == null || npc != CHAIN_NPC) {
                return;
            }
            if (c.chainIndex < 0) {
                c.chainIndex = 0;
                log("  chain quest " + c.chainStep + " taken");
            } else if (c.chainIndex < chainLength(c.chainStep) - 1) {
                if (c.chainStep != 1) {
                    return;
                }
                c.chainIndex++;
            } else {
                c.chainStep++;
                c.chainProgress++;
                c.chainIndex = -1;
                log("  chain quest handed in, now step " + c.chainStep);
            }
            sendChain();
        }

        void advanceChain() throws IOException {
            character.chainIndex++;
            sendChain();
        }

        void sendChain() throws IOException {
            Character c = character;
            Out o = new Out();
            o.data.writeShort(c.chainStep);
            o.data.writeInt(c.chainProgress);
            o.data.writeByte(1);
            o.data.writeByte(CHAIN_NPC);
            o.data.writeBoolean(c.chainIndex >= 0);
            if (c.chainIndex >= 0) {
                o.data.writeByte(c.chainIndex);
                int n = chainLength(c.chainStep);
                o.data.writeByte(n);
                for (int i = 0; i < n; i++) {
                    o.data.writeUTF(i == n - 1 ? "Trả nhiệm vụ" : c.chainStep == CHAIN_HUNT_STEP ? "Diệt " + CHAIN_KILLS + " quái ở bản đồ " + CHAIN_HUNT_MAP : "Bước " + (i + 1));
                }
            }
            send(QUEST_CHAIN, o.toBytes());
            log("  chain: step " + c.chainStep + (c.chainIndex < 0 ? " (not taken)" : " part " + c.chainIndex + "/" + (chainLength(c.chainStep) - 1)) + ", progress " + c.chainProgress);
        }

        /**
         * The exits of a map as MapManager.regions, one per link of the map in the order of the
         * client's map links (MapManager.mapLinks, mirrored in LINKS): exitRect.
         */
        void sendExits() throws IOException {
            Out o = new Out();
            int n = linkCount(character.mapId);
            o.data.writeByte(n);
            for (int k = 0; k < n; k++) {
                short[] r = exitRect(k);
                for (int i = 0; i < 4; i++) {
                    o.data.writeShort(r[i]);
                }
            }
            send(MAP_EXITS, o.toBytes());
        }

        /**
         * A position at an exit takes the character to the linked map. The client sends the
         * position at an exit twice (MapManager.moveToRegion); the second, when it comes before
         * the client has the new map, is the old map's and is ignored once.
         */
        void checkExit() throws IOException {
            Character c = character;
            if (c.x == staleX && c.y == staleY) {
                staleX = -1;
                c.x = arrivalX;
                c.y = 312;
                log("  position on the map left behind, ignored");
                return;
            }
            staleX = -1;
            int k = exitAt(c.mapId, c.x, c.y);
            // exit 0 of map 138 leads to each of the maps 134 to 137 in turn
            int next = c.mapId == 138 && k == 0 ? 134 + exits138++ % 4 : linkOf(c.mapId, k);
            if (next < 0) {
                return;
            }
            log("  exit of map " + c.mapId + " to map " + next);
            changeMap(next);
        }

        // ---- routes, box, item tasks, mini-games ----

        /** The other map of link k of the current map (MapManager.mapLinks order), or -1. */
        static int linkOf(int mapId, int k) {
            String[] ids = mapId >= 0 && mapId < LINKS.length && LINKS[mapId].length() > 0 ? split(LINKS[mapId]) : new String[0];
            return k >= 0 && k < ids.length ? Integer.parseInt(ids[k]) : -1;
        }

        static int linkCount(int mapId) {
            return mapId >= 0 && mapId < LINKS.length && LINKS[mapId].length() > 0 ? split(LINKS[mapId]).length : 0;
        }

        static String[] split(String s) {
            Vector v = new Vector();
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == ',') {
                    v.addElement(s.substring(start, i));
                    start = i + 1;
                }
            }
            String[] out = new String[v.size()];
            v.copyInto(out);
            return out;
        }

        /** Exit k: 0 the left edge, 1 the right edge, 2.. small doors along the top edge. */
        static short[] exitRect(int k) {
            if (k < 2) {
                return k == 0 ? new short[] {0, 264, 24, 312} : new short[] {552, 264, 576, 312};
            }
            short left = (short) (48 + (k - 2) * 40);
            return new short[] {left, 0, (short) (left + 24), 24};
        }

        /** The exit the position stands in (the side ones within 14 px, a top one up to 24 px below it), or -1. */
        static int exitAt(int mapId, int x, int y) {
            for (int k = 0; k < linkCount(mapId); k++) {
                short[] r = exitRect(k);
                if (k < 2 ? y >= 250 && y <= 326 && (k == 0 ? x <= 38 : x >= 538) : x >= r[0] && x <= r[2] && y <= r[3] + 24) {
                    return k;
                }
            }
            return -1;
        }

        /** Takes the character to another map, beside the exit that leads back. */
        void changeMap(int next) throws IOException {
            Character c = character;
            int back = -1;
            for (int k = 0; k < linkCount(next); k++) {
                if (linkOf(next, k) == c.mapId) {
                    back = k;
                }
            }
            staleX = c.x;
            staleY = c.y;
            c.x = (short) (back == 0 ? 72 : back == 1 ? 500 : 288);
            c.y = 312;
            arrivalX = c.x;
            c.mapId = (short) next;
            c.areaId = 0;
            enterMap();
        }

        /**
         * A transfer chosen in an NPC menu (Notifier.selectNpcOption, MapManager's encoded route steps):
         * NPC 8 the teleporter of maps 1, 27, 72; NPC 7 the doors between the door maps; NPC 5
         * option 2 map 139; NPC 2 option 2 the maps 91 .. 157; NPC 1 map 80; as the client's route
         * steps ask, NPC 0 map 80 and the caves (NPC0_MAPS) too; NPC 25, after its two quests
         * (the daily one's fourth choice goes to its map), maps 98 or 104 and 113. True when handled.
         */
        boolean transfer(int npc, int menu, int option) throws IOException {
            int from = character.mapId;
            int[] teleports = {1, 27, 72};
            int[] doors = {-1, 10, 17, 22, 32, 38, 43, 48};
            int[] portals = {-1, 91, 94, 105, 114, 125, 157};
            int next = -1;
            if (npc == 8 && (from == 1 || from == 27 || from == 72) && menu >= 0 && menu < 3) {
                next = teleports[menu];
            } else if (npc == 7 && isDoor(from) && menu >= 1 && menu < doors.length) {
                next = doors[menu];
            } else if (npc == 5 && menu == 2 && (isDoor(from) || from == 1 || from == 27 || from == 72)) {
                next = 139;
            } else if (npc == 2 && menu == 2 && option >= 1 && option < portals.length && (from == 1 || from == 27 || from == 72)) {
                next = portals[option];
            } else if (npc == 1 && menu == 1 && (from == 1 || from == 27 || from == 72)) {
                next = 80;
            } else if (npc == 0 && isTown(from) && menu >= 0 && menu < NPC0_MAPS.length && option >= 0 && option < NPC0_MAPS[menu].length) {
                next = NPC0_MAPS[menu][option];
            } else if (npc == 25 && isTown(from) && (menuNpc != 25 || menuLevel == 0)) {
                // not while the second menu of a quest is open (its choices are quest actions)
                next = menu == 0 && option == 3 && character.daily != null ? character.daily[0]
                        : menu == 2 && (option == 0 || option == 1) ? (option == 0 ? 98 : 104) : menu == 3 && option == 0 ? 113 : -1;
            }
            if (next < 0 || next == from) {
                return false;
            }
            log("  transfer by NPC " + npc + " from map " + from + " to map " + next);
            changeMap(next);
            return true;
        }

        static boolean isDoor(int map) {
            return map == 10 || map == 17 || map == 22 || map == 32 || map == 38 || map == 43 || map == 48;
        }

        /** Using an item takes one from its stack. */
        void useItem(int index) throws IOException {
            Character c = character;
            if (c == null || index < 0 || index >= c.bagIds.length || c.bagIds[index] < 0) {
                log("  nothing in bag slot " + index);
                return;
            }
            short id = c.bagIds[index];
            takeFromBag(index, 1);
            log("  used one item " + id + " of bag slot " + index + ", " + c.bagCounts[index] + " left");
            sendBag();
            // the route tokens: Cổ lệnh (490) takes the character to map 138, Truyền thuyết lệnh (833) to 162
            if (id == 490 || id == 833) {
                changeMap(id == 490 ? 138 : 162);
            }
        }

        void takeFromBag(int index, int count) {
            Character c = character;
            c.bagCounts[index] -= count;
            if (c.bagCounts[index] <= 0) {
                c.bagIds[index] = -1;
                c.bagCounts[index] = 0;
                c.bagLevels[index] = 0;
            }
        }

        void deleteItem(int index, int count) throws IOException {
            Character c = character;
            if (c == null || index < 0 || index >= c.bagIds.length || c.bagIds[index] < 0 || count <= 0) {
                log("  nothing to delete in bag slot " + index);
                return;
            }
            short id = c.bagIds[index];
            takeFromBag(index, Math.min(count, c.bagCounts[index]));
            log("  deleted item " + id + " of bag slot " + index + ", " + c.bagCounts[index] + " left");
            sendBag();
        }

        /**
         * Moves a whole stack between bag and box: onto a stack of the same item, else into the
         * first free slot of the other side.
         */
        void moveStack(boolean toBox, int index) throws IOException {
            Character c = character;
            short[] fromIds = toBox ? c.bagIds : c.boxIds;
            short[] fromCounts = toBox ? c.bagCounts : c.boxCounts;
            short[] toIds = toBox ? c.boxIds : c.bagIds;
            short[] toCounts = toBox ? c.boxCounts : c.bagCounts;
            if (index < 0 || index >= fromIds.length || fromIds[index] < 0) {
                log("  nothing in " + (toBox ? "bag" : "box") + " slot " + index);
                return;
            }
            int target = -1;
            for (int i = 0; i < toIds.length && target < 0; i++) {
                if (toIds[i] == fromIds[index]) {
                    target = i;
                }
            }
            for (int i = 0; i < toIds.length && target < 0; i++) {
                if (toIds[i] < 0) {
                    target = i;
                }
            }
            if (target < 0) {
                sendText(0, toBox ? "Rương đã đầy." : "Hành trang đã đầy.");
                return;
            }
            if (toIds[target] < 0) {
                toIds[target] = fromIds[index];
                toCounts[target] = 0;
            }
            toCounts[target] += fromCounts[index];
            log("  item " + fromIds[index] + " x" + fromCounts[index] + " from " + (toBox ? "bag" : "box") + " slot " + index
                    + " to " + (toBox ? "box" : "bag") + " slot " + target);
            fromIds[index] = -1;
            fromCounts[index] = 0;
            sendBag();
            sendBox();
        }

        void sendBox() throws IOException {
            sendSlots(BOX, "box", character.boxIds, character.boxCounts);
        }

        /** 20 crystals (item 454) raise the main item one level. */
        void combine(int main, short[] materials) throws IOException {
            Character c = character;
            int crystals = 0;
            for (int i = 0; i < materials.length; i++) {
                int m = materials[i];
                if (m >= 0 && m < c.bagIds.length && m != main && c.bagIds[m] == 454) {
                    crystals++;
                }
            }
            if (main < 0 || main >= c.bagIds.length || c.bagIds[main] < 0 || c.bagIds[main] == 454 || crystals < 20) {
                log("  combine refused: " + crystals + " crystals");
                sendText(0, "Không đủ Chuyển Tinh Thạch.");
                sendBag();
                return;
            }
            for (int i = 0; i < materials.length; i++) {
                int m = materials[i];
                if (m >= 0 && m < c.bagIds.length && m != main && c.bagIds[m] == 454) {
                    takeFromBag(m, 1);
                }
            }
            c.bagLevels[main]++;
            log("  item " + c.bagIds[main] + " of bag slot " + main + " is now +" + c.bagLevels[main]);
            sendBag();
            sendText(0, "Chuyển tinh thành công: +" + c.bagLevels[main] + ".");
        }

        /** NPC 30 on map 72 opens the flip-card game: a shuffled deck of ten, two of them chests. */
        void openFlip() throws IOException {
            Character c = character;
            c.deck = new int[10];
            for (int i = 0; i < c.deck.length; i++) {
                c.deck[i] = i < 2 ? 0 : 1 + i % 5;
            }
            for (int i = c.deck.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = c.deck[i];
                c.deck[i] = c.deck[j];
                c.deck[j] = t;
            }
            c.flipped = 0;
            log("  flip-card game opened");
        }

        /** One flip: the next card of the deck; a chest puts a Đá thường (457) in the bag. */
        void flip() throws IOException {
            Character c = character;
            if (c == null || c.deck == null) {
                log("  no flip-card game open");
                return;
            }
            if (c.flipped == c.deck.length) {
                openFlip();
            }
            int card = c.deck[c.flipped++];
            String[] pictures = {"rương", "hoa", "mặt trăng", "ngôi sao", "con cá", "chiếc lá"};
            log("  card " + c.flipped + "/" + c.deck.length + ": " + pictures[card]);
            if (card == 0) {
                putInBag((short) 457, (short) 1);
                sendBag();
                sendText(0, "Lật hình: bạn nhận được Đá thường.");
            }
        }

        /**
         * The exorcism board: six ghosts drawn in a 60x10 ARGB grid, ghost i in the 10 px cell at
         * x = 10i: 0 a bar along the top, 1 a bar down the left edge (with a gap at row 2), 2 a dot
         * at row 2. The player names each in turn.
         */
        void sendGhosts() throws IOException {
            Character c = character;
            c.ghosts = new int[6];
            c.ghostRound = 0;
            c.ghostHits = 0;
            int[] grid = new int[600];
            StringBuffer line = new StringBuffer("  exorcism board:");
            for (int i = 0; i < 6; i++) {
                c.ghosts[i] = random.nextInt(3);
                for (int j = 0; j < 10; j++) {
                    if (c.ghosts[i] == 0) {
                        grid[i * 10 + j] = 0xff8080ff;
                    } else if (c.ghosts[i] == 1 && j != 2) {
                        grid[i * 10 + 60 * j] = 0xff80ff80;
                    }
                }
                if (c.ghosts[i] == 2) {
                    grid[120 + i * 10] = 0xffff8080;
                }
                line.append(" ").append(GHOSTS[c.ghosts[i]]);
            }
            Out o = new Out();
            o.data.writeShort(grid.length);
            for (int i = 0; i < grid.length; i++) {
                o.data.writeInt(grid[i]);
            }
            o.data.writeByte(GHOSTS.length);
            for (int i = 0; i < GHOSTS.length; i++) {
                o.data.writeUTF(GHOSTS[i]);
            }
            send(EXORCISM, o.toBytes());
            log(line.toString());
        }

        static final String[] GHOSTS = {"Ma ngang", "Ma dọc", "Ma chấm"};

        /** A choice (SELECT 0..2) names the next ghost, a right one gives a talisman (460); after six the score and a new board. */
        boolean exorcise(int choice) throws IOException {
            Character c = character;
            if (c == null || c.ghosts == null || choice < 0 || choice > 2) {
                return false;
            }
            boolean hit = c.ghosts[c.ghostRound] == choice;
            if (hit) {
                c.ghostHits++;
                putInBag((short) 460, (short) 1);
                sendBag();
            }
            log("  ghost " + (c.ghostRound + 1) + " is " + GHOSTS[c.ghosts[c.ghostRound]] + ": " + (hit ? "hit" : "miss"));
            if (++c.ghostRound == c.ghosts.length) {
                log("  exorcism over: " + c.ghostHits + "/6");
                sendText(0, "Diệt ma: " + c.ghostHits + "/6 con.");
                sendGhosts();
            }
            return true;
        }

        /** ACTION at the spot of object 33 (selected first): every fifth gives an ore (458). */
        void act(int id, int x, int y) throws IOException {
            Character c = character;
            if (c == null || id != c.selectedObject) {
                log("  object " + id + " is not selected");
                return;
            }
            c.actions++;
            log("  action " + c.actions + " at " + x + "," + y);
            if (c.actions % 5 == 0) {
                putInBag((short) 458, (short) 1);
                sendBag();
            }
        }

        /** What a new character brings: 21 crystals, an armour, buns, two stacks each of stones and leaves. */
        static void starterItems(Character c) {
            for (int i = 0; i < 21; i++) {
                c.bagIds[i] = 454;
                c.bagCounts[i] = 1;
            }
            short[] ids = {455, 456, 457, 457, 459, 459};
            short[] counts = {1, 30, 10, 5, 3, 4};
            for (int i = 0; i < ids.length; i++) {
                c.bagIds[21 + i] = ids[i];
                c.bagCounts[21 + i] = counts[i];
            }
        }

        /** Stacks on a slot of the same template, else takes the first free slot. */
        void putInBag(short templateId, short count) {
            int free = -1;
            for (int i = 0; i < character.bagIds.length; i++) {
                if (character.bagIds[i] == templateId) {
                    character.bagCounts[i] += count;
                    return;
                }
                if (free < 0 && character.bagIds[i] < 0) {
                    free = i;
                }
            }
            if (free >= 0) {
                character.bagIds[free] = templateId;
                character.bagCounts[free] = count;
            }
        }

        void sendBag() throws IOException {
            sendSlots(BAG, "bag", character.bagIds, character.bagCounts);
        }

        /** BAG / BOX: ubyte n, n x (short template id, -1 empty; short count). */
        void sendSlots(byte type, String what, short[] ids, short[] counts) throws IOException {
            Out o = new Out();
            StringBuffer line = new StringBuffer("  " + what + " sent:");
            o.data.writeByte(ids.length);
            for (int i = 0; i < ids.length; i++) {
                o.data.writeShort(ids[i]);
                o.data.writeShort(counts[i]);
                if (ids[i] >= 0) {
                    line.append(" [" + i + "] item " + ids[i] + " x" + counts[i]);
                }
            }
            send(type, o.toBytes());
            log(line.toString());
        }

        // ---- party, skills on party members, arena and the hang maps ----

        /** The party of this character, or null. */
        Party party() {
            return character == null ? null : (Party) parties.get(character.name);
        }

        /** The session of an online character name, or null. */
        static Session online(String name) {
            synchronized (sessions) {
                for (int i = 0; i < sessions.size(); i++) {
                    Session s = (Session) sessions.elementAt(i);
                    if (s.character != null && s.character.name.equals(name)) {
                        return s;
                    }
                }
            }
            return null;
        }

        void partyCreate() throws IOException {
            log("PARTY_CREATE");
            if (party() != null) {
                sendText(0, "Bạn đã có nhóm.");
                return;
            }
            Party party = new Party();
            party.join(character.name);
            log("  party of " + character.name + " created");
            party.sendList();
        }

        void partyInvite(String name) throws IOException {
            log("PARTY_INVITE name=" + quote(name));
            Party party = party();
            if (party == null || !party.leader().equals(character.name)) {
                sendText(0, "Bạn không phải trưởng nhóm.");
                return;
            }
            if (!name.equals(OTHER_PLAYER) && online(name) == null) {
                sendText(0, name + " không trực tuyến.");
                return;
            }
            if (parties.get(name) != null) {
                sendText(0, name + " đã có nhóm.");
                return;
            }
            // The stand-in's other player accepts at once; a character online too.
            party.join(name);
            log("  " + name + " joins the party of " + character.name + " " + party.names);
            party.sendList();
        }

        void partyJoin(String leader) throws IOException {
            log("PARTY_JOIN leader=" + quote(leader));
            Party party = (Party) parties.get(leader);
            if (party == null && leader.equals(OTHER_PLAYER)) {
                // The stand-in's other player leads a party of its own when asked.
                party = new Party();
                party.join(OTHER_PLAYER);
                log("  party of " + OTHER_PLAYER + " created");
            }
            if (party == null || !party.leader().equals(leader)) {
                sendText(0, "Không tìm thấy nhóm của " + leader + ".");
                return;
            }
            if (party() != null) {
                sendText(0, "Bạn đã có nhóm.");
                return;
            }
            party.join(character.name);
            log("  " + character.name + " joins the party of " + leader + " " + party.names);
            party.sendList();
        }

        void partyLeave() throws IOException {
            log("PARTY_LEAVE");
            Party party = party();
            if (party == null) {
                return;
            }
            party.leave(character.name);
            log("  " + character.name + " leaves the party " + party.names);
            sendPartyList(new Vector());
            party.sendList();
        }

        /** The list as the client reads it: id, class, name, online for each name. */
        void sendPartyList(Vector names) throws IOException {
            Out o = new Out();
            o.data.writeByte(names.size());
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                Session s = online(name);
                o.data.writeInt(s != null ? s.character.id : OTHER.id);
                o.data.writeByte(s != null ? JOB : 0);
                o.data.writeUTF(name);
                o.data.writeBoolean(true);
            }
            send(PARTY_LIST, o.toBytes());
        }

        /** The skills of every character: attacks 1 and 3, heal 47, buffs 51 and 52, revive 49 (job 6); attack 1 is selected, as the client takes it. */
        void sendSkills() throws IOException {
            selectedSkill = SKILL_IDS[0];
            Out o = new Out();
            o.data.writeByte(JOB);
            o.data.writeByte(SKILL_IDS.length);
            for (int i = 0; i < SKILL_IDS.length; i++) {
                o.data.writeByte(SKILL_IDS[i]);
                o.data.writeByte(SKILL_CATEGORIES[i]);
                o.data.writeUTF(SKILL_NAMES[i]);
                o.data.writeShort(SKILL_EFFECTS[i]);
                o.data.writeShort(i == 0 ? 0 : 5);
                o.data.writeShort(1);
                o.data.writeInt(SKILL_COOLDOWNS[i]);
                o.data.writeShort(i == 0 ? 60 : 200);
                o.data.writeShort(i == 0 ? 40 : 120);
                o.data.writeByte(i == 0 ? 3 : 1);
            }
            send(SKILLS, o.toBytes());
        }

        /** Heal 47 and buffs 51 / 52 act on the caster and the party members on its map. */
        void useSkill() throws IOException {
            log("USE_SKILL skill=" + selectedSkill);
            if (selectedSkill != 47 && selectedSkill != 51 && selectedSkill != 52) {
                return;
            }
            castSeen();
            Party party = party();
            Vector names = party != null ? party.names : new Vector();
            if (party == null) {
                names.addElement(character.name);
            }
            byte type = (byte) (selectedSkill == 47 ? 8 : selectedSkill == 51 ? 19 : 20);
            short group = SKILL_EFFECTS[selectedSkill == 47 ? 1 : selectedSkill == 51 ? 2 : 3];
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                Session s = online(name);
                int id;
                if (name.equals(OTHER_PLAYER)) {
                    if (OTHER.hp <= 0 || OTHER.mapId != character.mapId) {
                        continue;
                    }
                    id = OTHER.id;
                    if (selectedSkill == 47) {
                        OTHER.hp = Math.min(OTHER.maxHp, OTHER.hp + 50);
                        log("  heal: " + OTHER_PLAYER + " hp " + OTHER.hp + "/" + OTHER.maxHp);
                    }
                } else if (s != null && s.character.mapId == character.mapId) {
                    id = s.character.id;
                } else {
                    continue;
                }
                log("  " + (selectedSkill == 47 ? "heal" : "buff " + selectedSkill) + " on " + name);
                if (party != null) {
                    party.sendBuff(id, type, group, selectedSkill == 47 ? 1000 : 15000);
                    party.sendOther();
                } else {
                    sendBuff(id, type, group, 15000);
                }
            }
        }

        /** SKILL_USED to the zone: the character's cast of the selected skill went through. */
        void castSeen() throws IOException {
            Out o = new Out();
            o.data.writeInt(character.id);
            o.data.writeShort(selectedSkill);
            if (zone != null) {
                zone.broadcast(SKILL_USED, o.toBytes());
            }
        }

        void sendBuff(int playerId, byte type, short group, int ms) throws IOException {
            Out o = new Out();
            o.data.writeInt(playerId);
            o.data.writeByte(type);
            o.data.writeShort(group);
            o.data.writeInt(ms);
            send(BUFF, o.toBytes());
        }

        /** Revive (skill 49 on a member, or the revive request): a dead member of the party gets half its hp. */
        void reviveMember(int id) throws IOException {
            Party party = party();
            if (party == null || id != OTHER.id || !party.names.contains(OTHER_PLAYER)) {
                sendText(0, "Không thể sử dụng thuật này tại đây.");
                return;
            }
            if (OTHER.hp > 0) {
                return;
            }
            OTHER.hp = OTHER.maxHp / 2;
            log("  " + OTHER_PLAYER + " revived by " + character.name + ", hp " + OTHER.hp + "/" + OTHER.maxHp);
            // the cast first, then what it did
            Out o = new Out();
            o.data.writeInt(character.id);
            o.data.writeShort(49);
            send(SKILL_USED, o.toBytes());
            party.sendOther();
        }

        /**
         * The arena: kind 2 challenges a player (the stand-in's other player accepts if it stands on
         * this map), kind 3 at the arena NPC on map 110 gives the code that starts the match on 111.
         */
        void arena(short kind, String text) throws IOException {
            log("ARENA kind=" + kind + " text=" + quote(text));
            if (kind == 2) {
                if (!text.equals(OTHER_PLAYER) || OTHER.mapId != character.mapId) {
                    sendText(0, text + " không ở đây.");
                    return;
                }
                log("  " + OTHER_PLAYER + " accepts the challenge of " + character.name);
                winSide = true;
                goArena();
            } else if (kind == 3) {
                if (arenaStage != 1 || character.mapId != 110) {
                    return;
                }
                if (!text.equals(String.valueOf(OTHER.id))) {
                    sendText(0, "Mã không đúng.");
                    return;
                }
                arenaStage = 2;
                log("  match " + character.name + " vs " + OTHER_PLAYER + " on map 111 for " + MATCH_SECONDS + " s");
                OTHER.mapId = 111;
                character.mapId = 111;
                enterMap();
                Out o = new Out();
                o.data.writeShort(4);
                o.data.writeInt(MATCH_SECONDS);
                send(ARENA, o.toBytes());
                new Thread(new Runnable() {
                    public void run() {
                        runMatch();
                    }
                }).start();
            }
        }

        /** Opening the arena panel (NPC 5, entry 1): the other player challenges at once, in slot 1. */
        void arenaPanel() throws IOException {
            challenged = true;
            log("  " + OTHER_PLAYER + " challenges " + character.name + " (slot 1)");
            Out o = new Out();
            o.data.writeShort(1);
            o.data.writeInt(1);
            send(ARENA, o.toBytes());
        }

        void arenaSlot(byte slot) throws IOException {
            log("SELECT_SLOT slot=" + slot);
            if (slot == 1 && challenged && arenaStage == 0) {
                log("  " + character.name + " accepts the challenge of " + OTHER_PLAYER);
                challenged = false;
                winSide = false;
                goArena();
            }
        }

        void goArena() throws IOException {
            homeMap = character.mapId;
            homeArea = character.areaId;
            arenaStage = 1;
            OTHER.mapId = 110;
            character.mapId = 110;
            enterMap();
        }

        /**
         * The match: on the lose side the other player hits this character every 2 s; the win side
         * hits the other player itself (ATTACK). A death ends it 3 s later, the time limit at the
         * latest; then both are back home with full hp, and the other player challenges again.
         */
        void runMatch() {
            long end = System.currentTimeMillis() + MATCH_SECONDS * 1000L;
            long deadAt = 0;
            try {
                while (System.currentTimeMillis() < end && arenaStage == 2) {
                    Thread.sleep(2000);
                    if (!winSide && character.hp > 0 && OTHER.hp > 0) {
                        character.hp = Math.max(0, character.hp - 25);
                        log("  " + OTHER_PLAYER + " hits " + character.name + ": hp " + character.hp);
                        sendSelfHp();
                    }
                    if (deadAt == 0 && (character.hp <= 0 || OTHER.hp <= 0)) {
                        deadAt = System.currentTimeMillis();
                        log("  " + (character.hp <= 0 ? character.name : OTHER_PLAYER) + " lost the match");
                    }
                    if (deadAt != 0 && System.currentTimeMillis() - deadAt >= 3000) {
                        break;
                    }
                }
                arenaStage = 0;
                log("  match over, back to map " + homeMap);
                character.hp = character.maxHp;
                OTHER.hp = OTHER.maxHp;
                OTHER.mapId = homeMap;
                character.mapId = homeMap;
                character.areaId = homeArea;
                enterMap();
                sendSelfHp();
                if (!winSide) {
                    arenaPanel();
                }
            } catch (Exception e) {
                log("  match ended: " + e);
            }
        }

        // ---- hits back, death and revive, the PK target, pickup ----

        /** A live monster (monsterId, attackerId -1) or a player (attackerId, monsterId -1) hits the character. */
        void struck(int damage, int attackerId, int monsterId) throws IOException {
            if (character.hp <= 0) {
                return;
            }
            character.hp = Math.max(0, character.hp - damage);
            log("  " + character.name + " is hit for " + damage + ": hp " + character.hp + "/" + character.maxHp + (character.hp == 0 ? ", dead" : ""));
            sendHp(character.id, character.hp, attackerId, monsterId);
        }

        /** A dead character stands up with full hp (REVIVE where it lies, RETURN_TOWN in the town). */
        void revive() throws IOException {
            if (character.hp > 0) {
                return;
            }
            character.hp = character.maxHp;
            log("  " + character.name + " revived on map " + character.mapId + " zone " + character.areaId);
            sendHp(character.id, character.hp, -1);
        }

        /** An ATTACK on the PK target in its zone: it loses HIT_DAMAGE and hits back; at 0 hp it lies dead for RESPAWN_MS. */
        void hitPk() throws IOException {
            synchronized (PK) {
                if (PK.hp <= 0 || character.mapId != PK.mapId || character.areaId != 0) {
                    return;
                }
                PK.hp = Math.max(0, PK.hp - HIT_DAMAGE);
                pkDeadAt = System.currentTimeMillis();
            }
            log("  " + PK.name + " is hit: hp " + PK.hp + "/" + PK.maxHp + (PK.hp == 0 ? ", dead" : ""));
            sendHp(PK.id, PK.hp, character.id);
            if (PK.hp > 0) {
                struck(PK_DAMAGE, PK.id, -1);
            }
        }

        /**
         * Takes a ground item into the bag: everyone in the zone sees it go (PICKUP), the taker
         * gets its bag. A full bag is refused with the text PickupClaim knows.
         */
        void pickup(short id) throws IOException {
            boolean room = false;
            for (int i = 0; i < character.bagIds.length; i++) {
                room |= character.bagIds[i] < 0;
            }
            if (!room) {
                sendText(0, "Hành trang đã đầy");
                return;
            }
            int templateId = take(this, id);
            if (templateId < 0) {
                log("  item " + id + " is not on the ground");
                return;
            }
            putInBag((short) templateId, (short) 1);
            log("  item " + id + " (template " + templateId + ") picked up");
            Out o = new Out();
            o.data.writeShort(id);
            o.data.writeInt(character.id);
            if (zone != null) {
                zone.broadcast(PICKUP, o.toBytes());
            }
            sendBag();
        }

        void sendHp(int playerId, int hp, int attackerId) throws IOException {
            sendHp(playerId, hp, attackerId, -1);
        }

        void sendHp(int playerId, int hp, int attackerId, int monsterId) throws IOException {
            Out o = new Out();
            o.data.writeInt(playerId);
            o.data.writeInt(hp);
            // the character's own mp (the fight needs it for its skills); the others' mp is not kept
            o.data.writeInt(character != null && playerId == character.id ? character.mp : 0);
            o.data.writeInt(attackerId);
            o.data.writeShort(monsterId);
            send(HP, o.toBytes());
        }

        void sendSelfHp() throws IOException {
            sendHp(character.id, character.hp, OTHER.id);
        }

        /** The other player on this character's map, as PLAYER_ADD. */
        void sendOtherPlayer() throws IOException {
            send(PLAYER_ADD, playerAdd(OTHER.id, OTHER.name, 0, 0, 10, OTHER.x, OTHER.y, OTHER.hp, OTHER.maxHp, 1, 11, 9, 10));
        }
    }

    /** The map links of the client (MapManager.mapLinks): LINKS[map] lists the maps its exits lead to, in order. */
    static final String[] LINKS = {
        "27", "2,3,27,72,91,94,105,114,125,157,139,113,80", "6,1", "1,4", "3,5", "7,4", "7,2,20,21", "6,5,8", "7,9", "8,10",
        "9,11,17,22,32,38,43,48,139", "12,10", "11,57", "57,14", "13,15", "14,16", "15,17", "16,18,10,22,32,38,43,48,139", "17,19", "18,58",
        "6", "22,6", "23,21,10,17,32,38,43,48,139", "22,69,25", "59,36", "23,26", "27,25", "26,28,1,72,91,94,105,114,125,157,139,113,80", "27,60", "60,30",
        "29,31", "32,30", "31,61,10,17,22,38,43,48,139", "61,34", "35,33", "34,66", "37,24", "36", "67,68,10,17,22,32,43,48,139", "72,46,40",
        "39,65,41", "42,40,43", "62,41", "41,44,10,17,22,32,38,48,139", "43,45", "44,53", "63,39,47", "46,48", "47,50,10,17,22,32,38,43,139", "50,51",
        "48,49", "52,49", "51,64", "54,45", "55,53", "54", "72", "12,13", "19", "68,24",
        "28,29", "33,32", "42", "46", "52", "40", "67,35", "66,38", "59,38", "70,23",
        "69,71", "72,70", "71,39,1,27,91,94,105,114,125,157,139,113,80", "1", "", "", "", "", "", "",
        "81,82,83", "80,84", "80,85", "80,86", "81,87", "82,88", "83,89", "84,90", "85,90", "86,90",
        "", "92", "91,93", "92", "95", "94,96", "95,97", "96", "99", "98,101,100,102",
        "99,103", "99,103", "99,103", "101,102,104,100", "103", "107,106,108", "105,109", "105,109", "105,109", "106,107,108",
        "", "", "113", "112", "115", "114,116", "115", "", "", "",
        "", "", "", "", "", "126", "125,127", "126,128", "127", "",
        "", "", "", "", "138", "138", "138", "138", "134,135,136,137", "140",
        "139,141", "140,142", "141,143", "142,144", "143,145", "144,146", "145,147", "146,148", "147", "",
        "", "", "", "", "", "", "", "158,159", "157,159", "158,157",
        "", "", "165,163,164", "162", "162", "162",
    };

    // Part sets as CharCreateScreen picks them: gender 0 body 9, leg 10, heads 11-14; gender 1
    // body 0, leg 1, heads 2-5 (type 0 head, 1 body, 2 leg).
    static final byte[] PART_TYPES = {1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0};
    static final int[] PART_CELLS = {8, 18, 10};
    static final int PART_IMAGE_BASE = 3000;

    /** A blank (transparent) PNG of a part image's size, or null if the id is no part image. */
    static byte[] partImage(int id) throws IOException {
        int set = (id - PART_IMAGE_BASE) / 20;
        if (id < PART_IMAGE_BASE || set >= PART_TYPES.length || (id - PART_IMAGE_BASE) % 20 >= PART_CELLS[PART_TYPES[set]]) {
            return null;
        }
        int type = PART_TYPES[set];
        int w = type == 1 ? 14 : 12;
        int h = type == 0 ? 14 : 12;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- the world of each map and zone: NPCs, monsters, ground items, players ----

    /** The placeholder of every image but the character parts: a blank 12 x 12 PNG. */
    static byte[] iconImage() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An effect's frames: one 12 x 12 square of its image drawn above the spot, six steps long, in
     * Effect's layout (kind 1) or SkillEffect's (kind 4: a bottom part and a top part).
     */
    static byte[] effectFrames(byte kind) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeByte(1);
        if (kind == 1) {
            o.data.write(new byte[] {0, 0, 0, 12, 12});
            o.data.writeShort(1);
            o.data.writeByte(1);
            o.data.writeShort(-6);
            o.data.writeShort(-12);
            o.data.writeByte(0);
            o.data.writeShort(6);
            for (int i = 0; i < 6; i++) {
                o.data.writeShort(0);
            }
            return o.toBytes();
        }
        o.data.write(new byte[] {0, 0, 0, 12, 12});
        o.data.writeShort(1);
        o.data.writeByte(2);
        for (int layer = 0; layer < 2; layer++) {
            o.data.writeShort(-6);
            o.data.writeShort(-12 - layer * 36);
            o.data.writeByte(0);
            o.data.writeByte(0);
            o.data.writeByte(layer);
        }
        o.data.writeByte(6);
        for (int i = 0; i < 6; i++) {
            o.data.writeShort(0);
        }
        // a skipped byte, three empty tables, three offsets
        o.data.write(new byte[7]);
        return o.toBytes();
    }

    /** Where characters, NPCs, monsters and items stand: the top of the ground rows of enterMap's map. */
    static final short GROUND_Y = 312;
    /** Zones per map (the zone scan looks at zones 15 to 29). */
    static final int ZONES = 30;

    /** NPC types (AnimatedUnit.unitTypes): id, name, menu (entry 0 of each is shown, the rest are its sub-choices). */
    static final short[] NPC_TYPE_IDS = {0, 1, 2, 5, 7, 8, 9, 13, 25, 26, 30, 43};
    static final String[] NPC_TYPE_NAMES = {"Võ quan", "Lái đò", "Thầy phong thủy", "Quản đấu trường", "Người gác cửa", "Phu xe",
            "Trưởng làng", "Quản khu", "Thầy đồ", "Chủ tiệm", "Bà đồng", "Admin"};
    static final String[][][] NPC_TYPE_MENUS = {
        {{"Nói chuyện"}, {"Luyện tập", "Hỏi đường", "Bãi luyện"}, {"Đi hang động", "Hỏi đường", "Hang 1", "Hang 2", "Hang 3", "Hang 4", "Hang 5", "Hang 6"}},
        {{"Qua sông"}},
        {{"Nói chuyện"}, {"Xem quẻ"}, {"Dịch chuyển", "Cổng 1", "Cổng 2", "Cổng 3", "Cổng 4", "Cổng 5"}},
        {{"Nói chuyện"}, {"Đấu trường"}, {"Đi bản đồ 139"}},
        {{"Nói chuyện"}, {"Cửa 1"}, {"Cửa 2"}, {"Cửa 3"}},
        {{"Đi làng 1"}, {"Đi làng 27"}, {"Đi làng 72"}},
        {{"Nói chuyện"}},
        {{"Chuyển khu"}},
        {{"NV mỗi ngày"}, {"NV Truy bắt Tà Thú"}, {"Đi bản đồ", "Bản đồ 98", "Bản đồ 104"}, {"Đi bản đồ 113"}},
        {{"Cửa hàng"}, {"Quầy sách"}},
        {{"Lật bài"}},
        {{"Về làng"}}};
    /** Where NPC 0's choices go (MapManager.executeRoute): [entry][choice] a map, -1 none (it tells these). */
    static final int[][] NPC0_MAPS = {{}, {-1, 80}, {-1, 91, 94, 105, 114, 125, 157}};
    /** Monster templates by kind (Monster.templates): name and base max hp (10x is an elite, 100x a boss). */
    static final String[] MONSTER_NAMES = {"Thỏ trắng", "Sói xám", "Tà thú", "Gấu nâu"};
    static final int[] MONSTER_BASE_HP = {100, 200, 1000, 300};
    /** What one ATTACK takes off each monster it names. */
    static final int HIT_DAMAGE = 60;
    static final long RESPAWN_MS = 30000;
    /** What a live monster hits back for on each ATTACK; the character has 100 hp. */
    static final int MOB_DAMAGE = 5;
    /** The experience a kill gives, and the levels of the experience table (PART_TABLE). */
    static final long KILL_EXPERIENCE = 10;
    /** What a kill pays into the purse. */
    static final int KILL_MONEY = 1;
    static final int MAX_LEVEL = 100;
    /** The zone of every hunting map with a special monster (ZoneScanner stops there). */
    static final int SPECIAL_ZONE = 20;
    /** The PK target: a player with its PK flag up (faction 3) in zone 0 of map 2, who hits back. */
    static final Body PK = pkBody();
    static final int PK_DAMAGE = 10;
    static long pkDeadAt;

    static boolean isTown(int map) {
        return map == 1 || map == 27 || map == 72;
    }

    /** The NPCs of a map: rows {type id, x}. Every map has the zone NPC 13. */
    static short[][] npcsOf(int map) {
        if (map == 110) {
            // the arena map: its keeper NPC 0 takes the accept code
            return new short[][] {{13, 48}, {0, 288}};
        }
        if (map == 1) {
            return new short[][] {{13, 48}, {25, 96}, {26, 144}, {9, 192}, {43, 240}, {8, 288}, {5, 336}, {0, 384}, {2, 432}, {1, 480}};
        }
        if (map == 72) {
            return new short[][] {{13, 48}, {8, 144}, {2, 240}, {5, 336}, {30, 432}};
        }
        if (isTown(map)) {
            return new short[][] {{13, 48}, {8, 144}, {2, 240}, {5, 336}};
        }
        if (Session.isDoor(map)) {
            return new short[][] {{13, 48}, {7, 144}};
        }
        return new short[][] {{13, 48}};
    }

    static class Mob {
        short id;
        short kind;
        int hp;
        int maxHp;
        short x;
        short spawnX;
        byte state = 2;
        byte tier;
        boolean special;
        long deadAt;
    }

    static class GroundItem {
        short id;
        short templateId;
        short x;
    }

    /** One zone of one map: its monsters and items, and the sessions in it. */
    static class Zone {
        final int map;
        final int area;
        final Vector mobs = new Vector();
        final Vector items = new Vector();
        final Vector sessions = new Vector();
        short nextItemId = 1;

        Zone(int map, int area) {
            this.map = map;
            this.area = area;
            if (map == 110 || map == 111) {
                return;
            }
            if (map >= 157 && map <= 159) {
                // the caves of the hang hunt: three of one kind each (199, 200, 198), no item
                for (int i = 0; i < 3; i++) {
                    addMob((short) (map == 157 ? 199 : map == 158 ? 200 : 198), 288 + i * 56, MONSTER_BASE_HP[0], (byte) 0);
                }
                return;
            }
            // a mana potion lies on the ground; four normal monsters (kinds 0 and 1), an elite
            // bear; a beast in the quest map's zones 0, 5, 10, ... (those the beast quest hunts)
            GroundItem item = new GroundItem();
            item.id = nextItemId++;
            item.templateId = 1;
            item.x = 264;
            items.addElement(item);
            short[] kinds = {0, 1, 0, 1, 3};
            for (int i = 0; i < kinds.length; i++) {
                // on the quest maps (NPC 25's, the chain's hunt) the normal ones stand more than 200 px
                // from the elite and the beast, which a quest hunting normal monsters keeps away from
                // (nearSpecialTarget)
                int x = (map == QUEST_MAP || map == Session.CHAIN_HUNT_MAP) && i < 4 ? 96 + i * 40 : 288 + i * 56;
                addMob(kinds[i], x, i == 4 ? MONSTER_BASE_HP[3] * 10 : MONSTER_BASE_HP[kinds[i]], (byte) 0);
            }
            if (area == SPECIAL_ZONE) {
                addMob((short) 3, 500, MONSTER_BASE_HP[3], (byte) 0);
                ((Mob) mobs.lastElement()).special = true;
            }
            if (map == QUEST_MAP && area % 5 == 0) {
                addMob(BEAST_MONSTER, 460, MONSTER_BASE_HP[BEAST_MONSTER], (byte) 3);
            }
        }

        void addMob(short kind, int x, int maxHp, byte tier) {
            Mob m = new Mob();
            m.id = (short) (100 + mobs.size());
            m.kind = kind;
            m.hp = m.maxHp = maxHp;
            m.x = m.spawnX = (short) x;
            m.tier = tier;
            mobs.addElement(m);
        }

        Mob mob(int id) {
            for (int i = 0; i < mobs.size(); i++) {
                Mob m = (Mob) mobs.elementAt(i);
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }

        /** Sends one message to every session in the zone. */
        void broadcast(byte type, byte[] payload) {
            for (int i = 0; i < sessions.size(); i++) {
                try {
                    ((Session) sessions.elementAt(i)).send(type, payload);
                } catch (IOException e) {
                }
            }
        }
    }

    static final Hashtable zones = new Hashtable(); // Integer(map * 256 + area) -> Zone
    static Thread worldThread;

    static synchronized Zone zone(int map, int area) {
        Integer key = new Integer(map * 256 + (area & 0xff));
        Zone z = (Zone) zones.get(key);
        if (z == null) {
            z = new Zone(map, area);
            zones.put(key, z);
        }
        return z;
    }

    static byte[] mobAdd(Mob m) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeShort(m.id);
        o.data.writeBoolean(false);
        o.data.writeBoolean(false);
        o.data.writeBoolean(false);
        o.data.writeBoolean(false);
        o.data.writeBoolean(false);
        o.data.writeShort(m.kind);
        o.data.writeInt(1 + m.kind);
        o.data.writeInt(m.hp);
        o.data.writeInt(m.maxHp);
        o.data.writeInt(0);
        o.data.writeShort(m.x);
        o.data.writeShort(GROUND_Y);
        o.data.writeByte(m.state);
        o.data.writeByte(m.tier);
        o.data.writeBoolean(m.special);
        o.data.writeBoolean(false);
        return o.toBytes();
    }

    static byte[] itemAdd(GroundItem item, int originX) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeShort(item.id);
        o.data.writeShort(item.templateId);
        o.data.writeShort(item.x);
        o.data.writeShort(GROUND_Y);
        o.data.writeShort(originX);
        return o.toBytes();
    }

    static byte[] playerAdd(Character c) throws IOException {
        return playerAdd(c.id, c.name, c.gender, c.look, c.level, c.x, c.y, c.hp, c.maxHp, 1, c.look, c.gender == 0 ? 9 : 0, c.gender == 0 ? 10 : 1);
    }

    /** PLAYER_ADD: id, name, gender, look, level, x, y, hp, max hp, faction, party -1, state (5 = dead), head, body, leg. */
    static byte[] playerAdd(int id, String name, int gender, int look, int level, int x, int y, int hp, int maxHp, int faction,
            int head, int body, int leg) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeInt(id);
        o.data.writeUTF(name);
        o.data.writeByte(gender);
        o.data.writeShort(look);
        o.data.writeShort(level);
        o.data.writeShort(x);
        o.data.writeShort(y);
        o.data.writeInt(hp);
        o.data.writeInt(maxHp);
        o.data.writeByte(faction);
        o.data.writeInt(-1);
        o.data.writeByte(hp > 0 ? 0 : 5);
        o.data.writeShort(head);
        o.data.writeShort(body);
        o.data.writeShort(leg);
        return o.toBytes();
    }

    static Body pkBody() {
        Body b = new Body(901, "Hung");
        b.mapId = 2;
        b.x = 400;
        return b;
    }

    /** The PK target as PLAYER_ADD: faction 3, no party. */
    static byte[] pkAdd() throws IOException {
        return playerAdd(PK.id, PK.name, 0, 12, 20, PK.x, PK.y, PK.hp, PK.maxHp, 3, 12, 9, 10);
    }

    /** A dead PK target stands up again RESPAWN_MS after its death. */
    static void pkTick(long now) throws IOException {
        synchronized (PK) {
            if (PK.hp > 0 || now - pkDeadAt < RESPAWN_MS) {
                return;
            }
            PK.hp = PK.maxHp;
        }
        log("[world] " + PK.name + " stands up again");
        Session.Out o = new Session.Out();
        o.data.writeInt(PK.id);
        o.data.writeInt(PK.hp);
        o.data.writeInt(0);
        o.data.writeInt(-1);
        o.data.writeShort(-1);
        zone(PK.mapId, 0).broadcast(HP, o.toBytes());
    }

    static byte[] playerId(int id) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeInt(id);
        return o.toBytes();
    }

    /** The game data the world messages rest on, once per session: NPC types and monster templates. */
    static void sendTypes(Session s) throws IOException {
        Session.Out o = new Session.Out();
        // the table is indexed by type id (AutoQuestTask2 reads unitTypes[npc id]); ids without an
        // NPC get an empty type
        int count = NPC_TYPE_IDS[NPC_TYPE_IDS.length - 1] + 1;
        o.data.writeByte(count);
        for (int id = 0; id < count; id++) {
            int i = npcTypeIndex(id);
            o.data.writeShort(id);
            o.data.writeUTF(i < 0 ? "" : NPC_TYPE_NAMES[i]);
            o.data.writeShort(11 + (i < 0 ? 0 : i) % 4);
            o.data.writeShort(9);
            o.data.writeShort(10);
            writeTexts(o, i < 0 ? new String[0][] : NPC_TYPE_MENUS[i]);
        }
        s.send(UNIT_TYPES, o.toBytes());
        o = new Session.Out();
        o.data.writeByte(MONSTER_NAMES.length);
        for (int i = 0; i < MONSTER_NAMES.length; i++) {
            o.data.writeUTF(MONSTER_NAMES[i]);
            o.data.writeInt(MONSTER_BASE_HP[i]);
        }
        s.send(MONSTER_TEMPLATES, o.toBytes());
    }

    static void writeTexts(Session.Out o, String[][] texts) throws IOException {
        o.data.writeByte(texts.length);
        for (int i = 0; i < texts.length; i++) {
            o.data.writeByte(texts[i].length);
            for (int j = 0; j < texts[i].length; j++) {
                o.data.writeUTF(texts[i][j]);
            }
        }
    }

    static int npcTypeIndex(int typeId) {
        for (int i = 0; i < NPC_TYPE_IDS.length; i++) {
            if (NPC_TYPE_IDS[i] == typeId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After MAP_ENTER: the session leaves its old zone (the players there see it go) and gets the
     * new zone's NPCs, monsters, items and players (who see it come).
     */
    static synchronized void enter(Session s) throws IOException {
        leave(s);
        if (!s.typesSent) {
            s.typesSent = true;
            sendTypes(s);
            // a timed notice (PacketHandler sub-command 2): id, text, seconds, type, extra
            Session.Out o = new Session.Out();
            o.data.writeByte(2);
            o.data.writeShort(1);
            o.data.writeUTF("Sự kiện: x2 kinh nghiệm");
            o.data.writeInt(600);
            o.data.writeShort(0);
            o.data.writeByte(0);
            s.send(NOTICE, o.toBytes());
        }
        Character c = s.character;
        Zone z = zone(c.mapId, c.areaId);
        short[][] npcs = npcsOf(c.mapId);
        Session.Out o = new Session.Out();
        o.data.writeByte(npcs.length);
        for (int i = 0; i < npcs.length; i++) {
            o.data.writeShort(1 + i);
            o.data.writeByte(0);
            o.data.writeShort(npcs[i][1]);
            o.data.writeShort(GROUND_Y);
            o.data.writeByte(npcs[i][0]);
        }
        s.send(NPC_LIST, o.toBytes());
        for (int i = 0; i < z.mobs.size(); i++) {
            s.send(MONSTER_ADD, mobAdd((Mob) z.mobs.elementAt(i)));
        }
        for (int i = 0; i < z.items.size(); i++) {
            GroundItem item = (GroundItem) z.items.elementAt(i);
            s.send(ITEM_ADD, itemAdd(item, item.x));
        }
        if (OTHER.mapId == c.mapId) {
            sendOtherLooks(s);
        }
        byte[] me = playerAdd(c);
        for (int i = 0; i < z.sessions.size(); i++) {
            Session other = (Session) z.sessions.elementAt(i);
            s.send(PLAYER_ADD, playerAdd(other.character));
            other.send(PLAYER_ADD, me);
        }
        z.sessions.addElement(s);
        s.zone = z;
        s.log("  world of map " + c.mapId + " zone " + c.areaId + ": " + npcs.length + " NPCs, " + z.mobs.size() + " monsters, "
                + z.items.size() + " items, " + (z.sessions.size() - 1) + " other players");
        startWorld();
    }

    /**
     * The other player's equipment (PacketHandler sub-command 0: a wooden sword in slot 0, the
     * other four slots empty) and its pet (sub-command 1: kind 1, not evolved).
     */
    static void sendOtherLooks(Session s) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeByte(0);
        o.data.writeInt(OTHER.id);
        for (int i = 0; i < 5; i++) {
            o.data.writeShort(i == 0 ? 2 : -1);
            if (i == 0) {
                o.data.writeByte(3);
                o.data.writeLong(0);
                o.data.writeByte(0);
                o.data.writeByte(1);
                o.data.writeByte(1);
                o.data.writeInt(15);
            }
        }
        s.send(NOTICE, o.toBytes());
        o = new Session.Out();
        o.data.writeByte(1);
        o.data.writeInt(OTHER.id);
        o.data.writeShort(1);
        o.data.writeByte(0);
        s.send(NOTICE, o.toBytes());
    }

    /** The session's character leaves its zone (a map change or the connection's end). */
    static synchronized void leave(Session s) throws IOException {
        Zone z = s.zone;
        s.zone = null;
        if (z == null || !z.sessions.removeElement(s)) {
            return;
        }
        z.broadcast(PLAYER_REMOVE, playerId(s.character.id));
    }

    /** A MOVE: the others in the zone see the character walk. */
    static synchronized void moved(Session s) throws IOException {
        Zone z = s.zone;
        if (z == null) {
            return;
        }
        Session.Out o = new Session.Out();
        o.data.writeInt(s.character.id);
        o.data.writeShort(s.character.x);
        o.data.writeShort(s.character.y);
        byte[] payload = o.toBytes();
        for (int i = 0; i < z.sessions.size(); i++) {
            Session other = (Session) z.sessions.elementAt(i);
            if (other != s) {
                other.send(PLAYER_MOVE, payload);
            }
        }
    }

    /** ZONE_LIST: the players in each zone of the session's map (the other player counts in zone 0 of its map). */
    static synchronized void zoneList(Session s) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeByte(ZONES);
        StringBuffer line = new StringBuffer("  zones:");
        for (int i = 0; i < ZONES; i++) {
            int n = zone(s.character.mapId, i).sessions.size() + (i == 0 && OTHER.mapId == s.character.mapId ? 1 : 0);
            o.data.writeByte(n);
            line.append(' ').append(n);
        }
        s.send(ZONE_LIST, o.toBytes());
        s.log(line.toString());
    }

    /**
     * An ATTACK on a monster of the session's zone: it loses HIT_DAMAGE; at 0 hp it dies (state 0),
     * drops a potion and respawns after RESPAWN_MS. Returns the kind of a monster it killed, else -1.
     */
    static synchronized int hit(Session s, int id) throws IOException {
        Zone z = s.zone;
        Mob m = z == null ? null : z.mob(id);
        if (m == null || m.state == 0) {
            return -1;
        }
        strike(z, m, s.character.id);
        s.log("  monster " + m.id + " (" + (m.kind < MONSTER_NAMES.length ? MONSTER_NAMES[m.kind] : "kind " + m.kind) + ") hp " + m.hp + "/" + m.maxHp + (m.hp == 0 ? ", killed" : ""));
        if (m.hp > 0) {
            s.struck(MOB_DAMAGE, -1, m.id);
            return -1;
        }
        GroundItem item = drop(z, m);
        s.log("  item " + item.id + " (template " + item.templateId + ") dropped at x=" + item.x);
        return m.kind;
    }

    /** A blow of player attackerId on m: it loses HIT_DAMAGE, at 0 hp it dies; the zone sees its hp and who hit it. */
    static void strike(Zone z, Mob m, int attackerId) throws IOException {
        m.hp = Math.max(0, m.hp - HIT_DAMAGE);
        if (m.hp == 0) {
            m.state = 0;
            m.deadAt = System.currentTimeMillis();
        }
        Session.Out o = new Session.Out();
        o.data.writeShort(m.id);
        o.data.writeInt(m.hp);
        o.data.writeByte(m.state);
        o.data.writeInt(attackerId);
        z.broadcast(MONSTER_HP, o.toBytes());
    }

    /** A killed monster's drop where it fell: a rabbit drops a potion, a wolf a stone, a bear a sword (for the pickup filters). */
    static GroundItem drop(Zone z, Mob m) throws IOException {
        GroundItem item = new GroundItem();
        item.id = z.nextItemId++;
        item.templateId = m.kind == 1 ? (short) 457 : m.kind == 3 ? (short) 2 : 0;
        item.x = (short) (m.x + 16);
        z.items.addElement(item);
        z.broadcast(ITEM_ADD, itemAdd(item, m.x));
        return item;
    }

    /**
     * The other player, leading a party with a member in its zone (zone 0 of its map), hits the
     * live monster nearest it within 200 px.
     */
    static synchronized void otherHits(Party party) throws IOException {
        Zone z = zone(OTHER.mapId, 0);
        boolean memberHere = false;
        for (int i = 0; i < z.sessions.size(); i++) {
            memberHere |= party.names.contains(((Session) z.sessions.elementAt(i)).character.name);
        }
        if (!memberHere || !party.leader().equals(OTHER_PLAYER)) {
            return;
        }
        Mob best = null;
        for (int i = 0; i < z.mobs.size(); i++) {
            Mob m = (Mob) z.mobs.elementAt(i);
            if (m.state != 0 && Math.abs(m.x - OTHER.x) <= 200 && (best == null || Math.abs(m.x - OTHER.x) < Math.abs(best.x - OTHER.x))) {
                best = m;
            }
        }
        if (best == null) {
            return;
        }
        strike(z, best, OTHER.id);
        log("[party] " + OTHER_PLAYER + " hits monster " + best.id + ": hp " + best.hp + "/" + best.maxHp + (best.hp == 0 ? ", killed" : ""));
        if (best.hp == 0) {
            drop(z, best);
        }
    }

    /** Takes a ground item of the session's zone off the ground: its template id, -1 if it is not there. */
    static synchronized int take(Session s, int itemId) {
        Zone z = s.zone;
        for (int i = 0; z != null && i < z.items.size(); i++) {
            GroundItem item = (GroundItem) z.items.elementAt(i);
            if (item.id == itemId) {
                z.items.removeElementAt(i);
                return item.templateId;
            }
        }
        return -1;
    }

    /** Every 1.5 s the live monsters of zones with players step about their spawn point, and dead ones respawn. */
    static synchronized void startWorld() {
        if (worldThread != null) {
            return;
        }
        worldThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1500);
                        tick();
                    } catch (Exception e) {
                        log("[world] " + e);
                    }
                }
            }
        });
        worldThread.setDaemon(true);
        worldThread.start();
    }

    static synchronized void tick() throws IOException {
        long now = System.currentTimeMillis();
        pkTick(now);
        for (java.util.Enumeration e = zones.elements(); e.hasMoreElements();) {
            Zone z = (Zone) e.nextElement();
            if (z.sessions.size() == 0) {
                continue;
            }
            for (int i = 0; i < z.mobs.size(); i++) {
                Mob m = (Mob) z.mobs.elementAt(i);
                if (m.state == 0) {
                    if (now - m.deadAt >= RESPAWN_MS) {
                        m.state = 2;
                        m.hp = m.maxHp;
                        m.x = m.spawnX;
                        z.broadcast(MONSTER_ADD, mobAdd(m));
                    }
                    continue;
                }
                m.x = (short) Math.max(m.spawnX - 24, Math.min(m.spawnX + 24, m.x + random.nextInt(17) - 8));
                Session.Out o = new Session.Out();
                o.data.writeShort(m.id);
                o.data.writeShort(m.x);
                o.data.writeShort(GROUND_Y);
                z.broadcast(MONSTER_MOVE, o.toBytes());
            }
        }
    }

    /** NPC_MENU: the menu of NPC type npc, as the client shows it. */
    static void sendNpcMenu(Session s, int npc, String[][] texts) throws IOException {
        Session.Out o = new Session.Out();
        o.data.writeShort(npc);
        writeTexts(o, texts);
        s.send(NPC_MENU, o.toBytes());
        StringBuffer line = new StringBuffer("  menu of NPC " + npc + ":");
        for (int i = 0; i < texts.length; i++) {
            line.append(i > 0 ? " |" : "").append(' ').append(quote(texts[i][0]));
        }
        s.log(line.toString());
    }

    /** An NPC's menu as its type has it (the quest NPCs send their own, see questMenu). */
    static String[][] npcMenu(int npc) {
        int i = npcTypeIndex(npc);
        return i < 0 ? new String[0][] : NPC_TYPE_MENUS[i];
    }

    /**
     * A choice in a plain NPC's menu (zone NPC 13, Admin 43, NPC 0 where it sends no one, the
     * village head 9 outside the quest chain): the NPC answers in a dialog. True when it was one.
     */
    static boolean plainChoice(Session s, int npc, int menu, int option) throws IOException {
        int i = npcTypeIndex(npc);
        if (npc != 13 && npc != 43 && npc != 0 || i < 0 || menu < 0 || menu >= NPC_TYPE_MENUS[i].length) {
            return false;
        }
        String label = NPC_TYPE_MENUS[i][menu][0];
        s.log("  " + NPC_TYPE_NAMES[i] + ": " + quote(label));
        if (npc == 13) {
            s.sendText(1, NPC_TYPE_NAMES[i] + ": bản đồ này có " + ZONES + " khu, con đang ở khu " + s.character.areaId + ".");
            zoneList(s);
        } else if (npc == 0) {
            // any choice of NPC 0 that is no transfer: it tells where its choices go
            StringBuffer sb = new StringBuffer(NPC_TYPE_NAMES[i]).append(':');
            for (int m = 0; m < NPC0_MAPS.length; m++) {
                for (int k = 0; k < NPC0_MAPS[m].length; k++) {
                    if (NPC0_MAPS[m][k] >= 0) {
                        sb.append(' ').append(NPC_TYPE_MENUS[i][m][k + 1]).append(": bản đồ ").append(NPC0_MAPS[m][k]).append('.');
                    }
                }
            }
            s.sendText(1, sb.toString());
        } else {
            s.sendText(1, NPC_TYPE_NAMES[i] + ": ta đưa con về làng.");
            s.character.mapId = 1;
            s.character.areaId = 0;
            s.enterMap();
        }
        return true;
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
