/*
 * Robolectric tests of the voice settings screen: opening it from the navigation drawer, speaking
 * a sample, saving a voice per language and checking that reading then uses the saved voice. Each
 * test reads saved values from the "newsback_settings" file through prefs() and opens screens
 * through open(). Speech is checked on the TextToSpeech returned by initSpeech() after the action
 * that creates it, and reading is triggered by a local READ_MSG broadcast.
 */
package com.talvaro.nrfb.newsback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;

import app.news.LanguageSamples;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VoiceSettingsTest extends AppHost {

    /**
     * Mode 0 is private mode; the asserts rely on the screen saving to this same file name.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("newsback_settings", 0);
    }

    /**
     * setup() drives the activity through create, start and resume; idle() is called before the
     * activity is handed back.
     */
    static VoiceSettingsActivity open() {
        ActivityController<VoiceSettingsActivity> controller = Robolectric.buildActivity(VoiceSettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    @Test
    public void drawerItemOpensVoiceSettings() {
        MainActivity activity = start();
        // Calls the drawer listener directly with the menu item, so getNextStartedActivity()
        // returns the intent that item launched.
        activity.onNavigationItemSelected(((NavigationView) activity.navView).getMenu().findItem(R.id.nav_voice_settings));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(VoiceSettingsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void savedVoiceIsReadBackAndItsSampleSpoken() {
        prepare();
        VoiceSettingsActivity screen = open();
        screen.disableLanguageDetectBox.setChecked(true);
        // Spinner positions are found by three-letter language code in the screen's languages
        // list.
        screen.languageCodeSpinner.setSelection(screen.languages.indexOf("deu"));
        screen.voiceLanguageSpinner.setSelection(screen.languages.indexOf("deu"));
        idle();
        screen.voiceLocaleText.setText("de_DE");
        screen.speedBar.setProgress(150);
        screen.findViewById(R.id.voice_sample).performClick();
        // The sample click creates a TextToSpeech, and it must speak the German sample text with
        // the locale that "de_DE" names.
        TextToSpeech sample = initSpeech();
        assertEquals(LanguageSamples.getSampleText("deu"), shadowOf(sample).getLastSpokenText());
        assertEquals(Locale.GERMANY, shadowOf(sample).getCurrentLanguage());

        screen.findViewById(R.id.voice_save).performClick();
        assertEquals("deu", prefs().getString("language_0", ""));
        // Each language's voice is saved under its code as engine, "#", then locale.
        assertEquals("com.google.android.tts#de_DE", prefs().getString("deu", ""));
        assertEquals("com.google.android.tts", prefs().getString("engine_0", ""));
        // Speed is kept per language under the code plus "_speed", here 150.
        assertEquals(150, prefs().getInt("deu_speed", 0));

        // The rebuilt SpeechController starts the listed engine and speaks German with its voice.
        TextToSpeech engine = initSpeech();
        Intent read = new Intent("com.talvaro.nrfb.newsback.READ_MSG").putExtra("extra", "Guten Tag");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(read);
        idle();
        assertEquals("Guten Tag", shadowOf(engine).getLastSpokenText());
        assertEquals(Locale.GERMANY, shadowOf(engine).getCurrentLanguage());

        // A new screen must load every saved value back from the file.
        VoiceSettingsActivity again = open();
        assertEquals("deu", again.getVoiceLanguage());
        assertEquals("de_DE", again.voiceLocaleText.getText().toString());
        assertEquals(150, again.speedBar.getProgress());
        assertTrue(again.disableLanguageDetectBox.isChecked());
    }

    @Test
    public void voiceOnAnotherEngineKeepsTheDefaultEngineForOtherLanguages() throws Exception {
        prepare();
        // Registers both packages as services answering the TTS service action in the default
        // category, so the screen can list two engines.
        for (String name : new String[] {VoiceSettingsActivity.DEFAULT_ENGINE, "org.other.tts"}) {
            ComponentName service = new ComponentName(name, name + ".Engine");
            shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
            IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForService(service, filter);
        }
        VoiceSettingsActivity screen = open();
        screen.voiceLanguageSpinner.setSelection(screen.languages.indexOf("fra"));
        idle();
        screen.voiceEngineSpinner.setSelection(screen.engines.indexOf("org.other.tts"));
        screen.findViewById(R.id.voice_save).performClick();
        // Only a language and an engine were picked, yet "fr" is saved as the locale.
        assertEquals("org.other.tts#fr", prefs().getString("fra", ""));

        // Two engines start; an English message must be spoken by the first, so languages without
        // their own entry keep the default engine.
        TextToSpeech google = initSpeech();
        initSpeech();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.talvaro.nrfb.newsback.READ_MSG").putExtra("extra", "Good morning"));
        idle();
        assertEquals("Good morning", shadowOf(google).getLastSpokenText());
    }

    @Test
    public void unsavedSettingsHaveNoEntriesAndDetectLanguage() {
        prepare();
        VoiceSettingsActivity screen = open();
        assertFalse(screen.disableLanguageDetectBox.isChecked());
        assertEquals("com.google.android.tts", screen.getVoiceEngine());
        assertEquals(100, screen.speedBar.getProgress());
        assertEquals("", prefs().getString("language_0", ""));
        assertEquals("", prefs().getString("engine_0", ""));
    }
}
