/*
 * Bound service that hands the account framework the binder of one lazily created Authenticator,
 * which is shared by every instance through a static field.
 */
package com.altevan.digital.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
	private static Authenticator sAuthenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		// Any other action gets a null binder.
		if (intent.getAction().equals(
				android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			ret = getAuthenticator().getIBinder();
		return ret;
	}

	private Authenticator getAuthenticator() {
		if (sAuthenticator == null)
			sAuthenticator = new Authenticator(this);

		return sAuthenticator;
	}
}
