/*
 * Stand-in for Play services' com.google.android.gms.drive.DriveApi (real name), with the
 * members the app calls under their real names: newDriveContents,
 * newCreateFileActivityBuilder. DriveContentsResult: getStatus,
 * getDriveContents.
 * New contents are a scratch file in the app's cache dir until the create-file screen stores them.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public final class DriveApi {

    /** Status codes of the real CommonStatusCodes. */
    private static final int INTERNAL_ERROR = 8;
    private static final int API_NOT_CONNECTED = 17;

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<DriveContentsResult>(
                    new DriveContentsResult(new Status(API_NOT_CONNECTED), null));
        }
        try {
            File dir = new File(client.getContext().getCacheDir(), "drive-contents");
            dir.mkdirs();
            File file = File.createTempFile("contents", null, dir);
            return new PendingResult<DriveContentsResult>(
                    new DriveContentsResult(new Status(0), new DriveContents(file)));
        } catch (IOException e) {
            return new PendingResult<DriveContentsResult>(
                    new DriveContentsResult(new Status(INTERNAL_ERROR), null));
        }
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public static final class DriveContentsResult {

        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
