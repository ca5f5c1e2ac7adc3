/*
 * Uploads either a list of images or one PDF to Google Drive through the Drive create-file
 * activity, and reports the outcome to a DriveListener. setImagePaths or setPdfPath picks the
 * mode, and then startUpload either connects first or goes straight to createContents. When
 * connected, createContents asks Drive for new contents and hands them to uploadImage or
 * uploadPdf. Those methods fill the contents and launch the create-file activity. The host
 * activity must pass its onActivityResult calls to handleActivityResult, which retries the
 * connection, moves on to the next image, or reports the result. The connected, mode and fileIndex
 * fields carry the state between these asynchronous steps.
 */
package eu.dradelio.mfp1.npa;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;

import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveUploader implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes that are sent out with the Drive intents and matched again in
     * handleActivityResult. Image and PDF uploads both use 300, so mode is what tells their
     * results apart.
     */
    private static final int REQUEST_CODE_CREATE_FILE_IMG = 300;
    private static final int REQUEST_CODE_RESOLUTION = 301;

    private GoogleApiClient apiClient;
    /**
     * Cleared by disconnect, by the two failure paths in onConnectionFailed and by a successful
     * resolution. While it is true, startUpload skips connecting.
     */
    private boolean connected = false;
    private Activity activity = null;
    private String[] filePaths;
    private String filePath;
    /**
     * Index in filePaths of the image to upload next. setImagePaths resets it to 0, and each
     * RESULT_OK image result adds one.
     */
    private int fileIndex;
    /**
     * Chooses between uploadImage and uploadPdf in createContents. Whichever of setPdfPath and
     * setImagePaths ran last decides it.
     */
    private int mode;
    private final int modeImages = 0;
    private final int modePdf = 1;
    /**
     * May be null. Every report checks it first, so with no listener the results are simply
     * dropped.
     */
    DriveListener listener = null;

    public DriveUploader(Activity act) {
        this.activity = act;
        this.mode = modeImages;
    }

    /**
     * connected is set as soon as connecting starts, so a second call made while connecting is
     * ignored. The client is built once and reused; a finished connect lands in onConnected, which
     * starts the upload.
     */
    public void connectClient() {
        if (!this.connected) {
            if (this.apiClient == null) {
                BaseFragment.Log2.debug("DRIVE", "createClient");
                // The client asks for the Drive API with file scope, and this object receives both
                // the connection callbacks and the failure callbacks.
                this.apiClient = new GoogleApiClient.Builder(this
                        .activity)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .build();
            } else
                BaseFragment.Log2.debug("DRIVE", "mGoogleApiClient not null");
            BaseFragment.Log2.debug("DRIVE", "createClient connect");
            this.apiClient.connect();
            this.connected = true;
        } else
            BaseFragment.Log2.debug("DRIVE", " : connection error");
    }

    /**
     * A suspension is ignored, and connected keeps its current value.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Clears connected only when a client exists. The built client is kept, so the next
     * startUpload reconnects the same client.
     */
    public void disconnect() {
        if (this.apiClient != null) {
            this.apiClient.disconnect();
            this.connected = false;
        }
    }


    /**
     * When resolution succeeds the connection is retried. Any other result code reports false to
     * the listener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment.Log2.debug("DRIVE", "activityResult");
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION: {
                BaseFragment.Log2.debug("DRIVE", "onActivityResult : REQUEST_CODE_RESOLUTION");
                BaseFragment.Log2.debug("DRIVE", "resultCode : " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    BaseFragment.Log2.debug("DRIVE", "onActivityResult : oK");
                    // Must be cleared first, because the failed attempt left it true and
                    // connectClient ignores calls while it is true.
                    this.connected = false;
                    connectClient();
                } else {
                    BaseFragment.Log2.debug("DRIVE", "onActivityResult : ng");
                    if (this.listener != null)
                        this.listener.onUploadResult(false);
                }
                break;
            }
            case REQUEST_CODE_CREATE_FILE_IMG: {
                if (resultCode == Activity.RESULT_OK) {
                    BaseFragment.Log2.debug("DRIVE", "upload ok");
                    // With three image paths, three RESULT_OK results raise fileIndex to 3. The
                    // next startUpload then reaches uploadImage's else branch, which reports true.
                    // A PDF has no next file, so it reports true at once.
                    if (this.mode == modeImages) {
                        fileIndex++;
                        startUpload();
                    } else if (this.listener != null) {
                        this.listener.onUploadResult(true);
                    }
                } else {
                    if (this.listener != null)
                        this.listener.onUploadResult(false);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        BaseFragment.Log2.debug("DRIVE", "API client connected.");
        // Connecting always leads straight into an upload in the current mode, so the client is
        // connected only when an upload is wanted.
        this.connected = true;
        createContents();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        BaseFragment.Log2.debug("DRIVE", "onConnectionFailed : result : " + result.toString());
        // With no resolution, the Play services error dialog is shown with request code 0.
        // handleActivityResult passes that code to its default branch.
        if (!result.hasResolution()) {
            BaseFragment.Log2.error("DRIVE", "Error Dialog show");
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
            this.connected = false;
            return;
        }
        try {
            BaseFragment.Log2.error("DRIVE", "error to next :: REQUEST_CODE_RESOLUTION");
            // Launches the user-facing fix. Its result comes back to handleActivityResult as
            // REQUEST_CODE_RESOLUTION, through the host activity.
            result.startResolutionForResult(activity, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            this.connected = false;
            BaseFragment.Log2.error("DRIVE", "Exception while starting resolution activity " + e);
        }
    }

    /**
     * If the contents request fails, the listener gets false. An unknown mode reports false.
     */
    private void createContents() {
        BaseFragment.Log2.debug("DRIVE", "Creating new contents.");
        // The contents are created asynchronously, and the upload continues inside this callback.
        Drive.DriveApi.newDriveContents(this.apiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
                if (!driveContentsResult.getStatus().isSuccess()) {
                    BaseFragment.Log2.debug("DRIVE", "Failed to create new contents.");
                    if (DriveUploader.this.listener != null)
                        DriveUploader.this.listener.onUploadResult(false);
                    return;
                }
                if (DriveUploader.this.mode == modeImages) {
                    uploadImage(driveContentsResult);
                } else if (DriveUploader.this.mode == modePdf) {
                    uploadPdf(driveContentsResult);
                } else {
                    if (DriveUploader.this.listener != null)
                        DriveUploader.this.listener.onUploadResult(false);
                }
            }
        });
    }

    public void uploadImage(DriveApi.DriveContentsResult result) {
        // Once every image is done, this index check reports true. With an empty array, the first
        // call reports true at once. filePaths must have been set by setImagePaths.
        if (fileIndex < this.filePaths.length) {
            OutputStream outputStream = result.getDriveContents().getOutputStream();
            ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
            Bitmap bitmap = null;
            File src = new File(this.filePaths[fileIndex]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution, and turning off
            // inJustDecodeBounds makes the decoder return pixels and not only the image size.
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory
                    .decodeFile(src.getAbsolutePath(), options);
            // A file that does not decode stops the whole sequence with false, and later images
            // are not tried.
            if (bitmap == null) {
                if (DriveUploader.this.listener != null)
                    DriveUploader.this.listener.onUploadResult(false);
                return;
            }
            // Compresses the decoded bitmap to PNG in memory. The quality argument has no effect
            // for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
            try {
                // The whole encoded image is held in memory and then written to the Drive contents
                // in one call.
                outputStream.write(bitmapStream.toByteArray());
            } catch (IOException e) {
                BaseFragment.Log2.debug("DRIVE", "Unable to write file contents.");
            }
            MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setMimeType("image/jpeg")
                    .setTitle(src.getName())
                    .build();
            // Builds the create-file activity with the metadata and contents already filled in.
            // The file name shown is the source file name.
            IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder().setInitialMetadata(
                    metadataChangeSet).setInitialDriveContents(result.getDriveContents()).build(apiClient);
            try {
                // The user confirms or cancels in that activity, and the result arrives in
                // handleActivityResult under REQUEST_CODE_CREATE_FILE_IMG.
                activity.startIntentSenderForResult(intentSender,
                        REQUEST_CODE_CREATE_FILE_IMG, null, 0, 0, 0);

            } catch (IntentSender.SendIntentException e) {
                if (DriveUploader.this.listener != null)
                    DriveUploader.this.listener.onUploadResult(false);
                BaseFragment.Log2.debug("DRIVE", "Failed to launch file chooser.");
            }
        } else {
            if (DriveUploader.this.listener != null)
                DriveUploader.this.listener.onUploadResult(true);
        }
    }

    public void setListener(DriveListener listener) {
        this.listener = listener;
    }

    /**
     * Switches to PDF mode. The image list and fileIndex keep their values.
     */
    public void setPdfPath(String filePath) {
        this.filePath = filePath;
        this.mode = modePdf;
    }

    public void setImagePaths(String[] paths) {
        this.fileIndex = 0;
        // Resetting the index here makes a new list start from its first entry.
        this.filePaths = paths;
        this.mode = modeImages;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, then writes it in one call. A read or
     * write failure is logged and reports false. A failure closing the file reports false and returns before
     * the upload is started.
     */
    public void uploadPdf(DriveApi.DriveContentsResult result) {
        OutputStream outputStream = result.getDriveContents().getOutputStream();
        ByteArrayOutputStream pdfStrem = new ByteArrayOutputStream();
        File src = new File(this.filePath);
        int read;
        InputStream is = null;
        try {
            is = new FileInputStream(src);
            byte[] buffer = new byte[1024];
            while ((read = is.read(buffer)) != -1) {
                pdfStrem.write(buffer, 0, read);
            }
            outputStream.write(pdfStrem.toByteArray());
        } catch (IOException e) {
            BaseFragment.Log2.debug("DRIVE", "Unable to write file contents.");
            if (DriveUploader.this.listener != null)
                DriveUploader.this.listener.onUploadResult(false);
            return;
        } finally {
            // is stays null when opening the file failed, so in that case there is nothing to
            // close.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (DriveUploader.this.listener != null)
                        DriveUploader.this.listener.onUploadResult(false);
                    return;
                }
            }
        }
        // Like the image path, the title is the source file name, and the mime type marks the file
        // as a PDF.
        MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                .setMimeType("application/pdf")
                .setTitle(src.getName())
                .build();
        IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder().setInitialMetadata(
                metadataChangeSet).setInitialDriveContents(result.getDriveContents()).build(apiClient);
        try {
            // Uses the image request code. In PDF mode handleActivityResult turns RESULT_OK
            // straight into a true result.
            activity.startIntentSenderForResult(intentSender,
                    REQUEST_CODE_CREATE_FILE_IMG, null, 0, 0, 0);

        } catch (IntentSender.SendIntentException e) {
            if (DriveUploader.this.listener != null)
                DriveUploader.this.listener.onUploadResult(false);
            BaseFragment.Log2.debug("DRIVE", "Failed to launch file chooser.");
        }
    }

    /**
     * Entry point once a mode has been chosen. If connected is false, the upload starts only after
     * onConnected calls createContents.
     */
    public void startUpload() {
        if (connected)
            createContents();
        else
            connectClient();
    }

    /**
     * Receives a single result for a whole upload. true means every image, or the PDF, was
     * accepted in the create-file activity.
     */
    public interface DriveListener {
        void onUploadResult(boolean result);
    }
}
