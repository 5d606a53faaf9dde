/*
 * Pairs a turn with a score and orders turns best-first for the side whose token sign it carries,
 * breaking ties randomly.
 */
package braredex.game.ai;

import java.util.Random;

import braredex.game.model.Turn;

public class WeightedTurn implements Comparable<WeightedTurn> {

	private Turn turn;
	private int score;
	private Long tieBreaker;
	private int sgn;
	
	public WeightedTurn(Turn turn, final int score) {
		this.turn = turn;
		this.score = score;
		this.tieBreaker = new Random().nextLong();
		this.sgn = turn.token / Math.abs(turn.token);
	}
	
	public Turn getTurn() {
		return turn;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setScore(final int score) {
		this.score = score;
	}

	@Override
	public int compareTo(WeightedTurn o) {
		// Higher score sorts first when sgn is 1, lower when -1; null sorts last.
		return o == null ? -1 : score > o.score ? sgn * -1 : score < o.score ? sgn * 1 :
				tieBreaker.compareTo(o.tieBreaker);
	}

}
