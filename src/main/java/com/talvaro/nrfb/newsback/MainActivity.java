/*
 * Drives the app's one screen: a list that shows the newspaper list, the topics of one newspaper
 * or an article list, plus a WebView for the help pages and, when self-voicing is off, for article
 * text. The field listMode (0, 1 or 2) says which list is showing, and the prev, next, speak and
 * long-press handlers switch on it, using FeedManager.selectedIndex, entryIndex or articleIndex as
 * the cursor. Loading runs in AsyncTask subclasses on the thread pool: a show or open method sets
 * the mode and calls setBusy(true), doInBackground fills articles or FeedManager.feeds, and
 * onPostExecute clears busy and installs a fresh adapter. Speech is asked for through local
 * broadcasts such as SPEAK_STOP, READ_MSG and READ_ARTICLE, and the receiver reacts to
 * SPEAK_COMPLETED and to remote-control actions. onCreate wires every view before restoreLastView
 * picks the first screen, either at once or after the permission result.
 */
package com.talvaro.nrfb.newsback;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.news.ArticleAdapter;
import app.news.ArticleFiles;
import app.news.AppUtils;
import app.news.Article;
import app.news.FeedLoader;
import app.news.FeedManager;
import app.news.HistoryEntry;
import app.news.HistoryStack;
import app.news.LicenseChecker;
import app.news.NetworkPolicy;
import app.news.Newspaper;
import app.news.NewspaperAdapter;
import app.news.OpmlStore;
import app.news.SavedArticles;
import app.news.SubscriptionStore;
import app.news.TimeStrings;
import app.news.Topic;
import app.news.TopicAdapter;

