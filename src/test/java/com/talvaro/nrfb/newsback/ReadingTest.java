/*
 * Checks reading articles aloud and the controls around it. Tapping an article fetches it, caches
 * its text and speaks it sentence by sentence. The speak, forward, back, next and prev buttons,
 * their long presses, the article action dialog, notification actions, media keys, headset hook
 * presses and a ringing phone all steer that speech. Most tests begin in Local Paper's World
 * category through world(): row 0 is New story at /new.html and row 1 is Old story at /old.html.
 * Helpers deliver key presses as down then up, pick dialog entries and fire the notification
 * broadcasts, then run the main looper so the effects can be asserted.
 */
package com.talvaro.nrfb.newsback;

import static com.talvaro.nrfb.newsback.AppHost.app;
import static com.talvaro.nrfb.newsback.AppHost.idle;
import static com.talvaro.nrfb.newsback.AppHost.rows;
import static com.talvaro.nrfb.newsback.AppHost.spoken;
import static com.talvaro.nrfb.newsback.AppHost.url;
import static com.talvaro.nrfb.newsback.BrowsingTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import app.news.ArticleFiles;
import app.news.SavedArticles;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReadingTest extends AppHost {

    /**
     * The New story page's first two sentences as they are spoken; forward goes from FIRST to
     * SECOND and back returns to FIRST.
     */
    static final String FIRST = "The city council met on Monday to discuss the new park by the lake";
    static final String SECOND = "Members agreed that the park needs many more trees and a long path for walkers.";

    static MainActivity world() throws Exception {
        return AppHost.openWorld(AppHost.startWithPaper());
    }

    static void tapArticle(MainActivity activity, int position) {
        activity.newspaperList.performItemClick(null, position, position);
        idle();
    }

    /**
     * Moves the main looper's clock on so tasks posted with a delay, such as acting on counted
     * headset presses, get to run.
     */
    static void waitFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void pressMediaButton(int code) {
        // Each press is a down then an up key event handed to a fresh MediaButtonIntentReceiver,
        // as the media button broadcast would carry it; idle then runs what it queued.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
            new MediaButtonIntentReceiver().onReceive(app(), intent);
        }
        idle();
    }

    @Test
    public void tappingAnArticleDownloadsCachesAndReadsIt() throws Exception {
        MainActivity activity = world();
        tapArticle(activity, 0);
        List<String> spoken = spoken();
        assertTrue(spoken.toString(), spoken.contains(FIRST));
        assertTrue(spoken.get(spoken.size() - 1).startsWith("The work starts next spring"));
        assertTrue(ArticleFiles.hasCachedText(app(), url("/new.html")));
        assertTrue(rows(activity).get(0).endsWith(". read."));

        // With /new.html no longer served, speak still reads FIRST, so the second reading comes
        // from the cached text.
        AppHost.pages.remove("/new.html");
        int count = spoken.size();
        activity.speakButton.performClick();
        idle();
        assertTrue(spoken().subList(count, spoken().size()).contains(FIRST));

        // Old story is neither served nor cached, so tapping it speaks the load failure message.
        AppHost.pages.remove("/old.html");
        tapArticle(activity, 1);
        assertEquals("the article could not be loaded", last(spoken()));
    }

    @Test
    public void speakButtonPausesAndResumes() throws Exception {
        MainActivity activity = world();
        AppHost.holdUtterances();
        tapArticle(activity, 0);
        String sentence = last(spoken());
        // The first speak click stops the held sentence with state 2, as the drawer test also
        // expects; the second click speaks that same sentence again.
        activity.speakButton.performClick();
        idle();
        assertEquals(2, app().speechController.getState());
        activity.speakButton.performClick();
        idle();
        assertEquals(sentence, last(spoken()));
        assertTrue(app().speechController.isSpeaking());
    }

    @Test
    public void forwardAndBackSkipPartOfTheArticle() throws Exception {
        MainActivity activity = world();
        AppHost.holdUtterances();
        tapArticle(activity, 0);
        // With the sentence held, forward skips one sentence ahead and back one behind.
        activity.forwardButton.performClick();
        idle();
        assertEquals(SECOND, last(spoken()));
        activity.backButton.performClick();
        idle();
        assertEquals(FIRST, last(spoken()));
    }

    @Test
    public void longPressOnSpeakReadsOn() throws Exception {
        MainActivity activity = world();
        // A long press on speak reads the first article and goes on into Old story, leaving
        // articleIndex at 1.
        activity.speakButton.performLongClick();
        idle();
        assertTrue(spoken().contains(FIRST));
        assertTrue(last(spoken()).startsWith("Traffic went through the town centre"));
        assertEquals(1, activity.articleIndex);
    }

    @Test
    public void longPressOnNextOrPrevReadsTitles() throws Exception {
        MainActivity activity = world();
        activity.nextButton.performClick();
        idle();
        int count = spoken().size();
        // After one next, a long press on next spoke only "Old story", and a long press on prev
        // then spoke "New story", "New story", "Old story".
        activity.nextButton.performLongClick();
        idle();
        assertEquals(List.of("Old story"), spoken().subList(count, spoken().size()));
        count = spoken().size();
        activity.prevButton.performLongClick();
        idle();
        assertEquals(List.of("New story", "New story", "Old story"), spoken().subList(count, spoken().size()));
    }

    @Test
    public void withoutSelfVoicingMessagesAreToastsAndArticlesText() throws Exception {
        // With self-voicing off, the buttons are hidden, summaries become toasts and nothing about
        // articles is spoken. The article is rendered as paragraphs in the web view. The
        // right-to-left paragraph, built from six repeats, is trimmed and marked dir="rtl".
        app().disableSelfVoicing = true;
        String hebrew = "\u05d6\u05d5\u05d4\u05d9 \u05d3\u05d5\u05d2\u05de\u05d4 \u05dc\u05e7\u05e8\u05d9\u05d0\u05ea \u05d8\u05e7\u05e1\u05d8 ";
        AppHost.pages.put("/rtl.html", AppHost.page("Rtl", FIRST, hebrew + hebrew + hebrew + hebrew + hebrew + hebrew));
        MainActivity activity = world();
        assertEquals(View.GONE, activity.buttonsLayout.getVisibility());
        assertEquals("2 articles - first is New story", ShadowToast.getTextOfLatestToast());
        activity.speakArticle(url("/rtl.html"), "Rtl");
        idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>" + FIRST) && html.contains("<p dir=\"rtl\">" + hebrew.trim()));
        assertTrue(spoken().stream().noneMatch(text -> text.contains("articles")));
    }

    static void longPress(MainActivity activity, int position) {
        // Calls the list's long-click listener directly with no row view, as a long press on that
        // row would.
        activity.newspaperList.getOnItemLongClickListener().onItemLongClick(activity.newspaperList, null, position, position);
    }

    static void chooseAction(int which) {
        // Clicks entry number which of the most recent AlertDialog's list, then runs idle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void articleActionsShareSaveUnsaveAndOpen() throws Exception {
        MainActivity activity = world();
        // Entry 0 of the more-button dialog shares the current article's URL through a chooser;
        // entry 2 opens that URL in a view intent.
        activity.moreButton.performClick();
        chooseAction(0);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url("/new.html"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Entry 1 of the long-press dialog saves Old story; the save still completes and caches
        // /old.html even though New story is tapped at once.
        longPress(activity, 1);
        // The saved article's text is still being fetched when another article is tapped.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        activity.newspaperList.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, SavedArticles.loadSaved(app()).size());
        assertTrue(ArticleFiles.hasCachedText(app(), url("/old.html")));
        // After back and a tap on the saved row, that row reads as saved.
        activity.onBackPressed();
        tapArticle(activity, 1);
        assertTrue(rows(activity).get(1), rows(activity).get(1).endsWith(". saved."));

        activity.moreButton.performClick();
        chooseAction(2);
        assertEquals(url("/new.html"), shadowOf(app()).getNextStartedActivity().getDataString());

        // In the saved view, entry 3 of the long-press dialog removes the article, emptying both
        // the list and the view.
        activity.savedButton.performClick();
        idle();
        longPress(activity, 0);
        chooseAction(3);
        assertTrue(SavedArticles.loadSaved(app()).isEmpty());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void notificationButtonsReachTheActivity() throws Exception {
        MainActivity activity = world();
        // Each notification action is a broadcast to RemoteControlReceiver: next and prev speak
        // titles, speak reads the article and up returns to the paper.
        send("REMOTE_ACTION_NEXT");
        assertEquals("Old story", last(spoken()));
        send("REMOTE_ACTION_PREV");
        assertEquals("New story", last(spoken()));
        send("REMOTE_ACTION_SPEAK");
        assertTrue(spoken().contains(FIRST));
        send("REMOTE_ACTION_UP");
        assertEquals("Local Paper", activity.getTitle().toString());
        send("REMOTE_ACTION_NEWSBACK");
        // The newsback action starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    static void send(String action) throws Exception {
        // FLAG_NO_CREATE makes getBroadcast return an intent only if a matching one already
        // exists, so send works only after the app has created the notification's intents;
        // otherwise getBroadcast returns null and send throws.
        Intent intent = new Intent(app(), RemoteControlReceiver.class).setAction("com.talvaro.nrfb.newsback." + action);
        PendingIntent.getBroadcast(app(), 0, intent, PendingIntent.FLAG_NO_CREATE).send();
        idle();
    }

    @Test
    public void mediaKeysActAsTheButtons() throws Exception {
        MainActivity activity = world();
        // Next arrives through the receiver and previous through onKeyDown; play-pause goes
        // through the session callback of a MediaPlaybackService built and started here.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Old story", last(spoken()));
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PREVIOUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        idle();
        assertEquals("New story", last(spoken()));

        AppHost.holdUtterances();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 1).get();
        service.mediaSessionCallback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        idle();
        assertTrue(app().speechController.isSpeaking());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(SECOND, last(spoken()));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(FIRST, last(spoken()));
    }

    @Test
    public void headsetHookCountsPresses() throws Exception {
        MainActivity activity = world();
        // One hook press followed by a second's wait acts as next and speaks Old story; two
        // presses start speaking; three go up to the paper's topic list.
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(Duration.ofSeconds(1));
        assertEquals("Old story", last(spoken()));

        AppHost.holdUtterances();
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(Duration.ofSeconds(1));
        assertTrue(app().speechController.isSpeaking());

        for (int i = 0; i < 3; i++) {
            pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        }
        waitFor(Duration.ofSeconds(1));
        assertEquals("Local Paper", activity.getTitle().toString());
    }

    @Test
    public void ringingPhonePausesSpeech() throws Exception {
        MainActivity activity = world();
        AppHost.holdUtterances();
        tapArticle(activity, 0);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call sets state 2 and leaves the headset hook unhandled, and once the call
        // state returns to idle, speakState reads 0.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(2, app().speechController.getState());
        assertFalse(activity.handleKeyCode(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, activity.speakState.getState());
    }

    @Test
    public void tappingTheNotificationOpensAViewThatCloses() throws Exception {
        AppHost.start();
        // The notification's content intent opens NotificationView, which is finishing as soon as
        // it has been created.
        app().notification.contentIntent.send();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationView.class.getName(), intent.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationView.class, intent).create().get().isFinishing());
    }

    @Test
    public void keyCodesMapToTheButtons() {
        MainActivity activity = AppHost.start();
        List<String> pressed = new ArrayList<>();
        for (View button : new View[] {activity.speakButton, activity.forwardButton, activity.backButton, activity.nextButton, activity.prevButton}) {
            // The buttons' click listeners are swapped for ones that record each button's content
            // description, so each key press shows which button it clicked.
            button.setOnClickListener(view -> pressed.add(view.getContentDescription().toString()));
        }
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STEP_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS}) {
            assertTrue(activity.handleKeyCode(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(List.of("speak", "speak", "speak", "forward", "forward", "back", "back", "next", "previous"), pressed);
        // A key outside the map, an up event, or any key with self-voicing off returns false and
        // clicks nothing, leaving the nine recorded presses.
        assertFalse(activity.handleKeyCode(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.handleKeyCode(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        app().disableSelfVoicing = true;
        assertFalse(activity.handleKeyCode(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(9, pressed.size());
    }
}
