/*
 * Robolectric tests that drive the app's screens. Each test starts a screen, then follows the
 * intent fired by a drawer item, a button handler or a JavaScript bridge call. The target activity
 * is built from that intent and the test checks its toolbar, the URL its web view received and the
 * intents it fires in turn. fromDrawer and open are meant to be chained: fromDrawer gives the
 * intent a drawer item fired, and open checks which class it names before building that screen.
 * The fields and helpers used but not declared here (app, sent, bridge, idle, fileOriginOpen) come
 * from AppTest.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    /** Starts the app's main screen and picks a drawer item; returns what that started. */
    private Intent fromDrawer(int item) {
        // setup() runs create, start, postCreate, resume and visible, so the navigation view and
        // its menu exist before the item is looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem menuItem = main.navigationView.getMenu().findItem(item);
        // The selection listener is called directly, so no drawer has to be opened or tapped.
        main.onNavigationItemSelected(menuItem);
        Intent started = shadowOf(main).getNextStartedActivity();
        // If the activity itself started nothing, the intent is looked for on the application's
        // queue. Null from both makes open fail with a NullPointerException at getComponent().
        return started != null ? started : shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the component first makes a wrong target fail with a clear message instead of
        // building an unexpected screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String title(AppCompatActivity a) {
        // Throws a NullPointerException for a screen with no support action bar or no title, so it
        // is only used on screens expected to have both.
        return a.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void aboutShowsVersionYearAndOpensItsLinks() {
        AboutActivity about = open(AboutActivity.class, fromDrawer(R.id.nav_about));
        assertEquals("О приложении", title(about));
        // The mask keeps only the home-as-up bit, so other display options set on the bar don't
        // affect the check.
        assertTrue((about.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Enduro Club",
                ((TextView) about.findViewById(R.id.tvCopyright)).getText().toString());
        // The text must match exactly, including the two spaces before the parenthesis.
        assertEquals("Версия 1.5  (11)", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());

        // Passing null works because the handler never reads its View argument; a handler that did
        // would throw here.
        about.privacyPolicy(null);
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Политика конфиденциальности", web.getStringExtra("title"));
        assertEquals("https://api.service.example/privacy", web.getStringExtra("url"));
        about.forCopyright(null);
        assertEquals("https://api.service.example/copyright", shadowOf(about).getNextStartedActivity().getStringExtra("url"));

        // Up navigation is expected to finish this screen.
        about.onSupportNavigateUp();
        assertTrue(about.isFinishing());
    }

    @Test
    public void webViewLoadsUrlWithLanguageAndThemeAndGoesBackThroughHistory() {
        // openWebViewUrl is called on the Main helper of a fully set-up MainActivity, and the
        // intent it fires is read from the application's queue at 72.
        Main main = Robolectric.buildActivity(MainActivity.class).setup().get().MainFunction;
        main.openWebViewUrl("Правила", "https://example.org/rules?stage=2", false, false, true);
        WebViewActivity web = open(WebViewActivity.class, shadowOf(app).getNextStartedActivity());
        WebView page = web.findViewById(R.id.web_content);
        String lang = Locale.getDefault().getLanguage();
        assertEquals("https://example.org/rules?stage=2&clublang=" + lang + "&clubdark=0", sent(page));
        assertEquals("Правила", title(web));

        // the page moved on once (the web view's own history)
        shadowOf(page).pushEntryToHistory(sent(page));
        // With two history entries, canGoBack is true exactly once. The first back press calls
        // goBack and keeps the screen; the second finds no earlier page and finishes it.
        shadowOf(page).pushEntryToHistory("https://example.org/next");
        // Back is sent through the OnBackPressedDispatcher, so the callback the screen registered
        // there is what runs.
        web.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(web.isFinishing());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void webViewFollowsSslSettingAndOpensEmptyWithoutExtras() {
        // commit() writes synchronously, so the activity built at 93 already reads ssl as false.
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("ssl", false).commit();
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("title", "Сайт").putExtra("url", "https://example.org/")
                .putExtra("links", true).putExtra("close", false);
        WebViewActivity web = open(WebViewActivity.class, intent);
        WebView page = web.findViewById(R.id.web_content);
        // With ssl off, the https scheme is loaded as http.
        assertTrue(sent(page).startsWith("http://example.org/?clublang="));

        // without extras the screen opens empty instead of failing
        WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The test expects sent to give an empty string for a screen built without any extras.
        assertEquals("", sent(empty.findViewById(R.id.web_content)));
    }

    @Test
    public void checkpointShowsPageWithBridgeActionsAndBack() {
        // The JSON is stored before the screen opens so GetJson at 110 can return it unchanged.
        app.getSharedPreferences("JSON", 0).edit().putString("checkpoint", "{\"id\":3}").commit();
        CheckpointActivity checkpoint = open(CheckpointActivity.class, fromDrawer(R.id.nav_admin_checkpoint));
        assertEquals("file:///android_asset/checkpoint.html", sent(checkpoint.webView));
        assertFalse(fileOriginOpen(checkpoint.webView));
        assertEquals("Контрольный пункт", title(checkpoint));
        JavascriptBridge page = bridge(checkpoint.webView);
        // A bridge call takes a function name and one string argument; GetJson answers with the
        // stored value for the key it is given.
        assertEquals("{\"id\":3}", page.getAndroidFunction("GetJson", "checkpoint"));

        Toolbar toolbar = checkpoint.findViewById(R.id.toolbarId);
        // Menu items are passed straight to onOptionsItemSelected. Each one becomes a javascript:
        // URL that calls a MAIN method inside try/catch, so a page lacking that method raises no
        // script error.
        checkpoint.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_conf));
        assertEquals("javascript:try{MAIN.clickConfBtn();}catch(e){}", shadowOf(checkpoint.webView).getLastEvaluatedJavascript());
        checkpoint.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_profile));
        assertEquals("javascript:try{MAIN.clickProfileBtn();}catch(e){}", shadowOf(checkpoint.webView).getLastEvaluatedJavascript());

        page.getAndroidFunction("ToolbarRace", "{\"title\":\"КП 3\",\"subTitle\":\"Финиш\"}");
        // idle() lets the queued main-thread work run before the title is read.
        idle();
        assertEquals("КП 3", title(checkpoint));
        // A JSON array instead of an object leaves the title from the last valid call, "КП 3".
        page.getAndroidFunction("ToolbarRace", "[]");
        idle();
        assertEquals("КП 3", title(checkpoint));

        // After loadScript, navigating up sends MAIN.backPressed() to the page, as checked at 127.
        page.getAndroidFunction("loadScript", "");
        checkpoint.onSupportNavigateUp();
        assertEquals("javascript:try{MAIN.backPressed();}catch(e){}", sent(checkpoint.webView));
    }

    @Test
    public void adminOpensFromDrawerAndBridgeWithToolbarAndBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // AdminActiv starts AdminActivity from the main screen and carries the JSON's UserId as an
        // int extra, checked at 138.
        bridge(main.webView).getAndroidFunction("AdminActiv", "{\"UserId\":42}");
        AdminActivity admin = open(AdminActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/admin.html", sent(admin.webView));
        assertFalse(fileOriginOpen(admin.webView));
        assertEquals("Администрирование", title(admin));
        assertEquals(42, admin.getIntent().getIntExtra("UserId", 0));
        Toolbar toolbar = admin.findViewById(R.id.toolbar);
        // The conf item starts hidden and is shown only after the page sends btnConf 1, as at 143.
        assertFalse(toolbar.getMenu().findItem(R.id.action_conf).isVisible());

        JavascriptBridge page = bridge(admin.webView);
        page.getAndroidFunction("ToolbarRace", "{\"title\":\"Гонка 7\",\"subTitle\":\"Участники\",\"btnMaps\":0,\"btnConf\":1}");
        idle();
        assertEquals("Гонка 7", title(admin));
        assertTrue(toolbar.getMenu().findItem(R.id.action_conf).isVisible());
        admin.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_conf));
        assertEquals("javascript:try{MAIN.clickConfBtn();}catch(e){}", sent(admin.webView));
        // Text that is not JSON resets the title to "Администрирование". On the checkpoint screen,
        // by contrast, an array kept the previous title.
        page.getAndroidFunction("ToolbarRace", "oops");
        idle();
        assertEquals("Администрирование", title(admin));

        page.getAndroidFunction("loadScript", "");
        // Back is taken through onBackPressed here, while the checkpoint screen used up
        // navigation; in both cases, after loadScript, it goes to the page.
        admin.onBackPressed();
        assertEquals("javascript:try{MAIN.backPressed();}catch(e){}", sent(admin.webView));

        // The drawer is a second route to the same screen and loads the same asset.
        AdminActivity fromDrawer = open(AdminActivity.class, fromDrawer(R.id.nav_menu_admin));
        assertEquals("file:///android_asset/admin.html", sent(fromDrawer.webView));
    }
}
