/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * One client connection: the handshake (plaintext FB/A1/FA/FE; session key and cipher from the client's own
 * classes), then the encrypted messages both ways. Every reply follows from what the client sent and the
 * stand-in's state.
 */
package pokerserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

final class ClientLink implements Runnable {
    /** What the client shows, so that nothing reaches it that it cannot take. */
    static final int MENU = 0, LOBBY = 1, OPENING = 2, AT_TABLE = 3;
    /** Login refusal codes: 1 unknown user, 2 wrong password; 14 (update required, with a url) is the client's. */
    private static final int UNKNOWN_USER = 1, BAD_PASSWORD = 2, UPDATE_REQUIRED = 14;

    private final Socket socket;
    private InputStream rawIn;
    private OutputStream rawOut;
    private Object inCipher, outCipher;
    private volatile boolean closed;
    PokerServer.Account account;
    int view = MENU;
    int[] lobbyFilter;
    PokerTable table;
    /** Quick seat: the seat to offer with 0xF1 once the table screen is up. */
    private int offerSeat = -1;
    /** Table messages held while the table screen opens. */
    private final Vector held = new Vector();

    /** One server message: type, int length, payload (0xF9 alone has no length). */
    static final class Msg {
        private final int type;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Msg(int type) {
            this.type = type;
        }

        Msg b(int v) { bytes.write(v); return this; }
        Msg s(int v) { return b(v >> 8).b(v); }
        Msg i(int v) { return s(v >> 16).s(v); }
        Msg l(long v) { return i((int) (v >>> 32)).i((int) v); }

        Msg utf(String v) {
            try {
                new DataOutputStream(bytes).writeUTF(v);
            } catch (IOException e) {
                throw new IllegalArgumentException(e.toString()); // longer than 65535 bytes
            }
            return this;
        }

