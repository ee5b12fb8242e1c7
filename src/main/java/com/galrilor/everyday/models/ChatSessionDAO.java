/*
 * Queries and updates chat sessions by character, using whether finishDateTime is null to tell
 * active sessions from archived ones. It counts and lists active sessions, starts a new one and
 * archives a character's open sessions by stamping a finish time on them. startSession also
 * reaches the message DAO through HelperFactory's helper, so the helper must be set before it is
 * called.
 */
package com.galrilor.everyday.models;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.galrilor.everyday.db.HelperFactory;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * A session is active while it has no finish time, and archived once it has one.
 */
public class ChatSessionDAO extends BaseDaoImpl<ChatSession, Integer> {

    public ChatSessionDAO(ConnectionSource connectionSource,
                          Class<ChatSession> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public long getActiveSessionsCount(ChatCharacter chatCharacter) throws SQLException {
        QueryBuilder<ChatSession, Integer> queryBuilder = queryBuilder();
        // The character is matched through its foreign-key column, so other characters' sessions
        // are left out of the count.
        queryBuilder.where().eq("ChatCharacter_id", chatCharacter).and().isNull("finishDateTime");
        return queryBuilder.countOf();
    }

    /**
     * Creates the session, then adds the character's opening line to it.
     */
    public ChatSession startSession(ChatCharacter chatCharacter) throws SQLException {
        ChatSession chatSession = new ChatSession();
        chatSession.setChatCharacter(chatCharacter);
        chatSession.setStartDateTime(new Date());
        create(chatSession);
        // This runs after create, so the message goes to a session that is already stored. If it
        // throws, the stored session is not removed here.
        HelperFactory.getHelper().getChatFlowDAO().addRandomMessage(chatSession);
        return chatSession;
    }

    public void stopSessions(ChatCharacter chatCharacter) throws SQLException {
        UpdateBuilder<ChatSession, Integer> updateBuilder = updateBuilder();
        updateBuilder.where().eq("ChatCharacter_id", chatCharacter).and().isNull("finishDateTime");
        // Every open session of the character gets the same finish time, so several open sessions
        // are archived at once. A character with no open session is left as it is.
        updateBuilder.updateColumnValue("finishDateTime", new Date());
        updateBuilder.update();
    }

    public List<ChatSession> getActiveSessions() throws SQLException {
        return queryBuilder().where().isNull("finishDateTime").query();
    }

    public List<ChatSession> getArchivedSessions() throws SQLException {
        return queryBuilder().where().isNotNull("finishDateTime").query();
    }
}
