/*
 * Holds a square grid of cells and applies or heuristically scores turns on it. playTurn checks a
 * turn with checkTurnValidity, then adds the token to the cells at distance |token| in the eight
 * directions. scoreSurroundings scores each affected cell and gathers candidate lines, then
 * checkQuartets walks those lines for runs of four or more tokenless cells of the mover's sign,
 * and registerQuartet fortifies them or leaves them to be picked. A scoring-only call restores the
 * touched cells afterwards, while a confirmed call keeps the move and advances the turn counter.
 */
package braredex.game.model;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import braredex.game.controller.GameControl;
import braredex.score.AchievementManager;

public class Board implements Serializable
{
	/**
	 * Callers compare a result with CORRECT_TURN by identity, so any other instance means the turn
	 * is rejected, whether or not it carries a neighbouring position.
	 */
	public static class TurnValidity
	{
		public CellPosition neighbouringToken;
		
		public TurnValidity(CellPosition neighbouringToken)
		{
			this.neighbouringToken = neighbouringToken;
		}
	}
	
	/**
	 * Unit steps for eight neighbour directions, paired by index; scoreSurroundings reads only
	 * indices 0 to 4.
	 */
	private static final byte neighb_x[] = {-1, 0, 1, 1, 1, 0, -1, -1};
	private static final byte neighb_y[] = {1, 1, 1, 0, -1, -1, -1, 0};
	public static TurnValidity CORRECT_TURN = new TurnValidity(null);
	private static TurnValidity INCORRECT_TURN = new TurnValidity(null);
	private Cell grid[][];
	private int boardSize;
	private int score;
	/**
	 * Being transient, it is left out of Java serialization; playTurn replaces it whenever it is
	 * passed a non-null constants object.
	 */
	private transient ScoreConstants scoreConsts = new ScoreConstants();
	/**
	 * End cells of the quartets fortified by the latest check, two positions per quartet.
	 */
	private List<CellPosition> recentLines = new ArrayList<CellPosition>();
	private boolean autoPick = false;
	private boolean randomPick = false;
	/**
	 * Runs whose length is not a multiple of four that were not auto-picked; each list holds the
	 * run's cells from the break point backwards.
	 */
	private final List<List<CellPosition>> toPick = new ArrayList<>();
	private int numQuarts = 0;
	private int ambigQuarts = 0;
	/**
	 * Starts at -1, so the first confirmed turn is played with no surrounding score and no line
	 * collection, and it brings the counter to 0.
	 */
	private int numTurns = -1;
	private int maxTurns;
	/**
	 * Only a board marked by makeMain can unlock achievements.
	 */
	private boolean main = false;
	private boolean scoreOnlyMode;
	private LineIterator.Pool lineIteratorPool = new LineIterator.Pool();
	/**
	 * Line iterators collected while scoring one turn; they are cleared after that turn's quartet
	 * check.
	 */
	private final List<LineIterator> possibleQuarts = new ArrayList<>(4);
	private GameMode mode;
	
	/**
	 * Each size sets a side length and a turn limit: SMALL 11 and 16, MEDIUM 13 and 20, LARGE 14
	 * and 24; every cell starts empty.
	 */
	public Board(final GameMode mode, final BoardSize size)
	{
		switch (size)
		{
			case SMALL:
				this.boardSize = 11;
				this.maxTurns = 16;
				
				break;
			case MEDIUM:
				this.boardSize = 13;
				this.maxTurns = 20;
				
				break;
			case LARGE:
				this.boardSize = 14;
				this.maxTurns = 24;
				
				break;
		}
		
		this.mode = mode;
		
		int dims[] = {this.boardSize, this.boardSize};
		this.grid = (Cell[][])Array.newInstance(Cell.class, dims);
		
		for (int i = 0; i < boardSize; i++)
		{
			for (int j = 0; j < boardSize; j++)
			{
				this.grid[i][j] = new Cell();
			}
		}
	}
	
	public Board(final GameMode mode, final int boardSize, final int maxTurns)
	{
		this.boardSize = boardSize;
		this.maxTurns = maxTurns;
		this.mode = mode;
		
		int dims[] = {this.boardSize, this.boardSize};
		this.grid = (Cell[][])Array.newInstance(Cell.class, dims);
		
		for (int i = 0; i < boardSize; i++)
		{
			for (int j = 0; j < boardSize; j++)
			{
				this.grid[i][j] = new Cell();
			}
		}
	}
	
