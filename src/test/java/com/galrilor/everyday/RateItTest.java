/*
 * Robolectric tests of the rate prompt, which MainActivity opens one second after it starts. One
 * test checks when the prompt comes back across app starts after it is closed. The other checks
 * that its rate button opens the store app, or else the store's web page, and then stops the
 * prompts. The prompt's state carries from one start to the next within a test, so the order of
 * the starts matters.
 */
package com.galrilor.everyday;

import static com.galrilor.everyday.Screens.idle;
import static com.galrilor.everyday.Screens.nextStarted;
import static com.galrilor.everyday.Screens.opened;
import static com.galrilor.everyday.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateItTest {

    /** Starts the app's main screen and says whether the rate prompt opened 1 s later. */
    private static RateItActivity startAndWaitForPrompt() {
        startMain();
        assertNull(nextStarted());
        idle(1);
        return (RateItActivity) nextStarted();
    }

    @Test
    public void promptFollowsItsStateAcrossStarts() {
        RateItActivity prompt = startAndWaitForPrompt();
        assertTrue(prompt != null);
        prompt.findViewById(R.id.buttonClose).performClick();
        assertTrue(prompt.isFinishing());
        // After it is closed, the prompt comes back once fifteen minutes have passed, and not at
        // fourteen.
        idle(14 * 60);
        assertNull(nextStarted());
        idle(60);
        opened(RateItActivity.class);

        // Left open, the prompt comes at each start. Once closed again, it skips four starts and
        // returns on the fifth.
        assertTrue(startAndWaitForPrompt() != null);
        prompt = startAndWaitForPrompt();
        assertTrue(prompt != null);
        prompt.findViewById(R.id.buttonClose).performClick();

        int shown = 0;
        for (int start = 1; start <= 5; start++) {
            if (startAndWaitForPrompt() != null) {
                assertEquals(5, start);
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    @Test
    public void rateItStopsThePromptsAndOpensTheStoreOrElseItsWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        RateItActivity prompt = startAndWaitForPrompt();
        // With activity checks on, an intent that nothing resolves cannot be started. The market
        // link therefore fails, and the web page, resolved by the browser entry added below, is
        // what opens.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.galrilor.everyday"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        prompt.findViewById(R.id.buttonRateIt).performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        // With the checks off, the market link itself starts.
        shadowOf(app).checkActivities(false);
        prompt.findViewById(R.id.buttonRateIt).performClick();
        assertEquals("market://details?id=com.galrilor.everyday",
                shadowOf(app).getNextStartedActivity().getDataString());
        // Once rate has been tapped, no later start shows the prompt.
        for (int start = 1; start <= 5; start++) {
            assertNull(startAndWaitForPrompt());
        }
    }
}
