/**
 * Keeps a fixed pool of 50 preallocated events that obtain hands out and recycle takes back, with
 * freeTop as the index of the top of a stack.
 */
public final class TableEvent {

    public int id;
    public byte type;
    public int intValue;
    public String text;
    public int firstInt;
    public byte byteValue;
    public int secondInt;
    public int thirdInt;
    public byte card;
    public byte secondByte;
    public String message;
    public String name;
    private static TableEvent[] pool;
    private static int freeTop;

    public static final void init() {
        pool = null;
        PokerScreen.collectGarbage();
        pool = new TableEvent[50];
        for (int i = 0; i < 50; i++) {
            pool[i] = new TableEvent(-1);
        }
        freeTop = 49;
    }

    public static final TableEvent obtain(int id) {
        if (freeTop >= 0) {
            TableEvent e = pool[freeTop];
            pool[freeTop--] = null;
            // Only id is set, so other fields keep values from the event's last use; obtain
            // returns null once the pool is empty.
            e.id = id;
            return e;
        }
        return null;
    }

    public static final void recycle(TableEvent e) {
        // An event returned while the pool is full is dropped.
        if (freeTop < 49) {
            pool[++freeTop] = e;
        }
    }

    public TableEvent(int id) {
        this.id = id;
    }
}
