package braredex.graphics;

import android.content.res.Resources;

import java.util.List;

import braredex.game.controller.GameControl;
import braredex.game.controller.GameState;
import braredex.game.model.Board;
import braredex.game.model.BoardSize;
import braredex.game.model.Cell;
import braredex.game.model.CellPosition;
import braredex.game.model.ExtendedSituation;
import braredex.game.model.NumberedToken;
import braredex.game.model.PlayerType;
import braredex.game.model.Turn;
import braredex.graphics.animation.AnimationPlayer;
import braredex.graphics.utilities.Rectangle;
import braredex.gui.R;
import braredex.platformSpecific.DeviceSpecs;
import braredex.platformSpecific.FontAndColorManager;
import braredex.platformSpecific.GraphicsAdapter;
import braredex.platformSpecific.ImageAdapter;
import braredex.platformSpecific.ImageLoader;

/**
 * Provides basic game rendering and rendering method template.
 */
public abstract class GameRenderer {
	/** Red button on the screen footer. */
	public static final int BTN_RED_CONFIRM = -1;
	/** OK button under the result window, back to the menu. */
	public static final int BTN_BACK_TO_MENU = 0;
	/** Blue button on the screen footer. */
	public static final int BTN_BLUE_CONFIRM = 1;
	/** Flag for buttons that are not supposed to be rendered. */
	public static final int BTN_HIDDEN = -2;

	/**
	 * Screenshot footer height as a fraction of image width. For example, a 720 px width gives a
	 * 94 px footer.
	 */
	private static final float FOOTER_ASPECT = 0.13055556f;

	/** Item width. */
	protected int width;
	/** Item height. */
	protected int height;
	/** Information whether the view should switch to short mode (UI elements placed next to each other) or not. */
	protected boolean shortScreen;
	/** Current mode in which {@link #render(GraphicsAdapter)} is being called. */
	protected boolean previewMode;
	/** Current board size. */
	protected BoardSize boardSize;
	/** Number of rows and columns of the chess board. */
	protected int cellCount;
	/** Padding of the chess board. */
	protected int offset;
	/** Number of numbered token values of each player. */
	protected int numTokenCount;
	/** Determines whether available turn hints should be drawn or not. */
	protected boolean hintsVisible = false;
	/** The initial rendering that is started after {@link #setScreenSize(int, int, int, boolean, BoardSize)} is completed. */
	protected boolean initComplete = false;
	/** Graphics adapter. */
	protected GraphicsAdapter graphics;
	/** Bounds of the winner caption. */
	protected Rectangle winnerCaptionBounds;
	/** Image used for "freezing" screen transition. */
	private ImageAdapter frozenScreen;
	/** Determines whether the rendering thread is allowed to render graphticsAdapter or not. */
	private boolean locked = false;
	/** Flag for determining whether graphics is currently "frozen" or not. */
	private boolean frozen = false;
	/**
	 * Set by highlightPlayerScore and cleared only by resetHighlights.
	 */
	protected boolean blueScoreHighlighted = false;
	protected boolean redScoreHighlighted = false;
	/**
	 * True only while createFinalScreenshot renders. It suppresses the token rows, hints,
	 * previews, pickers, AI progress and result overlay.
	 */
	protected boolean screenshotMode = false;

	/**
	 * Renders all required elements of the game UI, for the current game control/model.
	 *
	 * @param graphics Rendering adapter.
	 * @throws IllegalStateException When the thread that is calling this method should be locked.
	 */
	public void render(GraphicsAdapter graphics) throws IllegalStateException {
		// Does nothing while no GameControl instance exists, so it is safe to call before a game
		// is set up.
		if (GameControl.getInstance() != null)
			renderCustomGc(graphics, GameControl.getInstance());
	}

