/*
 * Acts as the application's central controller: a singleton screen whose integer state field
 * drives a step machine run by paint, which loads assets at startup, steps the network through
 * connect, login and heartbeat, and opens the lobby, online tables or offline games. Network
 * callbacks such as onConnected, onLoginResult, readTableState, readServerMessage, readLobbyList
 * and onDisconnected mostly set the next state or swap dialogs, and the following paint performs
 * the step; both sides are synchronized on the instance. Menu input arrives through handleSoftKey,
 * handleMenuAction and the dialog listener onPressed. Persistent data goes to record stores
 * through saveRecord and loadRecord, each payload prefixed with the version text, so data stored
 * under another version reads as absent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * ContainerItem supplies the graphics, panel and listener fields used throughout; the constructor
 * registers this object as its own listener, and onPressed ignores events from itself.
 */
public final class PokerScreen extends ContainerItem implements GameCallback {

    /**
     * Created anew by readLobbyList; readLobbyUpdates and the dialog handlers dereference it, so a
     * full lobby list must have arrived before they run.
     */
    private LobbyScreen lobbyScreen;

    /**
     * Table snapshot parsed from server packet type 0; state 25 hands it to the new online table
     * handler and then clears it.
     */
    private GameEvent playerInfo;

    /**
     * Set when queueGameResult arrives before any table screen exists; the pending fields then
     * hold its arguments until state 25 replays them.
     */
    private boolean hasPendingState = false;

    /**
     * Fonts built in state 0 from one glyph sheet per size; the int passed to loadFont picks the
     * colour variant, so each highlight and normal pair shares the same glyph graphics.
     */
    public static BitmapFont bigFontHighlight;

    public static BitmapFont bigFont;

    public static BitmapFont smallFontHighlight;

    public static BitmapFont smallFont;

    public static BitmapFont microFontBold0;

    public static BitmapFont microFontBold1;

    public static BitmapFont microFontBold2;

    public static BitmapFont microFont;

    /**
     * Drives paint: each value names the next step to run or the page being shown. 0 is startup,
     * 50 to 54 are menu and wizard pages, 2 is an open table, and -1 makes paint return at once.
     */
    private int state;

    /**
     * Selects the real or play balance, the payout mask column and the wizard rows; readPlayerInfo
     * can overwrite it from the server.
     */
    public boolean realMoneyMode;


    private static PokerScreen instance;

    /**
     * Lazy singleton without locking; the first call builds the screen, whose constructor reads
     * stored scores and statistics.
     */
    public static final PokerScreen getInstance() {
        if (instance == null) {
            instance = new PokerScreen();
        }

        return instance;
    }

    /**
     * Created and started in state 0; calls back into this object through its handler field.
     */
    public ServerConnection network;

    public boolean isPaused = false;

    /**
     * The open table handler, a GameMessageHandler online or a PlayCanvas offline; set to null
     * whenever a table is closed.
     */
    private TableController currentScreen;

    /**
     * Reconnect prompt shown by onDisconnected; its keys are handled by handleInfoResult.
     */
    private LabeledPanel infoDialog;

    /**
     * Shared message popup; each caller rewrites its text and soft keys, and
     * handleMessageBoxResult reacts according to the state current when it is dismissed.
     */
    private LabeledPanel popupDialog;

    /**
     * Main option list hosting the menu pages 50 to 54 and the options menu tree.
     */
    private OptionList tableView;

    /**
     * Settings, help, login and score pages; also holds the saved user name and code read in state
     * 0.
     */
    private MenuScreen2 settingsScreen;

    /**
     * Wizard step holder, rebuilt by setupMenuForMode for each wizard layout.
     */
    private OptionMenu optionMenu;


    /**
     * Card faces cut into 5 × 5 frames; drawCard changes its frame and position before each paint.
     */
    public static Sprite cardSprite;

    /**
     * Pot sprite with 11 × 11 frames, loaded only while a table is open.
     */
    public static Sprite potSprite;

    public static BitmapFont2 introGraphics;

    public static BitmapFont2 wizGraphics;

    public static BitmapFont2 inGameGraphics;

    public static Image emptyTableImage;

    public static Image panelBackground;

    public static BitmapFont2 avatarGraphics;

    /**
     * Parsed from Colors.dat in state 0; index 2 fills the background and indices 7 and 8 colour
     * the dialogs.
     */
    public static int[] colors;

    /**
     * URL received with login error 14, opened only if the user accepts in state 36.
     */
    private String pendingUrl;

    /**
     * True when the offline game is restored from GAMESTATE; state 25 then skips the opening
     * sendRaise and setAutoplay calls.
     */
    private boolean resumedSavedGame;


    /**
     * Read from the aggregate file under key 8 and passed to every login.
     */
    private static int clientId;

    /**
     * Key 4 of the aggregate file, passed to login.
     */
    public static String playerName;

    /**
     * Key 5 of the aggregate file, parsed as a decimal integer.
     */
    public static int accountType;

    /**
     * The six counters from here to streakCount form the bblinda record in the order saveStats
     * writes them, and sendClientInfo reports them after each login.
     */
    public static int bestScore;

    public static int chatMessagesSent;

    public static int winCount;

    public static int lossCount;

    public static int tournamentsPlayed;

    public static int streakCount;


    /**
     * Set by onDisconnected when the link drops in the lobby states; readTableState then returns
     * to the menu page instead of rejoining a table.
     */
    public boolean lostOutsideTable = false;

    /**
     * Index 0 and 2 mirror menu toggles 31 and 30, index 1 selects the card drawing style in
     * drawCard, and index 2 is also sent with each table selection.
     */
    public static boolean[] optionFlags = { true, false, true, true, true, false, true };

    /**
     * Two lists of five scores kept in descending order: index 1 holds finished games, index 0 the
     * others.
     */
    private int[][] topScores = new int[2][5];

    /**
     * Five hand values per score slot, moved together with the matching topScores entry.
     */
    private int[][][] topHands = new int[2][5][5];

    /**
     * Seven counters per money mode, row 0 for real money and row 1 otherwise: games finished,
     * wins, places 2 to 5, and any other place.
     */
    private int[][] statCounters = new int[2][7];

    /**
     * Text that saveHandHistory adds to the history; emptied after each save.
     */
    private StringBuffer handHistoryNote = new StringBuffer(0);


    /**
     * Filled by setTableInfo and read back as strings through the getters.
     */
    private StringBuffer tableName = new StringBuffer();

    private StringBuffer gameTypeLabel = new StringBuffer();

    private StringBuffer moneyModeLabel = new StringBuffer();

    private StringBuffer stakesText = new StringBuffer();

    /**
     * Table limits in cents as given to setTableInfo, kept so the rejoin path can pass them again.
     */
    private int minBet;

    private int maxBet;


    /**
     * Twenty entries filled by loadMenuTexts from shared text slots.
     */
    public static StringBuffer[] menuTexts;

    /**
     * Built anew by loadStatus each time a saved offline game is found.
     */
    private LabeledPanel resumeDialog;

    /**
     * Arguments of a queueGameResult call that arrived before the table screen existed.
     */
    private int pendingWinnings;

    private long pendingBalance;

    private long pendingStake;

    private byte pendingFlags;

    /**
     * Row chosen on the last offline setup page or passed to restartOfflineGame; becomes the
     * PlayCanvas argument in states 37 and 38.
     */
    private int selectedIndex;


    private static StringBuffer versionText = null;

    /**
     * Rebuilds the static buffer on every call as 'v' followed by the MIDlet-Version property;
     * saveRecord writes it as a prefix and loadRecord compares against it.
     */
    public static final StringBuffer getVersionText() {
        versionText = new StringBuffer("v");

        try {

            String version = MobilePoker.getInstance().getAppProperty("MIDlet-Version");
            versionText.append(version);
        } catch (NullPointerException ex) {

        }

        return versionText;
    }


    /**
     * Private so that getInstance is the only way in; scores and statistics are read from record
     * storage before any asset or network object exists.
     */
    private PokerScreen() {
        super(DisplayManager.getInstance().getGraphics());


        loadHighScores();
        loadStats();
        menuTexts = new StringBuffer[20];
        // Routes events of panels attached to this screen to onPressed.
        this.listener = this;
        state = 0;
    }

    /**
     * Only requests a collection; the platform decides whether and when it runs.
     */
    public static final void collectGarbage() {

        System.gc();
    }

    /**
     * Table-only assets, loaded by state 25 before TableScreen.initImages and released again by
     * unloadAssets whenever a table closes.
     */
    private void loadStartAssets() {
        emptyTableImage = loadImage("emptytable.png");


        collectGarbage();



        avatarGraphics = loadGfx("AvatarGfx.gfx");

        collectGarbage();


        potSprite = new Sprite(loadImage("pot.png"), 11, 11);
        collectGarbage();
    }

    /**
     * Clears the static references so the images and sprite become collectable.
     */
    private void unloadAssets() {
        emptyTableImage = null;
        avatarGraphics = null;
        potSprite = null;
        collectGarbage();
    }

    // true when the chosen game is played at an online table
    private boolean onlineGame;

    /**
     * Wizard layout chosen by setupMenuForMode: 0 and 1 online, 2 offline; also the middle index
     * of wizardData.
     */
    private int menuType;

    /**
     * Table type, set by setTableInfo or readPlayerInfo and passed to GameEvent and the labels.
     */
    private int gameType;

    private int blindLevel;

    /**
     * Number of stake rows in the last table state; sizes betLimits and payoutTable.
     */
    private byte handCount;

    /**
     * Row 0 holds the low and row 1 the high limit in cents for each stake row.
     */
    private int[][] betLimits;

    /**
     * For each stake row, money mode (1 for real money) and position (menuPosition 0 to 2), a bit
     * mask of allowed player counts.
     */
    private short[][][] payoutTable;

    /**
     * Limits of the last online table request, reused by state 26 and by resendTableRequest.
     */
    private int currentBet;

    private int currentRaise;

    /**
     * Row chosen on wizard step 2; the third index into payoutTable.
     */
    private int menuPosition;

    /**
     * Player count chosen on wizard step 4; single mode fixes it at 10.
     */
    private int menuSubPosition;

    /**
     * Passed to startHand as its second argument; set on restarts and on the resume path.
     */
    private boolean isReturning;

    public int realBalance;

    public int playBalance;

    public int tableId;

    private boolean filterFlag;

    public boolean singleMode;

    public String username;

    public String password;

    /**
     * Saved wizard selections per money mode (1 for real money), menuType and step, stored one
     * byte each in the wizard record.
     */
    private int[][][] wizardData = new int[2][3][4];

