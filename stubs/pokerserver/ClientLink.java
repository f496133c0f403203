/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * One client connection: the handshake (plaintext FB/A1/FA/FE, session key and cipher from the client's own
 * classes), then the encrypted messages both ways (protocol.md sections 2 to 4). Every reply follows from what
 * the client sent and the stand-in's state.
 */
package pokerserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

final class ClientLink implements Runnable {
    /** What the client shows, so that nothing reaches it that it cannot take (protocol.md 1.5). */
    static final int MENU = 0, LOBBY = 1, OPENING = 2, AT_TABLE = 3;
    /** Login refusal codes [choice]: 1 unknown user, 2 wrong password. */
    private static final int UNKNOWN_USER = 1, BAD_PASSWORD = 2;

    private final Socket socket;
    private InputStream rawIn;
    private OutputStream rawOut;
    private Object inCipher;
    private Object outCipher;
    private volatile boolean closed;
    PokerServer.Account account;
    int view = MENU;
    int[] lobbyFilter;
    PokerTable table;
    boolean realMoney;
    /** Quick seat: the seat to offer with 0xF1 once the table screen is up. */
    int offerSeat = -1;
    /** Table messages held while the table screen is opening. */
    private final Vector held = new Vector();

    /** One server message: type, int length, payload (0xF9 alone has no length). */
    static final class Msg {
        final int type;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Msg(int type) {
            this.type = type;
        }

