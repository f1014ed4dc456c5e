package com.talvaro.nrfb.newsback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.news.HistoryStack;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's part, for the start and the tests: permissions granted, media info for the sounds,
 * the speech engine's init completed, touch mode, background tasks run as they are started.
 */
public class AppHost {

    public static TextToSpeech speechEngine;

    public static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    public static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone's screen starts in touch mode, where lists keep no selection.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HistoryStack.items.clear();
        speechEngine = initSpeech();
    }

    /** Completes the init of the engine created last and returns it. */
    public static TextToSpeech initSpeech() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    public static MainActivity start() {
        prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> spoken() {
        return shadowOf(speechEngine).getSpokenTextList();
    }

    /** The visible texts of each row of the main list. */
    public static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        ListView list = activity.newspaperList;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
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
}