    /**
     * Runs one step of the state machine per call; callers set state and show this screen to
     * trigger it. Synchronized with the network callbacks, so a step and a state change by a
     * callback never interleave.
     */
    public synchronized final void paint() {

        switch (state) {

        case -1:
            return;

        // Startup: loads everything the menus need, starts the network worker and ends on the main
        // menu page 50.
        case 0: {
            collectGarbage();
            long t1 = System.currentTimeMillis();

            // Read first so playerName, accountType and clientId are set before anything uses
            // them.
            loadAggregateInfo("aggregate-variables.dat");

            collectGarbage();
            // Colours must exist before the intro is drawn, because the background uses index 2.
            colors = loadColors("Colors.dat");
            collectGarbage();

            introGraphics = loadGfx("IntroGfx.gfx");
            collectGarbage();

            graphics.setColor(colors[2]);
            graphics.fillRect(0, 0, 128, 128);
            introGraphics.glyphIndex = 0;
            introGraphics.draw(0, 0, graphics);

            flush();

            // The intro glyphs are shown only once; dropping the reference lets them be collected
            // before the larger loads.
            introGraphics = null;

            collectGarbage();

            // Texts are loaded before fonts and menus, which take their strings from TextTables.
            TextTables.getInstance().loadSharedTexts();

            collectGarbage();
            TextTables.getInstance().loadOfflineTableTexts();

            collectGarbage();
            TextTables.getInstance().loadTableTexts();

            collectGarbage();
            TextTables.getInstance().loadAggregateTexts();

            collectGarbage();
            // One glyph sheet per size serves both the highlight and the normal font variant.
            BitmapFont2 gfx = loadGfx("BigFontGfx.gfx");
            collectGarbage();
            bigFontHighlight = loadFont("BigFont.fnt", gfx, 1, false);
            collectGarbage();
            bigFont = loadFont("BigFont.fnt", gfx, 0, false);

            collectGarbage();
            gfx = loadGfx("SmallFontGfx.gfx");
            collectGarbage();
            smallFontHighlight = loadFont("SmallFont.fnt", gfx, 1, false);
            collectGarbage();
            smallFont = loadFont("SmallFont.fnt", gfx, 0, false);

            collectGarbage();
            gfx = loadGfx("MicroFontGfx.gfx");
            collectGarbage();
            microFontBold0 = loadFont("MicroFontBold.fnt", gfx, 0, true);
            collectGarbage();
            microFontBold1 = loadFont("MicroFontBold.fnt", gfx, 1, true);
            collectGarbage();
            microFontBold2 = loadFont("MicroFontBold.fnt", gfx, 2, true);
            collectGarbage();
            microFont = loadFont("MicroFont.fnt", gfx, 3, true);


            collectGarbage();
            cardSprite = new Sprite(loadImage("cards.png"), 5, 5);
            collectGarbage();

            inGameGraphics = loadGfx("InGameGfx.gfx");
            collectGarbage();
            panelBackground = loadImage("panelbackground.png");
            collectGarbage();

            wizGraphics = loadGfx("WizGfx.gfx");

            collectGarbage();

            // Hands the shared graphics to the other screens before any of them is built.
            MenuScreen.initAssets(panelBackground, wizGraphics, inGameGraphics, microFontBold1, microFontBold2,
                    cardSprite);

            collectGarbage();
            LobbyScreen.init(wizGraphics, smallFontHighlight);
            tableView = new OptionList(wizGraphics);
            AnimatedSprite.init(loadImage("waitwheel.png"));
            settingsScreen = new MenuScreen2(wizGraphics);
            settingsScreen.setRenderers(bigFontHighlight, smallFontHighlight, smallFont);
            MoneyInput.setSymbols(wizGraphics, 10, 11);
            // menuTexts must be filled before the dialogs and menus below read shared texts.
            loadMenuTexts();
            popupDialog = new LabeledPanel(0, 28, 128, 100, 5, colors[7], colors[8], smallFontHighlight, graphics);
            collectGarbage();
            popupDialog.softKeyLeftText = null;
            popupDialog.softKeyRightText = TextTables.sharedTexts[135];

            popupDialog.listener = this;
            infoDialog = new LabeledPanel(0, 28, 128, 100, 5, colors[7], colors[8], smallFontHighlight, graphics);

            infoDialog.setText(TextTables.sharedTexts[131]);
            infoDialog.softKeyLeftText = TextTables.sharedTexts[139];
            infoDialog.softKeyRightText = TextTables.sharedTexts[134];

            infoDialog.listener = this;
            // The worker starts here, but no connection is opened until state 13 or 28.
            network = new ServerConnection();
            network.handler = this;
            network.startWorker();

            this.tableView.reset();
            this.tableView.setRenderers(bigFontHighlight, PokerScreen.bigFont, PokerScreen.smallFontHighlight);
            this.tableView.app = this;
            // Must follow tableView creation, since buildMenuItems stores the menu in it.
            buildMenuItems();

            collectGarbage();
            loadSettingsMenu();
            // state is set before updateMenuForState, which switches on it.
            this.state = 50;
            updateMenuForState();

            long t2 = System.currentTimeMillis();
            // Example: if loading took 1800 ms, waitTime is 1200 ms; if it took more than 3000 ms,
            // no sleep happens.
            long waitTime = 3000L - (t2 - t1);

            // keeps the intro screen visible for at least three seconds
            if (waitTime > 0L) {
                try {
                    Thread.sleep(waitTime);
                } catch (Exception ex) {
                }
            }
            this.tableView.show();
            // Saved credentials fill username and password; startLogin shows the login form while
            // either is null.
            settingsScreen.loadUser();

            this.username = settingsScreen.userName;
            this.password = settingsScreen.userCode;
            collectGarbage();
            return;
        }

        // Leaving a table: releases it and its assets, saves the statistics and returns to the
        // main menu page.
        case 3:
            this.closeCurrentScreen();
            this.currentScreen = null;
            collectGarbage();
            saveStats();
            this.state = 50;
            updateMenuForState();
            this.tableView.show();
            break;

        // If the connection survived, connect and login are skipped and the heartbeat step runs
        // next.
        case 12: {

            this.tableView.mode = 2;

            this.tableView.invalidate();
            if (this.network.isConnected()) {
                this.state = 17;
                return;
            }
            this.state = 13;
            return;
        }

        case 28:
        // 28 is the rejoin path from the disconnect dialog: the old table is released first, and
        // states 29 to 33 then mirror 14 to 19.
        case 13: {
            if (state == 28) {
                this.closeCurrentScreen();
                this.currentScreen = null;
                tableView.reset();
                collectGarbage();

                state = 29;

            } else {

                this.state = 14;
            }
            // connect returns at once. The result comes back through onConnected or
            // onLoginResult, which then advance state. The MIDlet property Server-URL, when
            // present, names the server in place of the built-in address.
            String server = MobilePoker.getInstance().getAppProperty("Server-URL");
            this.network.connect(server != null ? server : "socket://203.0.113.10:5312");
            return;
        }

        case 29:
        // Waiting for onConnected; only the option list is repainted meanwhile.
        case 14: {
            this.tableView.paint();
            return;
        }

        case 30:
        // onConnected moved 29 to 30 and any other state to 15; the reply to this login arrives at
        // onLoginResult.
        case 15: {
            if (state == 30) {
                this.state = 31;
            } else {
                this.state = 16;
            }
            this.network.login(this.username, this.password, clientId, playerName, accountType);
            return;
        }

        case 16: {

            this.tableView.paint();
            return;
        }

        case 17:
        // After login; from 19 readTableState opens the wizard page 52, from 33 it rejoins the
        // stored table.
        case 32: {
            if (state == 32) {

                this.state = 33;
            } else {
                this.state = 19;
            }
            this.network.sendHeartbeat();
            return;
        }

        // States 18, 21, 24, 35 and 39 wait for a dialog key or a server reply, so paint draws
        // nothing here.
        case 18: {

            return;
        }

        case 21: {
            return;
        }

        case 24: {
            return;
        }

        // Enter a table. Online, the handler is created here from playerInfo; offline, state 37 or
        // 38 has already set currentScreen.
        case 25: {
            collectGarbage();
            loadStartAssets();

            TableScreen.initImages(emptyTableImage, cardSprite, avatarGraphics, inGameGraphics, potSprite,
                    microFontBold0, microFontBold1, microFontBold2, microFont);


            if (this.onlineGame) {
                this.currentScreen = new GameMessageHandler();
                this.currentScreen.startHand(playerInfo, isReturning);
            }

            this.playerInfo = null;
            // State 2 marks an open table; onDisconnected resets the seat only in this state.
            this.state = 2;

            DisplayManager.getInstance().show(currentScreen);
            // A new offline game opens with sendRaise(0) and autoplay off; a restored one
            // continues as saved.
            if (!this.onlineGame && !this.resumedSavedGame) {
                this.currentScreen.sendRaise(0);
                this.currentScreen.setAutoplay(false);
            }

            // Delivers a result that came in before the handler existed.
            if (this.hasPendingState) {
                this.queueGameResult(this.pendingWinnings, this.pendingBalance, this.pendingStake, this.pendingFlags);
                return;
            }
            break;
        }

        // Back to the lobby: the table is released and the last request is sent again;
        // readLobbyList moves on from state 21.
        case 26: {
            this.closeCurrentScreen();

            this.currentScreen = null;
            collectGarbage();
            state = 21;
            this.network
                    .sendEvent(menuPosition, this.realMoneyMode ? 1 : 0, this.menuSubPosition, currentBet, currentRaise);
            return;
        }

        case 35: {

            return;
        }

        // Restores an offline game: GAMESTATE is read into a default GameEvent, and a read error
        // leaves the defaults in place.
        case 37: {
            collectGarbage();
            byte[] recordData = loadRecord("GAMESTATE");

            GameEvent gameEvent = new GameEvent(TextTables.sharedTexts[119], 0, 1, 10, 100);
            try {
                gameEvent.load(new DataInputStream(new ByteArrayInputStream(recordData)));
            } catch (IOException ex) {

            }

            this.currentScreen = new PlayCanvas(selectedIndex);
            ((PlayCanvas) this.currentScreen).start();
            this.currentScreen.startHand(gameEvent, true);
            this.state = 25;
            return;
        }

        // New offline game: the saved game record is dropped first, so a later loadStatus finds
        // nothing to resume.
        case 38: {
            collectGarbage();

            try {
                RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
            } catch (Exception ex1) {

            }

            GameEvent gameEvent = new GameEvent(TextTables.sharedTexts[119], 0, 1, 10, 100);
            this.currentScreen = new PlayCanvas(selectedIndex);
            this.currentScreen.startHand(gameEvent, true);
            this.state = 25;
            return;
        }

        case 39: {
            return;
        }

        default:
            break;
        }
    }

    /**
     * Releases the table if one exists and drops the table assets in every case.
     */
    private void closeCurrentScreen() {

        if (currentScreen != null) {
            this.currentScreen.hideMenu();
            this.currentScreen.release();
        }
        unloadAssets();
    }

    public final void clearLobby() {

        this.lobbyScreen = null;
        collectGarbage();
    }

