/*
 * Keeps one shared Dropbox API object and completes account linking. getInstance creates the
 * manager once, and initSession builds the session from an app key pair. linkAccount then finishes
 * authentication once the session reports success. initSession must run before linkAccount.
 */
package eu.dradelio.mfp1.npa;

import android.app.Activity;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.android.AndroidAuthSession;

import eu.dradelio.mfp1.ui.fragments.BaseFragment;

public class DropboxManager {

	Activity												activity;
	public static DropboxManager							instance = null;
	private DropboxAPI<AndroidAuthSession>					session = null;

	public DropboxManager( Activity act ) { activity = act; }
	/**
	 * Later calls return the first instance and ignore their argument, so the first activity
	 * passed in is the one kept.
	 */
	public static DropboxManager getInstance( Activity act ) { if(instance == null) instance = new DropboxManager(act); return instance; }
	
	/**
	 * Returns true only on the call that creates the session. Later calls return false and keep
	 * the existing session.
	 */
	public boolean initSession() {
		boolean 	bRet = false;
		
		if( session == null ) {
			AppKeyPair 					appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			AndroidAuthSession 	androidSession = new AndroidAuthSession(appKeys);
			session = new DropboxAPI<AndroidAuthSession>(androidSession);
			
			bRet = true;
		}
		
		return bRet;
	}

	public boolean linkAccount() {

		
		// Returns false without doing anything unless the session reports a successful
		// authentication.
		if(session.getSession().authenticationSuccessful()) {
			try {
				session.getSession().finishAuthentication();
				session.getSession().getOAuth2AccessToken();
			} catch(IllegalStateException e) {
				BaseFragment.Log2.error("DropBox", "Error authenticating : " + e.getMessage());
				return false;
			}
			BaseFragment.Log2.debug("DropBox", "DropBox connected");
			return true;
		}
		
		return false;
	}
}
