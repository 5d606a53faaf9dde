/*
 * Lays out and draws the game screen: it sizes the board, the two player pads, the score badges
 * and the buttons from the screen size. It loads and stretches the images to that layout, then
 * paints the board, tokens, lines, hints and overlays. It also maps touch points back to board
 * cells and pad tokens. setScreenSize must run before any rendering or hit testing; it sets
 * initComplete, which the hit tests check, and recycleImages clears it again. The chessboard
 * helper supplies every cell coordinate, and uiCellSize, uiPadding and the port flag drive one
 * shared slot grid used by the pad drawing, hint and hit-test methods.
 */
package braredex.graphics;

import java.util.List;

import braredex.game.controller.GameState;
import braredex.game.controller.GlobalSettings;
import braredex.game.model.Board;
import braredex.game.model.BoardSize;
import braredex.game.model.CellPosition;
import braredex.game.model.NumberedToken;
import braredex.game.model.Turn;
import braredex.graphics.utilities.Rectangle;
import braredex.platformSpecific.DeviceSpecs;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.ImageAdapter;
import braredex.platformSpecific.ImageLoader;

/**
 * One shared instance, reached through getInstance; its layout fields and images are valid only
 * from the end of a setScreenSize call until the next recycleImages.
 */
public class BasicGameRenderer extends GameRenderer {
	private static BasicGameRenderer instance;
	
	/**
	 * Height of each fade strip as a fraction of the screen height, used in renderBgGlows.
	 */
	private static final float FADE_PERCENT = 0.3f;
	/**
	 * Glow height as a fraction of the screen width, so a 1080-wide screen gets a glow 680 pixels
	 * tall.
	 */
	private static final float GLOW_ASPECT = 0.63f;
	/**
	 * Width-to-height ratio of a score badge; drawScoreString also uses it as the x offset that
	 * puts the number just right of the badge.
	 */
	private static final float SCORE_ASPECT = 1.234f;
	
	private ChessboardHelper chessboard;
	/**
	 * True when the screen is taller than wide. Pad slots then run along x by token value and
	 * along y by top/bottom row; landscape swaps the two axes.
	 */
	private boolean port;
	
	private int cellSize, uiCellSize, uiPadding, buttonWidth, checkBoxSize;
	private ImageAdapter hourglass, background, playerPad, divider, checkBoxRedOn, checkBoxRedOff, checkBoxBlueOn,
						 checkBoxBlueOff, cellFade, cellHlt, boardImg, redTkn, blueTkn, redFort, blueFort, numTknHighlight,
						 numTknEmpty, redScore, blueScore, threat, progressTileRed, progressTileBlue, blackIcon,
						 tieIcon, whiteIcon, hint, fade, fadeRev, redGlow, blueGlow, redHighlight, blueHighlight;
	/**
	 * Six entries each, indexed by token value minus one. The small sets are sized for board cells
	 * (cellSize - 3) and the large sets for pad slots (uiCellSize - 1).
	 */
	private ImageAdapter blueNumTokens[] = new ImageAdapter[6], redNumTokens[] = new ImageAdapter[6],
						 blueNumTokensLarge[] = new ImageAdapter[6], redNumTokensLarge[] = new ImageAdapter[6];
	
	/**
	 * In preview mode the pad and confirm-button bounds are null, and the undo, help and numbers
	 * bounds are not set in preview or landscape, so users of these fields must allow for null.
	 */
	private Rectangle blueButtonBounds, redButtonBounds, blueScoreBounds, redScoreBounds, bluePadBounds, redPadBounds, 
					  undoButtonBounds, helpButtonBounds, numbersButtonBounds, winnerWindowBounds;
	
	private RotatedImage redLine, blueLine, redConnect, blueConnect;
	
	/**
	 * Created lazily on first call, with no locking.
	 */
	public static BasicGameRenderer getInstance() {
		if(instance == null) {instance = new BasicGameRenderer();}
		
		return instance;
	}
	
	@Override
	public int getUIPadding() {return uiPadding;}
	