    /**
     * Builds the options menu tree: addItem adds top-level entries 0 to 4 and add attaches a child
     * under a parent id. handleMenuAction receives these ids: 20 to 26 open help pages, 30 and 31
     * are toggles, 42 clears scores, and 50 to 53 and 60 to 61 open score and statistics pages.
     */
    private void buildMenuItems() {

        MenuBuilder mnu = new MenuBuilder();
        MenuBuilder.setFont(smallFontHighlight);
        MenuBuilder.setIconSheet(wizGraphics, 20, 11);
        mnu.addItem(TextTables.sharedTexts[91], 4, 0);
        mnu.addItem(TextTables.sharedTexts[46], 0, 2);
        mnu.addItem(TextTables.sharedTexts[92], 1, 2);
        mnu.addItem(TextTables.sharedTexts[94], 2, 2);
        mnu.addItem(TextTables.sharedTexts[86], 3, 0);
        mnu.add(0, TextTables.sharedTexts[83], 20, 0);
        mnu.add(0, TextTables.sharedTexts[80], 21, 0);
        mnu.add(0, TextTables.sharedTexts[48], 22, 0);
        mnu.add(0, TextTables.sharedTexts[75], 23, 0);
        mnu.add(0, TextTables.sharedTexts[81], 24, 0);
        mnu.add(0, TextTables.sharedTexts[79], 25, 0);
        mnu.add(0, TextTables.sharedTexts[74], 26, 0);
        mnu.add(1, TextTables.sharedTexts[89], 30, 1);
        mnu.add(1, TextTables.tableTexts[45], 31, 1);

        mnu.add(2, TextTables.sharedTexts[117], 40, 2);
        mnu.add(2, TextTables.sharedTexts[115], 41, 2);
        mnu.add(2, TextTables.sharedTexts[90], 42, 0);
        mnu.add(40, TextTables.sharedTexts[2], 50, 0);
        mnu.add(40, TextTables.sharedTexts[88], 51, 0);
        mnu.add(40, TextTables.sharedTexts[87], 52, 0);
        mnu.add(40, TextTables.tableTexts[33], 53, 0);
        mnu.add(41, TextTables.sharedTexts[2], 60, 0);
        mnu.add(41, TextTables.sharedTexts[72], 61, 0);
        // Entry 3 starts disabled; updateMenuForState enables it on pages 51 and 52 and disables
        // it on 50.
        mnu.setEnabled(3, false);
        this.tableView.menu = mnu;
    }

    /**
     * Copies option flags into the menu check marks; handleMenuAction copies ids 30 and 31 back.
     */
    public final void applyOptionFlags(MenuBuilder mnu) {

        mnu.setFlag(30, optionFlags[2]);
        mnu.setFlag(31, optionFlags[0]);
        mnu.setFlag(35, optionFlags[1]);
        mnu.setFlag(36, optionFlags[5]);
        mnu.setFlag(38, optionFlags[4]);
        mnu.setFlag(32, optionFlags[6]);
    }

    /**
     * No bounds check is made: index must lie in 0 to 6.
     */
    public final void setOption(int index, boolean value) {


        optionFlags[index] = value;
    }

    /**
     * Seven help pages with fixed English titles; the bodies come from aggregateTexts in their own
     * order.
     */
    private void loadSettingsMenu() {

        StringBuffer[] texts = new StringBuffer[7];
        StringBuffer[] help = new StringBuffer[7];

        texts[0] = new StringBuffer("General");
        texts[1] = new StringBuffer("Controls");
        texts[2] = new StringBuffer("Table Selection");
        texts[3] = new StringBuffer("At the tables");
        texts[4] = new StringBuffer("Disconnections");

        texts[5] = new StringBuffer("Connection costs");
        texts[6] = new StringBuffer("About us");

        help[0] = TextTables.aggregateTexts[6];
        help[1] = TextTables.aggregateTexts[4];
        help[2] = TextTables.aggregateTexts[7];
        help[3] = TextTables.aggregateTexts[2];
        help[4] = TextTables.aggregateTexts[5];
        help[5] = TextTables.aggregateTexts[3];
        help[6] = TextTables.aggregateTexts[1];

        settingsScreen.showPages(texts, help);
    }

    /**
     * State 3 makes the next paint release the table and return to the main menu.
     */
    public final void showMainMenu() {

        this.state = 3;
        DisplayManager.getInstance().show(this);
    }

    /**
     * Goes through resetAndStartGame, so any saved offline game is discarded first.
     */
    public final void restartOfflineGame(int index) {
        this.closeCurrentScreen();
        this.currentScreen = null;
        collectGarbage();
        this.selectedIndex = index;
        this.isReturning = true;
        resetAndStartGame(this.selectedIndex);
    }

    /**
     * Without stored credentials the login form opens with the current state; otherwise state 12
     * reuses or opens the connection.
     */
    public final void startLogin() {

        if (this.password == null || this.username == null) {

            settingsScreen.showLogin(this.state);
            DisplayManager.getInstance().show(settingsScreen);
        } else {
            this.state = 12;
            DisplayManager.getInstance().show(this);
        }
    }

    /**
     * 27 is set only by the disconnect dialog and selects the rejoin path 28; any other state
     * starts a plain connect at 13.
     */
    public final void reconnect() {
        if (this.state == 27) {
            this.state = 28;
        } else {
            this.state = 13;
        }
        DisplayManager.getInstance().show(this);
    }

    public final void pause() {

        this.isPaused = true;
    }

    public final void resumeGame() {

        this.isPaused = false;
    }

    /**
     * Called from MobilePoker.destroyApp: stops the table's sound thread, saves the stats and
     * closes the connection silently.
     */
    public final void release() {

        if (this.currentScreen != null) {
            this.currentScreen.release();
        }
        saveStats();
        if (this.network != null) {
            this.network.disconnect(666);
        }
    }

    /**
     * State 26 in paint does the actual return.
     */
    public final void returnToLobby() {

        this.state = 26;
        DisplayManager.getInstance().show(this);
    }

    public final String getTableName() {

        return this.tableName.toString();
    }

    public final String getGameTypeLabel() {

        return this.gameTypeLabel.toString();
    }

    public final String getMoneyModeLabel() {

        return this.moneyModeLabel.toString();
    }

    public final String getStakesText() {

        return this.stakesText.toString();
    }

    /**
     * Stores the chosen table and rebuilds the three label texts. The stakes text reads like
     * "<label>12.50-25" from formatChips.
     */
    public final void setTableInfo(int tableId, boolean realMoneyMode, int gameType, int blindLevel,
            StringBuffer name, int minBet, int maxBet) {

        this.tableId = tableId;
        this.realMoneyMode = realMoneyMode;
        this.gameType = gameType;
        this.blindLevel = blindLevel;
        // read first: the caller may pass this.tableName itself
        String text = name.toString();
        this.tableName.setLength(0);
        this.tableName.append(text);
        this.minBet = minBet;
        this.maxBet = maxBet;
        this.moneyModeLabel.setLength(0);

        if (realMoneyMode) {
            this.moneyModeLabel.append(TextTables.tableTexts[89]);
        } else {

            this.moneyModeLabel.append(TextTables.tableTexts[88]);
        }

        this.gameTypeLabel.setLength(0);

        switch (gameType) {
        case 0:
            this.gameTypeLabel.append(TextTables.tableTexts[16]);

            break;

        case 1:
            this.gameTypeLabel.append(TextTables.tableTexts[17]);
            break;

        case 2:
            this.gameTypeLabel.append(TextTables.tableTexts[18]);
            break;

        default:
            this.gameTypeLabel.append(TextTables.tableTexts[15]);
        }

        this.stakesText.setLength(0);

        this.stakesText.append(TextTables.sharedTexts[103]);
        this.stakesText.append(formatChips(minBet));
        this.stakesText.append('-');
        this.stakesText.append(formatChips(maxBet));

        // Keeps 34 on the rejoin path so readServerMessage re-enters the table; otherwise 24 waits
        // for the table snapshot, and a popup dismissed in 24 goes back to the lobby.
        if (this.state != 34) {
            this.state = 24;
        }

        // Sent on every call, including the rejoin from readTableState.
        this.network.sendIntFlag(tableId, optionFlags[2]);
    }

    /**
     * Offers to resume only when both saved records exist and match the current version; otherwise
     * returns false and the caller opens the offline setup instead.
     */
    public final boolean loadStatus() {

        tournamentsPlayed++;
        byte[] recordData1 = loadRecord("OFFLINEPOKERGAME");
        byte[] recordData2 = loadRecord("GAMESTATE");

        if ((recordData1 == null || recordData2 == null)) {
            return false;
        }

        this.resumeDialog = new LabeledPanel(0, 28, 128, 100, 5, PokerScreen.colors[7],
                PokerScreen.colors[8], PokerScreen.smallFontHighlight, this.graphics);
        this.resumeDialog.setText(TextTables.offlineTableTexts[21]);
        this.resumeDialog.softKeyLeftText = TextTables.offlineTableTexts[20];
        this.resumeDialog.softKeyRightText = TextTables.offlineTableTexts[19];

        this.resumeDialog.listener = this;
        // Waits in state 39 for handleResumeResult.
        this.state = 39;

        this.setPanel(this.resumeDialog);
        DisplayManager.getInstance().show(this);
        return true;
    }

    /**
     * Deletes the saved game before state 38 starts a new one with the given index.
     */
    public final void resetAndStartGame(int index) {

        try {
            RecordStore.deleteRecordStore("OFFLINEPOKERGAME");
        } catch (Exception ex1) {

        }

        this.selectedIndex = index;
        this.state = 38;
        DisplayManager.getInstance().show(this);
    }

    /**
     * Synchronized with paint; events from this screen itself are ignored, and the dialogs are
     * told apart by identity.
     */
    public final synchronized void onPressed(Scene panel, int action) {

        if (panel == this) {
            return;
        }
        if (panel == popupDialog) {
            handleMessageBoxResult(action);
        } else if (panel == infoDialog) {
            handleInfoResult(action);
        } else if (panel == this.resumeDialog) {
            handleResumeResult(action);
        }
    }

    /**
     * Runs when the popup is dismissed. Code -7 is handled in every state and -6 only in state 36;
     * any other code leaves the popup shown. The reaction depends on the state in which the popup
     * was raised.
     */
    private void handleMessageBoxResult(int commandCode) {

        ContainerItem displayScreen = DisplayManager.getInstance().screen;
        if (commandCode == -7 || commandCode == -6 && this.state == 36) {

            // The popup may sit on whichever screen is displayed, so both that screen and this one
            // are cleared.
            displayScreen.setPanel(null);

            if (this.panel != null) {
                this.setPanel((LabeledPanel) null);
            }

            switch (this.state) {
            // Login failed: the stored code is wiped and saved, so the next startLogin asks for it
            // again.
            case 18:
                settingsScreen.clearCode();
                settingsScreen.saveUser();
                this.password = null;
                break;

            // The table chosen from the lobby could not be taken: back to the lobby list.
            case 24:
                this.state = 23;
                this.lobbyScreen.close();
                return;

            case 35:
                break;

            // State 36 comes from error type 14: the key opens the URL the server sent; -6 declines it.
            case 36:

                if (commandCode == -6) break;
                this.openUrl(this.pendingUrl, true);
                return;

            // The wizard's seat request failed: single-mode requests go back to the main menu,
            // others to the lobby.
            case 53:
                if (this.singleMode) {
                    this.showMainMenu();
                    return;
                }
                this.state = 23;
                this.lobbyScreen.close();
                return;

            default:
                return;
            }

            // Only the login-error and general-error states and a declined update reach this
            // point; they drop the connection and go back to the main menu.
            this.network.requestShutdown();
            this.state = 50;
            this.updateMenuForState();

            this.tableView.show();
            return;
        }
    }

