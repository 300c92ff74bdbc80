/*
 * Shared constants: a date-time pattern, millisecond durations that the timers use to pick tick
 * intervals, and a button vibration length.
 */
package com.dorvario.esptotcore.system;

public class Constants
{
    // TIMDATE
    public static final String TIMEDATE_FORMAT    = "yyyy-MM-dd HH:mm:ss";
	
	// Timers
	public static final int ONE_SECOND                 = 1000;                  // 1 second
	public static final int THREE_SECONDS              = 3000;                  // 3 seconds
	public static final int TEN_SECONDS                = 10000;                 // 10 seconds
	public static final int ONE_MINUTE                 = 60000;                 // 60 seconds
	public static final int FIVE_MINUTE                = 5 * ONE_MINUTE;        // 5 minutes
	public static final int TEN_MINUTES                = 10 * ONE_MINUTE;       // 10 minutes
	/**
	 * 60 * ONE_MINUTE is computed in int as 3,600,000 and then widened to long. The larger spans
	 * are long because a year, 365 * 86,400,000 = 31,536,000,000, exceeds the int maximum.
	 */
	public static final long ONE_HOUR                  = 60 * ONE_MINUTE;       // 1 hour
    public static final long ONE_DAY                   = 24 * ONE_HOUR;         // 1 day
    public static final long ONE_WEEK                  = ONE_DAY * 7;           // 1 Week
    public static final long ONE_YEAR                  = ONE_DAY * 365;         // 1 Year
	// Timers for actions on screen
    public static final int VIBRATION_BUTTON           = 50;
}
