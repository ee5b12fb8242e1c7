/*
 * Robolectric tests of in-app purchases. The shop list on the main screen shows the characters
 * that need a purchase, and a tap asks billing to buy the tapped one. A purchase moves that
 * character onto tab 1. An interstitial ad is fetched and shown around every thirtieth user
 * message until something is bought. RecordingBillingProcessor is put into MainActivity by
 * reflection, so the test sees what the app asks of billing.
 */
package com.galrilor.everyday;

import static com.galrilor.everyday.Screens.chatButton;
import static com.galrilor.everyday.Screens.logs;
import static com.galrilor.everyday.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatFlowDAO;
import com.galrilor.everyday.models.ChatSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** The billing library with no store behind it, noting what the app asks of it. */
    static class RecordingBillingProcessor extends BillingProcessor {
        /**
         * Holds the calls in order, each as purchase with its product id or as restore.
         */
        final List<String> asked = new ArrayList<String>();

        RecordingBillingProcessor(Context context, MainActivity handler) {
            super(context, EverydayApplication.LICENSE_KEY, handler);
        }

        @Override
        public boolean purchase(Activity activity, String productId) {
            asked.add("purchase " + productId);
            // Each override notes the call and then passes it on, so the app still gets the
            // library's own result.
            return super.purchase(activity, productId);
        }

        @Override
        public boolean loadOwnedPurchasesFromGoogle() {
            asked.add("restore");
            return super.loadOwnedPurchasesFromGoogle();
        }
    }

    private static List<String> skus(ListAdapter shop) {
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < shop.getCount(); i++) {
            skus.add(((ChatCharacter) shop.getItem(i)).getSku());
        }
        return skus;
    }

    @Test
    public void shopListsLockedCharactersAndAsksBillingForTheTappedOne() throws Exception {
        MainActivity main = startMain();
        RecordingBillingProcessor billing = new RecordingBillingProcessor(main, main);
        // The activity's own processor is swapped out after setup, so only calls made after this
        // point are recorded.
        Field processor = MainActivity.class.getDeclaredField("mBillingProcessor");
        processor.setAccessible(true);
        processor.set(main, billing);

        ListView shop = main.findViewById(R.id.listViewProductList);
        assertEquals(List.of("sachi", "melanie", "nina", "sato", "karin", "akio", "john"), skus(shop.getAdapter()));
        // Position 2 is nina in the list checked above.
        shop.performItemClick(null, 2, 0);
        main.findViewById(R.id.buttonRestorePurchases).performClick();
        assertEquals(List.of("purchase nina", "restore"), billing.asked);
        assertTrue(logs("FlurryAgent").contains("logEvent Purchase button clicked {productId=nina}"));
    }

    @Test
    public void purchaseUnlocksTheCharacterOnTab1AndTakesItOffTheShop() {
        MainActivity main = startMain();
        // Called directly, in the way the billing library reports a completed purchase to its
        // handler.
        main.onProductPurchased("sachi", null);
        ViewPager pages = main.findViewById(R.id.viewPagerChars);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(3, ((RadioGroup) main.findViewById(R.id.radioGroupChars)).getChildCount());
        // Sachi's page is third, after the two free characters. Moving there lets the pager build
        // that page so chatButton can find it.
        pages.setCurrentItem(2);
        chatButton(main, "Sachi");
        assertEquals(List.of("melanie", "nina", "sato", "karin", "akio", "john"),
                skus(((ListView) main.findViewById(R.id.listViewProductList)).getAdapter()));
        assertTrue(logs("FlurryAgent").contains("logEvent Purchased character {productId=sachi}"));
    }

    @Test
    public void interstitialComesEveryThirtiethMessageUntilSomethingIsBought() throws Exception {
        // A main screen that was closed, as on rotation, shows no ads afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        ShadowLog.clear();
        MainActivity main = startMain();
        ChatSession session = HelperFactory.getHelper().getChatSessionDAO()
                .startSession(HelperFactory.getHelper().getChatCharacterDAO().getAvaliableCharacters().get(0));
        ChatFlowDAO messages = HelperFactory.getHelper().getChatFlowDAO();
        for (int i = 1; i < 29; i++) {
            messages.addUserMessage(session, "message");
        }
        assertEquals(List.of("fetchAd EverydayWithYou"), logs("FlurryAdInterstitial"));
        messages.addUserMessage(session, "thirtieth");
        assertEquals(List.of("fetchAd EverydayWithYou", "displayAd EverydayWithYou"), logs("FlurryAdInterstitial"));
        // After a display, the next ad is fetched within thirty messages and shown within thirty
        // more.
        for (int i = 0; i < 30; i++) {
            messages.addUserMessage(session, "message");
        }
        assertEquals("fetchAd EverydayWithYou", logs("FlurryAdInterstitial").get(2));
        for (int i = 0; i < 30; i++) {
            messages.addUserMessage(session, "message");
        }
        assertEquals("displayAd EverydayWithYou", logs("FlurryAdInterstitial").get(3));

        // After a purchase, thirty more messages add no ad calls.
        main.onProductPurchased("sachi", null);
        for (int i = 0; i < 30; i++) {
            messages.addUserMessage(session, "message");
        }
        assertEquals(4, logs("FlurryAdInterstitial").size());
    }
}