	/**
	 * Renders the whole UI in screenshot mode into an offscreen image of the renderer's size. It
	 * then writes the player names above and below the board and crops to the board plus one band
	 * on each side. Images wider than 720 px are scaled down, and the footer image is drawn at the
	 * bottom.
	 */
	public ImageAdapter createFinalScreenshot(String humanPlayerName, Resources res) {
		ImageAdapter img = new ImageAdapter(width, height, false);
		screenshotMode = true;
		render(img.getGraphics());
		screenshotMode = false;

		//cutting the image
		ChessboardHelper cb = this.getChessboardHelper();
		Rectangle cbb = cb.getBounds();
		Rectangle plb = cb.getPlayableBounds();
		// Height of the band kept above and below the board: one UI cell plus padding on both
		// sides.
		int cbbOfs = (getUICellSize() + (getUIPadding() * 2));
		GameControl gc = GameControl.getInstance();
		GraphicsAdapter g = img.getGraphics();

		// Names use 30% of the cell size and are centred in a cell-high band. For example, a cell
		// of 60 gives font 18 and offset 21.
		float fontSize = getUICellSize() * 0.3f;
		float fontOfs = (getUICellSize() - fontSize) / 2;

		g.setFont(FontStyle.NUMBERS, fontSize);
		g.setColor(FontAndColorManager.BLUE);
		String name;
		// A human player with a non-empty name shows that name. Otherwise the localized player
		// type is looked up by enum ordinal, so the array order must match PlayerType.
		if (gc.getBluePlayer() == PlayerType.HUMAN && !humanPlayerName.isEmpty())
			name = humanPlayerName;
		else
			name = res.getStringArray(R.array.player_types)[gc.getBluePlayer().ordinal()];
		g.drawString(name, plb.x, cbb.y - fontOfs);
		g.setColor(FontAndColorManager.RED);
		if (gc.getRedPlayer() == PlayerType.HUMAN && !humanPlayerName.isEmpty())
			name = humanPlayerName;
		else
			name = res.getStringArray(R.array.player_types)[gc.getRedPlayer().ordinal()];
		g.drawString(name, plb.getXMax() - g.getStringWidth(name), cbb.getYMax() + getUIPadding() + fontOfs + fontSize);

		// The crop height is board + two bands + footer height. The footer height is derived from
		// the full width here and from the scaled width below, so the same ratio keeps both in
		// step.
		img = img.getSubimage(0, cbb.y - cbbOfs, width, cbb.height + (cbbOfs * 2) + Math.round(width * FOOTER_ASPECT));

		if (width > 720) {
			// Keeps the aspect ratio. For example, 1080x1500 becomes 720x1000.
			ImageAdapter copy = new ImageAdapter(720, Math.round((float) (img.getHeight() * 720) / img.getWidth()), false);
			copy.getGraphics().drawAndResizeImage(img, 0, 0, copy.getWidth(), copy.getHeight());
			img = copy;
		}

		ImageAdapter footer = ImageLoader.loadAndStretchImg("screenshot_footer", img.getWidth(), Math.round(img.getWidth() * FOOTER_ASPECT));
		img.getGraphics().drawImage(footer, 0, img.getHeight() - footer.getHeight());

		return img;
	}

	/**
	 * Renders all required elements of the game UI, for the specified game control/model.
	 *
	 * @param graphics Rendering adapter.
	 * @param gc Model to be rendered.
	 * @throws IllegalStateException When the thread that is calling this method should be locked.
	 */
	public void renderCustomGc(GraphicsAdapter graphics, GameControl gc) throws IllegalStateException {
		// Skips drawing silently until initialization is flagged complete.
		if(graphics == null || !initComplete)
			return;

		// Set while freezeScreen is drawing into the snapshot image. Callers get an exception
		// instead of a frame drawn mid-snapshot.
		if(locked)
			throw new IllegalStateException();

		// While frozen, the model is not drawn. Only the snapshot appears, with the current
		// animation on top.
		if(frozen) {
			if (frozenScreen != null && frozenScreen.getImg() != null)
				graphics.drawImage(frozenScreen, 0, 0);

			// Points the field at this frame's adapter before the animation draws.
			this.graphics = graphics;
			AnimationPlayer.getInstance().renderCurrentAnimation(graphics);
		} else
			render(graphics, gc.getCurrentSituation(), gc);
	}

