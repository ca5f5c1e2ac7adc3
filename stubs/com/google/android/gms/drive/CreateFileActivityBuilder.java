/*
 * Stand-in for Play services' com.google.android.gms.drive.CreateFileActivityBuilder (real name):
 * setInitialMetadata, setInitialDriveContents,
 * build, the IntentSender of the create-file screen (CreateFileActivity),
 * which stores the contents under the title and answers RESULT_OK.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class CreateFileActivityBuilder {

    private MetadataChangeSet metadata;
    private DriveContents contents;

    CreateFileActivityBuilder() {
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        this.contents = contents;
        return this;
    }

    /**
     * Unlike Play services, whose build rejects a client that is not connected, this stub never
     * checks the connection and only uses the client's context.
     */
    public IntentSender build(GoogleApiClient client) {
        Context context = client.getContext();
        Intent intent = new Intent(context, CreateFileActivity.class);
        try {
            intent.putExtra(CreateFileActivity.EXTRA_CONTENTS, contents.commit().getPath());
        } catch (IOException e) {
            throw new IllegalStateException("DriveContents cannot be committed", e);
        }
        intent.putExtra(CreateFileActivity.EXTRA_TITLE, metadata.title);
        intent.putExtra(CreateFileActivity.EXTRA_MIME_TYPE, metadata.mimeType);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
