/*
 * Keeps one shared, all-static price box that shows a cents amount as dollars and lets the user
 * step through allowed prices or type digits. values is read as ascending: getMin takes its first
 * entry and getMax its last. init must run first, and setFont and setIcons must run before paint.
 * setMode(1) turns the text into a fixed-width edit string with a cursor, and handleKey then moves
 * the cursor or rewrites one digit of value. setMode(0) or setMode(2), which finishAndGetValue
 * uses, clamps value back into range and rebuilds the display text.
 */
import javax.microedition.lcdui.Graphics;

public final class PriceEditor {
    private static PriceEditor instance;
    private static BitmapFont font;
    private static BitmapFont2 iconSet;
    /**
     * Mode 0 shows the value between the two icons, 1 is digit editing with a blinking cursor, and
     * 2 shows plain left-aligned text; any other value makes paint use the mode-2 look and
     * handleKey ignore keys.
     */
    private static int mode;
    private static int leftIconIndex;
    private static int rightIconIndex;
    private static int width;
    private static int height;
    private static int x;
    private static int y;
    private static int iconWidth;
    private static int iconHeight;
    /**
     * Allowed prices in cents; it must hold at least one entry, since getMin, getMax, init and the
     * clamp index it directly.
     */
    private static int[] values;
    /**
     * Width of the edit text for the largest value, counting the '$', every digit and the '.'.
     */
    private static int digitCount;
    /**
     * Index into text of the character being edited; it stays at 1 or more, so the '$' is never
     * chosen.
     */
    private static int cursor;
    /**
     * Current price in cents; typed digits can push it outside the values range until a switch to
     * mode 0 or 2 clamps it.
     */
    private static int value;
    /**
     * Flipped on every mode-1 paint, so the cursor block shows on every other frame.
     */
    private static boolean blinkOn;
    private static int normalColor;
    private static int activeColor;
    private static int editColor;
    /**
     * Shared display buffer rebuilt by formatValue or formatEditText whenever value or mode
     * changes; paint only reads it.
     */
    private static StringBuffer text = new StringBuffer(10);
    /**
     * Set by setToMin and setToMax; the next mode-1 paint fills the box with editColor once and
     * then clears it.
     */
    private static boolean needsRedraw = false;

    private PriceEditor() {
    }

    public static final int getMin() {
        return values[0];
    }

    public static final int getMax() {
        return values[values.length - 1];
    }

    public static final PriceEditor getInstance() {
        if (instance == null) {
            instance = new PriceEditor();
        }
        return instance;
    }

    public static final void setFont(BitmapFont font) {
        PriceEditor.font = font;
    }

    /**
     * Uses the edit-form text, as setMode(1) does, and raises the flag so the next mode-1 paint
     * flashes editColor.
     */
    public static final void setToMin() {
        PriceEditor.value = PriceEditor.values[0];
        formatEditText();
        needsRedraw = true;
    }

    public static final void setToMax() {
        PriceEditor.value = PriceEditor.values[PriceEditor.values.length - 1];
        formatEditText();
        needsRedraw = true;
    }

    /**
     * Width and height are read while index points at the left icon, and paint uses those sizes to
     * place both icons.
     */
    public static final void setIcons(BitmapFont2 iconSet, int leftIconIndex, int rightIconIndex) {
        PriceEditor.iconSet = iconSet;
        PriceEditor.leftIconIndex = leftIconIndex;
        PriceEditor.rightIconIndex = rightIconIndex;
        PriceEditor.iconSet.glyphIndex = PriceEditor.leftIconIndex;
        PriceEditor.iconWidth = PriceEditor.iconSet.getWidth();
        PriceEditor.iconHeight = PriceEditor.iconSet.getHeight();
    }

    public static final void init(int[] values, int value, int x, int y, int width, int height, int normalColor, int activeColor, int editColor) {
        PriceEditor.width = width;
        PriceEditor.height = height;
        PriceEditor.x = x;
        PriceEditor.y = y;
        PriceEditor.values = values;
        PriceEditor.normalColor = normalColor;
        PriceEditor.activeColor = activeColor;
        PriceEditor.editColor = editColor;
        PriceEditor.value = value;
        // Starts at 3 for the '$', the '.' and one digit, then adds one per further digit of the
        // largest value, and at least up to 5, the length of "$0.05": max 500 gives 3 -> 4 -> 5,
        // the length of "$5.00".
        PriceEditor.digitCount = 3;
        int maxValue = PriceEditor.values[PriceEditor.values.length - 1];
        while (maxValue >= 10 || PriceEditor.digitCount < 5) {
            PriceEditor.digitCount++;
            maxValue /= 10;
        }
        // Mode 2 clamps value into range and builds the display text, so paint can run right after
        // init.
        setMode(2);
    }

