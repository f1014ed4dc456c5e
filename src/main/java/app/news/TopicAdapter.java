/*
 * Shows each topic as a row with its title and subscribe and unsubscribe buttons.
 * SubscriptionStore is asked for the status each time a row is built. A click stores the change
 * and calls notifyDataSetChanged, so the rows are rebuilt and show the new status.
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

public class TopicAdapter extends ArrayAdapter<Topic> {
    private final Context context;
    ArrayList<Topic> topics;

    /**
     * The list is passed to ArrayAdapter and also kept in topics, which getView reads by position.
     */
    public TopicAdapter(Context ctx, ArrayList<Topic> t){
        super(ctx, R.layout.topic_item, t);
        context = ctx;
        topics = t;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.topic_item, parent, false);
        final TextView txtTitle = rowView.findViewById(R.id.topic_name);
        final ImageButton btnSubscribe = rowView.findViewById(R.id.subscribe);
        final ImageButton btnUnsubscribe = rowView.findViewById(R.id.unsubscribe);

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked topic is looked up by row position in the topics of FeedManager's
                // selected feed, not in this adapter's list. The row therefore acts on whatever
                // topic holds that position there.
                SubscriptionStore.subscribeCategory(context, FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(position));
                notifyDataSetChanged();
            }
        });

        btnUnsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubscriptionStore.unsubscribeCategory(context, FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(position));
                notifyDataSetChanged();
            }
        });

        txtTitle.setText(topics.get(position).title);
        // An empty id, which Topic produces for a null id, marks a row that has no subscription.
        // It gets no buttons and the primary color.
        if(topics.get(position).id.equals("")){
            btnSubscribe.setVisibility(View.GONE);
            btnUnsubscribe.setVisibility(View.GONE);
            txtTitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }else {
            // Each call reads the status anew from SubscriptionStore, so a change made by a click
            // shows after notifyDataSetChanged.
            int status = SubscriptionStore.getSubscriptionStatus(context, topics.get(position).id);
            // SUBSCRIBED shows only the unsubscribe button. Any other status shows subscribe. Both
            // branches use the same title color.
            if(status == Newspaper.SUBSCRIBED){
                txtTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
                btnSubscribe.setVisibility(View.GONE);
                btnUnsubscribe.setVisibility(View.VISIBLE);
            }else{
                txtTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
                btnSubscribe.setVisibility(View.VISIBLE);
                btnUnsubscribe.setVisibility(View.GONE);
            }
        }

        return rowView;
    }
}
