/*
 * Models chat traffic as four kinds of message: start request, agreement reply, text message and
 * stop. Outgoing messages are built only through the static factories, and each factory sets the
 * type plus the fields that kind needs; toJsonObject then writes the type string and those fields.
 * Incoming JSON goes through createFromJSONObject, which maps the type string back to the enum and
 * reads a partly different set of keys. Fields a kind does not use keep their defaults: 0, false
 * or null.
 */
package com.valnonia.aide.net.types;

import com.valnonia.aide.types.UserCardData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for chat messages
 * 
 * 
 * 
 */

public class ChatMessageData {

    /**
     * Wire values of the type key; createFromJSONObject matches them exactly with equals, so case
     * and spelling must agree on both sides.
     */
    private static final String TYPE_STOP_CHAT = "finish_chat";
    private static final String TYPE_START_CHAT = "ask_for_start_chat";
    private static final String TYPE_MESSAGE = "message";
    private static final String TYPE_AGREEMENT = "agreed_for_start_chat";

    private static final String KEY_TYPE = "type";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_CARD = "userCard";
    private static final String KEY_CHAT_ID = "chatId";
    private static final String KEY_MESSAGE = "message";

    /**
     * Keys used only for certain kinds: agreed for AGREEMENT, and messageId only when parsing a
     * MESSAGE.
     */
    private static final String KEY_AGREED = "agreed";
    private static final String KEY_MESSAGE_ID = "messageId";

    public enum Type {START_CHAT, STOP_CHAT, MESSAGE, AGREEMENT}

    private Type type;

    private UserCardData userCardData;


    private int chatId;

    /**
     * Set only when parsing a MESSAGE; outgoing messages never write it, so locally built ones
     * keep 0.
     */
    private int messageId = 0;
    private int userId;

    private String message;

    private boolean agreed;

    /**
     * Private so that every instance comes from a factory or the parser, which ensures type is set
     * before toJsonObject switches on it.
     */
    private ChatMessageData() {
    }

    public static ChatMessageData createStartChat(UserCardData myUserCardData, int userId) {
        ChatMessageData data = new ChatMessageData();
        data.type = Type.START_CHAT;
        data.userCardData = myUserCardData;
        data.userId = userId;
        return data;
    }

    public static ChatMessageData createAgreeForChat(int chatId, boolean agreed) {
        ChatMessageData data = new ChatMessageData();
        data.type = Type.AGREEMENT;
        data.chatId = chatId;
        data.agreed = agreed;
        return data;
    }

    public static ChatMessageData createStopChat(int chatId) {
        ChatMessageData data = new ChatMessageData();
        data.type = Type.STOP_CHAT;
        data.chatId = chatId;
        return data;
    }

    public static ChatMessageData createMessage(int chatId, String message) {
        ChatMessageData data = new ChatMessageData();
        data.type = Type.MESSAGE;
        data.chatId = chatId;
        data.message = message;
        return data;
    }

    /**
     * Writes the type string first, then the kind's fields; START_CHAT carries the target userId
     * and the card, while the other kinds carry chatId.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject root = new JSONObject();
        switch (type) {
            case START_CHAT:
                root.put(KEY_TYPE, TYPE_START_CHAT);
                root.put(KEY_USER_ID, userId);
                root.put(KEY_USER_CARD, userCardData.toJSONObject(""));
                break;
            case STOP_CHAT:
                root.put(KEY_TYPE, TYPE_STOP_CHAT);
                root.put(KEY_CHAT_ID, chatId);
                break;
            case MESSAGE:
                root.put(KEY_TYPE, TYPE_MESSAGE);
                root.put(KEY_CHAT_ID, chatId);
                root.put(KEY_MESSAGE, message);
                break;
            case AGREEMENT:
                root.put(KEY_TYPE, TYPE_AGREEMENT);
                root.put(KEY_CHAT_ID, chatId);
                root.put(KEY_AGREED, agreed);
                break;
        }
        return root;
    }

    /**
     * Parses by the type string; an unknown value throws JSONException, as does any missing key
     * the chosen branch reads, since getInt, getString and getBoolean throw on absent keys. For
     * START_CHAT it reads chatId and the card as a string; userId is not read, so getUserId stays
     * 0.
     */
    public static ChatMessageData createFromJSONObject(JSONObject root) throws JSONException {
        String typeString = root.getString(KEY_TYPE);
        ChatMessageData data = new ChatMessageData();
        if (typeString.equals(TYPE_AGREEMENT)) {
            data.type = Type.AGREEMENT;
            data.chatId = root.getInt(KEY_CHAT_ID);
            data.agreed = root.getBoolean(KEY_AGREED);
        } else if (typeString.equals(TYPE_MESSAGE)) {
            data.type = Type.MESSAGE;
            data.chatId = root.getInt(KEY_CHAT_ID);
            data.message = root.getString(KEY_MESSAGE);
            data.messageId = root.getInt(KEY_MESSAGE_ID);
        } else if (typeString.equals(TYPE_START_CHAT)) {
            data.type = Type.START_CHAT;
            data.chatId = root.getInt(KEY_CHAT_ID);
            data.userCardData = UserCardData.createFromJSON(root.getString(KEY_USER_CARD));
        } else if (typeString.equals(TYPE_STOP_CHAT)) {
            data.type = Type.STOP_CHAT;
            data.chatId = root.getInt(KEY_CHAT_ID);
        } else {
            throw new JSONException("Type field invalid");
        }

        return data;
    }

    public Type getType() {
        return type;
    }

    public UserCardData getUserCardData() {
        return userCardData;
    }

    public int getChatId() {
        return chatId;
    }

    public int getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public int getMessageId() {
        return messageId;
    }
}