	@Override
	public void setScreenSize(int width, int height, int offset, boolean previewMode, BoardSize bs) {
		// Skips reloading when the size, offset and board size are unchanged. previewMode is
		// not compared, so a change in only that flag keeps the current layout.
		if(this.width == width && this.height == height && this.boardSize == bs && this.offset == offset) {return;}
		
		// Held false while images are reloaded, so getNumTokenAtPoint and getCellAtPoint return
		// null during the reload.
		initComplete = false;
		super.setScreenSize(width, height, offset, previewMode, bs);
		// A fresh helper for the new cell count; every cell coordinate below is read from it, so
		// it must be updated before anything else is sized.
		chessboard = new ChessboardHelper(cellCount);
		
		port = height > width;
		Rectangle cbb; // for a better readability
		
		background = ImageLoader.loadImg("background_game", true);
		if(!previewMode) {
			chessboard.update(width, height, offset, port, ChessboardHelper.ScreenMode.LONG);
			cellSize = chessboard.getCellSize();
			
			int playerPadSpace;
			if(port) {
				// Half of the space left beside the board after the offset, i.e. the room for one
				// pad: height 1280, board 720 and offset 40 give (1280 - 720 - 40) / 2 = 260.
				playerPadSpace = (height - chessboard.getBounds().height - offset) / 2;
			} else {
				playerPadSpace = (width - chessboard.getBounds().width - offset) / 2;
			}
			
			// The pad slot size is capped both by a device scaling of the cell size and by the pad
			// space: with 260 available the cap is 260 / 2.5 = 104 pixels.
			uiCellSize = Math.round(Math.min(cellSize * DeviceSpecs.maxPlayerUIScaling(), playerPadSpace / 2.5f));
		} else {
			chessboard.update(width, height, offset, port, ChessboardHelper.ScreenMode.PREVIEW);
			cellSize = chessboard.getCellSize();
			
			// Preview gives the whole strip not taken by the board to the UI cell, which then only
			// sizes the score badges.
			if(port) {uiCellSize = height - chessboard.getBounds().height;} 
			else     {uiCellSize = width - chessboard.getBounds().width;}
		}
		
		// For example uiCellSize 60 gives uiPadding 6 and a button width of 2*60 + 6 = 126.
		uiPadding = uiCellSize / 10;
		buttonWidth = 2 * (uiCellSize) + 1 * (uiPadding);
				
		int ppHeight, ppWidth;
		// A pad holds two rows of numTokenCount slots plus padding: with 60, 6 and six tokens,
		// portrait gives 414 wide by 2*60 + 5*6 = 150 tall, and landscape swaps width and height.
		if(port) {
			ppHeight = 2 * uiCellSize + 5 * uiPadding;
			ppWidth = numTokenCount * uiCellSize + (numTokenCount + 3) * uiPadding;
		} else {
			ppWidth = 2 * uiCellSize + 5 * uiPadding;
			ppHeight = numTokenCount * uiCellSize + (numTokenCount + 3) * uiPadding;
		}
		// Small boards use the image variant with the "_s" suffix; the same stretched image is
		// drawn for both pads.
		playerPad = ImageLoader.loadAndStretchImg("player_pad" + (bs == BoardSize.SMALL ? "_s" : ""), ppWidth, ppHeight);
		
		cbb = chessboard.getBounds();
		boardImg = ImageLoader.loadAndStretchImg("board_" + cellCount, cbb.width, cbb.height);
		
		hourglass = ImageLoader.loadImg("hourglass");
		if(port) {
			if(previewMode) {
				// Preview mode has no pads or confirm buttons, only the two score badges on a
				// strip below the board, red on the left and blue on the right.
				redButtonBounds = null;
				blueButtonBounds = null;
								
				redPadBounds = null;
				bluePadBounds = null;
				
				blueScoreBounds = new Rectangle(cbb.x + cbb.width - buttonWidth, cbb.y + cbb.height, 
							                    buttonWidth, uiCellSize);
				redScoreBounds = new Rectangle(uiPadding + cbb.x, cbb.y + cbb.height, buttonWidth, uiCellSize);
			} else {			
				// Portrait puts the blue pad above the board, flush with its left edge, and the
				// red pad below it, flush with its right edge, each one padding away from the
				// board.
				bluePadBounds = new Rectangle(cbb.x, cbb.y - ppHeight - uiPadding, ppWidth, ppHeight);
				redPadBounds = new Rectangle(cbb.getXMax() - ppWidth, cbb.getYMax() + uiPadding, ppWidth, ppHeight);
				
				// The blue badge sits in the bottom-right corner of the blue pad and the red badge
				// in the top-left corner of the red pad, so each sits at the pad corner farthest
				// from the other player.
				blueScoreBounds = new Rectangle(cbb.getXMax() - buttonWidth, bluePadBounds.getYMax() - uiCellSize, 
			                                    buttonWidth, uiCellSize);
				redScoreBounds = new Rectangle(cbb.x, redPadBounds.y, buttonWidth, uiCellSize);
				
				// Confirm buttons sit one slot plus three paddings below each pad's top edge, on
				// the side of the board where that player's score is.
				blueButtonBounds = new Rectangle(cbb.getXMax() - buttonWidth, bluePadBounds.y + uiCellSize + 3 * uiPadding, 
		                                         buttonWidth, uiCellSize);
				redButtonBounds = new Rectangle(cbb.x, redPadBounds.y + uiCellSize + 3 * uiPadding, 
						                        buttonWidth, uiCellSize);
				// Undo and numbers are square buttons one slot wide, placed side by side on the
				// red confirm button's row.
				undoButtonBounds = new Rectangle(cbb.x, redButtonBounds.y, uiCellSize, uiCellSize);
				numbersButtonBounds = new Rectangle(cbb.x + uiCellSize + uiPadding, 
						                            redButtonBounds.y, uiCellSize, uiCellSize);
				
				helpButtonBounds = new Rectangle(cbb.getXMax() - uiCellSize, 
						                         bluePadBounds.y, uiCellSize, uiCellSize);
			}
		} else {
			// Landscape puts red to the left of the board and blue to the right, both top-aligned
			// with it; scores line up with the board's bottom edge and the confirm buttons sit
			// under the pads.
			bluePadBounds = new Rectangle(cbb.getXMax() + uiPadding, cbb.y, ppWidth, ppHeight);
			redPadBounds = new Rectangle(cbb.x - ppWidth - uiPadding, cbb.y, ppWidth, ppHeight);
			
			int scoreY = cbb.y + cbb.height - uiCellSize;
			blueScoreBounds = new Rectangle(bluePadBounds.x, scoreY, buttonWidth, uiCellSize);
			redScoreBounds = new Rectangle(redPadBounds.x, scoreY, buttonWidth, uiCellSize);
			
			blueButtonBounds = new Rectangle(bluePadBounds.x, bluePadBounds.getYMax() + uiPadding, 
					                         buttonWidth, uiCellSize);
			redButtonBounds = new Rectangle(redPadBounds.x, redPadBounds.getYMax() + uiPadding, 
					                        buttonWidth, uiCellSize);
		}
		
		// Badge width follows SCORE_ASPECT, e.g. 60 tall becomes 74 wide.
		redScore = ImageLoader.loadAndStretchImg("red_score", 
				                                 Math.round(uiCellSize * SCORE_ASPECT), uiCellSize);
		blueScore = ImageLoader.loadAndStretchImg("blue_score", 
                                                  Math.round(uiCellSize * SCORE_ASPECT), uiCellSize);
		
		// One pixel smaller than the slot, because slot positions are shifted one pixel in, as in
		// renderNumToken.
		final int numTknLargeSize = uiCellSize - 1;
		for(int i = 0; i < 6; i++) {
			blueNumTokens[i] = ImageLoader.loadAndStretchImg("ntb" + (i + 1), cellSize - 3, cellSize - 3);
			blueNumTokensLarge[i] = ImageLoader.loadAndStretchImg("ntb" + (i + 1), numTknLargeSize, numTknLargeSize);
		}
		for(int i = 0; i < 6; i++) {
			redNumTokens[i] = ImageLoader.loadAndStretchImg("ntr" + (i + 1), cellSize - 3, cellSize - 3);
			redNumTokensLarge[i] = ImageLoader.loadAndStretchImg("ntr" + (i + 1), numTknLargeSize, numTknLargeSize);
		}
		numTknHighlight = ImageLoader.loadAndStretchImg("ntkn_highlight", numTknLargeSize, numTknLargeSize);
		numTknEmpty = ImageLoader.loadAndStretchImg("ntkn_empty", numTknLargeSize, numTknLargeSize);
		
		redTkn = ImageLoader.loadImg("red");
		blueTkn = ImageLoader.loadImg("blue");
		redFort = ImageLoader.loadImg("red_fort");
		blueFort = ImageLoader.loadImg("blue_fort");
		
		// The straight connector keeps a 52:24 width-to-height ratio, and the diagonal one is
		// 1.833 times wider to span the longer diagonal gap between cell centres.
		float connectW = cellSize * 0.494f, connectH = connectW * 24 / 52, connectWd = connectW * 1.833f;
		blueConnect = new RotatedImage("blue_connect", connectW, connectH, connectWd, true);
		redConnect = new RotatedImage("red_connect", connectW, connectH, connectWd, true);
		
		threat = ImageLoader.loadAndStretchImg("threat", uiCellSize / 2, uiCellSize / 2);
		
		// About 80% of a cell, leaving a 10% margin on each side when renderAmbigLinePicker
		// centres it.
		checkBoxSize = (int)Math.round(cellSize * 0.8);
		checkBoxRedOn = ImageLoader.loadAndStretchImg("checkbox_red_on", checkBoxSize, checkBoxSize);
		checkBoxRedOff = ImageLoader.loadAndStretchImg("checkbox_red_off", checkBoxSize, checkBoxSize);
		checkBoxBlueOn = ImageLoader.loadAndStretchImg("checkbox_blue_on", checkBoxSize, checkBoxSize);
		checkBoxBlueOff = ImageLoader.loadAndStretchImg("checkbox_blue_off", checkBoxSize, checkBoxSize);
		
		// checkBoxSize / 2 is integer division before widening to float, so an odd size such as 65
		// gives 32.
		float lineW = cellSize * 0.504f, lineH = checkBoxSize / 2, lineWd = cellSize * 0.95f;
		blueLine = new RotatedImage("line_blue", lineW, lineH, lineWd, false);
		redLine = new RotatedImage("line_red", lineW, lineH, lineWd, false);
		
		progressTileRed = ImageLoader.loadAndStretchImg("progress_tile_red", uiCellSize * 2, uiCellSize * 2);
		progressTileBlue = ImageLoader.loadAndStretchImg("progress_tile_blue", uiCellSize * 2, uiCellSize * 2);
		
		whiteIcon = ImageLoader.loadAndStretchImg("white_menu", uiCellSize, uiCellSize);
		blackIcon = ImageLoader.loadAndStretchImg("black_menu", uiCellSize, uiCellSize);
		tieIcon = ImageLoader.loadAndStretchImg("tie", uiCellSize, uiCellSize);
		
		hint = ImageLoader.loadAndStretchImg("hint", cellSize * 2, cellSize * 2);
		
		fade = ImageLoader.loadImg("fade");
		fadeRev = ImageLoader.loadImg("fade_reverse");
		redGlow = ImageLoader.loadImg("glow_r");
		blueGlow = ImageLoader.loadImg("glow_b");
		
		divider = ImageLoader.loadImg("divider");
		
		redHighlight = ImageLoader.loadAndStretchImg("red_hlt", cellSize, cellSize);
		blueHighlight = ImageLoader.loadAndStretchImg("blue_hlt", cellSize, cellSize);
		
		winnerWindowBounds = new Rectangle(0, 0, 0, 0);
		// The window is 80% of the board width but no wider than 877, and its height keeps the
		// 877:648 ratio: a 720-wide board gives 576 by 426.
		winnerWindowBounds.width = Math.min(Math.round(0.8f * cbb.width), 877);
		winnerWindowBounds.height = Math.round(winnerWindowBounds.width * 648 / 877f);
		winnerWindowBounds.x = (width - winnerWindowBounds.width) / 2;
		winnerWindowBounds.y = cbb.y + cellSize / 2;
		
		// The caption area is placed at fixed fractions inside the result window, so it scales
		// with the window.
		winnerCaptionBounds = new Rectangle(
				winnerWindowBounds.x + Math.round(winnerWindowBounds.width * 0.173f),
				winnerWindowBounds.y + Math.round(winnerWindowBounds.height * 0.451f),
				Math.round(winnerWindowBounds.width * 0.649f),
				Math.round(winnerWindowBounds.height * 0.299f));
		
		cellFade = ImageLoader.loadAndStretchImg("cell_fade", cellSize, cellSize);
		cellHlt = ImageLoader.loadAndStretchImg("cell_hlt", cellSize, cellSize);
		
		// Set last, so the hit tests only work once every bound and image above exists.
		initComplete = true;
		
		// Asks the runtime to collect the images replaced by this reload.
		System.gc();
	}
	
