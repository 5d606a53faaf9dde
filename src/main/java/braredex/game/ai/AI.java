package braredex.game.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import braredex.game.controller.GameControl;
import braredex.game.model.Board;
import braredex.game.model.ExtendedSituation;
import braredex.game.model.PlayerType;
import braredex.game.model.ScoreConstants;
import braredex.game.model.Situation;
import braredex.game.model.Turn;
import braredex.util.Stopwatch;

/**
 * Computes one move for the side on turn in startSit and hands it to gameControl. The same class
 * serves live turns and speculative precomputations, which are held in static maps keyed by Turn.
 */
public class AI implements Runnable {
	
	/*
	 * Milliseconds a precomputation waits before it is confirmed.
	 * Unconfirmed precomputations are dropped when another turn
	 * starts being precomputed.
	 */
	private static final int PRECOMPUTE_CONFIRM_TIME = 1000;

	/*
	 * Runs the AI computations on a fixed pool of threads.
	 */
	private static Executor executor = Executors.newFixedThreadPool(12);

	/*
	 * The last turn whose move is being precomputed.
	 */
	private static Turn currentlyPrecomputing = null;
	
	// Precomputation queue and a list of active precomputations
	private final static Queue<Turn> precompQueue = new LinkedList<Turn>();
	/**
	 * Holds the same turns as precompQueue; every method that edits one also edits the other, so a
	 * polled queue head always has an entry here.
	 */
	private final static Map<Turn, AI> precomputedTurns = new HashMap<Turn, AI>();
	
	// AI parameters which affect the scoring of moves, and thus the level of AI
	private int lastNumTokenPenalty = 20;
	private int scorePrecision = 1;
	
	// Set once a precomputation has waited its confirmation time.
	// Unconfirmed precomputations are terminated when another turn is precomputed.
	private boolean confirmed = false;
	/**
	 * Volatile because the caller thread sets it while the worker polls it in checkIfPaused.
	 */
	private volatile boolean paused = false;
	
	// If set to true, the AI stops computing and plays no turn
	private volatile boolean terminated = false;
	
	// Threat mode: a turn completing a quartet does not end the search early,
	// so that all such turns can be collected as threats.
	private boolean threatMode = false;
	
	// If set to true, evaluates whether enemy threats are terminated.
	private boolean checkThreats = false;
	
	// For compatibility with and differentiation of hint AI
	private boolean hintAI = false;

	// Values for various heuristics.
	private ScoreConstants scoreConstants = new ScoreConstants();

	/**
	 * Number of best turns heuristic will pick when looking deeper,
	 * as a base amount and an increase each turn.
	 */
	private float[] heuristicsPickBase;
	private float[] heuristicsPickInc;
	
	// Values for displaying progress on the progress bar.
	private int progress = 0, startProgress = 0;
	
	private Situation startSit;
	
	private GameControl gameControl;
	
	// Identifies whether AI is run for precomputation. An additional "confirmed" flag
	// is used to determine if precomputated AI started computing.
	private volatile boolean precomputation;
	
	// ID of the session at the time this thread was started.
	private int sessionID;
	
	/**
	 * Depth to which the AI looks ahead; depth 0 only evaluates its own turn.
	 */
	private int depth = 0;
	
	// Penalties for turns when threats are unterminated.
	private int threatNotTerminatedPenalty;
	private int smallNumWastedPenalty;
	
	/**
	 * The body is empty; run calls it with -1 on each exit path.
	 */
	private static void threadCountChanged(final int amount) {
	}
	
	/**
	 * Only getThreats uses this. It keeps default constants, precision 1, depth 0 and no threat
	 * checking, so quartet turns keep their exact score and all of them are collected.
	 */
	private AI()
	{
		threatMode = true;
	}
	