        byte[] frame() {
            byte[] payload = bytes.toByteArray();
            Msg f = new Msg(0).b(type);
            if (type != 0xF9) {
                f.i(payload.length);
            }
            f.bytes.write(payload, 0, payload.length);
            return f.bytes.toByteArray();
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
                readLoop(new DataInputStream(new InputStream() {
                    public int read() throws IOException {
                        int b = rawIn.read();
                        return b < 0 ? -1 : ClientRules.transform(inCipher, (byte) b) & 255;
                    }
                }));
            }
        } catch (EOFException e) {
        } catch (IOException e) {
            PokerServer.log(who + ": " + e);
        } finally {
            close();
            synchronized (PokerServer.LOCK) {
                if (table != null) table.detach(this);
                PokerServer.links.removeElement(this);
                if (account != null && account.link == this) account.link = null;
            }
            PokerServer.log(who + ": connection closed");
        }
    }

    private boolean handshake() throws IOException {
        socket.setSoTimeout(30000);
        DataInputStream in = new DataInputStream(rawIn);
        DataOutputStream out = new DataOutputStream(rawOut);
        if (in.readUnsignedByte() != 0xFB) return false;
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
            out.write(new byte[] { (byte) 0xA1, UNKNOWN_USER });
            out.flush();
            PokerServer.log(user + ": unknown user, refused");
            // The client closes the connection on this refusal.
            try {
                while (in.read() != -1) continue;
            } catch (IOException e) {
            }
            return false;
        }
        byte[] serverNonce = new byte[16];
        byte[] iv = new byte[16];
        PokerServer.RANDOM.nextBytes(serverNonce);
        PokerServer.RANDOM.nextBytes(iv);
        out.write(new byte[] { (byte) 0xA1, 0 });
        out.write(serverNonce);
        out.write(iv);
        out.flush();
        byte[] key = ClientRules.sessionKey(acc.password, clientNonce, serverNonce);
        inCipher = ClientRules.newCipher(false, key, iv);
        if (in.readUnsignedByte() != 0xFA) return false;
        int n = in.readInt();
        boolean ok = n == acc.password.length();
        for (int i = 0; i < n && i < 1024; i++) {
            byte b = ClientRules.transform(inCipher, in.readByte());
            ok &= i < acc.password.length() && b == (byte) acc.password.charAt(i);
        }
        if (!ok || acc.update != null) {
            out.write(new byte[] { (byte) 0xFE, (byte) (ok ? UPDATE_REQUIRED : BAD_PASSWORD) });
            if (ok) out.writeUTF(acc.update);
            out.flush();
            PokerServer.log(user + (ok ? ": update required from " + acc.update : ": wrong password, refused"));
            return false;
        }
        synchronized (this) {
            out.write(new byte[] { (byte) 0xFE, 0 });
            out.flush();
            outCipher = ClientRules.newCipher(true, key, iv);
        }
        ClientLink old;
        synchronized (PokerServer.LOCK) {
            old = acc.link;
            acc.link = this;
            account = acc;
            PokerServer.links.addElement(this);
        }
        if (old != null) old.close(); // a second login of the same user replaces the first connection
        socket.setSoTimeout(90000);
        PokerServer.log(user + ": logged in");
        return true;
    }

    /** Payload sizes of the client opcodes; -1 = one UTF string, -2 = unknown opcode. */
    private static int payloadSize(int op) {
        switch (op) {
        case 0xDF: case 0x01: case 0x04: case 0x05: case 0x06: case 0x68: case 0x69:
            return 0;
        case 0x67: case 0x07: case 0x08: case 0xD3: case 0xF1:
            return 1;
        case 0x02:
            return 4;
        case 0xF4:
            return 5;
        case 0xE0: case 0x9B: case 0xF8:
            return 8;
        case 0x65: case 0xF2:
            return 11;
        case 0xD4: case 0x9C:
            return -1;
        default:
            return -2;
        }
    }

    private void readLoop(DataInputStream in) throws IOException {
        while (true) {
            int op = in.readUnsignedByte();
            int size = payloadSize(op);
            if (size == -2) {
                PokerServer.log(account.name + ": unknown opcode " + op + ", closing");
                return; // no length field, so it cannot be skipped
            }
            byte[] payload = new byte[size >= 0 ? size : 2 + in.readUnsignedShort()];
            if (size < 0) {
                payload[0] = (byte) (payload.length - 2 >> 8);
                payload[1] = (byte) (payload.length - 2);
            }
            in.readFully(payload, size < 0 ? 2 : 0, size < 0 ? payload.length - 2 : size);
            synchronized (PokerServer.LOCK) {
                handle(op, new DataInputStream(new ByteArrayInputStream(payload)));
            }
        }
    }

    private void handle(int op, DataInputStream in) throws IOException {
        if (op == 0xD4) {
            PokerServer.log(account.name + ": client info " + in.readUTF());
        } else if (op == 0xDF) {
            view = MENU;
            send(PokerServer.accountInfo(account));
        } else if (op == 0x65) {
            lobbyFilter = new int[] { in.readByte(), in.readByte(), in.readInt(), in.readInt(), in.readByte() };
            view = LOBBY;
            send(PokerServer.lobbyList(lobbyFilter));
        } else if (op == 0xF2) {
            quickSeat(in.readByte() != 0, in.readByte(), in.readInt(), in.readInt());
        } else if (op == 0xF4) {
            view = MENU;
            PokerTable t = PokerServer.findTable(in.readInt());
            if (t == null) send(new Msg(0x66).b(1));
            else t.watch(this);
        } else if (op == 0x9B) {
            send(new Msg(0x9A).l(in.readLong()));
            if (view == OPENING) tableShown();
        } else if (table != null) {
            switch (op) {
            case 0x67: table.requestSeat(this, in.readByte()); break;
            case 0xE0: table.buyIn(this, in.readLong()); break;
            case 0x02: table.action(this, PokerTable.RAISE, in.readInt()); break;
            case 0x01: table.action(this, PokerTable.CALL, 0); break;
            case 0x04: table.action(this, PokerTable.FOLD, 0); break;
            case 0x05: table.sitInOut(this, true); break;
            case 0x06: table.sitInOut(this, false); break;
            case 0x9C: table.chat(this, in.readUTF()); break;
            case 0xF1: table.leave(this); break;
            case 0x68: table.detach(this); break; // the table view closed
            default: break; // 07, 08, D3, 69, F8: nothing the stand-in needs
            }
        }
    }

    private void quickSeat(boolean real, int gameType, int low, int high) {
        view = MENU;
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
        for (int i = 0; i < held.size(); i++) write((byte[]) held.elementAt(i));
        held.removeAllElements();
    }

    /** A table message: sent at the table, held while the table opens, dropped elsewhere. */
    void sendTable(byte[] frame) {
        if (view == AT_TABLE) write(frame);
        else if (view == OPENING) held.addElement(frame);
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
        if (closed || outCipher == null) return;
        byte[] sealed = new byte[frame.length]; // frames are shared between receivers
        for (int i = 0; i < frame.length; i++) sealed[i] = ClientRules.transform(outCipher, frame[i]);
        try {
            rawOut.write(sealed);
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