	/**
	 * Draws one pad slot: only the placeholder when empty, otherwise the large token, faded to a
	 * third when not active, with a half-transparent highlight on top when selected.
	 */
	private synchronized void drawNumTokenOnPlayerPad(int x, int y, boolean blue, int val, boolean selected, boolean empty, boolean active) {
		if(empty) {
			graphics.drawImage(numTknEmpty, x, y);
		} else {
			ImageAdapter img;
			if(blue) {img = blueNumTokensLarge[val];} else {img = redNumTokensLarge[val];}
			
			graphics.drawTransparentImage(img, x, y, active ? 1f : 0.33f);
			
			if(selected) {
				graphics.drawTransparentImage(numTknHighlight, x, y, 0.5f);
			}
		}
	}
	
	/**
	 * Preview tokens are drawn at their stored cellSize - 3 size with 60% opacity; placed tokens
	 * are shrunk to cellSize - 7 and inset 3 pixels, at 90% opacity.
	 */
	private synchronized void drawNumTokenOnBoard(int row, int col, boolean blue, 
                                                  int val, boolean preview) {
		int x = chessboard.getCellX(col), y = chessboard.getCellY(row);
		
		if(preview) {
			graphics.drawTransparentImage(blue ? blueNumTokens[val] : redNumTokens[val], x + 1, y + 1, 0.6f);
		} else {
			graphics.drawAndResizeTransparentImage(blue ? blueNumTokens[val] : redNumTokens[val], 
			                                       x + 3, y + 3, cellSize - 7, cellSize - 7, 0.9f);
		}
	}
	
