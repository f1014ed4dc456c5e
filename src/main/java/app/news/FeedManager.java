package app.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvaro.nrfb.newsback.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Holds the shared newspaper list and persists each feed's order under its key in the
 * "newsback_order" preferences.
 */
public class FeedManager
{
	//The list of bundled newspapers located in the app's Assets' folder
	public static ArrayList<Newspaper> bundledFeeds;
	
	//Unified list from bundledFeeds and the cached newspapers
	public static ArrayList<Newspaper> feeds;
	
	public static int selectedIndex;
	
	//Refresh the lists and get the number of items in the list
	public static int reload(Context context, boolean includeNewspapers)
	{
		if(includeNewspapers)
			bundledFeeds = loadBundledFeeds(context);
		else
			bundledFeeds = new ArrayList<Newspaper>();
		
		//Load cached newspapers
		ArrayList<Newspaper> cachedFeeds = loadCachedFeeds(context);
		
		//Reload newspapers into newspapers list
		feeds = new ArrayList<Newspaper>();
		feeds.addAll(bundledFeeds);
		feeds.addAll(cachedFeeds);
		
		//Load the labels in the items
		initAll(feeds);
		
		//Update the status of every feed from the subscription store
		applyFeedStates(context);
		
		SharedPreferences settingsIndex = context.getSharedPreferences("newsback_order", 0);
		for(int i = 0; i < feeds.size(); i ++)
		{
			int storedOrder = settingsIndex.getInt(feeds.get(i).label, 0);
			feeds.get(i).setOrder(storedOrder);
		}
		
		// Removes duplicates by Newspaper equality, but the HashSet also discards the order, so
		// sortFeeds must follow.
		HashSet<Newspaper> h = new HashSet<Newspaper>(feeds);
		feeds = new ArrayList<Newspaper>(h);
		
		//Sort the combined feed list (the xml-s combined with the cached feed files)
		sortFeeds();
		// Renumbers the order values from 0 and writes them back, so the stored order is rewritten
		// on every reload.
		moveToTop(context, 0);
		
		return feeds.size();
	}
	
	//Update the newspapers feeds
	public static int refresh(Context context, boolean includeNewspapers)
	{
		if(feeds == null)
			return 0;
		
		ArrayList<Newspaper> tempList = new ArrayList<Newspaper>();
		// reload replaces feeds, so the null check above only requires an earlier load.
		reload(context, includeNewspapers);
		
		for(Newspaper newspaper : feeds)
		{
			//Recover the newspaper status from the subscriptions file
			SubscriptionStore.updateNewspaperStatus(context, newspaper);
			
			//Create a new list without the bundled newspapers
			if(newspaper.sourceType != 0)
			{
				tempList.add(newspaper);
			}
		}
		
		//Replace the list with the filtered one
		feeds = tempList;
		
		//Update labels
		initAll(feeds);
		
		SharedPreferences settingsIndex = context.getSharedPreferences("newsback_order", 0);
		for(int i = 0; i < feeds.size(); i ++)
		{
			int storedOrder = settingsIndex.getInt(feeds.get(i).label, 0);
			feeds.get(i).setOrder(storedOrder);
		}
		
		HashSet<Newspaper> h = new HashSet<Newspaper>(feeds);
		feeds = new ArrayList<Newspaper>(h);
		
		//Sort the list and move the first newspaper to the top
		sortFeeds();
		moveToTop(context, 0);
		
		return feeds.size();
	}
	
	//Update the status of every feed from the subscription store
	public static void applyFeedStates(Context context)
	{
		if(feeds == null)
			return;
		
		for(Newspaper n: feeds)
		{
			SubscriptionStore.updateNewspaperStatus(context, n);
		}
	}
	
