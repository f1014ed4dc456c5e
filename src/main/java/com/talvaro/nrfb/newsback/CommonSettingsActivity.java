/*
 * Shows the general settings screen and keeps each control bound to a field on the Application
 * object. bindControls first asks the Application to load its settings. For each radio button or
 * check box it then registers a listener that writes the chosen value back, and sets the control's
 * initial state from the current field. buildStartupOptions fills the startup spinner and records
 * in the static startupIndex which feed matches the saved startup choice. Nothing is saved while
 * the screen is open; onDestroy saves, reloads and applies the settings to the notification, the
 * screen-on flag, the main activity and the refresh alarm.
 */
package com.talvaro.nrfb.newsback;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.news.FeedManager;
import app.news.Newspaper;

import java.util.ArrayList;

public class CommonSettingsActivity extends Activity {

        /**
         * Each radio button stands for one integer code on Application and writes only its own
         * code, and only when it becomes checked.
         */
        public RadioButton playSoundNewsButton;
        public RadioButton playSoundSilenceButton;
        public RadioButton backPressedBackButton, backPressedExitButton;
        public CheckBox retrieveContentBox;
        public RadioButton cacheNoButton, cacheMediumButton, cacheLargeButton;
        public RadioButton autoUpdateNeverButton, autoUpdateWifiButton, autoUpdateAlwaysButton;
        public RadioButton notificationNeverButton, notificationAlwaysButton, notificationNewsbackButton;
        public CheckBox confirmExitBox, disableScreenOffBox, disableSelfVoicingBox, showGoogleNewsBox;
        public Spinner startupSpinner;
        /**
         * Set in onCreate before bindControls, which uses it as the context for the spinner
         * adapter; being static, it stays set after this activity instance is gone.
         */
        public static Context baseContext;
        /**
         * Index into FeedManager.feeds of the feed whose label equals the saved onStartup value,
         * or -1 when none does. Each buildStartupOptions call recomputes it, and bindControls adds
         * 3 to it to skip the three fixed entries.
         */
        public static int startupIndex;

