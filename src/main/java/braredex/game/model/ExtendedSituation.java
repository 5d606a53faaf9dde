/*
 * A snapshot of one turn: the board, token counts and side to move go to Situation, and this class
 * adds scores, token slot flags, quartet end cells, threats, player types, game state and board
 * size. BackupPackage keeps a list of these as its turn history.
 */
package braredex.game.model;

import java.util.ArrayList;
import java.util.List;

import braredex.game.controller.GameState;

public class ExtendedSituation extends Situation
{
	public List<CellPosition> lines = new ArrayList<>();
	public List<Turn> threats = new ArrayList<>();
	public boolean[] whiteTokenPos = new boolean[6];
	public boolean[] blackTokenPos = new boolean[6];
	public int blackScore, whiteScore;
	/**
	 * Marked transient, so Java serialization leaves it out.
	 */
	public transient NumberedToken pickedToken;
	public PlayerType whitePlayer, blackPlayer;
	public GameState gameState;
	public BoardSize boardSize;
	
	public ExtendedSituation(final Board board, final int whiteTokens[], final int blackTokens[], final boolean whiteTokenPos[], final boolean blackTokenPos[], final boolean whiteOnTurn, final int blackScore, final int whiteScore, final NumberedToken pickedToken, final List<CellPosition> lines, final List<Turn> threats, final PlayerType blackPlayer, final PlayerType whitePlayer, final GameState gameState, final BoardSize boardSize)
	{
		super(board, whiteTokens, blackTokens, whiteOnTurn);
		
		this.blackScore = blackScore;
		this.whiteScore = whiteScore;
		this.pickedToken = pickedToken;

		// Both flag arrays need at least six entries, and only the first six are copied.
		for (int i = 0; i < 6; i++)
		{
			this.whiteTokenPos[i] = whiteTokenPos[i];
			this.blackTokenPos[i] = blackTokenPos[i];
		}

		// A null list gives an empty list; other lists are copied into this object's own list,
		// sharing their elements.
		if (lines != null)
		{
			this.lines.addAll(lines);
		}
		
		if (threats != null)
		{
			this.threats.addAll(threats);
		}
		
		this.whitePlayer = whitePlayer;
		this.blackPlayer = blackPlayer;
		this.gameState = gameState;
		this.boardSize = boardSize;
	}
}
