package com.talvaro.nrfb.newsback;

import org.junit.Test;

/**
 * Starts the app in Robolectric and prints what the screen shows and what the app spoke.
 * Run by name: mvn -q test -Dtest=AppStart
 */
public class AppStart extends AppHost {

    @Test
    public void startAndPrint() {
        // Prints rather than asserts, so it fails only if starting throws; the output shows the
        // start state.
        MainActivity activity = AppHost.start();
        System.out.println("Title: " + activity.getTitle());
        for (String row : AppHost.rows(activity)) {
            System.out.println("Row: " + row);
        }
        for (String text : AppHost.spoken()) {
            System.out.println("Spoken: " + text);
        }
    }
}
