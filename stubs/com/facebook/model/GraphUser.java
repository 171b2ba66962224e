// Stand-in for the Facebook SDK 3 GraphUser (sign-in service).
package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3 GraphUser: the signed-in user returned by the "me" request.
 * getProperty reads the Graph API fields by name ("id", "first_name", "last_name",
 * "email").
 */
public interface GraphUser {

	String getId();

	String getFirstName();

	String getLastName();

	Object getProperty(String propertyName);
}
