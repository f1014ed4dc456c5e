/*
 * Plain holder for a feed's name, URL, refresh rate, timeout, item limit, category and icon path.
 */
package app.news;

public class Channel
{
	public String name;
	public String url;
	public int refreshRate;
	public int timeout;
	public int maxItems;
	public String category;
	public String iconPath;
	
	/**
	 * This form sets refresh rate, timeout and item limit to 100 and leaves category and icon path
	 * null.
	 */
	public Channel(String name, String url)
	{
		this.name = name;
		this.url = url;
		this.maxItems = 100;
		this.timeout = 100;
		this.refreshRate = 100;
	}

	public Channel(String name, String url, int refreshRate, int timeout, int maxItems, String category, String iconPath)
	{
		this.name = name;
		this.url = url;
		this.refreshRate = refreshRate;
		this.timeout = timeout;
		this.maxItems = maxItems;
		this.category = category;
		this.iconPath = iconPath;
	}
}