	private synchronized void drawToken(int row, int col, float size, boolean blue, float fortified, boolean canBeTaken) {
		final float scale, textScale;
		
		// Sizes 0 and 8 or more use the full 0.9 scale; between them the scale grows with the cube
		// root, so size 1 gives 0.45 and size 8 would give 2 * 0.45 = 0.9, meeting the fixed
		// branch.
		if(size == 0 || size >= 8) {
			scale = 0.90f; textScale = 1.0f;
		} else {
			scale = (float)Math.pow(size, 1f / 3f) * 0.90f / 2f;
			// The text scale uses the rounded size, so 2.6 counts as 3 and gives about 1.442 / 2 =
			// 0.72.
			textScale = (float)Math.pow(Math.round(size), 1f / 3f) / 2f;
		}
		
		// Fortification shrinks the token and grows the fort image in step: with cellSize 80,
		// scale 0.9 and fortified 0.5 the token is 36 wide and the fort about 30; each offset
		// centres its image in the cell.
		final float	tknSize = (cellSize * scale) * (1f - fortified), fortifiedSize = cellSize * 0.755f * fortified,
		            ofs = (cellSize - 1 - tknSize) / 2f, fofs = (cellSize - 1 - fortifiedSize) / 2f;
		
		int x = chessboard.getCellX(col), y = chessboard.getCellY(row);
		
		if(fortified > 0) {
			graphics.drawAndResizeImage(blue ? blueFort : redFort, x + fofs, y + fofs, fortifiedSize, fortifiedSize);
		}
		
		// Tokens that can be taken are drawn at half opacity.
		graphics.drawAndResizeTransparentImage(blue ? blueTkn : redTkn, x + ofs, y + ofs, tknSize, tknSize, canBeTaken ? 0.5f : 1f);
		
		// A number is shown when numbers are on globally or for this cell, but never on a token
		// smaller than 0.5 or on any fortified token.
		if((GlobalSettings.getInstance().isNumsShown() || showNum[row][col]) && !(size < 0.5f) && !(fortified > 0)) {
			final float textH = cellSize / 2 * textScale;
			// Opacity fades as the size moves away from a whole number: 3.0 gives full opacity and
			// 2.5 gives zero, which hides the change of digit.
			final float textAlpha = 1f - Math.abs(size - Math.round(size)) * 2f;
			
			graphics.setFont(FontStyle.NUMBERS, textH);
			final String text = String.valueOf(Math.round(size));
			final int textW = graphics.getStringWidth(text);
			
			// A dark copy is drawn first and the light copy one pixel up and left, giving a drop
			// shadow; the baseline at (cellSize - 1 + textH) / 2 centres the text vertically.
			graphics.setTransparentColor(0x000000, 0.8f * textAlpha);
			graphics.drawString(text, (float)x + (cellSize - 1 - textW) / 2f, (float)y + ((cellSize - 1) + textH) / 2f);
			graphics.setTransparentColor(0xF8F4ED, textAlpha);
			graphics.drawString(text, (float)x + (cellSize - 1 - textW) / 2f - 1f, (float)y + (((cellSize - 1) + textH) / 2f) - 1f);
		}
	}
	
	@Override
	public void renderCell(int row, int col, float value, 
                           boolean numTkn, float fortified, boolean canBeTaken) {
		// The sign of value picks the colour, positive meaning blue; for numbered tokens its
		// magnitude 1 to 6 becomes the image index 0 to 5.
		if(numTkn || value != 0) {
			if(numTkn) {
				drawNumTokenOnBoard(row, col, value > 0, (int)Math.abs(value) - 1, false);
			} else {
				drawToken(row, col, Math.abs(value), value > 0, fortified, canBeTaken);
			}
		}
	}
	
	@Override
	public void renderNumToken(NumberedToken tkn, boolean selected, boolean empty, boolean active) {
		Rectangle bounds;
		if(tkn.blue) {bounds = bluePadBounds;} else {bounds = redPadBounds;}
		
		if(bounds != null) {
			int x, y, val;
			
			// The top row is slot row 0 and the bottom row is slot row 1.
			int shift = (tkn.top) ? 0 : 1;
			val = tkn.val - 1;
			
			// The slot origin is the pad corner plus two paddings plus one pixel, stepped by one
			// slot per value; value 3 in portrait with 60 and 6 lands 2 * 66 = 132 pixels further
			// along x.
			x = (bounds.x + uiPadding) + uiPadding + 
				(port ? val : shift) * (uiCellSize + uiPadding) + 1;
			y = (bounds.y + uiPadding) + uiPadding + 
				(port ? shift : val) * (uiCellSize + uiPadding) + 1;
			
			drawNumTokenOnPlayerPad(x, y, tkn.blue, tkn.val - 1, selected, empty, active);
		}
	}
	