import be.ceau.opml.OpmlWriter;
import be.ceau.opml.entity.Opml;
import be.ceau.opml.entity.Outline;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import de.l3s.boilerpipe.extractors.ArticleExtractor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the navigation listener so the left drawer's menu taps reach
 * onNavigationItemSelected; onCreate stores this instance in Application.mainActivity and
 * onDestroy clears it again.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * 0 shows the list and hides the WebView, 1 does the reverse; it is only changed through
     * setViewMode, and onBackPressed returns from 1 to 0 before touching the history.
     */
    public int viewMode = 0;
    public DrawerLayout drawerLayout;

    public View navView;
    public View rightDrawer;
    /**
     * Bar of playback buttons; onStart hides it when self-voicing is disabled, so keys and remote
     * actions are then the only way to reach those handlers.
     */
    public LinearLayout buttonsLayout;
    public WebView webView;
    public ListView newspaperList;

    /**
     * Shown and spun by setBusy(true), hidden again by setBusy(false), so its visibility follows
     * the busy flag.
     */
    public FloatingActionButton fabDownload;
    public Animation rotateAnimation;
    /**
     * Replaced by each loader and by openNewspaper, so notifyDataSetChanged calls in the dialogs
     * go to whichever list is showing at that moment.
     */
    public ArrayAdapter listAdapter;
    /**
     * -1 until the first screen is chosen; 0 is the newspaper list, 1 the topics of
     * FeedManager.selectedIndex, 2 an article list. The prev, next, speak and long-press handlers
     * all switch on this value.
     */
    public int listMode = -1;

    /**
     * Reassigned as a whole inside the loader tasks' doInBackground, so a list held by the UI is
     * swapped for the new one only when onPostExecute builds the adapter.
     */
    public ArrayList<Article> articles = new ArrayList<Article>();
    /**
     * Article being spoken or shown; set by speakArticle from the cache or by DownloadArticleTask
     * after a download.
     */
    public Article currentArticle;
    /**
     * Link of the article last sent to speech or download, written by speakArticle, readArticleAt
     * and DownloadArticleTask.
     */
    public String currentArticleUrl = null;
    /**
     * Base context used for toasts, strings and the file helpers; showMessageResource and
     * getStringResource return early while it is still null.
     */
    public Context appContext;
    public ImageButton newspaperButton;
    public ImageButton latestButton;
    public ImageButton savedButton;
    public ImageButton moreButton;
    public ImageButton prevButton;
    public ImageButton speakButton;
    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton nextButton;
    public ImageButton topicButton;
    /**
     * True between setBusy(true) and setBusy(false); while it is set, taps ask for confirmation
     * and a second tap cancels currentTask.
     */
    public boolean busy = false ;
    /**
     * Set by the first tap made while busy, which only shows a notice; the next tap then calls
     * cancelTask. setBusy clears it whenever busy changes.
     */
    public boolean cancelRequested = false;
    public ListView categoryList;
    /**
     * Cursor in the topic list (listMode 1); prev and next change it and selectCategoryEntry
     * clamps it back into range.
     */
    public int entryIndex = 0;
    /**
     * Cursor in the article list; -1 means nothing chosen yet. The show methods and loadCategory
     * set -1 before loading, and LoadCategoryTask sets 0 once its list arrives.
     */
    public int articleIndex = 0;
    /**
     * Arms the press-back-again exit for three seconds; a second back inside that window finishes
     * the activity.
     */
    public boolean backPressedOnce = false;
    /**
     * Trimmed, non-blank lines of the discard.txt asset; isDiscarded skips any candidate feed URL
     * that contains one of them.
     */
    public ArrayList<String> discardWords;
    /**
     * Only the most recently started task is kept, and cancelTask cancels just that one.
     */
    public AsyncTask<String, Void, String> currentTask = null;
    /**
     * Filled by saveFeed and read by SaveFeedTask on a pool thread, so a second saveFeed before
     * the first task runs replaces what that task will send.
     */
    public Map<String, String> feedParams; 
    /**
     * -1 when no sequence runs. Prev or next long press sets 2 and SPEAK_COMPLETED then moves to
     * the next title; the speak button and list taps set 3; speak long press sets 4, and each
     * completion then plays the end sound and speaks the next article.
     */
    public int speakStatus = -1;
    /**
     * Counts headset-hook presses for handleKeyCode and is paused or stopped by the call-state
     * listener.
     */
    public SpeakState speakState = new SpeakState();
    /**
     * Created while the activity is constructed, so its delayed runnables run on the main thread;
     * handleKeyCode also locks on it.
     */
    public Handler handler = new Handler();
    /**
     * Delayed headset action waiting for more presses; cleared when it runs.
     */
    public Runnable pendingRunnable = null;
    /**
     * Set to null when the phone-state permission is refused, which tells onDestroy to skip
     * unregistering it.
     */
    public CallStateListener phoneStateListener;

    /**
     * Back works in layers: cancel a running task, leave the WebView, close an open drawer, then
     * either step back through HistoryStack or use the press-twice-to-exit rule.
     */
    @Override
    public void onBackPressed() {
        // Back cancels the task straight away, unlike taps, which need two presses while busy.
        if (busy) {
            cancelTask();
            return;
        }

        // Leaves the help or article page for the list without touching the history.
        if (viewMode == 1) {
            setViewMode(0);
            return;
        }

        // Drops the entry for the screen now showing, so the pop further down returns the screen
        // before it; the open and show methods push their entry again when that screen is
        // reopened.
        HistoryStack.removeCurrent();

        // Looked up again here, although onCreate already stored it.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else {
            sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
            // Exits on a second press when the history holds at most one screen, or when
            // backPressedMode is anything other than 1; only mode 1 walks back through earlier
            // screens.
            if (HistoryStack.isEmptyOrSingle() || ((Application) getApplication()).backPressedMode != 1) {
                if (backPressedOnce) {
                    super.onBackPressed();
                } else {
                    backPressedOnce = true;
                    // The flag stays armed for 3000 ms; the runnable then disarms it, so two
                    // presses three seconds apart show the toast twice.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 3000);
                    showToast(R.string.press_back_again);
                }
            } else {
                // Entry types match the pushes in this class: 1 from openNewspaper, 2 from
                // openCategory, 6 from showNewspaperList, 7 from showSavedArticles and 8 from
                // showLatestArticles.
                HistoryEntry entry = HistoryStack.pop();
                switch (entry.type) {
                    case 1: {
                        boolean found = false;
                        int index = 0;
                        // The entry keeps the newspaper's label rather than its index, because
                        // openNewspaper reorders the feeds; the loop finds the current position,
                        // and if no label matches nothing opens.
                        for (int i = 0; i < FeedManager.feeds.size(); i++) {
                            if (FeedManager.feeds.get(i).label.equals(entry.value)) {
                                found = true;
                                index = i;
                                break;
                            }
                        }
                        if (found) {
                            openNewspaper(index);
                        }
                        break;
                    }
                    case 2: {
                        boolean found = false;
                        int index = 0;
                        for (int i = 0; i < FeedManager.feeds.size(); i++) {
                            if (FeedManager.feeds.get(i).label.equals(entry.value)) {
                                found = true;
                                index = i;
                                break;
                            }
                        }
                        if (found) {
                            // openCategory reads topics from FeedManager.selectedIndex, so the
                            // newspaper must be selected before entry.index is opened.
                            FeedManager.selectedIndex = index;
                            openCategory(entry.index);
                        }
                        break;
                    }
                    case 3:
                        showUserGuide();
                        break;
                    case 4:
                        showLicense();
                        break;
                    case 5:
                        showAbout();
                        break;
                    case 6:
                        showNewspaperList();
                        break;
                    case 7:
                        showSavedArticles();
                        break;
                    case 8:
                        showLatestArticles();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters: the static reference and receivers are set up first, the views are found
     * next, and only then is the first screen chosen through requestPhonePermissions or
     * restoreLastView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference the rest of the app uses to reach this screen; onDestroy sets it back
        // to null.
        Application.mainActivity = this;
        playSoundCue(((Application) getApplication()).playSound);
        appContext = getBaseContext();
        phoneStateListener = new CallStateListener();
        // Registered before setContentView, so a broadcast arriving this early finds no buttons;
        // onReceive catches whatever exception that raises.
        registerReceivers();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        rightDrawer = findViewById(R.id.right_drawer);
        buttonsLayout = findViewById(R.id.buttonsLayout2);

        // The left (navigation) drawer stops speech when it opens; the right (topic) drawer only
        // pauses it and resumes it when it closes.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                categoryList.requestFocus();
                // Resume is sent only for the right drawer, matching the pause sent when that
                // drawer opened.
                if (!view.equals(navView) && view.equals(rightDrawer)) {
                    sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_RESUME");
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView.equals(navView)) {
                    sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                } else if (drawerView.equals(rightDrawer)) {
                    sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                }
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        webView = findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(true);
        // An empty WebViewClient makes links on the help pages load inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
        });
        newspaperList = findViewById(R.id.newspaperlist);
        // Tapping a row acts on it according to listMode through activateItem.
        newspaperList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Busy handling shared by the handlers below: the first tap while a task runs only
                // shows an in-progress notice and sets cancelRequested, and the second tap cancels
                // the task.
                if (busy) {


                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }

                    return;
                }
                activateItem(position);
            }
        });
        newspaperList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return true;
                }
                showItemActions(position);
                return true;
            }
        });
        // Moving the selection with a keyboard or D-pad also activates the row, just as a tap
        // would.
        newspaperList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                activateItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        categoryList = findViewById(R.id.catagory_list);
        // Drawer rows are in the order of the newspaper's topics (see fillCategoryList), so the
        // position can go straight to openCategory.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                drawerLayout.closeDrawers();
                openCategory(position);
            }
        });
        fabDownload = findViewById(R.id.fab_download);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        newspaperButton = findViewById(R.id.newspaperList);
        newspaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                showNewspaperList();
            }
        });
        // Long press flips the showNewspaperList setting between 0 and 1, saves it and reloads;
        // with 1, LoadNewspaperListTask also calls FeedManager.refresh.
        newspaperButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return true;
                }
                // Any value other than 0 becomes 0, so the setting always ends up as 0 or 1.
                if (((Application) getApplication()).showNewspaperList == 0) {
                    ((Application) getApplication()).showNewspaperList = 1;
                } else {
                    ((Application) getApplication()).showNewspaperList = 0;
                }
                ((Application) getApplication()).saveSettings();
                showNewspaperList();
                return true;
            }
        });
        // Opening the right drawer pauses speech through the drawer listener set up above.
        topicButton = findViewById(R.id.topicList);
        topicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                drawerLayout.openDrawer(rightDrawer);
            }
        });
        latestButton = findViewById(R.id.latestArticles);
        latestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                showLatestArticles();
            }
        });
        savedButton = findViewById(R.id.savedArticles);
        savedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                showSavedArticles();
            }
        });
        moreButton = findViewById(R.id.moreActions);
        // Share, save or unsave, or open in a browser for the article under the cursor; it works
        // only in listMode 2.
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                // This null check cannot fire while the field keeps its initial list and loaders
                // assign lists; an empty list is caught by the range check below instead.
                if (articles == null) {
                    showMessageResource(R.string.no_action);
                    return;
                }
                // With nothing chosen, tries to select the first article; on an empty list
                // articleIndex stays -1 and the range check below shows no_action.
                if (articleIndex == -1) {
                    selectArticle(0);
                }
                final int index = articleIndex;
                if (index < 0 || index >= articles.size() || listMode != 2) {
                    showMessageResource(R.string.no_action);
                    return;
                }
                CharSequence[] items = null;
                if (articles.get(index).saved == false) {
                    items = new CharSequence[3];
                    items[0] = getString(R.string.share_article);
                    items[1] = getString(R.string.save_article);
                    items[2] = getString(R.string.operation_open_in_browser);
                } else {
                    items = new CharSequence[3];
                    items[0] = getString(R.string.share_article);
                    items[1] = getString(R.string.unsave_article);
                    items[2] = getString(R.string.operation_open_in_browser);
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                dialogBuilder.setTitle(getString(R.string.what_do_you_want));
                dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in items: 0 share, 1 save or unsave, 2 open in
                        // browser, matching the arrays built above.
                        switch (which) {
                            case 0:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, articles.get(index).link);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_article)));
                                break;
                            case 1:
                                // Saving stores the entry and starts ExtractArticleTask to cache
                                // the article text; unsaving only removes the entry, and the list
                                // stays as it is.
                                if (articles.get(index).saved == false) {
                                    articles.get(index).saved = true;
                                    SavedArticles.addSaved(appContext, articles.get(index));
                                    extractArticle(articles.get(index).link, articles.get(index).title);
                                } else {
                                    articles.get(index).saved = false;
                                    SavedArticles.removeSaved(appContext, articles.get(index));
                                }
                                listAdapter.notifyDataSetChanged();
                                break;
                            case 2:
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(articles.get(index).link));
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialogBuilder.show();
            }
        });
        // Steps the cursor of the current list back by one; the select methods clamp, so stepping
        // back from the first item reselects and re-announces it.
        prevButton = findViewById(R.id.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                // Example in listMode 2: articleIndex 0 becomes -1, and selectArticle clamps it
                // back to 0.
                switch (listMode) {
                    case 0:
                        FeedManager.selectedIndex--;
                        selectNewspaper(FeedManager.selectedIndex);
                        break;
                    case 1:
                        entryIndex--;
                        selectCategoryEntry(entryIndex);
                        break;
                    case 2:
                        if (articles == null) {
                            showMessageResource(R.string.no_action);
                            return;
                        }
                        articleIndex--;
                        selectArticle(articleIndex);
                        break;
                    default:
                        break;
                }
            }
        });
        // Jumps to the first article and starts the title walk (speakStatus 2): readArticleAt
        // sends its title, and each SPEAK_COMPLETED then selects and announces the next one.
        prevButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return true;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                if (articles == null) {
                    showMessageResource(R.string.no_action);
                    return true;
                }
                // articleIndex -1 passes this check and is handled just below.
                if (listMode != 2 || articles.size() <= articleIndex) {
                    showMessageResource(R.string.no_article_found);
                    return true;
                }
                // If -1 is passed, selectArticle(0) below fixes it anyway, since it also sets
                // articleIndex.
                if (articleIndex == -1) {
                    selectArticle(0);
                }
                speakStatus = 2;
                selectArticle(0);
                readArticleAt(articleIndex);
                return true;
            }
        });
        backButton = findViewById(R.id.back);
        // Sends ACTION_BACK to the speech side, but does nothing during the title walk
        // (speakStatus 2).
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                // The title walk has no position within a text to move, so back and forward are
                // ignored while it runs.
                if (speakStatus == 2) {
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.ACTION_BACK");
            }
        });
        speakButton = findViewById(R.id.speak);
        // In listMode 0 and 1 this acts as open on the current row; in listMode 2 it starts,
        // pauses or resumes speech depending on the controller's state.
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                // listMode 0 opens FeedManager.selectedIndex, 1 opens the topic at entryIndex, 2
                // controls speech of the article at articleIndex.
                switch (listMode) {
                    case 0:
                        openNewspaper(FeedManager.selectedIndex);
                        break;
                    case 1:
                        openCategory(entryIndex);
                        break;
                    case 2:
                        if (articles == null) {
                            showMessageResource(R.string.no_action);
                            return;
                        }
                        if (listMode != 2 || articles.size() <= articleIndex) {
                            showMessageResource(R.string.no_article_found);
                            return;
                        }
                        if (articleIndex == -1) {
                            selectArticle(0);
                        }
                        // The controller state picks the action: 0 speaks the current article with
                        // speakStatus 3, 1 depends on speakStatus, 2 sends SPEAK_RESUME; other
                        // values do nothing.
                        int mode = ((Application) getApplication()).getSpeechController().getState();
                        switch (mode) {
                            case 0:
                                speakStatus = 3;
                                speakArticleAt(articleIndex);
                                break;
                            case 1:
                                // In controller state 1, statuses 0, 3 and 4 pause, status 1 does
                                // nothing, and status 2 ends the title walk and speaks the current
                                // article's text instead.
                                switch (speakStatus) {
                                    case 0:
                                        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                                        break;
                                    case 1:
                                        break;
                                    case 2:
                                        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                                        speakStatus = 3;
                                        speakArticleAt(articleIndex);
                                        break;
                                    case 3:
                                        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                                        break;
                                    case 4:
                                        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                                        break;
                                }
                                break;
                            case 2:
                                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_RESUME");
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // Long press starts speaking from the current article with speakStatus 4, so each
        // completion plays the end sound and continues with the next article until the last one.
        speakButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return true;
                }
                if (articles == null) {
                    showMessageResource(R.string.no_action);
                    return true;
                }
                if (listMode != 2 || articles.size() <= articleIndex) {
                    showMessageResource(R.string.no_article_found);
                    return true;
                }
                // Moves an unset cursor to the first article before speaking it.
                if (articleIndex < 0) {
                    selectArticle(0);
                }
                speakStatus = 4;
                speakArticleAt(articleIndex);
                return true;
            }
        });
        // Same gate as the back button, but sends ACTION_FORWARD.
        forwardButton = findViewById(R.id.forward);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                if (speakStatus == 2) {
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.ACTION_FORWARD");
            }
        });
        nextButton = findViewById(R.id.next);
        // Steps the cursor forward; selectArticle and the other select methods clamp at the last
        // item, so with 5 articles, index 4 becomes 5, is clamped to 4, and that title is
        // announced again.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                // Case 2 has no null check on articles, unlike the prev handler.
                switch (listMode) {
                    case 0:
                        FeedManager.selectedIndex++;
                        selectNewspaper(FeedManager.selectedIndex);
                        break;
                    case 1:
                        entryIndex++;
                        selectCategoryEntry(entryIndex);
                        break;
                    case 2:
                        articleIndex++;
                        selectArticle(articleIndex);
                        break;
                    default:
                        break;
                }
            }
        });
        // Starts the title walk from the current article rather than the first; with no article
        // chosen it only selects and announces the first one.
        nextButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (busy) {
                    if(!cancelRequested) {
                        showMessageResource(R.string.notification_in_progress);
                        cancelRequested = true;
                    } else {
                        cancelTask();
                    }
                    return true;
                }
                sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
                if (articles == null) {
                    showMessageResource(R.string.no_action);
                    return true;
                }
                if (listMode != 2 || articles.size() <= articleIndex) {
                    showMessageResource(R.string.no_article_found);
                    return true;
                }
                speakStatus = 2;
                // With articleIndex -1 only the first title is announced through selectArticle;
                // READ_ARTICLE is not sent, so the walk depends on the speech side completing that
                // message.
                if (articleIndex < 0) {
                    selectArticle(0);
                } else {
                    readArticleAt(articleIndex);
                }
                return true;
            }
        });

        // Loaded here so that time texts are ready before any list is built.
        TimeStrings.loadStrings(appContext);

        // Started here and stopped in onDestroy, so the playback service lives as long as this
        // activity.
        Intent intent = new Intent(getBaseContext(), MediaPlaybackService.class);
        startService(intent);

        // Never keeps it away, as on leaving the common settings; onStart hides it without
        // self-voicing.
        if (((Application) getApplication()).displayNotification != 0) {
            ((Application) getApplication()).showNotification();
        }

        // From API 23 permissions are granted at run time, so the first screen waits for the
        // grant; earlier versions have them from install and restore the view straight away.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPhonePermissions();
        } else {
            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            restoreLastView();
        }

        // Applied once at start; applySettings sets or clears the same flag when the settings
        // change.
        if (((Application) getApplication()).disableScreenOff) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Must run before any ParseFeedTask calls isDiscarded, which iterates this list.
        loadDiscardWords();
        // Replaces any pending update job each time the activity is created.
        scheduleUpdateJob();

        // Runs last and asynchronously, so a share intent handled from its onPostExecute sees the
        // whole screen already wired.
        checkAppLicense();
    }

    /**
     * Fetches the licence status on a pool thread and turns it into Application.maxRetries, which
     * addMyFeeds and handleIncomingIntent read to decide whether adding feeds is allowed.
     */
    public final void checkAppLicense() {
        new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... params) {
                return LicenseChecker.fetchStatus();
            }

            @Override
            public void onPostExecute(String status) {
                // Case is ignored, so a status "trial" also gives 1; NONE gives 0, which blocks
                // adding feeds, and any unknown text gives -1, which does not block it.
                if (status.equalsIgnoreCase("NONE")) {
                    ((Application) getApplication()).maxRetries = 0;
                } else if (status.equalsIgnoreCase("TRIAL")) {
                    ((Application) getApplication()).maxRetries = 1;
                } else if (status.equalsIgnoreCase("SUBSCRIBED")) {
                    ((Application) getApplication()).maxRetries = 2;
                } else if (status.equalsIgnoreCase("FULL")) {
                    ((Application) getApplication()).maxRetries = 3;
                } else {
                    ((Application) getApplication()).maxRetries = -1;
                }
                // A share intent can arrive at launch as well as through onNewIntent; at launch it
                // waits for the licence status.
                if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                    // Only ACTION_SEND is handled here; other launch intents are left alone.
                    handleIncomingIntent(getIntent());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Tear-down runs in this order: notification, speech stop, article reload, static reference,
     * call listener, cache cleanup, service stop, and the receiver last.
     */
    @Override
    public void onDestroy() {
        if (((Application) getApplication()).displayNotification != 1) {
            ((Application) getApplication()).hideNotification();
        }
        // Stops speech before the service is stopped further down.
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        ((Application) getApplication()).loadArticles();
        // Cleared so no other component reaches a destroyed activity.
        Application.mainActivity = null;
        // Null after a refused phone-state permission, in which case it was never registered.
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        ArticleFiles.removeUnusedCache(appContext);
        stopService(new Intent(this, MediaPlaybackService.class));
        super.onDestroy();
        // Any exception from unregistering is swallowed so tear-down still completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    /**
     * handleKeyCode decides first; keys it consumes never reach the default handling, others fall
     * through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKeyCode(event.getAction(), event.getKeyCode())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A share arriving while the activity already runs is handled at once; the launch-time path
     * waits for the licence check instead.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops speech and closes the left drawer before acting on the menu item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returns true even when blocked, so the tap still counts as handled.
        if (busy) {
            if (!cancelRequested) {
                showToast(R.string.notification_in_progress);
                cancelRequested = true;
            } else {
                cancelTask();
            }
            return true;
        }
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_about:
                showAbout();
                break;
            case R.id.nav_add_my_feeds:
                addMyFeeds();
                break;
            case R.id.nav_common_settings:
                openCommonSettings();
                break;
            case R.id.nav_export_all:
                exportAllFeeds();
                break;
            case R.id.nav_import_all:
                importAllFeeds();
                break;
            case R.id.nav_license:
                showLicense();
                break;
            case R.id.nav_user_guide:
                showUserGuide();
                break;
            case R.id.nav_voice_settings:
                openVoiceSettings();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * loading is false while paused and true while resumed, so other components can tell whether
     * the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((Application) getApplication()).loading = false;
    }

    /**
     * Handles only the request made by requestPhonePermissions (code 45634); results are matched
     * by permission name because their order in the array is not assumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 45634) {
            for (int i = 0; i < permissions.length; i++) {
                // Granted phone state starts call monitoring; refused phone state drops the
                // listener and shows a notice.
                if (permissions[i].equals("android.permission.READ_PHONE_STATE")) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } else {
                        // Setting it to null also keeps onDestroy from unregistering a listener
                        // that was never registered.
                        phoneStateListener = null;
                        showToast(R.string.notification_phone_state);
                    }
                } else if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showToast(R.string.notification_write_external);
                    }
                }
            }
            // The first screen opens whatever the user answered.
            restoreLastView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Application) getApplication()).loading = true;
    }

    /**
     * Reapplied every time the screen comes to the front, so a change made in the settings screens
     * shows up on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        setButtonsVisible(((Application) getApplication()).disableSelfVoicing == false);
        if (((Application) getApplication()).disableSelfVoicing) {
            ((Application) getApplication()).hideNotification();
        }
    }

    /**
     * Cancels any pending job with the same id (234234) and schedules it again: persisted,
     * periodic every 1,800,000 ms (30 minutes), and needing any network.
     */
    public final void scheduleUpdateJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A for-each loop over the pending jobs; the break stops after the first match.
        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : allPendingJobs) {
            if (jobInfo.getId() == 234234) {
                jobScheduler.cancel(234234);
                break;
            }
        }
        ComponentName serviceName = new ComponentName(this, NewsUpdateService.class);
        // The same id is used for the cancel above, which is how a rescheduled job replaces the
        // earlier one.
        JobInfo jobInfo = new JobInfo.Builder(234234, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(1800000) // 30 minutes
                .setPersisted(true)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Order: push history, set the title, stop speech, reset the cursor and mark busy;
     * LoadLatestArticlesTask then builds the list.
     */
    public final void showLatestArticles() {
        HistoryStack.push(new HistoryEntry(8));
        setTitle(getString(R.string.latest_articles));
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        // Set before loading so that prev and next already act on articles while the list is still
        // being fetched.
        listMode = 2;
        articleIndex = -1;
        setBusy(true, 3);
        currentTask = new LoadLatestArticlesTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the article views, this does not stop speech; listMode is 0 before the task finishes.
     */
    public final void showNewspaperList() {
        HistoryStack.push(new HistoryEntry(6));
        setTitleFromResource(R.string.text_newspaper_list);
        listMode = 0;
        setBusy(true, 3);
        currentTask = new LoadNewspaperListTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offline starts go straight to saved articles; otherwise the onStartup setting picks one of
     * the three lists or a newspaper whose built title equals the setting.
     */
    public void restoreLastView() {
        // Saved articles need no network, so they are the only view chosen when the network is
        // down.
        if (!NetworkPolicy.isNetworkAvailable(appContext)) {
            showSavedArticles();
            return;
        }
        // onStartup is compared with localized resource strings, so a value saved under another
        // language matches none of them and is treated as a newspaper title.
        if (((Application) getApplication()).onStartup.equals(getString(R.string.newspaper_list))) {
            showNewspaperList();
        } else if (((Application) getApplication()).onStartup.equals(getString(R.string.latest_articles))) {
            showLatestArticles();
        } else if (((Application) getApplication()).onStartup.equals(getString(R.string.saved_articles))) {
            showSavedArticles();
        } else {
            // Reloads the feeds on the calling thread when no list exists yet, since the loop
            // below needs them.
            if (FeedManager.feeds == null) {
                FeedManager.reload(getApplicationContext(), ((Application) getApplication()).showGoogleNews);
            }
            int index = -1;
            for (int i = 0; i < FeedManager.feeds.size(); ++i) {
                Newspaper newspaper = FeedManager.feeds.get(i);
                String title = "";
                // Title example: name "Daily", subtitle "World", region "" gives "Daily - World";
                // with region "UK" it gives "Daily - World (UK)"; with empty subtitle and region
                // only "Daily".
                if (newspaper.region.equals("")) {
                    if (newspaper.subtitle.equals("")) {
                        title = newspaper.name;
                    } else {
                        title = newspaper.name + " - " + newspaper.subtitle;
                    }
                } else {
                    title = newspaper.name + " - " + newspaper.subtitle +
                            " (" + newspaper.region + ")";
                }
                if (title.equals(((Application) getApplication()).onStartup)) {
                    index = i;
                    break;
                }
            }
            // No newspaper matches the saved title, so the newspaper list is shown instead.
            if (index == -1) {
                showNewspaperList();
            } else {
                openNewspaper(index);
            }
        }
    }

    /**
     * Same sequence as showLatestArticles, but the list comes from the saved store.
     */
    public final void showSavedArticles() {
        HistoryStack.push(new HistoryEntry(7));
        setTitle(getString(R.string.saved_articles));
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        listMode = 2;
        articleIndex = -1;
        setBusy(true, 5);
        currentTask = new LoadSavedArticlesTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plays the end-of-article cue; the player releases itself on completion, and on API 26 or
     * later it first releases DRM, ignoring failures.
     */
    public final void playEndSound() {
        MediaPlayer mp = MediaPlayer.create(appContext, R.raw.end);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        player.releaseDrm();
                    } catch (Exception e) {
                    }
                }
                player.release();
            }
        });
        mp.start();
    }

    /**
     * One receiver takes all eight actions, registered with LocalBroadcastManager so only
     * broadcasts from this app reach it; the MEDIA_BUTTON action uses its own string, which
     * senders must match exactly.
     */
    public final void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEWSBACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.REMOTE_ACTION_UP"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.REMOTE_ACTION_PREV"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.REMOTE_ACTION_SPEAK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEXT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_COMPLETED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.nrfb.newsback.SPEAK_ERROR"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.talvaro.newsback.action.MEDIA_BUTTON"));
    }

    /**
     * On idle the headset state resets to stopped; on ringing speech pauses and the headset state
     * goes to paused, so handleKeyCode leaves hook presses unconsumed during a ringing call.
     */
    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            // Off-hook needs no action: ringing already paused speech and the headset state.
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                    speakState.stopState();
                    break;
                // Pauses speech as well as the headset state machine.
                case TelephonyManager.CALL_STATE_RINGING:
                    sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                    speakState.pauseState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SPEAK_COMPLETED continues the title walk (2) or the continuous speaking (4); SPEAK_ERROR is
     * ignored; remote actions are turned into clicks on the matching buttons.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Exceptions anywhere in this handler are caught at the bottom and only logged.
                if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.SPEAK_COMPLETED")) {
                    switch (speakStatus) {
                        case 2:
                            // Continues only while a next article exists: with 3 articles,
                            // completion at index 1 moves to 2, and completion at index 2 ends the
                            // sequence with -1.
                            if (articleIndex < articles.size() - 1) {
                                try {
                                    // The one-second sleep spaces the end of one item from the
                                    // next announcement; it runs on the thread that delivers the
                                    // broadcast.
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                selectArticle(articleIndex + 1);
                            } else {
                                speakStatus = -1;
                            }
                            break;
                        case 4:
                            // Continuous speaking: the cue plays after each article, then the next
                            // one is selected and spoken.
                            playEndSound();
                            if (articleIndex < articles.size() - 1) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                                selectArticle(articleIndex + 1);
                                speakArticleAt(articleIndex);
                            } else {
                                speakStatus = -1;
                            }
                            break;
                        default:
                            speakStatus = -1;
                            break;
                    }
                } else if (!intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.SPEAK_ERROR")) {
                    if (intent.getAction().equalsIgnoreCase("com.talvaro.newsback.action.MEDIA_BUTTON")) {
                        // The extras default to -1, so a broadcast missing either one is ignored.
                        int action = intent.getIntExtra("action", -1);
                        int code = intent.getIntExtra("code", -1);
                        if (action != -1 && code != -1) {
                            handleKeyCode(action, code);
                        }
                    } else if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEWSBACK")) {
                        // Brings this activity to the front and closes system dialogs so that the
                        // screen can be seen.
                        Intent launchIntent = new Intent(context, MainActivity.class);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(launchIntent);
                        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        appContext.sendBroadcast(it);
                    } else if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.REMOTE_ACTION_UP")) {
                        // Remote up leaves the current level (see restartCurrent).
                        restartCurrent();
                    } else if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.REMOTE_ACTION_PREV")) {
                        prevButton.performClick();
                    } else if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.REMOTE_ACTION_SPEAK")) {
                        speakButton.performClick();
                    } else if (intent.getAction().equalsIgnoreCase("com.talvaro.nrfb.newsback.REMOTE_ACTION_NEXT")) {
                        nextButton.performClick();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reloads the newspaper list through the button's handler, but only when the newspaper list is
     * already showing.
     */
    public void clickNewspaperIfList() {
        if (listMode == 0) {
            newspaperButton.performClick();
        }
    }

    /**
     * Uses the page for the device language if the asset opens, otherwise the English one; for
     * language "de" it tries html/de/about.html first.
     */
    public final void showAbout() {
        setTitleFromResource(R.string.text_about);
        setViewMode(1);
        String language = Locale.getDefault().getLanguage();
        String path = "html/" + language + "/about.html";
        // The stream is opened only to test that the asset exists and is closed straight away.
        try {
            InputStream is = getAssets().open(path);
            is.close();
        } catch (IOException e) {
            path = "html/en/about.html";
        }
        webView.loadUrl("file:///android_asset/" + path);
    }

    public final void openCommonSettings() {
        Intent intent = new Intent(this, CommonSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shown only from the English asset; there is no language lookup here.
     */
    public final void showLicense() {
        setTitleFromResource(R.string.text_license);
        setViewMode(1);
        webView.loadUrl("file:///android_asset/html/en/license.html");
    }

    public final void showUserGuide() {
        setTitleFromResource(R.string.text_user_guide);
        setViewMode(1);
        String language = Locale.getDefault().getLanguage();
        String path = "html/" + language + "/guide.html";
        try {
            InputStream is = getAssets().open(path);
            is.close();
        } catch (IOException e) {
            path = "html/en/guide.html";
        }
        webView.loadUrl("file:///android_asset/" + path);
    }

    public final void openVoiceSettings() {
        Intent intent = new Intent(this, VoiceSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Both permissions must already be granted to skip the request; if either is missing both are
     * requested, and the first screen then opens from onRequestPermissionsResult.
     */
    @TargetApi(23)
    public final void requestPhonePermissions() {
        // Both granted: call monitoring and the first screen start right away, as on older API
        // levels.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tmgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            restoreLastView();
        } else {
            // Permission names are written out as strings, and onRequestPermissionsResult compares
            // against these same strings.
            String[] permissions = new String[2];
            permissions[0] = "android.permission.READ_PHONE_STATE";
            permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
            requestPermissions(permissions, 45634);
        }
    }

    /**
     * cancel(true) may interrupt the worker, and AsyncTask then skips onPostExecute, which is why
     * busy is cleared here.
     */
    public final void cancelTask() {
        // Only the task in currentTask is cancelled; others, such as SaveFeedTask, go on running.
        currentTask.cancel(true);
        this.setBusy(false, 0);
        cancelRequested = false;
        showToast(R.string.cancel_async_task);
    }

    /**
     * Out-of-range indexes, -1 included, do nothing.
     */
    public void speakArticleAt(final int index) {
        if (index < 0 || index >= articles.size()) {
            return;
        }
        speakArticle(articles.get(index).link, articles.get(index).title);
    }

    /**
     * Sends only the title as READ_ARTICLE, which is how the title walk announces an item without
     * fetching its text.
     */
    public void readArticleAt(int index) {
        if (index >= 0 && index < articles.size()) {
            currentArticleUrl = articles.get(index).link;
            sendBroadcastWithExtra("com.talvaro.nrfb.newsback.READ_ARTICLE", articles.get(index).title);
        }
    }

    /**
     * Writes each feed whose sourceType is not 0 to the newsback folder of external storage, under
     * its own file name; the first failed write ends the loop with "Error".
     */
    public class ExportAllTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            try {
                String dirPath = Environment.getExternalStorageDirectory() + "/newsback/";
                for (Newspaper newspaper: FeedManager.feeds) {
                    // sourceType 0 feeds are skipped here, and showItemActions offers them only
                    // export.
                    if (newspaper.sourceType == 0) {
                        continue;
                    }
                    // Name example: path ".../opml/abc" gives ".../newsback/abc.xml", while
                    // "world.opml" keeps its name.
                    String name = new File(newspaper.path).getName();
                    String filePath = dirPath + name;
                    if (!filePath.endsWith(".xml") && !filePath.endsWith(".opml")) {
                        filePath += ".xml";
                    }
                    // The folder is not created here, so the write fails unless saveToPath or an
                    // earlier step provides it.
                    if (!newspaper.saveToPath(filePath)) {
                        return "Error";
                    }
                }
                return "Ok";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Error";
        }

        @Override
        public void onPostExecute(String result) {
            // Clears busy before the toast.
            setBusy(false, 6);
            if (result.equals("Ok")) {
                showToast(R.string.notification_export_all_succeeded);
            } else {
                showToast(R.string.notification_export_all_error);
            }
        }
    }

    public final void exportAllFeeds() {
        setBusy(true, 5);
        currentTask = new ExportAllTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void importAllFeeds() {
        setBusy(true, 5);
        currentTask = new ImportAllTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Accepts shared OPML files (XML stream) and shared feed or page URLs (plain text); a
     * maxRetries of 0 refuses both.
     */
    public final void handleIncomingIntent(Intent intent) {
        // maxRetries is 0 only for a NONE licence status, so -1 and the other values let the share
        // through.
        if (((Application) getApplication()).maxRetries == 0) {
            showToast(R.string.notification_function_not_available);
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The document is parsed, copied into a new internal file, its topic ids subscribed,
            // and the newspaper put at the top before the list reloads.
            if ("application/xml".equals(type) || "text/xml".equals(type)) {
                Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (streamUri != null) {
                    try {
                        // Any failure while reading or writing is only logged, and nothing is
                        // added.
                        Opml document = OpmlStore.parseStream(getContentResolver().openInputStream(streamUri));
                        File file = OpmlStore.createExportFile(appContext);
                        if (file != null) {
                            OpmlStore.writeDocument(file, document);
                            Newspaper newspaper = new Newspaper(document, file.getName());
                            ArrayList<String> links = new ArrayList<>();
                            // Only topic ids are merged into the subscriptions; titles stay in the
                            // OPML file.
                            for (Topic topic: newspaper.topics) {
                                links.add(topic.id);
                            }
                            SubscriptionStore.mergeList(appContext, links);
                            // Position 0 puts the imported newspaper first in the reloaded list.
                            FeedManager.saveFeedPosition(appContext, newspaper, 0);
                            showNewspaperList();
                        } else {
                            showToast(R.string.notification_create_OPML_file_failed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("text/plain".equals(type)) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Only a text that is one whole web URL is accepted; for one feed-host domain the
                // code checks for, format=xml is appended to the query before parsing.
                if (Patterns.WEB_URL.matcher(text).matches()) {
                    parseFeedUrl(AppUtils.extractDomain(text).contains("feedburner.com")
                            ? AppUtils.appendQuery(text, "format=xml") : text);
                } else {
                    showToast(R.string.notification_parse_rss_feed_error);
                }
            }
        }
    }

    /**
     * Moves the chosen newspaper to the top, so from then on it is index 0 and selectedIndex is 0;
     * the topic drawer, the title and the list all come from that entry.
     */
    public final void openNewspaper(int index) {
        if (FeedManager.feeds.isEmpty()) {
            return;
        }
        // The label is read before moveToTop, while index still points at the chosen newspaper.
        HistoryStack.push(new HistoryEntry(1, FeedManager.feeds.get(index).label));
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        // After this call the chosen newspaper sits at index 0, so the lines below can use
        // selectedIndex 0.
        FeedManager.moveToTop(appContext, index);
        FeedManager.selectedIndex = 0;
        fillCategoryList(FeedManager.selectedIndex);
        setTitle(FeedManager.feeds.get(FeedManager.selectedIndex).name);
        listMode = 1;
        // Topics fill the main list as well as the drawer, and selectCategoryEntry(0) announces
        // the first topic.
        listAdapter = new TopicAdapter(getApplicationContext(), FeedManager.feeds.get(FeedManager.selectedIndex).topics);
        newspaperList.setAdapter(listAdapter);
        setViewMode(0);
        // Announces the first topic right after the list appears.
        selectCategoryEntry(0);
    }

    /**
     * Opens a topic of the selected newspaper as an article list; topics with an empty id are
     * skipped, and a bad index shows error_unknown.
     */
    public final void openCategory(int index) {
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        boolean empty;
        // get throws for a selectedIndex or topic index out of range, and the catch turns that
        // into a message instead of a crash.
        try {
            empty = FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(index).id.equals("");
        } catch (Exception e) {
            showMessageResource(R.string.error_unknown);
            return;
        }
        // A topic with an empty id has no feed to load.
        if (empty) {
            return;
        }
        HistoryStack.push(new HistoryEntry(2, FeedManager.feeds.get(FeedManager.selectedIndex).label, index));
        listMode = 2;
        entryIndex = index;
        String title = FeedManager.feeds.get(FeedManager.selectedIndex).name + " - " +
                FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(entryIndex).title;
        setTitle(title);
        showReplacedMessage(R.string.notification_loading_category, "%n", title);
        // Clears the list so the previous rows are gone while the category loads.
        newspaperList.setAdapter(null);
        loadCategory(FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(index).id);
    }

    /**
     * Tapping a row: listMode 0 opens that newspaper, 1 opens that topic, 2 pauses running speech
     * or, if nothing is speaking, selects the article and speaks it.
     */
    public final void activateItem(int position) {
        if (busy) {
            if (!cancelRequested) {
                showToast(R.string.notification_in_progress);
                cancelRequested = true;
            } else {
                cancelTask();
            }
            return;
        }
        switch (listMode) {
            case 0:
                openNewspaper(position);
                break;
            case 1:
                openCategory(position);
                break;
            case 2:
                // Rows with an empty link (such as the empty placeholder list) do nothing.
                if (!articles.get(position).link.equals("")) {
                    if (((Application) getApplication()).getSpeechController().isSpeaking()) {
                        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_PAUSE");
                    } else {
                        selectArticle(position);
                        speakStatus = 3;
                        speakArticle(articles.get(position).link, articles.get(position).title);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void setTitleFromResource(int resId) {
        setTitle("NewsBack - " + getString(resId));
    }

    /**
     * Drawer titles are added in topic order, so drawer position i is topic i, as the categoryList
     * handler expects.
     */
    public final void fillCategoryList(int index) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < FeedManager.feeds.get(index).topics.size(); i++) {
            titles.add(FeedManager.feeds.get(index).topics.get(i).title);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        categoryList.setAdapter(adapter);
    }

    /**
     * Clamps the index into the list, stores it as the cursor, scrolls to it and announces the
     * title; null or empty lists leave everything unchanged.
     */
    public final void selectArticle(int index) {
        if (articles == null) {
            return;
        } else if (articles.size() == 0) {
            return;
        }
        // Clamp example with 10 articles: -3 becomes 0 and 12 becomes 9.
        if (index < 0) {
            index = 0;
        } else if (index > articles.size() - 1) {
            index = articles.size() - 1;
        }
        articleIndex = index;
        final int position = index;
        // Posted so the scroll happens after layout, as when called right after a new adapter has
        // been set.
        newspaperList.post(new Runnable() {
            @Override
            public void run() {
                newspaperList.smoothScrollToPosition(position);
            }
        });
        showMessage(articles.get(index).title);
    }

    /**
     * Moves the newspaper cursor, scrolls to it and announces the name; an empty or null list is
     * ignored.
     */
    public final void selectNewspaper(int index) {
        if (FeedManager.feeds == null || FeedManager.feeds.isEmpty()) {
            return;
        }
        // Clamped like selectArticle.
        if (index < 0) {
            index = 0;
        }
        if (index > FeedManager.feeds.size() - 1) {
            index = FeedManager.feeds.size() - 1;
        }
        // The clamped value is written back, so prev and next keep the shared index inside the
        // list.
        FeedManager.selectedIndex = index;
        final int position = index;
        newspaperList.post(new Runnable() {
            @Override
            public void run() {
                newspaperList.smoothScrollToPosition(position);
            }
        });
        showMessage(FeedManager.feeds.get(FeedManager.selectedIndex).name);
    }

    /**
     * Moves the topic cursor within the selected newspaper, scrolls to it and announces the topic
     * title.
     */
    public final void selectCategoryEntry(int index) {
        if (FeedManager.feeds == null) {
            return;
        }
        Newspaper newspaper = FeedManager.feeds.get(FeedManager.selectedIndex);
        if (newspaper.topics == null) {
            return;
        }
        // Clamped into range and written back to entryIndex, as with the other select methods.
        if (index < 0) {
            index = 0;
        }
        if (index > newspaper.topics.size() - 1) {
            index = newspaper.topics.size() - 1;
        }
        entryIndex = index;
        final int position = index;
        newspaperList.post(new Runnable() {
            @Override
            public void run() {
                newspaperList.smoothScrollToPosition(position);
            }
        });
        showMessage(FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(entryIndex).title);
    }

    public final void ignoreSelection(int index) {
    }

    /**
     * Goes up one level: from topics to the newspaper list, and from articles back to the topic
     * list of the selected newspaper; the newspaper list itself has no level above.
     */
    public final void restartCurrent() {
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        switch (listMode) {
            case 1:
                showNewspaperList();
                break;
            case 2:
                openNewspaper(FeedManager.selectedIndex);
                break;
            default:
                break;
        }
    }

    public final void restartCurrentFromKey() {
        restartCurrent();
    }

    /**
     * Plays the news cue when sound is 1 and the silence clip otherwise; either way the player
     * releases itself when it finishes.
     */
    public final void playSoundCue(int sound) {
        MediaPlayer mp;
        if (sound == 1) {
            mp = MediaPlayer.create(this, R.raw.news);
        } else {
            mp = MediaPlayer.create(this, R.raw.silence);
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        player.releaseDrm();
                    } catch (Exception e) {
                    }
                }
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Reads discard.txt as UTF-8, one word per line; on a read failure the lines read so far are
     * kept and the same list is returned.
     */
    public final ArrayList<String> loadDiscardWords() {
        discardWords = new ArrayList<>();
        try {
            InputStream is = getAssets().open("discard.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines are dropped, since an empty entry would be contained in every URL
                // and discard them all.
                if (line.equals("")) {
                    continue;
                }
                discardWords.add(line);
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return discardWords;
    }

    public final void showToast(int format) {
        Toast.makeText(appContext, format, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Stops speech, then moves to the next item through the next button's handler, which announces
     * it rather than speaking its text.
     */
    public final void playNextArticle() {
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        nextButton.performClick();
    }

    /**
     * Empty or null text is ignored; with self-voicing disabled it becomes a toast, otherwise a
     * READ_MSG broadcast.
     */
    public final void showMessage(String message) {
        if (message == null || message.equals("")) {
            return;
        }
        // Unlike showMessageResource, this does not check whether a speech controller exists.
        if (((Application) getApplication()).disableSelfVoicing) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        } else {
            sendReadMessage(message);
        }
    }

    public void sendReadMessage(String message) {
        sendBroadcastWithExtra("com.talvaro.nrfb.newsback.READ_MSG", message);
    }

    /**
     * Local broadcast with no extras; the speech side and this activity's own receiver listen for
     * these actions.
     */
    public final void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Turns a URL into feeds: the page is first parsed as one feed; otherwise its links are
     * scanned for feed URLs, each candidate is fetched and checked, and the ones that parse become
     * a new newspaper. It returns "RSS-SINGLE", "RSS-MULTIPLE", "Error" or "" for onPostExecute.
     */
    public class ParseFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Shared between the single-feed attempt and the candidate loop; xmlReader is also closed
         * in the loop's finally block.
         */
        public String feedUrl;
        public SyndFeedInput feedInput;
        public SyndFeed feed;
        public XmlReader xmlReader;

        @Override
        public String doInBackground(String... params) {
            feedUrl = params[0];
            try {
                Connection.Response response = Jsoup.connect(feedUrl)
                        .ignoreContentType(true)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .execute();

                // parse as RSS feed
                feedInput = new SyndFeedInput();
                // Any failure here only means the page is not a feed, and the code goes on to scan
                // it for links.
                try {
                    // XmlReader works out the text encoding from the raw bytes, so the body is
                    // passed as bytes rather than as a decoded string.
                    xmlReader = new XmlReader(new ByteArrayInputStream(response.bodyAsBytes()));
                    feed = feedInput.build(xmlReader);
                    Map<String, String> properties = new HashMap<>();
                    properties.put("title", feed.getTitle());
                    properties.put("text", feed.getTitle());
                    properties.put("type", "rss");
                    properties.put("xmlUrl", feedUrl);
                    Outline feedTopic = new Outline(properties, new ArrayList<>());
                    Opml document = OpmlStore.loadDocument(appContext);
                    Opml updatedDocument = OpmlStore.appendFeed(document, feedTopic);
                    OpmlStore.saveDocument(appContext, updatedDocument);
                    SubscriptionStore.subscribeUrl(appContext, feedUrl);
                    String title = feed.getTitle();
                    if (title != null) {
                        saveFeed(feedUrl, title, "");
                    }
                    // A feed found directly is appended to the user's OPML and subscribed; no new
                    // newspaper is created.
                    return "RSS-SINGLE";
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }

                // look for feed links in the page
                ArrayList<String> links = new ArrayList<>();
                // links and titles run in parallel, with one title per link ("" when none is
                // known); feedLinks and feedTitles keep the candidates that were verified.
                ArrayList<String> titles = new ArrayList<>();
                ArrayList<String> feedLinks = new ArrayList<>();
                ArrayList<String> feedTitles = new ArrayList<>();
                // The same response body is parsed as HTML for the link scan.
                Document doc = response.parse();
                String docTitle = doc.title();
                // An untitled page is named after its URL, and that name becomes the new
                // newspaper's title.
                if (docTitle == null) {
                    docTitle = feedUrl;
                } else if (docTitle.equals("")) {
                    docTitle = feedUrl;
                }
                // Anchors are scanned first and link tags second, so an anchor's title takes its
                // place before a link tag's.
                Elements anchors = doc.select("a[href]"); // a with href
                for (Element e : anchors) {
                    // Lowercased so that "RSS" and "Feed" also match; the lowercased form is also
                    // what is stored and fetched later.
                    String url = e.attr("abs:href").toLowerCase();
                    String title = e.attr("title");
                    // Plain substring tests: any URL containing "rss" or "feed" anywhere counts as
                    // a candidate.
                    if (url.contains("rss") || url.contains("feed")) {
                        if (isDiscarded(url)) {
                            continue;
                        }
                        if (!links.contains(url) && !links.contains(AppUtils.toHttps(url))) {
                            // jsoup returns "" for a missing attribute, so the element text
                            // becomes the title; a link with neither gets "" as a placeholder.
                            if (title == null) {
                                title = e.text();
                            } else if (title.equals("")) {
                                title = e.text();
                            }
                            if (title != null && !title.equals("")) {
                                titles.add(title);
                            } else {
                                titles.add("");
                            }
                            links.add(url);
                        } else {
                            if (title == null) {
                                title = e.text();
                            } else if (title.equals("")) {
                                title = e.text();
                            }
                            if (title != null && !title.equals("")) {
                                int index = links.indexOf(url);
                                if (index == -1) {
                                    index = links.indexOf(AppUtils.toHttps(url));
                                    if (index == -1) {
                                        continue;
                                    }
                                }
                                if (titles.get(index).equals("")) {
                                    titles.set(index, title);
                                }
                            }
                        }
                    }
                }
                // Same procedure for link tags, whose text is normally empty, so their title
                // attribute is what counts.
                Elements linkTags = doc.select("link[href]"); // link with href
                for (Element e : linkTags) {
                    String url = e.attr("abs:href").toLowerCase();
                    String title = e.attr("title");
                    if (url.contains("rss") || url.contains("feed")) {
                        if (isDiscarded(url)) {
                            continue;
                        }
                        if (!links.contains(url) && !links.contains(AppUtils.toHttps(url))) {
                            if (title == null) {
                                title = e.text();
                            } else if (title.equals("")) {
                                title = e.text();
                            }
                            if (title != null && !title.equals("")) {
                                titles.add(title);
                            } else {
                                titles.add("");
                            }
                            links.add(url);
                        } else {
                            if (title == null) {
                                title = e.text();
                            } else if (title.equals("")) {
                                title = e.text();
                            }
                            if (title != null && !title.equals("")) {
                                int index = links.indexOf(url);
                                if (index == -1) {
                                    index = links.indexOf(AppUtils.toHttps(url));
                                    if (index == -1) {
                                        continue;
                                    }
                                }
                                if (titles.get(index).equals("")) {
                                    titles.set(index, title);
                                }
                            }
                        }
                    }
                }
                // Each candidate is fetched and kept only if it parses as a feed with a title; a
                // failure on one candidate does not stop the others.
                for (int i = 0; i < links.size(); i++) {
                    String url = links.get(i);
                    // For the same feed-host domain as in handleIncomingIntent, format=xml is
                    // appended, and that changed URL is what feedLinks stores.
                    String domain = AppUtils.extractDomain(url);
                    if (domain.contains("feedburner.com")) {
                        url = AppUtils.appendQuery(url, "format=xml");
                    }
                    // Each candidate has its own try, so an exception only skips that URL.
                    try {
                        Connection.Response feedResponse = Jsoup.connect(url)
                                .ignoreContentType(true)
                                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                                .referrer("http://www.google.com")
                                .execute();
                        feedInput = new SyndFeedInput();
                        xmlReader = new XmlReader(new ByteArrayInputStream(feedResponse.bodyAsBytes()));
                        feed = feedInput.build(xmlReader);
                        // Feeds without a title are dropped.
                        if (feed.getTitle() != null) {
                            // The page's own label is kept unless it is blank or is itself a URL,
                            // in which case the feed's title is used.
                            if (titles.get(i).equals("") || URLUtil.isValidUrl(titles.get(i))) {
                                feedTitles.add(feed.getTitle());
                            } else {
                                feedTitles.add(titles.get(i));
                            }
                            feedLinks.add(url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    } finally {
                        xmlReader.close();
                    }
                }
                // At least one verified feed: an OPML document titled after the page is written,
                // subscribed and added as the first newspaper.
                if (feedTitles.size() > 0) {
                    Opml document = OpmlStore.buildDocument(docTitle, feedTitles, feedLinks);
                    // The file name is the md5 of the page URL, so adding the same page again maps
                    // to the same file in files/opml.
                    File file = new File(appContext.getFilesDir() + "/opml", AppUtils.md5(feedUrl));
                    OpmlStore.writeDocument(file, document);
                    SubscriptionStore.mergeList(appContext, feedLinks);
                    Newspaper newspaper = new Newspaper(document, file.getName());
                    // Inserted at index 0 and the order saved, so the new newspaper is listed
                    // first.
                    FeedManager.feeds.add(0, newspaper);
                    FeedManager.saveFeedIndices(appContext);
                    OpmlWriter writer = new OpmlWriter();
                    String content = writer.write(document);
                    // Sends the page URL, title and serialized OPML through SaveFeedTask.
                    saveFeed(feedUrl, docTitle, content);
                    return "RSS-MULTIPLE";
                } else {
                    return "Error";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // Any exception in the outer block ends here with "", which onPostExecute reports as
            // an error.
            return "";
        }

        /**
         * Busy is cleared before the button click; otherwise the click would be taken as a cancel
         * request and would not reload the list.
         */
        @Override
        public void onPostExecute(String result) {
            // Clears busy before checking the result, whatever that result is.
            setBusy(false, 12);
            if (result.equals("RSS-MULTIPLE")) {
                newspaperButton.performClick();
                showToast(R.string.notification_parse_rss_feed_ok);
            } else if (result.equals("RSS-SINGLE")) {
                newspaperButton.performClick();
                showToast(R.string.notification_added_to_my_rss_feeds);
            } else {
                showToast(R.string.notification_parse_rss_feed_error);
            }
        }
    }

    /**
     * Plain substring match: any discard word anywhere in the URL rejects it.
     */
    public final boolean isDiscarded(String url) {
        for (String item: discardWords) {
            if (url.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a text field with OK and cancel; OK passes the raw text to the callback, cancel just
     * dismisses it, and the callback's return value is not used.
     */
    public final void showInputDialog(String title, final TextInputCallback callback) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialogBuilder.setTitle(title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialogBuilder.setView(input);

        // Nothing checks the text here; each callback handles blank input itself.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputText = input.getText().toString();
                callback.onTextEntered(inputText);
            }
        });
        dialogBuilder.setNegativeButton(appContext.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Speaks the string when self-voicing is on and a speech controller exists, otherwise shows a
     * toast; empty strings are skipped.
     */
    public final void showMessageResource(int resourceId) {
        if (appContext == null) {
            return;
        }
        String message = appContext.getString(resourceId);
        if (message == null || message.equals("")) {
            return;
        }
        // A missing speech controller falls back to a toast, even when self-voicing is on.
        if (!((Application) getApplication()).disableSelfVoicing && ((Application) getApplication()).speechController != null) {
            sendReadMessage(message);
        } else {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces every occurrence of key in the resource text: a template "Found %n" with value "12"
     * gives "Found 12".
     */
    public final void showReplacedMessage(int resourceId, String key, String value) {
        String message = appContext.getString(resourceId);
        if (message == null || message.equals("")) {
            return;
        }
        String finalMessage = message.replace(key, value);
        if (((Application) getApplication()).disableSelfVoicing) {
            Toast.makeText(appContext, finalMessage, Toast.LENGTH_SHORT).show();
        } else {
            sendReadMessage(finalMessage);
        }
    }

    /**
     * Only 0 and 1 change visibility; other values are stored but leave both views as they are.
     */
    public final void setViewMode(final int viewMode) {
        this.viewMode = viewMode;
        switch (viewMode) {
            case 0:
                webView.setVisibility(View.GONE);
                newspaperList.setVisibility(View.VISIBLE);
                break;
            case 1:
                webView.setVisibility(View.VISIBLE);
                newspaperList.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Blocked when maxRetries is 0; otherwise asks for a URL and passes it to AddFeedCallback.
     */
    public final void addMyFeeds() {
        if (((Application) getApplication()).maxRetries == 0) {
            showToast(R.string.notification_function_not_available);
        } else {
            TextInputCallback callback = new AddFeedCallback();
            showInputDialog(appContext.getString(R.string.menu_add_my_feeds), callback);
        }
    }

    /**
     * The index argument is not read; only the flag decides the state.
     */
    public final void setBusy(boolean flag, int index) {
        busy = flag;
        cancelRequested = false;
        if (flag) {
            fabDownload.show();
            fabDownload.startAnimation(rotateAnimation);
        } else {
            fabDownload.clearAnimation();
            fabDownload.hide();
        }
    }

    /**
     * The menu depends on listMode and, for newspapers, on sourceType: type 0 only exports, type 3
     * exports, deletes and renames, and other types get an empty menu.
     */
    public final void showItemActions(final int position) {
        if (busy) {
            if(!cancelRequested) {
                showToast(R.string.notification_in_progress);
                cancelRequested = true;
            } else {
                cancelTask();
            }
            return;
        }
        CharSequence[] items = null;
        // Each items array is ordered to match the which values handled in the dialog below.
        switch (listMode) {
            case 0:
                items = new CharSequence[0];
                // Newspaper rows: sourceType 0 offers only export, 3 offers export, delete and
                // rename.
                int sourceType = FeedManager.feeds.get(position).sourceType;
                switch (sourceType) {
                    case 0:
                        items = new CharSequence[1];
                        items[0] = getString(R.string.text_export);
                        break;
                    case 3:
                        items = new CharSequence[3];
                        items[0] = getString(R.string.text_export);
                        items[1] = getString(R.string.operation_delete);
                        items[2] = getString(R.string.operation_rename);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                items = new CharSequence[0];
                int newspaperIndex = FeedManager.selectedIndex;
                // Topic rows can be edited only in newspapers of sourceType 3; type 0 shows no
                // dialog at all.
                int newspaperSourceType = FeedManager.feeds.get(newspaperIndex).sourceType;
                switch (newspaperSourceType) {
                    case 0:
                        return;
                    case 3:
                        items = new CharSequence[2];
                        items[0] = getString(R.string.operation_delete);
                        items[1] = getString(R.string.operation_rename);
                        break;
                    default:
                        break;
                }
                break;
            // Article rows: saved articles get a fourth item that unsaves all of them.
            case 2:
                if (articles.get(position).saved == false) {
                    items = new CharSequence[3];
                    items[0] = getString(R.string.share_article);
                    items[1] = getString(R.string.save_article);
                    items[2] = getString(R.string.operation_open_in_browser);
                } else {
                    items = new CharSequence[4];
                    items[0] = getString(R.string.share_article);
                    items[1] = getString(R.string.unsave_article);
                    items[2] = getString(R.string.operation_open_in_browser);
                    items[3] = getString(R.string.operation_unsave_all);
                }
                break;
            default:
                return;
        }
        // Captured so the dialog acts on the list that was showing when it opened.
        final int mode = listMode;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.what_do_you_want));
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (mode) {
                        case 0:
                            switch (which) {
                                case 0:
                                    TextInputCallback callback = new TextInputCallback() {
                                        @Override
                                        public boolean onTextEntered(String text) {
                                            // The name gets ".xml" unless it already ends in it:
                                            // "world" is written as .../newsback/world.xml.
                                            if (!text.endsWith(".xml")) {
                                                text = text + ".xml";
                                            }
                                            String filePath = Environment.getExternalStorageDirectory() +
                                                    "/newsback/" + text;
                                            if (FeedManager.feeds.get(position).saveToPath(filePath)) {
                                                showToast(R.string.notification_export_succeeded);
                                            } else {
                                                showToast(R.string.notification_export_error);
                                            }
                                            return true;
                                        }
                                    };
                                    showInputDialog(appContext.getString(R.string.text_input_file_name), callback);
                                    break;
                                case 1:
                                    try {
                                        // Deletes the file first and then the list entry; a
                                        // failure is logged, and the cleanup below still runs.
                                        File file = new File(FeedManager.feeds.get(position).path);
                                        file.delete();
                                        FeedManager.feeds.remove(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Called after a delete, both here and in the topic case.
                                    FeedManager.removeUnusedLinks(appContext);
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    // The callback renames and saves once OK is pressed; the
                                    // refresh just after showInputDialog runs before any text has
                                    // been entered.
                                    TextInputCallback renameCallback = new TextInputCallback() {
                                        @Override
                                        public boolean onTextEntered(String text) {
                                            FeedManager.feeds.get(position).name = text;
                                            FeedManager.feeds.get(position).saveToFile();
                                            return true;
                                        }
                                    };
                                    showInputDialog(appContext.getString(R.string.input_title), renameCallback);
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (which) {
                                case 0:
                                    // position is the topic's index in the selected newspaper,
                                    // because the topic list shows them in that order.
                                    FeedManager.feeds.get(FeedManager.selectedIndex).topics.remove(position);
                                    FeedManager.feeds.get(FeedManager.selectedIndex).saveToFile();
                                    FeedManager.removeUnusedLinks(appContext);
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    TextInputCallback callback = new TextInputCallback() {
                                        @Override
                                        public boolean onTextEntered(String text) {
                                            FeedManager.feeds.get(FeedManager.selectedIndex).topics.get(position).title = text;
                                            FeedManager.feeds.get(FeedManager.selectedIndex).saveToFile();
                                            return true;
                                        }
                                    };
                                    showInputDialog(appContext.getString(R.string.input_title), callback);
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (which) {
                                case 0:
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, articles.get(position).link);
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, getStringResource(R.string.share_article)));
                                    break;
                                case 1:
                                    // Same as the save item of moreButton, but unsaving here also
                                    // reloads the saved-articles view.
                                    if (articles.get(position).saved == false) {
                                        articles.get(position).saved = true;
                                        SavedArticles.addSaved(appContext, articles.get(position));
                                        extractArticle(articles.get(position).link, articles.get(position).title);
                                    } else {
                                        articles.get(position).saved = false;
                                        SavedArticles.removeSaved(appContext, articles.get(position));
                                        // Switches to the saved list even when a category or the
                                        // latest list was showing.
                                        showSavedArticles();
                                    }
                                    listAdapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(articles.get(position).link));
                                    startActivity(intent);
                                    break;
                                // Clears the saved flag on every loaded article, empties the store
                                // and reloads the saved view, which is then empty.
                                case 3:
                                    for (Article item: articles) {
                                        item.saved = false;
                                    }
                                    SavedArticles.clearSaved(appContext);
                                    showSavedArticles();
                                    break;
                                default:
                                    break;
                            }
                            listAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            });
        dialogBuilder.show();
    }

    /**
     * Called when settings change, unlike onCreate, which only ever adds the flag; this also
     * clears it.
     */
    public void applySettings() {
        if (((Application) getApplication()).disableScreenOff) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called from onStart with the inverse of disableSelfVoicing.
     */
    public void setButtonsVisible(boolean flag) {
        if (flag) {
            buttonsLayout.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops current speech, then speaks from cached text if any; otherwise it starts
     * DownloadArticleTask, whose onPostExecute displays or speaks the result.
     */
    public void speakArticle(String url, String title) {
        currentArticleUrl = url;
        sendBroadcastAction("com.talvaro.nrfb.newsback.SPEAK_STOP");
        // An empty string means nothing is cached for this link.
        String text = ArticleFiles.readCachedText(appContext, url);
        if (text.equals("")) {
            showMessageResource(R.string.notification_loading_article);
            currentTask = new DownloadArticleTask();
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, title);
        } else {
            // displayArticle reads the body from article.author, the same field ExtractArticleTask
            // caches as text.
            currentArticle = new Article(title, "", text, "", null, "");
            displayArticle(currentArticle);
        }
    }

    /**
     * Caches the text of a newly saved article for later reading; busy is not set and nothing is
     * shown.
     */
    public void extractArticle(String url, String title) {
        currentTask = new ExtractArticleTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, title);
    }

    /**
     * Without self-voicing the text becomes an HTML page in the WebView; with it, the text goes to
     * the speech side, preceded by the title unless the body already contains it.
     */
    public void displayArticle(Article article) {
        if (((Application) getApplication()).disableSelfVoicing) {
            String htmlText = "";
            // Runs of line breaks collapse to one, so each non-empty line becomes one paragraph.
            String[] paragraphs = article.author.replaceAll("[\r\n]+", "\n").split("\n");
            for (String paragraph: paragraphs) {
                // Paragraphs whose base direction is not left-to-right get dir="rtl"; for example
                // a line starting with Arabic letters is laid out right-to-left.
                Bidi bidi = new Bidi(paragraph, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                boolean dirLtr = bidi.baseIsLeftToRight();
                if (dirLtr) {
                    htmlText += "<p>" + paragraph + "</p>\n";
                } else {
                    htmlText += "<p dir=\"rtl\">" + paragraph + "</p>\n";
                }
            }
            String html = "<html>\n<head>\n<title>" + article.title + "</title>\n</head>\n<body>\n" +
                    htmlText + "</body>\n</html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            setViewMode(1);
        } else {
            // Example: title "A" and body "A\nB" sends only the body, avoiding reading the title
            // twice.
            if (article.author.contains(article.title)) {
                sendBroadcastWithExtra("com.talvaro.nrfb.newsback.READ_ARTICLE",  article.author);
            } else {
                sendBroadcastWithExtra("com.talvaro.nrfb.newsback.READ_ARTICLE",  article.title + "\n" + article.author);
            }
        }
    }

    /**
     * Never returns null: with no context or no text it returns "".
     */
    public final String getStringResource(int resId) {
        if (appContext == null) {
            return "";
        } else {
            String text = appContext.getString(resId);
            if (text == null) {
                return "";
            } else {
                return text;
            }
        }
    }

    /**
     * Implemented by AddFeedCallback and the rename and export callbacks in showItemActions;
     * showInputDialog ignores the boolean.
     */
    public interface TextInputCallback {
        boolean onTextEntered(String text);
    }

    public class AddFeedCallback implements TextInputCallback {

        @Override
        public boolean onTextEntered(String text) {
            if (text == null) {
                return true;
            } else if (text.trim().equals("")) {
                return true;
            }
            text = text.trim();
            if (!text.startsWith("http://") && !text.startsWith("https://")) {
                text = "http://" + text;
            }
            parseFeedUrl(text);
            return true;
        }
    }

    /**
     * Downloads the page, keeps its main text using boilerpipe's ArticleExtractor and caches it in
     * onPostExecute; it changes neither busy nor the screen.
     */
    public class ExtractArticleTask extends AsyncTask<String, Void, String> {
        // The task's own url and article, so a speak request running at the same time can't
        // change them before onPostExecute caches the text.
        String currentArticleUrl;
        Article currentArticle;

        @Override
        public String doInBackground(String... params) {
            String url = params[0];
            String title = params[1];
            currentArticleUrl = url;
            currentArticle = null;
            try {
                org.jsoup.nodes.Document doc = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                String html = doc.html();
                // ArticleExtractor keeps the main article text and drops menus and other
                // boilerplate.
                String text = ArticleExtractor.INSTANCE.getText(html);
                // Removes any leftover tag-like spans, shortest match first: "a <b>c</b>" becomes
                // "a c".
                text = text.replaceAll("\\<.*?>", "");
                currentArticle = new Article(title, "", text, "", null, "");
                return "Ok";
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            return "Error";
        }

        /**
         * Caches only on success, using the task's own copies of url and article.
         */
        @Override
        public void onPostExecute(String result) {
            if (result.equals("Ok")) {
                ArticleFiles.writeCachedText(appContext, currentArticleUrl, currentArticle.author);
            }
        }
    }

    /**
     * Unlike ExtractArticleTask, it writes the activity's currentArticleUrl and currentArticle and
     * caches the text already in the background.
     */
    public class DownloadArticleTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String url = params[0];
            String title = params[1];
            // Writes the activity fields from the worker thread; onPostExecute then reads
            // currentArticle on the main thread.
            currentArticleUrl = url;
            currentArticle = null;
            try {
                org.jsoup.nodes.Document doc = Jsoup.connect(url)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                String html = doc.html();
                String text = ArticleExtractor.INSTANCE.getText(html);
                text = text.replaceAll("\\<.*?>", "");
                currentArticle = new Article(title, "", text, "", null, "");
                // Cached before returning, so a later speakArticle for the same link finds the
                // text.
                ArticleFiles.writeCachedText(appContext, url, text);
                return "Ok";
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            return "Error";
        }

        /**
         * Clears busy even though speakArticle did not set it.
         */
        @Override
        public void onPostExecute(String result) {
            setBusy(false, 10);
            if (result.equals("Ok")) {
                if (currentArticle == null) {
                    showMessageResource(R.string.notification_parse_article_error);
                } else {
                    displayArticle(currentArticle);
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                showMessageResource(R.string.notification_loading_article_error);
            }
        }
    }

    /**
     * Strips a mobile "m." host prefix, then parses the URL in ParseFeedTask with busy set.
     */
    public final void parseFeedUrl(String feedUrl) {
        showToast(R.string.notification_parse_rss_feed);
        setBusy(true, 11);
        String finalFeedUrl = feedUrl.replaceAll("://m\\.", "://");
        currentTask = new ParseFeedTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalFeedUrl);
    }

    /**
     * Resets the cursor and sets busy before LoadCategoryTask fetches the feed at url.
     */
    public void loadCategory(String url) {
        articleIndex = -1;
        setBusy(true, 7);
        currentTask = new LoadCategoryTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Every READ_* broadcast goes through here, with the text in the "extra" extra.
     */
    public final void sendBroadcastWithExtra(String action, String extra) {
        Intent intent = new Intent(action);
        // A null or empty extra is left out, so the receiver finds no "extra" at all.
        if( extra != null && !extra.equals("") ) {
            intent.putExtra("extra", extra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Maps media keys to the buttons and counts headset-hook presses; true means the key was
     * consumed. With self-voicing disabled nothing is consumed.
     */
    public final boolean handleKeyCode(int action, int keyCode) {
        try {
            // With self-voicing off the buttons are hidden, so keys go to the default handling.
            if (((Application) getApplication()).disableSelfVoicing) {
                return false;
            }
            // Hook releases are counted; they are not consumed, because the method returns false
            // further down.
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    speakState.counter++;
                }
            } else if (action == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // Presses within one second form one gesture: the first press starts it
                        // and schedules the runnable, later presses only add to position. One
                        // short press plays the next article, a press held past one second (no
                        // release counted yet) goes up a level, two presses act as speak, three go
                        // up.
                        synchronized (handler) {
                            // While a call is ringing the press is left for the system.
                            if (speakState.getState() == speakState.S_PAUSED) {
                                return false;
                            }
                            // startState zeroes position and counter, so advancePosition makes
                            // this the first press (position 1).
                            if (speakState.getState() == speakState.S_STOPPED) {
                                speakState.startState();
                                speakState.advancePosition();
                                pendingRunnable = new Runnable() {
                                    public void run() {
                                        if (speakState.getState() != speakState.S_ACTIVE) {
                                            return;
                                        }
                                        // Positions above 3 do nothing, and the state machine
                                        // still resets.
                                        switch (speakState.getPosition()) {
                                            case 1:
                                                // counter counts releases, so counter 1 at the
                                                // one-second mark means a short press, while 0 means
                                                // the key is still held.
                                                if (speakState.counter == 1) {
                                                    playNextArticle();
                                                } else {
                                                    restartCurrentFromKey();
                                                }
                                                break;
                                            case 2:
                                                speakButton.performClick();
                                                break;
                                            case 3:
                                                restartCurrent();
                                                break;
                                            default:
                                                break;
                                        }
                                        // Resetting to stopped lets the next hook press start a
                                        // new gesture.
                                        pendingRunnable = null;
                                        speakState.stopState();
                                    }
                                };
                                handler.postDelayed(pendingRunnable, 1000);
                            } else {
                                // A later press inside the window only raises position, and the
                                // pending runnable reads it when it runs.
                                speakState.advancePosition();
                            }
                            return true;
                        }
                    // Play, pause and play/pause all go through the speak button, so its
                    // controller-state logic decides what happens.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        speakButton.performClick();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        forwardButton.performClick();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        backButton.performClick();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        nextButton.performClick();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        prevButton.performClick();
                        return true;
                    default:
                        return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends feedParams through AppUtils.sendShareRequest; the outcome is not acted on.
     */
    public class SaveFeedTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            // Reads the shared field at run time, not at creation, so a later saveFeed changes
            // what is sent.
            boolean result = AppUtils.sendShareRequest(feedParams);
            if (result) {
                return "Ok";
            } else {
                return "";
            }
        }

        @Override
        public void onPostExecute(String result) {
            // nothing to do
        }
    }

    /**
     * Called from ParseFeedTask's doInBackground; the content is "" for a single feed and the
     * serialized OPML for several.
     */
    public final void saveFeed(String url, String title, String content) {
        feedParams = new HashMap<String, String>();
        feedParams.put("title", title);
        feedParams.put("url", url);
        feedParams.put("opml", content);
        // Not kept in currentTask, so cancelling still stops the parse that calls this.
        new SaveFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the stored articles, marks which are saved, and shows them with a count message.
     */
    public class LoadLatestArticlesTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            // The field is replaced on the worker thread; the adapter built in onPostExecute takes
            // the new list.
            articles = ArticleFiles.loadItems(appContext, 500);
            SavedArticles.markSaved(appContext, articles);
            return "Ok";
        }

        @Override
        public void onPostExecute(String result) {
            setBusy(false, 4);
            if (result.equals("Ok")) {
                ignoreSelection(0);
                listAdapter = new ArticleAdapter(appContext, articles);
                newspaperList.setAdapter(listAdapter);
                setViewMode(0);
                showReplacedMessage(R.string.notification_loading_article_list_ok, "%n",
                        Integer.toString(articles.size()));
            } else {
                showMessageResource(R.string.error_unknown);
            }
        }
    }

    /**
     * Like LoadLatestArticlesTask, but reads the saved-articles store.
     */
    public class LoadSavedArticlesTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            articles = SavedArticles.loadSaved(appContext);
            SavedArticles.markSaved(appContext, articles);
            return "Ok";
        }

        @Override
        public void onPostExecute(String result) {
            setBusy(false, 6);
            if (result.equals("Ok")) {
                ignoreSelection(0);
                listAdapter = new ArticleAdapter(appContext, articles);
                newspaperList.setAdapter(listAdapter);
                setViewMode(0);
                showReplacedMessage(R.string.notification_loading_article_list_ok, "%n",
                        Integer.toString(articles.size()));
            } else {
                showMessageResource(R.string.error_unknown);
            }
        }
    }

    /**
     * Fetches the feed (or nothing when offline), optionally merges it into the caches, then
     * combines it with the topic's cache, so cached items are still listed offline.
     */
    public class LoadCategoryTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String url = params[0];
            try {
                // Offline, the fetch is skipped and only cached articles are shown.
                if (NetworkPolicy.isNetworkAvailable(appContext)) {
                    articles = FeedLoader.fetchFeed(url);
                } else {
                    articles = new ArrayList<Article>();
                }
                // cacheSize 1 or 2 merges the fetched items into both the shared items file and
                // this URL's cache file; other values skip both writes.
                if (((Application) getApplication()).cacheSize == 1 || ((Application) getApplication()).cacheSize == 2) {
                    ArticleFiles.saveItemsMerged(appContext, ArticleFiles.getItemsFile(appContext), articles);
                    ArticleFiles.saveItemsMerged(appContext, ArticleFiles.getCacheFile(appContext, url), articles);
                }
                // The cache is read back even when nothing was written above, so earlier items are
                // still shown.
                ArrayList<Article> cache = FeedLoader.loadFromFile(ArticleFiles.getCacheFile(appContext, url), "");
                // Merged list limited by getCacheSizeSmall, and saved flags are then applied to
                // the result.
                articles = FeedLoader.mergeLists(cache, articles, ArticleFiles.getCacheSizeSmall(appContext));
                SavedArticles.markSaved(appContext, articles);
            } catch (Exception e) {
                e.printStackTrace();
                return "Error";
            }
            return "Ok";
        }

        /**
         * Empty or null results become FeedLoader.emptyList(), a placeholder list, so the adapter
         * always gets a list.
         */
        @Override
        public void onPostExecute(String result) {
            setBusy(false, 8);
            if (result.equals("Ok")) {
                // Both the null and the empty case fall back to the placeholder list.
                if (articles == null) {
                    articles = FeedLoader.emptyList();
                } else if (articles.size() == 0) {
                    articles = FeedLoader.emptyList();
                }
                ignoreSelection(0);
                listAdapter = new ArticleAdapter(appContext, articles);
                newspaperList.setAdapter(listAdapter);
                setViewMode(0);
                // The cursor starts on the first item, which the message names.
                articleIndex = 0;
                String message = getString(R.string.notification_loading_article_list_ok)
                        .replaceAll("%n", Integer.toString(articles.size()));
                if (articles.size() > 0) {
                    message += " - " + getString(R.string.first_is) + " " + articles.get(0).title;
                }
                showMessage(message);
            } else {
                articles = FeedLoader.emptyList();
                ignoreSelection(0);
                listAdapter = new ArticleAdapter(appContext, articles);
                newspaperList.setAdapter(listAdapter);
                setViewMode(0);
                showMessageResource(R.string.notification_loading_article_list_error);
            }
        }
    }

    /**
     * showNewspaperList 0 reloads the feeds, 1 also refreshes them, and other values leave
     * FeedManager.feeds as it is.
     */
    public class LoadNewspaperListTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            // Reads the setting the newspaper button's long press toggles.
            switch (((Application) getApplication()).showNewspaperList) {
                case 0:
                    FeedManager.reload(getApplicationContext(),
                            ((Application) getApplication()).showGoogleNews);
                    break;
                case 1:
                    FeedManager.reload(getApplicationContext(),
                            ((Application) getApplication()).showGoogleNews);
                    FeedManager.refresh(getApplicationContext(),
                            ((Application) getApplication()).showGoogleNews);
                    break;
                default:
                    break;
            }
            return "Ok";
        }

        @Override
        public void onPostExecute(String result) {
            setBusy(false, 4);
            if (result.equals("Ok")) {
                ignoreSelection(0);
                listAdapter = new NewspaperAdapter(getApplicationContext(), FeedManager.feeds);
                newspaperList.setAdapter(listAdapter);
                setViewMode(0);
                // Announces the first newspaper only when the list is not empty; the cursor is
                // reset to 0.
                if (FeedManager.feeds.size() > 0) {
                    FeedManager.selectedIndex = 0;
                    newspaperList.setSelection(FeedManager.selectedIndex);
                    String message = getString(R.string.text_newspaper_list) + " - " +
                            getString(R.string.first_is) + " " +
                            FeedManager.feeds.get(FeedManager.selectedIndex).name;
                    showMessage(message);
                }
            } else {
                showMessageResource(R.string.error_unknown);
            }
        }
    }

    /**
     * Imports every .xml or .opml file from the newsback folder and the Downloads folder, copying
     * each new document into a fresh internal file and subscribing it.
     */
    public class ImportAllTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            // The two folders are scanned in this order.
            File[] folders = {
                    new File(Environment.getExternalStorageDirectory() + "/newsback/"),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) };
            // Reloaded first so the contains check below compares against the current feed list.
            FeedManager.reload(appContext, ((Application) getApplication()).showGoogleNews);
            for (File folder: folders) {
                try {
                    // If a folder cannot be listed, the exception ends that folder's loop through
                    // the catch, and the next folder is still scanned.
                    File[] files = folder.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (!files[i].isDirectory() &&
                                (files[i].getName().endsWith(".xml") || files[i].getName().endsWith(".opml"))) {
                            Opml document = OpmlStore.readDocument(files[i]);
                            if (document == null) {
                                continue;
                            }
                            File newFile = OpmlStore.createExportFile(appContext);
                            if (newFile == null) {
                                continue;
                            }
                            Newspaper newspaper = new Newspaper(document, newFile.getName());
                            // Whether a newspaper already exists is decided by Newspaper.equals;
                            // those are not written or subscribed again.
                            if (!FeedManager.feeds.contains(newspaper)) {
                                OpmlStore.writeDocument(newFile, document);
                                // Folders are headings with an empty id and stay out of the list.
                                SubscriptionStore.subscribeNewspaper(appContext, newspaper);
                                FeedManager.saveFeedPosition(appContext, newspaper, 0);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return "Ok";
        }

        @Override
        public void onPostExecute(String result) {
            // Reports success and reloads the list whatever files were skipped.
            setBusy(false, 6);
            showNewspaperList();
            showToast(R.string.notification_import_all_succeeded);
        }
    }

    /**
     * State machine for headset-hook gestures: state is stopped, active or paused, position counts
     * presses in the current gesture, and counter counts releases.
     */
    public class SpeakState {

        public int state = S_STOPPED;
        public int position = 0;
        public int counter = 0;

        /**
         * Private, but the outer class reads them, as Java allows for members of nested classes.
         */
        private static final int S_STOPPED = 0;
        private static final int S_ACTIVE = 1;
        private static final int S_PAUSED = 2;

        public SpeakState() {
        }

        /**
         * Every state change also resets position and counter through reset.
         */
        public void startState() {
            state = S_ACTIVE;
            reset();
        }

        public void pauseState() {
            state = S_PAUSED;
            reset();
        }

        public void stopState() {
            state = S_STOPPED;
            reset();
        }

        public int getState() {
            return state;
        }

        public int getPosition() {
            return position;
        }

        public void advancePosition() {
            ++position;
        }

        /**
         * Zeroes both counts, so each gesture starts from position 0 and counter 0.
         */
        public void reset() {
            position = 0;
            counter = 0;
        }
    }
}
