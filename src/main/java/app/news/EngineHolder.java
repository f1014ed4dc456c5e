/*
 * Holds one text-to-speech engine with its name and an int state that SpeechController sets: 0
 * when created, 2 once initialized, TextToSpeech.ERROR on failure. The engine is null until set,
 * and shutdown skips a null engine.
 */
package app.news;

import android.speech.tts.TextToSpeech;

public class EngineHolder {
    private String engineName;
    private TextToSpeech engine;
    private int engineState;

    public EngineHolder(String name){
        this.engineName = name;
        this.engine = null;
        this.engineState = 0;
    }

    public String getName(){
        return engineName;
    }

    public int getState(){
        return this.engineState;
    }

    public TextToSpeech getEngine(){
        return engine;
    }

    public void shutdown(){
        if(engine != null)
            engine.shutdown();
    }

    public void setState(int state){
        this.engineState = state;
    }

    public void setEngine(TextToSpeech engine){
        this.engine = engine;
    }
}
