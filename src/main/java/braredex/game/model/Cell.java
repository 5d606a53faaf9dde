/*
 * Stores one board square: the summed value that tokens spread onto it, the token placed on it if
 * there is one, and the line directions along which it is fortified. Board reads the sign to
 * decide whose cell it is, and it marks fortification per direction, so one cell can join quartets
 * along different lines.
 */
package braredex.game.model;

import java.io.Serializable;
import java.util.EnumSet;

public class Cell implements Serializable
{
	private byte value = 0;
	private byte numToken = 0;
	/**
	 * The cell counts as fortified once the set is non-empty; the set holds each direction at most
	 * once.
	 */
	private EnumSet<Direction> fortifiedState;
	
	private enum Direction
	{
		HORIZONTAL,
		VERTICAL,
		DIAGONAL_UP,
		DIAGONAL_DOWN;
	}
	
	public Cell()
	{
		this.fortifiedState = EnumSet.noneOf(Direction.class);
	}
	
	/**
	 * The fortification set is copied, so the new cell's directions change independently of the
	 * other cell's.
	 */
	public Cell(final Cell other)
	{
		this.value = other.value;
		this.numToken = other.numToken;
		this.fortifiedState = EnumSet.copyOf(other.fortifiedState);
	}
	
	public void setTo(final Cell other)
	{
		this.value = other.value;
		this.numToken = other.numToken;
		this.fortifiedState = EnumSet.copyOf(other.fortifiedState);
	}
	
	public void clear()
	{
		this.value = 0;
		this.numToken = 0;
		this.fortifiedState.clear();
	}
	
	/**
	 * Byte addition wraps past 127 or -128.
	 */
	public void addValue(final byte value)
	{
		this.value += value;
	}
	
	public void setNumToken(final byte numToken)
	{
		this.numToken = numToken;
	}
	
	/**
	 * Opposite steps map to the same line: (0,1) and (0,-1) are HORIZONTAL, (1,1) and (-1,-1) are
	 * DIAGONAL_UP, and (1,-1) is DIAGONAL_DOWN.
	 */
	private Direction getDirection(final int rowInc, final int colInc)
	{
		return rowInc == 0 ? Direction.HORIZONTAL : (colInc == 0 ? Direction.VERTICAL : (rowInc == colInc ? Direction.DIAGONAL_UP : Direction.DIAGONAL_DOWN));
	}
	
	public void fortify(final int rowDiff, final int colDiff)
	{
		this.fortifiedState.add(this.getDirection(rowDiff, colDiff));
	}
	
	public boolean isFortified()
	{
		return !this.fortifiedState.isEmpty();
	}
	
	public boolean isFortifiedInDir(final int rowDiff, final int colDiff)
	{
		return this.fortifiedState.contains(this.getDirection(rowDiff, colDiff));
	}
	
	public boolean isEmpty()
	{
		return this.value == 0 && this.numToken == 0;
	}
	
	public byte getNumToken()
	{
		return this.numToken;
	}
	
	public byte getValue()
	{
		return this.value;
	}
	
	/**
	 * A cell with a token reports 0 whatever its value; otherwise it reports the sign of its
	 * value.
	 */
	public int getSign()
	{
		int sign = 0;
		
		if (this.numToken == 0)
		{
			if (this.getValue() > 0)
			{
				sign = 1;
			}
			else if (this.getValue() < 0)
			{
				sign = -1;
			}		
		}
		
		return sign;
	}
	
	@Override
	public String toString()
	{
		// Positive tokens print as (n) and negative ones as {n}; tokenless cells print o or x by
		// the sign of their value, uppercase when fortified, and a dot when the value is zero.
		return numToken > 0 ? ("(" + numToken + ")") : (numToken < 0 ? ("{" + Math.abs(numToken) + "}") : (this.getValue() > 0 ? (this.isFortified() ? " O " : " o ") : (this.getValue() < 0 ? (this.isFortified() ? " X " : " x ") : " . ")));
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Compares only value and token, not fortification.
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
			final Cell other = (Cell)obj;
			
			if (this.value != other.value)
			{
				equal = false;
			}
			else
			{
				equal = this.numToken == other.numToken;
			}
		}
		
		return equal;
	}
}
