package com.sun.opencard.service.common;

/**
 * A user's info, which the card keeps under its application type.
 */
public class UserInfo {

    private final String name;
    private final String appType;

    public UserInfo(String name, String appType) {
	this.name = name;
	this.appType = appType;
    }

    public String getName() {
	return name;
    }

    public String getAppType() {
	return appType;
    }
}
