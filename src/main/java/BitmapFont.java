/*
 * Draws and measures text with a proportional bitmap font. Its glyph metrics are read from a
 * stream and its pixels come from a shared sheet object. The constructor builds a sorted character
 * table, per-glyph widths and running pixel offsets. getGlyphIndex maps a char to a table slot by
 * bisection, and the glyph drawing and width methods go through it. drawGlyph clips to one glyph
 * cell and draws the whole sheet shifted so only that cell shows. drawAligned relies on
 * getLineWidth leaving the cursor field at the next line's start, and wrap inserts line breaks
 * into the caller's buffer in place.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    /**
     * Height of one glyph cell: it is the clip height in drawGlyph and the row height of the
     * sheet, and together with descent it gives the line height.
     */
    public int ascent;
    /**
     * Read as a signed byte, so it can make the line height smaller than ascent.
     */
    private int descent;
    /**
     * Signed pixel gap added after every glyph and every space in advances and widths.
     */
    private int letterSpacing;
    /**
     * Advance of a space; spaces have no glyph and are never drawn.
     */
    private int spaceWidth;
    /**
     * Must be sorted ascending because getGlyphIndex bisects it; index i matches glyphWidths[i]
     * and glyphOffsets[i].
     */
    private char[] glyphChars;
    /**
     * Pixel position of each glyph in the sheet's glyph strip, the running sum of the widths
     * before it.
     */
    private int[] glyphOffsets;
    private int[] glyphWidths;
    /**
     * Copied into sheet.glyphIndex before each glyph is drawn, so fonts sharing one sheet object
     * each select their own image.
     */
    private int sheetIndex;
    private BitmapFont2 sheet;
    /**
     * Scratch position written by getLineWidth and read back by drawAligned between its calls.
     */
    private int cursor;
    /**
     * When set, lookups upper-case the character first, except for U+00DF.
     */
    private boolean upperCase;
    
    /**
     * Reads in order: ascent as an unsigned byte, descent and letterSpacing as signed bytes,
     * spaceWidth as an unsigned byte, a glyph count as an unsigned short, that many 16-bit chars,
     * then that many unsigned-byte widths. A short stream ends in an IOException from
     * DataInputStream.
     */
    public BitmapFont(final InputStream stream, final BitmapFont2 sheet, final int sheetIndex, final boolean upperCase) throws IOException {
        this.sheet = sheet;
        this.sheetIndex = sheetIndex;
        this.upperCase = upperCase;
        final DataInputStream dataInputStream = new DataInputStream(stream);
        this.ascent = dataInputStream.readUnsignedByte();
        this.descent = dataInputStream.readByte();
        this.letterSpacing = dataInputStream.readByte();
        this.spaceWidth = dataInputStream.readUnsignedByte();
        final int glyphCount = dataInputStream.readUnsignedShort();
        this.glyphChars = new char[glyphCount];
        this.glyphOffsets = new int[glyphCount];
        this.glyphWidths = new int[glyphCount];
        for (int i = 0; i < glyphCount; ++i) {
            this.glyphChars[i] = dataInputStream.readChar();
        }
        // Offsets accumulate widths: widths 3, 5 and 4 give offsets 0, 3 and 8.
        int offset = 0;
        for (int j = 0; j < glyphCount; ++j) {
            this.glyphWidths[j] = dataInputStream.readUnsignedByte();
            this.glyphOffsets[j] = offset;
            offset += this.glyphWidths[j];
        }
    }
    
    /**
     * Returns a new buffer in which, for each index i, the first "{i}" placeholder is replaced by
     * args[i]; the input buffer is left unchanged. Only single-digit indices match, so at most ten
     * arguments can be placed, and a later repeat of the same placeholder stays as it is. For
     * example, "Hi {0}, {1}" with "Ann" and "3" gives "Hi Ann, 3".
     */
    public static final StringBuffer format(StringBuffer stringBuffer, final StringBuffer[] args) {
        stringBuffer = new StringBuffer(stringBuffer.toString());
        for (int i = 0; i < args.length; ++i) {
            final int length = stringBuffer.length();
            for (int j = 0; j < length; ++j) {
                boolean replaced = false;
                // Matches an opening brace, one digit equal to the current argument index and a
                // closing brace; j + 2 < length keeps charAt in range.
                if (stringBuffer.charAt(j) == '{' && j + 2 < length && stringBuffer.charAt(j + 2) == '}' && Integer.parseInt(new StringBuffer().append("").append(stringBuffer.charAt(j + 1)).toString()) == i) {
                    // Deleting at j three times removes "{i}", because each delete shifts the rest
                    // left; the argument then goes in at the same position.
                    for (int k = 0; k < 3; ++k) {
                        stringBuffer.deleteCharAt(j);
                    }
                    stringBuffer.insert(j, (Object) args[i]);
                    replaced = true;
                }
                // Leaving the scan after one replacement stops the stale length from being used
                // and limits each index to one substitution.
                if (replaced) {
                    break;
                }
            }
        }
        return stringBuffer;
    }
    
    /**
     * Draws text line by line from left and y, skipping the first firstLine lines and stopping
     * after maxLines line breaks. Each break returns to left and moves down one line height. Bold
     * draws each non-space glyph a second time, one pixel to the right.
     */
    public final void drawLines(final StringBuffer sb, final int firstLine, final int maxLines, final boolean bold, final int left, int y, final Graphics graphics) {
        int x = left;
        final int length = sb.length();
        int start = 0;
        int lineCount = 0;
        // Finds the index just after the firstLine-th newline; with firstLine 2 and the text
        // "a\nb\nc", drawing starts at "c".
        if (firstLine != 0) {
            for (int i = 0; i < length; ++i) {
                start = i;
                if (sb.charAt(i) == '\n' && ++lineCount == firstLine) {
                    start = i + 1;
                    break;
                }
            }
        }
        int linesDrawn = 0;
        for (int j = start; j < length; ++j) {
            final char ch;
            if ((ch = sb.charAt(j)) == '\n') {
                // maxLines counts the newlines reached, so with maxLines 1 only the first shown
                // line is drawn.
                if (++linesDrawn == maxLines) {
                    return;
                }
                x = left;
                y += this.ascent + this.descent;
            }
            else {
                final int width = this.drawChar(ch, x, y, graphics);
                // The bold copy moves x by one, so that extra pixel becomes part of the advance.
                if (bold && ch != ' ') {
                    this.drawChar(ch, ++x, y, graphics);
                }
                // drawChar returns the bare width and letterSpacing is added here; a space
                // advances by spaceWidth plus letterSpacing.
                x += width + this.letterSpacing;
            }
        }
    }
    
    /**
     * Draws text relative to an anchor point using Graphics anchor bits. The top-left of the text
     * block is found first. With HCENTER, each line is centred on the anchor x separately.
     */
    public final void drawAligned(final StringBuffer sb, final boolean bold, int x, int y, final int anchor, final Graphics graphics) {
        final int anchorX = x;
        this.cursor = 0;
        // anchor bits as in Graphics: RIGHT (8), HCENTER (1), BOTTOM (32), VCENTER (2)
        if ((anchor & 0x8) != 0x0) {
            // RIGHT moves left by the widest line, so all lines share one left edge instead of
            // being right-aligned one by one.
            x -= this.getStringWidth(sb, bold);
        }
        if ((anchor & 0x1) != 0x0) {
            // HCENTER centres the first line; as a side effect, getLineWidth leaves cursor at the
            // start of the second line.
            x -= this.getLineWidth(sb, bold, 0) / 2;
        }
        if ((anchor & 0x20) != 0x0) {
            // BOTTOM moves up by the full height of all lines, VCENTER by half of it.
            y -= this.getStringHeight(sb);
        }
        if ((anchor & 0x2) != 0x0) {
            y -= this.getStringHeight(sb) / 2;
        }
        int penX = x;
        int penY = y;
        final int length = sb.length();
        for (int i = 0; i < length; ++i) {
            switch (sb.charAt(i)) {
                case '\n': {
                    if ((anchor & 0x1) != 0x0) {
                        final int centerX = anchorX;
                        // getLineWidth measures from cursor, which the previous call left just
                        // after this newline, so the coming line is centred on the anchor x. For
                        // "AB\nC", the first call leaves cursor at 3, the index of C.
                        x = centerX - this.getLineWidth(sb, bold, this.cursor) / 2;
                    }
                    penX = x;
                    penY += this.ascent + this.descent;
                    break;
                }
                case ' ': {
                    // Spaces only advance the pen; nothing is drawn for them.
                    penX += this.spaceWidth + this.letterSpacing;
                    break;
                }
                default: {
                    final int glyphIndex = this.getGlyphIndex(sb.charAt(i));
                    this.drawGlyph(penX, penY, glyphIndex, graphics);
                    if (bold) {
                        this.drawGlyph(penX + 1, penY, glyphIndex, graphics);
                        // The bold copy widens the advance by one pixel, matching what
                        // getStringWidth counts with bold set.
                        penX += this.glyphWidths[glyphIndex] + this.letterSpacing + 1;
                        break;
                    }
                    penX += this.glyphWidths[glyphIndex] + this.letterSpacing;
                    break;
                }
            }
        }
    }
    
    /**
     * Draws one character at x, y and returns its width without letterSpacing; a space returns
     * spaceWidth and draws nothing.
     */
    public final int drawChar(final char c, final int x, final int y, final Graphics graphics) {
        if (c == ' ') {
            return this.spaceWidth;
        }
        final int glyphIndex = this.getGlyphIndex(c);
        this.drawGlyph(x, y, glyphIndex, graphics);
        return this.glyphWidths[glyphIndex];
    }
    
    private void drawGlyph(final int x, final int y, final int glyphIndex, final Graphics graphics) {
        // Selects this font's image on the shared sheet before its width is read.
        this.sheet.glyphIndex = this.sheetIndex;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The sheet's width is the length of one row of glyphs; offsets beyond it continue on the
        // next row, one ascent lower.
        final int columns = this.sheet.getWidth();
        // clipRect intersects with the current clip, so the glyph cell, its width by ascent, is
        // also cut to the caller's clip.
        graphics.clipRect(x, y, this.glyphWidths[glyphIndex], this.ascent);
        // Shifts the whole sheet so the glyph cell lands at x, y. With a row width of 100 and an
        // offset of 130, the sheet is drawn 30 pixels left and one ascent up, which exposes column
        // 30 of the second row.
        this.sheet.draw(x - this.glyphOffsets[glyphIndex] % columns, y - this.glyphOffsets[glyphIndex] / columns * this.ascent, graphics);
        // Restores the caller's clip, which clipRect narrowed.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns the width of the widest line. Each glyph and space counts letterSpacing after it, so
     * every line includes one trailing spacing. Bold adds one pixel per glyph but not per space.
     */
    public final int getStringWidth(final StringBuffer sb, final boolean bold) {
        int widest = 0;
        int lineWidth = 0;
        final int length = sb.length();
        for (int i = 0; i < length; ++i) {
            switch (sb.charAt(i)) {
                case '\n': {
                    widest = Math.max(widest, lineWidth);
                    lineWidth = 0;
                    break;
                }
                case ' ': {
                    lineWidth += this.spaceWidth + this.letterSpacing;
                    break;
                }
                default: {
                    final int glyphIndex = this.getGlyphIndex(sb.charAt(i));
                    lineWidth += this.glyphWidths[glyphIndex] + this.letterSpacing;
                    if (bold) {
                        ++lineWidth;
                    }
                    break;
                }
            }
        }
        // The last line has no newline after it and is compared here.
        return Math.max(lineWidth, widest);
    }
    
    /**
     * Returns the advance of one character as getStringWidth counts it; a newline counts as zero.
     */
    public final int getCharWidth(final char c, final boolean bold) {
        switch (c) {
            case '\n': {
                return 0;
            }
            case ' ': {
                return this.spaceWidth + this.letterSpacing;
            }
            default: {
                final int glyphIndex = this.getGlyphIndex(c);
                int width = this.glyphWidths[glyphIndex] + this.letterSpacing;
                if (bold) {
                    ++width;
                }
                return width;
            }
        }
    }
    
    // Measures the line beginning at start; leaves cursor at the start of the next line.
    private int getLineWidth(final StringBuffer sb, final boolean bold, final int start) {
        // Starts at start and stops at the first newline or at the end; cursor ends on the
        // newline's index or on the last character.
        int lineWidth = 0;
        final int length = sb.length();
        for (int i = start; i < length; ++i) {
            this.cursor = i;
            switch (sb.charAt(i)) {
                case '\n': {
                    i = length;
                    break;
                }
                case ' ': {
                    lineWidth += this.spaceWidth + this.letterSpacing;
                    break;
                }
                default: {
                    final int glyphIndex = this.getGlyphIndex(sb.charAt(i));
                    lineWidth += this.glyphWidths[glyphIndex] + this.letterSpacing;
                    if (bold) {
                        ++lineWidth;
                    }
                    break;
                }
            }
        }
        // Moving one past gives the next line's start. For "AB\nC" from 0, the newline is at 2 and
        // cursor becomes 3; on the last line it becomes the length.
        ++this.cursor;
        return lineWidth;
    }
    
    /**
     * Counts lines as newlines plus one and multiplies by the line height. An empty buffer is zero
     * high, while a trailing newline adds a full empty line.
     */
    public final int getStringHeight(final StringBuffer sb) {
        final int length;
        if ((length = sb.length()) == 0) {
            return length;
        }
        final int lineHeight;
        int height = lineHeight = this.getLineHeight();
        for (int i = 0; i < length; ++i) {
            if (sb.charAt(i) == '\n') {
                height += lineHeight;
            }
        }
        return height;
    }
    
    /**
     * Line advance used by the drawing methods; it is below ascent whenever descent is negative.
     */
    public final int getLineHeight() {
        return this.ascent + this.descent;
    }
    
    // Inserts line breaks so that lines fit into maxWidth; returns the resulting line count.
    public final int wrap(final StringBuffer sb, final int maxWidth) {
        // Greedy word wrap. wordStart and wordWidth track the current word, and lineWidth the
        // width already placed on the line, including a space after each word. Widths here leave
        // bold out.
        int lines = 1;
        int length = sb.length();
        int wordStart = 0;
        int wordWidth = 0;
        int lineWidth = 0;
        final int spaceAdvance = this.spaceWidth + this.letterSpacing;
        for (int i = 0; i < length; ++i) {
            final char ch;
            switch (ch = sb.charAt(i)) {
                case '\n': {
                    ++lines;
                    // Before the explicit break is counted, the word ending at it may need a line
                    // of its own, in which case lines grows by two.
                    if (lineWidth + spaceAdvance + wordWidth > maxWidth) {
                        ++lines;
                        ++i;
                        ++length;
                        // Inserting at wordStart moves the scan one place right, so i and length
                        // grow. The space before the word, if there is one, is then removed, which
                        // undoes that shift.
                        sb.insert(wordStart, '\n');
                        if (wordStart > 0 && sb.charAt(wordStart - 1) == ' ') {
                            sb.deleteCharAt(wordStart - 1);
                            --length;
                            --i;
                        }
                    }
                    lineWidth = 0;
                    wordWidth = 0;
                    wordStart = i + 1;
                    break;
                }
                case ' ': {
                    // With maxWidth 20, a space advance of 4 and words 8 wide, "aa bb cc" reaches
                    // 12 at the first space and 24 at the second. A break therefore goes before
                    // "bb" and replaces the space, giving "aa\nbb cc".
                    if (lineWidth + spaceAdvance + wordWidth > maxWidth) {
                        ++lines;
                        ++i;
                        ++length;
                        sb.insert(wordStart, '\n');
                        if (wordStart > 0 && sb.charAt(wordStart - 1) == ' ') {
                            sb.deleteCharAt(wordStart - 1);
                            --length;
                            --i;
                        }
                        // The moved word begins the new line; the space after it is counted when
                        // the next word is tested.
                        lineWidth = wordWidth;
                        wordWidth = 0;
                    }
                    else {
                        lineWidth += wordWidth + spaceAdvance;
                        wordWidth = 0;
                    }
                    // i already reflects any insertion and deletion, so wordStart points at the
                    // first character after this space.
                    wordStart = i + 1;
                    break;
                }
                default: {
                    final int glyphIndex = this.getGlyphIndex(ch);
                    wordWidth += this.glyphWidths[glyphIndex] + this.letterSpacing;
                    break;
                }
            }
        }
        // The last word has no space or newline after it and is tested here. In the example above,
        // 8 + 4 + 8 equals 20, which fits, so wrap returns 2.
        if (lineWidth + spaceAdvance + wordWidth > maxWidth) {
            ++lines;
            sb.insert(wordStart, '\n');
            if (wordStart > 0 && sb.charAt(wordStart - 1) == ' ') {
                sb.deleteCharAt(wordStart - 1);
            }
        }
        return lines;
    }
    
    /**
     * Maps a character to its glyph slot; characters absent from the table fall back to the glyph
     * for U+25A1.
     */
    private int getGlyphIndex(char c) {
        if (c != '\u00df' && this.upperCase) {
            c = Character.toUpperCase(c);
        }
        // binary search over the sorted glyph table
        int high = this.glyphChars.length;
        int low = -1;
        // Keeps glyphChars[low] <= c < glyphChars[high], with -1 and the length as bounds that are
        // never read. The loop ends with low on the last entry not greater than c.
        while (high - low > 1) {
            final int mid = (high + low) / 2;
            if (this.glyphChars[mid] > c) {
                high = mid;
            }
            else {
                low = mid;
            }
        }
        // Only an exact match is accepted; if a char appears more than once, the last copy wins.
        if (low != -1 && this.glyphChars[low] == c) {
            return low;
        }
        // characters missing from the font are drawn as a white square
        return this.getGlyphIndex('\u25a1');
    }
}
