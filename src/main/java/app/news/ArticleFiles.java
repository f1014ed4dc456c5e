package app.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Files live in the app's private files directory; cached article text goes to its "txt"
 * subfolder, named by the MD5 of the article link.
 */
public class ArticleFiles
{
	public static String itemsFileName = "items.rss";
	
	//Get a File object pointing to the articles list file
	public static File getItemsFile(Context context)
	{
		return new File(context.getFilesDir(), itemsFileName);
	}
	
	//Load up to limit number of items from file
	public static ArrayList<Article> loadItems(Context context, int limit)
	{
		ArrayList<Article> items = FeedLoader.loadFromFileLimited(getItemsFile(context), limit);
		SavedArticles.markSaved(context, items);
		
		// Article.compareTo orders by date descending, so the newest item comes first.
		Collections.sort(items);
		
		return items;
	}
	
	//Save items from an ArrayList to the file
	public static int saveItems(Context context, File file, ArrayList<Article> items)
	{
		// English locale keeps day and month names parseable regardless of the device language.
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		
		// Written to a new file that then replaces the old one, so a failed write keeps the old
		// items.
		File newFile = new File(file.getPath() + ".new");
		try
		{			
			// Each article is written as five lines: 1-based number, HTML-encoded title, link,
			// date and source.
			try(Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8")))
			{
				for(int articleNo = 0; articleNo < items.size(); articleNo ++)
				{
					String line = "";
					line += (articleNo + 1) + "\n";
					line += TextUtils.htmlEncode(items.get(articleNo).title) + "\n";
					line += items.get(articleNo).link + "\n";
					line += df.format(items.get(articleNo).date) + "\n";
					line += items.get(articleNo).source + "\n";
					writer.write(line);
				}
			}
			
			if(file.exists() == true)
				file.delete();
			newFile.renameTo(file);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
			return -1;
		}
		
		return 0;
	}
	
	//Save items from an ArrayList to the file
	//If any of the items cannot be found in the file, it will be added to it
	public static int saveItemsMerged(Context context, File file, ArrayList<Article> items)
	{
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		ArrayList<Article> oldItems = FeedLoader.loadFromFile(file, "");
		// Merging is capped by the large cache size, for example 5000 items at the default setting
		// 2.
		oldItems = FeedLoader.mergeLists(oldItems, items, ArticleFiles.getCacheSizeLarge(context));
		Collections.sort(oldItems);
		
		File newFile = new File(file.getPath() + ".new");
		try
		{			
			try(Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8")))
			{
				for(int articleNo = 0; articleNo < oldItems.size(); articleNo ++)
				{
					String line = "";
					line += (articleNo + 1) + "\n";
					line += TextUtils.htmlEncode(oldItems.get(articleNo).title) + "\n";
					line += oldItems.get(articleNo).link + "\n";
					line += df.format(oldItems.get(articleNo).date) + "\n";
					line += oldItems.get(articleNo).source + "\n";
					writer.write(line);
				}
			}
			
			if(file.exists() == true)
				file.delete();
			newFile.renameTo(file);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			
			return -1;
		}
		
		return 0;
	}
	
	
	
	//Helper method for getting the cache file for an URL
	public static File getCacheFile(Context context, String url)
	{
		// This name has a ".txt" suffix and sits outside the "txt" folder, unlike the paths used
		// by readCachedText and writeCachedText.
		String fileName = AppUtils.md5(url) + ".txt";
		
		return new File(context.getFilesDir(), fileName);
	}
	
	//Get the text cached for an article
	public static String readCachedText(Context context, String url)
	{
		String fileName = AppUtils.md5(url);
		File file = new File(context.getFilesDir() + "/txt", fileName);
		
		return AppUtils.readTextFile(file);
	}
	
	//Check if an article has an updated cache
	public static boolean hasCachedText(Context context, String url)
	{
		String fileName = AppUtils.md5(url);
		
		// md5 returns null only when the MD5 algorithm is unavailable.
		if(fileName != null)
		{
			File file = new File(context.getFilesDir() + "/txt", fileName);
			
			return file.exists();
		}
		else
			return false;
	}
	
	//Return the cache size
	public static int getCacheSizeSmall(Context context)
	{
		SharedPreferences ctxSettings = context.getSharedPreferences("newsback_settings", 0);
		int value = ctxSettings.getInt("cache_size", 2);
		
		// Setting 0, 1, 2 gives 100, 200, 500 items; any other stored value gives 0.
		switch(value)
		{
			case 0:
				return 100;
			case 1:
				return 200;
			case 2:
				return 500;
		}
		
		return 0;
	}
	
	//Return the cache size
	public static int getCacheSizeLarge(Context context)
	{
		SharedPreferences ctxSettings = context.getSharedPreferences("newsback_settings", 0);
		int value = ctxSettings.getInt("cache_size", 2);
		
		// Setting 0, 1, 2 gives 100, 1000, 5000 items; any other stored value gives 0.
		switch(value)
		{
			case 0:
				return 100;
			case 1:
				return 1000;
			case 2:
				return 5000;
		}
		
		return 0;
	}
	
	//Method for writing text to cache
	public static void writeCachedText(Context context, String url, String text)
	{
		if(text == null || text.trim().equals(""))
			return;
		
		// Runs of CR and LF collapse into one newline, so blank lines are not kept.
		text = text.replaceAll("[\r\n]+","\n");
		
		String fileName = AppUtils.md5(url);
		if(fileName != null)
		{
			File file = new File(context.getFilesDir() + "/txt", fileName);
			// This creates the target path as a directory too; the delete that follows removes it
			// so a file can be opened there.
			file.mkdirs();
			
			try
			{
				if(file.exists() == true)
					file.delete();
				
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
				
				String[] lines = text.split("\n");
				
				try
				{
					for(int i = 0; i < lines.length; i ++)
					{
						//Writes each line to the file
						writer.write(lines[i]);
						//After each line it writes a newline character
						writer.newLine();
					}
				}
				//Final operations of closing the file
				finally
				{
					writer.close();
				}
				
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//Delete cache files not used by the existing items list
	public static void removeUnusedCache(Context context)
	{
		// Cache files whose name matches no link in the items file are deleted.
		ArrayList<Article> items = FeedLoader.loadFromFile(getItemsFile(context),"");
		ArrayList<String> cacheFileNames = new ArrayList<String>();
		
		for(int i = 0; i < items.size(); i ++)
		{
			cacheFileNames.add(AppUtils.md5(items.get(i).link));
		}
		
		ArrayList<String> existingCacheFiles = listCachedFiles(context);
		for(int i = 0; i < existingCacheFiles.size(); i ++)
		{
			if(cacheFileNames.contains(existingCacheFiles.get(i)) == false)
			{
				File f = new File(context.getFilesDir() + "/txt", existingCacheFiles.get(i));
				f.delete();
			}
		}
	}
	
	//List all the cached files
	public static ArrayList<String> listCachedFiles(Context context)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		File folder = new File(context.getFilesDir() + "/txt");
		File[] files = folder.listFiles();
		
		if(files == null)
			return list;
		
		for(int i = 0; i < files.length; i ++)
		{
			if(files[i].isFile())
				list.add(files[i].getName());
		}
		
		return list;
	}
}