	@Override
	public void renderHint(Turn turn, boolean topNumTkn) {
		// A null turn means no hint is ready yet, so an hourglass is drawn just left of the help
		// button instead.
		if(turn == null) {
			graphics.drawImage(hourglass, helpButtonBounds.x - hourglass.getWidth(), helpButtonBounds.y);
		} else {		
			int x, y;
			
			// The hint image is two cells wide, so shifting it back by half a cell centres it on
			// the target cell.
			int ofs = (hint.getWidth() - cellSize) / 2;
			x = chessboard.getCellX(turn.col) - ofs;
			y = chessboard.getCellY(turn.row) - ofs;
			graphics.drawTransparentImage(hint, x, y, 0.8f);
			
			int tkn = turn.token;
			boolean blue = true;
			
			// The token sign picks the pad, negative meaning red; its magnitude then selects the
			// pad slot, as in renderNumToken.
			if(tkn < 0) {
				tkn = -tkn;
				blue = false;
			}
			
			Rectangle bounds;
			if(blue) {bounds = bluePadBounds;} else {bounds = redPadBounds;}
			
			int shift = (topNumTkn) ? 0 : 1;
			
			// The same centring as on the board, but against a slot of uiCellSize.
			ofs = (hint.getWidth() - uiCellSize) / 2;
			x = (bounds.x + uiPadding) + uiPadding + 
				(port ? tkn - 1 : shift) * (uiCellSize + uiPadding) + 1 - ofs;
			y = (bounds.y + uiPadding) + uiPadding + 
				(port ? shift : tkn - 1) * (uiCellSize + uiPadding) + 1 - ofs;			
			graphics.drawTransparentImage(hint, x, y, 0.8f);
		}
	}
	
	@Override
	public void renderBackground() {
		// The whole screen is filled black first, then the background is stretched over the area
		// below the offset.
		graphics.setColor(0x000000);
		graphics.drawRect(0, 0, width, height, true);
		graphics.drawAndResizeImage(background, 0, offset, width, height - offset);
		
		Rectangle cbb = chessboard.getBounds();
		// Dividers run along the board's top and bottom edges, drawn inside its bounds.
		graphics.drawAndResizeImage(divider, cbb.x, cbb.y, cbb.width, divider.getHeight());
		graphics.drawAndResizeImage(divider, cbb.x, cbb.getYMax() - divider.getHeight(), 
				                         cbb.width, divider.getHeight());
		
		// Screenshot mode leaves out the score dividers; otherwise one sits below the red badge
		// and one above the blue badge.
		if(!screenshotMode) {
			graphics.drawAndResizeImage(divider, redScoreBounds.x, redScoreBounds.getYMax() + uiPadding, 
                                        redScoreBounds.width, divider.getHeight());
			graphics.drawAndResizeImage(divider, blueScoreBounds.x, blueScoreBounds.y - uiPadding, 
                                        blueScoreBounds.width, divider.getHeight());
		}		
	}		
	
	@Override
	public void renderChessboard() {		
		// The board image was stretched to the bounds with dividers and is resized here into the
		// bounds without them.
		Rectangle cbb = chessboard.getBoundsWithoutDividers();
		graphics.drawAndResizeImage(boardImg, cbb.x, cbb.y, cbb.width, cbb.height);
	}
	
	@Override
	public NumberedToken getNumTokenAtPoint(int x, int y) {
		if(!initComplete) {return null;}
		
		Rectangle bounds;
		// determine red or blue pad on which we clicked
		boolean white;
		// The red pad is checked first, so a point inside both bounds counts as red.
		if(redPadBounds.contains(x, y)) {
			bounds = redPadBounds; white = false;
		} else if(bluePadBounds.contains(x, y)) {
			bounds = bluePadBounds; white = true;
		} else {
			return null;
		}
		
		int val;
		boolean top;
		
		if(port) {
			// Integer division maps the point to a slot: a token and the padding before it, as in
			// getNumTknBounds. Results outside 0..5 give null.
			val = (x - bounds.x - uiPadding) / (uiCellSize + uiPadding);
			// Upper half of the pad means the top row in portrait; in landscape the left half is
			// the top row.
			top = y - bounds.y < bounds.height / 2;
		} else {
			val = (y - bounds.y - uiPadding) / (uiCellSize + uiPadding);
			top = x - bounds.x < bounds.width / 2;
		}
		
		// Maps the 0-based slot back to a token value of 1 to 6 and marks the blue pad with the
		// white flag.
		return (val >= 0 && val <= 5) ? (new NumberedToken(white, val + 1, top)) : null;
	}
	
	@Override
	public CellPosition getCellAtPoint(int x, int y) {
		CellPosition position = null;
		if(initComplete) {
			
			Rectangle bounds = chessboard.getPlayableBounds();
			
			if(bounds.contains(x, y)) {
				// Integer division by cellSize from the playable corner gives the cell; y picks
				// the row and x the column.
				position = new CellPosition((y - bounds.y) / cellSize, (x - bounds.x) / cellSize);
			}
		}
		return position;
	}
	
	@Override
	public void renderPlayerUIs(boolean blueOnTurn) {
		// In screenshot mode the pads are not drawn, but the score badges still are.
		if(!screenshotMode) {
			if(redPadBounds != null) {graphics.drawImage(playerPad, redPadBounds.x, redPadBounds.y);}
			if(bluePadBounds != null) {graphics.drawImage(playerPad, bluePadBounds.x, bluePadBounds.y);}
		}
		
		graphics.drawImage(blueScore, blueScoreBounds.x, blueScoreBounds.y);
		graphics.drawImage(redScore, redScoreBounds.x, redScoreBounds.y);
		
		// The outline colour and a four-pixel stroke are set before both highlight rectangles are
		// drawn.
		graphics.setTransparentColor(FontAndColorManager.DEFAULT_TEXT_COLOR, 0.7f);
		graphics.setStroke(4, true);
		if(blueScoreHighlighted) {graphics.drawRect(blueScoreBounds, false);}
		if(redScoreHighlighted) {graphics.drawRect(redScoreBounds, false);}
	}
	