	/**
	 * Scans the 3x3 block around the target, the target included, and reports the first cell
	 * holding exactly the same token value; for a token of 3 at (5,5), a 3 at (4,6) rejects the
	 * turn.
	 */
	public TurnValidity checkForIdenticalNeighbourToken(final Turn turn)
	{
		for (int i = -1; i <= 1; i++)
		{
			for (int j = -1; j <= 1; j++)
			{				
				final int nRow = turn.row + i;
				final int nCol = turn.col + j;
				if (onBoard(nRow, nCol) && this.getCell(nRow, nCol).getNumToken() == turn.token)
				{
					return new TurnValidity(new CellPosition(nRow, nCol));
				}
			}
		}
		
		return CORRECT_TURN;
	}
	
	public void makeMain()
	{
		this.main = true;
	}
	
	public GameMode getMode()
	{
		return this.mode;
	}
	
	public int getMaxTurns()
	{
		return this.maxTurns;
	}
	
	/**
	 * Deep-copies the cells and copies the mode, size, turn limit and turn counter; the score
	 * state, pick flags and main mark start fresh.
	 */
	public Board(final Board other)
	{
		this.mode = other.mode;
		this.boardSize = other.boardSize;
		this.maxTurns = other.maxTurns;
		int dims[] = {this.boardSize, this.boardSize};
		this.grid = (Cell[][])Array.newInstance(Cell.class, dims);
		
		for (int i = 0; i < boardSize; i++)
		{
			for (int j = 0; j < boardSize; j++)
			{
				this.grid[i][j] = new Cell(other.grid[i][j]);
			}
		}
		
		this.numTurns = other.numTurns;
	}
	
	/**
	 * Copies cell contents and the turn counter into the existing grid using this board's own
	 * size, so the other board must be at least as large.
	 */
	public void setTo(final Board other)
	{
		for (int i = 0; i < boardSize; i++)
		{
			for (int j = 0; j < boardSize; j++)
			{
				this.grid[i][j].setTo(other.grid[i][j]);
			}
		}
		
		this.numTurns = other.numTurns;
	}
	
	public int getBoardSize()
	{
		return this.boardSize;
	}
	
	/**
	 * Returns null outside the grid; canOvertake and the scoring code call methods on the result,
	 * so they need on-board coordinates.
	 */
	public Cell getCell(final int row, final int col)
	{
		return (this.onBoard(row, col) && this.grid != null) ? this.grid[row][col] : null;
	}
	
	public boolean onBoard(final int row, final int col)
	{
		return row >= 0 && col >= 0 && row < this.boardSize && col < this.boardSize;
	}
	
	public TurnValidity checkTurnValidity(final Turn turn)
	{
		return this.canOvertake(turn.row, turn.col, turn.token) ? this.checkForIdenticalNeighbourToken(turn) : INCORRECT_TURN;
	}
	
	/**
	 * A cell can be taken when it is unfortified, holds no token and is not already of the token's
	 * sign, and the token's magnitude is at least the cell's; a 4 may take a cell of value -3, but
	 * a 2 may not.
	 */
	public boolean canOvertake(final int row, final int col, final int token)
	{
		final Cell c = this.getCell(row, col);
		
		return !c.isFortified() && c.getNumToken() == 0 && c.getSign() != (int)Math.signum(token) && Math.abs(token) >= Math.abs(c.getValue());
	}
	
