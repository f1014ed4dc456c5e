/*
 * A base for Robolectric tests, with helpers that start MainActivity under host conditions. It
 * grants permissions, gives the media player durations, runs background tasks inline and finishes
 * the speech engine's init. A local HTTP server serves canned pages from a map, and builders make
 * the HTML, RSS and bundled newspaper XML for it. The shadow engine exposes what was spoken, and
 * holdUtterances lets a test report when an utterance is done. The static fields carry state
 * between helpers within a test, and leave clears what would leak into the next one. prepare or
 * start must run before spoken, holdUtterances or idle-driven speech checks, since they use
 * speechEngine.
 */
package com.talvaro.nrfb.newsback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.news.FeedManager;
import app.news.HistoryStack;
import app.news.Newspaper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Base of the start and the tests, in Robolectric. The host's part: permissions granted, media info for the sounds,
 * the speech engine's init completed, touch mode, background tasks run as they are started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /**
     * The engine the app created, captured by prepare.
     */
    public static TextToSpeech speechEngine;
    /**
     * The controller of the activity that start built most recently.
     */
    public static ActivityController<MainActivity> controller;

    /** The app's static state and the support library's outlive a test: they go with it. */
    @After
    public void leave() throws Exception {
        // Clears the support library's private singleton by reflection, so the next test builds a
        // new manager with no receivers from this test's activity.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        FeedManager.feeds = null;
        // Served pages are dropped, but the server keeps running and is reused by the next url
        // call.
        pages.clear();
    }

    public static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    public static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source is reported with a duration of 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Async tasks run at once on the calling thread, so their results exist when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone's screen starts in touch mode, where lists keep no selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The static history must start empty for each run.
        HistoryStack.items.clear();
        // Must come after the app has created its engine, which initSpeech takes as the last one
        // made.
        speechEngine = initSpeech();
    }

    /** Completes the init of the engine created last and returns it. */
    public static TextToSpeech initSpeech() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calls the app's init listener with SUCCESS, as a real engine would.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    public static MainActivity start() {
        prepare();
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work the activity posted while starting.
        idle();
        return controller.get();
    }

    /** Starts the app and puts a local newspaper first in its list, as the user's input. */
    public static MainActivity startWithPaper() throws IOException {
        MainActivity activity = start();
        // Each url call starts the server on its first use; the paths only need to be in pages
        // before they are fetched.
        pages.put("/world.rss", rss("Old story", url("/old.html"), "New story", url("/new.html")));
        pages.put("/new.html", page("New story", "The city council met on Monday to discuss the new park by the lake. "
                + "Members agreed that the park needs many more trees and a long path for walkers", "The work starts next spring "
                + "and it should end in the autumn of the same year, said the mayor after the meeting"));
        pages.put("/old.html", page("Old story", "The old bridge over the river was closed for repairs during the whole summer. "
                + "Engineers found cracks in two of its pillars and asked for new steel", "Traffic went through the town centre "
                + "while the work lasted, and the shops there were glad of the many new customers"));
        // "Broken" points to a path never put in pages, so the server answers it with 404.
        FeedManager.feeds.add(0, paper("Local Paper", "World", url("/world.rss"), "Broken", url("/missing.rss")));
        // Without the notify, the list would not show the new first row.
        activity.listAdapter.notifyDataSetChanged();
        return activity;
    }

    /** Taps the local paper, then its World topic. */
    public static MainActivity openWorld(MainActivity activity) {
        activity.newspaperList.performItemClick(null, 0, 0);
        // Idle after each tap so the list is rebuilt before the next position is tapped.
        idle();
        activity.newspaperList.performItemClick(null, 1, 1);
        idle();
        return activity;
    }

    public static String page(String title, String... paragraphs) {
        // Each paragraph gets a period appended, so these paragraphs are written without their
        // final period.
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>");
        for (String paragraph : paragraphs) {
            html.append("<p>").append(paragraph).append(".</p>");
        }
        return html.append("</body></html>").toString();
    }

    /** The app's utterance listener, which the test calls as the engine would. */
    public static UtteranceProgressListener utterances;
    public static String utteranceId;

    /** From now on the engine only reports the start of each utterance: the test says when one is done or stopped. */
    public static void holdUtterances() {
        // Keeps the app's own listener before replacing it, so the test can call it as the engine
        // would.
        utterances = shadowOf(speechEngine).getUtteranceProgressListener();
        // Records only the id of the last started utterance; done and error go nowhere.
        speechEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                utteranceId = id;
            }

            @Override
            public void onDone(String id) {
            }

            @Override
            public void onError(String id) {
            }
        });
    }

    public static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> spoken() {
        // Every text the shadow engine has spoken since it was created.
        return shadowOf(speechEngine).getSpokenTextList();
    }

    /** The visible texts of each row of the main list. */
    public static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.newspaperList;
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter gives no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Recursive. A hidden view, or one marked as unimportant for accessibility, gives "". A
     * TextView gives its text, and a group joins its children's non-empty texts with " | ". A row
     * holding "A" and "B" gives "A | B".
     */
    public static String texts(View view) {
        // A button's word is left out: the button says it.
        if (view.getVisibility() != View.VISIBLE || view.getImportantForAccessibility() == View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
            return "";
        }
        // Checked before ViewGroup, so a text view is never walked as a group.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    /** Pages served on 127.0.0.1 by path, as the feeds' and articles' web servers. */
    public static final Map<String, String> pages = new HashMap<>();
    /**
     * Created on the first url call and kept for the rest of the run.
     */
    public static HttpServer server;

    public static String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; a backlog of 0 leaves the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Pages are looked up by path alone; the query is ignored.
                String served = exchange.getRequestURI().getPath();
                String page = pages.get(served);
                byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
                // Paths ending in ".html" are served as HTML, everything else as RSS.
                exchange.getResponseHeaders().set("Content-Type", served.endsWith(".html") ? "text/html" : "application/rss+xml");
                // A length of -1 sends the 404 with no body; a found page is sent with its exact
                // byte length.
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        // Uses the port the system picked.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Takes title and link pairs.
     */
    public static String rss(String... titlesAndLinks) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titlesAndLinks.length; i += 2) {
            // Pair n gets day "0" followed by n, which gives a two-digit day for up to nine pairs.
            items.append("<item><title>").append(titlesAndLinks[i]).append("</title><link>").append(titlesAndLinks[i + 1])
                    .append("</link><pubDate>Mon, 0").append(i / 2 + 1).append(" Jun 2026 10:00:00 GMT</pubDate></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title><link>http://127.0.0.1/</link>"
                + "<description>d</description>" + items + "</channel></rss>";
    }

    /** A newspaper in the bundled format, as the app's input: a heading, then topics by name and URL. */
    public static Newspaper paper(String name, String... topicsAndUrls) {
        // The heading category with an empty url always comes first, so topics index 0 is the
        // heading and the given topics start at index 1.
        StringBuilder xml = new StringBuilder("<newspaper name=\"" + name + "\" url=\"http://127.0.0.1/\" description=\"Local news\" language=\"en\">");
        xml.append("<category name=\"Sections\" url=\"\"/>");
        for (int i = 0; i < topicsAndUrls.length; i += 2) {
            xml.append("<category name=\"").append(topicsAndUrls[i]).append("\" url=\"").append(topicsAndUrls[i + 1]).append("\"/>");
        }
        xml.append("</newspaper>");
        // Parsed through the same stream constructor as the bundled newspapers.
        return new Newspaper(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
