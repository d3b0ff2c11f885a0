package com.sun.opencard.common;

/**
 * The text returned to a client: one key=value line per value.
 */
public class OCFReturnValues {

    private final StringBuffer values = new StringBuffer();

    public void addReturnParam(String key, String value) {
	values.append(key).append('=').append(value).append('\n');
    }

    public String getReturnValues() {
	return values.toString();
    }
}