    /**
     * -7 leaves for the main menu; -6 clears the screen and rejoins through states 27, 28 and the
     * reconnect states.
     */
    private void handleInfoResult(int commandCode) {

        switch (commandCode) {
        case -7:
            this.setPanel((LabeledPanel) null);
            this.showMainMenu();
            break;
        case -6:

            this.setPanel((LabeledPanel) null);

            this.graphics.setColor(colors[2]);
            this.graphics.fillRect(0, 0, 128, 128);
            this.state = 27;
            this.reconnect();
            return;
        default:

            break;
        }
    }

    /**
     * Sends the last lobby request again as a direct 242 packet.
     */
    public final void resendTableRequest() {
        sendBetAction(this.realMoneyMode, this.menuPosition, this.currentBet, this.currentRaise, true);
    }

    /**
     * -7 declines and opens the offline setup wizard; -6 accepts, shuts the network and lets state
     * 37 restore the saved game.
     */
    private void handleResumeResult(int commandCode) {

        switch (commandCode) {

        case -7:
            setPanel((LabeledPanel) null);
            DisplayManager.getInstance().show(this.tableView);
            setupMenuForMode(2);
            this.state = 54;
            updateMenuForState();
            break;
        case -6:

            setPanel((LabeledPanel) null);
            this.network.requestShutdown();

            DisplayManager.getInstance().show(this);
            this.isReturning = true;
            this.resumedSavedGame = true;
            this.state = 37;
            return;
        default:
            break;
        }
    }

    public final void onReleased(Scene panel, int elementId) {
    }

    /**
     * Only selects the login step; the next paint sends it.
     */
    public final synchronized void onConnected() {

        if (this.state == 29) {
            this.state = 30;
            return;
        }

        this.state = 15;
    }

    /**
     * Error type 0 is success and each other type picks a popup text. Type 14 also keeps the
     * server string as a URL and offers to open it in state 36; every other failure enters state
     * 18, whose dismissal drops the connection.
     */
    public final synchronized void onLoginResult(int errorType, String errorMessage) {

        StringBuffer text;

        switch (errorType) {

        case 0:
            // 31 is the rejoin path: the client info is not sent again, and the heartbeat leads to
            // 33.
            if (this.state == 31) {
                this.state = 32;

            } else {
                this.state = 17;
                // A normal login reports the client info once; the heartbeat of state 17 follows.
                this.sendClientInfo();
            }

            return;
        case 1:
            text = TextTables.sharedTexts[55];
            break;

        case 2:
            text = TextTables.sharedTexts[64];
            break;

        case 3:
            text = TextTables.sharedTexts[65];
            break;

        case 4:
            text = TextTables.sharedTexts[52];
            break;

        case 5:
            text = TextTables.sharedTexts[60];
            break;

        case 6:
            text = TextTables.sharedTexts[61];
            break;

        case 7:
            text = TextTables.sharedTexts[68];
            break;

        case 8:
            text = TextTables.sharedTexts[63];
            break;

        case 9:
            text = TextTables.sharedTexts[58];
            break;


        case 10:
            text = TextTables.sharedTexts[59];
            break;

        case 11:
            text = TextTables.sharedTexts[53];
            break;

        case 12:
            text = TextTables.sharedTexts[66];
            break;

        case 13:
            text = TextTables.sharedTexts[56];
            break;

        case 14:
            text = TextTables.sharedTexts[57];

            this.pendingUrl = errorMessage;

            // Soft keys are set apart from the plain popup so that both choices are offered.
            this.popupDialog.softKeyRightText = TextTables.sharedTexts[139];
            this.popupDialog.softKeyLeftText = TextTables.sharedTexts[134];
            this.state = 36;

            break;
        case 15:
            text = TextTables.sharedTexts[67];
            break;
        case 16:
            text = TextTables.sharedTexts[62];
            break;
        default:
            text = TextTables.sharedTexts[54];
            break;
        }

        if (errorType != 14) {
            this.state = 18;
        }

        this.popupDialog.setText(text);

        DisplayManager.getInstance().screen.setPanel(popupDialog);
    }

