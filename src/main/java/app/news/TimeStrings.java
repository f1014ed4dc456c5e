/*
 * Keeps localized words for relative time labels in static fields shared by all callers.
 */
package app.news;

import android.content.Context;

import com.talvaro.nrfb.newsback.R;

public class TimeStrings
{
	//all the text[Strings] needed when getting relative date
	public static String dayText;
	public static String daysText;
	public static String hourText;
	public static String hoursText;
	public static String minutesText;
	public static String minuteText;
	public static String agoText;
	public static String savedText;
	public static String nowText;
	public static String yesterdayText;
	
	/**
	 * Fills every field from string resources; until it runs each field is null, and calling it
	 * again overwrites them with the given context's strings.
	 */
	public static void loadStrings(Context ctx)
	{
		dayText = ctx.getString(R.string.text_day);
		daysText = ctx.getString(R.string.text_days);
		hourText = ctx.getString(R.string.text_hour);
		hoursText = ctx.getString(R.string.text_hours);
		minuteText = ctx.getString(R.string.text_minute);
		minutesText = ctx.getString(R.string.text_minutes);
		agoText = ctx.getString(R.string.text_ago);
		savedText = ctx.getString(R.string.text_saved);
		nowText = ctx.getString(R.string.text_now);
		yesterdayText = ctx.getString(R.string.text_yesterday);
	}
}
