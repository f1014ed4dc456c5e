/*
 * Activity that finishes as soon as it is created, showing no content.
 */
package com.talvaro.nrfb.newsback;

import android.app.Activity;
import android.os.Bundle;

public class NotificationView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
