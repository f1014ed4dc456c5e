/*
 * Android application object holding global state: settings persisted in a private preferences
 * file, the speech controller, the loaded articles and the ongoing notification. onCreate sets
 * these up in a fixed order: language map, settings, speech controller, a half-hourly alarm, the
 * saved articles, then the notification channel. showNotification builds a custom notification
 * whose buttons each send a distinct broadcast action to RemoteControlReceiver, and
 * hideNotification cancels it by the same id.
 */
package com.talvaro.nrfb.newsback;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import app.news.ArticleFiles;
import app.news.Article;
import app.news.SpeechController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Application extends android.app.Application
{
	/**
	 * Static and null until assigned elsewhere; nothing in this class sets it.
	 */
	public static MainActivity mainActivity = null;
	public ArrayList<Article> items; //used to store the articles buffer
	public int position;
	public int backPressedMode=1; //action fired with back button pressed
	public int cacheSize=2; //size of cache memory
	public int retrieveContent=0; //if true retrieve the content of the news in background
	public int autoUpdate=2; //update news automatically
	public int displayNotification=2; //show the notification
	public String onStartup=""; //what to do on startup
	public int showNewspaperList=0; //what to do when the items run out
	public boolean confirmExit=true;
	public boolean disableScreenOff = false;
	public boolean disableSelfVoicing = false;
	public boolean showGoogleNews = true;
	public boolean disableLanguageDetect = false;
	public int playSound=1;
	public String languageCode;
	public SpeechController speechController = null; //reads articles and messages aloud
	/**
	 * Shared by showNotification and hideNotification, so cancel removes the notification that
	 * notify posted.
	 */
	public static int notificationId=2509;
	public Notification notification;
	public NotificationManager notificationManager;
	public int maxRetries=3;
	public Context context;
	public RemoteViews notificationView;
	public boolean loading = false;
	public int pendingCount = 0; //articles fetched in the background and not yet shown
	
	public void showNotification()
	{
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		
		// Notification channels exist only from API 26; clearing the channel's sound keeps the
		// ongoing notification silent.
		if (android.os.Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel("NewsBack",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(getString(R.string.newsback_active));
			channel.setSound(null, null);
			notificationManager.createNotificationChannel(channel);
		}
		
		notificationView = new RemoteViews(getPackageName(), R.layout.notification);
		// The five broadcast PendingIntents share request code 0 and receiver, so they stay
		// distinct only through their action strings; FLAG_UPDATE_CURRENT reuses a matching
		// PendingIntent and updates its extras.
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		
		// Uses the context field, which onCreate assigns, so this method must not run before
		// onCreate.
		Intent buttonIntent = new Intent(context, RemoteControlReceiver.class);
		buttonIntent.setAction("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEWSBACK");
		PendingIntent pendingButtonIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flag);
		notificationView.setOnClickPendingIntent(R.id.notification_nofb, pendingButtonIntent);
		
		buttonIntent = new Intent(context, RemoteControlReceiver.class);
		buttonIntent.setAction("com.talvaro.nrfb.newsback.REMOTE_ACTION_UP");
		pendingButtonIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flag);
		notificationView.setOnClickPendingIntent(R.id.up, pendingButtonIntent);
		
		buttonIntent = new Intent(context, RemoteControlReceiver.class);
		buttonIntent.setAction("com.talvaro.nrfb.newsback.REMOTE_ACTION_PREV");
		pendingButtonIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flag);
		notificationView.setOnClickPendingIntent(R.id.prev, pendingButtonIntent);
		
		buttonIntent = new Intent(context, RemoteControlReceiver.class);
		buttonIntent.setAction("com.talvaro.nrfb.newsback.REMOTE_ACTION_SPEAK");
		pendingButtonIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flag);
		notificationView.setOnClickPendingIntent(R.id.play, pendingButtonIntent);
		
		buttonIntent = new Intent(context, RemoteControlReceiver.class);
		buttonIntent.setAction("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEXT");
		pendingButtonIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, flag);
		notificationView.setOnClickPendingIntent(R.id.next, pendingButtonIntent);
		
		Intent intent = new Intent(context,NotificationView.class);  
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flag);
		
		// The channel id matches the one created above; posting under notificationId again
		// replaces the earlier notification rather than adding one.
		notification = new NotificationCompat.Builder(this, "NewsBack")
			.setSmallIcon(R.drawable.ic_notification)
			.setContent(notificationView)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setContentIntent(contentIntent)
			.build();
			
		notificationManager.notify(notificationId, notification);
	}
	
	public void hideNotification()
	{
		// Cancellation failures are printed and ignored.
		try
		{
			NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancel(notificationId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps each two-letter ISO language code to its three-letter form; being static, it is filled
	 * once per process and shared.
	 */
	public static Map<String, String> isoLanguageNames = new HashMap<String, String>();
	
	public void loadLanguageNames()
	{
		// The size check makes later calls no-ops once the map holds an entry per
		// Locale.getISOLanguages() code.
		if (isoLanguageNames.size()==0)
		{
			for (String language : Locale.getISOLanguages())
			{
				Locale loc = new Locale(language);
				isoLanguageNames.put(language, getIso3Code(loc));
			}
		}
	}
	
	/**
	 * Returns the three-letter code, such as "eng" for a Locale built from "en", and "zxx" when
	 * the locale is null or getISO3Language throws because no three-letter code exists.
	 */
	public final String getIso3Code(Locale l)
	{
		String iso3Code = "zxx";
		if (l==null) return "zxx";
		try {
			iso3Code = l.getISO3Language();
		} catch (Exception e) {
		}
		
		return iso3Code;
	}
	/**
	 * Runs during onCreate and creates the channel with low importance, before showNotification
	 * asks for the same id with default importance.
	 */
	public final void prepareNotificationChannel()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("NewsBack",
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
		
			channel.setDescription(getString(R.string.newsback_active));
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
		new NotificationCompat.Builder(this, "NewsBack")
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.newsback_active))
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build();
	}
	
	/**
	 * Reads at most 500 saved articles and passes them to onArticlesChanged, whose body in this
	 * class is empty.
	 */
	public void loadArticles()
	{
		ArrayList<Article> lst = ArticleFiles.loadItems(Application.this, 500);

		onArticlesChanged(lst);
	}
	
	public void onArticlesChanged(ArrayList<Article> lst)
	{
	}
	
	public SpeechController getSpeechController()
	{
		return speechController;
	}
	
	/**
	 * Defaults mirror the field initializers, except onStartup, which falls back to a resource
	 * string, and languageCode, which falls back to an empty string.
	 */
	public void loadSettings()
	{
		SharedPreferences sp = this.getSharedPreferences("newsback_settings", MODE_PRIVATE);
		backPressedMode = sp.getInt("back_pressed_mode", 1);
		cacheSize = sp.getInt("cache_size", 2);
		autoUpdate = sp.getInt("auto_update", 2);
		displayNotification = sp.getInt("display_notification", 2);
		retrieveContent = sp.getInt("retrieve_content", 0);
		onStartup = sp.getString("on_startup", getString(R.string.newspaper_list));
		showNewspaperList = sp.getInt("show_newspaperlist", 0);
		confirmExit = sp.getBoolean("confirm_exit", true);
		disableScreenOff = sp.getBoolean("disable_screen_off", false);
		disableSelfVoicing = sp.getBoolean("disable_self_voicing", false);
		showGoogleNews = sp.getBoolean("show_google_news", true);
		disableLanguageDetect = sp.getBoolean("disable_language_detect", false);
		languageCode = sp.getString("language_code", "");
		playSound = sp.getInt("play_sound", 1);
	}
	
	/**
	 * Writes the same fourteen keys loadSettings reads; commit writes synchronously and its
	 * success result is not checked.
	 */
	public void saveSettings()
	{
		SharedPreferences sp = this.getSharedPreferences("newsback_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("back_pressed_mode", backPressedMode);
		editor.putInt("cache_size", cacheSize);
		editor.putInt("retrieve_content", retrieveContent);
		editor.putInt("auto_update", autoUpdate);
		editor.putString("on_startup", onStartup);
		editor.putInt("display_notification", displayNotification);
		editor.putInt("show_newspaperlist", showNewspaperList);
		editor.putBoolean("confirm_exit", confirmExit);
		editor.putBoolean("disable_screen_off", disableScreenOff);
		editor.putBoolean("disable_self_voicing", disableSelfVoicing);
		editor.putBoolean("show_google_news", showGoogleNews);
		editor.putBoolean("disable_language_detect", disableLanguageDetect);
		editor.putString("language_code", languageCode);
		editor.putInt("play_sound", playSound);
		editor.commit();
	}
	
	public void scheduleAlarm()
	{
		try
		{
			// Construct an intent that will execute the AlarmReceiver
			Intent intent = new Intent(this, MyAlarmReceiver.class);
			
			// Create a PendingIntent to be triggered when the alarm goes off
			final PendingIntent pIntent = PendingIntent.getBroadcast(this, 12345,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Setup periodic alarm every every half hour from this point onwards
			long firstMillis = System.currentTimeMillis(); 
			AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			// Request code 12345 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
			// call, so setRepeating replaces the earlier alarm instead of stacking; the interval
			// is 30*60*1000 = 1,800,000 ms and the first run is immediate.
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, 30 * 60 * 1000, pIntent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	//resets speech controller
	public void resetSpeechController()
	{
		//shutdown the old speech controller
		speechController.shutdown();
		// The old controller is shut down first, which needs it non-null, as it is after onCreate;
		// the new one is what later getSpeechController calls return.
		speechController = new SpeechController(this);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		loadLanguageNames();
		loadSettings();
		speechController=new SpeechController(this);
		scheduleAlarm();
		// scheduleAlarm and loadArticles receive this directly, so neither depends on the context
		// field set here; showNotification does, so it can only follow this method.
		context = this;
		loadArticles();
		prepareNotificationChannel();
	}
}
