/*
 * Refreshes stored articles when the alarm fires. It returns early unless a network is available,
 * the large cache size is non-zero, autoUpdate is not 0, Wi-Fi is connected when autoUpdate is 1,
 * and no load is running. It then fetches every subscribed feed, merges the results into the items
 * file, reloads the Application's items and sets its pending count to 0.
 */
package com.talvaro.nrfb.newsback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.news.Article;
import app.news.ArticleFiles;
import app.news.FeedLoader;
import app.news.NetworkPolicy;
import app.news.SubscriptionStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm-driven refresh, scheduled by CommonSettingsActivity every 30 minutes. The network fetch runs
 * on the AsyncTask pool while the broadcast is kept pending.
 */
public class MyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final Application app = (Application) context.getApplicationContext();
        if (!NetworkPolicy.isNetworkAvailable(context)) {
            return;
        }
        if (ArticleFiles.getCacheSizeLarge(context) == 0) {
            return;
        }
        if (app.autoUpdate == 0) {
            return;
        }
        if (app.autoUpdate == 1 && !NetworkPolicy.isWifiConnected(context)) {
            return;
        }
        // Skipped while a foreground load is running, as in NewsUpdateService.
        if (app.loading) {
            return;
        }
        // goAsync keeps the broadcast result pending after onReceive returns; onPostExecute calls
        // finish once the background work has ended.
        final PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                ArrayList<String> feeds = SubscriptionStore.readList(context);
                ArrayList<Article> fetched = new ArrayList<>();
                // Unlike NewsUpdateService, this loop does not stop when a foreground load starts
                // partway through.
                for (String feedUrl : feeds) {
                    List<Article> items = FeedLoader.fetchFeed(feedUrl);
                    fetched.addAll(items);
                }
                // All fetched articles are merged in one write after every feed has been read.
                ArticleFiles.saveItemsMerged(context, ArticleFiles.getItemsFile(context), fetched);
                app.items = ArticleFiles.loadItems(context, 100);
                app.pendingCount = 0;
                return null;
            }

            @Override
            public void onPostExecute(Void nothing) {
                result.finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
