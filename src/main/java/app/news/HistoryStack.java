package app.news;

import java.util.ArrayList;

//Class that manages the history entries
public class HistoryStack
{
	//All the history items are stored in this ArrayList
	public static ArrayList<HistoryEntry> items = new ArrayList<HistoryEntry>();
	
	//Check if the stack is empty or has only one entry
	public static boolean isEmptyOrSingle()
	{
		// A single entry counts as empty because pop() on it returns null, leaving nothing to go
		// back to.
		if(items.isEmpty() == true || items.size() == 1)
			return true;
		else
			return false;
	}
	
	//Add an entry to the history stack
	public static void push(HistoryEntry entry)
	{
		HistoryEntry top;
		
		// Types 0 and 3 to 8 are deduplicated by type alone, type 1 by type and value, type 2 by
		// type, value and index; any other type is never stored.
		switch(entry.type)
		{
			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				top = peek();
				if(top == null || top.type != entry.type)
					items.add(entry);
				else
					return;
				break;
				
			case 1:
				//An entry with the same type and value as the top entry will not be pushed
				top = peek();
				// Value is compared with equals, so the pushed entry must carry a non-null value
				// when the top has the same type.
				if(top == null || (top.type != entry.type || top.value.equals(entry.value) == false))
					items.add(entry);
				else
					return;
				break;

			case 2:
				top = peek();
				// Two type 2 entries with the same value but different index are both kept.
				if(top == null || (top.type != entry.type || top.value.equals(entry.value) == false || top.index != entry.index))
					items.add(entry);
				else
					return;
				break;
				
			default:
				return;
		}
	}
	
	//Remove the last entry of the history stack and get the one before it
	//It returns null if empty or if it removes the only remaining item
	public static HistoryEntry pop()
	{
		//Stack is empty
		if(items.size() == 0)
		{
			return null;
		}
		//Stack has only one item, it is removed and nothing is returned
		else if(items.size() == 1)
		{
			items.remove(0);
			return null;
		}
		//Stack has 2 or more entries, the last item is removed
		else
		{
			// The returned entry stays on the stack and becomes the new top, so pop acts as "go
			// back" rather than a plain removal.
			items.remove(items.size() - 1);
			return items.get(items.size() - 1);
		}
	}
	
	//Remove the current entry when it repeats the one below it, so Back always leads to another view
	public static void removeCurrent()
	{
		if(items.size() < 2)
			return;
		
		HistoryEntry top = items.get(items.size() - 1);
		HistoryEntry below = items.get(items.size() - 2);
		
		if(top.type == below.type && top.index == below.index && (top.value == null ? below.value == null : top.value.equals(below.value)))
			items.remove(items.size() - 1);
	}
	
	//Get the last entry of the history stack
	public static HistoryEntry peek()
	{
		if(items.size() == 0)
			return null;
		
		return items.get(items.size() - 1);
	}
	
	//Returns the number of entries in the stack
	public static int size()
	{
		return items.size();
	}
}
