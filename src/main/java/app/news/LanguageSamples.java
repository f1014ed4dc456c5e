/*
 * Maps three-letter language codes to one sample sentence per language and fills in that
 * language's own name. The static initializer fills sampleTextByLanguage once, when the class is
 * first initialized. getSampleText then looks up the code, builds a Locale from the same code, and
 * puts that locale's display name, written in that same locale, in place of the %s marker. Codes
 * with no entry give an empty string. The map is the only shared state, and nothing in the class
 * changes it after initialization.
 */
package app.news;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members, so it is used through the class name and keeps no per-instance state.
 */
public class LanguageSamples {
    /**
     * Keys are three-letter lowercase codes, and each value holds a %s marker for the language
     * name. final fixes only the reference, and the map itself is a plain HashMap. Any caller can
     * add or remove entries, and concurrent writes are not synchronized. The static block below
     * must assign it exactly once, as the final modifier requires.
     */
    public final static HashMap<String, String> sampleTextByLanguage;

    static {
        // Two-letter table; built but never stored
        new HashMap<String, String>() {{
            put("en", "This is a sample of text spoken in %s");
            put("af", "Hierdie is 'n voorbeeld van gesproke teks in %s");
            put("am", "\u12ed\u1204 \u1260%s \u120b\u12ed \u12e8\u1270\u1290\u1308\u1228 \u133d\u1211\u134d \u1293\u1219\u1293 \u1290\u12cd\u1362");
            put("ar", "\u0647\u0630\u0647 \u0639\u064a\u0646\u0629 \u0645\u0646 \u0627\u0644\u0646\u0635 \u0627\u0644\u0630\u064a \u062a\u0645 \u0646\u0637\u0642\u0647 \u0641\u064a %s");
            put("bg", "\u0422\u043e\u0432\u0430 \u0435 \u043e\u0442\u043a\u044a\u0441 \u043e\u0442 \u0438\u0437\u0433\u043e\u0432\u043e\u0440\u0435\u043d \u0442\u0435\u043a\u0441\u0442 \u043d\u0430 %s");
            put("ca", "Aquesta \u00e9s una mostra de text dit en veu alta en %s");
            put("cs", "Toto je uk\u00e1zkov\u00fd text namluven\u00fd v jazyce %s");
            put("da", "Dette er et eksempel p\u00e5 talt tekst p\u00e5 %s");
            put("de", "Dies ist ein Beispieltext auf %s.");
            put("el", "\u0391\u03c5\u03c4\u03cc \u03b5\u03af\u03bd\u03b1\u03b9 \u03ad\u03bd\u03b1 \u03b4\u03b5\u03af\u03b3\u03bc\u03b1 \u03ba\u03b5\u03b9\u03bc\u03ad\u03bd\u03bf\u03c5 \u03c0\u03bf\u03c5 \u03b5\u03ba\u03c6\u03ad\u03c1\u03b5\u03c4\u03b1\u03b9 \u03c3\u03c4\u03b1 %s");
            put("es", "Esto es un ejemplo de texto hablado en %s.");
            put("fa", "\u0627\u06cc\u0646 \u06cc\u06a9 \u0646\u0645\u0648\u0646\u0647 \u0627\u0632 \u0646\u0648\u0634\u062a\u0627\u0631 \u06af\u0641\u062a\u0647 \u0634\u062f\u0647 \u062f\u0631 %s \u0627\u0633\u062a");
            put("fi", "T\u00e4m\u00e4 on n\u00e4yte kielell\u00e4 %s puhutusta tekstist\u00e4");
            put("fr", "Voici un exemple de texte \u00e9nonc\u00e9 en %s.");
            put("hi", "\u092f\u0939 %s \u092e\u0947\u0902 \u092c\u094b\u0932\u0947 \u0917\u090f \u092a\u093e\u0920 \u0915\u093e \u0928\u092e\u0942\u0928\u093e \u0939\u0948");
            put("hr", "Ovo je primjer teksta izgovorenog na %s");
            put("hu", "Ez egy %s nyelven felolvasott sz\u00f6veg mint\u00e1ja.");
            put("in", "Ini adalah contoh teks yang diucapkan di %s");
            put("it", "Questo \u00e8 un esempio di testo parlato in %s");
            put("iw", "\u05d6\u05d5\u05d4\u05d9 \u05d3\u05d5\u05d2\u05de\u05d4 \u05dc\u05e7\u05e8\u05d9\u05d0\u05ea \u05d8\u05e7\u05e1\u05d8 \u05d1-%s");
            put("ja", "%s\u3067\u8a71\u3059\u30c6\u30ad\u30b9\u30c8\u30b5\u30f3\u30d7\u30eb\u3067\u3059\u3002");
            put("ko", "%s\ub85c \uc77d\uc740 \ud14d\uc2a4\ud2b8 \uc0d8\ud50c\uc785\ub2c8\ub2e4.");
            put("lt", "Tai teksto, sakomo %s, pavyzdys");
            put("lv", "\u0160is ir izrun\u0101ta teksta paraugs \u0161\u0101d\u0101 valod\u0101: %s.");
            put("ms", "Ini adalah sampel teks yang dilafazkan dalam %s");
            put("nb", "Dette er et teksteksempel lest opp p\u00e5 %s");
            put("nl", "Dit is een voorbeeld van tekst die is uitgesproken in het %s");
            put("pl", "To jest przyk\u0142ad tekstu m\u00f3wionego przy ustawieniu %s");
            put("pt", "Este \u00e9 um exemplo de texto falado em %s");
            put("ro", "Aceasta este o mostr\u0103 de text vorbit \u00een %s");
            put("ru", "\u0422\u0430\u043a \u0441\u0438\u043d\u0442\u0435\u0437\u0430\u0442\u043e\u0440 \u0440\u0435\u0447\u0438 \u043e\u0437\u0432\u0443\u0447\u0438\u0432\u0430\u0435\u0442 %s \u0442\u0435\u043a\u0441\u0442");
            put("sk", "Toto je uk\u00e1\u017ekov\u00fd text nahovoren\u00fd v jazyku %s");
            put("sl", "To je vzorec besedila, izgovorjen v %s");
            put("sr", "\u041e\u0432\u043e \u0458\u0435 \u043f\u0440\u0438\u043c\u0435\u0440 \u0442\u0435\u043a\u0441\u0442\u0430 \u043a\u043e\u0458\u0438 \u0458\u0435 \u0438\u0437\u0433\u043e\u0432\u043e\u0440\u0435\u043d \u043d\u0430 \u0458\u0435\u0437\u0438\u043a\u0443 %s");
            put("sv", "Detta \u00e4r ett textexempel som l\u00e4ses p\u00e5  %s");
            put("sw", "Hii ni sampuli ya maandishi yaliyonenwa katika %s");
            put("th", "\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19\u0e15\u0e31\u0e27\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e02\u0e2d\u0e07\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e17\u0e35\u0e48\u0e1e\u0e39\u0e14\u0e43\u0e19 %s");
            put("tl", "Isa itong sample ng tekstong binibigkas sa %s");
            put("tr", "Bu, %s dilinde seslendirilen \u00f6rnek bir metindir");
            put("uk", "\u0426\u0435 \u0437\u0440\u0430\u0437\u043e\u043a \u0442\u0435\u043a\u0441\u0442\u0443 \u0442\u0430\u043a\u043e\u044e \u043c\u043e\u0432\u043e\u044e: %s");
            put("vi", "\u0110\u00e2y l\u00e0 m\u1eabu v\u0103n b\u1ea3n \u0111\u01b0\u1ee3c \u0111\u1ecdc b\u1eb1ng %s");
            put("zh", "\u6b63\u5728\u6717\u8bfb\u7684\u662f%s\u7684\u8bed\u97f3\u793a\u4f8b");
            put("zu", "Lena yisampula yombhalo okhulunywa kwi %s");
        }};
        // Double-brace initialization: an anonymous HashMap subclass whose instance initializer
        // runs the put calls. The map is therefore full before the assignment completes and before
        // any code can read the field. The marker in each value is replaced as plain text later,
        // not by String.format.
        sampleTextByLanguage = new HashMap<String, String>() {{
            // Once stored, entries have no fixed order, since HashMap iteration does not follow
            // insertion order.
            put("eng", "This is a sample of text spoken in %s");
            put("afr", "Hierdie is 'n voorbeeld van gesproke teks in %s");
            // The %s marker sits mid-sentence here and at the start for jpn and kor, so callers
            // cannot assume the language name ends the text.
            put("amh", "\u12ed\u1204 \u1260%s \u120b\u12ed \u12e8\u1270\u1290\u1308\u1228 \u133d\u1211\u134d \u1293\u1219\u1293 \u1290\u12cd\u1362");
            put("ara", "\u0647\u0630\u0647 \u0639\u064a\u0646\u0629 \u0645\u0646 \u0627\u0644\u0646\u0635 \u0627\u0644\u0630\u064a \u062a\u0645 \u0646\u0637\u0642\u0647 \u0641\u064a %s");
            put("bul", "\u0422\u043e\u0432\u0430 \u0435 \u043e\u0442\u043a\u044a\u0441 \u043e\u0442 \u0438\u0437\u0433\u043e\u0432\u043e\u0440\u0435\u043d \u0442\u0435\u043a\u0441\u0442 \u043d\u0430 %s");
            put("cat", "Aquesta \u00e9s una mostra de text dit en veu alta en %s");
            put("ces", "Toto je uk\u00e1zkov\u00fd text namluven\u00fd v jazyce %s");
            put("dan", "Dette er et eksempel p\u00e5 talt tekst p\u00e5 %s");
            put("deu", "Dies ist ein Beispieltext auf %s.");
            put("ell", "\u0391\u03c5\u03c4\u03cc \u03b5\u03af\u03bd\u03b1\u03b9 \u03ad\u03bd\u03b1 \u03b4\u03b5\u03af\u03b3\u03bc\u03b1 \u03ba\u03b5\u03b9\u03bc\u03ad\u03bd\u03bf\u03c5 \u03c0\u03bf\u03c5 \u03b5\u03ba\u03c6\u03ad\u03c1\u03b5\u03c4\u03b1\u03b9 \u03c3\u03c4\u03b1 %s");
            put("spa", "Esto es un ejemplo de texto hablado en %s.");
            put("fas", "\u0627\u06cc\u0646 \u06cc\u06a9 \u0646\u0645\u0648\u0646\u0647 \u0627\u0632 \u0646\u0648\u0634\u062a\u0627\u0631 \u06af\u0641\u062a\u0647 \u0634\u062f\u0647 \u062f\u0631 %s \u0627\u0633\u062a");
            put("fin", "T\u00e4m\u00e4 on n\u00e4yte kielell\u00e4 %s puhutusta tekstist\u00e4");
            put("fra", "Voici un exemple de texte \u00e9nonc\u00e9 en %s.");
            put("hin", "\u092f\u0939 %s \u092e\u0947\u0902 \u092c\u094b\u0932\u0947 \u0917\u090f \u092a\u093e\u0920 \u0915\u093e \u0928\u092e\u0942\u0928\u093e \u0939\u0948");
            put("hrv", "Ovo je primjer teksta izgovorenog na %s");
            put("hun", "Ez egy %s nyelven felolvasott sz\u00f6veg mint\u00e1ja.");
            put("ind", "Ini adalah contoh teks yang diucapkan di %s");
            put("ita", "Questo \u00e8 un esempio di testo parlato in %s");
            put("heb", "\u05d6\u05d5\u05d4\u05d9 \u05d3\u05d5\u05d2\u05de\u05d4 \u05dc\u05e7\u05e8\u05d9\u05d0\u05ea \u05d8\u05e7\u05e1\u05d8 \u05d1-%s");
            put("jpn", "%s\u3067\u8a71\u3059\u30c6\u30ad\u30b9\u30c8\u30b5\u30f3\u30d7\u30eb\u3067\u3059\u3002");
            put("kor", "%s\ub85c \uc77d\uc740 \ud14d\uc2a4\ud2b8 \uc0d8\ud50c\uc785\ub2c8\ub2e4.");
            put("lit", "Tai teksto, sakomo %s, pavyzdys");
            put("lav", "\u0160is ir izrun\u0101ta teksta paraugs \u0161\u0101d\u0101 valod\u0101: %s.");
            put("msa", "Ini adalah sampel teks yang dilafazkan dalam %s");
            put("nob", "Dette er et teksteksempel lest opp p\u00e5 %s");
            put("nld", "Dit is een voorbeeld van tekst die is uitgesproken in het %s");
            put("pol", "To jest przyk\u0142ad tekstu m\u00f3wionego przy ustawieniu %s");
            put("por", "Este \u00e9 um exemplo de texto falado em %s");
            put("ron", "Aceasta este o mostr\u0103 de text vorbit \u00een %s");
            put("rus", "\u0422\u0430\u043a \u0441\u0438\u043d\u0442\u0435\u0437\u0430\u0442\u043e\u0440 \u0440\u0435\u0447\u0438 \u043e\u0437\u0432\u0443\u0447\u0438\u0432\u0430\u0435\u0442 %s \u0442\u0435\u043a\u0441\u0442");
            put("slk", "Toto je uk\u00e1\u017ekov\u00fd text nahovoren\u00fd v jazyku %s");
            put("slv", "To je vzorec besedila, izgovorjen v %s");
            put("srp", "\u041e\u0432\u043e \u0458\u0435 \u043f\u0440\u0438\u043c\u0435\u0440 \u0442\u0435\u043a\u0441\u0442\u0430 \u043a\u043e\u0458\u0438 \u0458\u0435 \u0438\u0437\u0433\u043e\u0432\u043e\u0440\u0435\u043d \u043d\u0430 \u0458\u0435\u0437\u0438\u043a\u0443 %s");
            put("swe", "Detta \u00e4r ett textexempel som l\u00e4ses p\u00e5  %s");
            put("swa", "Hii ni sampuli ya maandishi yaliyonenwa katika %s");
            put("tha", "\u0e19\u0e35\u0e48\u0e40\u0e1b\u0e47\u0e19\u0e15\u0e31\u0e27\u0e2d\u0e22\u0e48\u0e32\u0e07\u0e02\u0e2d\u0e07\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21\u0e17\u0e35\u0e48\u0e1e\u0e39\u0e14\u0e43\u0e19 %s");
            put("tgl", "Isa itong sample ng tekstong binibigkas sa %s");
            put("tur", "Bu, %s dilinde seslendirilen \u00f6rnek bir metindir");
            put("ukr", "\u0426\u0435 \u0437\u0440\u0430\u0437\u043e\u043a \u0442\u0435\u043a\u0441\u0442\u0443 \u0442\u0430\u043a\u043e\u044e \u043c\u043e\u0432\u043e\u044e: %s");
            put("vie", "\u0110\u00e2y l\u00e0 m\u1eabu v\u0103n b\u1ea3n \u0111\u01b0\u1ee3c \u0111\u1ecdc b\u1eb1ng %s");
            // HashMap keeps one value per key. The put on the next line uses the same zho key and
            // replaces this string, so lookups for zho return the later value.
            put("zho", "\u6b63\u5728\u6717\u8bfb\u7684\u662f%s\u7684\u8bed\u97f3\u793a\u4f8b");
            put("zho", "\u9019\u662f\u300c%s\u300d\u7684\u8a9e\u97f3\u6e2c\u8a66\u7bc4\u4f8b");
            // yue maps to the same text as the zho entry that remains, so both codes produce the
            // same sentence apart from the substituted name.
            put("yue", "\u9019\u662f\u300c%s\u300d\u7684\u8a9e\u97f3\u6e2c\u8a66\u7bc4\u4f8b");
            put("zul", "Lena yisampula yombhalo okhulunywa kwi %s");
        }};
    }

    /**
     * Returns the sample sentence for a three-letter code with the language's name filled in, or
     * an empty string when the code has no entry. The code must match a key exactly, because the
     * lookup is a case-sensitive HashMap get. For example, "ENG" finds nothing and yields "",
     * while "eng" yields the English sentence ending in that locale's display name. A null code
     * throws NullPointerException from the Locale constructor before the null check is reached.
     */
    public static String getSampleText(String languageCode) {
        String sample = sampleTextByLanguage.get(languageCode);
        // The Locale is built from the same code used as the map key. getDisplayName is passed the
        // locale itself, so the name comes out in that language rather than in the device's
        // default locale, where the platform has a name for it.
        Locale l = new Locale(languageCode);
        // String.replace swaps every literal %s with no regex or format parsing, so other
        // characters in the sample, such as a percent sign, pass through unchanged. Each sample
        // here holds one marker, so one substitution is made.
        return sample == null ? "" : sample.replace("%s", l.getDisplayName(l));
    }
}
