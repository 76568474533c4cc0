/*
 * Static helpers that read the current time and convert whole time units to milliseconds using
 * long arithmetic.
 */
package com.hg.livewf.companionApp;

import java.util.Date;

public class TimeConverter {
	
	public static Date now;
	
	public static long now()
	{
		// Also stores the Date in the static field now, which every caller shares.
		now = new Date();
		return now.getTime();
	}
	
	public static Date MillisecondsToDate(long ms)
	{
		return new Date(ms);
	}
	
	public static long SecondsToMilliseconds(long sec)
	{
		return sec * 1000l;
	}
	
	public static long MinutesToMilliseconds(long min)
	{
		return min * 60l * 1000l;
	}
	
	public static long HoursToMilliseconds(long hours)
	{
		return hours * 60l * 60l * 1000l;
	}
	
	public static long DaysToMilliseconds(long days)
	{
		// Assumes 24-hour days, e.g. 2 days gives 172,800,000 ms.
		return days * 24l * 60l * 60l * 1000l;
	}
	
	public static long WeeksToMilliseconds(long weeks)
	{
		return weeks * 7l * 24l * 60l * 60l * 1000l;
	}
	
}