	public AI(Situation sit, PlayerType type, GameControl gameControl,
			boolean precomputation, int sessionID) {
		this.startSit = sit;
		this.gameControl = gameControl;
		this.precomputation = precomputation;
		this.sessionID = sessionID;
		heuristicsPickBase = new float[2];
		heuristicsPickInc = new float[2];
		
		// Several cases overwrite this below; it stands only for types that leave quartScore
		// unset.
		scoreConstants.quartScore = type.ordinal() * type.ordinal() / 2F;
		
		switch (type) {
			case COMPUTER_VERY_EASY:
				this.depth = 0;
				threatNotTerminatedPenalty = 20;
				scorePrecision = 60;
				scoreConstants.tokenNotPlacedPenalty = 20;
				scoreConstants.nearNumtknPenalty = 0;
				scoreConstants.quartScore = 0;
				scoreConstants.quartComboPenalty = 15;
				scoreConstants.overtakeBonus = 0;
				scoreConstants.ignoredDirections = 5;
				scoreConstants.ignoreOpponent = true;
				smallNumWastedPenalty = 10;
				break;
			case COMPUTER_EASY:
				this.depth = 0;
				threatNotTerminatedPenalty = 40;
				scorePrecision = 30;
				lastNumTokenPenalty = 0;
				scoreConstants.quartScore = 0;
				scoreConstants.quartComboPenalty = 8;
				scoreConstants.tokenNotPlacedPenalty = 18;
				scoreConstants.overtakeBonus = 1;
				scoreConstants.nearNumtknPenalty = 0;
				scoreConstants.ignoredDirections = 4;
				scoreConstants.ignoreOpponent = true;
				smallNumWastedPenalty = 25;
				break;
			// Score precision depends on the board size
			case COMPUTER_NORMAL:
				this.depth = 0;
				threatNotTerminatedPenalty = 60;
				// A board of size 10 gives (14 - 10) * 3 + 20 = 32, and size 14 gives 20.
				scorePrecision = (14 - sit.getBoard().getBoardSize()) * 3 + 20;
				scoreConstants.nearNumtknPenalty = 0;
				scoreConstants.quartScore = 2;
				scoreConstants.overtakeBonus = 10;
				scoreConstants.ignoredDirections = 3;
				smallNumWastedPenalty = 40;
				break;
			case COMPUTER_HARD:
				this.depth = 1;
				// Depth 1 reads only index 0. Depth 2 also reads index 1 at the top level.
				heuristicsPickBase[0] = 16;
				heuristicsPickInc[0] = 3;
				threatNotTerminatedPenalty = 100;
				scorePrecision = 10;
				smallNumWastedPenalty = 50;
				scoreConstants.overtakeBonus = 18;
				break;
			case COMPUTER_VERY_HARD:
				this.depth = 2;
				scorePrecision = 10;
				heuristicsPickBase[0] = 4;
				heuristicsPickInc[0] = 0.5f;
				heuristicsPickBase[1] = 12;
				heuristicsPickInc[1] = 1;
				// Integer.MAX_VALUE makes getBestTurns drop any turn that leaves an opponent
				// threat open.
				threatNotTerminatedPenalty = Integer.MAX_VALUE;
				smallNumWastedPenalty = 60;
				scoreConstants.overtakeBonus = 24;
				break;
			case COMPUTER_HINT:
				this.depth = 1;
				scorePrecision = 1;
				heuristicsPickBase[0] = 20;
				heuristicsPickInc[0] = 3;
				threatNotTerminatedPenalty = Integer.MAX_VALUE;
				smallNumWastedPenalty = 60;
				scoreConstants.overtakeBonus = 24;
				hintAI = true;
				break;

			default:
				break;
		}
	}
	
	/**
	 * Sets the penalty for unterminated threat.
	 * @param threatNotTerminatedPenalty penalty for each threat left open by a turn
	 */
	public void setThreatNotTerminatedPenalty(final int threatNotTerminatedPenalty)
	{
		// Integer.MAX_VALUE is a sentinel: such turns are dropped rather than penalized.
		this.threatNotTerminatedPenalty = threatNotTerminatedPenalty;
	}
	
	/**
	 * The session ID is captured here, so a later session change invalidates this computation.
	 */
	private static AI createAI(Situation sit, PlayerType type, GameControl gameControl,
			boolean precomputation) {
		AI ai = new AI(sit, type, gameControl, precomputation, GameControl.getSessionID());
		executor.execute(ai);
		return ai;
	}
	
	public static void playTurn(Situation sit, PlayerType difficulty,
			GameControl gameControl, Turn lastTurn) {
		Stopwatch.start("AITurn" + (sit.getBoard().getNumTurns() + 2));
		// Removing the reused computation before the loop below keeps it from being terminated
		// with the others.
		if (precomputedTurns.containsKey(lastTurn) && !precomputedTurns.get(lastTurn).isInvalid()) {
			// Clearing this lets run leave its wait loop and update the progress bar.
			precomputedTurns.get(lastTurn).precomputation = false;
			precomputedTurns.get(lastTurn).resume();
			precomputedTurns.remove(lastTurn);
		} else {
			createAI(sit, difficulty, gameControl, false);
		}
		for (AI ai : precomputedTurns.values()) {
			ai.terminate();
		}
		precomputedTurns.clear();
		precompQueue.clear();
	}
	
