/*
 * Stand-in for the Drive app's create-file screen that CreateFileActivityBuilder's IntentSender
 * opens. There is no Drive server here: "My Drive" is the folder drive/ in the app's files dir.
 * The screen stores the new file's contents there under its title and answers RESULT_OK (with
 * the stored file's uri and MIME type), or RESULT_CANCELED when the file cannot be stored.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CreateFileActivity extends Activity {

    static final String EXTRA_CONTENTS = "com.google.android.gms.drive.EXTRA_CONTENTS";
    static final String EXTRA_TITLE = "com.google.android.gms.drive.EXTRA_TITLE";
    static final String EXTRA_MIME_TYPE = "com.google.android.gms.drive.EXTRA_MIME_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        File contents = new File(request.getStringExtra(EXTRA_CONTENTS));
        File folder = new File(getFilesDir(), "drive");
        File stored = new File(folder, request.getStringExtra(EXTRA_TITLE));
        try {
            folder.mkdirs();
            Files.move(contents.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setResult(RESULT_OK, new Intent().setDataAndType(Uri.fromFile(stored),
                    request.getStringExtra(EXTRA_MIME_TYPE)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
