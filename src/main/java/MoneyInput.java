/*
 * Static money field with three modes. In display mode, left/right keys step through the list of
 * allowed amounts. In select mode, digits are typed at a blinking cursor. In edit mode, text is
 * drawn left-aligned without symbols. Amounts are integers whose last two digits appear after a
 * decimal point. setFont, setSymbols and setValues must run before paint or handleKey. Typed
 * amounts are clamped to the allowed range only when setMode switches to display or edit, which
 * getValue does.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MoneyInput {
	private static MoneyInput instance;

	private static BitmapFont font;

	private static BitmapFont2 digitSprite;

	private static int mode;

	private static int leftSymbol;

	private static int rightSymbol;

	private static int width;

	private static int height;

	private static int x;

	private static int y;

	private static int symbolWidth;

	private static int symbolHeight;

	private static int[] values;

	private static int textLength;

	private static int cursor;

	private static int value;

	private static boolean blinkOn;

	private static int backgroundColor;

	private static int editBackground;

	private static int highlightColor;

	private static StringBuffer text = new StringBuffer(10);

	/**
	 * Set by the two reset methods so the next select-mode paint fills the field with the
	 * highlight colour once.
	 */
	private static boolean redrawPending = false;

	/**
	 * values is treated as ascending: the first entry is the minimum and the last is the maximum.
	 */
	public static final int getMinValue() {
		return values[0];
	}

	public static final int getMaxValue() {
		return values[values.length - 1];
	}

	public static final MoneyInput getInstance() {
		if (instance == null) instance = new MoneyInput();
		return instance;
	}

	public static final void setFont(BitmapFont font) {
		MoneyInput.font = font;
	}

	public static final void resetToMin() {
		value = values[0];
		updateTextWithCursor();
		redrawPending = true;
	}

	public static final void resetToMax() {
		value = values[values.length - 1];
		updateTextWithCursor();
		redrawPending = true;
	}

	public static final void setSymbols(BitmapFont2 digitSprite, int leftSymbol, int rightSymbol) {
		MoneyInput.digitSprite = digitSprite;
		MoneyInput.leftSymbol = leftSymbol;
		MoneyInput.rightSymbol = rightSymbol;
		// The left symbol's glyph is selected only to measure it; both symbols are assumed to
		// share this size.
		MoneyInput.digitSprite.glyphIndex = MoneyInput.leftSymbol;
		symbolWidth = MoneyInput.digitSprite.getWidth();
		symbolHeight = MoneyInput.digitSprite.getHeight();
	}

	public static final void setValues(int[] values, int value, int x, int y, int width, int height,
		int backgroundColor, int editBackground, int highlightColor) {
		MoneyInput.width = width;
		MoneyInput.height = height;
		MoneyInput.x = x;
		MoneyInput.y = y;
		MoneyInput.values = values;
		MoneyInput.backgroundColor = backgroundColor;
		MoneyInput.editBackground = editBackground;
		MoneyInput.highlightColor = highlightColor;
		MoneyInput.value = value;

		// textLength counts the digits of the largest value plus one each for '$' and '.'. For a
		// maximum of 10000 the loop runs four times, giving 7, the length of "$100.00".
		textLength = 3;
		int testValue = MoneyInput.values[MoneyInput.values.length - 1];
		while (testValue >= 10) {
			testValue /= 10;
			textLength++;
		}

		// Starting in edit mode also clamps the initial value and builds its plain text.
		setMode(MODE_EDIT);
	}

	public static final void setMode(int mode) {
		MoneyInput.mode = mode;

		if (MoneyInput.mode == MODE_DISPLAY || MoneyInput.mode == MODE_EDIT) {
			if (value < values[0]) {
				value = values[0];
			} else if (value > values[values.length - 1]) {
				value = values[values.length - 1];
			}
			updateText();
			return;
		}

		if (MoneyInput.mode == MODE_SELECT) {
			updateTextWithCursor();
			// Select-mode text is padded with spaces after '$', so the cursor starts on the first
			// real character. For value 500 and textLength 7 the text is "$  5.00" and the cursor
			// lands at index 3.
			for (cursor = 1; text.charAt(cursor) == ' '; cursor++);
		}
	}

	public final int getMode() {
		return mode;
	}

	public static final int getValue() {
		// Switching to display mode clamps the value into range before it is returned.
		setMode(MODE_DISPLAY);
		return value;
	}

	public static final int getCurrentValue() {
		return value;
	}

	public static final void paint(Graphics graphics) {
		// Centred start for display and select modes; edit mode overrides it to x+1 below.
		int textX = x + (width - font.getStringWidth(text, false)) / 2;

		if (mode == MODE_DISPLAY) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, width, height);

			digitSprite.glyphIndex = leftSymbol;
			digitSprite.draw(x + 1, y + (height - symbolHeight) / 2, graphics);

			digitSprite.glyphIndex = rightSymbol;
			digitSprite.draw(x + width - symbolWidth - 1, y + (height - symbolHeight) / 2, graphics);
		} else if (mode == MODE_SELECT) {
			// blinkOn flips on every select-mode paint, so the cursor block shows on every other
			// frame.
			blinkOn = !blinkOn;

			// Right after a reset the field is filled with the highlight
			// color once; afterwards the cursor blinks normally.
			if (redrawPending) {
				graphics.setColor(highlightColor);
				redrawPending = false;
			} else {
				graphics.setColor(editBackground);
			}
			graphics.fillRect(x, y, width, height);

			if (blinkOn) {
				int cursorX = textX;
				// The cursor's x position is the sum of the widths of all characters before it.
				for (int i = 0; i < cursor; i++) {
					cursorX += font.getCharWidth(text.charAt(i), false);
				}

				graphics.setColor(highlightColor);
				graphics.fillRect(cursorX, y, font.getCharWidth(text.charAt(cursor), false), height);
			}
		} else {
			graphics.setColor(backgroundColor);
			graphics.fillRect(x, y, width, height);
			textX = x + 1;
		}

		font.drawAligned(text, false, textX, y + (height - font.ascent) / 2,
			0, graphics);
	}

	// Negative key codes are the device's navigation keys (-3 left, -4 right)
	public static final void handleKey(int keyCode) {
		if (mode == MODE_DISPLAY) {
			switch (keyCode) {
				case -4:
				case Canvas.KEY_NUM6: {
					// Ends at the lowest index whose value is greater than the current one. If
					// none is greater, index 0 stays, so stepping right past the maximum wraps to
					// the minimum.
					int nextIndex = 0;
					for (int i = values.length - 1; i >= 0; i--) {
						if (values[i] > value) {
							nextIndex = i;
						}
					}
					value = values[nextIndex];
					updateText();
					break;
				}
				case -3:
				case Canvas.KEY_NUM4: {
					// Ends at the highest index whose value is smaller. If none is smaller, the
					// last index stays, so stepping left past the minimum wraps to the maximum.
					int nextIndex = values.length - 1;
					for (int i = 0; i < values.length; i++) {
						if (values[i] < value) {
							nextIndex = i;
						}
					}
					value = values[nextIndex];
					updateText();
					break;
				}
			}
		} else if (mode == MODE_SELECT) {
			if (keyCode == -3) {
				// The cursor stays within index 1 to textLength-1 and jumps over the '.'.
				if (cursor > 1) cursor--;
				if (text.charAt(cursor) == '.') cursor--;
			} else if (keyCode == -4) {
				if (cursor < textLength - 1) cursor++;
				if (text.charAt(cursor) == '.') cursor++;
			} else if (keyCode >= '0' && keyCode <= '9') {
				if (cursor < textLength) {
					// decimals is the power of ten at the cursor. Left of the '.', the count
					// includes the dot, so one is taken off. With "$  5.00", cursor 3 gives 2
					// (hundreds), cursor 5 gives 1 and cursor 6 gives 0.
					int decimals = textLength - cursor - 1;
					if (decimals > 2) decimals--;
					int digit = keyCode - '0';
					if (cursor == textLength - 1) {
						// The last digit can only be 0 or 5: a typed 7 becomes 5 and a 3 becomes
						// 0.
						digit = 5 * (digit / 5);
					}

					int oldPlace = value;
					for (int i = 0; i < decimals; i++) {
						oldPlace /= 10;
					}
					oldPlace %= 10;

					for (int i = 0; i < decimals; i++) {
						oldPlace *= 10;
						digit *= 10;
					}
					// Replaces only the digit at that place. For value 500, cursor 3 and key '7':
					// the old place is 5, so 500 is taken off, 700 is added, and the value becomes
					// 700.
					value += digit - oldPlace;

					// After a digit the cursor advances one place, skipping the '.'.
					if (cursor < textLength - 1) cursor++;
					if (text.charAt(cursor) == '.') cursor++;
					updateTextWithCursor();
				}
			}
		}
	}

	private static void updateText() {
		text.setLength(0);
		// Leading zeros pad the text to at least "$" plus three digits, so the two decimal digits
		// always have a whole part before them. For example, 5 becomes "$005".
		text.append('$').append(value);
		while (text.length() < 4) text.insert(1, '0');

		// 1250 shows as "$12.50", but 1200 drops its zero decimals and shows as "$12".
		if (value % 100 != 0) {
			text.insert(text.length() - 2, '.');
		} else {
			text.setLength(text.length() - 2);
		}
	}

	private static void updateTextWithCursor() {
		text.setLength(0);
		text.append('$').append(value);
		while (text.length() < 4) text.insert(1, '0');

		// Always keeps the '.', and pads with spaces after '$' up to textLength, so each digit
		// place stays at a fixed index for the cursor.
		text.insert(text.length() - 2, '.');
		while (text.length() < textLength) text.insert(1, ' ');
	}

	// Mode constants
	private static final int MODE_DISPLAY = 0;
	private static final int MODE_SELECT = 1;
	private static final int MODE_EDIT = 2;

	private MoneyInput() {}
}