	public static void precomputeTurn(Situation sit, PlayerType difficulty,
			GameControl gameControl, Turn turn) {
		// A repeated request for the same turn would otherwise pause and resume everything again.
		if (turn.equals(currentlyPrecomputing)) {
			return;
		}
		
		currentlyPrecomputing = turn;
		
		// Pause confirmed precomputations, drop unconfirmed ones
		List<Turn> toRemove = new ArrayList<Turn>();
		// Removals are collected first, because removing map entries while iterating keySet throws
		// ConcurrentModificationException.
		for (Turn t : precomputedTurns.keySet()) {
			AI ai = precomputedTurns.get(t);
			if(!ai.confirmed) {
				ai.terminate();
				toRemove.add(t);
			} else {
				ai.pause();
			}
		}
		for (Turn t : toRemove) {
			precomputedTurns.remove(t);
			precompQueue.remove(t);
		}
		
		// If we have already precomputed this move, resume it.
		if (precomputedTurns.containsKey(turn)) {
			// Any entry still here is confirmed, because the unconfirmed ones were removed above.
			// Moving it to the tail keeps the queue head as the least recently requested turn.
			precomputedTurns.get(turn).resume();
			// Move turn to end of queue.
			precompQueue.remove(turn);
			precompQueue.add(turn);
		} else { // Create AI computation.
			AI ai = createAI(sit, difficulty, gameControl, true);
			ai.precomputation = true;
			precomputedTurns.put(turn, ai);
			precompQueue.add(turn);
			
			// Terminate the oldest precomputation when the queue is too long
			if (precompQueue.size() > 10) {
				// With at most 10 queued plus one live computation, the pool of 12 threads is
				// never exhausted.
				precomputedTurns.remove(precompQueue.poll()).terminate();
			}
		}
	}
	
	private void checkIfPaused() throws ComputationTerminatedException {
		try {
			// Polls every 50 ms. A paused thread still holds its pool thread, and it ends if it
			// becomes invalid while paused.
			while (paused) {
				Thread.sleep(50);
				if (isInvalid()) {
					throw new ComputationTerminatedException();
				}
			}
		} catch (InterruptedException e) {
		}
	}
	
	// Number of best turns examined at the given depth; grows with the number of turns played.
	private int getHeuristicsPickCount(final int depth) {
		final int turn = startSit.getBoard().getNumTurns();
		// COMPUTER_HARD at turn 4 gives round(16 + 4 * 3) = 28. The turn number comes from
		// startSit, so the count stays the same at every recursion level.
		return depth == 0 ? 1 : Math.round(heuristicsPickBase[depth - 1] + turn * heuristicsPickInc[depth - 1]);
	}
	
	private int getScorePrecision(final int numTurns) {
		return scorePrecision;
	}
	
	/**
	 * Returns threats for the given situation.
	 * @param sit situation to examine
	 * @return list of turns completing a quartet
	 */
	public static List<Turn> getThreats(final Situation sit) {
		AI ai = new AI();
		WeightedTurn[] turns = ai.getBestTurns(sit, 20);
		List<Turn> result = new ArrayList<Turn>();
		// The array is sorted best-first, so quartet turns come first and the loop stops at the
		// first ordinary score.
		for (int i = 0; i < 20 && turns[i] != null &&
				Math.abs(turns[i].getScore()) == Integer.MAX_VALUE / 2; i++) {
			result.add(turns[i].getTurn());
		}
		return result;
	}
	
