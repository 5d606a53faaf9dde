/*
 * Records a game's mode, ranked flag and account name together with a history of turn snapshots,
 * the remaining undo allowance and whether a hint was used. pushTurn and popTurn treat the
 * snapshots as a stack, and canUndo should pass before a popTurn followed by spendUndo.
 */
package braredex.game.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupPackage implements Serializable
{
	private final GameMode mode;
	private final boolean ranked;
	private int undosLeft;
	private boolean hintUsed = false;
	private ArrayList<ExtendedSituation> playedTurns = new ArrayList<>();
	private String accountName;
	
	/**
	 * The copy gets its own list, but it shares the snapshot objects with the source.
	 */
	public BackupPackage(BackupPackage other)
	{
		this.playedTurns.addAll(other.playedTurns);
		this.mode = other.mode;
		this.ranked = other.ranked;
		this.undosLeft = other.undosLeft;
		this.accountName = other.accountName;
		this.hintUsed = other.hintUsed;
	}
	
	public BackupPackage(final GameMode mode, final boolean ranked, final String accountName)
	{
		this.mode = mode;
		this.ranked = ranked;
		this.accountName = accountName;
		
		// Every new package starts with four undos.
		this.undosLeft = 4;
	}
	
	public void pushTurn(final ExtendedSituation sit)
	{
		playedTurns.add(sit);
	}
	
	public ExtendedSituation popTurn()
	{
		// Removes and returns the newest snapshot; on an empty history ArrayList throws
		// IndexOutOfBoundsException.
		return playedTurns.remove(playedTurns.size() - 1);
	}
	
	public ExtendedSituation getLastTurn()
	{
		return playedTurns.get(playedTurns.size() - 1);
	}
	
	public boolean canUndo()
	{
		// At least one snapshot must remain after an undo, so a history of one turn cannot be
		// undone.
		return playedTurns.size() > 1 && undosLeft > 0;
	}
	
	public int getNumTurns()
	{
		return playedTurns.size();
	}
	
	public String getAccountName()
	{
		return accountName;
	}
	
	public GameMode getMode()
	{
		return this.mode;
	}
	
	public boolean isRanked()
	{
		return this.ranked;
	}
	
	public int getUndosLeft()
	{
		return this.undosLeft;
	}
	
	public void spendUndo()
	{
		// Only ranked games use up undos, so an unranked game keeps all four.
		if (ranked)
		{
			undosLeft--;
		}
	}
	
	public boolean isHintUsed()
	{
		return hintUsed;
	}
	
	public void spendHint()
	{
		hintUsed = true;
	}
}
