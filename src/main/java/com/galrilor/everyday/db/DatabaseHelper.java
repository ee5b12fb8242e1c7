/*
 * Opens the everyday.db SQLite database through ORMLite, creates the character, session and flow
 * tables the first time, and seeds the table of chat characters. Each DAO getter builds its DAO
 * from the helper's connection source on the first call and returns that cached instance after
 * that. The seeding step goes through the character DAO getter, so it works inside onCreate before
 * any outside caller has asked for a DAO. A private routine can add sample sessions and messages
 * through the same getters.
 */
package com.galrilor.everyday.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galrilor.everyday.models.ChatCharacter;
import com.galrilor.everyday.models.ChatCharacterDAO;
import com.galrilor.everyday.models.ChatFlow;
import com.galrilor.everyday.models.ChatFlowDAO;
import com.galrilor.everyday.models.ChatSession;
import com.galrilor.everyday.models.ChatSessionDAO;

import java.sql.SQLException;
import java.util.Date;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final static String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "everyday.db";
    /**
     * Schema version given to the open helper; when the stored version is lower, Android calls
     * onUpgrade instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Cached DAOs, null until their getter is first called.
     */
    private ChatCharacterDAO chatCharacterDao = null;
    private ChatSessionDAO chatSessionDao = null;
    private ChatFlowDAO chatFlowDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {

        try{
            Log.w(DatabaseHelper.class.getSimpleName(), "onCreate");

            // The character rows are seeded only after all three tables exist.
            TableUtils.createTable(connectionSource, ChatCharacter.class);
            TableUtils.createTable(connectionSource, ChatSession.class);
            TableUtils.createTable(connectionSource, ChatFlow.class);
            initChars();
        }
        catch (SQLException ex){
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            // onCreate cannot declare SQLException, so any SQL failure is rethrown unchecked and
            // opening the database fails instead of going on with a half-built schema.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {

        // Only logs the version pair; existing tables and rows are left as they are.
        Log.w(DatabaseHelper.class.getSimpleName(), String.format("onUpgrade, oldVer=%d, newVer=%d",oldVer,newVer));

    }

    /**
     * Builds the character DAO on the first call and returns the cached one after that; if the
     * constructor throws SQLException, the field stays null and the next call tries again.
     */
    public ChatCharacterDAO getChatCharacterDAO() throws SQLException{
        if(chatCharacterDao == null){
            chatCharacterDao = new ChatCharacterDAO(getConnectionSource(),ChatCharacter.class);
        }
        return  chatCharacterDao;
    }

    public ChatSessionDAO getChatSessionDAO() throws SQLException{
        if(chatSessionDao == null){
            chatSessionDao = new ChatSessionDAO(getConnectionSource(),ChatSession.class);
        }
        return  chatSessionDao;
    }

    public ChatFlowDAO getChatFlowDAO() throws SQLException{
        if(chatFlowDao == null){
            chatFlowDao = new ChatFlowDAO(getConnectionSource(),ChatFlow.class);
        }
        return  chatFlowDao;
    }

    @Override
    public void close() {
        // Only the cached character DAO is cleared after the parent closes, so the next
        // getChatCharacterDAO call builds a new one; the session and flow DAOs stay cached.
        super.close();
        chatCharacterDao = null;
    }

    /**
     * Seeds nine characters. The arguments are, in order: name, name of the chat string array,
     * icon, description image, purchase image, sku and availability. Larisa and Kai start
     * available with no purchase image and no sku. The other seven start unavailable and carry an
     * sku, which the purchase queries and activateCharacter match on.
     */
    private void initChars() throws SQLException {

        chatCharacterDao = getChatCharacterDAO();
        chatCharacterDao.create(new ChatCharacter("Larisa","larisa_chat","g0_dp","g0",null,null,true));
        chatCharacterDao.create(new ChatCharacter("Kai","kai_chat","g3_dp","g3",null,null,true));
        chatCharacterDao.create(new ChatCharacter("Sachi","sachi_chat","g4_dp","g4","g4_iap","sachi",false));
        chatCharacterDao.create(new ChatCharacter("Melanie","melanie_chat","g5_dp","g5","g5_iap","melanie",false));
        chatCharacterDao.create(new ChatCharacter("Nina","nina_chat","g6_dp","g6","g6_iap","nina",false));
        chatCharacterDao.create(new ChatCharacter("Sato","sato_chat","g7_dp","g7","g7_iap","sato",false));
        chatCharacterDao.create(new ChatCharacter("Karin","karin_chat","g8_dp","g8","g8_iap","karin",false));
        chatCharacterDao.create(new ChatCharacter("Akio","akio_chat","b1_dp","b1","b1_iap","akio",false));
        chatCharacterDao.create(new ChatCharacter("John","john_chat","b2_dp","b2","b2_iap","john",false));
    }

    /**
     * Builds three sample sessions: two for the "sachi" character, the second of which also gets a
     * finish time, and one for "nina". Each session is created before its messages so the flow
     * rows can refer to it. Messages alternate between a generated character line and a fixed user
     * text. Any exception, including an sku that is not found, is only printed.
     */
    private void createTestData(){

        try {

            // getBySKU throws if no row has this sku, and that exception is caught below.
            ChatCharacter chatCharacter = getChatCharacterDAO().getBySKU("sachi");
            Log.w("chatCharacter.sachi.id",String.valueOf(chatCharacter.getIcon()));
            ChatSession chatSession = new ChatSession();
            chatSession.setChatCharacter(chatCharacter);
            chatSession.setStartDateTime(new Date());

            getChatSessionDAO().create(chatSession);
            getChatFlowDAO().addRandomMessage(chatSession);
            getChatFlowDAO().addUserMessage(chatSession,"test 1");
            getChatFlowDAO().addRandomMessage(chatSession);
            getChatFlowDAO().addUserMessage(chatSession,"test 2");
            getChatFlowDAO().addRandomMessage(chatSession);
            getChatFlowDAO().addUserMessage(chatSession,"test 3");
            getChatFlowDAO().addRandomMessage(chatSession);
            getChatFlowDAO().addUserMessage(chatSession,"test 4");

            chatCharacter = getChatCharacterDAO().getBySKU("nina");
            ChatSession chatSession1 = new ChatSession();
            chatSession1.setChatCharacter(chatCharacter);
            chatSession1.setStartDateTime(new Date());

            getChatSessionDAO().create(chatSession1);
            getChatFlowDAO().addRandomMessage(chatSession1);
            getChatFlowDAO().addUserMessage(chatSession1,"test 11");
            getChatFlowDAO().addRandomMessage(chatSession1);
            getChatFlowDAO().addUserMessage(chatSession1,"test 12");
            getChatFlowDAO().addRandomMessage(chatSession1);
            getChatFlowDAO().addUserMessage(chatSession1,"test 13");

            chatCharacter = getChatCharacterDAO().getBySKU("sachi");
            ChatSession chatSession2 = new ChatSession();
            chatSession2.setChatCharacter(chatCharacter);
            chatSession2.setStartDateTime(new Date());
            chatSession2.setFinishDateTime(new Date());

            getChatSessionDAO().create(chatSession2);
            getChatFlowDAO().addRandomMessage(chatSession2);
            getChatFlowDAO().addUserMessage(chatSession2,"test 21");
            getChatFlowDAO().addRandomMessage(chatSession2);
            getChatFlowDAO().addUserMessage(chatSession2,"test 22");

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

}
