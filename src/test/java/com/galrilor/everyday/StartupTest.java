/*
 * Checks what the app sets up on its first run. It checks the free and purchasable characters
 * stored in the database, and the push subscription that reaches HostApplication.parseServer.
 */
package com.galrilor.everyday;

import static com.galrilor.everyday.Screens.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrilor.everyday.db.HelperFactory;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatCharacterDAO;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstRunSeedsTheCharactersAndSubscribesToPush() throws Exception {
        ChatCharacterDAO characters = HelperFactory.getHelper().getChatCharacterDAO();
        // Free characters have no sku, and each purchasable character's sku is its name in lower
        // case.
        assertEquals(Arrays.asList("Larisa/null", "Kai/null"), namesAndSkus(characters.getAvaliableCharacters()));
        assertEquals(Arrays.asList("Sachi/sachi", "Melanie/melanie", "Nina/nina", "Sato/sato", "Karin/karin",
                "Akio/akio", "John/john"), namesAndSkus(characters.getInAppPurchaseCharacters()));

        // The subscription completes in the background. The loop therefore idles the main looper
        // and sleeps until the success line is logged, for at most about ten seconds (200 times 50
        // ms).
        for (int i = 0; i < 200 && !subscribed(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(subscribed());
        List<JSONObject> installations = HostApplication.parseServer.getInstallations();
        // The last installation received must carry this device's own installation id.
        JSONObject installation = installations.get(installations.size() - 1);
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(),
                installation.getString("installationId"));
        // The installation lists exactly one channel, the broadcast channel, whose name is empty.
        assertEquals("[\"\"]", installation.getJSONArray("channels").toString());
    }

    private static boolean subscribed() {
        return logs("com.parse.push").contains("successfully subscribed to the broadcast channel.");
    }

    private static List<String> namesAndSkus(List<ChatCharacter> characters) {
        List<String> result = new ArrayList<String>();
        for (ChatCharacter character : characters) {
            result.add(character.getName() + "/" + character.getSku());
        }
        return result;
    }
}