	/**
	 * Handles one run of count cells that ends just before the iterator's current cell, stepping
	 * backwards from there.
	 */
	private void registerQuartet(final LineIterator itr, final int count)
	{
		// Counts every full group of four, even in score-only mode, where nothing else is
		// recorded.
		numQuarts += count / 4;
		
		if (!scoreOnlyMode)
		{
			if (count >= 8 && GameControl.getInstance().canUnlockAchievements() && main)
			{
				AchievementManager.unlockSnake();
			}
			
			int col = itr.getCol(), row = itr.getRow();
			// A run that is a multiple of four is fortified whole; for a run of 5, which four
			// cells form the quartet is a choice.
			final boolean ambig = count % 4 != 0;
			List<CellPosition> ambigLine = new ArrayList<>();
			
			for (int i = 0; i < count; i++)
			{
				row -= itr.getRowInc();
				col -= itr.getColInc();
				
				if (ambig)
				{
					ambigLine.add(new CellPosition(row, col));
				}
				else
				{
					this.getCell(row, col).fortify(itr.getRowInc(), itr.getColInc());
				}
			}
			
			if (ambig)
			{
				if (autoPick)
				{
					// Example: a run of 6 gives pickCount 4 and a window shift of 0, 1 or 2, and
					// the random pick draws from exactly that range.
					final int pickCount = (count / 4) * 4;
					int shift = 0;

					if (randomPick)
					{
						shift = new Random().nextInt(ambigLine.size() - pickCount + 1);
					}
					else
					{
						// Sums the power of the first and the last window, counting a cell already
						// fortified in another direction as 20, and fortifies the weaker window; a
						// tie picks the last one.
						int startPower = 0;
						int endPower = 0;

						for (int i = 0; i < ambigLine.size(); i++)
						{
							final Cell c = this.getCell(ambigLine.get(i).row, ambigLine.get(i).col);
							final int cellPower = c.isFortified() ? 20 : Math.abs(c.getValue());

							if (i < pickCount)
							{
								startPower += cellPower;
							}
							if (ambigLine.size() - i <= pickCount)
							{
								endPower += cellPower;
							}
						}

						if (startPower < endPower)
						{
							shift = 0;
						}
						else
						{
							shift = ambigLine.size() - pickCount;
						}
					}

					// Records the two end cells of each picked group of four.
					for (int i = 0; i < pickCount / 4; i++)
					{
						recentLines.add(ambigLine.get(i * 4 + 3 + shift));
						recentLines.add(ambigLine.get(i * 4 + shift));
					}

					for (int i = 0; i < pickCount; i++)
					{
						this.getCell(ambigLine.get(i + shift).row, ambigLine.get(i + shift).col).fortify(itr.getRowInc(), itr.getColInc());
					}
				}
				else
				{
					// The run is left for the player, and getNumQuarts subtracts these quartets.
					toPick.add(ambigLine);
					ambigQuarts += count / 4;
				}
			}
			else
			{
				// Group i spans offsets 4i+1 to 4i+4 behind the iterator; for a run of 8 the end
				// cells are at offsets 4 and 1, then 8 and 5.
				for (int i = 0; i < count / 4; i++)
				{
					recentLines.add(new CellPosition(itr.getRow() - (i * 4 + 4) * itr.getRowInc(), itr.getCol() - (i * 4 + 4) * itr.getColInc()));
					recentLines.add(new CellPosition(itr.getRow() - (i * 4 + 1) * itr.getRowInc(), itr.getCol() - (i * 4 + 1) * itr.getColInc()));

				}
			}
		}
	}
	
	/**
	 * Walks one line from its start and counts consecutive tokenless cells whose value has sign
	 * sgn and that are not yet fortified along this line's direction; each run of four or more is
	 * registered when it breaks or at the line's end.
	 */
	private void checkLine(final LineIterator itr, final int sgn)
	{
		int count = 0;
		itr.reset();
		
		while (itr.isOnBoard())
		{
			final Cell cell = this.getCell(itr.getRow(), itr.getCol());
			
			if (cell.getValue() * sgn > 0 && cell.getNumToken() == 0 && !cell.isFortifiedInDir(itr.getRowInc(), itr.getColInc()))
			{
				count++;
			}
			else
			{
				if (count >= 4) this.registerQuartet(itr, count);
				count = 0;
			}
			
			itr.nextCell();
		}
		
		if (count >= 4) this.registerQuartet(itr, count);
	}
	
	/**
	 * The integer division happens before widening to float, so 5 turns give 2.0.
	 */
	private float getFortScore()
	{
		return numTurns / 2;
	}
	
	/**
	 * Returns the total number of groups of four counted during this check.
	 */
	private int checkQuartets(final int sgn)
	{
		for (LineIterator itr: possibleQuarts)
		{
			this.checkLine(itr, sgn);
		}
		
		// Four quartets on a confirmed turn outside FORTIFY switch auto-pick on, and it stays on,
		// then the lines are walked again. Cells fortified in the first pass no longer count, so
		// the rerun settles the ambiguous runs, and its counts add to those of the first pass.
		if (!autoPick && numQuarts >= 4 && mode != GameMode.FORTIFY && !scoreOnlyMode)
		{
			autoPick = true;
			this.checkQuartets(sgn);
		}
		
		return numQuarts;
	}
	
	/**
	 * Scores a turn without keeping it, using the given constants when they are non-null; an
	 * invalid turn gives null.
	 */
	public Integer scoreTurn(final Turn turn, final ScoreConstants consts)
	{
		return this.playTurn(turn, consts, false);
	}
	
	/**
	 * Plays a turn for good with the current constants; an invalid turn gives null and changes
	 * nothing.
	 */
	public Integer playTurn(final Turn turn)
	{
		return this.playTurn(turn, null, true);
	}
	
