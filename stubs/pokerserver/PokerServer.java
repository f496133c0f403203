/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * A plain Java SE program: it listens on 127.0.0.1, takes its accounts from the command line, and serves the
 * wire protocol of /work/shared/protocol.md (login, account and stakes, lobby, tables with other seats played
 * by a simple policy, pings). Kept out of the MIDlet jar.
 *
 *   java -cp <client classes>:<bcprov>:<microemu jars> pokerserver.PokerServer PORT user:password:play:real ...
 *
 * Balances are in cents, so alice:secret:100000:50000 has $1000.00 play money and $500.00 real money.
 */
package pokerserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

public final class PokerServer {
    /** One lock guards all accounts, tables and links; table threads pace themselves with LOCK.wait. */
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Hashtable accounts = new Hashtable();
    static final Vector tables = new Vector();
    static final Vector links = new Vector();
    /** Stake levels (low, high) in cents, sent in 0xEF. */
    static final int[][] STAKES = { { 10, 20 }, { 50, 100 } };
    private static final String[] TABLE_NAMES = { "Oak", "Elm", "Ash", "Fir", "Yew", "Pine", "Bay", "Lime", "Palm" };
    private static int nextTableId = 101;
    private static int nextHandId = 1001;

    static final class Account {
        String name;
        String password;
        int play;
        int real;
        ClientLink link;

        int balance(boolean realMoney) {
            return realMoney ? real : play;
        }

        void addBalance(boolean realMoney, int amount) {
            if (realMoney) {
                real += amount;
            } else {
                play += amount;
            }
        }
    }

    private PokerServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: PokerServer PORT user:password:playMoney:realMoney ... (money in cents)");
            return;
        }
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":");
            if (f.length != 4) {
                System.out.println("bad account " + args[i] + ", expected user:password:playMoney:realMoney");
                return;
            }
            Account a = new Account();
            a.name = f[0];
            a.password = f[1];
            a.play = Integer.parseInt(f[2]);
            a.real = Integer.parseInt(f[3]);
            accounts.put(a.name, a);
        }
        ClientRules.evaluateHand(new int[] { 12, 25 }, new int[] { 0, 1, 2, 3, 4 }, 5); // fail early without the client
        synchronized (LOCK) {
            for (int real = 0; real < 2; real++) {
                for (int gameType = 0; gameType < 3; gameType++) {
                    for (int level = 0; level < STAKES.length; level++) {
                        createTable(real == 1, gameType, level, 10);
                        createTable(real == 1, gameType, level, 10);
                        createTable(real == 1, gameType, level, 6);
                    }
                }
            }
        }
        Thread pinger = new Thread(new Runnable() {
            public void run() {
                pingLoop();
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + port + " with " + accounts.size() + " account(s), " + tables.size() + " tables");
        while (true) {
            Socket socket = listener.accept();
            new Thread(new ClientLink(socket)).start();
        }
    }

    static void log(String text) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + text);
    }

    static int random(int n) {
        return RANDOM.nextInt(n);
    }

    static String nextHandId() {
        return String.valueOf(nextHandId++);
    }

    static PokerTable createTable(boolean real, int gameType, int level, int seatCount) {
        int id = nextTableId++;
        PokerTable t = new PokerTable(id, TABLE_NAMES[id % TABLE_NAMES.length], real, gameType, STAKES[level][0],
                STAKES[level][1], seatCount);
        tables.addElement(t);
        Thread thread = new Thread(t, "table " + id);
        thread.setDaemon(true);
        thread.start();
        return t;
    }

    static PokerTable findTable(int id) {
        for (int i = 0; i < tables.size(); i++) {
            PokerTable t = (PokerTable) tables.elementAt(i);
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** Quick seat: a ten-seat table of these stakes with a free seat, or a new one. */
    static PokerTable quickSeatTable(boolean real, int gameType, int low, int high) {
        for (int i = 0; i < tables.size(); i++) {
            PokerTable t = (PokerTable) tables.elementAt(i);
            if (t.matches(real, 10, low, high, gameType) && t.freeSeat() >= 0) {
                return t;
            }
        }
        for (int level = 0; level < STAKES.length; level++) {
            if (STAKES[level][0] == low && STAKES[level][1] == high) {
                PokerTable t = createTable(real, gameType, level, 10);
                lobbyChanged(t, true);
                return t;
            }
        }
        return null;
    }

    /** 0xEF: balances and the stake list with its player-count masks (bit k = tables with k+2 seats). */
    static ClientLink.Msg accountInfo(Account a) {
        ClientLink.Msg m = new ClientLink.Msg(0xEF).i(a.real).i(a.play).b(0).b(STAKES.length);
        for (int level = 0; level < STAKES.length; level++) {
            m.i(STAKES[level][0]).i(STAKES[level][1]);
            for (int real = 0; real < 2; real++) {
                for (int gameType = 0; gameType < 3; gameType++) {
                    int mask = 0;
                    for (int i = 0; i < tables.size(); i++) {
                        PokerTable t = (PokerTable) tables.elementAt(i);
                        if (t.real == (real == 1) && t.gameType == gameType && t.low == STAKES[level][0]) {
                            mask |= 1 << (t.seatCount - 2);
                        }
                    }
                    m.s(mask);
                }
            }
        }
        return m;
    }

    /** 0xF7: the tables matching the wizard's choice (real, players, low, high, gameType). */
    static ClientLink.Msg lobbyList(int[] filter) {
        Vector found = new Vector();
        for (int i = 0; i < tables.size(); i++) {
            PokerTable t = (PokerTable) tables.elementAt(i);
            if (t.matches(filter[0] == 1, filter[1], filter[2], filter[3], filter[4])) {
                found.addElement(t);
            }
        }
        ClientLink.Msg m = new ClientLink.Msg(0xF7).s(found.size());
        for (int i = 0; i < found.size(); i++) {
            ((PokerTable) found.elementAt(i)).writeLobbyEntry(m);
        }
        return m;
    }

    /** 0x50 to every client looking at a lobby that shows this table: a new row, or its new seated count. */
    static void lobbyChanged(PokerTable t, boolean added) {
        for (int i = 0; i < links.size(); i++) {
            ClientLink link = (ClientLink) links.elementAt(i);
            int[] f = link.lobbyFilter;
            if (link.view != ClientLink.LOBBY || !t.matches(f[0] == 1, f[1], f[2], f[3], f[4])) {
                continue;
            }
            ClientLink.Msg m = new ClientLink.Msg(0x50).b(0);
            if (added) {
                m.b(0).b(1);
                t.writeLobbyEntry(m);
            } else {
                m.b(1).i(t.id).b(t.taken()).b(0);
            }
            link.send(m);
        }
    }

    /** 0xF9 every 20 s to every logged-in client; the client answers 0xF8 and keeps its idle timer at bay. */
    private static void pingLoop() {
        while (true) {
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
                return;
            }
            Object[] all;
            synchronized (LOCK) {
                all = links.toArray();
            }
            for (int i = 0; i < all.length; i++) {
                ((ClientLink) all[i]).ping();
            }
        }
    }
}
