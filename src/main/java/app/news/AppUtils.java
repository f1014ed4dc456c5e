/*
 * Static helpers used across the app: reading a text file whole, hashing a URL to a fixed-length
 * hex name, pulling the host out of a URL, adding query parameters, flipping http and https,
 * posting share data to a server, and turning two dates into a short "time ago" label. Each method
 * stands alone and keeps no state. All but toHttps catch their own exceptions and return a
 * fallback value (an empty string, the input, null or false) instead of throwing.
 */
package app.news;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AppUtils
{
	public static String readTextFile(File f)
	{
		try (InputStream i = new FileInputStream(f);
			BufferedReader reader = new BufferedReader(new InputStreamReader(i)))
		{
			StringBuilder builder = new StringBuilder();
			String line;
			boolean foundEnd = false;
			
			while(foundEnd == false)
			{
				line = reader.readLine();
				// The loop ends on the first null from readLine. Every other line gets "\n"
				// appended, so any line ending in the file becomes "\n" and a non-empty result
				// always ends with one.
				foundEnd = line == null;
				
				if(line != null)
					builder.append(line + "\n");
			}

			return builder.toString();
		}
		catch(IOException e)
		{
			// A missing or unreadable file gives an empty string rather than an error.
			return "";
		}
	}
	
	//Method for getting MD5 of url
	public static String md5(String url) 
	{ 
		MessageDigest digest = null;
		
		try
		{
			digest = java.security.MessageDigest.getInstance("MD5"); 
			digest.update(url.getBytes(),0,url.length()); 
			// BigInteger drops leading zero digits, so the loop pads the result back to 32 hex
			// characters. A digest whose first byte is 0x0f prints 31 characters before padding.
			String result = new BigInteger(1,digest.digest()).toString(16);
			while(result.length() < 32)
				result = "0" + result;
			return result;
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	//Method for getting the domain name of an url
	public static String extractDomain(String url)
	{
		try
		{
			URI uri = new URI(url);
			String domain = uri.getHost();
			return domain.startsWith("www.") ? domain.substring(4) : domain;
		}
		catch(Exception e)
		{
			return "";
		}
	}
	
	public static String appendQuery(String url, String query)
	{
		try
		{
			URI oldUri = new URI(url);
			String oldQuery = oldUri.getQuery();
			String newQuery;
			if(oldQuery != null)
				newQuery = oldQuery + "&" + query;
			else
				newQuery = query;
			
			URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), newQuery, oldUri.getFragment());
			
			return newUri.toString();
		}
		catch(URISyntaxException e)
		{
			e.printStackTrace();
			// A URL that cannot be parsed is returned unchanged.
			return url;
		}
	}
	
	//Method for sending the share request
	public static boolean sendShareRequest(Map<String, String> map)
	{
		HttpURLConnection connection = null;
		
		try
		{
			//The url we send the POST data to
			URL url = new URL("http://www.newsshare.example/newsback/share_rss.php");
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			
			//The data string that will be sent
			String urlParameters = "";

			// Each entry is removed from the passed map as it is read, so the caller's map is
			// empty once the loop ends.
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry<String, String> pair = it.next();
				// Values are form-encoded as UTF-8 and keys are written as given. Every pair, the
				// last one included, ends with "&".
				urlParameters += pair.getKey() + "=" + URLEncoder.encode(pair.getValue().toString(), "UTF-8") + "&";
				it.remove();
			}
			
			// Send request
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			
			// Get Response	
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			String line = null;
			
			while((line = rd.readLine()) != null)
			{
				response.append(line);
			}
			
			rd.close();
			
			//Response received, check for keywords
			String respText = response.toString();
			
			// Only a response body containing "SUCCESS" counts as success. A failed connection or
			// an HTTP error status throws and ends in false.
			return respText.contains("SUCCESS");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	//Swap the scheme of an url between http and https
	public static String toHttps(String url)
	{
		if(url == null)
			return null;
		else if(url.startsWith("https"))
			return url.replaceFirst("https","http");
		else if(url.startsWith("http"))
			return url.replaceFirst("http", "https");
		else
			return url;
	}
	
	//Method for creating a string of the following type: x hours ago
	public static String formatRelativeTime(Context context, Date past, Date present)
	{
		try
		{
			// A past date later than present gives the "now" text, so the elapsed time below is
			// never negative.
			if(present.compareTo(past) < 0)
				return TimeStrings.nowText;
			
			long elapsed = present.getTime() - past.getTime();
			// Days are counted whole and truncated: 47 hours gives 1 and 49 hours gives 2.
			int days = (int) (elapsed / (24 * 60 * 60 * 1000));
			int hours;
			int minutes;
			
			// More than five days shows the locale's short date format. Two to five days show a
			// count, exactly one day shows "yesterday", and anything shorter falls through to
			// hours and minutes.
			if(days > 5)
			{
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
				return df.format(past);
			}
			else if(days > 1)
			{
				return Integer.toString(days) + " " + TimeStrings.daysText + " " + TimeStrings.agoText;
			}
			else if(days == 1)
			{
				return TimeStrings.yesterdayText;
			}
			else
			{
				// In this branch days is 0, so remaining starts equal to elapsed. For example, 2 h
				// 5 min is 7,500,000 ms, which gives hours 2 and minutes 5 and returns "2 hours 5
				// minutes ago" in the TimeStrings wording.
				long remaining = elapsed - (days * 24 * 60 * 60 * 1000);
				hours = (int) (remaining / (60 * 60 * 1000));
				
				remaining = remaining - (hours * 60 * 60 * 1000);
				minutes = (int) (remaining / (60 * 1000));
				
				if(hours < 0)
					hours += 24;
				if(minutes < 0)
				{
					float displacement = (float)minutes/60;
					
					minutes = 60 + minutes;
					hours = (int) (hours + displacement);
				}
				
				String daysText = "";
				String minutesText = "";
				String hoursText = "";
				
				if(days == 0)
					daysText = "";
				else if(days == 1)
					daysText = Integer.toString(days) + TimeStrings.dayText;
				else
					daysText = Integer.toString(days) + TimeStrings.daysText;
				
				// With no days and no hours the hour part stays empty, so 45 minutes reads as "45
				// minutes ago" after the trim below.
				if(hours == 0)
				{
					if(days == 0)
						hoursText = "";
					else
						hoursText = Integer.toString(hours) + " " + TimeStrings.hourText;
				}
				else if(hours == 1)
					hoursText = Integer.toString(hours) + " " + TimeStrings.hourText;
				else
					hoursText = Integer.toString(hours) + " " + TimeStrings.hoursText;
				
				// Counts of 0 and 1 both take the singular minute word.
				if(minutes > 1)
					minutesText = Integer.toString(minutes) + " " + TimeStrings.minutesText;
				else
					minutesText = Integer.toString(minutes) + " " + TimeStrings.minuteText;
				// trim removes the spaces left around an empty day or hour part.
				String combinedText = daysText + " " + hoursText + " " + minutesText;
				combinedText = combinedText.trim();
				
				return combinedText + " " + TimeStrings.agoText;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

}
