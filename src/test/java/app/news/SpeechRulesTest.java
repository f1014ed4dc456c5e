/*
 * Tests the app's speech through the local broadcasts it listens to, with the engine replaced by
 * Robolectric's shadow. send posts an action with an optional "extra" text and runs the main
 * looper so that the receiver and the speech calls run before it returns. read returns only what
 * the engine spoke for one text, by comparing the spoken list before and after. The tests cover
 * splitting text into pieces, seeking by a tenth, ignoring a stale stop, and choosing the
 * language. Each test calls prepare first, so speechEngine is the initialised engine.
 */
package app.news;

import static com.talvaro.nrfb.newsback.AppHost.app;
import static com.talvaro.nrfb.newsback.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.talvaro.nrfb.newsback.AppHost;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class SpeechRulesTest extends AppHost {

    static void send(String action, String extra) {
        // Every action shares this prefix; the text travels under "extra".
        Intent intent = new Intent("com.talvaro.nrfb.newsback." + action);
        if (extra != null) {
            intent.putExtra("extra", extra);
        }
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        // Local broadcasts are delivered on the main looper, so the receiver has not run until it
        // idles.
        idle();
    }

    static List<String> read(String text) {
        int count = spoken().size();
        send("READ_ARTICLE", text);
        return spoken().subList(count, spoken().size());
    }

    static Locale language() {
        return shadowOf(speechEngine).getCurrentLanguage();
    }

    @Test
    public void textIsSplitIntoParagraphsSentencesAndLongPieces() {
        prepare();
        // A newline splits paragraphs and ". " splits sentences. The asserted pieces drop the
        // period inside a paragraph but keep it on "Two." at the paragraph end.
        assertEquals(Arrays.asList("One", "Two.", "Three"), read("One. Two.\nThree"));
        String clause = "a clause of several words that goes on";
        StringBuilder longSentence = new StringBuilder(clause);
        // Grows the sentence with comma-joined clauses until it exceeds the engine's maximum input
        // length.
        while (longSentence.length() <= TextToSpeech.getMaxSpeechInputLength()) {
            longSentence.append(", ").append(clause);
        }
        // The trailing ", " makes every clause, the last included, end in a comma.
        List<String> pieces = read(longSentence + ", ");
        assertEquals(clause, pieces.get(0));
        // n clauses joined by ", " give a length of n*(c+2)-2. Integer division by c+2 gives n-1,
        // plus one gives n, so each clause is expected to be spoken as its own piece.
        assertEquals(longSentence.length() / (clause.length() + 2) + 1, pieces.size());
    }

    @Test
    public void seekingMovesByATenthAndStopsAtBothEnds() {
        prepare();
        // Each sentence stays current until the test reports it done, so the seeks below start
        // from a known sentence.
        holdUtterances();
        // Ten sentences, so a tenth of the text is one sentence.
        read("s0 is here. s1 is here. s2 is here. s3 is here. s4 is here. s5 is here. s6 is here. s7 is here. s8 is here. s9 is here.");
        send("ACTION_FORWARD", null);
        assertEquals("s2 is here", lastSpoken());
        for (int i = 0; i < 12; i++) {
            send("ACTION_FORWARD", null);
        }
        // After twelve more forwards the position stops at the last sentence, which keeps its
        // final period.
        assertEquals("s9 is here.", lastSpoken());
        // Read to its end, back goes on from a tenth before the last sentence.
        utterances.onDone(utteranceId);
        send("ACTION_BACK", null);
        // Back from the end is expected to go on at s7.
        assertEquals("s7 is here", lastSpoken());
        for (int i = 0; i < 12; i++) {
            send("ACTION_BACK", null);
        }
        assertEquals("s0 is here", lastSpoken());
        // Messages are not sought.
        send("READ_MSG", "A message. Of two sentences");
        send("ACTION_FORWARD", null);
        // A message in progress is expected to be left where it is by a forward.
        assertEquals("A message", lastSpoken());
    }

    static String lastSpoken() {
        return spoken().get(spoken().size() - 1);
    }

    @Test
    public void aStopFromAnEarlierTextIsIgnored() {
        prepare();
        holdUtterances();
        read("First text");
        idle();
        // The id of the first text's utterance, stopped later on purpose.
        String earlier = utteranceId;
        read("Second text");
        idle();
        int count = spoken().size();
        // A stop carrying the earlier text's id must not make the app speak.
        utterances.onStop(earlier, true);
        assertEquals(count, spoken().size());
        // A stop for the current utterance is expected to make the app speak the current text
        // again, exactly once.
        utterances.onStop(utteranceId, true);
        assertEquals("Second text", lastSpoken());
        assertEquals(count + 1, spoken().size());
    }

    @Test
    public void languageIsDetectedOrSetOrFallsBack() {
        prepare();
        // Digits alone give no language, so the device locale is expected, in its three-letter
        // form.
        read("12345");
        assertEquals(new Locale(SpeechController.toIso3(Locale.getDefault())), language());
        read("Der Hund läuft schnell über die grüne Wiese und bellt laut.");
        assertEquals(new Locale("deu"), language());
        // Text with no detectable language keeps the last detected one.
        read("12345");
        assertEquals(new Locale("deu"), language());

        // With detection off, the fixed code "fra" is expected to win even for German text.
        app().getSharedPreferences("newsback_settings", 0).edit()
                .putBoolean("disable_language_detect", true).putString("language_code", "fra").commit();
        read("Der Hund läuft schnell über die grüne Wiese und bellt laut.");
        assertEquals(new Locale("fra"), language());
    }
}