	/**
	 * Renders all required elements of the game UI, for the specified game control/model.
	 *
	 * @param graphics Rendering adapter.
	 * @param sit Model to be rendered.
	 */
	private void render(GraphicsAdapter graphics, ExtendedSituation sit, GameControl gc) {

		// The abstract render methods take no adapter, so the target must be set before any of
		// them runs.
		this.graphics = graphics;

		// Order matters: glows must precede the chessboard and player panels, and later layers
		// draw over earlier ones.
		renderBackground();
		renderBgGlows(sit.isBlueOnTurn());
		renderChessboard();
		renderPlayerUIs(sit.isBlueOnTurn());
		// A negative score is not drawn.
		if (sit.whiteScore >= 0) {
			renderScore(true, sit.whiteScore);
		}
		if (sit.blackScore >= 0) {
			renderScore(false, sit.blackScore);
		}

		NumberedToken pTkn = sit.pickedToken;
		// Fades every cell where the picked token would break the identical-neighbour rule. This
		// runs before the cells, so cell content is drawn over the fade.
		for(int i = 0; i < cellCount; i++) {
			for (int j = 0; j < cellCount; j++) {
				if(pTkn != null && sit.getBoard().checkForIdenticalNeighbourToken(new Turn(i, j, pTkn.asBoardVal())) != Board.CORRECT_TURN)
					renderFade(i, j);
			}
		}

		for(int i = 0; i < cellCount; i++) {
			for (int j = 0; j < cellCount; j++) {
				Cell c = sit.getBoard().getCell(i, j);
				if(c != null) {
					// A cell holding a numbered token shows the token value; otherwise it shows
					// the cell value. Fortification is passed as 1 or 0.
					final boolean isNumTkn = c.getNumToken() != 0;
					boolean overtake = false;
					if(pTkn != null)
						overtake = sit.getBoard().canOvertake(i, j, pTkn.asBoardVal());
					renderCell(i, j, isNumTkn ? c.getNumToken() : c.getValue(), isNumTkn, c.isFortified() ? 1 : 0, overtake);
				}
			}
		}

		if(sit.lines != null) {
			this.renderLines(sit.lines, sit.getBoard(), 1f);
		}

		// When there is no game control, as in freezeScreen, the cell highlights and all later
		// gc-dependent layers are skipped.
		if(gc != null) {
			for(int i = 0; i < cellCount; i++) {
				for (int j = 0; j < cellCount; j++) {
					if(highlight[i][j]) {
						this.renderHighlight(i, j, true, gc.isHighlightBlue());
					}
					if(wrongHighlight[i][j]) {
						this.renderHighlight(i, j, false, gc.isHighlightBlue());
					}
				}
			}
		}

		if(!screenshotMode) {
			pTkn = sit.pickedToken;
			// Each token value has two copies per player. Copy 0 sits on the side stored in the
			// token position array and copy 1 on the other side. A copy counts as used when its
			// index is at least the remaining count, so count 1 leaves copy 1 used and count 0
			// leaves both used.
			for (int i = 0; i < numTokenCount; i++) {
				for (int j = 0; j < 2; j++) {
					boolean left = sit.whiteTokenPos[i];
					if(j == 1)
						left = !left;
					NumberedToken tkn = new NumberedToken(true, i + 1, left);
					renderNumToken(tkn, tkn.equals(pTkn), j >= sit.getWhiteTokens()[i], sit.isBlueOnTurn());
				}
				for (int j = 0; j < 2; j++) {
					boolean left = sit.blackTokenPos[i];
					if(j == 1)
						left = !left;
					NumberedToken tkn = new NumberedToken(false, i + 1, left);
					renderNumToken(tkn, tkn.equals(pTkn), j >= sit.getBlackTokens()[i], !sit.isBlueOnTurn());
				}
			}

			if(gc != null && gc.isHintShown()) {
				Turn hint = gc.getHint();
				boolean top = true;
				if(hint != null) {
					// A positive token belongs to blue (white) and a negative one to red. The
					// array index is |token| - 1, so token -3 is red index 2.
					boolean white = hint.token > 0;
					final int val = Math.abs(hint.token) - 1;
					if(white)
						top = sit.whiteTokenPos[val];
					else
						top = sit.blackTokenPos[val];
				}
				// With no hint available, top stays true.
				this.renderHint(gc.getHint(), top);
			}
			this.renderThreats(sit, 1f);

			// The column is non-negative only after a valid previewTurn; resetHighlights sets it
			// back to -1.
			if(pTkn != null && numTknHltCol >= 0) {
				this.renderTokenPreview(numTknHltRow, numTknHltCol, pTkn);
			}

			if(gc != null && gc.isAmbigPickMode()) {
				List<CellPosition> ambigLine = gc.getAmbigLine();
				// The pick flags are indexed in parallel with the ambiguous line cells.
				for (int i = 0; i < ambigLine.size(); i++) {
					renderAmbigLinePicker(
							ambigLine.get(i).row,
							ambigLine.get(i).col,
							sit.isBlueOnTurn(),
							gc.getAmbigPicks()[i]
					);
				}

				//rendering line ambig-picker connections
				for (int i = 0; i < ambigLine.size() - 1; i++) {
					// A connection is drawn only between two consecutive cells that are both
					// picked.
					if (gc.getAmbigPicks()[i] && gc.getAmbigPicks()[i + 1]) {
						renderAmbigLineConnection(
								ambigLine.get(i).row,
								ambigLine.get(i).col,
								ambigLine.get(i + 1).row,
								ambigLine.get(i + 1).col,
								sit.isBlueOnTurn()
						);
					}
				}
			}

			if(gc != null && DeviceSpecs.isMobile()) {
				renderAiProgress(sit.isBlueOnTurn(), gc.getAiProgress());
			}

			// The result overlay appears only once the game is neither in progress nor not
			// running.
			if (gc != null && gc.getGameState() != GameState.IN_PROGRESS && gc.getGameState() != GameState.NOT_RUNNIG) {
				renderGameResult(gc.getGameState());
			}
		}
	}

