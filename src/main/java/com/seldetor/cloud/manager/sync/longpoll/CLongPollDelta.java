package com.seldetor.cloud.manager.sync.longpoll;

/**
 * Longpolldelta result object
 * 
 * 
 */
public class CLongPollDelta {
	/** Delta cursor */
	private String cursor;
	/** Indicate change or not */
	private boolean isChange;

	/**
	 * Default constructor
	 */
	public CLongPollDelta() {
		cursor = null;
		isChange = false;
	}

	/**
	 * Constructor with parameters
	 * 
	 * @param cursor
	 *            Delta cursor
	 * @param isChange
	 *            Indicate change or not
	 */
	public CLongPollDelta(String cursor, boolean isChange) {
		this.cursor = cursor;
		this.isChange = isChange;
	}

	/**
	 * Set delta cursor
	 * 
	 * @param cursor
	 *            Delta cursor
	 */
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	/**
	 * Delta cursor
	 * 
	 * @return Delta cursor
	 */
	public String getCursor() {
		return cursor;
	}

	/**
	 * Set change status
	 * 
	 * @param isChange
	 *            Indicate change or not
	 */
	public void setChange(boolean isChange) {
		this.isChange = isChange;
	}

	/**
	 * Change status
	 * 
	 * @return Change status
	 */
	public boolean isChange() {
		return isChange;
	}
}