    @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_common_settings);
            // Must run before bindControls, which builds the spinner adapter with baseContext.
            baseContext = getBaseContext();
            bindControls();
        }

        public final void bindControls() {
            ((Application)getApplication()).loadSettings();
            Button btn = findViewById(R.id.settings_reset_default);
            btn.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only changes the controls; their listeners update the Application fields,
                    // and saving still waits for onDestroy.
                    resetSettings(CommonSettingsActivity.this);
                }
            });
            btn = findViewById(R.id.common_settings_apply);
            btn.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // No explicit save here: finishing the activity leads to onDestroy, which
                    // saves and applies the settings.
                    finish();
                }
            });

            playSoundNewsButton = findViewById(R.id.setting_play_sound_news);
            // Each listener is registered before its setChecked call, so the initial setChecked
            // also fires the listener when the state changes, writing the same value back. Radio
            // listeners ignore the unchecked event, so a button being cleared never overwrites the
            // code chosen by another button.
            playSoundNewsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).playSound = 1;

                    }
                }
            });
            // playSound codes are 1 for the news sound and 0 for silence; a stored value matching
            // neither leaves both buttons unchecked.
            playSoundNewsButton.setChecked(((Application)getApplication()).playSound == 1);

            playSoundSilenceButton = findViewById(R.id.setting_play_sound_silence);
            playSoundSilenceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).playSound = 0;
                    }
                }
            });
            playSoundSilenceButton.setChecked(((Application)getApplication()).playSound == 0);

            backPressedBackButton = findViewById(R.id.setting_back_pressed_back);
            backPressedBackButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).backPressedMode = 1;
                    }
                }
            });
            // backPressedMode codes are 1 for the back button and 0 for the exit button.
            backPressedBackButton.setChecked(((Application)getApplication()).backPressedMode == 1);

            backPressedExitButton = findViewById(R.id.setting_back_pressed_exit);
            backPressedExitButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).backPressedMode = 0;
                    }
                }
            });
            backPressedExitButton.setChecked(((Application)getApplication()).backPressedMode == 0);

            cacheNoButton = findViewById(R.id.setting_cache_no);
            cacheNoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).cacheSize = 0;
                    }
                }
            });
            // cacheSize takes 0, 1 or 2 from the no, medium and large buttons.
            cacheNoButton.setChecked(((Application)getApplication()).cacheSize == 0);

            cacheMediumButton = findViewById(R.id.setting_cache_medium);
            cacheMediumButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).cacheSize = 1;
                    }
                }
            });
            cacheMediumButton.setChecked(((Application)getApplication()).cacheSize == 1);

            cacheLargeButton = findViewById(R.id.setting_cache_large);
            cacheLargeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).cacheSize = 2;
                    }
                }
            });
            cacheLargeButton.setChecked(((Application)getApplication()).cacheSize == 2);

            autoUpdateNeverButton = findViewById(R.id.setting_auto_update_never);
            autoUpdateNeverButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).autoUpdate = 0;
                    }
                }
            });
            // autoUpdate takes 0, 1 or 2 from the never, Wi-Fi and always buttons. onDestroy and
            // both refresh workers test for 0, and the workers also test for 1.
            autoUpdateNeverButton.setChecked(((Application)getApplication()).autoUpdate == 0);

            autoUpdateWifiButton = findViewById(R.id.setting_auto_update_wifi);
            autoUpdateWifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).autoUpdate = 1;
                    }
                }
            });
            autoUpdateWifiButton.setChecked(((Application)getApplication()).autoUpdate == 1);

            autoUpdateAlwaysButton = findViewById(R.id.setting_auto_update_always);
            autoUpdateAlwaysButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).autoUpdate = 2;
                    }
                }
            });
            autoUpdateAlwaysButton.setChecked(((Application)getApplication()).autoUpdate == 2);

            notificationNeverButton = findViewById(R.id.setting_notification_never);
            notificationNeverButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).displayNotification = 0;
                    }
                }
            });
            // displayNotification codes do not follow button order: never is 0, always is 1 and
            // the newsback option is 2; onDestroy hides the notification only for 0.
            notificationNeverButton.setChecked(((Application)getApplication()).displayNotification == 0);

            notificationNewsbackButton = findViewById(R.id.setting_notification_newsback);
            notificationNewsbackButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).displayNotification = 2;
                    }
                }
            });
            notificationNewsbackButton.setChecked(((Application)getApplication()).displayNotification == 2);

            notificationAlwaysButton = findViewById(R.id.setting_notification_always);
            notificationAlwaysButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).displayNotification = 1;
                    }
                }
            });
            notificationAlwaysButton.setChecked(((Application)getApplication()).displayNotification == 1);

            retrieveContentBox = findViewById(R.id.settings_retrieve_content);
            retrieveContentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        ((Application)getApplication()).retrieveContent = 1;
                    } else {
                        ((Application)getApplication()).retrieveContent = 0;
                    }
                }
            });
            // Unlike the radio listeners, this box writes both states, storing retrieveContent as
            // the int 1 or 0 rather than a boolean.
            retrieveContentBox.setChecked(((Application)getApplication()).retrieveContent == 1);

            confirmExitBox = findViewById(R.id.confirm_exit);
            confirmExitBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((Application)getApplication()).confirmExit = isChecked;
                }
            });
            // This box and the three below copy isChecked straight into their boolean Application
            // field.
            confirmExitBox.setChecked(((Application)getApplication()).confirmExit);

            disableScreenOffBox = findViewById(R.id.disable_screen_off);
            disableScreenOffBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((Application)getApplication()).disableScreenOff = isChecked;
                }
            });
            disableScreenOffBox.setChecked(((Application)getApplication()).disableScreenOff);

            disableSelfVoicingBox = findViewById(R.id.disable_self_voicing);
            disableSelfVoicingBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((Application)getApplication()).disableSelfVoicing = isChecked;
                }
            });
            disableSelfVoicingBox.setChecked(((Application)getApplication()).disableSelfVoicing);

            showGoogleNewsBox = findViewById(R.id.show_google_news);
            showGoogleNewsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((Application)getApplication()).showGoogleNews = isChecked;
                }
            });
            showGoogleNewsBox.setChecked(((Application)getApplication()).showGoogleNews);

            startupSpinner = findViewById(R.id.startup_source);
            // buildStartupOptions sets startupIndex as a side effect, so it must run before the
            // selection logic below reads it.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(baseContext, android.R.layout.simple_spinner_item, buildStartupOptions());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            startupSpinner.setAdapter(adapter);
            // onStartup is compared to the localized option labels that onDestroy stores; any other
            // value falls through to startupIndex, and then to position 0.
            if(((Application)getApplication()).onStartup.equals(getString(R.string.newspaper_list)))
                startupSpinner.setSelection(0);
            else if(((Application)getApplication()).onStartup.equals(getString(R.string.latest_articles)))
                startupSpinner.setSelection(1);
            else if(((Application)getApplication()).onStartup.equals(getString(R.string.saved_articles)))
                startupSpinner.setSelection(2);
            else if(startupIndex != -1)
                startupSpinner.setSelection(startupIndex + 3);
            else
                startupSpinner.setSelection(0);
        }

        /**
         * Builds the spinner labels: three fixed entries at positions 0 to 2, then one per feed in
         * FeedManager.feeds order, so feed i sits at position i + 3. With an empty subtitle a
         * label is the name, plus " - location" when location is non-empty. With a subtitle it is
         * always name, location and subtitle: name Daily, location Oslo and subtitle Sport give
         * "Daily - Oslo (Sport)".
         */
        public ArrayList<String> buildStartupOptions() {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.newspaper_list));
            list.add(getString(R.string.latest_articles));
            list.add(getString(R.string.saved_articles));
            // Reset on every call so an index from an earlier feed list is never reused.
            startupIndex = -1;
            Newspaper paper;
            // With no feed list loaded, only the three fixed entries are offered and startupIndex
            // stays -1.
            if(FeedManager.feeds != null) {
                for(int i=0;i<FeedManager.feeds.size();i++) {
                    paper = FeedManager.feeds.get(i);
                    String start;
                    if(paper.subtitle.equals("")) {
                        if(paper.location == null || paper.location.equals(""))
                            start = paper.name;
                        else
                            start = paper.name + " - " + paper.location;
                    } else
                        start = paper.name + " - " + paper.location + " (" + paper.subtitle + ")";
                    // Compared with onStartup, which is the same label string that onDestroy
                    // stores for a feed entry; if two feeds produce the same label, the later
                    // index wins.
                    if(start.equals(((Application)getApplication()).onStartup))
                        startupIndex = i;
                    list.add(start);
                }
            }
            return list;
        }


        @Override
        public void onDestroy() {
            // Positions 0 to 2 store the localized fixed labels; any later position stores the
            // displayed feed label, which buildStartupOptions matches on the next visit to restore
            // the selection.
            int opt = startupSpinner.getSelectedItemPosition();
            switch(opt) {
                case 0: ((Application)getApplication()).onStartup = getString(R.string.newspaper_list); break;
                case 1: ((Application)getApplication()).onStartup = getString(R.string.latest_articles); break;
                case 2: ((Application)getApplication()).onStartup = getString(R.string.saved_articles); break;
                default: ((Application)getApplication()).onStartup = startupSpinner.getSelectedItem().toString();
            }
            ((Application)getApplication()).saveSettings();
            ((Application)getApplication()).loadSettings();
            // Saving and then reloading means these checks read the reloaded values. The
            // notification is hidden when it is set to never (0) or self-voicing is disabled;
            // otherwise showNotification is called for both codes 1 and 2.
            if(((Application)getApplication()).displayNotification == 0 || ((Application)getApplication()).disableSelfVoicing)
                ((Application)getApplication()).hideNotification();
            else
                ((Application)getApplication()).showNotification();
            // The keep-screen-on flag is added to or cleared from this activity's own window.
            if(((Application)getApplication()).disableScreenOff)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Any failure here, including a null mainActivity, is caught and printed, so the alarm
            // setup below still runs.
            try {
                ((Application)getApplication()).mainActivity.setButtonsVisible(!((Application)getApplication()).disableSelfVoicing);
                ((Application)getApplication()).mainActivity.applySettings();
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Both branches build the PendingIntent with request code 12345 and the same
            // MyAlarmReceiver intent, so cancel finds the alarm that setRepeating registered.
            // FLAG_UPDATE_CURRENT reuses that PendingIntent instead of making a second one.
            if(((Application)getApplication()).autoUpdate == 0) {
                AlarmManager scheduler = (AlarmManager)getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
                PendingIntent scheduledIntent = PendingIntent.getBroadcast(getApplicationContext(), 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                scheduler.cancel(scheduledIntent);
            } else {
                PendingIntent receiverPendingIntent = PendingIntent.getBroadcast(this, 12345, new Intent(getApplicationContext(), MyAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // The first run is due right away, and the interval works out to 30 * 60 * 1000 =
                // 1,800,000 ms; registering again with the matching PendingIntent replaces the
                // earlier repeating alarm.
                long startTimeInMs = System.currentTimeMillis();
                AlarmManager scheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
                // update every 30 minutes
                scheduler.setRepeating(AlarmManager.RTC_WAKEUP, startTimeInMs, 30 * 60 * 1000, receiverPendingIntent);
            }
            super.onDestroy();
        }

        /**
         * Static entry point used by the reset button's listener; it only forwards to setDefaults
         * on the given instance.
         */
        public static void resetSettings(CommonSettingsActivity self) {
            self.setDefaults();
        }


        /**
         * Restores defaults through the controls, so their listeners write the Application fields.
         * The results are playSound 1, backPressedMode 0, retrieveContent 0, cacheSize 2,
         * autoUpdate 2 and displayNotification 1; confirmExit and showGoogleNews become true, the
         * other two boxes false, and the startup choice the first option. A control already in the
         * requested state fires no listener, and nothing is saved until onDestroy.
         */
        public final void setDefaults() {
            playSoundNewsButton.setChecked(true);
            backPressedExitButton.setChecked(true);
            retrieveContentBox.setChecked(false);
            cacheLargeButton.setChecked(true);
            autoUpdateAlwaysButton.setChecked(true);
            notificationAlwaysButton.setChecked(true);
            confirmExitBox.setChecked(true);
            disableScreenOffBox.setChecked(false);
            disableSelfVoicingBox.setChecked(false);
            showGoogleNewsBox.setChecked(true);
            startupSpinner.setSelection(0);
        }

}