	/**
	 * Scores one affected cell against its neighbours at distance 1 and 2 along directions 0 to 4,
	 * and queues a line from this cell toward each adjacent tokenless cell of sign sgn. With
	 * ignoreScore only the queuing runs, and cells of the opposing sign are skipped entirely.
	 */
	private void scoreSurroundings(final int row, final int col, final int sgn, final Cell orig, final boolean ignoreScore)
	{
		final Cell curr = this.getCell(row, col);
		
		if (curr.getSign() != -sgn)
		{
			// Own neighbour counts are doubled on a cell that now has sign sgn, and opposing
			// counts are doubled when the cell was opposing before the move.
			int myMult = 0, enemyMult = 0;
			
			if (!ignoreScore)
			{
				if (curr.getSign() == sgn)
				{
					myMult = 2;
				}
				else
				{
					myMult = 1;
				}

				if (orig.getSign() * sgn == -1)
				{
					enemyMult = 2;
				}
				else
				{
					enemyMult = 1;
				}

				// A cell with a token is the one just played on, so own neighbours count against
				// it and opposing ones are tripled.
				if (curr.getNumToken() != 0)
				{
					myMult = -1;
					enemyMult = 3;

					if (orig.getSign() == -sgn)
					{
						score += scoreConsts.overtakeBonus * sgn;
					}
				}
				else if (curr.getSign() == -orig.getSign())
				{
					// Taken when the sign after the move is the negation of the sign before it,
					// which includes a cell at zero both before and after.
					score += scoreConsts.overtakeBonus * sgn;
					enemyMult++;
				}
			}

			for (int dir = 0; dir <= 4; dir++)
			{
				final int dx = neighb_x[dir];
				final int dy = neighb_y[dir];

				int myCount = 0, enemyCount = 0;

				for (int d = -2; d <= 2; d++)
				{
					if (d == 0) continue;

					final int nCol = col + dx * d, nRow = row + dy * d;

					if (this.onBoard(nRow, nCol))
					{
						final Cell cell = this.getCell(nRow, nCol);

						// Only an adjacent tokenless cell of sign sgn can extend a quartet through
						// this cell; the list takes each equal iterator once.
						if (Math.abs(d) == 1 && cell.getSign() == sgn && cell.getNumToken() == 0)
						{
							final LineIterator itr = lineIteratorPool.getIterator(row, col, dy, dx, this.boardSize);

							if (!possibleQuarts.contains(itr))
							{
								possibleQuarts.add(itr);
							}
						}

						if (!ignoreScore)
						{
							// A cell without a token pays a penalty for each neighbour holding a
							// token, instead of counting that neighbour.
							if (cell.getNumToken() != 0 && curr.getNumToken() == 0)
							{
								score -= scoreConsts.nearNumtknPenalty * sgn;
							}
							else
							{
								if (cell.getSign() == sgn)
								{
									myCount++;
								}
								
								if (cell.getSign() == -sgn)
								{
									enemyCount++;
								}
							}
						}
					}
				}
				
				if (!ignoreScore)
				{
					// Counts are squared: three own neighbours on a doubled cell add 3*3*2 = 18
					// for sgn 1.
					score += sgn * myCount * myCount * myMult;
					
					if (!scoreConsts.ignoreOpponent)
					{
						score += sgn * enemyCount * enemyCount * enemyMult;
					}
				}
			}
		}
	}
	