        Msg b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
            }
            return this;
        }

        Msg s(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
            }
            return this;
        }

        Msg i(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
            }
            return this;
        }

        Msg l(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
            }
            return this;
        }

        Msg utf(String v) {
            try {
                out.writeUTF(v);
            } catch (IOException e) {
            }
            return this;
        }

        byte[] frame() {
            byte[] payload = bytes.toByteArray();
            int head = type == 0xF9 ? 1 : 5;
            byte[] f = new byte[head + payload.length];
            f[0] = (byte) type;
            if (head == 5) {
                f[1] = (byte) (payload.length >>> 24);
                f[2] = (byte) (payload.length >>> 16);
                f[3] = (byte) (payload.length >>> 8);
                f[4] = (byte) payload.length;
            }
            System.arraycopy(payload, 0, f, head, payload.length);
            return f;
        }
    }

    /** Decrypts what the client sends, one byte at a time, with the client-to-server cipher. */
    private final class Decrypting extends InputStream {
        public int read() throws IOException {
            int b = rawIn.read();
            return b < 0 ? -1 : ClientRules.transform(inCipher, (byte) b) & 255;
        }
    }

    ClientLink(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        String who = socket.getRemoteSocketAddress().toString();
        try {
            rawIn = new BufferedInputStream(socket.getInputStream());
            rawOut = new BufferedOutputStream(socket.getOutputStream());
            if (handshake()) {
                who = account.name;
                readLoop(new DataInputStream(new Decrypting()));
            }
        } catch (IOException e) {
            PokerServer.log(who + ": " + e);
        } finally {
            close();
            synchronized (PokerServer.LOCK) {
                if (table != null) {
                    table.detach(this);
                }
                PokerServer.links.removeElement(this);
                if (account != null && account.link == this) {
                    account.link = null;
                }
            }
            PokerServer.log(who + ": connection closed");
        }
    }

    private boolean handshake() throws IOException {
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(rawIn);
        DataOutputStream out = new DataOutputStream(rawOut);
        if (in.readUnsignedByte() != 0xFB) {
            PokerServer.log("no login request, closing");
            return false;
        }
        String clientName = in.readUTF();
        int clientType = in.readByte();
        int clientVersion = in.readInt();
        String user = in.readUTF();
        byte[] clientNonce = new byte[16];
        in.readFully(clientNonce);
        PokerServer.log("login " + user + " (client " + clientName + ", type " + clientType + ", version " + clientVersion + ")");
        PokerServer.Account acc;
        synchronized (PokerServer.LOCK) {
            acc = (PokerServer.Account) PokerServer.accounts.get(user);
        }
        if (acc == null) {
            out.writeByte(0xA1);
            out.writeByte(UNKNOWN_USER);
            out.flush();
            PokerServer.log(user + ": unknown user, refused");
            // The client closes the socket once its popup is dismissed; closing at once could stop its reader.
            try {
                while (in.read() != -1) {
                }
            } catch (IOException e) {
            }
            return false;
        }
        byte[] serverNonce = new byte[16];
        byte[] iv = new byte[16];
        PokerServer.RANDOM.nextBytes(serverNonce);
        PokerServer.RANDOM.nextBytes(iv);
        out.writeByte(0xA1);
        out.writeByte(0);
        out.write(serverNonce);
        out.write(iv);
        out.flush();
        byte[] key = ClientRules.sessionKey(acc.password, clientNonce, serverNonce);
        inCipher = ClientRules.newCipher(false, key, iv);
        if (in.readUnsignedByte() != 0xFA) {
            return false;
        }
        int n = in.readInt();
        boolean ok = n == acc.password.length();
        for (int i = 0; i < n && i < 1024; i++) {
            byte b = ClientRules.transform(inCipher, in.readByte());
            ok &= i < acc.password.length() && b == (byte) acc.password.charAt(i);
        }
        if (!ok) {
            out.writeByte(0xFE);
            out.writeByte(BAD_PASSWORD);
            out.flush();
            PokerServer.log(user + ": wrong password, refused");
            return false;
        }
        ClientLink old;
        synchronized (this) {
            out.writeByte(0xFE);
            out.writeByte(0);
            out.flush();
            outCipher = ClientRules.newCipher(true, key, iv);
        }
        synchronized (PokerServer.LOCK) {
            old = acc.link;
            acc.link = this;
            account = acc;
            PokerServer.links.addElement(this);
        }
        if (old != null) {
            old.close();
        }
        socket.setSoTimeout(90000);
        PokerServer.log(user + ": logged in");
        return true;
    }

    private void readLoop(DataInputStream in) throws IOException {
        while (true) {
            int op = in.readUnsignedByte();
            switch (op) {
            case 0xD4:
                PokerServer.log(account.name + ": client info " + in.readUTF());
                break;
            case 0xDF:
                synchronized (PokerServer.LOCK) {
                    view = MENU;
                    send(PokerServer.accountInfo(account));
                }
                break;
            case 0x65: {
                int[] f = new int[5];
                f[0] = in.readByte();
                f[1] = in.readByte();
                f[2] = in.readInt();
                f[3] = in.readInt();
                f[4] = in.readByte();
                synchronized (PokerServer.LOCK) {
                    lobbyFilter = f;
                    view = LOBBY;
                    send(PokerServer.lobbyList(f));
                }
                break;
            }
            case 0xF2: {
                boolean real = in.readByte() != 0;
                int gameType = in.readByte();
                int low = in.readInt();
                int high = in.readInt();
                in.readBoolean();
                synchronized (PokerServer.LOCK) {
                    quickSeat(real, gameType, low, high);
                }
                break;
            }
            case 0xF4: {
                int id = in.readInt();
                in.readBoolean();
                synchronized (PokerServer.LOCK) {
                    view = MENU;
                    PokerTable t = PokerServer.findTable(id);
                    if (t == null) {
                        send(new Msg(0x66).b(1));
                    } else {
                        realMoney = t.real;
                        t.watch(this);
                    }
                }
                break;
            }
            case 0x67: {
                int seat = in.readByte();
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.requestSeat(this, seat);
                    }
                }
                break;
            }
            case 0xE0: {
                long amount = in.readLong();
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.buyIn(this, amount);
                    } else {
                        send(new Msg(0xCE).i(1));
                    }
                }
                break;
            }
            case 0x02:
            case 0x01:
            case 0x04: {
                int amount = op == 0x02 ? in.readInt() : 0;
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.action(this, op == 0x02 ? PokerTable.RAISE : op == 0x01 ? PokerTable.CALL : PokerTable.FOLD, amount);
                    }
                }
                break;
            }
            case 0x05:
            case 0x06:
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.sitInOut(this, op == 0x05);
                    }
                }
                break;
            case 0x07:
            case 0x08:
            case 0xD3:
                in.readBoolean(); // table options the stand-in has no use for
                break;
            case 0x68:
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.detach(this);
                    }
                }
                break;
            case 0x69:
                break;
            case 0x9C: {
                String text = in.readUTF();
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.chat(this, text);
                    }
                }
                break;
            }
            case 0xF1:
                in.readBoolean();
                synchronized (PokerServer.LOCK) {
                    if (table != null) {
                        table.leave(this);
                    }
                }
                break;
            case 0x9B: {
                long t = in.readLong();
                synchronized (PokerServer.LOCK) {
                    send(new Msg(0x9A).l(t));
                    if (view == OPENING) {
                        tableShown();
                    }
                }
                break;
            }
            case 0xF8:
                in.readLong();
                break;
            default:
                PokerServer.log(account.name + ": unknown opcode " + op + ", closing");
                return;
            }
        }
    }

    private void quickSeat(boolean real, int gameType, int low, int high) {
        view = MENU;
        realMoney = real;
        PokerTable t = PokerServer.quickSeatTable(real, gameType, low, high);
        if (t == null || t.seatOf(account.name) == null && account.balance(real) < t.minBuyIn) {
            send(new Msg(0x66).b(1));
            return;
        }
        send(new Msg(0x6B).i(t.id).b(t.gameType).b(real ? 1 : 0).b(t.seatCount));
        t.watch(this);
        if (table == t && t.seatOf(account.name) == null && t.freeSeat() >= 0) {
            offerSeat = t.reserve(this, t.freeSeat());
        }
    }

    /** The first 0x9B after a snapshot: the table screen is up, so table messages may flow. */
    private void tableShown() {
        view = AT_TABLE;
        if (offerSeat >= 0) {
            send(new Msg(0xF1).b(0).l(table.minBuyIn).l(table.maxBuyIn).b(offerSeat));
            offerSeat = -1;
        }
        for (int i = 0; i < held.size(); i++) {
            write((byte[]) held.elementAt(i));
        }
        held.removeAllElements();
    }

    /** A table message: sent at the table, held while the table opens, dropped elsewhere. */
    void sendTable(byte[] frame) {
        if (view == AT_TABLE) {
            write(frame);
        } else if (view == OPENING) {
            held.addElement(frame);
        }
    }

    void forgetTable() {
        table = null;
        view = MENU;
        offerSeat = -1;
        held.removeAllElements();
    }

    void send(Msg m) {
        write(m.frame());
    }

    void ping() {
        send(new Msg(0xF9).l(System.currentTimeMillis()));
    }

    private synchronized void write(byte[] frame) {
        if (closed || outCipher == null) {
            return;
        }
        byte[] enc = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            enc[i] = ClientRules.transform(outCipher, frame[i]);
        }
        try {
            rawOut.write(enc);
            rawOut.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
