/*
 * Stand-in for the Dropbox SDK's com.dropbox.client2.DropboxAPI: holds the session.
 */
package com.dropbox.client2;

public class DropboxAPI<S> {

    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }
}
