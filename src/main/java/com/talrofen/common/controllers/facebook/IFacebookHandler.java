/*
 * Receives the Facebook user id and access token after login.
 */
package com.talrofen.common.controllers.facebook;

public interface IFacebookHandler
{
	public void openGameWithFacebokLogin(String id, String accessToken);

}
