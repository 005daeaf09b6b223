package com.milavik.ecomm.util;

/**
 * The IRepeatSequence interface defines a type of iterator
 * that keeps track of the number of times something has been processed.
 * Once it has been advanced to the end(getMax() reached) it returns
 * false from the hasMore() method; once it has reached the end of the
 * 'repeat cycle'(getLimit() reached) it returns true from isAtLimit().
 *
 */
public interface IRepeatSequence{

	/**
	 * Returns the repeat offset value.
	 *
	 * @return the repeat offset value.
	 */
	public int getOffset();
	
	/**
	 * Returns the repeat limit.
	 *
	 * @return	the repeat limit.
	 */
	public int getLimit();

	/**
	 * Returns the maxinum value for the repeat sequence.
	 *
	 * @return the maximum value for the repeat sequence.
	 */
	public int getMax();

	/**
	 * Sets the numeric value that should be used as a starting
	 * point.
	 *
	 * @param offset   The offset value to use.
	 */
	public void setOffset(int offset);

	/**
	 * Sets the maximum repeat value that you want this repeat sequence 
	 * to reach on each 'repeat cycle'.
	 * This could be set for instance to '2' if you want the cycle to
	 * only be allowed to reach '2'.
	 *
	 * @param limit the limit to set for this 'repeat cycle'.
	 */
	public void setLimit(int limit);
	
	/**
	 * Sets the maximum for the entire repeat sequence.
	 *
	 * @param	max	the maximum for the repeat cycle.
	 */
	public void setMax(int max);
	
	/**
	 * Returns the current position; next() adds one to it. In RepeatSequence it starts at offset
	 * minus one, so next() must be called before the first item is used. hasMore() and isAtLimit()
	 * both compare against this value.
	 */
	public int getCurrentRepeatIndex();

	/**
	 * Moves the cycle to the next position.
	 */
	public void next();
	
	/**
	 * Determines if there are still more items to process.
	 *
	 * @return	false if we're at the end of the sequence, true otherwise.
	 */
	public boolean hasMore();

	/**
	 * This method checks to see if the current index has reached
	 * the limit we set, or if we have reached the end of the
	 * items to process.
	 *
	 * @return	true if we're at the limit, false otherwise.
	 */	
	public boolean isAtLimit();

	/**
	 * This returns a formatted text string that contains the repeat 
	 * sequence info.
	 *
	 * @return the formatted string describing this object. 
	 */
	public String toString();
}
