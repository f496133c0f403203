/**
 * Holds one lobby table row: the constructor fields, plus a sort score and a label text, both
 * derived at construction. LobbyScreen orders rows by score, compares state with target to tell
 * whether a table has reached its target, and shows labelText in its detail view.
 */
public final class LobbyEntry {

    public int code;
    public boolean active;
    public StringBuffer titleText;
    public int major;
    public int minor;
    public byte state;
    public byte target;
    public int rank;
    public long timestamp;
    public StringBuffer labelText;
    public long score;
    private String separator = "$";
    private static final String[] tierNames = { " FL", " NL", " PL" };
    public int tally;
    public int tier;

    public LobbyEntry(int code, byte tier, boolean active, String title, int major, int minor, byte state, byte target,
            int tally, int rank, long timestamp) {
        this.code = code;
        this.tier = tier;
        this.active = active;
        titleText = new StringBuffer(title);
        this.major = major;
        this.minor = minor;
        this.state = state;
        this.target = target;
        this.tally = tally;
        this.rank = rank;
        this.timestamp = timestamp;
        computeScore();
        buildLabel();
    }

    public final void computeScore() {
        // A higher score sorts earlier in LobbyScreen, so a smaller major dominates: active, major
        // 5, target 9 and state 3 give 1 - 500 + 90 + 3 = -406.
        score = (active ? 1 : 0) - major * 100 + target * 10 + state;
    }

    public final void buildLabel() {
        labelText = new StringBuffer(12);
        labelText.append(separator);
        appendAmount(major);
        labelText.append('-');
        appendAmount(minor);
        // tier must be 0, 1 or 2 to index tierNames.
        labelText.append(tierNames[tier]);
    }

    /**
     * Formats amt as follows: 5 gives .05, 1234 gives 12 (amt / 100), 250000 gives 2.5K and 200500
     * gives 2K. The decimal digit appears only when the part below the hundred-thousands is at
     * least 10000.
     */
    private void appendAmount(int amt) {
        if (amt > 99) {
            if (amt >= 100000) {
                int thousands = amt / 100000;
                labelText.append(thousands);
                if (amt - thousands * 100000 >= 10000) {
                    labelText.append('.');
                    labelText.append(amt / 10000 % 10);
                }
                labelText.append('K');
            } else {
                labelText.append(amt / 100);
            }
        } else {
            labelText.append('.');
            if (amt < 10) {
                labelText.append('0');
            }
            labelText.append(amt);
        }
    }

    public final boolean isMatched() {
        return state == target ? true : false;
    }

    public final String toString() {
        return new StringBuffer().append(code).append(" ").append(tier).append(" ").append(active).append(" ")
                .append(titleText).append(" ").append(major).append("-").append(minor).append(" ").append(state)
                .append("/").append(target).toString();
    }
}
