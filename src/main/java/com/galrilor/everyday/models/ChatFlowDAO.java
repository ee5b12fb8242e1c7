/*
 * Stores and reads the messages of chat sessions, each row marked as the user's or the character's
 * and given a timestamp. addRandomMessage chooses the next character line from how many character
 * lines the session already has: the first three come from fixed positions, and later ones are
 * random but skip the indexes of the session's recent rows. Both add methods save the row and then
 * pass it to the application's message notification. A separate check over all stored messages
 * decides when an advertisement may be shown.
 */
package com.galrilor.everyday.models;

import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.galrilor.everyday.EverydayApplication;
import com.galrilor.everyday.db.HelperFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatFlowDAO extends BaseDaoImpl<ChatFlow, Integer> {

    public ChatFlowDAO(ConnectionSource connectionSource,
                       Class<ChatFlow> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<ChatFlow> getFlowBySession(ChatSession chatSession) throws SQLException {
        QueryBuilder<ChatFlow, Integer> queryBuilder = queryBuilder();
        // The session object is given as the foreign-key value, so rows are matched on that
        // session's id; results come oldest first by messageDateTime.
        queryBuilder.where().eq("ChatSession_id", chatSession);
        queryBuilder.orderBy("messageDateTime", true);
        return queryBuilder.query();
    }

    /**
     * Counts only the character's lines (IsMyMessage false) in the session; addRandomMessage uses
     * this count to choose between fixed and random text.
     */
    public long getCharacterMessageCountBySession(ChatSession chatSession) throws SQLException {
        QueryBuilder<ChatFlow, Integer> queryBuilder = queryBuilder();
        Where<ChatFlow, Integer> where = queryBuilder.where();
        where.eq("ChatSession_id", chatSession);
        where.and();
        where.eq("IsMyMessage", false);
        return queryBuilder.countOf();
    }

    /**
     * Newest row of the session; for a session with no messages the list is empty and get(0)
     * throws IndexOutOfBoundsException.
     */
    public ChatFlow getLastMessage(ChatSession chatSession) throws SQLException {
        QueryBuilder<ChatFlow, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("ChatSession_id", chatSession);

        queryBuilder.orderBy("messageDateTime", false);
        queryBuilder.limit(1L);

        return queryBuilder.query().get(0);
    }

    public void addRandomMessage(ChatSession chatSession) throws SQLException {

        ChatCharacter chatCharacter = chatSession.getChatCharacter();
        // Reloads the character's columns from the database so its chat resource name is present
        // before lines are read from it.
        HelperFactory.getHelper().getChatCharacterDAO().refresh(chatCharacter);

        ChatFlow chatFlow = new ChatFlow();
        chatFlow.setChatSession(chatSession);
        chatFlow.setIsMyMessage(false);
        chatFlow.setMessageDateTime(new Date());

        long cnt = getCharacterMessageCountBySession(chatSession);
        Log.w("getCharacterMessageCountBySession",String.valueOf(cnt));

        // Example: with 0, 1 or 2 character lines already stored, the new line is array entry 0, 1
        // or 2 in turn; from the fourth character line on, the random branch runs.
        if(cnt < 3) {
            chatFlow.setMessage(chatCharacter.getChatMessageByIndex((int) cnt));
        }else{
            Bundle messageBundle = chatCharacter.getRandomChatMessage(getLastMessagesIndexes(chatSession));
            chatFlow.setMessage(messageBundle.getString(ChatCharacter.MESSAGE_KEY));
            chatFlow.setMessageIndex(messageBundle.getInt(ChatCharacter.MESSAGE_INDEX_KEY));
        }

        // The row is created before the notification, so the notified object already carries its
        // generated id.
        create(chatFlow);
        EverydayApplication.notifyMessageReceived(chatFlow);
    }

    /**
     * Collects the stored message indexes of the session's 30 newest rows, from the user and the
     * character alike, for the random pick to skip.
     */
    private ArrayList<Integer> getLastMessagesIndexes(ChatSession chatSession)
            throws SQLException{

        int MESSAGE_LIMIT = 30;

        ArrayList<Integer> retVal = new ArrayList<Integer>();
        QueryBuilder<ChatFlow, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("ChatSession_id", chatSession);

        queryBuilder.orderBy("messageDateTime", false);
        queryBuilder.limit((long)MESSAGE_LIMIT);

        List<ChatFlow> messageList = queryBuilder.query();

        for (ChatFlow chatFlow : messageList) {
            retVal.add(chatFlow.getMessageIndex());
        }

        return retVal;
    }

    /**
     * Refreshes the character in the same way as addRandomMessage, then stores the given text as
     * the user's message without setting a message index.
     */
    public void addUserMessage(ChatSession chatSession,String msg ) throws SQLException {

        ChatCharacter chatCharacter = chatSession.getChatCharacter();
        HelperFactory.getHelper().getChatCharacterDAO().refresh(chatCharacter);

        ChatFlow chatFlow = new ChatFlow();
        chatFlow.setChatSession(chatSession);
        chatFlow.setIsMyMessage(true);
        chatFlow.setMessageDateTime(new Date());
        chatFlow.setMessage(msg);

        create(chatFlow);
        EverydayApplication.notifyMessageReceived(chatFlow);
    }

    /**
     * Counts every message row across all sessions, not those of one session. Ready when that
     * total is a multiple of 30 and no character with an sku is available. For example, 60 rows
     * with nothing bought gives true, and 61 gives false. An empty table also counts as a multiple
     * of 30.
     */
    public boolean isReadyForAdvertisement() throws SQLException {

        Log.w("ChatFlowDAO","isReadyForAdvertisement.cnt="+String.valueOf(queryBuilder().countOf()));
        Log.w("ChatFlowDAO","isReadyForAdvertisement.mod="+String.valueOf(queryBuilder().countOf()%3));

        boolean isReady = false;
        if ((queryBuilder().countOf()%30==0) && !HelperFactory.getHelper().getChatCharacterDAO().isAnyPurchased()) {
            Log.w("ChatFlowDAO","isAnyPurchased=false");
            isReady = true;
        }
        return isReady;
    }
}
