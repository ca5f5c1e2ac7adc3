/*
 * Stand-in for Play services' com.google.android.gms.drive.Drive (real name), with the fields
 * the app uses under their real names: API, SCOPE_FILE, DriveApi.
 * No Drive server can be had here: the stand-in keeps "My Drive" in a folder of the phone, the
 * app's files dir under drive/ (see CreateFileActivity).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a;

public final class Drive {

    public static final a API = new a();

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    public static final DriveApi DriveApi = new DriveApi();
}
