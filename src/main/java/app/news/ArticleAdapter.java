/*
 * Binds a list of articles to rows that show the title and a summary line. The summary line joins
 * the relative publish time with a status word: saved, read or unread. The adapter keeps the same
 * list it hands to ArrayAdapter.
 */
package app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvaro.nrfb.newsback.R;

import java.util.ArrayList;
import java.util.Date;

public class ArticleAdapter extends ArrayAdapter<Article> 
{
	public final Context context;
	public ArrayList<Article> articles;
	
	public ArticleAdapter(Context context, ArrayList<Article> articles) 
	{
		super(context, R.layout.article_item, articles);
		this.context = context;
		this.articles = articles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.article_item, parent, false);
		
		TextView articleTitle = rowView.findViewById(R.id.article_title);
		TextView articleSummary = rowView.findViewById(R.id.article_summary);
		
		articleTitle.setText(articles.get(position).title);
		
		// The time is measured from the moment the row is drawn, so the label changes only when
		// the row is rebuilt.
		String date = AppUtils.formatRelativeTime(context, articles.get(position).date, new Date());
		
		if(articles.get(position).saved)
		{
			articleSummary.setText(date + ". " + TimeStrings.savedText + ".");	
		}	
		else
		{
			// An article counts as read when its cached text file exists; the saved status takes
			// precedence over both.
			if(ArticleFiles.hasCachedText(context, articles.get(position).link) == true)
				articleSummary.setText(date + ". " + context.getString(R.string.read) + ".");
			else
				articleSummary.setText(date + ". " + context.getString(R.string.unread) + ".");
		}
		
		return rowView;
	}

}
