package app.news;

//Class that stores the properties of a history entry
public class HistoryEntry
{
	public int type;
	public String value;
	public int index;
	
	/**
	 * Value stays null and index 0 with this constructor, unlike the two-argument form, which sets
	 * index to -1.
	 */
	public HistoryEntry(int type)
	{
		this.type = type;
	}
	
	public HistoryEntry(int type, String value)
	{
		this.type = type;
		this.value = value;
		this.index = -1;
	}
	
	public HistoryEntry(int type, String value, int index)
	{
		this.type = type;
		this.value = value;
		this.index = index;
	}
}
