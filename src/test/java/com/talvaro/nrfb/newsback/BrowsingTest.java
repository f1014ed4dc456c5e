/*
 * Drives MainActivity under Robolectric through browsing: the newspaper list, a paper's topics, a
 * category's articles, the latest and saved views, prev and next, the right drawer, the back key,
 * the startup choice and the drawer's HTML pages. Each test starts the app through AppHost and
 * acts through the activity's own buttons, lists and back key. It then runs idle so the main
 * looper finishes the queued work. Only then does it check the title, the visible rows or the last
 * spoken text. The helper last is also imported by ReadingTest.
 */
package com.talvaro.nrfb.newsback;

import static com.talvaro.nrfb.newsback.AppHost.app;
import static com.talvaro.nrfb.newsback.AppHost.idle;
import static com.talvaro.nrfb.newsback.AppHost.rows;
import static com.talvaro.nrfb.newsback.AppHost.spoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ListView;

import app.news.Article;
import app.news.ArticleFiles;
import app.news.FeedManager;
import app.news.SavedArticles;
import app.news.SubscriptionStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowsingTest extends AppHost {

    /**
     * The newest entry is at the end of the list; an empty list throws IndexOutOfBoundsException,
     * so callers use it only after an action that spoke.
     */
    static String last(List<String> texts) {
        return texts.get(texts.size() - 1);
    }

    /**
     * The position doubles as the row id and no row view is passed; idle afterwards lets the
     * click's queued work finish before the caller asserts.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** Draws the frames of a drawer's slide, as the screen would. */
    static void settleDrawer(MainActivity activity) {
        // Twenty steps of 50 ms move the main looper on by one second in all; computeScroll after
        // each step moves the drawer as a drawn frame would, so isDrawerOpen sees the slide
        // finished.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.drawerLayout.computeScroll();
        }
    }

    @Test
    public void startShowsTheNewspaperList() {
        MainActivity activity = AppHost.start();
        assertEquals("NewsBack - newspaper list", activity.getTitle().toString());
        // By default the list holds only the bundled Google News row, and the spoken summary names
        // that first row.
        assertEquals(Arrays.asList("Google News | Top stories and sections (English)"), rows(activity));
        assertEquals("newspaper list - first is Google News", last(spoken()));
    }

    @Test
    public void newspaperRowSubscribesAndUnsubscribesItsTopics() {
        MainActivity activity = AppHost.start();
        ListView list = activity.newspaperList;
        // The row is asked for again after each change, with no view to reuse, so its buttons show
        // the subscription state at that moment.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.unsubscribe).getVisibility());

        row.findViewById(R.id.subscribe).performClick();
        // Subscribing the whole paper writes seven entries to the subscription list and hides its
        // subscribe button.
        assertEquals(7, SubscriptionStore.readList(app()).size());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.subscribe).getVisibility());

        // One topic is dropped straight from the store and applyFeedStates runs before the row is
        // rebuilt; with the paper now partly subscribed, both buttons show.
        SubscriptionStore.unsubscribeCategory(app(), FeedManager.feeds.get(0).topics.get(0));
        FeedManager.applyFeedStates(app());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.unsubscribe).getVisibility());

        row.findViewById(R.id.unsubscribe).performClick();
        assertTrue(SubscriptionStore.readList(app()).isEmpty());
    }

    @Test
    public void longPressOnNewspaperButtonTogglesRefreshMode() {
        MainActivity activity = AppHost.start();
        // Each long press flips showNewspaperList between 0 and 1 and stores it as
        // show_newspaperlist in the newsback_settings preferences; at 1 the bundled row is hidden,
        // and the second press brings it back.
        activity.newspaperButton.performLongClick();
        idle();
        assertEquals(1, app().showNewspaperList);
        assertEquals(1, app().getSharedPreferences("newsback_settings", 0).getInt("show_newspaperlist", 0));
        // Refreshing keeps only the papers that are not bundled.
        assertTrue(rows(activity).isEmpty());
        activity.newspaperButton.performLongClick();
        idle();
        assertEquals(0, app().showNewspaperList);
        assertEquals(1, rows(activity).size());
    }

    @Test
    public void openingANewspaperListsItsTopicsAndMovesItToTop() throws Exception {
        MainActivity activity = AppHost.startWithPaper();
        // In the list from startWithPaper, Google News is row 1; opening it moves it to index 0 of
        // FeedManager.feeds, row 1 becomes a Sections heading without a subscribe button, and the
        // first topic is spoken.
        tap(activity.newspaperList, 1);
        assertEquals("Google News", activity.getTitle().toString());
        assertEquals("Google News", FeedManager.feeds.get(0).name);
        assertEquals(8, activity.categoryList.getAdapter().getCount());
        View heading = activity.newspaperList.getAdapter().getView(1, null, activity.newspaperList);
        assertEquals(View.GONE, heading.findViewById(R.id.subscribe).getVisibility());
        assertEquals("Sections", AppHost.texts(heading));
        assertEquals("Top stories", last(spoken()));

        // Going back to the newspaper list and pressing speak opens the selected paper again, so
        // the title returns to Google News.
        activity.newspaperButton.performClick();
        idle();
        activity.speakButton.performClick();
        idle();
        assertEquals("Google News", activity.getTitle().toString());
    }

    @Test
    public void openingACategoryListsItsArticles() throws Exception {
        MainActivity activity = AppHost.startWithPaper();
        // openWorld ends in Local Paper's World category; rows read "title | age. state.", and the
        // summary gives the count and the first title.
        AppHost.openWorld(activity);
        assertEquals("Local Paper - World", activity.getTitle().toString());
        List<String> rows = rows(activity);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("New story | ") && rows.get(0).endsWith(". unread."));
        assertEquals("2 articles - first is New story", last(spoken()));

        // The right drawer's entry and the speak button open categories too.
        activity.categoryList.performItemClick(null, 2, 2);
        idle();
        assertTrue(rows(activity).isEmpty());
        assertEquals("0 articles", last(spoken()));

        // Offline, the cached items still show.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        AppHost.pages.clear();
        activity.onBackPressed();
        idle();
        assertEquals("Local Paper - World", activity.getTitle().toString());
        assertEquals(2, rows(activity).size());

        // From the paper's topic list, next and then speak open World again while still offline.
        activity.onBackPressed();
        idle();
        activity.nextButton.performClick();
        activity.speakButton.performClick();
        idle();
        assertEquals("Local Paper - World", activity.getTitle().toString());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void latestArticlesListsTheItemsFileNewestFirst() {
        MainActivity activity = AppHost.start();
        // The items are a minute apart; the latest view keeps 500 of the 510 rows and shows the
        // newest, Story 509, first.
        ArrayList<Article> items = new ArrayList<>();
        for (int i = 0; i < 510; i++) {
            items.add(new Article("Story " + i, "", "", "http://127.0.0.1/" + i, new Date(1000000000000L + i * 60000L), "feed"));
        }
        ArticleFiles.saveItemsMerged(app(), ArticleFiles.getItemsFile(app()), items);
        activity.latestButton.performClick();
        idle();
        assertEquals("latest articles", activity.getTitle().toString());
        assertEquals(500, rows(activity).size());
        assertTrue(rows(activity).get(0).startsWith("Story 509 | "));
    }

    @Test
    public void savedArticlesListsTheSavedList() {
        MainActivity activity = AppHost.start();
        // A date of now makes the row's age "0 minute ago".
        SavedArticles.addSaved(app(), new Article("Kept", "", "", "http://127.0.0.1/kept", new Date(), "feed"));
        activity.savedButton.performClick();
        idle();
        assertEquals("saved articles", activity.getTitle().toString());
        assertEquals(Arrays.asList("Kept | 0 minute ago. saved."), rows(activity));
    }

    @Test
    public void prevAndNextStopAtTheEnds() throws Exception {
        MainActivity activity = AppHost.startWithPaper();
        // The first next moves from index 0 to 1 and speaks Google News; a second next stays at 1,
        // and two prevs stop at 0 and speak Local Paper.
        activity.nextButton.performClick();
        idle();
        assertEquals("Google News", last(spoken()));
        activity.nextButton.performClick();
        idle();
        assertEquals(1, FeedManager.selectedIndex);
        activity.prevButton.performClick();
        activity.prevButton.performClick();
        idle();
        assertEquals(0, FeedManager.selectedIndex);
        assertEquals("Local Paper", last(spoken()));

        // With no newspaper shown, prev, next and speak do nothing.
        app().showGoogleNews = false;
        activity.newspaperButton.performClick();
        idle();
        assertTrue(rows(activity).isEmpty());
        activity.prevButton.performClick();
        activity.nextButton.performClick();
        activity.speakButton.performClick();
        idle();
        assertEquals("NewsBack - newspaper list", activity.getTitle().toString());
    }

    @Test
    public void topicButtonOpensTheRightDrawerAndPausesSpeech() throws Exception {
        // After holdUtterances the current sentence stays in progress, so opening the drawer can
        // be checked to stop it and closing it to speak that same sentence exactly once more.
        MainActivity activity = AppHost.openWorld(AppHost.startWithPaper());
        AppHost.holdUtterances();
        tap(activity.newspaperList, 0);
        String sentence = last(spoken());
        int count = spoken().size();
        activity.topicButton.performClick();
        settleDrawer(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.END));
        assertEquals(2, app().speechController.getState());
        activity.drawerLayout.closeDrawers();
        settleDrawer(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.END));
        assertEquals(count + 1, spoken().size());
        assertEquals(sentence, last(spoken()));
        assertTrue(app().speechController.isSpeaking());
    }

    @Test
    public void backGoesOneViewBackThenAsksAgainAndLeaves() throws Exception {
        MainActivity activity = AppHost.startWithPaper();
        AppHost.openWorld(activity);
        // Back first closes the open drawer, then steps from category to paper to newspaper list,
        // then shows a toast, and only a second press in a row finishes the activity.
        activity.topicButton.performClick();
        settleDrawer(activity);
        activity.onBackPressed();
        settleDrawer(activity);
        assertEquals("Local Paper - World", activity.getTitle().toString());
        activity.onBackPressed();
        idle();
        assertEquals("Local Paper", activity.getTitle().toString());
        activity.onBackPressed();
        idle();
        assertEquals("NewsBack - newspaper list", activity.getTitle().toString());
        activity.onBackPressed();
        assertEquals("press back again to exit", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsSpeechHidesTheNotificationAndDropsUnusedTexts() {
        MainActivity activity = AppHost.start();
        // A cached text for a URL that no list uses is deleted when the activity is paused,
        // stopped and destroyed, and the notification and speech end with it.
        ArticleFiles.writeCachedText(app(), "http://127.0.0.1/gone", "text");
        AppHost.controller.pause().stop().destroy();
        assertFalse(ArticleFiles.hasCachedText(app(), "http://127.0.0.1/gone"));
        assertTrue(shadowOf(app().notificationManager).getAllNotifications().isEmpty());
        assertFalse(app().speechController.isSpeaking());
    }

    @Test
    public void startupViewFollowsTheSetting() {
        // onStartup can name a view such as the latest articles, or a newspaper by its name as in
        // the next test.
        app().onStartup = "latest articles";
        assertEquals("latest articles", AppHost.start().getTitle().toString());
    }

    @Test
    public void startupOpensTheNewspaperNamedBySetting() {
        app().onStartup = "Google News";
        assertEquals("Google News", AppHost.start().getTitle().toString());
    }

    @Test
    public void startupOfflineShowsSavedArticles() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startup opens the saved articles.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("saved articles", AppHost.start().getTitle().toString());
    }

    @Test
    public void drawerPagesLoadTheirHtml() {
        // Each drawer page is loaded from android_asset/html/en into the web view, which back then
        // hides.
        MainActivity activity = AppHost.start();
        android.view.Menu menu = ((android.support.design.widget.NavigationView) activity.navView).getMenu();
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_about));
        assertEquals("file:///android_asset/html/en/about.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_user_guide));
        assertEquals("file:///android_asset/html/en/guide.html", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_license));
        assertEquals("file:///android_asset/html/en/license.html", shadowOf(activity.webView).getLastLoadedUrl());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.webView.getVisibility());
    }
}
