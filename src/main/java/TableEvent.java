public final class PoolEntry {

    public int id;
    public byte kind;
    public int width;
    public String title;
    public int count;
    public byte flag;
    public int offset;
    public int size;
    public byte mode;
    public byte level;
    public String dataText;
    public String altText;
    /**
     * Stack of free entries. freeTop indexes the top free one and is -1 when none remain.
     */
    private static PoolEntry[] pool;
    private static int freeTop;

    public static final void initPool() {
        // The old pool is dropped before collecting so its entries can be reclaimed.
        pool = null;
        PokerScreen.collectGarbage();
        pool = new PoolEntry[50];
        for (int i = 0; i < 50; i++) {
            pool[i] = new PoolEntry(-1);
        }
        freeTop = 49;
    }

    /**
     * Returns null when the pool is exhausted. Fields other than id keep whatever the previous
     * user left.
     */
    public static final PoolEntry obtain(int id) {
        if (freeTop >= 0) {
            PoolEntry e = pool[freeTop];
            pool[freeTop--] = null;
            e.id = id;
            return e;
        }
        return null;
    }

    /**
     * An entry recycled while all 50 slots are filled is dropped.
     */
    public static final void recycle(PoolEntry e) {
        if (freeTop < 49) {
            pool[++freeTop] = e;
        }
    }

    public PoolEntry(int id) {
        this.id = id;
    }
}