	private synchronized void drawScoreString(boolean white, int score, float yShift) {
		int x, y;
		
		// The number starts right where the score badge image ends.
		int xShift = Math.round(uiCellSize * SCORE_ASPECT);
		
		Rectangle bounds;
		if(white) {bounds = blueScoreBounds;} else {bounds = redScoreBounds;}
		x = bounds.x + xShift;
		
		// y shift is for the text to move smoothly up and down (prompting score update on the screen)
		y = white && screenshotMode && bluePadBounds != null ? bluePadBounds.getYMax() - uiCellSize : bounds.y;
			
	    float textSize = uiCellSize * 0.6f;
		// The baseline at (uiCellSize + textSize) / 2 centres the digits; yShift then moves them
		// by a fraction of the slot, e.g. 0.25 moves them 15 pixels down with a 60 slot.
		y += (uiCellSize + textSize) / 2 + uiCellSize * yShift;
		
		// Opacity drops as the shift grows, so text that has moved one full slot away is
		// invisible.
		graphics.setTransparentColor(FontAndColorManager.DEFAULT_TEXT_COLOR, 1.0f - Math.abs(yShift));
		
		graphics.setFont(FontStyle.NUMBERS, textSize);
		graphics.drawString(String.valueOf(score), x, y);
	}
	
	@Override
	public void renderScore(boolean white, float score) {
		// intuition behind smooth transition of two numbers is simple: draw some text,
		// scroll down to get rid of it, draw some more text and scroll back to normal position
		// to never show scrolling text, scroll by fractional part of the score where integral part is stable
		// and scroll by 1 + fractional part for the integral part to prepare for changing it
		if(score == (int)score) {
			// A whole score is drawn once, unshifted and fully opaque.
			drawScoreString(white, (int)score, 0);
		} else {
			// For 4.25, t is 0.25: the 4 is drawn a quarter slot down at 75% opacity and the 5
			// three quarters up at 25%, so as t nears 1 the 5 slides into place.
			float t = score - (int)score;
			drawScoreString(white, (int)score, t);
			drawScoreString(white, (int)score + 1, t - 1.0f);
		}
	}
	
	@Override
	public void renderHighlight(int row, int col, boolean positive, boolean blue) {
		// A positive highlight is a coloured image centred in the cell; a negative one fills the
		// cell with half-transparent red.
		if(positive) {
			ImageAdapter highlightImg = blue ? blueHighlight : redHighlight;
			int ofs = (cellSize - highlightImg.getWidth()) / 2;
			graphics.drawImage(highlightImg, chessboard.getCellX(col) + ofs, chessboard.getCellY(row) + ofs);
		} else {
			graphics.setTransparentColor(0xFF0000, 0.5f);
			graphics.drawRect(chessboard.getCellX(col), chessboard.getCellY(row), cellSize, cellSize, true);
		}
	}
	
	@Override
	public void renderFade(int row, int col) {
		graphics.drawImage(cellFade, chessboard.getCellX(col), chessboard.getCellY(row));
	}
	
	@Override
	public void renderAmbigLinePicker(int row, int col, boolean blue, boolean selected) {
		int x, y;
		x = chessboard.getCellX(col);
		y = chessboard.getCellY(row);
		
		// Centres the checkbox: with cellSize 80 and checkBoxSize 64 the offset is 8.
		int ofs = (cellSize - checkBoxSize) / 2;
		if(blue) {
			graphics.drawImage(selected ? checkBoxBlueOn : checkBoxBlueOff, x + ofs, y + ofs);
		} else {
			graphics.drawImage(selected ? checkBoxRedOn : checkBoxRedOff, x + ofs, y + ofs);
		}
	}
	
	/**
	 * Uses the thin line image, so the ambiguous-line link is drawn at full size between the two
	 * cells.
	 */
	@Override
	public void renderAmbigLineConnection(int row1, int col1, int row2, int col2, boolean blue) {
		(blue ? blueLine : redLine).renderOnChessboard(row1, col1, row2, col2);
	}
	
	@Override
	public void renderGameResult(GameState gameResult) {
		String windowImg = "";
		
		// Results other than the three listed leave the image name empty.
		switch(gameResult) {
		case RED_WON: windowImg = "red_won"; break;
		case BLUE_WON: windowImg = "blue_won"; break;
		case DRAW: windowImg = "draw"; break;
		default: break;
		}
		
		// The result window is loaded for each call, scaled to the window bounds and recycled
		// right after drawing; a 70% black layer under it dims the board below the offset.
		ImageAdapter window = ImageLoader.loadAndStretchImg(windowImg, winnerWindowBounds.width, winnerWindowBounds.height);
		graphics.setTransparentColor(0, 0.7f);
		graphics.drawRect(0, offset, width, height - offset, true);
		graphics.drawImage(window, winnerWindowBounds.x, winnerWindowBounds.y);
		window.recycle();
	}
	
	public void renderLine(CellPosition start, CellPosition end, boolean blue, float t) {
		// The end cell only gives the direction; each step is reduced to -1, 0 or 1.
		int xDiff = end.col - start.col, yDiff = end.row - start.row;
		if(xDiff != 0) {xDiff /= Math.abs(xDiff);}
		if(yDiff != 0) {yDiff /= Math.abs(yDiff);}
		
		RotatedImage connect;
		if(blue) {connect = blueConnect;} else {connect = redConnect;}
		
		// Draws three segments from start along that direction, each growing in its own third of
		// t: at t = 0.5 the first is full, the second at half scale and the third not yet visible.
		for(int i = 0; i < 3; i++) {
			float tt = 3 * t - i;
			if(tt < 0) {tt = 0;}
			if(tt > 1) {tt = 1;}
			connect.renderOnChessboard(start.row + i * yDiff, start.col + i * xDiff,
			                           start.row + (i + 1) * yDiff, start.col + (i + 1) * xDiff, tt);
		}
	}
	
