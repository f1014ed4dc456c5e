/*
 * Reads text that arrives by local broadcast aloud through Android TextToSpeech, one sentence per
 * utterance. On construction it loads per-language settings and engine names from preferences,
 * then initializes the named engines one at a time, each EngineInitListener starting the next, or
 * else creates the Google engine directly. For each text, loadText picks an engine and voice
 * settings from the detected language and splits the text into sentences. speakSentence then
 * speaks sentences[index], UtteranceListener.onDone moves index on, and onStop hands over to
 * seekByMode. The fields state, mode, index and sentences are written by both the receiver and the
 * engine callbacks, and utteranceSeq ties each callback to the text that started it.
 */
package app.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.talvaro.nrfb.newsback.Application;
import com.talvaro.nrfb.newsback.R;
import com.talvaro.nrfb.newsback.clsCLD2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class SpeechController {

    /**
     * currentEngine is chosen again for each text by loadText. defaultEngine is the fallback: the
     * Google engine, either created directly when no names are configured or taken over when it
     * appears in the list and initializes.
     */
    private TextToSpeech currentEngine = null;
    private TextToSpeech defaultEngine = null;
    private Context context;
    /**
     * Length of the raw text before normalization. The 10% and 1% seeks measure against it.
     */
    private int textLength = 0;
    private volatile ArrayList<String> sentences = new ArrayList<>();
    /**
     * Filled from the preference keys engine_0, engine_1 and so on. engines gets one holder per
     * initialization step in the same order, so engines.get(engineIndex) belongs to
     * engineNames.get(engineIndex).
     */
    volatile ArrayList<String> engineNames = null;
    volatile ArrayList<EngineHolder> engines = new ArrayList<>();
    /**
     * Position of the engine that is initializing now. shutdown sets it to engineNames.size() so
     * the next onInit returns at once.
     */
    private int engineIndex;
    private ArrayList<Channel> languages = new ArrayList<>();
    /**
     * Last language code that mapped successfully. It is reused when detection gives an unknown
     * result.
     */
    private String lastLang = null;
    /**
     * Last READ_ action received. It is set by the receiver only.
     */
    private String action = "";
    /**
     * The engine currently being initialized. Each EngineInitListener step replaces it.
     */
    private TextToSpeech initEngine;

    /**
     * state holds SPEAK_* values. mode says what the next seekByMode call, usually from onStop,
     * should do. index is the current sentence.
     */
    private volatile int state;
    private volatile int mode;
    private volatile int index;
    /**
     * Raised for each loaded text and put into every utterance id, so callbacks from an earlier
     * text can be recognised and dropped.
     */
    private volatile int utteranceSeq;

    public SpeechController(Context ctx){
        this.context = ctx;
        loadLanguages();
        loadEngineNames();
        // A mode of -1 falls to the default case of seekByMode, so nothing is spoken before a text
        // is started.
        mode = -1;
        registerReceivers();
        engineIndex = 0;

        // loadEngineNames must already have run, because engineNames is null until then.
        if(engineNames.size()>0) {
            engines.add(new EngineHolder(engineNames.get(engineIndex)));
            initEngine = new TextToSpeech(context, new EngineInitListener(), engineNames.get(engineIndex));
        }else{
            defaultEngine = new TextToSpeech(context, new DefaultInitListener(), "com.google.android.tts");
        }
    }

    /**
     * A READ_MSG text keeps state at SPEAK_READY while it plays, so this returns false during
     * messages.
     */
    public boolean isSpeaking(){
        return state == SPEAK_SPEAKING;
    }

    /**
     * Reads names until a key is missing, empty or "end". For example, engine_0="a" and
     * engine_1="end" give ["a"].
     */
    private void loadEngineNames(){
        engineNames = new ArrayList<>();
        String n;
        SharedPreferences prefs = context.getSharedPreferences("newsback_settings", Context.MODE_PRIVATE);
        int i = 0;

        while(true){
            n = prefs.getString("engine_" + Integer.toString(i), "");
            if(n.equals("") || n.equals("end"))
                break;

            engineNames.add(n);
            i++;
        }
    }

    /**
     * Reads language_0, language_1 and so on until one is empty. Speed, pitch and volume default
     * to 100. The value stored under the code itself must split on "#" into exactly two parts:
     * "x#y" gives category x and url y, while "x" or "a#b#c" leaves both empty.
     */
    private void loadLanguages(){
        Channel a;
        String[] tmp;
        String category, url;
        int readSpeed, readVolume, readPitch;
        SharedPreferences prefs = context.getSharedPreferences("newsback_settings", Context.MODE_PRIVATE);
        int index = 0;
        String languageCode;

        while(true){
            languageCode = prefs.getString("language_" + index, "");
            if(languageCode.equals(""))
                break;

            readSpeed = prefs.getInt(languageCode + "_speed", 100);
            readPitch = prefs.getInt(languageCode + "_pitch", 100);
            readVolume = prefs.getInt(languageCode + "_volume", 100);

            url = prefs.getString(languageCode, "");
            if(!url.equals("")){
                tmp = url.split("#");
                if(tmp.length == 2){
                    category = tmp[0];
                    url = tmp[1];
                }else{
                    category = "";
                    url = "";
                }
            }else{
                category = "";
                url = "";
            }

            a = new Channel("",languageCode,readSpeed,readVolume,readPitch,category,url);
            languages.add(a);
            index++;
        }
    }

    /**
     * Runs after an engine stop, through onStop, or directly when nothing is playing. Pause mode
     * (SPEAK_PAUSING, 3) and stop mode (SPEAK_STOPPING, 2) fall to the default case, so the stop
     * they cause speaks nothing.
     */
    public void seekByMode(){
        int length;
        switch(mode){
            case MODE_NORMAL:
            case SPEAK_SPEAKING:
            case SPEAK_SEEKED:
                // Replays the current sentence only while state is SPEAK_SPEAKING.
                if(isSpeaking() == false) break;
                if(index < sentences.size())
                    speakSentence(index);
                break;
            case SPEAK_FORWARD:
                // Forward by about 10%: sentence lengths are added from index until they pass
                // textLength / 10. For example, with textLength 1000 and 40-character sentences
                // starting at index 2, the sum goes 40, 80, 120, so index lands on 5. Below 10
                // characters the limit is 0 and the seek moves one sentence.
                length = textLength / 10;
                int cur = 0;
                while(index < sentences.size()-1) {
                    cur += sentences.get(index).length();
                    index++;
                    if(cur > length)
                        break;
                }
                if(index < sentences.size()-1) {
                    speakSentence(index);
                }else{
                    // Clamps to the last sentence, including when index was already past the end
                    // after the final onDone.
                    index = sentences.size()-1;
                    speakSentence(index);
                }
                // SEEKED makes a later onStop replay the new sentence instead of seeking again.
                mode = SPEAK_SEEKED;
                break;
            // Back by about 10%. The loop stops at 0, so index never goes negative, and the else
            // branch is a guard only. After the last onDone, index is past the end and counts
            // back from the last sentence.
            case SPEAK_BACKWARD:
                length = textLength / 10;
                cur = 0;
                index = Math.min(index, sentences.size()-1);
                while(index > 0) {
                    cur += sentences.get(index).length();
                    index--;
                    if(cur > length)
                        break;
                }
                if(index >= 0) {
                    speakSentence(index);
                }else{
                    index = 0;
                    speakSentence(index);
                }
                mode = SPEAK_SEEKED;
                break;
            // Same as SPEAK_FORWARD but with a 1% step (textLength / 100).
            case 5:
                // Below 100 characters of text the limit is 0, so each step moves a single
                // sentence.
                length = textLength / 100;
                cur = 0;
                while(index < sentences.size()-1) {
                    cur += sentences.get(index).length();
                    index++;
                    if(cur > length)
                        break;
                }
                if(index < sentences.size()-1) {
                    speakSentence(index);
                }else{
                    index = sentences.size()-1;
                    speakSentence(index);
                }
                mode = SPEAK_SEEKED;
                break;
            // Same as SPEAK_BACKWARD but with a 1% step.
            case 4:
                length = textLength / 100;
                cur = 0;
                index = Math.min(index, sentences.size()-1);
                while(index > 0) {
                    cur += sentences.get(index).length();
                    index--;
                    if(cur > length)
                        break;
                }
                if(index >= 0) {
                    speakSentence(index);
                }else{
                    index = 0;
                    speakSentence(index);
                }
                mode = SPEAK_SEEKED;
                break;
            default:
                break;
        }
    }

    /**
     * All eight actions go to the same receiver, and shutdown removes them with a single
     * unregisterReceiver call.
     */
    private void registerReceivers(){
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.READ_ARTICLE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.READ_MSG"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_PAUSE"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_RESUME"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_START"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_STOP"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.ACTION_BACK"));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.ACTION_FORWARD"));
    }

    /**
     * Always starts again from sentence 0. With no sentences loaded it shows a toast instead and
     * returns true.
     */
    private boolean startSpeaking(){
        state = SPEAK_READY;
        mode = MODE_NORMAL;

        if(state == SPEAK_ERROR){
            showToast(R.string.notification_tts_error);
            return false;
        }

        if(sentences == null){
            showToast(R.string.error_article_not_ready);
            return true;
        }

        if(sentences.size() == 0){
            showToast(R.string.error_article_not_ready);
            return true;
        }

        speakSentence(0);
        return true;
    }

    /**
     * index is kept, so resume replays the interrupted sentence from its beginning. The PAUSING
     * mode makes the stop callback do nothing.
     */
    private void pauseSpeaking(){
        mode = SPEAK_PAUSING;
        state = SPEAK_PAUSED;
        stopEngine();
    }

    private void resumeSpeaking(){
        // Acts only after a pause.
        if(state != SPEAK_PAUSED) return;

        // With SPEAK_SPEAKING as the mode, a later onStop replays the current sentence.
        mode = SPEAK_SPEAKING;
        speakSentence(index);
    }

    private void stopEngine(){
        if(currentEngine != null)
            if(currentEngine.isSpeaking())
                currentEngine.stop();
    }

    /**
     * STOPPING mode makes the onStop caused by stopEngine speak nothing.
     */
    private void reset(){
        index = 0;
        sentences.clear();
        mode = SPEAK_STOPPING;
        state = SPEAK_READY;
        stopEngine();
    }

    public int getState(){
        return state;
    }

    public void skipForward(){
        // Seeking works only when the last text received was an article.
        if(!action.equals("com.talvaro.nrfb.newsback.READ_ARTICLE")) return;

        // sentences is non-empty only after loadText has found an engine, so currentEngine is set
        // in the else branch.
        if(sentences.size() == 0){
            showToast(R.string.no_article_found);
        }else{
            // While speaking, stopping the engine lets its onStop callback run seekByMode.
            // Otherwise the seek runs here directly.
            mode = SPEAK_FORWARD;

            if(currentEngine.isSpeaking())
                currentEngine.stop();
            else
                seekByMode();
        }
    }

    public void skipBack(){
        if(!action.equals("com.talvaro.nrfb.newsback.READ_ARTICLE")) return;

        if(sentences.size() == 0){
            showToast(R.string.no_article_found);
        }else{
            // Works the same way as skipForward, in the other direction.
            mode = SPEAK_BACKWARD;

            if(currentEngine.isSpeaking())
                currentEngine.stop();
            else
                seekByMode();
        }
    }

    /**
     * Engine holders whose initialization failed have already been shut down once and are shut
     * down again here. An engine still initializing is shut down too, and starts no further ones.
     */
    public void shutdown(){
        for(EngineHolder e : engines){
            e.shutdown();
        }
        engineIndex = engineNames.size();
        if(initEngine != null)
            initEngine.shutdown();

        // A failure here is swallowed so the receiver is still unregistered. defaultEngine can be
        // the same object as one held in engines.
        try {
            if (defaultEngine != null)
                defaultEngine.shutdown();
        }catch(Exception e){}

        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void showToast(int resId){
        // Any exception from creating or showing the toast is printed and swallowed, so engine
        // callbacks that call this keep running.
        try{
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the text actions are saved, before dispatching. skipForward, skipBack and
            // speakSentence decide what to do based on the last text received.
            if(intent.getAction().startsWith("com.talvaro.nrfb.newsback.READ_"))
                action = intent.getAction();

            if(intent.getAction().equals("com.talvaro.nrfb.newsback.SPEAK_STOP")) {
                reset();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.SPEAK_START")) {
                startSpeaking();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.SPEAK_RESUME")) {
                resumeSpeaking();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.SPEAK_PAUSE")) {
                pauseSpeaking();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.READ_ARTICLE")) {
                // reset runs first. loadText then raises utteranceSeq, so the stop callback from
                // the old utterance carries the previous number and is ignored.
                reset();
                String text = intent.getExtras().getString("extra");
                loadText(text, "com.talvaro.nrfb.newsback.READ_ARTICLE");
                startSpeaking();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.READ_MSG")) {
                reset();
                String text = intent.getExtras().getString("extra");
                // Messages get the article action here, so they are split into sentences the same
                // way as articles.
                loadText(text, "com.talvaro.nrfb.newsback.READ_ARTICLE");
                startSpeaking();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.ACTION_BACK")) {
                skipBack();
            }else if(intent.getAction().equals("com.talvaro.nrfb.newsback.ACTION_FORWARD")) {
                skipForward();
            }
        }
    };

    /**
     * "en" gives Locale("en"), "en_US" gives ("en","US") and three parts give language, country
     * and variant. Four or more parts, or an exception such as one from a null input, give null.
     */
    public static Locale toLocale(String ln){
        try{
            String[] s = ln.split("_");
            switch(s.length){
                case 1:
                    return new Locale(s[0]);
                case 2:
                    return new Locale(s[0], s[1]);
                case 3:
                    return new Locale(s[0], s[1], s[2]);
                default:
                    break;
            }
        }catch(Exception e) {
            return null;
        }
        return null;
    }

    /**
     * When detection is disabled, returns the language_code preference (empty by default).
     * Otherwise the CLD2 result is mapped through Application.isoLanguageNames. On a miss it falls
     * back to lastLang, then to the ISO3 code of the device locale, and only a successful mapping
     * updates lastLang.
     */
    private String detectLanguage(String text){
        SharedPreferences prefs = context.getSharedPreferences("newsback_settings", Context.MODE_PRIVATE);
        boolean languageDetectDisabled = prefs.getBoolean("disable_language_detect", false);
        String languageCode;
        String lang;

        if(languageDetectDisabled){
            lang = prefs.getString("language_code", "");
        }else {
            lang = clsCLD2.detectLanguage(text);
            languageCode = Application.isoLanguageNames.get(lang);
            if (languageCode == null) {
                if (lastLang != null) {
                    languageCode = lastLang;
                } else {
                    languageCode = toIso3(Locale.getDefault());
                }
            } else {
                lastLang = languageCode;
            }
            lang = languageCode;
        }

        return lang;
    }

    /**
     * mode shares one value space with the SPEAK_* constants used as modes (1 to 3) and the 1%
     * seek cases (4 and 5), so these values must stay different from those.
     */
    private static final int MODE_NORMAL = 0;

    private static final int SPEAK_FORWARD = 7;
    private static final int SPEAK_BACKWARD = 6;
    private static final int SPEAK_SEEKED = 8;

    /**
     * Returns 2 for null text, 5 when no engine is available and 1 once sentences are loaded. It
     * picks the first language entry whose url equals the detected code and whose category is
     * non-empty, then the first initialized engine (state 2) named after that category, else
     * defaultEngine.
     */
    private int loadText(String text, String action){
        Channel languageSettings = null;
        String tmp;
        String language;
        Iterator<Channel> iter;

        if(text == null)
            return 2;

        // Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative number.
        if(utteranceSeq < Integer.MAX_VALUE)
            utteranceSeq++;
        else
            utteranceSeq = 0;

        textLength = text.length();
        tmp = Normalizer.normalize(text, Normalizer.Form.NFC);
        language = detectLanguage(tmp);

        if(languages != null){
            if(languages.size() > 0){
                iter = languages.iterator();

                while(iter.hasNext()){
                    languageSettings = iter.next();
                    if(language.equals(languageSettings.url)){
                        if(languageSettings.category != null && languageSettings.category.equals("") == false){
                            break;
                        }
                    }
                    // Cleared after every non-matching entry, so languageSettings is non-null only
                    // when the loop broke on a match. For example, detected "eng" against an entry
                    // with url "eng" and an empty category gives null.
                    languageSettings = null;
                }
            }
        }

        currentEngine = null;
        if(languageSettings != null && engines.size() > 0){
            for(int i = 0;i<engines.size();i++){
                // state 2 marks an engine that finished initializing
                if(engines.get(i).getState() == 2){
                    if(engines.get(i).getName().equals(languageSettings.category)){
                        currentEngine = engines.get(i).getEngine();
                        break;
                    }
                }
            }
        }

        if(currentEngine == null)
            currentEngine = defaultEngine;

        if(currentEngine == null)
            return 5;

        try{
            // Stored values are percentages: a speed of 150 gives a rate of 1.5. volume changes
            // only when an entry matched, otherwise the value from an earlier text stays. Setting
            // failures are printed and the text still loads.
            if(languageSettings != null){
                volume = languageSettings.timeout;
                currentEngine.setSpeechRate(languageSettings.refreshRate / 100f);
                currentEngine.setPitch(languageSettings.maxItems / 100f);
                currentEngine.setLanguage(toLocale(languageSettings.iconPath));
            }else{
                currentEngine.setLanguage(new Locale(language));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        sentences.clear();
        index = 0;
        String[] paras;
        String[] sentence;

        // Paragraphs are split on newlines, then sentences on ". ", which drops the period and
        // space. A sentence longer than the engine input limit is split further on ", ", with
        // clauses trimmed and empty ones dropped.
        if(action.equals("com.talvaro.nrfb.newsback.READ_ARTICLE")){
            paras = tmp.split("\n");

            for(int i = 0;i<paras.length;i++){
                sentence = paras[i].split("\\. ");
                for(int j = 0;j<sentence.length;j++) {
                    if (sentence[j].length() <= TextToSpeech.getMaxSpeechInputLength()) {
                        sentences.add(sentence[j]);
                    }else{
                        String[] clauses = sentence[j].split("\\, ");
                        for(int k = 0;k<clauses.length;k++){
                            clauses[k] = clauses[k].trim();
                            if(clauses[k].equals("") == false)
                                sentences.add(clauses[k]);
                        }
                    }
                }
            }
        }else{
            sentences.add(tmp);
        }

        return 1;
    }

    /**
     * Returns "zxx" for a null locale or when the locale has no ISO3 language code.
     */
    public static String toIso3(Locale l){
        if(l == null)
            return "zxx";

        try{
            return l.getISO3Language();
        }catch(Exception e){
            return "zxx";
        }
    }

    /**
     * An index outside the list only sets state to READY. This is how playback ends after a seek
     * or the last sentence.
     */
    private void speakSentence(int index){
        if(state == SPEAK_ERROR){
            showToast(R.string.notification_tts_error);
            return;
        }

        if(index < 0 || index >= sentences.size()){
            state = SPEAK_READY;
            return;
        }

        // Messages leave state at READY, so the normal cases in seekByMode do not replay them.
        if(action.equals("com.talvaro.nrfb.newsback.READ_MSG")){
            state = SPEAK_READY;
        }else{
            state = SPEAK_SPEAKING;
        }

        this.index = index;
        // For example, sequence 7 and sentence 12 give "7-12". The listener splits on "-" to
        // compare the sequence.
        String utteranceId=Integer.toString(utteranceSeq)+"-"+Integer.toString(index);

        // Before Lollipop the engine takes a HashMap of string parameters, from Lollipop on a
        // Bundle plus a separate utterance id. QUEUE_FLUSH drops anything still queued.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> map = new HashMap<>();
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(volume / 100f));
            currentEngine.speak(sentences.get(index), TextToSpeech.QUEUE_FLUSH, map);
        }else{
            Bundle bundle = new Bundle();
            bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume / 100f);
            currentEngine.speak(sentences.get(index), TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
        }
    }

    private void broadcast(String action){
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Values stored in state. Several of them also serve as mode values in seekByMode.
     */
    private static final int SPEAK_READY = 0;
    private static final int SPEAK_SPEAKING = 1;
    private static final int SPEAK_PAUSED = 2;
    private static final int SPEAK_STOPPING = 2;
    private static final int SPEAK_PAUSING = 3;
    private static final int SPEAK_ERROR = -1;

    /**
     * Percentage from 0 to 100, sent to the engine as volume / 100, for example 80 becomes 0.8.
     */
    private int volume = 100;

    class DefaultInitListener implements TextToSpeech.OnInitListener{
        @Override
        public void onInit(int status) {
            // On failure defaultEngine becomes null, so loadText returns 5 when no configured
            // engine matches.
            if(status == TextToSpeech.SUCCESS){
                defaultEngine.setOnUtteranceProgressListener(new UtteranceListener());
            }else{
                defaultEngine = null;
            }
        }
    }

    /**
     * Each call settles the engine at engineIndex, then creates the holder and engine for the next
     * name. Engines are therefore initialized strictly one after another. On success the holder
     * gets state 2, and the Google engine also becomes the default.
     */
    class EngineInitListener implements TextToSpeech.OnInitListener{
        @Override
        public void onInit(int status) {
            if(engineIndex >= engineNames.size())
                return;

            if(status == TextToSpeech.SUCCESS){
                initEngine.setOnUtteranceProgressListener(new UtteranceListener());
                engines.get(engineIndex).setEngine(initEngine);
                engines.get(engineIndex).setState(2);
                if(engines.get(engineIndex).getName().equals("com.google.android.tts"))
                    defaultEngine = initEngine;
            }else{
                // Failed engines are shut down and kept with state TextToSpeech.ERROR, so loadText
                // never selects them.
                initEngine.shutdown();
                engines.get(engineIndex).setEngine(initEngine);
                engines.get(engineIndex).setState(TextToSpeech.ERROR);
            }

            engineIndex++;
            if(engineIndex < engineNames.size()){
                engines.add(new EngineHolder(engineNames.get(engineIndex)));
                initEngine = new TextToSpeech(context, new EngineInitListener(), engineNames.get(engineIndex));
            }
        }
    }

    class UtteranceListener extends UtteranceProgressListener{
        @Override
        public void onStart(String uttId){

        }

        @Override
        public void onDone(String uttId){
            // Moves on to the next sentence. After the last one, it announces completion and
            // returns to READY. As in onStop, a callback left over from a replaced text is ignored.
            String[] comp = uttId.split("\\-");
            // Ids that do not split into exactly two parts skip the sequence check.
            if(comp.length == 2 && Integer.parseInt(comp[0]) != utteranceSeq)
                return;
            index++;
            if(index < sentences.size()){
                speakSentence(index);
            }else{
                broadcast("com.talvaro.nrfb.newsback.SPEAK_COMPLETED");
                state = SPEAK_READY;
            }
        }

        @Override
        public void onStop(String uttId, boolean interrupted) {
            // Stops from an earlier text are dropped. Otherwise seekByMode decides from the
            // current mode whether to replay, seek or do nothing.
            String[] comp = uttId.split("\\-");
            if(comp.length == 2){
                int instanceId = Integer.parseInt(comp[0]);
                if(instanceId != utteranceSeq)
                    return;
            }
            seekByMode();
        }

        @Override
        public void onError(String uttId){
            // Speaking halts at the failed sentence. index is unchanged and no next sentence is
            // started.
            state = SPEAK_READY;
            showToast(R.string.error_speaking);
        }

        @Override
        public void onError(String uttId, int errCode){
            // Same handling as the single-argument overload.
            state = SPEAK_READY;
            showToast(R.string.error_speaking);
        }
    }
}