	private WeightedTurn[] getBestTurns(final Situation sit, final int count)
	{
		byte[] tokens;
		
		if (sit.isBlueOnTurn()) {
			tokens = sit.getWhiteTokens();
		} else {
			tokens = sit.getBlackTokens();
		}
		
		// Turn tokens and scores share this sign. A higher sgn * score is better for the side on
		// turn, so each penalty below is multiplied by sgn.
		final int sgn = sit.isBlueOnTurn() ? 1 : -1;
		WeightedTurn[] turns = new WeightedTurn[count];
		Arrays.fill(turns, null);
		List<Turn> threats = null;
		Board threatTestingBoard = null;
		final int boardSize = sit.getBoard().getBoardSize();
		
		// If we need to check threats, we initialize threat-related
		// objects here. The possible threats of the opponent are computed
		// in a separate situation with the same tokens left but turn of the
		// other color.
		if (checkThreats) {
			
			// If the situation is extended, reuse its threats.
			if (sit instanceof ExtendedSituation) {
				threats = ((ExtendedSituation) sit).threats;
			} else {
				// The opponent's threats are found by giving the same position and tokens to the
				// other color.
				threats = getThreats(new Situation(sit.getBoard(),
						sit.getWhiteTokens(), sit.getBlackTokens(), !sit.isBlueOnTurn()));
			}
			
			// A separate board is reset for each candidate, so the board of sit is never modified.
			threatTestingBoard = new Board(sit.getBoard().getMode(), boardSize, sit.getBoard().getMaxTurns());
			threatTestingBoard.setAutoPick(true);
		}
		
		for (byte tkn = 6; tkn >= 1; tkn--) {
			if (tokens[tkn - 1] <= 0) {
				continue;
			}
			
			for (byte row = 0; row < boardSize; ++row) {
				for (byte col = 0; col < boardSize; ++col) {
					final Turn turn = new Turn(row, col, sgn * tkn);
					
					// If a turn is already occupied or turn invalid, this will return null.
					Integer score = sit.getBoard().scoreTurn(turn, scoreConstants);
					if (score == null) {
						continue;
					}
					
					// Completing a quartet gets the maximum score. Outside threat mode, this ends
					// the search with a one-element array.
					if (score == sgn * Integer.MAX_VALUE / 2) {
						if (!threatMode) {
							turns = new WeightedTurn[1];
							turns[0] = new WeightedTurn(turn, score);
							return turns;
						}
					} else {
						
						// Penalty for using the last token of a number.
						if (tokens[tkn - 1] == 1) {
							score -= lastNumTokenPenalty * sgn;
						}
						
						// Penalty for spending small numbers early.
						if (tkn == 1) {
							// With a penalty of 40 and no quartets yet, playing a 1 costs 40 * 3 =
							// 120.
							score -= smallNumWastedPenalty * sgn * (3 - sit.getBoard().getNumQuarts());
						}
						if (tkn == 2 && sit.getBoard().getNumQuarts() < 1) {
							score -= smallNumWastedPenalty * sgn;
						}
						
						if (checkThreats && !threats.isEmpty()) {
							threatTestingBoard.setTo(sit.getBoard());
							threatTestingBoard.playTurn(turn);
							boolean unterminated = false;
							for (Turn t : threats) {
								final Integer opScore = threatTestingBoard.scoreTurn(t, scoreConstants);
								if (opScore != null && opScore == -sgn * Integer.MAX_VALUE / 2)
								{
									score -= threatNotTerminatedPenalty * sgn;
									unterminated = true;
								}
							}
							// When the penalty is the sentinel, the turn is left out entirely.
							if (unterminated && threatNotTerminatedPenalty == Integer.MAX_VALUE) {
								continue;
							}
						}
					}
					
					// Integer division coarsens scores, so more ties are broken randomly. With
					// precision 30, scores 95 and 110 both become 3.
					final WeightedTurn myTurn = new WeightedTurn(turn, score / getScorePrecision(sit.getBoard().getNumTurns()));
					// Insert into the sorted list of best turns.
					int i = count - 1;
					while(i >= 0 && myTurn.compareTo(turns[i]) < 0)
					{
						if (i < count - 1) {
							turns[i + 1] = turns[i];
						}
						i -= 1;
					}
					
					if(++i < count)
					{
						turns[i] = myTurn;
					}
				}
			}
		}
		
		return turns;
	}
	