	/**
	 * Takes the column count before the row count. A 40x40 cell with colRange 3 and rowRange 2
	 * gives 120x80.
	 */
	public Rectangle getCellRangeBounds(int rowFirst, int colFirst, int colRange, int rowRange) {
		Rectangle b = this.getCellBounds(rowFirst, colFirst);
		b.width *= colRange;
		b.height *= rowRange;
		return b;
	}

	public BoardSize getBoardSize() {
		return this.boardSize;
	}

	/** @return Item width. */
	public int getWidth() {
		return width;
	}

	/** @return Item height. */
	public int getHeight() {
		return height;
	}

	/** @return Padding of the chess board. */
	public int getOffset() {
		return offset;
	}

	public Rectangle getWinnerCaptionBounds() {
		return winnerCaptionBounds;
	}

	/**
	 * Threatened cells draw at full strength when empty and at half when occupied, scaled by alpha.
	 * Each threat also marks the player's remaining copies of that token value. The first copy is
	 * on the stored side and the second on the opposite side.
	 */
	public void renderThreats(ExtendedSituation sit, float alpha) {
		//rendering of threats on the board and at the player UIs
		if(sit.threats != null) {
			for(Turn t : sit.threats) {
				boolean empty = sit.getBoard().getCell(t.row, t.col).isEmpty();
				this.renderThreat(t.row, t.col, (empty ? 1f : 0.5f) * alpha);
			}
			for(Turn t : sit.threats) {
				final int val = Math.abs(t.token) - 1;
				boolean white = t.token > 0;

				int count;
				if(white)
					count = sit.getWhiteTokens()[val];
				else
					count = sit.getBlackTokens()[val];

				boolean left;
				if(white)
					left = sit.whiteTokenPos[val];
				else
					left = sit.blackTokenPos[val];

				for(int j = 0; j < count; j++) {
					if(j == 1)
						left = !left;
					this.renderPlayerUIThreat(
							new NumberedToken(white, val + 1, left),
							alpha
					);
				}
			}
		}
	}

	/** Determination whether to use short screen views or not. */
	public boolean hasShortScreen() {
		return shortScreen;
	}

	public abstract Rectangle getUndoBtnBounds();

	public abstract Rectangle getHelpBtnBounds();

	public abstract Rectangle getNumbersBtnBounds();

	public abstract int getShareBtnY();

	/** Releases the images used by this renderer. */
	public abstract void recycleImages();