	//Load newspaper XMLs from bundled assets
	public static ArrayList<Newspaper> loadBundledFeeds(Context context)
	{
		ArrayList<Newspaper> papers = new ArrayList<Newspaper>();
		
		try
		{
			for(String name : context.getAssets().list(""))
			{
				if(name.endsWith(".xml") == true)
				{					
					Newspaper n = new Newspaper(context.getAssets().open(name));
					
					if(n.isValid())
					{
						n.setSourceType(0);
						papers.add(n);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return papers;
	}
	
	//Read XML documents of newspapers from OPML private file storage
	public static ArrayList<Newspaper> loadCachedFeeds(Context context)
	{
		ArrayList<Newspaper> papers = new ArrayList<Newspaper>();
		
		int maxRetries = ((Application)context.getApplicationContext()).maxRetries;
		
		//Don't load cached files when the setting is zero
		if(maxRetries == 0)
			return papers;
		
		try
		{
			File f = OpmlStore.getOpmlFolder(context);
			
			File[] filenames = f.listFiles();
			
			if(filenames == null)
			{
				return papers;
			}
			
			for(File filename : filenames)
			{
				try
				{
					// One unreadable file is skipped without stopping the rest.
					be.ceau.opml.entity.Opml document = OpmlStore.readDocument(filename);
					
					if(document == null)
						continue;
					
					Newspaper n = new Newspaper(document, filename.getAbsolutePath());
					
					papers.add(n);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return papers;
	}
	
	//Load labels for all items in the list
	public static void initAll(ArrayList<Newspaper> papers)
	{
		//Fill labels
		if(papers == null)
			return;
		
		for(int i = 0; i < papers.size(); i ++)
		{
			papers.get(i).updateLabel();
		}
	}
	
	//Sort the feed list
	public static void sortFeeds()
	{
		if(feeds != null)
			Collections.sort(feeds);
	}
	
	//Brings a feed to the top
	public static void moveToTop(Context context, int index)
	{
		if(feeds == null || feeds.size() == 0)
			return;
		
		int count = 0;
		for(int i = 0; i < feeds.size(); i ++)
		{
			if(i == index)
			{
				feeds.get(i).setOrder(0);
			}
			else
			{
				count ++;
				feeds.get(i).setOrder(count);
			}
		}
		
		// Precondition: index must be within 0 and size - 1, or get throws.
		Newspaper element = feeds.get(index);
		feeds.remove(index);
		feeds.add(0, element);
		
		saveFeedOrder(context);
	}
	
	//Stores the order of a feed
	public static void saveFeedPosition(Context context, Newspaper n, int order)
	{
		if(n == null)
			return;
		
		SharedPreferences settingsIndex = context.getSharedPreferences("newsback_order", 0);
		SharedPreferences.Editor edit = settingsIndex.edit();
		edit.putInt(n.label, order);
		edit.commit();
	}
	
	
	//Save the indices of the feeds to the preferences
	public static void saveFeedIndices(Context context)
	{
		if(feeds == null)
			return;
		
		SharedPreferences settingsIndex = context.getSharedPreferences("newsback_order", 0);
		SharedPreferences.Editor edit = settingsIndex.edit();
		
		for(int i = 0; i < feeds.size(); i ++)
		{
			edit.putInt(feeds.get(i).label, i);
		}
		
		edit.commit();
	}
	
	//Save the order values of the feeds to the preferences
	public static void saveFeedOrder(Context context)
	{
		if(feeds == null)
			return;
		
		SharedPreferences settingsIndex = context.getSharedPreferences("newsback_order", 0);
		SharedPreferences.Editor edit = settingsIndex.edit();
		
		for(int i = 0; i < feeds.size(); i ++)
		{
			edit.putInt(feeds.get(i).label, feeds.get(i).order);
		}
		
		edit.commit();
	}
	
	//Remove links to newspapers that have been subscribed but are no more available
	public static void removeUnusedLinks(Context context)
	{
		if(feeds == null)
			return;
		
		ArrayList<String> existingUrls = new ArrayList<String>();
		ArrayList<String> usedUrls = new ArrayList<String>();
		ArrayList<String> keptUrls = new ArrayList<String>();
		
		existingUrls = SubscriptionStore.readList(context);
		
		//Get the urls used by the currently existing newspapers
		for(Newspaper n : feeds)
		{
			for(Topic t : n.topics)
			{
				usedUrls.add(t.id);
			}
		}
		
		//Keep only the stored urls that are still used
		for(String s : existingUrls)
		{
			if(usedUrls.contains(s))
			{
				keptUrls.add(s);
			}
		}
		
		//Write back the filtered list
		SubscriptionStore.writeList(context, keptUrls);
	}
}
