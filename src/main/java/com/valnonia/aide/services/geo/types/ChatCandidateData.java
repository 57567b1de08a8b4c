/*
 * Carries a user card together with the integer id of a chat; both are set once in the constructor
 * and only read through getters.
 */
package com.valnonia.aide.services.geo.types;

import com.valnonia.aide.types.UserCardData;

import java.io.Serializable;

public class ChatCandidateData implements Serializable {
    /**
     * A fixed serial version keeps the serialized form tied to this value rather than a computed
     * one.
     */
    private static final long serialVersionUID = 6909042214638007288L;
    private final UserCardData userCardData;
    private final int chatId;

    public ChatCandidateData(UserCardData userCardData, int chatId) {
        this.userCardData = userCardData;
        this.chatId = chatId;
    }

    public UserCardData getUserCardData() {
        return userCardData;
    }

    public int getChatId() {
        return chatId;
    }
}