	@Override
	public Rectangle getBtnBounds(int btn) {
		Rectangle rectangle = null;
		switch(btn) {
		case BTN_RED_CONFIRM: rectangle = redButtonBounds; break;
		case BTN_BLUE_CONFIRM: rectangle = blueButtonBounds; break;
		case BTN_BACK_TO_MENU:	{ // centered below the result window
			Rectangle cbb = chessboard.getBounds();
			rectangle = new Rectangle(cbb.x + (cbb.width - buttonWidth) / 2, 
                                      winnerWindowBounds.getYMax(), buttonWidth, uiCellSize);
		}
		break;
		default: break;
		}
		
		return rectangle;
	}
	
	@Override
	public void renderTokenPreview(int row, int col, NumberedToken tkn) {
		// Previews reuse the board drawing with the fixed 60% opacity.
		drawNumTokenOnBoard(row, col, tkn.blue, tkn.val - 1, true);
	}
	
	@Override
	public void renderThreat(int row, int col, float alpha) {
		int x, y;
		x = chessboard.getCellX(col);
		y = chessboard.getCellY(row);
		
		// The threat icon is 60% of a cell and inset 20%, so it stays centred.
		graphics.drawAndResizeTransparentImage(threat, x + cellSize * 0.2f, y + cellSize * 0.2f, cellSize * 0.6f, cellSize * 0.6f, alpha);
	}
	
	@Override
	public void renderBgGlows(boolean blueOnTurn) {
		// Glow height follows the width and fade height follows the height.
		final int glowH = Math.round(width * GLOW_ASPECT), fadeH = Math.round(height * FADE_PERCENT);
		
		// Screenshot mode fades both edges; otherwise the player on turn gets a glow on their
		// side, blue at the top and red at the bottom, and the opposite edge is faded.
		if(screenshotMode) {
			graphics.drawAndResizeImage(fadeRev, 0, offset, width, fadeH);
			graphics.drawAndResizeImage(fade, 0, height - fadeH, width, fadeH);
		} else if(blueOnTurn) {
			graphics.drawAndResizeImage(blueGlow, 0, offset, width, glowH);
			graphics.drawAndResizeImage(fade, 0, height - fadeH, width, fadeH);			
		} else {
			graphics.drawAndResizeImage(redGlow, 0, height - glowH, width, glowH);
			graphics.drawAndResizeImage(fadeRev, 0, offset, width, fadeH);
		}
	}
	
	@Override
	public void recycleImages() {
		// The flag guards against recycling twice and is cleared first, so the hit tests return
		// null from here on.
		if(initComplete) {
			initComplete = false;
			
			background.recycle();
			
			for(int i = 0; i < 6; i++) {
				redNumTokens[i].recycle(); 		blueNumTokens[i].recycle();
				redNumTokensLarge[i].recycle(); blueNumTokensLarge[i].recycle();
			}
			
			numTknHighlight.recycle();
			numTknEmpty.recycle();
			redTkn.recycle();
			blueTkn.recycle();
			redFort.recycle();
			blueFort.recycle();
			playerPad.recycle();
			redScore.recycle();
			blueScore.recycle();
			checkBoxRedOn.recycle();
			checkBoxRedOff.recycle();
			checkBoxBlueOn.recycle();
			checkBoxBlueOff.recycle();
			threat.recycle();
			progressTileRed.recycle();
			progressTileBlue.recycle();
			blackIcon.recycle();
			whiteIcon.recycle();
			tieIcon.recycle();
			
			fade.recycle();
			fadeRev.recycle();
			redGlow.recycle();
			blueGlow.recycle();
			
			boardImg.recycle();
			divider.recycle();
			
			redConnect.recycle();
			blueConnect.recycle();
			redLine.recycle();
			blueLine.recycle();
			redHighlight.recycle();
			blueHighlight.recycle();
			
			cellFade.recycle();
			cellHlt.recycle();
			hourglass.recycle();
			hint.recycle();

			System.gc();
		}
	}

	@Override
	public ChessboardHelper getChessboardHelper() {
		return chessboard;
	}

	@Override
	public void renderLines(List<CellPosition> lines, Board board, float t) {
		// The list holds pairs, start then end; the colour comes from the sign of the board cell
		// at start, +1 meaning blue.
		for(int i = 0; i < lines.size(); i += 2) {
			CellPosition start = lines.get(i), end = lines.get(i + 1);
			
			renderLine(start, end, board.getCell(start.row, start.col).getSign() == +1, t);
		}
	}

	@Override
	public void renderLines(List<CellPosition> lines, boolean blue, float t) {
		// Same pairing, with one colour given for all lines.
		for(int i = 0; i < lines.size(); i += 2) {
			CellPosition start = lines.get(i), end = lines.get(i + 1);
			
			renderLine(start, end, blue, t);
		}
	}
	
	@Override
	public void renderAiProgress(boolean blue, int n) {
		Rectangle bounds;
		
		if(blue) {bounds = bluePadBounds;} else {bounds = redPadBounds;}
		
		if(bounds != null) {
			int x, y;
			// Tiles are centred on the pad's middle.
			x = bounds.x + bounds.width / 2;
			y = bounds.y + bounds.height / 2;
			
			ImageAdapter origTile = blue ? progressTileBlue : progressTileRed,
					flippedTile = origTile.getFlippedCopy(true), tile;
			
			// Even tiles use the original and odd tiles the flipped copy, with rotation (i + 1) /
			// 2 * 90: 0, 90, 90, 180, 180 degrees and so on for i = 0 to 4.
			for(int i = 0; i < n; i++) {
				tile = ((i % 2 == 0) ? origTile : flippedTile).getRotatedCopy((i + 1) / 2 * 90);
				graphics.drawImage(tile, x - tile.getWidth() / 2, y - tile.getHeight() / 2);
				// Each rotated copy is recycled right after drawing and the flipped copy after the
				// loop; the original stays, since it is a loaded field.
				tile.recycle();
			}
			flippedTile.recycle();
		}
	}
	
