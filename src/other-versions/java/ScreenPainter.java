/*
 * Repaints the table's lower board area only while needsRepaint is set: it clears the board band
 * in mode 1, redraws the footer image, draws the board, overlays the panel chosen by phase and
 * finally restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenPainter extends BoardPainter {
	public ScreenPainter(Session task, Graphics g) {
		super(task, g);
		boardTop = 97;
	}

	public final void paint() {
		if (!needsRepaint)
			return;

		needsRepaint = false;

		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int sx = graphics.getClipWidth();
		int sy = graphics.getClipHeight();

		graphics.setColor(App.palette[2]);
		graphics.setClip(0, 0, 128, 160);
		graphics.clipRect(0, 0, 128, 160);

		if (owner.game.mode == 1)
			graphics.fillRect(0, boardTop, 128, 63);

		graphics.setClip(0, 145, 128, 15);
		// The image is drawn from y 119 but clipped to rows 145 to 159, so only its lower 15 rows
		// show.
		graphics.drawImage(BoardPainter.footerImage, 0, 159 - 40, 0);
		graphics.setClip(0, 0, 128, 160);

		drawBoard();

		switch (phase) {
		case 18:
		case 1:
			drawMessage(waitMessage, boardTop + BoardPainter.font.lineHeight(), true);
			break;
		case 4:
			drawScores(boardTop);
			drawPrompt(106, 121);
			break;
		case 7:
			drawScores(boardTop);
			drawPrompt(106, 121);
			break;
		case 5:
			drawPrompt(106, 121);
			break;
		case 9:
			drawRanking(boardTop);
			// The ranking's prompt appears only when rankingStep is 4.
			if (rankingStep == 4)
				drawPrompt(106, 121);
			break;
		case 12:
			BoardPainter.font.countLines(Texts.messages[110], 128);
			drawMessage(Texts.messages[110], boardTop + BoardPainter.font.lineHeight(), false);
			break;
		case 14:
			drawMenu();
			break;
		case 13:
			drawMessage(infoMessage, boardTop + BoardPainter.font.lineHeight(), false);
			break;
		}

		graphics.setClip(cx, cy, sx, sy);
	}
}
