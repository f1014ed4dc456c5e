/*
 * Job-service version of the periodic refresh. onStartJob hands the JobParameters to an UpdateTask
 * on the thread pool and returns true, so the job stays open until jobFinished. The task applies
 * the same guards as MyAlarmReceiver, then fetches the subscribed feeds and merges and reloads the
 * Application's items. Every return path passes the parameters on so onPostExecute can finish the
 * job.
 */
package com.talvaro.nrfb.newsback;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

import app.news.Article;
import app.news.ArticleFiles;
import app.news.FeedLoader;
import app.news.NetworkPolicy;
import app.news.SubscriptionStore;

import java.util.ArrayList;
import java.util.List;

public class NewsUpdateService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new UpdateTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return true;
    }

    public static class UpdateTask extends AsyncTask<JobParameters, Void, JobParameters> {
        public final NewsUpdateService service;

        public UpdateTask(NewsUpdateService service) {
            this.service = service;
        }

        @Override
        public JobParameters doInBackground(JobParameters... jobParameters) {
            // yield finish if not connected
            if (!NetworkPolicy.isNetworkAvailable(service))
                return jobParameters[0];
            if (ArticleFiles.getCacheSizeLarge(service) == 0)
                return jobParameters[0];
            // The loading check comes before the autoUpdate checks; each early return still hands
            // the parameters to onPostExecute, so the job is always finished.
            if(((Application)service.getApplication()).loading)
                return jobParameters[0];
            if(((Application)service.getApplication()).autoUpdate == 0)
                return jobParameters[0];
            else if(((Application)service.getApplication()).autoUpdate == 1 && !NetworkPolicy.isWifiConnected(service))
                return jobParameters[0];
            ArrayList<String> feeds = SubscriptionStore.readList(service);
            ArrayList<Article> fetched = new ArrayList<>();
            for (String feedUrl : feeds) {
                List<Article> items = FeedLoader.fetchFeed(feedUrl);
                fetched.addAll(items);
                // If a foreground load starts between feeds, the loop stops, but the feeds fetched
                // so far are still merged and saved below.
                if(((Application) service.getApplication()).loading)
                    break;
            }
            ArticleFiles.saveItemsMerged(service, ArticleFiles.getItemsFile(service), fetched);
            ((Application) service.getApplication()).items = ArticleFiles.loadItems(service, 100);
            ((Application) service.getApplication()).pendingCount = 0;
            return jobParameters[0];
        }

        @Override
        public void onPostExecute(JobParameters jobParameters) {
            // Tell the framework that the job has completed; the periodic schedule runs it again.
            service.jobFinished(jobParameters, false);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule when the job is stopped early; the
        // running UpdateTask is not cancelled here.
        return true;
    }
}
