/*
 * Persisted chat character that stores resource names as strings and turns them into Android
 * resource ids only when they are read. The image getters map the stored name to a drawable id.
 * The message helpers look up the string array named by the chat resource and return either a
 * fixed entry or a random one that skips the given indexes. The DAO classes use the sku and
 * availability columns to tell free, locked and purchased characters apart.
 */
package com.galrilor.everyday.models;

import android.os.Bundle;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galrilor.everyday.EverydayApplication;
import com.galrilor.everyday.utils.Utils;

import java.util.ArrayList;

@DatabaseTable(tableName = "ChatCharacters")
public class ChatCharacter {

    /**
     * Bundle keys under which getRandomChatMessage returns the chosen text and its array index.
     */
    public static String MESSAGE_KEY = "MESSAGE";
    public static String MESSAGE_INDEX_KEY = "MESSAGE_INDEX";

    /**
     * Primary key assigned by the database on insert; it is zero on an object that has not been
     * created yet.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "name", dataType = DataType.STRING)
    private String mName;

    @DatabaseField(columnName = "chatResource", dataType = DataType.STRING)
    private String mChatResource;

    @DatabaseField(columnName = "icon", dataType = DataType.STRING)
    private String mIcon;

    @DatabaseField(columnName = "descriptionImage", dataType = DataType.STRING)
    private String mDescriptionImage;

    @DatabaseField(columnName = "inAppPuchaseImage", dataType = DataType.STRING)
    private String mInAppPuchaseImage;

    /**
     * Purchase identifier; null for the free characters, and the queries treat a non-null sku as
     * marking a purchasable one.
     */
    @DatabaseField(columnName = "sku", dataType = DataType.STRING)
    private String mSku;

    /**
     * Availability flag; activateCharacter sets it to true for every row with a given sku.
     */
    @DatabaseField(columnName = "isAvaliable", dataType = DataType.BOOLEAN)
    private boolean mIsAvaliable;

    public ChatCharacter(String name, String chatResource, String icon, String descriptionImage,
                         String inAppPuchaseImage, String sku, boolean isAvaliable) {
        mName = name;
        mChatResource = chatResource;
        mIcon = icon;
        mDescriptionImage = descriptionImage;
        mInAppPuchaseImage = inAppPuchaseImage;
        mSku = sku;
        mIsAvaliable = isAvaliable;
    }

    public ChatCharacter() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getChatResource() {
        return mChatResource;
    }

    public void setChatResource(String chatResource) {
        mChatResource = chatResource;
    }

    /**
     * Returns the drawable id for the stored icon name, not the name itself, so setIcon takes a
     * String while this getter returns an int.
     */
    public int getIcon() {
        return EverydayApplication.getDrawableByName(mIcon);
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public int getDescriptionImage() {
            return EverydayApplication.getDrawableByName(mDescriptionImage);
    }

    public void setDescriptionImage(String descriptionImage) {
        mDescriptionImage = descriptionImage;
    }

    public int getInAppPuchaseImage() {
            return EverydayApplication.getDrawableByName(mInAppPuchaseImage);
    }

    public void setInAppPuchaseImage(String inAppPuchaseImage) {
        mInAppPuchaseImage = inAppPuchaseImage;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public boolean isAvaliable() {
        return mIsAvaliable;
    }

    public void setIsAvaliable(boolean isAvaliable) {
        mIsAvaliable = isAvaliable;
    }

    /**
     * Loads the string array whose resource name is held in mChatResource and returns entry idx;
     * an idx outside the array throws ArrayIndexOutOfBoundsException.
     */
    public String getChatMessageByIndex(int idx){
        String[] chatArray = EverydayApplication.appContext
                .getResources().getStringArray(EverydayApplication.getStringArrayByName(mChatResource));
        return chatArray[idx];
    }
    /**
     * Gets an index from Utils.getRandomNotInArray with a lower bound of 2, the last array
     * position as the upper bound, and the indexes to avoid. It returns both the text and that
     * index so the caller can store the index and skip it in later picks.
     */
    public Bundle getRandomChatMessage(ArrayList<Integer> excludeArray){
        String[] chatArray = EverydayApplication.appContext
                .getResources().getStringArray(EverydayApplication.getStringArrayByName(mChatResource));
        int idx = Utils.getRandomNotInArray(2, chatArray.length-1, excludeArray);
        Bundle retVal = new Bundle();
        retVal.putString(MESSAGE_KEY, chatArray[idx]);
        retVal.putInt(MESSAGE_INDEX_KEY, idx);
        return retVal;
    }
}
