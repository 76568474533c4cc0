/*
 * Plain holder for a user's name, numeric id and profile picture URL; the constructor sets all
 * three, and each has a getter and a setter, none of which checks for null.
 */
package com.hg.livewf.companionApp;

public class UserInfo {
	private String name;
	private int id;
	private String profilePictureURL;
	
	public UserInfo(String _name, int _id, String _url)
	{
		name = _name;
		id = _id;
		profilePictureURL = _url;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getProfilePictureURL()
	{
		return profilePictureURL;
	}
	
	public void setName(String itemName)
	{
		name = itemName;
	}

	public void setID(int _id) {
		id = _id;
	}
	
	public void setProfilePictureURL(String url)
	{
		profilePictureURL = url;
	}
}
