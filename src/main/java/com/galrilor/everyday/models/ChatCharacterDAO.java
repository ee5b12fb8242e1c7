/*
 * Queries and updates character rows by their availability flag and sku. Free characters have no
 * sku, so locked purchasable characters are those with an sku and the flag false, and purchased
 * ones have an sku and the flag true.
 */
package com.galrilor.everyday.models;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ChatCharacterDAO extends BaseDaoImpl<ChatCharacter, Integer> {

    public ChatCharacterDAO(ConnectionSource connectionSource, Class<ChatCharacter> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<ChatCharacter> getAllCharacters() throws SQLException {

        return queryForAll();
    }

    public List<ChatCharacter> getAvaliableCharacters() throws SQLException {

        QueryBuilder<ChatCharacter, Integer> queryBuilder = queryBuilder();
        // Column names given as strings must match the columnName values declared in
        // ChatCharacter, including the spelling "isAvaliable".
        queryBuilder.where().eq("isAvaliable",true);

        return query(queryBuilder.prepare());
    }

    public List<ChatCharacter> getInAppPurchaseCharacters() throws SQLException {

        QueryBuilder<ChatCharacter, Integer> queryBuilder = queryBuilder();
        Where<ChatCharacter, Integer> where = queryBuilder.where();
        where.isNotNull("sku");
        where.and();
        where.eq("isAvaliable",false);

        return query(queryBuilder.prepare());
    }

    /**
     * Returns the first row whose sku matches; if none does, the result list is empty and get(0)
     * throws IndexOutOfBoundsException.
     */
    public ChatCharacter getBySKU(String sku) throws SQLException {
        QueryBuilder<ChatCharacter, Integer> queryBuilder = queryBuilder();
        queryBuilder.where().eq("sku",sku);
        queryBuilder.limit(1L);
        return queryBuilder.query().get(0);
    }

    /**
     * Sets isAvaliable to true on every row with this sku in one update; an unknown sku changes no
     * rows.
     */
    public void activateCharacter(String sku) throws SQLException {

        UpdateBuilder<ChatCharacter, Integer> updateBuilder = updateBuilder();
        updateBuilder.where().eq("sku", sku);
        updateBuilder.updateColumnValue("isAvaliable", true);
        updateBuilder.update();
    }

    /**
     * True when at least one character with an sku is available; with the seeded rows that
     * excludes Larisa and Kai, whose sku is null. The count query runs twice, once for the log and
     * once for the result.
     */
    public boolean isAnyPurchased() throws SQLException{

        QueryBuilder<ChatCharacter, Integer> queryBuilder = queryBuilder();
        Where<ChatCharacter, Integer> where = queryBuilder.where();
        where.isNotNull("sku");
        where.and();
        where.eq("isAvaliable",true);

        Log.w("isAnyPurchased","cnt="+String.valueOf(queryBuilder.countOf()));

        return queryBuilder.countOf()>0;
    }

}