	/**
	 * Initialization. This method gets called whenever screen size change or element resolution change.
	 * @param width Screen width.
	 * @param height Screen height.
	 * @param offset Padding of the chess board.
	 * @param previewMode Flags, whether the view is <em>preview mode</em> or <em>game mode</em>
	 * @param sizeOverride Override for the board size - to be used on the preview mode
	 */
	public void setScreenSize(int width, int height, int offset, boolean previewMode, BoardSize sizeOverride) {
		// Called again on every size or resolution change. It reallocates the highlight arrays,
		// which also clears them, and replaces the snapshot image.
		this.width = width;
		this.height = height;
		this.offset = offset;
		this.boardSize = sizeOverride;
		this.previewMode = previewMode;

		// Without an override, preview mode uses LARGE and game mode takes the size from the
		// GameControl instance, which must exist then.
		if (this.boardSize == null) {
			if (previewMode)
				this.boardSize = BoardSize.LARGE;
			else
				this.boardSize = GameControl.getInstance().getBoardSize();
		}

		// Board sizes: SMALL is 11x11 with 4 token values, MEDIUM is 13x13 with 5, LARGE is 14x14
		// with 6.
		switch (this.boardSize) {
			case SMALL: this.cellCount = 11; this.numTokenCount = 4; break;
			case MEDIUM: this.cellCount = 13; this.numTokenCount = 5; break;
			case LARGE: this.cellCount = 14; this.numTokenCount = 6; break;
		}

		highlight = new boolean[cellCount][cellCount];
		wrongHighlight = new boolean[cellCount][cellCount];
		showNum = new boolean[cellCount][cellCount];

		// The old snapshot is recycled before a new one is made at the new screen size.
		if (frozenScreen != null) {
			frozenScreen.recycle();
		}
		frozenScreen = new ImageAdapter(width, height, false);
	}

	/** Toggles hints rendering. */
	public void setHintsVisible(boolean hintsVisible) {
		this.hintsVisible = hintsVisible;
	}

	/**
	 * Draws the situation into the snapshot without a game control. While this runs, render calls
	 * throw. The frozen flag is set only after the snapshot is complete.
	 */
	public synchronized void freezeScreen(ExtendedSituation sit) {
		locked = true;
		render(frozenScreen.getGraphics(), sit, null);
		locked = false;
		frozen = true;
	}

	public void unfreezeScreen() {
		frozen = false;
	}

	/** @return Bounds of the red player UI. */
	public abstract Rectangle getBlackBounds();

	/**
	 * Method for previewing the turn - used when a human moves.
	 *
	 * @return If the turn is valid or not
	 */
	public boolean previewTurn(Turn turn) {
		// Always clears previous highlights first, so only this turn's marks remain. Row and
		// column must lie on the board, because invalid turns index the highlight arrays directly.
		boolean ok = true;
		this.resetHighlights();

		GameControl gc = GameControl.getInstance();
		Board.TurnValidity v = gc.getBoard().checkTurnValidity(turn);

		if(v == Board.CORRECT_TURN) {
			gc.previewTurn(turn);
			numTknHltCol = turn.col;
			numTknHltRow = turn.row;

			// Checks the eight cells at distance |token| in every direction. For token 3 at (5,5),
			// that means (2,2), (2,5), (2,8), (5,2), (5,8), (8,2), (8,5) and (8,8). Each on-board
			// cell that can be overtaken is highlighted.
			for(int i = -1; i <= 1; i++) {
				for (int j = -1; j <= 1; j++) {
					if(i == 0 && j == 0)
						continue;
					int row = turn.row + Math.abs(turn.token) * i;
					int col = turn.col + Math.abs(turn.token) * j;
					if(gc.getBoard().onBoard(row, col) && gc.getBoard().canOvertake(row, col, turn.token))
						this.highlightCell(row, col);
				}
			}
		}
		else {
			wrongHighlight[turn.row][turn.col] = true;
			// If an identical neighbouring token caused the rejection, it is marked too.
			// Otherwise, when the cell's sign is opposite to the token's, the cell shows its
			// number.
			if(v.neighbouringToken != null)
				wrongHighlight[v.neighbouringToken.row][v.neighbouringToken.col] = true;
			else {
				Cell c = gc.getBoard().getCell(turn.row, turn.col);
				if(c.getSign() * turn.token < 0)
					showNum[turn.row][turn.col] = true;
			}
			// Any earlier preview is dropped after an invalid turn.
			gc.clearTurnPreview();
			ok = false;
		}

		return ok;
	}

