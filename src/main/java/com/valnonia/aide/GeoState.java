/*
 * Holds mutable state for the geolocation-based chat: the current communication mode, the nearby
 * users keyed by a string, the candidates for starting a chat, whether communication is running,
 * and the connected user's card. Getters return the stored collections themselves, so callers that
 * modify them change this state directly. No method synchronizes access.
 */
package com.valnonia.aide;

import com.valnonia.aide.services.geo.types.ChatCandidateData;
import com.valnonia.aide.types.UserCardAndGeolocalization;
import com.valnonia.aide.types.UserCardData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeoState {
	public enum GeoCommunicationMode {NONE, WAITING_FOR_AGREEMENT, CHATTING, RECEIVED_ASK_FOR_CHAT}

	private ArrayList<ChatCandidateData> chatStartCandidates = new ArrayList<ChatCandidateData>();

	/**
	 * Starts as an empty map, so getGeoUsers returns non-null until a caller passes null to
	 * setGeoUsers.
	 */
	private Map<String, UserCardAndGeolocalization> geoUsers = new HashMap<String, UserCardAndGeolocalization>();

	private GeoCommunicationMode geoCommunicationMode = GeoCommunicationMode.NONE;

	private boolean geoCommunicationRun;

	/**
	 * Stays null until setGeoConnectedUserCard is called.
	 */
	private UserCardData geoConnectedUserCard;

	public void setGeoCommunicationMode(GeoCommunicationMode mode) {
		this.geoCommunicationMode = mode;
	}

	public GeoCommunicationMode getGeoCommunicationMode() {
		return this.geoCommunicationMode;
	}

	public void setGeoUsers(Map<String, UserCardAndGeolocalization> geoUsers) {
		this.geoUsers = geoUsers;
	}

	public Map<String, UserCardAndGeolocalization> getGeoUsers() {
		return this.geoUsers;
	}

	public boolean isGeoCommunicationRun() {
		return this.geoCommunicationRun;
	}

	public void setGeoCommunicationRun(boolean geoCommunicationRun) {
		this.geoCommunicationRun = geoCommunicationRun;
	}

	public void setGeoConnectedUserCard(UserCardData geoConnectedUserCard) {
		this.geoConnectedUserCard = geoConnectedUserCard;
	}

	public UserCardData getGeoConnectedUserCard() {
		return this.geoConnectedUserCard;
	}

	public void setChatStartCandidates(ArrayList<ChatCandidateData> chatStartCandidates) {
		this.chatStartCandidates = chatStartCandidates;
	}

	public ArrayList<ChatCandidateData> getChatStartCandidates() {
		return this.chatStartCandidates;
	}

}