	/**
	 * Validates, applies, scores and quartet-checks a turn; when the turn is not confirmed, the
	 * touched cells are restored and the turn counter stays as it was.
	 */
	private Integer playTurn(final Turn turn, final ScoreConstants consts, final boolean confirmed)
	{
		if (consts != null)
		{
			scoreConsts = consts;
		}
		
		if (this.checkTurnValidity(turn) != CORRECT_TURN)
		{
			return null;
		}
		
		/**
		 * The move is scored heuristically. The states of the affected cells are backed up before the move is applied,
		 * then each affected cell is scored depending on its surroundings and status.
		 */
		
		score = numTurns < 0 ? 0 : turn.token * scoreConsts.numTokenBonus;
		// Holds copies of the nine cells at offsets of |token| in row-major order at index
		// (i+1)*3+j+1, so the centre is 4 and i -1, j 1 is 2; off-board slots stay null.
		Cell backup[] = new Cell[9];
		
		for (int i = -1; i <= 1; i++)
		{
			for (int j = -1; j <= 1; j++)
			{
				final int nCol = turn.col + Math.abs(turn.token) * j;
				final int nRow = turn.row + Math.abs(turn.token) * i;
				
				if (onBoard(nRow, nCol))
				{
					backup[(i + 1) * 3 + j + 1] = new Cell(this.getCell(nRow, nCol));
				}
				
				if ((i != 0 || j != 0) && onBoard(nRow, nCol) && !this.getCell(nRow, nCol).isFortified())
				{
					// The centre gets the token itself below, and fortified cells keep their
					// value.
					this.getCell(nRow, nCol).addValue(turn.token);
				}
			}
		}
		
		this.getCell(turn.row, turn.col).setNumToken(turn.token);
		int sgn = (int)Math.signum(turn.token);
		
		//Only the cells affected by the move are scored; directions listed as ignored add no score.
		final List<Integer> ignoredDirs = scoreConsts.getIgnoredDirections();
		
		// Index runs 0 to 8 in the same order as backup and selects the ignored directions. A
		// position that is off board, opposing or fortified costs tokenNotPlacedPenalty.
		for (int i = -1, index = 0; i <= 1; i++)
		{
			for (int j = -1; j <= 1; j++)
			{
				final int nCol = turn.col + Math.abs(turn.token) * j;
				final int nRow = turn.row + Math.abs(turn.token) * i;
				
				if (!onBoard(nRow, nCol) || this.getCell(nRow, nCol).getSign() == -sgn || this.getCell(nRow, nCol).isFortified())
				{
					score -= scoreConsts.tokenNotPlacedPenalty * sgn;
				}
				else if (numTurns >= 0)
				{
					this.scoreSurroundings(nRow, nCol, sgn, backup[(i + 1) * 3 + j + 1], ignoredDirs.contains(index));
				}
				
				index++;
			}
		}
		
		//Quartets are checked along the lines collected while scoring the surroundings.
		
		toPick.clear();
		recentLines.clear();
		numQuarts = ambigQuarts = 0;
		// Score-only mode stops registerQuartet from fortifying cells or recording lines, so
		// restoring the nine backups undoes the turn.
		scoreOnlyMode = !confirmed;
		int n = this.checkQuartets(sgn);
		possibleQuarts.clear();

		if (!confirmed)
		{
			for (int i = -1; i <= 1; i++)
			{
				for (int j = -1; j <= 1; j++)
				{
					final int nCol = turn.col + Math.abs(turn.token) * j;
					final int nRow = turn.row + Math.abs(turn.token) * i;
					
					if (onBoard(nRow, nCol))
					{
						// Puts back the cell objects copied before the move.
						grid[nRow][nCol] = backup[(i + 1) * 3 + j + 1];
					}
				}
			}
		}
		else
		{
			numTurns++;
		}
		
		// Four quartets outside FORTIFY return half of Integer.MAX_VALUE signed by the mover; at
		// the turn limit the result is 0, and in the last two turns only 40 per quartet counts.
		if (n >= 4 && mode != GameMode.FORTIFY)
		{
			return (Integer.MAX_VALUE / 2) * sgn;
		}
		else if (numTurns >= maxTurns)
		{
			return 0;
		}
		else if (numTurns >= maxTurns - 2)
		{
			return 40 * sgn * n;
		}
		else
		{
			// With n 2 and 5 turns, this adds 20 times quartScore and subtracts 2 times
			// quartComboPenalty.
			score += Math.round(n * n * sgn * numTurns * scoreConsts.quartScore);
			
			if (n > 1)
			{
				score -= Math.round((n - 1) * n * sgn * scoreConsts.quartComboPenalty);
			}
			
			return score;
		}
	}
	
	public int getNumQuarts()
	{
		// Quartets counted in the last check minus those still waiting to be picked.
		return this.numQuarts - this.ambigQuarts;
	}
	
	public List<List<CellPosition>> getAmbigLines()
	{
		// Returns the live list, which the next playTurn clears.
		return this.toPick;
	}
	
	public void setAutoPick(boolean autoPick)
	{
		this.setAutoPick(autoPick, false);
	}
	
	/**
	 * Random picking applies only while autoPick is on.
	 */
	public void setAutoPick(boolean autoPick, final boolean random)
	{
		this.autoPick = autoPick;
		this.randomPick = random;
	}
	
	public List<CellPosition> getRecentLines()
	{
		return this.recentLines;
	}
	
	public int getNumTurns()
	{
		return this.numTurns;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < boardSize; i++)
		{
			for (int j = 0; j < boardSize; j++)
			{
				sb.append(this.getCell(i, j));
			}
			
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Boards match on size, mode and cell contents; Cell.equals ignores fortification, so
	 * fortification never affects the result.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equal = false;
		
		if (this == obj)
		{
			equal = true;
		}
		else if (obj == null || getClass() != obj.getClass())
		{
			equal = false;
		}
		else
		{
			final Board other = (Board)obj;
			
			if (this.boardSize != other.boardSize || this.mode != other.mode)
			{
				equal = false;
			}
			else
			{
				equal = Arrays.deepEquals(this.grid, other.grid);
			}
		}
		
		return equal;
	}
}
