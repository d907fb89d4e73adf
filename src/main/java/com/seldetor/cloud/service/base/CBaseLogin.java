/*
 * Defines the login contract for a cloud service: authentication reports through CLoginListener,
 * plus session building, logout and state queries. buildSessionAsyn does nothing unless a subclass
 * overrides it.
 */
package com.seldetor.cloud.service.base;

public abstract class CBaseLogin {
	public static interface CLoginListener {
		public void onLoginPreparing();

		public void onLoginCompleted(boolean isSuccess);

		public void onLoginProcessing();
	}

	protected CLoginListener listener;

	protected boolean authenticating;

	public abstract void startAuthentication(CLoginListener listener);

	public abstract void buildSession();

	public void buildSessionAsyn() {

	}

	public abstract void logout();

	public abstract boolean isAuthenticating();

	public abstract boolean isAuthenticationSuccessful();

	public abstract boolean isLogged();

}
