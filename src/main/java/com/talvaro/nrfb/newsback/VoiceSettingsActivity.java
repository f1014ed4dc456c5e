/*
 * Lets the user choose, for each language code, a text-to-speech engine, locale, speed, pitch and
 * volume, try them on a sample, and store them. onCreate opens the settings preferences and
 * bindControls fills the spinners from the sample languages and the installed engines. Picking a
 * language in the voice spinner loads that language's stored voice into the controls through
 * showVoice. The sample button builds a fresh engine from the controls' current values. The save
 * button stores the detection settings through Application and the voice through saveVoice, then
 * closes the screen. The engines list backs the engine spinner, and showVoice may add to it.
 */
package com.talvaro.nrfb.newsback;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.news.LanguageSamples;
import app.news.SpeechController;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

/**
 * Voice settings screen. Each language's voice is stored in "newsback_settings" as SpeechController
 * reads it back: "language_N" lists the codes, "<code>" is "<engine>#<locale>", "<code>_speed",
 * "<code>_pitch" and "<code>_volume" are percentages, and "engine_N" lists every engine the screen
 * offers, so that the default engine is still started. Nothing is written until the save button
 * is pressed.
 */
public class VoiceSettingsActivity extends Activity {

        /**
         * Offered as the only engine when TextToSpeech lists none, and used by showVoice as the
         * first entry then.
         */
        public static final String DEFAULT_ENGINE = "com.google.android.tts";
        public CheckBox disableLanguageDetectBox;
        public Spinner languageCodeSpinner, voiceLanguageSpinner, voiceEngineSpinner;
        public EditText voiceLocaleText;
        public SeekBar speedBar, pitchBar, volumeBar;
        /**
         * Sorted codes backing both language spinners, so a position in either spinner is an index
         * into this list.
         */
        public ArrayList<String> languages;
        /**
         * Backs the engine spinner's adapter; showVoice appends stored engines that are not
         * installed, and the adapter must be notified after each append.
         */
        public ArrayList<String> engines;
        /**
         * Kept so that the next sample and onDestroy can shut the previous engine down.
         */
        public TextToSpeech sampleEngine = null;
        public SharedPreferences prefs;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_voice_settings);
            // Must be opened before bindControls, which reads stored voices from it.
            prefs = getSharedPreferences("newsback_settings", MODE_PRIVATE);
            bindControls();
        }

        /**
         * Order matters here: the lists must exist before the adapters are built on them, and the
         * engine spinner, locale field and bars must be found before the voice language gets its
         * selection, because showVoice writes into all of them.
         */
        public final void bindControls() {
            Application application = (Application)getApplication();
            // The languages are the ISO 639-2 codes that have a sample text.
            languages = new ArrayList<>(new TreeSet<>(LanguageSamples.sampleTextByLanguage.keySet()));
            engines = listEngines();

            disableLanguageDetectBox = findViewById(R.id.disable_language_detect);
            disableLanguageDetectBox.setChecked(application.disableLanguageDetect);
            languageCodeSpinner = findViewById(R.id.language_code);
            languageCodeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languages));
            // indexOf gives -1 when the app's detection code has no sample text; Math.max turns
            // that into the first entry.
            languageCodeSpinner.setSelection(Math.max(0, languages.indexOf(application.languageCode)));

            voiceEngineSpinner = findViewById(R.id.voice_engine);
            voiceEngineSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, engines));
            voiceLocaleText = findViewById(R.id.voice_locale);
            speedBar = findViewById(R.id.voice_speed);
            pitchBar = findViewById(R.id.voice_pitch);
            volumeBar = findViewById(R.id.voice_volume);

            voiceLanguageSpinner = findViewById(R.id.voice_language);
            voiceLanguageSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languages));
            // Each pick reloads the controls from storage, so unsaved edits for the previously
            // shown language are lost.
            voiceLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    showVoice(languages.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The first saved language is shown first, or the detection language if none is saved;
            // an unknown code falls back to position 0.
            int first = languages.indexOf(prefs.getString("language_0", application.languageCode));
            voiceLanguageSpinner.setSelection(Math.max(0, first));
            // Fills the controls now rather than waiting for the selection listener to be called.
            showVoice(getVoiceLanguage());

            Button btn = findViewById(R.id.voice_sample);
            btn.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    speakSample();
                }
            });
            btn = findViewById(R.id.voice_save);
            btn.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saving comes before finish, so the settings are stored and the speech
                    // controller rebuilt before the screen goes.
                    saveVoice();
                    finish();
                }
            });
        }

        /**
         * The engines TextToSpeech reports as installed, or the engine SpeechController uses by
         * default when it reports none.
         */
        public ArrayList<String> listEngines() {
            // The probe needs no init listener; its engine list is read and then it is shut down
            // at once.
            ArrayList<String> list = new ArrayList<>();
            TextToSpeech probe = new TextToSpeech(this, null);
            for (TextToSpeech.EngineInfo info : probe.getEngines()) {
                list.add(info.name);
            }
            probe.shutdown();
            if (list.isEmpty()) {
                list.add(DEFAULT_ENGINE);
            }
            return list;
        }

        /**
         * Relies on the spinner having a selection, which bindControls always gives it.
         */
        public String getVoiceLanguage() {
            return languages.get(voiceLanguageSpinner.getSelectedItemPosition());
        }

        public String getVoiceEngine() {
            return engines.get(voiceEngineSpinner.getSelectedItemPosition());
        }

        /**
         * Shows the stored voice of a language; an unsaved language shows the first engine, the
         * language's own locale and normal speed, pitch and volume.
         */
        public void showVoice(String code) {
            // A stored "eng#de-DE" splits into two parts. An unsaved language gives "", which
            // splits into one empty part. So do "eng#" (Java drops trailing empty parts) and a
            // value with a second '#'. All of these count as unsaved.
            String[] voice = prefs.getString(code, "").split("#");
            String engine = voice.length == 2 ? voice[0] : engines.get(0);
            String locale = voice.length == 2 ? voice[1] : "";
            if (voice.length != 2) {
                // Takes as locale the key of an entry whose value equals the code. With several
                // matches the last in iteration order wins; with none the locale stays empty.
                for (Map.Entry<String, String> entry : Application.isoLanguageNames.entrySet()) {
                    if (entry.getValue().equals(code)) {
                        locale = entry.getKey();
                    }
                }
            }
            // A stored engine that is no longer installed is still offered, so the indexOf below
            // never returns -1.
            if (!engines.contains(engine)) {
                engines.add(engine);
                ((ArrayAdapter)voiceEngineSpinner.getAdapter()).notifyDataSetChanged();
            }
            voiceEngineSpinner.setSelection(engines.indexOf(engine));
            voiceLocaleText.setText(locale);
            // 100 is the default for all three bars; speakSample divides by 100, giving a rate,
            // pitch and volume of 1.0.
            speedBar.setProgress(prefs.getInt(code + "_speed", 100));
            pitchBar.setProgress(prefs.getInt(code + "_pitch", 100));
            volumeBar.setProgress(prefs.getInt(code + "_volume", 100));
        }

        /**
         * Speaks the language's sample with the engine, locale, speed, pitch and volume shown.
         */
        public void speakSample() {
            // Fetched before the engine starts, because the init listener speaks it later.
            final String text = LanguageSamples.getSampleText(getVoiceLanguage());
            // Only one sample engine lives at a time; a new click cuts off the previous sample.
            if (sampleEngine != null) {
                sampleEngine.shutdown();
            }
            // The third argument picks the engine by package name. Initialisation is asynchronous,
            // so onInit reads the controls as they are when init finishes, not as they were at the
            // click.
            sampleEngine = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    // A failed init plays nothing and reports nothing.
                    if (status != TextToSpeech.SUCCESS) {
                        return;
                    }
                    sampleEngine.setLanguage(SpeechController.toLocale(voiceLocaleText.getText().toString()));
                    // A bar at 150 gives a rate of 1.5f.
                    sampleEngine.setSpeechRate(speedBar.getProgress() / 100f);
                    sampleEngine.setPitch(pitchBar.getProgress() / 100f);
                    Bundle params = new Bundle();
                    params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeBar.getProgress() / 100f);
                    // QUEUE_FLUSH drops anything still queued on this engine; "sample" is the
                    // utterance id.
                    sampleEngine.speak(text, TextToSpeech.QUEUE_FLUSH, params, "sample");
                }
            }, getVoiceEngine());
        }

        /**
         * Reads prefix0, prefix1 and so on until the first missing or empty entry. With
         * language_0="eng", language_1="deu" and no language_2, it returns [eng, deu]. A gap ends
         * the list.
         */
        public ArrayList<String> readList(String prefix) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; !prefs.getString(prefix + i, "").equals(""); i++) {
                list.add(prefs.getString(prefix + i, ""));
            }
            return list;
        }

        /**
         * Saves the detection settings through Application and the shown voice for its language,
         * then rebuilds the SpeechController so that it reads them.
         */
        public void saveVoice() {
            // The detection settings are stored through Application before the voice itself.
            Application application = (Application)getApplication();
            application.disableLanguageDetect = disableLanguageDetectBox.isChecked();
            application.languageCode = languages.get(languageCodeSpinner.getSelectedItemPosition());
            application.saveSettings();

            String code = getVoiceLanguage();
            SharedPreferences.Editor editor = prefs.edit();
            // An empty locale is stored as "<engine>#", which showVoice reads back as unsaved and
            // fills with the defaults.
            editor.putString(code, getVoiceEngine() + "#" + voiceLocaleText.getText().toString().trim());
            editor.putInt(code + "_speed", speedBar.getProgress());
            editor.putInt(code + "_pitch", pitchBar.getProgress());
            editor.putInt(code + "_volume", volumeBar.getProgress());
            // This first commit makes the new voice visible to the prefs.getString call in the
            // engine loop below.
            editor.commit();

            // Saved languages keep their order, and a newly saved code is appended.
            ArrayList<String> codes = readList("language_");
            if (!codes.contains(code)) {
                codes.add(code);
            }
            // Starts from the screen's engines (installed plus any appended) and adds each saved
            // language's stored engine that is missing; a language with no stored value gives "",
            // which is skipped.
            ArrayList<String> engineNames = new ArrayList<>(engines);
            for (String language : codes) {
                String engine = prefs.getString(language, "").split("#")[0];
                if (!engine.equals("") && !engineNames.contains(engine)) {
                    engineNames.add(engine);
                }
            }
            // The language list only grows, so rewriting indices 0 to size-1 leaves no stale tail.
            for (int i = 0; i < codes.size(); i++) {
                editor.putString("language_" + i, codes.get(i));
            }
            for (int i = 0; i < engineNames.size(); i++) {
                editor.putString("engine_" + i, engineNames.get(i));
            }
            // The engine list ends at its first missing entry.
            editor.remove("engine_" + engineNames.size());
            // Committed before the reset, so the rebuilt controller reads the new values.
            editor.commit();
            application.resetSpeechController();
        }

        @Override
        public void onDestroy() {
            // Releases the last sample's engine with the screen.
            if (sampleEngine != null) {
                sampleEngine.shutdown();
            }
            super.onDestroy();
        }
}
