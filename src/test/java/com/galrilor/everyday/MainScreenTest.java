/*
 * Robolectric tests of the main screen's two pagers. The bottom tab buttons are checked against
 * the three-page main pager, and the character pages of tab 1 against their radio dots, each
 * following the other in both directions.
 */
package com.galrilor.everyday;

import static com.galrilor.everyday.Screens.chatButton;
import static com.galrilor.everyday.Screens.idle;
import static com.galrilor.everyday.Screens.imageOf;
import static com.galrilor.everyday.Screens.showTab;
import static com.galrilor.everyday.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabButtonSwitchesThePageAndShowsItSelected() {
        MainActivity main = startMain();
        ViewPager tabs = main.findViewById(R.id.viewPagerMain);
        // The three pages match the three tab buttons, and at start the first tab is shown and
        // marked selected.
        assertEquals(3, tabs.getAdapter().getCount());
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(main.findViewById(R.id.imageButtonTab1).isSelected());

        showTab(main, R.id.imageButtonTab3);
        assertEquals(2, tabs.getCurrentItem());
        assertTrue(main.findViewById(R.id.imageButtonTab3).isSelected());
        assertFalse(main.findViewById(R.id.imageButtonTab1).isSelected());
        assertTrue(main.findViewById(R.id.listViewChatSessions).isShown());
    }

    @Test
    public void characterPagesAndRadioDotsFollowEachOther() {
        MainActivity main = startMain();
        ViewPager pages = main.findViewById(R.id.viewPagerChars);
        RadioGroup dots = main.findViewById(R.id.radioGroupChars);
        // There are two pages and two dots, one for each character that needs no purchase, Larisa
        // and Kai.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        View larisaPage = (View) chatButton(main, "Larisa").getParent();
        assertEquals(R.drawable.g0,
                imageOf(((ImageView) larisaPage.findViewById(R.id.imageViewChar)).getDrawable()));
        // Called only to check that Kai has a page too; it throws when no built page's button is
        // tagged with that name.
        chatButton(main, "Kai");
        assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());

        pages.setCurrentItem(1);
        assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());

        // Clicking a dot moves the pager, and the move is seen once the main looper has run for a
        // second.
        dots.getChildAt(0).performClick();
        idle(1);
        assertEquals(0, pages.getCurrentItem());
    }
}
