package com.talvaro.nrfb.newsback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what the screen shows and what the app spoke.
 * Run by name: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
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