	@Override
	public void renderPlayerUIThreat(NumberedToken tkn, float alpha) {
		Rectangle bounds;
		if(tkn.blue) {bounds = bluePadBounds;} else {bounds = redPadBounds;}
		
		if(bounds != null) {
			int x, y, val;
			
			// Same slot layout as renderNumToken but with one padding less from the pad corner.
			int shift = (tkn.top) ? 0 : 1;
			val = tkn.val - 1;
			
			x = (bounds.x + uiPadding) + 
				(port ? val : shift) * (uiCellSize + uiPadding) + 1;
			y = (bounds.y + uiPadding) + 
				(port ? shift : val) * (uiCellSize + uiPadding) + 1;
			
			// Moves the icon two thirds of a slot right and down, toward the slot's lower-right
			// corner.
			x += uiCellSize * 2 / 3;
			y += uiCellSize * 2 / 3;
			
			graphics.drawTransparentImage(threat, x, y, alpha);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the images when the object is collected.
		recycleImages();
		super.finalize();
	}

	@Override
	public int getUICellSize() {
		return uiCellSize;
	}

	@Override
	public Rectangle getWhiteBounds() {
		return bluePadBounds;
	}

	@Override
	public Rectangle getBlackBounds() {
		return redPadBounds;
	}

	@Override
	public Rectangle getChessboardBounds() {
		return chessboard.getPlayableBounds();
	}

	@Override
	public Rectangle getUndoBtnBounds() {
		return undoButtonBounds;
	}

	@Override
	public Rectangle getHelpBtnBounds() {
		return helpButtonBounds;
	}

	@Override
	public Rectangle getNumbersBtnBounds() {
		return numbersButtonBounds;
	}

	@Override
	public Rectangle getCellBounds(int row, int col) {
		return new Rectangle(chessboard.getCellX(col), chessboard.getCellY(row), 
							 cellSize, cellSize);
	}

	@Override
	public Rectangle getNumTknBounds(NumberedToken tkn) {
		Rectangle padBounds;
		if(tkn.blue) {padBounds = bluePadBounds;} else {padBounds = redPadBounds;}
		
		// The returned area includes the padding before the slot, as in getNumTokenAtPoint, so
		// with 60 and 6 each slot is 66 square.
		Rectangle result = new Rectangle(padBounds.x + uiPadding, padBounds.y + uiPadding, 
								         uiCellSize + uiPadding, uiCellSize + uiPadding);
		// Portrait lays values along x and rows along y, and landscape swaps them.
		result.x += (port ? tkn.val - 1 : (tkn.top ? 0 : 1)) * (uiCellSize + uiPadding);
		result.y += (port ? (tkn.top ? 0 : 1) : tkn.val - 1) * (uiCellSize + uiPadding);
			
		return result;
	}

	@Override
	public int getShareBtnY() {
		// One board cell below the bottom of the back-to-menu button.
		return getBtnBounds(BTN_BACK_TO_MENU).getYMax() + cellSize;
	}
	
	/**
	 * Holds one connector image in four orientations, made once per layout and drawn centred
	 * between two neighbouring cells.
	 */
	private class RotatedImage {
		private ImageAdapter horiz, vert, diagUp, diagDown;
		
		public RotatedImage(String id, float w, float h, float dw, boolean diagResource) {
			horiz = ImageLoader.loadAndStretchImg(id, Math.round(w), Math.round(h));
			// The vertical copy is the horizontal image turned by 90 degrees.
			vert = horiz.getRotatedCopy(-90);
			
			// The diagonal copies come from a separate wider source, with the "_diag" suffix when
			// diagResource is set, turned by +45 and -45 degrees; that source is recycled once
			// both copies exist.
			ImageAdapter origDiag = ImageLoader.loadAndStretchImg(id + (diagResource ? "_diag" : ""), Math.round(dw), Math.round(h));
			diagUp = origDiag.getRotatedCopy(+45);
			diagDown = origDiag.getRotatedCopy(-45);
			origDiag.recycle();
		}
		
		public ImageAdapter getCorrectVariant(int xDiff, int yDiff) {
			// A zero row step means horizontal and a zero column step vertical; equal steps use
			// the +45 copy and opposite steps the -45 copy.
			return (yDiff == 0) ? horiz : ((xDiff == 0) ? vert : ((xDiff == yDiff) ? diagUp : diagDown));
		}
		
		public void recycle() {
			horiz.recycle();	vert.recycle();
			diagUp.recycle();	diagDown.recycle();
		}
		
		public void renderOnChessboard(int row1, int col1, int row2, int col2, float scale) {
			int xDiff = col2 - col1, yDiff = row2 - row1;
			
			ImageAdapter img = getCorrectVariant(xDiff, yDiff);
			
			int w = Math.round(img.getWidth() * scale), h = Math.round(img.getHeight() * scale);
			// The centre is the midpoint of the two cell centres: a column step of +1 gives the
			// shared edge at cellX + cellSize, 0 gives the middle and -1 gives the left edge.
			int cx = chessboard.getCellX(col1) + cellSize * (xDiff + 1) / 2, cy = chessboard.getCellY(row1) + cellSize * (yDiff + 1) / 2;
			graphics.drawAndResizeImage(img, cx - w / 2, cy - h / 2, w, h);
		}
		
		public void renderOnChessboard(int row1, int col1, int row2, int col2) {
			renderOnChessboard(row1, col1, row2, col2, 1.0f);
		}
	}
}
