/*
 * Shows each newspaper as a list row with its name, its description with the language name, and
 * subscribe and unsubscribe buttons whose visibility follows the subscription status. Row data is
 * read from FeedManager.feeds at the row's position rather than from the list handed to the
 * constructor. A button click writes the change through SubscriptionStore, lets
 * FeedManager.applyFeedStates refresh the states, and then redraws the list.
 */
package app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvaro.nrfb.newsback.R;

import java.util.ArrayList;
import java.util.Locale;

public class NewspaperAdapter extends ArrayAdapter<Newspaper> {
    public final Context context;

    public NewspaperAdapter(Context context, ArrayList<Newspaper> newspapers) {
        super(context, R.layout.newspaper_item, newspapers);
        this.context = context;
    }

    /**
     * A fresh row is inflated on every call; convertView is not reused.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get rowView from inflater

        View rowView = inflater.inflate(R.layout.newspaper_item, parent, false);

        // Get title, description and button views from the rowView
        TextView titleView = rowView.findViewById(R.id.name);
        TextView descView = rowView.findViewById(R.id.description);
        ImageButton subscribeButton = rowView.findViewById(R.id.subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds every non-empty topic id of this newspaper to the stored list;
                // applyFeedStates runs before notifyDataSetChanged, so rows are redrawn after the
                // states are refreshed.
                SubscriptionStore.subscribeNewspaper(context, FeedManager.feeds.get(position));
                FeedManager.applyFeedStates(context);
                notifyDataSetChanged();
            }
        });
        final ImageButton unsubscribeButton = rowView.findViewById(R.id.unsubscribe);
        unsubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every non-empty topic id of this newspaper from the stored list, then
                // refreshes and redraws in the same order as subscribing.
                SubscriptionStore.unsubscribeNewspaper(context, FeedManager.feeds.get(position));
                FeedManager.applyFeedStates(context);
                notifyDataSetChanged();
            }
        });

        titleView.setText(FeedManager.feeds.get(position).name);
        // An empty description hides the view instead of leaving a blank line.
        if (FeedManager.feeds.get(position).description.equals("")) {
            descView.setVisibility(View.GONE);
        } else {
            // The stored language code is shown by name in the default locale; for example fr on
            // an English device gives World news (French), while an empty code yields an empty
            // name and the plain description.
            Locale l = new Locale(FeedManager.feeds.get(position).language);
            String langName = l.getDisplayLanguage(Locale.getDefault());
            if (langName==null || langName.equals("")) {
                descView.setText(FeedManager.feeds.get(position).description);
            } else {
                descView.setText(FeedManager.feeds.get(position).description + " (" + l.getDisplayLanguage(Locale.getDefault()) + ")");
            }
            descView.setVisibility(View.VISIBLE);
        }

        // Partially subscribed shows both buttons; any other status value leaves both buttons as
        // the layout defines them.
        switch (FeedManager.feeds.get(position).subscriptionStatus) {
            case Newspaper.SUBSCRIBED: {
                subscribeButton.setVisibility(View.GONE);
                unsubscribeButton.setVisibility(View.VISIBLE);
                break;
            }
            case Newspaper.PARTIALLY_SUBSCRIBED: {
                subscribeButton.setVisibility(View.VISIBLE);
                unsubscribeButton.setVisibility(View.VISIBLE);
                break;
            }
            case Newspaper.UNSUBSCRIBED: {
                subscribeButton.setVisibility(View.VISIBLE);
                unsubscribeButton.setVisibility(View.GONE);
                break;
            }
        }

        // return rowView
        return rowView;
    }
}
