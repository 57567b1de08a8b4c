/*
 * Holds the answers of account registration. The constructor fixes the id, name, age, sex and both
 * searched-for lists, while country stays 0 and interests and password stay null until their
 * setters are called.
 */
package com.valnonia.aide.ui.types;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Registration data collected by the profile step and then the interests step; it becomes the
 * body of acceptRegulations. Age and sex are answer ids of the template's questions 14 and 11.
 */
public class BaseRegisterData implements Serializable {

	/**
	 * A fixed stream version, so serialized copies stay readable as long as the fields change only
	 * in compatible ways.
	 */
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String username;
	private final int age;
	private final int sex;
	/**
	 * Both searched-for lists are kept by reference, so changes a caller makes to the passed or
	 * returned list show in this object.
	 */
	private final ArrayList<Integer> searchingAge;
	private final ArrayList<Integer> searchingSex;
	private int country;
	private ArrayList<Integer> interests;
	private String password;

	public BaseRegisterData(int id, String username, int age, int sex,
			ArrayList<Integer> searchingAge, ArrayList<Integer> searchingSex) {
		this.id = id;
		this.username = username;
		this.age = age;
		this.sex = sex;
		this.searchingAge = searchingAge;
		this.searchingSex = searchingSex;
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public int getAge() {
		return age;
	}

	public int getSex() {
		return sex;
	}

	public ArrayList<Integer> getSearchingAge() {
		return searchingAge;
	}

	public ArrayList<Integer> getSearchingSex() {
		return searchingSex;
	}

	public int getCountry() {
		return country;
	}

	public void setCountry(int country) {
		this.country = country;
	}

	public ArrayList<Integer> getInterests() {
		return interests;
	}

	public void setInterests(ArrayList<Integer> interests) {
		this.interests = interests;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