	public abstract Rectangle getBtnBounds(int btn);

	public abstract CellPosition getCellAtPoint(int x, int y);

	public abstract NumberedToken getNumTokenAtPoint(int x, int y);


	//preview

	/** Row of the numbered token highlight. */
	private int numTknHltRow = -1;
	/** Column of the numbered token highlight. */
	private int numTknHltCol = -1;
	/** Determines whether certain cell should appear highlighted or not. */
	private boolean[][] highlight;
	/** Determines whether certain cell should appear highlighted as a wrong turn or not. */
	private boolean[][] wrongHighlight;
	/** Determines whether certain cell should show what new numbered token will come to it or not. */
	protected boolean[][] showNum;

	/** Clears all cell and score highlights. */
	public void resetHighlights() {
		numTknHltRow = -1;
		numTknHltCol = -1;
		for(int i = 0; i < cellCount; i++) {
			for (int j = 0; j < cellCount; j++) {
				highlight[i][j] = false;
				wrongHighlight[i][j] = false;
				showNum[i][j] = false;
			}
		}

		blueScoreHighlighted = false;
		redScoreHighlighted = false;
	}

	/**
	 * Highlights selected field with the player 'selection color'. Used for previewing move and players scores.
	 *
	 * @param row Row of the field.
	 * @param col Column of the field.
	 */
	public void highlightCell(int row, int col) {
		highlight[row][col] = true;
	}

	public void highlightPlayerScore(boolean white) {
		if (white)
			blueScoreHighlighted = true;
		else
			redScoreHighlighted = true;
	}

	/** Renders semitransparent backgrounds and sprites for <em>BlueWins!</em> or <em>RedWins!</em>. */
	public abstract void renderGameResult(GameState gameResult);

	/** Renders the chessboard. */
	public abstract void renderChessboard();

	/** Renders the screen background. */
	public abstract void renderBackground();

	/**
	 * Renders dark background glows on the sides of the chessboard. It must be rendered first, before rendering the
	 * chessboard and user interface panels.
	 *
	 * @param blueOnTurn Determines on which side the non-colored side of the background glows should be rendered.
	 */
	public abstract void renderBgGlows(boolean blueOnTurn);

	/**
	 * Renders left and right panels with player names, labels, scores and threats (numbered tokens ordered in rows).
	 *
	 * @param blueOnTurn Determines the side of the current player
	 */
	public abstract void renderPlayerUIs(boolean blueOnTurn);

	public abstract void renderPlayerUIThreat(NumberedToken tkn, float alpha);

	public abstract ChessboardHelper getChessboardHelper();

	public abstract int getUIPadding();

	public abstract void renderAmbigLinePicker(int row, int col, boolean blue, boolean selected);

	public abstract void renderAmbigLineConnection(int row1, int col1, int row2, int col2, boolean blue);

	public abstract void renderCell(int row, int col, float value, boolean isNumToken, float fortified,
			boolean overtake);

	public abstract void renderNumToken(NumberedToken tkn, boolean picked, boolean used, boolean active);

	public abstract Rectangle getWhiteBounds();

	public abstract Rectangle getCellBounds(int row, int col);

	public abstract Rectangle getChessboardBounds();

	public abstract Rectangle getNumTknBounds(NumberedToken tkn);

	public abstract void renderFade(int row, int col);

	public abstract void renderHighlight(int row, int col, boolean positive, boolean blue);

	public abstract void renderHint(Turn hint, boolean top);

	public abstract void renderLines(List<CellPosition> lines, boolean blue, float t);

	public abstract void renderLines(List<CellPosition> lines, Board board, float t);

	public abstract void renderTokenPreview(int row, int col, NumberedToken tkn);

	public abstract void renderThreat(int row, int col, float alpha);

	public abstract void renderScore(boolean blue, float score);

	public abstract int getUICellSize();

	public abstract void renderAiProgress(boolean blueOnTurn, int progress);
}
