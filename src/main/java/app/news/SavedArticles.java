package app.news;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class SavedArticles
{
	//The name of the array file
	public static String SAVED_FILE_NAME = "saved.lst";

	public static File getSavedFile(Context context)
	{
		return new File(context.getFilesDir(), SAVED_FILE_NAME);
	}
	
	//Get a list of the saved articles
	public static ArrayList<Article> loadSaved(Context context)
	{
		return FeedLoader.loadFromFile(getSavedFile(context), "");
	}
	
	//Empty the saved articles list
	public static void clearSaved(Context context)
	{
		// Writing an empty list leaves an empty file rather than deleting it.
		ArticleFiles.saveItems(context, getSavedFile(context), new ArrayList<Article>());
	}
	
	//Mark the items that are in the saved articles list
	public static void markSaved(Context context, ArrayList<Article> items)
	{
		ArrayList<Article> savedItems = SavedArticles.loadSaved(context);
		ArrayList<String> savedLinks = new ArrayList<String>();

		for(int i = 0; i < savedItems.size(); i ++)
			savedLinks.add(savedItems.get(i).link);
		
		for(int i = 0; i < items.size(); i ++)
			items.get(i).saved = savedLinks.contains(items.get(i).link);
	}
	
	//Remove an item from the saved articles list
	public static void removeSaved(Context context, Article item)
	{
		int articleIndex = -1;
		ArrayList<Article> items = loadSaved(context);
		
		for(int i = 0; i < items.size(); i ++)
		{
			if(item.link.equals(items.get(i).link))
				articleIndex = i;
		}
		
		// When the link appears more than once, only the last match is removed.
		if(articleIndex != -1)
		{
			items.remove(articleIndex);
			ArticleFiles.saveItems(context, getSavedFile(context), items);
		}
	}
	
	//Add an item to the saved articles list
	public static void addSaved(Context context, Article item)
	{
		ArrayList<Article> items = loadSaved(context);
		items.add(item);
		
		// Duplicates are removed before the merge, and the merge then adds any articles already in
		// the file.
		FeedLoader.removeDuplicates(items);
		ArticleFiles.saveItemsMerged(context, getSavedFile(context), items);
	}
}
