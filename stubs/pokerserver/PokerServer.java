/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * A plain Java SE program: it listens on 127.0.0.1, takes its accounts from the command line, and serves the
 * wire protocol that ServerConnection and GameMessageHandler speak (login, account and stakes, lobby, tables with
 * the other seats played by a simple policy, pings). Kept out of the MIDlet jar.
 *
 *   java -cp <client classes>:<bcprov jar>:<microemu jars> pokerserver.PokerServer PORT user:password:play:real[:url] ...
 *
 * Money is in cents: alice:secret:100000:50000 has $1000.00 play money and $500.00 real money. An account with a
 * url is told at login that the client needs an update from that address (0xFE 14).
 */
package pokerserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class PokerServer {
    /** One lock guards all accounts, tables and links; the table threads pace themselves with LOCK.wait. */
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Hashtable accounts = new Hashtable();
    static final Vector tables = new Vector();
    static final Vector links = new Vector();
    /** Stake levels (low, high) in cents, as listed in 0xEF. */
    static final int[][] STAKES = { { 10, 20 }, { 50, 100 } };
    private static final String[] TABLE_NAMES = { "Oak", "Elm", "Ash", "Fir", "Yew", "Pine", "Bay", "Lime", "Palm" };
    private static int nextTableId = 101;
    private static int nextHandId = 1001;

    static final class Account {
        String name, password, update;
        int play, real;
        ClientLink link;

        int balance(boolean realMoney) {
            return realMoney ? real : play;
        }

        void addBalance(boolean realMoney, int amount) {
            if (realMoney) real += amount;
            else play += amount;
        }
    }

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":", 5);
            Account a = new Account();
            a.name = f[0];
            a.password = f[1];
            a.play = Integer.parseInt(f[2]);
            a.real = Integer.parseInt(f[3]);
            a.update = f.length > 4 ? f[4] : null;
            accounts.put(a.name, a);
        }
        if (accounts.isEmpty()) {
            System.out.println("usage: PokerServer PORT user:password:playMoney:realMoney[:updateUrl] ... (money in cents)");
            return;
        }
        ClientRules.evaluateHand(new int[] { 0, 1 }, new int[] { 2, 3, 4, 5, 6 }, 5); // fails at once without the client classes
        synchronized (LOCK) {
            // Per money kind, game type and stakes: two ten-seat tables and one six-seat table.
            for (int k = 0; k < 2 * 3 * STAKES.length * 3; k++) {
                createTable(k % 2 == 1, k / 2 % 3, k / 6 % STAKES.length, k / (6 * STAKES.length) == 2 ? 6 : 10);
            }
        }
        Thread pinger = new Thread(new Runnable() {
            public void run() {
                pingLoop();
            }
        });
        pinger.setDaemon(true);
        pinger.start();
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + args[0] + " with " + accounts.size() + " account(s) and " + tables.size() + " tables");
        while (true) new Thread(new ClientLink(listener.accept())).start();
    }

    static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text);
    }

    static int random(int n) {
        return RANDOM.nextInt(n);
    }

    static String nextHandId() {
        return String.valueOf(nextHandId++);
    }

    private static void createTable(boolean real, int gameType, int level, int seatCount) {
        int id = nextTableId++;
        PokerTable t = new PokerTable(id, TABLE_NAMES[id % TABLE_NAMES.length], real, gameType, STAKES[level][0], STAKES[level][1], seatCount);
        tables.addElement(t);
        Thread thread = new Thread(t, "table " + id);
        thread.setDaemon(true);
        thread.start();
    }

    static PokerTable findTable(int id) {
        for (int i = 0; i < tables.size(); i++) {
            if (((PokerTable) tables.elementAt(i)).id == id) return (PokerTable) tables.elementAt(i);
        }
        return null;
    }

    /** Quick seat: a ten-seat table of these stakes with a free seat (the other seats never fill one). */
    static PokerTable quickSeatTable(boolean real, int gameType, int low, int high) {
        for (int i = 0; i < tables.size(); i++) {
            PokerTable t = (PokerTable) tables.elementAt(i);
            if (t.matches(real, 10, low, high, gameType) && t.freeSeat() >= 0) return t;
        }
        return null;
    }

    /** 0xEF: balances, then the stakes with their player-count masks (bit k: tables with k+2 seats). */
    static ClientLink.Msg accountInfo(Account a) {
        ClientLink.Msg m = new ClientLink.Msg(0xEF).i(a.real).i(a.play).b(0).b(STAKES.length);
        for (int level = 0; level < STAKES.length; level++) {
            m.i(STAKES[level][0]).i(STAKES[level][1]);
            for (int k = 0; k < 6; k++) { // money 0 (play) then 1 (real), each with game types 0, 1, 2
                int mask = 0;
                for (int i = 0; i < tables.size(); i++) {
                    PokerTable t = (PokerTable) tables.elementAt(i);
                    if (t.real == k >= 3 && t.gameType == k % 3 && t.low == STAKES[level][0]) mask |= 1 << t.seatCount - 2;
                }
                m.s(mask);
            }
        }
        return m;
    }

    /** 0xF7: the tables matching the wizard's choice {real, players, low, high, gameType}. */
    static ClientLink.Msg lobbyList(int[] f) {
        Vector found = new Vector();
        for (int i = 0; i < tables.size(); i++) {
            PokerTable t = (PokerTable) tables.elementAt(i);
            if (t.matches(f[0] == 1, f[1], f[2], f[3], f[4])) found.addElement(t);
        }
        ClientLink.Msg m = new ClientLink.Msg(0xF7).s(found.size());
        for (int i = 0; i < found.size(); i++) ((PokerTable) found.elementAt(i)).writeLobbyEntry(m);
        return m;
    }

    /** 0x50 to each client whose lobby shows this table: the table's new seated count. */
    static void lobbyChanged(PokerTable t) {
        for (int i = 0; i < links.size(); i++) {
            ClientLink link = (ClientLink) links.elementAt(i);
            int[] f = link.lobbyFilter;
            if (link.view != ClientLink.LOBBY || !t.matches(f[0] == 1, f[1], f[2], f[3], f[4])) continue;
            link.send(new ClientLink.Msg(0x50).b(0).b(1).i(t.id).b(t.taken()).b(0));
        }
    }

    /** 0xF9 every 20 s to every logged-in client, which answers 0xF8; this keeps its idle timer at bay. */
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
            for (int i = 0; i < all.length; i++) ((ClientLink) all[i]).ping();
        }
    }
}
