/*
 * Builds sorted lists of Article objects from two sources. One is a feed fetched over HTTP and
 * parsed with Rome. The other is a plain-text article file, read either filtered by source feed or
 * capped by a record count. Two helpers combine lists and drop duplicates through a HashSet, so
 * equality and order come from Article's own equals, hashCode and compareTo. Each loader catches
 * failures around its reading, prints them and returns whatever it had collected.
 */
package app.news;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FeedLoader
{
	//returns and empty list of articles again and again - always a new instance
	public static ArrayList<Article> emptyList()
	{
		return new ArrayList<Article>();
	}
	
	//retrieves an RSS feed
	public static ArrayList<Article> fetchFeed(String feedUrl)
	{
		ArrayList<Article> feed = new ArrayList<Article>();

		SyndFeedInput input = new SyndFeedInput();
		try
		{
			// ignoreContentType lets Jsoup return RSS or Atom bodies instead of rejecting non-HTML
			// types; the raw bytes go to XmlReader so the character encoding is taken from the XML
			// itself.
			Connection.Response response = Jsoup.connect(feedUrl)
				.ignoreContentType(true)
				.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
				.referrer("http://www.google.com")
				.execute();
				
			SyndFeed news = input.build(new XmlReader(new ByteArrayInputStream(response.bodyAsBytes())));
			
			
			// Entries lacking a title or link are skipped; a missing description becomes an empty
			// string, and the published date may stay null.
			for (int i=0; i < news.getEntries().size(); i++)
			{
				String title = news.getEntries().get(i).getTitle();
				String url = news.getEntries().get(i).getLink();
				Date rssDate = news.getEntries().get(i).getPublishedDate();
				String description = "";
				if (news.getEntries().get(i).getDescription()!=null) description = news.getEntries().get(i).getDescription().getValue();
				
				if (title==null || url==null) continue;
				
				Article si = new Article(title, description, "", url, rssDate, feedUrl);
				feed.add(si);
			}
		}
		catch(Exception ex)
		{
			// A failure during fetch or parse, even an Error, leaves the list with the entries
			// added so far, often none.
			ex.printStackTrace();
		}
		catch (Error ex)
		{
			ex.printStackTrace();
		}
		Collections.sort(feed);
		return feed;
	}

	//loads a feed from the disk file
	//if the category is empty, all articles are loaded
	public static ArrayList<Article> loadFromFile(File articlesFile, String category)
	{
		// The English locale keeps day and month names parseable whatever the device language; a
		// new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); 
		ArrayList<Article> feed = new ArrayList<Article>();
		
		if (!articlesFile.exists()) return feed;
		try (InputStream instream = new FileInputStream(articlesFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(instream)))
		{
			String line;
			// The loop ends only at a break or an exception. Each record is five lines: an ignored
			// leading line, then title, url, date and source feed.
			while (true)
			{
				line = br.readLine();
				if (line==null) break;
				String title = br.readLine();
				if (title==null) break;
				String url = br.readLine();
				if (url==null) break;
				String sdate = br.readLine();
				if (sdate==null) break;
				// A date that fails to parse throws and ends the whole load; records read before
				// it are still sorted and returned.
				Date date = df.parse(sdate);
				String sf = br.readLine();
				if (sf==null) break;
				// Skipping happens only after all five lines are read, so the reader stays aligned
				// on record boundaries; category "world" keeps only records whose fifth line is
				// exactly "world".
				if (!sf.equals(category) && !category.equals("")) continue;
				
				Article a = new Article(title, "", "", url, date, sf);
				feed.add(a);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		Collections.sort(feed);
		return feed;
	}
	
	//loads base feed for the application
	public static ArrayList<Article> loadFromFileLimited(File articlesFile, int limit)
	{
		DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); 
		ArrayList<Article> feed = new ArrayList<Article>();
		
		if (!articlesFile.exists()) return feed;
		try (InputStream instream = new FileInputStream(articlesFile);
			BufferedReader br = new BufferedReader(new InputStreamReader(instream)))
		{
			String line;
			int i=0;
			while (true)
			{
				// The limit counts records read before duplicates are removed, so the result can
				// be shorter: limit 3 with two equal records among the first three yields 2.
				if (i>=limit) break;
				line = br.readLine();
				if (line==null) break;
				String title = br.readLine();
				if (title==null) break;
				String url = br.readLine();
				if (url==null) break;
				String sdate = br.readLine();
				if (sdate==null) break;
				Date date = df.parse(sdate);
				String sf = br.readLine();
				if (sf==null) break;
				
				Article a = new Article(title, "", "", url, date, sf);
				feed.add(a);
				i++;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		ArrayList<Article> unique = removeDuplicates(feed);
		Collections.sort(unique);
		return unique;
	}
	
	public static ArrayList<Article> mergeLists(ArrayList<Article> l1, ArrayList<Article> l2, int limit)
	{
		// With one list null, the other is sorted in place and returned as is, without the limit
		// applied.
		if (l1==null)
		{
			Collections.sort(l2);
			return l2;
		}
		if (l2==null)
		{
			Collections.sort(l1);
			return l1;
		}

		// l2 is appended into l1, so the caller's l1 changes; 3 and 4 articles with one duplicate
		// give 6 unique, sorted, and limit 5 returns the first 5.
		l1.addAll(l2);
		Article.setKindAll(l1, 0);
		ArrayList<Article> unique = new ArrayList<Article>(new HashSet<Article>(l1));
		Collections.sort(unique);
		
		if (unique.size()<=limit) return new ArrayList<Article>(unique);
		else return new ArrayList<Article>(unique.subList(0, limit));
	}
	
	public static ArrayList<Article> removeDuplicates(ArrayList<Article> list)
	{
		Article.setKindAll(list, 0);
		ArrayList<Article> unique = new ArrayList<Article>(new HashSet<Article>(list));
		return unique;
	}
}