    /**
     * Reads balances and the stake table: two balance ints, one ignored byte, a row count byte,
     * then per row two limit ints and 2 × 3 payout shorts, 20 bytes a row. Example: 3 rows take 10
     * + 60 = 70 bytes.
     */
    public final synchronized boolean readTableState(DataInputStream data) throws IOException {

        realBalance = data.readInt();
        playBalance = data.readInt();
        data.readByte();
        this.handCount = data.readByte();

        // Both arrays are reallocated for every table state, so rows from an earlier one are
        // discarded.
        this.betLimits = new int[2][handCount];
        this.payoutTable = new short[handCount][2][3];

        for (int i = 0; i < handCount; i++) {
            this.betLimits[0][i] = data.readInt();
            this.betLimits[1][i] = data.readInt();

            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 3; k++) {
                    payoutTable[i][j][k] = data.readShort();
                }
            }
        }

        // After a fresh login the wizard page 52 opens.
        if (this.state == 19) {
            this.tableView.mode = 2;

            this.state = 52;
            this.updateMenuForState();
            this.tableView.show();
            return true;
        }

        // On the rejoin path the stored table is selected again; state 34 stops setTableInfo from
        // changing the state to 24.
        if (!this.lostOutsideTable) {
            this.state = 34;

            setTableInfo(this.tableId, realMoneyMode, this.gameType, this.blindLevel, this.tableName, this.minBet,
                    this.maxBet);
        } else {
            this.tableView.mode = 2;
            this.state = 52;
            this.updateMenuForState();
            this.tableView.show();
        }

        return true;
    }

    /**
     * Packet 0 carries the table snapshot. Instead of a seat, the player gets a popup when the
     * buy-in exceeds the balance while unseated, or when unseated in remote mode; dismissing it is
     * handled by the current state, such as 24 returning to the lobby.
     */
    public final synchronized boolean readServerMessage(int packetType, DataInputStream data) throws IOException {

        if (packetType == 0) {

            // The balance follows the money mode of the chosen table.
            this.playerInfo = new GameEvent(data, this.realMoneyMode ? this.realBalance : this.playBalance,
                    this.gameType, this.blindLevel);


            if (this.playerInfo.minBuyIn > this.playerInfo.money && this.playerInfo.mySeat < 0) {
                StringBuffer label = TextTables.tableTexts[94];

                this.popupDialog.setText(label);
                this.popupDialog.softKeyLeftText = null;
                this.popupDialog.softKeyRightText = TextTables.sharedTexts[135];

                this.popupDialog.listener = this;
                DisplayManager.getInstance().screen.setPanel(popupDialog);
            } else if (this.playerInfo.mySeat == -1 && BaseTableScreen.getMode() == BaseTableScreen.MODE_REMOTE) {
                StringBuffer label = TextTables.tableTexts[117];

                this.popupDialog.setText(label);
                this.popupDialog.softKeyLeftText = null;
                this.popupDialog.softKeyRightText = TextTables.sharedTexts[135];
                this.popupDialog.listener = this;
                DisplayManager.getInstance().screen.setPanel(popupDialog);
            } else {
                this.state = 25;

                DisplayManager.getInstance().show(this);
            }
        } else {
            // Any other packet type shows a generic message popup.
            StringBuffer label = TextTables.sharedTexts[36];

            this.popupDialog.setText(label);
            this.popupDialog.softKeyLeftText = null;
            this.popupDialog.softKeyRightText = TextTables.sharedTexts[135];

            this.popupDialog.listener = this;
            DisplayManager.getInstance().screen.setPanel(popupDialog);
        }

        return true;
    }

    /**
     * Forwards a result to the open table handler, or stores it when no table exists yet so state
     * 25 can deliver it once; only the latest such call is kept.
     */
    public final synchronized void queueGameResult(int winAmount, long currentBalance, long previousBalance,
            byte messageType) {

        if (this.currentScreen != null) {
            this.hasPendingState = false;
            ((GameMessageHandler) this.currentScreen).onSeatReply(winAmount, currentBalance, previousBalance,
                    messageType);
        } else {
            this.hasPendingState = true;
            this.pendingWinnings = winAmount;
            this.pendingBalance = currentBalance;
            this.pendingStake = previousBalance;
            this.pendingFlags = messageType;
        }
    }

    /**
     * Precondition: an online table handler is current, as currentScreen is cast without a check.
     */
    public final synchronized void onBalanceChanged(int position, long delta) {

        ((GameMessageHandler) this.currentScreen).onBuyInReply(position, (int) delta);
    }

    /**
     * Builds a new lobby from a full list; ignored while a table is being entered in state 25.
     * Each entry is read field by field: int, byte, boolean, UTF string, int, int, byte, byte,
     * int, int, long.
     */
    public final synchronized boolean readLobbyList(DataInputStream data) throws IOException {

        if (state == 25) {
            return true;
        }

        DisplayManager.getInstance().show(this);
        // The lobby appears no sooner than 180 ms after this screen is shown, even when parsing is
        // faster.
        long waitEnd = System.currentTimeMillis() + 180L;

        this.lobbyScreen = new LobbyScreen();
        this.lobbyScreen.setup(this.realMoneyMode, this.menuPosition, this.currentBet, this.currentRaise);


        this.state = 22;
        this.lobbyScreen.close();
        this.lobbyScreen.showAll = this.filterFlag;

        short count = data.readShort();

        // A zero or negative count leaves the new lobby empty.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                this.lobbyScreen.addEntry(new LobbyEntry(data.readInt(), data.readByte(), data.readBoolean(), data
                        .readUTF(), data.readInt(), data.readInt(), data.readByte(), data.readByte(), data.readInt(),
                        data.readInt(), data.readLong()));

            }
        }
        this.lobbyScreen.refresh();

        this.state = 23;

        long now = System.currentTimeMillis();
        long remaining = waitEnd - now;
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            } catch (InterruptedException ex1) {

            }
        }
        DisplayManager.getInstance().show(this.lobbyScreen);

        return true;
    }

    /**
     * Applies a delta to the open lobby in stream order: removals by table id, state updates, then
     * new entries with the layout used by readLobbyList. Each count is a single signed byte.
     */
    public final synchronized boolean readLobbyUpdates(DataInputStream data) throws IOException {

        byte numRemovals = data.readByte();

        for (int i = 0; i < numRemovals; i++) {
            int tableId = data.readInt();

            this.lobbyScreen.removeEntry(tableId);
        }

        byte numUpdates = data.readByte();

        for (int i = 0; i < numUpdates; i++) {
            int tableId = data.readInt();
            byte state = data.readByte();

            this.lobbyScreen.updateEntry(tableId, state);
        }

        byte numAdditions = data.readByte();
        for (int i = 0; i < numAdditions; i++) {
            this.lobbyScreen.addEntry(new LobbyEntry(data.readInt(), data.readByte(), data.readBoolean(), data
                    .readUTF(), data.readInt(), data.readInt(), data.readByte(), data.readByte(), data.readInt(), data
                    .readInt(), data.readLong()));
        }

        // Redraws only when the delta changed something.
        if (numRemovals > 0 || numUpdates > 0 || numAdditions > 0) {
            this.lobbyScreen.refresh();
        }

        return true;
    }

    /**
     * Type 107 updates the selected table fields wherever the user is; any other type reaches the
     * table handler only while it is the displayed screen, and false reports that it was not
     * handled.
     */
    public final synchronized boolean dispatchPacket(int messageType, DataInputStream data) throws IOException {

        if (messageType == 107) {
            readPlayerInfo(data);
            return true;
        }

        if (DisplayManager.getInstance().screen != this.currentScreen) {
            return false;
        }

        return ((GameMessageHandler) this.currentScreen).handleMessage(messageType, data);
    }

    /**
     * The reaction depends on where the connection was lost. At a table the seat is reset and the
     * reconnect dialog is shown. In the lobby states, lostOutsideTable makes readTableState return
     * to the menu. In other states a typed error popup is shown.
     */
    public final synchronized void onDisconnected(int errorType) {

        // Cleared first so that only the lobby states below set it.
        lostOutsideTable = false;
        switch (this.state) {

        // At a table: its transition and action panel modes go to 0, and this screen replaces it
        // with the reconnect dialog on top.
        case 2:
            this.currentScreen.view.transitionType = 0;
            this.currentScreen.actionPanel.setMode(0);
            DisplayManager.getInstance().show(this);
            this.setPanel(this.infoDialog);
            return;

        case 21:
        case 22:
        case 23:
        case 26:
            this.lostOutsideTable = true;
            DisplayManager.getInstance().show(this);
            this.setPanel(this.infoDialog);
            return;

        // During table entry or rejoin, the dialog is laid over this screen and the state is kept.
        case 24:
        case 25:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
            this.setPanel(this.infoDialog);
            return;

        // Elsewhere the error type picks the message; state 35 makes the dismissal shut down and
        // return to the main menu.
        default:
            StringBuffer errorText = TextTables.sharedTexts[32];
            switch (errorType) {

            case 3:
                errorText = TextTables.sharedTexts[34];
                break;

            case 6:
                errorText = TextTables.sharedTexts[33];
                break;

            case 7:
                errorText = TextTables.sharedTexts[31];
                break;

            default:

                break;
            }

            this.popupDialog.setText(errorText);
            DisplayManager.getInstance().screen.setPanel(this.popupDialog);
            this.state = 35;
            return;
        }
    }

    /**
     * The URL goes to the platform. With allowCancel set the app then exits; otherwise it exits
     * only if the platform asks for it.
     */
    public final void openUrl(String url, boolean allowCancel) {

        try {
            boolean requestHandled = false;
            if (MobilePoker.getInstance().platformRequest(url) || allowCancel) {
                requestHandled = true;
            }

            if (requestHandled) {
                MobilePoker.getInstance().destroyApp(true);
                MobilePoker.getInstance().notifyDestroyed();
            }

        } catch (Exception e) {
            this.popupDialog.setText(TextTables.sharedTexts[37]);
            this.popupDialog.softKeyLeftText = null;
            this.popupDialog.softKeyRightText = TextTables.sharedTexts[135];
            this.popupDialog.listener = this;
            DisplayManager.getInstance().screen.setPanel(this.popupDialog);
        }
    }

    /**
     * Record layout: for each of two lists, five entries of a score int followed by five hand
     * ints, then 2 × 7 statistic ints, 74 ints or 296 bytes in all. A short record keeps the
     * values read before the end.
     */
    private void loadHighScores() {

        try {
            byte[] scoreData = loadRecord("HIGHSCORES");
            if (scoreData != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(scoreData);
                DataInputStream in = new DataInputStream(byteStream);

                int i;
                int j;
                for (i = 0; i < 2; ++i) {
                    for (j = 0; j < 5; ++j) {
                        this.topScores[i][j] = in.readInt();

                        for (int k = 0; k < 5; ++k) {
                            this.topHands[i][j][k] = in.readInt();
                        }
                    }
                }

                for (i = 0; i < 2; ++i) {
                    for (j = 0; j < 7; ++j) {
                        this.statCounters[i][j] = in.readInt();
                    }
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Reads 24 bytes into the 2 × 3 × 4 array in index order; any error, such as a short record,
     * clears all selections, while a missing record keeps the current values.
     */
    public final void loadWizardData() {
        byte[] data;
        int i;
        int j;
        int k;
        try {
            data = loadRecord("wizard");
            if (data != null) {
                int pos = 0;

                for (i = 0; i < this.wizardData.length; ++i) {
                    for (j = 0; j < this.wizardData[0].length; ++j) {
                        for (k = 0; k < this.wizardData[0][0].length; ++k) {
                            this.wizardData[i][j][k] = data[pos++];
                        }
                    }
                }
            }
        } catch (Exception ex) {
            for (i = 0; i < this.wizardData.length; ++i) {
                for (j = 0; j < this.wizardData[0].length; ++j) {
                    for (k = 0; k < this.wizardData[0][0].length; ++k) {
                        this.wizardData[i][j][k] = 0;
                    }
                }
            }
        }
    }

    /**
     * Each value is narrowed to one byte, so only -128 to 127 survive a save and load.
     */
    public final void saveWizardData() {
        byte[] data = new byte[this.wizardData.length * this.wizardData[0].length * this.wizardData[0][0].length];
        int pos = 0;


        int i;
        int j;
        for (i = 0; i < this.wizardData.length; ++i) {
            for (j = 0; j < this.wizardData[0].length; ++j) {
                for (int k = 0; k < this.wizardData[0][0].length; ++k) {
                    data[pos++] = (byte) this.wizardData[i][j][k];
                }
            }
        }

        saveRecord("wizard", data);
    }

    /**
     * Failures are ignored; the counters then remain only in memory.
     */
    public final void saveStats() {

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeInt(bestScore);
            out.writeInt(chatMessagesSent);
            out.writeInt(winCount);
            out.writeInt(lossCount);
            out.writeInt(streakCount);
            out.writeInt(tournamentsPlayed);

            saveRecord("bblinda", byteStream.toByteArray());
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * A missing record, or one from another version, resets all six counters to zero.
     */
    public final void loadStats() {
        try {
            byte[] data = loadRecord("bblinda");
            if (data != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(byteStream);
                bestScore = in.readInt();
                chatMessagesSent = in.readInt();
                winCount = in.readInt();
                lossCount = in.readInt();
                streakCount = in.readInt();
                tournamentsPlayed = in.readInt();
            } else {
                bestScore = 0;
                chatMessagesSent = 0;
                winCount = 0;
                lossCount = 0;
                streakCount = 0;
                tournamentsPlayed = 0;
            }
        } catch (Exception ex) {
            return;
        }
    }

    public final void clearHighScores() {
        try {
            RecordStore.deleteRecordStore("HIGHSCORES");
            int i;
            int j;
            for (i = 0; i < 2; ++i) {
                for (j = 0; j < 5; ++j) {
                    this.topScores[i][j] = 0;

                    for (int k = 0; k < 5; ++k) {
                        this.topHands[i][j][k] = 0;
                    }
                }
            }

            for (i = 0; i < 2; ++i) {
                for (j = 0; j < 7; ++j) {
                    this.statCounters[i][j] = 0;
                }
            }
        } catch (Exception ex) {

            return;
        }
    }

    /**
     * listIndex picks the finished or unfinished list and modeIndex the statistics row (0 for real
     * money). hand must hold at least five values when isHighScore is set. The whole record is
     * rewritten on every call.
     */
    public final void recordHighScore(boolean isHighScore, int score, byte[] hand, boolean finished, boolean won,
            int place) {
        int listIndex = finished ? 1 : 0;
        int modeIndex = this.realMoneyMode ? 0 : 1;
        int slot;
        if (isHighScore) {
            // shift lower scores down to make room for the new one
            for (slot = 5; slot > 0; --slot) {
                if (this.topScores[listIndex][slot - 1] >= score) {
                    break;
                }

                if (slot < 5) {
                    this.topScores[listIndex][slot] = this.topScores[listIndex][slot - 1];

                    for (int k = 0; k < 5; ++k) {
                        this.topHands[listIndex][slot][k] = this.topHands[listIndex][slot - 1][k];
                    }
                }
            }

            // slot 5 means the score beat none of the five, so nothing is stored.
            if (slot < 5) {
                this.topScores[listIndex][slot] = score;

                for (int k = 0; k < 5; ++k) {
                    this.topHands[listIndex][slot][k] = hand[k];
                }
            }
        }

        if (finished) {
            ++this.statCounters[modeIndex][0];
            if (won) {
                ++this.statCounters[modeIndex][1];
            }

            // Places 2 to 5 each have their own counter; any other place, including 1, goes to
            // index 6.
            switch (place) {
            case 2:
                ++this.statCounters[modeIndex][2];
                break;
            case 3:
                ++this.statCounters[modeIndex][3];
                break;
            case 4:
                ++this.statCounters[modeIndex][4];
                break;
            case 5:
                ++this.statCounters[modeIndex][5];
                break;
            default:
                ++this.statCounters[modeIndex][6];
            }
        }

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);

            int i;
            int j;
            for (i = 0; i < 2; ++i) {
                for (j = 0; j < 5; ++j) {
                    out.writeInt(this.topScores[i][j]);

                    for (int k = 0; k < 5; ++k) {
                        out.writeInt(this.topHands[i][j][k]);
                    }
                }
            }

            for (i = 0; i < 2; ++i) {
                for (j = 0; j < 7; ++j) {
                    out.writeInt(this.statCounters[i][j]);
                }
            }

            saveRecord("HIGHSCORES", byteStream.toByteArray());
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Returns 20 entries; a missing record gives '-' placeholders, and a record with fewer strings
     * leaves the remaining entries null.
     */
    public final StringBuffer[] loadHandHistory() {
        byte[] data;
        DataInputStream in;
        StringBuffer[] entries = new StringBuffer[20];
        data = loadRecord("HAND_HISTORY");
        if (data != null) {
            in = new DataInputStream(new ByteArrayInputStream(data));

            for (int i = 0; i < 20; ++i) {
                try {
                    entries[i] = new StringBuffer(in.readUTF());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            for (int i = 0; i < 20; ++i) {
                entries[i] = new StringBuffer("-");
            }
        }

        return entries;
    }

    /**
     * With newEntry the note comes first, before the 20 old entries; the record then holds 21
     * strings and loadHandHistory reads the first 20, so the oldest drops out. Otherwise the note
     * is appended to the newest entry after a line break.
     */
    public final boolean saveHandHistory(boolean newEntry) {

        if (this.handHistoryNote != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            StringBuffer[] entries = this.loadHandHistory();

            try {

                int i;
                if (newEntry) {

                    out.writeUTF(this.handHistoryNote.toString());

                    for (i = 0; i < 20; ++i) {
                        if (entries[i] != null) {
                            out.writeUTF(entries[i].toString());
                        } else {
                            out.writeUTF("-");
                        }

                    }

                } else {


                    entries[0].append('\n');
                    entries[0].append(this.handHistoryNote);

                    for (i = 0; i < 20; ++i) {
                        if (entries[i] != null) {
                            out.writeUTF(entries[i].toString());
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            saveRecord("HAND_HISTORY", byteStream.toByteArray());
            this.handHistoryNote.setLength(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null argument just clears the note.
     */
    public final void setHandHistoryNote(String str) {

        if (str != null) {
            this.handHistoryNote.setLength(0);
            this.handHistoryNote.append(str);
        } else {
            this.handHistoryNote.setLength(0);
        }
    }

    private void loadMenuTexts() {
        menuTexts[0] = TextTables.sharedTexts[7];
        menuTexts[1] = TextTables.sharedTexts[18];
        menuTexts[2] = TextTables.sharedTexts[20];
        menuTexts[3] = TextTables.sharedTexts[21];
        menuTexts[4] = TextTables.sharedTexts[22];
        menuTexts[5] = TextTables.sharedTexts[23];
        menuTexts[6] = TextTables.sharedTexts[24];
        menuTexts[7] = TextTables.sharedTexts[25];
        menuTexts[8] = TextTables.sharedTexts[26];
        menuTexts[9] = TextTables.sharedTexts[8];
        menuTexts[10] = TextTables.sharedTexts[9];
        menuTexts[11] = TextTables.sharedTexts[10];
        menuTexts[12] = TextTables.sharedTexts[11];
        menuTexts[13] = TextTables.sharedTexts[12];
        menuTexts[14] = TextTables.sharedTexts[13];
        menuTexts[15] = TextTables.sharedTexts[14];
        menuTexts[16] = TextTables.sharedTexts[15];
        menuTexts[17] = TextTables.sharedTexts[16];
        menuTexts[18] = TextTables.sharedTexts[17];
        menuTexts[19] = TextTables.sharedTexts[19];
    }

    /**
     * Draws a card face: background glyph 2 when highlighted, else 1, then a rank frame at x + 1,
     * y + 1 and a suit frame at x + 5, y + 6 from the card sprite. The suit is cardIndex / 13, and
     * a negative index draws nothing.
     */
    public final void drawCard(int cardIndex, int x, int y, boolean highlight, Graphics g) {
        int rankFrame;
        if (cardIndex < 0) {
            return;
        }

        inGameGraphics.glyphIndex = highlight ? 2 : 1;
        inGameGraphics.draw(x, y, g);

        int suitFrame;
        if (optionFlags[1]) {
            // Example: cardIndex 15 gives rank frame 15 and suit frame 52 + 1 = 53.
            rankFrame = cardIndex;
            suitFrame = 52 + cardIndex / 13;
        } else {
            // Example: cardIndex 15 is suit 1, rank 2, so rankFrame is 2 + 26 = 28; '6' is char 54
            // and & binds after +, so suitFrame is 54 + ((1 + 2) & 3) = 57.
            rankFrame = cardIndex % 13 + (cardIndex / 13 != 0 && cardIndex / 13 != 3 ? 26 : 39);
            suitFrame = '6' + (cardIndex / 13 + 2 & 3);
        }

        cardSprite.setFrame(rankFrame);
        cardSprite.setPosition(x + 1, y + 1);
        cardSprite.paint(g);
        cardSprite.setFrame(suitFrame);
        cardSprite.setPosition(x + 5, y + 6);
        cardSprite.paint(g);
    }

    /**
     * Four bytes, one per tournament index: 0 means no result, a positive value the best place
     * reached, and a negative value the number of wins, counted down to -100.
     */
    public static final void updateTournamentStats(int place, int tournamentIndex) {
        byte[] recordData = loadRecord("TOURNAMENTSTATS");
        byte[] stats = new byte[4];
        int initialValue;

        if (recordData != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream in = new DataInputStream(bais);
                for (initialValue = 0; initialValue < 4; initialValue++) {
                    stats[initialValue] = in.readByte();
                }
                in.close();
                bais.close();
            } catch (IOException ex) {
            }
        } else {
            for (initialValue = 0; initialValue < 4; initialValue++) {
                stats[initialValue] = 0;
            }
        }

        // wins are counted as negative numbers, other results keep the best place
        if (place == 1) {
            // Example: a first win turns 3 into -1 and a second into -2; later places never change
            // a negative value, since neither test below holds.
            if (stats[tournamentIndex] >= 0) {
                stats[tournamentIndex] = -1;
            } else if (stats[tournamentIndex] > -100) {
                --stats[tournamentIndex];
            }
        } else if (stats[tournamentIndex] > place || stats[tournamentIndex] == 0) {
            stats[tournamentIndex] = (byte) place;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (int i = 0; i < 4; i++) {
                out.write(stats[i]);
            }

            saveRecord("TOURNAMENTSTATS", baos.toByteArray());
            baos.close();
            out.close();
        } catch (IOException e) {
        }

    }

    /**
     * Gives four zero bytes when nothing is stored.
     */
    private byte[] loadTournamentStats() {
        byte[] recordData;

        if ((recordData = loadRecord("TOURNAMENTSTATS")) != null) {
            return recordData;
        }

        return new byte[4];
    }


    /**
     * Replaces the whole store: it is deleted, then recreated with one record holding the version
     * text (writeUTF) followed by the data. A delete failure other than not-found aborts the save;
     * later failures are swallowed.
     */
    public static final void saveRecord(String recordName, byte[] serializedData) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreNotFoundException ex) {

        } catch (RecordStoreException ex) {
            return;
        }

        RecordStore store = null;

        try {
            String versionKey = getVersionText().toString();
            // The size is only an initial capacity; the stream grows as needed.
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(serializedData.length + versionKey.length());
            DataOutputStream bufferWriter = new DataOutputStream(bufferStream);
            bufferWriter.writeUTF(versionKey);
            bufferWriter.write(serializedData);
            byte[] finalBuffer = bufferStream.toByteArray();

            store = RecordStore.openRecordStore(recordName, true);
            store.addRecord(finalBuffer, 0, finalBuffer.length);
        } catch (Exception ex) {

        } finally {
            if (store != null) {
                closeStore(store);
            }
        }
    }

    private static void closeStore(RecordStore rs) {
        // closes every open reference until the store reports it is no longer open
        try {
            while (true) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException ex) {

        } catch (RecordStoreException ex) {

        }
    }

    /**
     * Returns the bytes after the version prefix, or null when the store is missing, empty,
     * unreadable or written by another version.
     */
    public static final byte[] loadRecord(String store) {

        RecordStore recordStore = null;
        RecordEnumeration iterator = null;
        String versionKey = null;
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            iterator = recordStore.enumerateRecords(null, null, false);

            // Only the first enumerated record is read; saveRecord leaves exactly one.
            byte[] buffer = iterator.nextRecord();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
            DataInputStream dataStream = new DataInputStream(inputStream);
            versionKey = dataStream.readUTF();
            // A ByteArrayInputStream reports exactly the bytes left, so this is the whole payload
            // after the prefix.
            byte[] result = new byte[dataStream.available()];
            // data saved by another version is ignored
            if (versionKey.equals((getVersionText().toString())) == false) {
                return null;
            } else {
                dataStream.read(result);
                return result;
            }
        } catch (RecordStoreNotFoundException rex) {
            return null;
        } catch (Exception ex) {
            return null;
        } finally {
            if (recordStore != null) {
                closeStore(recordStore);
            }
            if (iterator != null) {
                iterator.destroy();
            }
        }
    }


    /**
     * Read failures become an unchecked RuntimeException naming the file; the stream is closed in
     * every case.
     */
    public static final BitmapFont2 loadGfx(String fileName) {
        InputStream stream = null;

        BitmapFont2 bmpFont2;
        try {
            stream = openResource(fileName);
            bmpFont2 = new BitmapFont2(new DataInputStream(stream));
            return bmpFont2;
        } catch (IOException iex) {
            throw new RuntimeException("loadGFX(): " + fileName);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Same pattern as loadGfx, for PNG images from the resource lookup.
     */
    public static final Image loadImage(String fileName) {
        InputStream stream = null;

        Image image;
        try {
            stream = openResource(fileName);
            image = Image.createImage(stream);
            return image;
        } catch (IOException ex) {
            throw new RuntimeException("loadImage(): " + fileName);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fonts come from the locale pack; colorIndex and forceCacheState are passed through to
     * BitmapFont.
     */
    public static final BitmapFont loadFont(String fileNames, BitmapFont2 fontGraphics, int colorIndex, boolean forceCacheState) {

        InputStream stream = null;
        try {
            stream = openLocaleResource(fileNames);

            return new BitmapFont(stream, fontGraphics, colorIndex, forceCacheState);
        } catch (IOException iex) {
            throw new RuntimeException("loadFont(): " + fileNames);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Format: a short string count, then per string a short length and that many two-byte chars.
     */
    public static final StringBuffer[] loadTexts(String fileName) {
        InputStream stream = null;

        StringBuffer[] strs;
        try {
            stream = openLocaleResource(fileName);

            DataInputStream dis = new DataInputStream(stream);
            strs = new StringBuffer[dis.readShort()];
            for (int i = 0; i < strs.length; i++) {

                short len = dis.readShort();


                strs[i] = new StringBuffer(len);
                for (int j = 0; j < len; j++) {

                    char ch = dis.readChar();

                    // "\n" becomes a line break, other escaped characters are kept as they are
                    if (ch == '\\' && j < len - 1) {
                        char nextCh = dis.readChar();
                        // j++ counts the escaped char against len too. Example: len 4 with a,
                        // backslash, n, b gives a, line break, b; a backslash as the last char
                        // stays literal because j < len - 1 fails.
                        j++;
                        if (nextCh == 'n') {
                            strs[i].append('\n');
                        } else {
                            strs[i].append(nextCh);
                        }

                    } else {
                        strs[i].append(ch);
                    }

                }

            }

            return strs;
        } catch (IOException ex) {
            throw new RuntimeException("loadTexts(): " + fileName);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads key-value pairs of length-prefixed char strings whose keys are decimal numbers. Only
     * keys 4, 5 and 8 are kept, in playerName, accountType and clientId; other keys are read and
     * dropped. A non-numeric key, or a non-numeric value for 5 or 8, throws NumberFormatException
     * out of the method.
     */
    private void loadAggregateInfo(String fileName) {
        InputStream stream = null;

        try {

            StringBuffer keyBuf;
            StringBuffer valueBuf;

            stream = openResource(fileName);

            DataInputStream dis = new DataInputStream(stream);

            short count = dis.readShort();
            short len;
            int key;
            keyBuf = null;
            valueBuf = null;

            for (int i = 0; i < count; i++) {
                len = dis.readShort();
                keyBuf = new StringBuffer(len);
                for (int j = 0; j < len; j++) {

                    keyBuf.append(dis.readChar());
                }

                len = dis.readShort();
                valueBuf = new StringBuffer(len);
                for (int j = 0; j < len; j++) {

                    valueBuf.append(dis.readChar());
                }
                key = Integer.parseInt(keyBuf.toString());
                switch (key) {
                case 1:
                    valueBuf.toString().equals("true");
                    break;
                case 2:
                    valueBuf.toString();
                    break;
                case 3:
                    valueBuf.toString();
                    break;
                case 4:
                    playerName = valueBuf.toString();
                    break;
                case 5:
                    accountType = Integer.parseInt(valueBuf.toString());
                    break;
                case 6:
                    valueBuf.toString().equals("true");
                    break;
                case 7:
                    valueBuf.toString();
                    break;
                case 8:
                    clientId = Integer.parseInt(valueBuf.toString());
                    break;
                case 9:
                    valueBuf.toString();
                    break;
                default:
                    break;
                }

            }

        } catch (IOException ex) {
            throw new RuntimeException("loadAggregateInfo(): " + fileName);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each entry is a hexadecimal string parsed with radix 16; for example FF00 gives 65280.
     */
    private int[] loadColors(String fileName) {
        InputStream stream = null;

        int[] values;

        try {

            stream = openResource(fileName);
            DataInputStream dis = new DataInputStream(stream);


            StringBuffer[] strs = new StringBuffer[dis.readShort()];
            values = new int[strs.length];

            for (int i = 0; i < strs.length; i++) {
                int len = dis.readShort();
                strs[i] = new StringBuffer(len);

                for (int j = 0; j < len; j++) {
                    char ch = dis.readChar();
                    strs[i].append(ch);
                }


                values[i] = Integer.valueOf(strs[i].toString(), 16).intValue();
            }
            return values;
        } catch (IOException ex) {
            throw new RuntimeException("loadColors(): " + fileName);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A loose file in the JAR root wins; otherwise the name is looked up inside /res.pak by
     * PakInputStream. Dereferences instance, so it works only after getInstance has assigned it;
     * the constructor loads no resources.
     */
    private static InputStream openResource(String resPath) {
        InputStream inputStream;

        try {
            if ((inputStream = instance.getClass().getResourceAsStream("/" + resPath)) != null) {
                return inputStream;
            }

            inputStream = instance.getClass().getResourceAsStream("/res.pak");

            return new PakInputStream(inputStream, resPath);
        } catch (IOException iex) {
            throw new RuntimeException("getResource(): " + resPath);
        }
    }

    /**
     * Same lookup against /res_locale.pak, used for fonts and texts.
     */
    private static InputStream openLocaleResource(String resPath) {
        InputStream inputStream;

        try {
            if ((inputStream = instance.getClass().getResourceAsStream("/" + resPath)) != null) {
                return inputStream;
            }

            inputStream = instance.getClass().getResourceAsStream("/res_locale.pak");

            return new PakInputStream(inputStream, resPath);
        } catch (IOException iex) {
            throw new RuntimeException("getResource(): " + resPath);
        }
    }

    /**
     * Acts on the selected row of the current page: 50 picks real money online or the next page,
     * 51 play money online or offline, 52 the wizard layout, 53 the online wizard steps and 54 the
     * offline steps.
     */
    public final void handleSoftKey(int offset) {

        switch (state) {

        case 50:
            if (offset == 0) {

                this.realMoneyMode = true;
                this.onlineGame = true;
                startLogin();
                return;
            }
            this.tableView.mode = 2;

            this.state = 51;
            this.updateMenuForState();
            return;

        case 51:
            if (offset == 0) {

                this.realMoneyMode = false;
                this.onlineGame = true;
                startLogin();
                return;
            }

            this.onlineGame = false;
            this.realMoneyMode = false;
            // Without a saved game the offline wizard starts at once; otherwise the resume dialog
            // decides.
            if (!loadStatus()) {

                setupMenuForMode(2);
                this.state = 54;
                updateMenuForState();
                return;
            }
            break;

        // Row 0 opens the single-request wizard (mode 0) and row 1 the multi-step one (mode 1);
        // the table mode and isReturning are set per row.
        case 52:
            if (offset == 0) {

                BaseTableScreen.setMode(BaseTableScreen.MODE_LOCAL);
                this.isReturning = true;
                winCount++;
            } else {
                BaseTableScreen.setMode(BaseTableScreen.STATE_IDLE);
                this.isReturning = false;
                lossCount++;
            }
            setupMenuForMode(offset);
            this.tableView.mode = 2;
            this.state = 53;
            updateMenuForState();
            return;

        // getSelected gives the key of the current step as set in setupMenuForMode, and valueAt
        // maps the row to its value. Step 2 keeps the row as menuPosition, step 4 the player
        // count, and step 5 passes the stake row as actionIndex.
        case 53: {
            int actionIndex = this.optionMenu.valueAt(offset);
            int choice = this.optionMenu.getSelected();

            this.tableView.mode = 2;

            this.optionMenu.nextStep(offset);

            if (choice == 2) {
                this.menuPosition = offset;
            } else if (choice == 4) {
                this.menuSubPosition = actionIndex;
            }

            // Last step: the selections are saved for next time and the seat is requested. Single
            // mode sends a direct 242 packet; otherwise sendEvent is used and the limits are kept
            // for state 26.
            if (choice == 5) {

                // Saves the selection of each step up to the current depth.
                for (int y = 0; y <= this.optionMenu.depth; y++) {
                    this.wizardData[this.realMoneyMode ? 1 : 0][this.menuType][y] = this.optionMenu.getSelection(y);
                }
                this.saveWizardData();

                if (this.singleMode) {

                    sendBetAction(this.realMoneyMode, this.menuPosition, this.betLimits[0][actionIndex],
                            this.betLimits[1][actionIndex], true);
                    return;
                }

                this.network.sendEvent(this.menuPosition, this.realMoneyMode ? 1 : 0, this.menuSubPosition,
                        this.betLimits[0][actionIndex], this.betLimits[1][actionIndex]);

                this.currentBet = this.betLimits[0][actionIndex];
                this.currentRaise = this.betLimits[1][actionIndex];
                return;
            }
            this.updateMenuForState();
            return;
        }

        case 54: {
            int value = this.optionMenu.valueAt(offset);
            int choice = this.optionMenu.getSelected();

            // Final offline step: the row becomes the PlayCanvas index and state 38 starts a new
            // game without the network.
            if (choice == 6) {

                this.network.requestShutdown();


                this.selectedIndex = offset;
                DisplayManager.getInstance().show(this);


                this.isReturning = true;
                this.resumedSavedGame = false;
                this.state = 38;
                return;
            }

            // The only count offered offline is 10, which selects local mode.
            if (value == 10) {
                BaseTableScreen.setMode(BaseTableScreen.MODE_LOCAL);
            } else {

                BaseTableScreen.setMode(BaseTableScreen.MODE_REMOTE);
            }
            this.optionMenu.nextStep(offset);
            this.updateMenuForState();
            break;
        }

        default:
            break;
        }
    }

    /**
     * On the wizard pages, steps back one step while any remain, else returns to the main page.
     */
    public final void stepBack() {

        if (this.state == 53 || this.state == 52
                || this.state == 54) {

            if (this.optionMenu != null && this.optionMenu.depth > 0) {
                this.tableView.mode = 2;

                this.optionMenu.stepBack();
                this.updateMenuForState();
                return;
            }
            this.state = 50;
            this.updateMenuForState();
        }
    }

    /**
     * On 50 the app exits; 51 returns to 50 through the code after the switch; 52 to 54 step back
     * and then return through default without that reset.
     */
    public final void handleBack() {

        switch (state) {
        case 50:
            MobilePoker.getInstance().exitApp();
            break;
        case 51:
            break;
        case 52:
        case 53:
        case 54:
            stepBack();
        default:
            return;
        }
        state = 50;
        updateMenuForState();
    }

    /**
     * Menu ids as built in buildMenuItems; 4 acts like the soft key on the selected row.
     */
    public final void handleMenuAction(int commandId) {

        switch (commandId) {

        case 3:

            this.state = 50;
            updateMenuForState();
            return;

        case 4:

            this.tableView.mode = 0;
            this.handleSoftKey(tableView.selectedIndex);
            return;

        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            this.tableView.mode = 0;
            // commandId - 20 gives help page 0 to 6, matching the seven pages from
            // loadSettingsMenu.
            this.settingsScreen.showHelp(state, commandId - 20);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 30:
            optionFlags[2] = this.tableView.menu.isChecked(30);
            return;

        case 31:
            optionFlags[0] = this.tableView.menu.isChecked(31);
            return;

        case 42:

            this.tableView.mode = 0;
            clearHighScores();
            break;

        case 50:

            this.tableView.mode = 0;
            // List 1 holds finished games.
            this.settingsScreen.showList(state, TextTables.sharedTexts[4], this.topHands[1], this.topScores[1]);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 51:

            this.tableView.mode = 0;
            this.settingsScreen.showStats(state, TextTables.sharedTexts[43],
                    this.statCounters[0]);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 52:

            this.tableView.mode = 0;
            this.settingsScreen.showStats(state, TextTables.sharedTexts[42],
                    this.statCounters[1]);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 53:

            this.tableView.mode = 0;
            this.settingsScreen.showRecords(state);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 60:

            this.tableView.mode = 0;
            // List 0 holds games that did not finish.
            this.settingsScreen.showList(state, TextTables.sharedTexts[3], this.topHands[0], this.topScores[0]);
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        case 61:
            this.tableView.mode = 0;
            this.settingsScreen.showScores(state, loadTournamentStats());
            DisplayManager.getInstance().show(this.settingsScreen);
            return;

        default:
            break;
        }
    }

    /**
     * Rebuilds the option list for the current state; on the wizard pages 53 and 54 it fills the
     * rows for the step optionMenu is on, keyed as in setupMenuForMode.
     */
    private void updateMenuForState() {
        StringBuffer[] left;
        StringBuffer[] right;
        StringBuffer[] help;

        help = new StringBuffer[] {
                TextTables.sharedTexts[130],
                TextTables.sharedTexts[128],
                TextTables.sharedTexts[129],
                TextTables.sharedTexts[127]
        };

        applyOptionFlags(this.tableView.menu);
        this.tableView.reset();
        switch (state) {
        case 50:
            this.tableView.menu.setEnabled(3, false);
            right = new StringBuffer[] {
                    TextTables.sharedTexts[113],
                    TextTables.sharedTexts[111]
            };
            this.tableView.setItems(right);

            left = new StringBuffer[] {
                    TextTables.sharedTexts[114],
                    TextTables.sharedTexts[112]
            };
            this.tableView.setBody(left, true);
            this.tableView.rightLabel = TextTables.sharedTexts[38];
            this.tableView.layout();
            return;
        case 51:
            this.tableView.menu.setEnabled(3, true);
            right = new StringBuffer[] {
                    TextTables.sharedTexts[117],
                    TextTables.sharedTexts[115]
            };
            this.tableView.setItems(right);

            left = new StringBuffer[] {
                    TextTables.sharedTexts[118],
                    TextTables.sharedTexts[116]
            };
            this.tableView.setBody(left, true);
            this.tableView.rightLabel = TextTables.sharedTexts[1];
            this.tableView.layout();
            return;
        case 52:
            this.tableView.menu.setEnabled(3, true);
            right = new StringBuffer[] {
                    TextTables.sharedTexts[125],
                    TextTables.sharedTexts[48]
            };

            left = new StringBuffer[] {
                    TextTables.sharedTexts[126],
                    TextTables.sharedTexts[49]
            };
            this.tableView.setItems(right);
            this.tableView.setBody(left, true);
            this.tableView.rightLabel = TextTables.sharedTexts[1];
            this.tableView.layout();
            return;
        case 53:
            this.tableView.rightLabel = TextTables.sharedTexts[1];

            switch (this.optionMenu.getSelected()) {

            // Three rows whose index becomes menuPosition, the third index into payoutTable.
            case 2: {
                StringBuffer[] a = new StringBuffer[] {
                        TextTables.sharedTexts[39],
                        TextTables.sharedTexts[105],
                        TextTables.sharedTexts[122]
                };

                StringBuffer[] b = new StringBuffer[] {
                        TextTables.sharedTexts[41],
                        TextTables.sharedTexts[107],
                        TextTables.sharedTexts[124]
                };

                StringBuffer[] c = new StringBuffer[] {
                        TextTables.sharedTexts[40],
                        TextTables.sharedTexts[106],
                        TextTables.sharedTexts[123]
                };
                this.optionMenu.push(a, c, b);
                this.optionMenu.show(this.tableView);
                break;
            }
            // OR-ing the masks gives every count used by any stake. Example: bit n means n+2
            // players, so mask 0b1010 (bits 1 and 3) lists 3 and 5. Rows are filled from the end,
            // so the largest count comes first.
            case 4: {
                int i, j, k;
                // each set bit of the payout mask stands for an allowed player count, starting at 2
                for (i = 0, k = 0; i < this.handCount; i++) {
                    k |= payoutTable[i][this.realMoneyMode ? 1 : 0][menuPosition];
                }
                // Counts the set bits to size the label and value arrays.
                for (i = 0, j = k; j != 0; j /= 2) {
                    if ((j & 1) != 0) {
                        i++;
                    }
                }

                StringBuffer[] a = new StringBuffer[i];
                StringBuffer[] b = new StringBuffer[i];
                int[] values = new int[i];
                j = 2;

                while (k > 0) {
                    if ((k & 1) > 0) {
                        i--;
                        a[i] = new StringBuffer(2);
                        b[i] = new StringBuffer(20);
                        a[i].append(j);
                        values[i] = j;
                        // Two players use their own text; larger counts fill a format text with
                        // the number.
                        if (j != 2) {
                            b[i] = BitmapFont.format(TextTables.sharedTexts[152], new StringBuffer[] {
                                    a[i]
                            });

                        } else {
                            b[i] = TextTables.sharedTexts[45];
                        }
                    }
                    k /= 2;
                    j++;
                }
                this.optionMenu.setLabels(a, b);
                this.optionMenu.setValues(values);
                this.optionMenu.show(this.tableView);
                break;
            }
            case 5: {
                int i, j, k, pos;
                // Shift binds after subtraction, so k is 1 << (menuSubPosition - 2). Example: 5
                // players gives bit 3, k = 8; single mode's 10 gives bit 8, k = 256. Only stake
                // rows whose mask has that bit are listed.
                for (i = 0, k = 1 << menuSubPosition - 2, pos = 0; pos < this.handCount; pos++) {
                    if ((payoutTable[pos][this.realMoneyMode ? 1 : 0][menuPosition] & k) == k) {
                        i++;
                    }
                }

                StringBuffer[] a = new StringBuffer[i];
                int[] values = new int[i];

                for (i = 0, pos = 0; pos < this.handCount; pos++) {
                    if ((payoutTable[pos][this.realMoneyMode ? 1 : 0][menuPosition] & k) == k) {
                        a[i] = new StringBuffer(12);
                        // Each row reads as low and high limit, for example $0.50-$1.
                        a[i].append(formatMoney(this.betLimits[0][pos]));
                        a[i].append('-');
                        a[i].append(formatMoney(this.betLimits[1][pos]));
                        // The row index becomes the value, read back in handleSoftKey as
                        // actionIndex into betLimits.
                        values[i] = pos;
                        i++;
                    }
                }

                // Every row shares one hint buffer with the balance for the money mode.
                StringBuffer labelText = new StringBuffer("Current balance: ");
                labelText.append(formatMoney(this.realMoneyMode ? this.realBalance : this.playBalance));

                StringBuffer[] b = new StringBuffer[i];
                for (j = 0; j < i; j++) {
                    b[j] = labelText;
                }
                this.optionMenu.setLabels(a, b);
                this.optionMenu.setValues(values);
                this.optionMenu.show(this.tableView);
                break;
            }
            default:
                break;
            }
            return;
        case 54:
            this.tableView.rightLabel = TextTables.sharedTexts[1];
            switch (this.optionMenu.getSelected()) {

            // Offline tables offer a single row, 10 players.
            case 4: {
                StringBuffer[] a = new StringBuffer[] {
                        new StringBuffer("10")
                };

                StringBuffer[] b = new StringBuffer[] {
                        new StringBuffer("Full table")
                };
                int[] values = new int[] {
                        10
                };
                this.optionMenu.setLabels(a, b);
                this.optionMenu.setValues(values);
                this.optionMenu.show(this.tableView);
                return;
            }
            // Four difficulty rows with values 0 to 3.
            case 6: {
                StringBuffer[] a = new StringBuffer[] {
                        TextTables.sharedTexts[27],
                        TextTables.sharedTexts[30],
                        TextTables.sharedTexts[29],
                        TextTables.sharedTexts[28]
                };

                StringBuffer[] b = new StringBuffer[] {
                        new StringBuffer("Beginner level"),
                        new StringBuffer("Intermediate level"),
                        new StringBuffer("Fairly smart"),
                        new StringBuffer("Smarter than you")
                };
                int[] values = new int[] {
                        0, 1, 2, 3
                };
                this.optionMenu.setLabels(a, b);
                this.optionMenu.setValues(values);
                this.optionMenu.show(this.tableView);
                return;
            }
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Selects the wizard layout and its step keys: mode 0 steps {2, 5} with 10 players and
     * singleMode set, mode 1 steps {2, 4, 5}, and any other mode the offline steps {4, 6}. Saved
     * selections are loaded and applied last, so earlier choices are restored.
     */
    private void setupMenuForMode(int mode) {

        this.menuType = mode;

        if (mode == 0) {


            int[] keys = {
                    2, 5
            };
            this.singleMode = true;
            this.menuSubPosition = 10;
            StringBuffer texts[][] = {
                    {
                            TextTables.sharedTexts[47],
                            TextTables.sharedTexts[140]
                    }, {
                    TextTables.sharedTexts[47],
                    TextTables.sharedTexts[140]
                }
            };
            this.optionMenu = new OptionMenu(texts[0], texts[1]);
            this.optionMenu.results = keys;
        } else if (mode == 1) {


            int[] keys = {
                    2, 4, 5
            };
            this.singleMode = false;
            StringBuffer texts[][] = {
                    {
                            TextTables.sharedTexts[47],
                            TextTables.sharedTexts[108],
                            TextTables.sharedTexts[140]
                    }, {
                    TextTables.sharedTexts[47],
                    TextTables.sharedTexts[109],
                    TextTables.sharedTexts[140]
                }
            };
            this.optionMenu = new OptionMenu(texts[0], texts[1]);
            this.optionMenu.results = keys;
        } else {

            int[] keys = {
                    4, 6
            };


            StringBuffer texts[][] = {
                    {
                            TextTables.sharedTexts[108],
                            TextTables.sharedTexts[132]
                    },
                    {
                            TextTables.sharedTexts[109],
                            TextTables.sharedTexts[132]
                    }
            };
            this.optionMenu = new OptionMenu(texts[0], texts[1]);
            this.optionMenu.results = keys;
        }

        this.loadWizardData();


        this.optionMenu.setSelections(this.wizardData[this.realMoneyMode ? 1 : 0][this.menuType]);
    }

    /**
     * Opens wizard page 53 with the current optionMenu.
     */
    public final void showTableWizard() {

        this.state = 53;
        updateMenuForState();
        this.tableView.show();
    }

    /**
     * Reads table id, game type, money flag and blind level; a short packet keeps the fields read
     * before the error.
     */
    private void readPlayerInfo(DataInputStream in) {
        try {
            this.tableId = in.readInt();
            this.gameType = in.readByte();
            this.realMoneyMode = in.readByte() == 0 ? false : true;
            this.blindLevel = in.readByte();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Packet: byte 242, money flag byte, position byte, two limit ints and a boolean, 12 bytes in
     * all, written one byte at a time and then flushed. Errors are ignored.
     */
    private void sendBetAction(boolean realMoney, int position, int lowLimit, int highLimit, boolean flag) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.write(242);
            out.write((byte) (realMoney ? 1 : 0));
            out.write(position);
            out.writeInt(lowLimit);
            out.writeInt(highLimit);
            out.writeBoolean(flag);
            byte[] packet = byteStream.toByteArray();

            for (int i = 0; i < packet.length; ++i) {
                this.network.write(packet[i]);
            }

            this.network.flush();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * A one-byte packet 6, flushed at once; errors are ignored.
     */
    public final void sendPing() {
        try {
            this.network.write(6);
            this.network.flush();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Formats non-negative cents. Examples: 2500 gives $25, 1250 gives $12.50, and 5 gives $005,
     * which becomes $0.05 when the point is inserted two digits from the end.
     */
    public static final StringBuffer formatMoney(int cents) {
        StringBuffer text = new StringBuffer(8);
        text.append('$');
        if (cents % 100 == 0) {
            text.append(cents / 100);
        } else {
            if (cents < 100) {
                text.append('0');
                if (cents < 10) {
                    text.append('0');
                }
            }

            text.append(cents);
            text.insert(text.length() - 2, '.');
        }

        return text;
    }

    public static final StringBuffer formatChips(int amount) {
        return formatAmount(amount, false);
    }

    /**
     * Same rules without the dollar sign; forceDecimal adds .00 to whole amounts. Examples: 0
     * gives 0 or 0.00, 2500 gives 25 or 25.00, and 7 gives 0.07 either way.
     */
    public static final StringBuffer formatAmount(int amount, boolean forceDecimal) {

        StringBuffer sb = new StringBuffer(15);
        if (amount == 0) {
            sb.append('0');
            if (forceDecimal) {
                sb.append('.');
                sb.append('0');
                sb.append('0');
            }
        } else if (amount % 100 == 0) {
            sb.append(amount / 100);
            if (forceDecimal) {
                sb.append('.');
                sb.append('0');
                sb.append('0');
            }
        } else {
            if (amount < 100) {
                sb.append('0');
                if (amount < 10) {
                    sb.append('0');
                }
            }

            sb.append(amount);
            sb.insert(sb.length() - 2, '.');
        }
        return sb;
    }

    /**
     * Reports the platform, a fixed device tag and six counters as one semicolon list after byte
     * 212, in the order best score, chat, wins, losses, tournaments, streak.
     */
    private void sendClientInfo() {
        try {

            String stringBuffer = "";
            stringBuffer += System.getProperty("microedition.platform");
            stringBuffer += ";" + "sonyericsson_k300i";
            stringBuffer += ";" + bestScore;
            stringBuffer += ";" + chatMessagesSent;
            stringBuffer += ";" + winCount;
            stringBuffer += ";" + lossCount;
            stringBuffer += ";" + tournamentsPlayed;
            stringBuffer += ";" + streakCount;


            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.write(212);

            out.writeUTF(stringBuffer);
            byte[] packet = byteStream.toByteArray();

            for (int i = 0; i < packet.length; ++i) {
                this.network.write(packet[i]);
            }

            this.network.flush();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Sets the state and shows the given screen; the option list is invalidated first so it
     * redraws for the new state.
     */
    public final void changeState(int newState, ContainerItem screen) {

        this.state = newState;
        if (screen.equals(this.tableView)) {
            this.tableView.invalidate();
        }
        DisplayManager.getInstance().show(screen);
    }
}
