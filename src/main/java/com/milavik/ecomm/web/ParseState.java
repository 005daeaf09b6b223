/*
 * Holds the state of one nested parse block: its kind (ST_IF or ST_REPEAT), a data string, and
 * flags for skipping lines and for a met condition. Both flags start false and the data starts
 * null.
 */
package com.milavik.ecomm.web;

class ParseState {
  public static final int ST_IF = 0;
  public static final int ST_REPEAT = 1;
	
	private int state;
	private boolean skipLines;
	private boolean conditionMet;
	private String stateData;

	public ParseState(int initState) {
		state = initState;
		skipLines = false;
		conditionMet = false;
	}

	public int getState() {
		return state;
	}	

	public String getStateData() {
		return stateData;
	}	

	public boolean conditionHasBeenMet() {
		return conditionMet;
	}	

	public boolean skippingLines() {
		return skipLines;
	}	

	public void setStateData(String data) {
		this.stateData = data;
	}	

	public void setConditionMet(boolean b) {
		conditionMet = b;
	}	

	public void setSkipLines(boolean b) {
		this.skipLines = b;
	}	
}