    public static final void setMode(int mode) {
        PriceEditor.mode = mode;
        if (PriceEditor.mode != 0 && PriceEditor.mode != 2) {
            if (PriceEditor.mode == 1) {
                formatEditText();
                PriceEditor.cursor = 1;
                // Skips the leading padding so the cursor lands on the first real digit: in "$
                // 5.00" it starts at index 3.
                while (PriceEditor.text.charAt(PriceEditor.cursor) == ' ') {
                    PriceEditor.cursor++;
                }
            }
        } else {
            // Entering mode 0 or 2 pulls an edited value back to values[0] or values[last] before
            // it is shown.
            if (PriceEditor.value < PriceEditor.values[0]) {
                PriceEditor.value = PriceEditor.values[0];
            } else if (PriceEditor.value > PriceEditor.values[PriceEditor.values.length - 1]) {
                PriceEditor.value = PriceEditor.values[PriceEditor.values.length - 1];
            }
            formatValue();
        }
    }

    public final int getMode() {
        return PriceEditor.mode;
    }

    /**
     * Leaving editing through mode 0 applies the clamp, so the returned value has been pulled back
     * into the values range.
     */
    public static final int finishAndGetValue() {
        setMode(0);
        return PriceEditor.value;
    }

    public static final int getValue() {
        return PriceEditor.value;
    }

    public static final void paint(Graphics graphics) {
        // Centres the text in width; mode 2 replaces this with a left edge one pixel in.
        int textX = PriceEditor.x + (PriceEditor.width - PriceEditor.font.getStringWidth(PriceEditor.text, false)) / 2;
        if (PriceEditor.mode == 0) {
            graphics.setColor(PriceEditor.normalColor);
            graphics.fillRect(PriceEditor.x, PriceEditor.y, PriceEditor.width, PriceEditor.height);
            PriceEditor.iconSet.glyphIndex = PriceEditor.leftIconIndex;
            PriceEditor.iconSet.draw(PriceEditor.x + 1, PriceEditor.y + (PriceEditor.height - iconHeight) / 2, graphics);
            PriceEditor.iconSet.glyphIndex = PriceEditor.rightIconIndex;
            PriceEditor.iconSet.draw(PriceEditor.x + PriceEditor.width - PriceEditor.iconWidth - 1, PriceEditor.y + (PriceEditor.height - iconHeight) / 2, graphics);
        } else if (PriceEditor.mode == 1) {
            PriceEditor.blinkOn = !PriceEditor.blinkOn;
            if (needsRedraw) {
                graphics.setColor(PriceEditor.editColor);
                needsRedraw = false;
            } else {
                graphics.setColor(PriceEditor.activeColor);
            }
            graphics.fillRect(PriceEditor.x, PriceEditor.y, PriceEditor.width, PriceEditor.height);
            if (PriceEditor.blinkOn) {
                // The block starts after the widths of all characters before cursor and is as wide
                // as the character under it, so it covers exactly that glyph.
                int cursorX = textX;
                for (int index = 0; index < PriceEditor.cursor; index++) {
                    cursorX += PriceEditor.font.getCharWidth(PriceEditor.text.charAt(index), false);
                }
                graphics.setColor(PriceEditor.editColor);
                graphics.fillRect(cursorX, PriceEditor.y, PriceEditor.font.getCharWidth(PriceEditor.text.charAt(PriceEditor.cursor), false), PriceEditor.height);
            }
        } else {
            graphics.setColor(PriceEditor.normalColor);
            graphics.fillRect(PriceEditor.x, PriceEditor.y, PriceEditor.width, PriceEditor.height);
            textX = PriceEditor.x + 1;
        }
        // Drawn last so the text sits on top of the background and cursor block, centred
        // vertically with the font height.
        PriceEditor.font.drawAligned(PriceEditor.text, false, textX, PriceEditor.y + (PriceEditor.height - PriceEditor.font.getLineHeight()) / 2, 0, graphics);
    }

