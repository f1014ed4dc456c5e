/*
 * A single feed entry whose text fields are HTML-unescaped and trimmed, whose date is never later
 * than its construction time, and whose saved flag is set by other code. Sorting puts newer
 * articles first. Equality and hashing follow the link, plus the source for kind 1.
 */
package app.news;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class Article implements Comparable<Article> 
{
    public String title; 
    public String summary;
    public String author;
    public String link; 
    public Date date;
	public String source;
	public int kind;
	public boolean saved = false;

    public Article(String title, String summary, String author, String link, Date date, String source)  
    {
    	// Every article starts as kind 1; setKindAll changes the kind for a whole list.
    	this.kind = 1;
		this.title = StringEscapeUtils.unescapeHtml4(title).trim();
		this.summary = StringEscapeUtils.unescapeHtml4(summary).trim();
		this.author = StringEscapeUtils.unescapeHtml4(author).trim();
        this.link = link.trim();
        
    	if(date != null)
    	{
    		Date now = Calendar.getInstance().getTime();
    		
    		// A future date is clamped to now.
    		if(now.compareTo(date) < 0)
    			this.date = now;
    		else
        		this.date = date;
    	}
    	else
    		this.date = Calendar.getInstance().getTime();
		
    	this.source = source;
    	
    	//Without an author, shorten the summary to its first 30 words
    	if(author.equals(""))
    	{
			String[] words = this.summary.split(" ");
			
			// For example, a 45-word summary keeps words 0 to 29 and gains " ...".
			if(words.length > 30)
			{
				String newSummary = words[0];
				
				for(int i = 1; i < 30; i ++)
				{
					newSummary += " " + words[i];
				}
				
				newSummary = newSummary + " ...";
				this.summary = newSummary;
			}
    	}
    }
    
    @Override 
    public int compareTo(Article a)
    {
        // The arguments are reversed, so Collections.sort orders the newest article first.
        return a.date.compareTo(date);
    }
    
    @Override
    public boolean equals(Object obj) 
    {
    	if(this == obj)
    		return true;
    	
		if(obj == null)
		    return false;
		
    	if (Article.class != obj.getClass())
			return false;
		
		Article other = (Article) obj;
		
    	if(link == null && other.link != null)
    		return false;
    	if(kind == 1 && source == null && other.source != null)
    		return false;
    	if(link.equals(other.link) == false)
    		return false;
    	// For kind 1 the source must match as well as the link; other kinds compare links only.
    	if(kind == 1 && source.equals(other.source) == false)
    		return false;
   
    	return true;
    }
    
    @Override
    public int hashCode() 
    {
    	int hash = 31;
    	
    	// The source is mixed in only for kind 1, matching the fields that equals compares.
    	if(kind == 1)
    	{
    		hash += (link == null ? 0 : link.hashCode()) * 13;
    		hash += (source == null ? 0 : source.hashCode()) + 37;
		}
    	else
    	{
    		hash += (link == null ? 0 : link.hashCode());
		}
    	
    	return hash;
    }
    
    //Method for setting the kinds of a list of articles to the same value
    public static void setKindAll(ArrayList<Article> items, int kind)
    {
    	for(Article a : items)
    		a.kind = kind;
    }
}
