package com.milavik.ecomm.util;

/**
 * This class contains the basic implementation for an IRepeatSequence.
 *
 */
public class RepeatSequence implements IRepeatSequence{
	public static final String Header = "%PID%";
	/**
	 * A constant indicating that the initial value
	 * for a repeat sequence should be zero
	 */
	private static final int INITIAL_VALUE = 0;
	
	/**
	 * A constant indicating that the initial end of a repeatSequence is 999.
	 */
	private static final int INITIAL_LIMIT = 999;
	
	/**
	 * The offset value for this repeat sequence.
	 */
	private int rOffset = INITIAL_VALUE;

	/**
	 * The maximum number of repetitions to perform
	 */
	private int rLimit = INITIAL_LIMIT;

	/**
	 * The entire sequence size.
	 */
	private int rMax = rLimit;

	/**
	 * The current item in the sequence.
	 */
	private int rCurrent = INITIAL_VALUE;
	
	public RepeatSequence(){
		init(INITIAL_VALUE, INITIAL_LIMIT, INITIAL_LIMIT);
	}

	public RepeatSequence(int offset, int limit, int max){
		init(offset, limit, max);
	}
	
	/**
	 * The order matters. setOffset() checks the offset against getMax() and resets rCurrent, so
	 * max must be set first and offset last.
	 */
	private final void init(int offset, int limit, int max){
		setMax(max);
		setLimit(limit);
		setOffset(offset);
	}
	
	/**
	 * Returns the initial offset for this repeat sequence.
	 *
	 * @return	the initial offset(the default is zero).
	 */
	public int getOffset(){
		return rOffset;
	}

	/**
	 * Returns the repeat limit.
     *
	 * @return	the repeat limit for this sequence.
	 */
	public int getLimit(){
		return rLimit;
	}

	/**
	 * Gets the maximum for thie repeat sequence.
	 *
	 * @return the max for this repeat sequence.
	 */
	public int getMax(){
		return rMax;
	}

	/**
	 * Sets the offset for this repeat sequence.
	 * The offset is a starting 'zero' point for this repeat sequence.
	 *
	 * @param	offset	the offset for this sequence.
	 */
	public void setOffset(int offset){
		// An offset outside 0..max-1 becomes 0. Example: max 5 with offset 5 gives 0. If max is 0
		// or less, the offset is always 0.
		if(offset >= 0 && offset < getMax()){
			rOffset = offset;
		}else{
			rOffset = 0;
		}
		// Starts one before the offset, so the first next() lands on it. Example: offset 3 sets
		// rCurrent to 2.
		rCurrent = rOffset - 1;
	}

	/**
	 * Sets the limit for this repeat sequence.
	 *
	 * @param	limit	the plimit for this sequence(cycle).
	 */
	public void setLimit(int limit){
		// Only a negative limit falls back to 999; a limit of 0 is kept.
		if(limit < 0){
			rLimit = INITIAL_LIMIT;
		}else{
			rLimit = limit;
		}
	}
	
	/**
	 * Sets the maximum number for this repeat sequence.
	 */
	 public void setMax(int max){
		// The offset and current position are not rechecked against the new max.
		rMax = max;
	}
	
	public int getCurrentRepeatIndex(){
		return rCurrent;
	}

	/**
	 * Progresses the repeat sequence to the next item for repetition.
	 * <b>No check is made to see if there are more items!</b>
	 */	
	public void next(){
		rCurrent++;		
	}
	
	/**
	 * This method checks the current position to see if there are
	 * any more items in the sequence to process.
	 * 
	 * @return	true if there are more items to process, false otherwise.
	 *
	 * @see #isAtLimit
	 */
	 public boolean hasMore(){
		// The last index is max-1. Example: with max 5 this is true while current is 3 or less,
		// and false once next() reaches 4.
		return (getCurrentRepeatIndex() < (getMax() - 1));
	}

	/**
	 * This method checks to see if the current index has reached
	 * the limit we set, or if we have reached the end of the
	 * items to process.
	 *
	 * @return	true if we're at the limit, false otherwise.
	 */	
	 public boolean isAtLimit(){
		// The cycle ends after limit items counted from the offset. Example: offset 2 with limit 3
		// is at the limit once current reaches 4, since 4-2 >= 2. It also ends when hasMore() is
		// false.
		return((getCurrentRepeatIndex() - getOffset() >= (getLimit() - 1)) || 
					 !hasMore());
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("[rCurrent=").append(getCurrentRepeatIndex());
		sb.append(";rLimit=").append(getLimit()).append(";rOffset=");
		sb.append(getOffset()).append(";rMax=").append(getMax());
		sb.append(";isAtLimit()=").append(isAtLimit());
		sb.append(";hasMore()=").append(hasMore()).append("]");
		return sb.toString();
	}
}