    public static final void handleKey(int key) {
        if (PriceEditor.mode == 0) {
            switch (key) {
                // Steps up: the downward loop keeps the lowest index whose entry exceeds value,
                // and when none does, index stays 0 and it wraps to the minimum; with
                // {100,200,500}, 200 goes to 500 and 500 wraps to 100.
                case -4:
                case 54: {
                    int index = 0;
                    for (int i = PriceEditor.values.length - 1; i >= 0; i--) {
                        if (PriceEditor.values[i] > PriceEditor.value) {
                            index = i;
                        }
                    }
                    PriceEditor.value = PriceEditor.values[index];
                    formatValue();
                    break;
                }
                // Steps down the same way: the highest index below value wins, and with none it
                // wraps to the maximum, so 100 goes to 500.
                case -3:
                case 52: {
                    int index = PriceEditor.values.length - 1;
                    for (int i = 0; i < PriceEditor.values.length; i++) {
                        if (PriceEditor.values[i] < PriceEditor.value) {
                            index = i;
                        }
                    }
                    PriceEditor.value = PriceEditor.values[index];
                    formatValue();
                    break;
                }
                default:
                    break;
            }
        } else if (PriceEditor.mode == 1) {
            // Left stops at index 1 and hops over the '.', so in "$5.00" it moves from index 3
            // straight to 1.
            if (key == -3) {
                if (PriceEditor.cursor > 1) {
                    PriceEditor.cursor--;
                }
                if (PriceEditor.text.charAt(PriceEditor.cursor) == '.') {
                    PriceEditor.cursor--;
                    return;
                }
                return;
            }
            // Right stops at the last character and hops over the '.' in the same way.
            if (key == -4) {
                if (PriceEditor.cursor < PriceEditor.digitCount - 1) {
                    PriceEditor.cursor++;
                }
                if (PriceEditor.text.charAt(PriceEditor.cursor) == '.') {
                    PriceEditor.cursor++;
                    return;
                }
                return;
            }
            // Digit keys 48 to 57 give the digit as key - 48; a space before the digits counts as
            // a zero digit, so typing there adds leading digits.
            if (key >= 48 && key <= 57 && PriceEditor.cursor < PriceEditor.digitCount) {
                int shift;
                // shift is the power of ten of the edited digit in cents: the count of characters
                // to its right, less one for the '.' when it is among them. In "$5.00" index 1
                // gives 3 -> 2, the hundreds; in "$  5.00" index 1 gives 4.
                if ((shift = PriceEditor.digitCount - PriceEditor.cursor - 1) > 2) {
                    shift--;
                }
                int digit = key - 48;
                // the last digit only takes steps of five
                if (PriceEditor.cursor == PriceEditor.digitCount - 1) {
                    digit = 5 * (digit / 5);
                }
                // Pulls the current digit out as old, scales both old and new digit by 10^shift
                // and adds the difference: value 500, index 1 and key '7' give old 500 and new
                // 700, so value becomes 700.
                int scaled = PriceEditor.value;
                for (int p = 0; p < shift; p++) {
                    scaled /= 10;
                }
                int old = scaled % 10;
                for (int p = 0; p < shift; p++) {
                    old *= 10;
                    digit *= 10;
                }
                PriceEditor.value += digit - old;
                // Moves on to the next character after a digit is typed, except at the last one.
                if (PriceEditor.cursor < PriceEditor.digitCount - 1) {
                    PriceEditor.cursor++;
                }
                if (PriceEditor.text.charAt(PriceEditor.cursor) == '.') {
                    PriceEditor.cursor++;
                }
                formatEditText();
            }
        }
    }

    /**
     * Display form: pads to at least one dollar digit and two cent digits, then keeps the cents
     * only when they are nonzero, so 550 gives "$5.50", 500 gives "$5" and 5 gives "$0.05".
     */
    private static void formatValue() {
        PriceEditor.text.setLength(0);
        PriceEditor.text.append('$');
        PriceEditor.text.append(PriceEditor.value);
        while (PriceEditor.text.length() < 4) {
            PriceEditor.text.insert(1, '0');
        }
        if (PriceEditor.value % 100 != 0) {
            PriceEditor.text.insert(PriceEditor.text.length() - 2, '.');
        } else {
            PriceEditor.text.setLength(PriceEditor.text.length() - 2);
        }
    }

    /**
     * Edit form always keeps two cent digits and right-aligns the text in digitCount characters
     * with spaces after the '$', so each digit stays at a fixed index: with digitCount 7, 500
     * gives "$  5.00".
     */
    private static void formatEditText() {
        PriceEditor.text.setLength(0);
        PriceEditor.text.append('$');
        PriceEditor.text.append(PriceEditor.value);
        while (PriceEditor.text.length() < 4) {
            PriceEditor.text.insert(1, '0');
        }
        PriceEditor.text.insert(PriceEditor.text.length() - 2, '.');
        while (PriceEditor.text.length() < PriceEditor.digitCount) {
            PriceEditor.text.insert(1, ' ');
        }
    }
}
