package braredex.gui.util;

import java.io.Serializable;

import braredex.game.model.BoardSize;
import braredex.game.model.PlayerType;

/**
 * The new-game choices of one account in one game mode. Black is the red player 1, white the blue
 * player 2. A new player starts as red human against the easy computer on a medium board.
 */
public class DefaultGameSettings implements Serializable {
	private PlayerType blackPlayer = PlayerType.HUMAN;
	private PlayerType whitePlayer = PlayerType.COMPUTER_EASY;
	/** Always a computer level, as the ranked picker lists no human. */
	private PlayerType rankedOpponent = PlayerType.COMPUTER_EASY;
	private boolean rankedGame = false;
	private BoardSize boardSize = BoardSize.MEDIUM;
	/** The human's colour in the next ranked game. */
	private boolean humanBlue = false;

	public PlayerType getBlackPlayer() {
		return blackPlayer;
	}

	public void setBlackPlayer(PlayerType blackPlayer) {
		this.blackPlayer = blackPlayer;
	}

	public PlayerType getWhitePlayer() {
		return whitePlayer;
	}

	public void setWhitePlayer(PlayerType whitePlayer) {
		this.whitePlayer = whitePlayer;
	}

	public PlayerType getRankedOpponent() {
		return rankedOpponent;
	}

	public void setRankedOpponent(PlayerType rankedOpponent) {
		this.rankedOpponent = rankedOpponent;
	}

	public boolean isRankedGame() {
		return rankedGame;
	}

	public void setRankedGame(boolean rankedGame) {
		this.rankedGame = rankedGame;
	}

	public BoardSize getBoardSize() {
		return boardSize;
	}

	public void setBoardSize(BoardSize boardSize) {
		this.boardSize = boardSize;
	}

	public boolean isHumanBlue() {
		return humanBlue;
	}

	/** The human plays the other colour in the next ranked game. */
	public void flipColor() {
		humanBlue = !humanBlue;
	}
}
