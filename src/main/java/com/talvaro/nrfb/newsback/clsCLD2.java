package com.talvaro.nrfb.newsback;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

/**
 * Detects the language of a text. The profiles are loaded once, on the first call.
 */
public class clsCLD2 {

    /**
     * Built lazily inside the synchronized method, so only one detector is ever built.
     */
    private static LanguageDetector detector = null;

    /**
     * Returns the ISO 639-1 code of the text's language, or "un" when it cannot tell.
     */
    public static synchronized String detectLanguage(String text) {
        try {
            // When building throws, detector stays null, the call returns "un" and the next call
            // tries again.
            if (detector == null) {
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                        .build();
            }
            Optional<LdLocale> locale = detector.detect(CommonTextObjectFactories.forDetectingOnLargeText().forText(text));
            if (locale.isPresent()) {
                return locale.get().getLanguage();
            }
        } catch (Exception e) {
            // Any failure, including loading the profiles, falls through to "un".
            e.printStackTrace();
        }
        return "un";
    }
}