	public WeightedTurn getTurn(final Situation sit, int depth) throws ComputationTerminatedException {
		
		final boolean white = sit.isBlueOnTurn();
		
		// Near the end of the game, do not look ahead.
		if (sit.getBoard().getNumTurns() >= sit.getBoard().getMaxTurns() - 2) {
			depth = 0;
		}
		
		int picks = getHeuristicsPickCount(depth);
		WeightedTurn topTurn = null;
		
		// This is a field shared across the recursion, so each call sets it before getBestTurns.
		// Only the top level checks threats.
		checkThreats = depth == this.depth; // check whether we should check threats
		
		// Pick best heuristicsPickCount moves.
		WeightedTurn[] turns = getBestTurns(sit, picks);
		
		// The array can be shorter than picks when a quartet ends the search early.
		picks = Math.min(picks, turns.length);
		
		// Count only the filled entries.
		for (int i = 0; i < picks; i++) {
			if (turns[i] == null) {
				picks = i;
				break;
			}
		}
		
		// This happens when every turn was dropped for leaving a threat open, or when no turn is
		// legal. The finite penalty still picks the least bad turn; topTurn stays null if none
		// exists.
		if (turns[0] == null) {
			final int tntp = threatNotTerminatedPenalty; // back up penalty
			threatNotTerminatedPenalty = 1000; // Lower it so turns leaving threats open are not skipped
			WeightedTurn[] newTurns = getBestTurns(sit, 1); // Get the highest turn with penalties.
			threatNotTerminatedPenalty = tntp; // Restore penalty
			topTurn = newTurns[0];
		} else if(picks == 1) {
			topTurn = turns[0];
		} else {
			// Look deeper.
			Board boardCopy = new Board(sit.getBoard().getMode(), sit.getBoard().getBoardSize(),
					sit.getBoard().getMaxTurns());
			
			for (int i = 0; i < picks; ++i) {
				checkIfPaused();
				final WeightedTurn myTurn = turns[i];
				
				boardCopy.setTo(sit.getBoard());
				boardCopy.playTurn(myTurn.getTurn());
				
				// Get situation after we made the move, i.e. change color
				final Situation after = new Situation(boardCopy, sit.getWhiteTokens(), sit.getBlackTokens(), !white);
				
				// Remove the used token
				byte[] myTokens;
				
				if(white) {
					myTokens = after.getWhiteTokens();
				} else {
					myTokens = after.getBlackTokens();
				}
				
				// Deeper levels see the token count left after this turn.
				myTokens[Math.abs(myTurn.getTurn().token) - 1]--;
				
				// Get turn the other color would make if they were to play.
				final WeightedTurn opponentsTurn = getTurn(after, depth - 1);
				
				if(opponentsTurn != null) {
					// Replies score in the opponent's direction, so a strong reply pulls the total
					// against this side. The total is compared against the current top turn.
					final WeightedTurn combined = new WeightedTurn(myTurn.getTurn(), myTurn.getScore() + opponentsTurn.getScore());
					if(topTurn == null || topTurn.compareTo(combined) > 0) {
						topTurn = combined;
					}
					if(depth == this.depth) {
						progress += 1;
						if (isInvalid()) {
							throw new ComputationTerminatedException();
						}
						
						if (!precomputation) {
							// Update progress bar
							final int roundProgress = (int) ((float) ((progress - startProgress) * 9) / (picks - startProgress));
							if (roundProgress != gameControl.getAiProgress()
									&& roundProgress < 9) {
								gameControl.setAiProgress(roundProgress);
							}
						}
					}
				}
			}
			
			if (isInvalid()) {
				throw new ComputationTerminatedException();
			}
			
			if (!hintAI && depth == this.depth && !precomputation && gameControl.getAiProgress() < 8) {
				gameControl.setAiProgress(8);
			}
		}
		
		return topTurn;
	}
	
    private void pause() {
		paused = true;
	}
    
    private void resume() {
    	paused = false;
    	startProgress = progress;
    }

	public void terminate() {
		// Resuming lets a paused thread leave checkIfPaused and see the termination.
		terminated = true;
		resume();
	}

	@Override
	public void run() {
		// Waiting first gives precomputeTurn time to drop the computation before any search
		// starts.
		if (precomputation) {
			try {
				Thread.sleep(PRECOMPUTE_CONFIRM_TIME);
			} catch (InterruptedException e) {}
			if (isInvalid()) {
				threadCountChanged(-1);
				return;
			}
			confirmed = true;
		}
		
		final Turn turn;
		
		try {
			final WeightedTurn wt = getTurn(startSit, depth);
			if (wt == null) {
				turn = null;
			} else {
				turn = wt.getTurn();
			}
		} catch (ComputationTerminatedException e1) {
			threadCountChanged(-1);
			return;
		}
		
		// Wait until the precomputed turn is requested
		try {
			// Only playTurn clears precomputation, when this turn actually becomes the move to
			// answer.
			while(precomputation) {
				if (isInvalid()) {
					threadCountChanged(-1);
					return;
				}
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			threadCountChanged(-1);
			return;
		}
		
		// The session or game may have ended while the search ran.
		if (isInvalid()) {
			threadCountChanged(-1);
		} else {
			gameControl.playTurn(turn);
			threadCountChanged(-1);
		}
	}

	private boolean isInvalid() {
		return terminated || !gameControl.isRunning() || GameControl.getSessionID() != sessionID;
	}
	
}
