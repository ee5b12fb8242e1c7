/*
 * Helpers the tests share to drive the app through its views. They start MainActivity, advance the
 * main looper, click tab and send buttons, find a character's chat button, and read texts,
 * drawables, list rows and chat messages. nextStarted turns the app's next started intent into a
 * running activity, so tests follow screen changes as a user would. Each call consumes one intent
 * from the application's queue.
 */
package com.galrilor.everyday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatFlow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The tests' ways to reach the app's screens, as a person would. */
final class Screens {

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the clock run second by second, so that tasks posted by due tasks run on time too. */
    static void idle(long seconds) {
        for (long i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    static void showTab(MainActivity main, int tabButtonId) {
        main.findViewById(tabButtonId).performClick();
        // A second is idled so that work posted by the click has run before callers check the
        // page.
        idle(1);
    }

    /** The chat button on the character's page of tab 1. */
    static ImageButton chatButton(MainActivity main, String name) {
        ViewPager pages = main.findViewById(R.id.viewPagerChars);
        // Only the pages the pager has built are searched, so a character whose page is not built
        // yet counts as missing.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View button = pages.getChildAt(i).findViewById(R.id.imageButtonChat);
            if (((ChatCharacter) button.getTag()).getName().equals(name)) {
                return (ImageButton) button;
            }
        }
        throw new AssertionError("no page for " + name);
    }

    /** The next activity the app started, or null. */
    static Activity nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T opened(Class<T> type) {
        Activity activity = nextStarted();
        // Comparing classes, with null standing for no activity, makes a failure show what opened
        // instead.
        assertEquals(type, activity == null ? null : activity.getClass());
        return type.cast(activity);
    }

    static int imageOf(Drawable drawable) {
        // Returns the resource id the drawable was loaded from; Start treats 0 or less as no
        // resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static View row(ListView list, int position) {
        // Builds a fresh view for the position, with no old view to recycle.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static HeaderViewListAdapter chatRows(ChatFlowActivity chat) {
        // The chat list's adapter wraps the messages, so getWrappedAdapter gives the messages and
        // getCount also includes rows such as the typing row.
        return (HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.listViewChatFlow)).getAdapter();
    }

    static List<String> messages(ChatFlowActivity chat) {
        List<String> messages = new ArrayList<String>();
        // Only the wrapped adapter's items are read, so extra rows such as the typing row are left
        // out.
        for (int i = 0; i < chatRows(chat).getWrappedAdapter().getCount(); i++) {
            messages.add(((ChatFlow) chatRows(chat).getWrappedAdapter().getItem(i)).getMessage());
        }
        return messages;
    }

    static void send(ChatFlowActivity chat, String message) {
        ((TextView) chat.findViewById(R.id.editTextMessage)).setText(message);
        chat.findViewById(R.id.buttonSend).performClick();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
