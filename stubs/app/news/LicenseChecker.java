// Stand-in for the licence service, which can't be had here: it always refuses.
package app.news;

public class LicenseChecker
{
	//The licence status: this stand-in never grants one
	public static String fetchStatus()
	{
		return "NONE";
	}
}
