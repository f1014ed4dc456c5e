package com.talvaro.nrfb.newsback;

import static com.talvaro.nrfb.newsback.BrowsingTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import app.news.ArticleFiles;
import app.news.FeedManager;
import app.news.Newspaper;
import app.news.OpmlStore;
import app.news.SubscriptionStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class ManagingTest extends AppHost {

    /**
     * Selects a drawer entry as a tap would, then runs the queued work.
     */
    static void navigate(MainActivity activity, int item) {
        activity.onNavigationItemSelected(((NavigationView) activity.navView).getMenu().findItem(item));
        idle();
    }

    /**
     * Builds the settings screen through its whole start lifecycle, then runs the queued work.
     */
    static ActivityController<CommonSettingsActivity> settings() {
        ActivityController<CommonSettingsActivity> controller = Robolectric.buildActivity(CommonSettingsActivity.class).setup();
        idle();
        return controller;
    }

    /** A my-feeds newspaper stored in the app's opml folder, as the user's input. */
    static Newspaper myFeeds(String title, String... urls) {
        ArrayList<String> names = new ArrayList<>();
        for (String url : urls) {
            names.add("Feed " + names.size());
        }
        File file = new File(OpmlStore.getOpmlFolder(app()), title + ".xml");
        OpmlStore.writeDocument(file, OpmlStore.buildDocument(title, names, new ArrayList<>(Arrays.asList(urls))));
        Newspaper paper = new Newspaper(OpmlStore.readDocument(file), file.getAbsolutePath());
        FeedManager.feeds.add(0, paper);
        return paper;
    }

    static void answer(String text) {
        // Fills the first text field of the newest dialog and confirms it; this throws if the
        // dialog has no text field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches depth first and returns null when there is no EditText under the view.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void commonSettingsAreWrittenAndAppliedOnLeaving() {
        MainActivity activity = start();
        navigate(activity, R.id.nav_common_settings);
        // The drawer entry only starts the settings activity, so the test builds that screen
        // itself.
        assertEquals(CommonSettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        ActivityController<CommonSettingsActivity> controller = settings();
        CommonSettingsActivity screen = controller.get();
        assertEquals(4, screen.startupSpinner.getCount());
        screen.playSoundSilenceButton.setChecked(true);
        screen.notificationNeverButton.setChecked(true);
        screen.autoUpdateNeverButton.setChecked(true);
        screen.disableScreenOffBox.setChecked(true);
        screen.disableSelfVoicingBox.setChecked(true);
        screen.startupSpinner.setSelection(1);
        assertEquals(0, app().playSound);
        screen.findViewById(R.id.common_settings_apply).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        // The default of 1 in getInt makes this prove that 0 was actually written.
        assertEquals(0, app().getSharedPreferences("newsback_settings", 0).getInt("play_sound", 1));
        // Setting 2 and then reloading shows that the stored value replaces it.
        app().displayNotification = 2;
        app().loadSettings();
        assertEquals(0, app().displayNotification);
        assertEquals("latest articles", app().onStartup);
        assertTrue(shadowOf(app().notificationManager).getAllNotifications().isEmpty());
        // The settings take effect in the open main screen: the screen is kept on, the buttons are
        // hidden and no alarm is scheduled.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(View.GONE, activity.buttonsLayout.getVisibility());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Started again with self-voicing on, never still keeps the notification away.
        AppHost.controller.pause().stop().destroy();
        app().disableSelfVoicing = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(app().notificationManager).getAllNotifications().isEmpty());

        screen = settings().get();
        // The screen reads back the stored choices.
        assertEquals(1, screen.startupSpinner.getSelectedItemPosition());
        assertTrue(screen.notificationNeverButton.isChecked());
        // Reset restores the defaults at once: sound 1, auto update 2 and the first startup entry.
        screen.findViewById(R.id.settings_reset_default).performClick();
        assertEquals(1, app().playSound);
        assertEquals(2, app().autoUpdate);
        assertEquals(0, screen.startupSpinner.getSelectedItemPosition());
    }

    @Test
    public void addMyFeedsIsRefusedWithoutLicence() {
        MainActivity activity = start();
        navigate(activity, R.id.nav_add_my_feeds);
        // The request is refused before any dialog opens.
        assertEquals("function not available", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedUrlIsRefusedWithoutLicence() throws Exception {
        prepare();
        pages.put("/shared.rss", rss("Shared story", url("/shared.html")));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url("/shared.rss"));
        // A share that starts the app waits for the licence answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        idle();
        assertEquals("function not available", ShadowToast.getTextOfLatestToast());
        assertTrue(SubscriptionStore.readList(app()).isEmpty());
        ShadowToast.reset();
        // A share that arrives at a running activity is refused too, and busy stays false.
        activity.onNewIntent(share);
        assertEquals("function not available", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.busy);
    }

    @Test
    public void importAllStoresNewOpmlFilesAndSubscribesTheirFeeds() throws Exception {
        MainActivity activity = start();
        // Import reads from the newsback folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "newsback");
        folder.mkdirs();
        // A folder is an outline without xmlUrl, with its feeds inside.
        Files.write(new File(folder, "mine.opml").toPath(), ("<?xml version=\"1.0\"?><opml version=\"2.0\"><head><title>Mine</title></head><body>"
                + "<outline text=\"One\" type=\"rss\" xmlUrl=\"http://127.0.0.1/one.rss\"/><outline text=\"Folder\">"
                + "<outline text=\"Two\" type=\"rss\" xmlUrl=\"http://127.0.0.1/two.rss\"/></outline></body></opml>").getBytes());
        navigate(activity, R.id.nav_import_all);
        assertEquals("feeds imported", ShadowToast.getTextOfLatestToast());
        // Nested feeds are subscribed in document order, and the file is stored in the app's opml
        // folder.
        assertEquals(Arrays.asList("http://127.0.0.1/one.rss", "http://127.0.0.1/two.rss"), SubscriptionStore.readList(app()));
        assertEquals(1, OpmlStore.getOpmlFolder(app()).listFiles().length);
        assertEquals("NewsBack - newspaper list", activity.getTitle().toString());
    }

    @Test
    public void exportAllWritesMyFeedsPapers() {
        MainActivity activity = start();
        myFeeds("Mine", "http://127.0.0.1/one.rss");
        navigate(activity, R.id.nav_export_all);
        assertEquals("all feeds exported", ShadowToast.getTextOfLatestToast());
        File exported = new File(Environment.getExternalStorageDirectory(), "newsback/Mine.xml");
        assertEquals("Mine", OpmlStore.readDocument(exported).getHead().getTitle());
        // Only my-feeds papers are exported; the bundled one is not written.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "newsback/google_news.xml").exists());
    }

    @Test
    public void longPressExportsDeletesAndRenames() {
        MainActivity activity = start();
        Newspaper paper = myFeeds("Mine", "http://127.0.0.1/one.rss", "http://127.0.0.1/two.rss");
        SubscriptionStore.subscribeNewspaper(app(), paper);
        // Action 0 on a paper exports it under the given name.
        activity.showItemActions(0);
        ReadingTest.chooseAction(0);
        answer("copy");
        assertNotNull(OpmlStore.readDocument(new File(Environment.getExternalStorageDirectory(), "newsback/copy.xml")));

        activity.showItemActions(0);
        // Action 2 renames the paper inside its file.
        ReadingTest.chooseAction(2);
        answer("Renamed");
        assertEquals("Renamed", OpmlStore.readDocument(new File(paper.path)).getHead().getTitle());

        // With the paper open, action 1 on a feed row sets its title, and action 0 unsubscribes
        // that feed.
        activity.newspaperList.performItemClick(null, 0, 0);
        idle();
        activity.showItemActions(1);
        ReadingTest.chooseAction(1);
        answer("Second");
        assertEquals("Second", OpmlStore.readDocument(new File(paper.path)).getBody().getOutlines().get(1).getAttribute("title"));
        activity.showItemActions(0);
        ReadingTest.chooseAction(0);
        assertEquals(Arrays.asList("http://127.0.0.1/two.rss"), SubscriptionStore.readList(app()));

        activity.newspaperButton.performClick();
        idle();
        // Back on the list, the paper is inserted first again so that index 0 is it. Action 1 then
        // deletes its file and subscriptions.
        FeedManager.feeds.add(0, paper);
        activity.showItemActions(0);
        ReadingTest.chooseAction(1);
        assertFalse(new File(paper.path).exists());
        assertTrue(SubscriptionStore.readList(app()).isEmpty());
    }

    @Test
    public void backgroundUpdatesMergeSubscribedFeeds() throws Exception {
        MainActivity activity = start();
        JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Start schedules a job with id 234234.
        assertEquals(234234, jobs.getAllPendingJobs().get(0).getId());

        pages.put("/a.rss", rss("Alarm story", url("/a.html")));
        SubscriptionStore.subscribeUrl(app(), url("/a.rss"));
        // The activity is paused before the alarm fires.
        controller.pause();
        alarm();
        assertEquals("Alarm story", ArticleFiles.loadItems(app(), 10).get(0).title);

        pages.put("/b.rss", rss("Job story", url("/b.html")));
        SubscriptionStore.subscribeUrl(app(), url("/b.rss"));
        NewsUpdateService service = Robolectric.buildService(NewsUpdateService.class).create().get();
        // The job is run directly with null parameters.
        service.onStartJob(null);
        idle();
        // The stories from both runs are kept, and no count is left pending.
        assertEquals(2, app().items.size());
        assertEquals(0, app().pendingCount);
        activity.latestButton.performClick();
        idle();
        assertEquals("2 articles", last(spoken()));
    }

    static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no network.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The alarm goes off as the system delivers it. */
    static void alarm() {
        // Sends the broadcast to the receiver, then runs the queued work so the update completes.
        app().sendBroadcast(new Intent(app(), MyAlarmReceiver.class));
        idle();
    }

    /**
     * Counts the items after one alarm; at most 10 are loaded.
     */
    static int updated() {
        alarm();
        return ArticleFiles.loadItems(app(), 10).size();
    }

    @Test
    public void backgroundUpdatesHonourTheirGates() throws Exception {
        prepare();
        pages.put("/g.rss", rss("Gated", url("/g.html")));
        SubscriptionStore.subscribeUrl(app(), url("/g.rss"));
        network(-1);
        assertEquals(0, updated());
        // On mobile, autoUpdate 0 and 1 both load nothing. With 2 passing, cache_size 3 must be
        // what blocks the next run.
        network(ConnectivityManager.TYPE_MOBILE);
        app().autoUpdate = 0;
        assertEquals(0, updated());
        app().autoUpdate = 1;
        assertEquals(0, updated());
        app().autoUpdate = 2;
        app().getSharedPreferences("newsback_settings", 0).edit().putInt("cache_size", 3).commit();
        assertEquals(0, updated());
        app().getSharedPreferences("newsback_settings", 0).edit().putInt("cache_size", 2).commit();
        // A load that is already running makes the job skip.
        app().loading = true;
        Robolectric.buildService(NewsUpdateService.class).create().get().onStartJob(null);
        assertEquals(0, ArticleFiles.loadItems(app(), 10).size());
        app().loading = false;
        // autoUpdate 1 on Wi-Fi with cache_size 2 finally lets the single item in.
        app().autoUpdate = 1;
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, updated());
    }
}
