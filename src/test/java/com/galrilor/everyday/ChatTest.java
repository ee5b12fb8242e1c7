/*
 * Robolectric tests of the chat flow as a user drives it through Screens. They cover starting a
 * chat from a character's button on tab 1 and the session list on tab 3, with its Talking to and
 * Archived headers. They also cover stopping one character's chat, how the chat screen draws user
 * and character rows, plays a sound and closes, and when scripted replies arrive. Each test starts
 * MainActivity and opens ChatFlowActivity from the intent the app started, so clicks and idle
 * calls follow the app's own posted delays.
 */
package com.galrilor.everyday;

import static com.galrilor.everyday.Screens.chatButton;
import static com.galrilor.everyday.Screens.chatRows;
import static com.galrilor.everyday.Screens.idle;
import static com.galrilor.everyday.Screens.imageOf;
import static com.galrilor.everyday.Screens.logs;
import static com.galrilor.everyday.Screens.messages;
import static com.galrilor.everyday.Screens.nextStarted;
import static com.galrilor.everyday.Screens.opened;
import static com.galrilor.everyday.Screens.row;
import static com.galrilor.everyday.Screens.send;
import static com.galrilor.everyday.Screens.showTab;
import static com.galrilor.everyday.Screens.startMain;
import static com.galrilor.everyday.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galrilor.everyday.models.ChatFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void startingAChatOpensItAndListsItAsTalkingTo() throws Exception {
        MainActivity main = startMain();
        ImageButton larisa = chatButton(main, "Larisa");
        larisa.performClick();
        // Once the session is active, the button shows the stop drawable.
        assertEquals(R.drawable.btn_chat_stop, imageOf(larisa.getDrawable()));
        ChatFlowActivity chat = opened(ChatFlowActivity.class);
        assertEquals("Larisa", text(chat, R.id.textViewTitle));
        String[] lines = main.getResources().getStringArray(R.array.larisa_chat);
        // A new session holds only the character's first scripted line, which was added when the
        // session started.
        assertEquals(Arrays.asList(lines[0]), messages(chat));

        showTab(main, R.id.imageButtonTab3);
        ListView sessions = main.findViewById(R.id.listViewChatSessions);
        // There are three rows: the Talking to header, the one active session, and the Archived
        // header with nothing under it.
        assertEquals(3, sessions.getAdapter().getCount());
        assertEquals("Talking to", text(row(sessions, 0), R.id.textViewHeader));
        View session = row(sessions, 1);
        assertEquals("Larisa", text(session, R.id.textViewName));
        assertEquals(lines[0], text(session, R.id.textViewMessage));
        // Item 0 of the wrapped adapter is the opening line, the only message so far, so its time
        // is what the session row must show.
        ChatFlow last = (ChatFlow) chatRows(chat).getWrappedAdapter().getItem(0);
        assertEquals("Larisa", last.getChatCharacter().getName());
        assertEquals(EverydayApplication.formatTime(last.getMessageDateTime()), text(session, R.id.textViewTime));
        assertEquals("Archived", text(row(sessions, 2), R.id.textViewHeader));

        send(chat, "hello");
        // The session row shows the latest message, so the user's line replaces the opening one.
        assertEquals("hello", text(row(sessions, 1), R.id.textViewMessage));

        // Clearing the queue first keeps the earlier chat start from being taken as a result of
        // the header click. A click on the header at position 0 must open nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        sessions.performItemClick(null, 0, 0);
        assertNull(nextStarted());
        sessions.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList(lines[0], "hello"), messages(opened(ChatFlowActivity.class)));
    }

    @Test
    public void stoppingAChatArchivesOnlyThatCharactersSessions() {
        MainActivity main = startMain();
        chatButton(main, "Kai").performClick();
        opened(ChatFlowActivity.class);
        ImageButton larisa = chatButton(main, "Larisa");
        larisa.performClick();
        opened(ChatFlowActivity.class);

        // A second click on Larisa's button stops only her sessions, and Kai's button keeps its
        // stop image.
        larisa.performClick();
        assertEquals(R.drawable.btn_chat_start, imageOf(larisa.getDrawable()));
        assertEquals(R.drawable.btn_chat_stop, imageOf(chatButton(main, "Kai").getDrawable()));

        showTab(main, R.id.imageButtonTab3);
        ListView sessions = main.findViewById(R.id.listViewChatSessions);
        // There are four rows: Talking to, Kai's session, Archived, and Larisa's session, which is
        // now archived.
        assertEquals(4, sessions.getAdapter().getCount());
        assertEquals("Kai", text(row(sessions, 1), R.id.textViewName));
        assertEquals("Archived", text(row(sessions, 2), R.id.textViewHeader));
        assertEquals("Larisa", text(row(sessions, 3), R.id.textViewName));
    }

    @Test
    public void chatScreenTellsUserAndCharacterRowsApartPlaysItsSoundAndCloses() {
        MainActivity main = startMain();
        chatButton(main, "Kai").performClick();
        ChatFlowActivity chat = opened(ChatFlowActivity.class);
        assertTrue(logs("FlurryAgent").contains("logEvent Character chat selected {Name=Kai}"));
        List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        // Collects every media player the app creates from here on, so the sound played for the
        // sent message can be checked.
        ShadowMediaPlayer.setCreateListener((player, sound) -> sounds.add(sound));
        send(chat, "hi Kai");
        idle(1);
        // HostApplication gives the sound a length of 150 ms, so one second later it has played
        // and reached the END state.
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
        ListView list = chat.findViewById(R.id.listViewChatFlow);
        View kai = row(list, 0);
        View me = row(list, 1);
        assertEquals(View.VISIBLE, kai.findViewById(R.id.imageViewCharacterIcon).getVisibility());
        assertEquals(View.INVISIBLE, kai.findViewById(R.id.imageViewMeIcon).getVisibility());
        assertEquals(R.drawable.message_bubble_orange, imageOf(kai.findViewById(R.id.textViewMessage).getBackground()));
        assertEquals(View.INVISIBLE, me.findViewById(R.id.imageViewCharacterIcon).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.imageViewMeIcon).getVisibility());
        assertEquals(R.drawable.message_bubble_blue, imageOf(me.findViewById(R.id.textViewMessage).getBackground()));

        chat.findViewById(R.id.buttonClose).performClick();
        assertTrue(chat.isFinishing());

        // Empty extras carry no session, and the screen finishes itself during create.
        Intent noSession = new Intent(RuntimeEnvironment.getApplication(), ChatFlowActivity.class).putExtras(new Bundle());
        assertTrue(Robolectric.buildActivity(ChatFlowActivity.class, noSession).create().get().isFinishing());
    }

    @Test
    public void repliesFollowTheScriptThenPickLinesNotUsedRecently() throws Exception {
        MainActivity main = startMain();
        chatButton(main, "Larisa").performClick();
        ChatFlowActivity chat = opened(ChatFlowActivity.class);
        List<String> lines = Arrays.asList(main.getResources().getStringArray(R.array.larisa_chat));

        // Blank text is not sent, so the list keeps only the opening line.
        send(chat, "   ");
        assertEquals(1, messages(chat).size());

        send(chat, "hello");
        assertEquals(Arrays.asList(lines.get(0), "hello"), messages(chat));
        assertEquals("", text(chat, R.id.editTextMessage));
        // Three seconds after sending, the last row of the header-view adapter is a visible typing
        // row. By six seconds it is gone and there are still two messages, and the reply has
        // arrived by eight.
        idle(3);
        View typing = chatRows(chat).getView(chatRows(chat).getCount() - 1, null, null);
        assertEquals(View.VISIBLE, typing.getVisibility());
        idle(3);
        assertEquals(View.GONE, typing.getVisibility());
        assertEquals(2, messages(chat).size());
        idle(2);
        assertEquals(lines.get(1), messages(chat).get(2));

        // The second user message is answered with the third line, so the first replies follow the
        // array in order.
        send(chat, "and?");
        idle(8);
        assertEquals(lines.get(2), messages(chat).get(4));

        HashSet<Integer> picked = new HashSet<Integer>();
        // Later replies come from entries 2 and up. Over lines.size() - 1 replies, each unused
        // entry is picked once before any repeat, so the set ends with all lines.size() - 2 of
        // them. With 6 lines, for example, entries 2 to 5 fill the set in four replies, and the
        // fifth may repeat one.
        for (int reply = 0; reply < lines.size() - 1; reply++) {
            send(chat, "more");
            idle(8);
            List<String> shown = messages(chat);
            int index = lines.indexOf(shown.get(shown.size() - 1));
            assertTrue("reply from entry " + index, index >= 2);
            // Until the unused entries run out, no recent one comes again.
            assertTrue(picked.add(index) || picked.size() == lines.size() - 2);
        }
        assertEquals(lines.size() - 2, picked.size());
    }
}
