/*
 * Logs in to OneDrive through the Live SDK and uploads one file or a list of files, reporting
 * login and upload results to an UploadListener. initAuthClient must run first, because both
 * upload methods call authClient.login before doing anything else. After a successful login, each
 * method builds a LiveConnectClient, notifies the listener and starts a background thread that
 * runs the uploads. uploadFile sends one file named by the current time. uploadFiles sends files
 * one at a time, with volatile flags that the upload callbacks set to tell the worker thread when
 * the next file may start.
 */
package eu.dradelio.mfp1.npa;

import android.app.Activity;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Uploads to the "me/skydrive" folder. This object is itself the LiveAuthListener callback, whose
 * onAuthError and onAuthComplete set or clear connectClient.
 */
public class OneDriveUploader implements LiveAuthListener {

    /**
     * Set only by initAuthClient. login and logout both use it.
     */
    private LiveAuthClient authClient;
    /**
     * Replaced after each successful login. The upload runnables read it when they run.
     */
    private LiveConnectClient connectClient;
    private Activity activity = null;
    private final String skyDriveFolder = "me/skydrive";
    public interface UploadListener {
        void onLoggedIn();
        void onLoginResult(boolean ok);
        void onUploadResult(boolean ok);
    }
    UploadListener			listener;

    public OneDriveUploader(Activity activity) {
        this.activity = activity;
    }

    public void initAuthClient( ) {
        authClient = new LiveAuthClient(this.activity, "YOUR_ONEDRIVE_CLIENT_ID");
    }

    @Override
    public void onAuthError(com.microsoft.live.LiveAuthException exception, Object userState) {
        BaseFragment.Log2.debug("OneDrive", "Auth Error : " + exception.getMessage());
        connectClient = null;
    }

    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        if (status == LiveStatus.CONNECTED) {
            connectClient = new LiveConnectClient(session);
            // On a connected status, uploads the fixed file .scanImage/scanImage.jpg from the
            // app's external files directory "sprint".
            uploadFile(activity.getExternalFilesDir("sprint").toString() + "/.scanImage/scanImage.jpg");
        } else {
            connectClient = null;
        }
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Only logs in here. The actual upload runs on a new thread once login completes.
     */
    public void uploadFile(final String filePath) {


        Runnable startUploadFile = new Runnable() {
            @Override
            public void run() {
                try {
                    String fileExt = AppUtils.getFileExtension(filePath);
                    Date date = new Date();
                    // HH counts hours from 0 to 23, so 00:30:15 formats as "003015".
                    DateFormat df = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
                    // The name is the formatted time, a dot, and whatever
                    // AppUtils.getFileExtension returns for the path.
                    String fileName = String.format("%s.%s", df.format(date), fileExt);
                    // inputStream is local to this upload. It is closed in the completion or error
                    // callback, not here. A missing file is printed and reported to the listener
                    // as a failed upload.
                    final InputStream inputStream = new FileInputStream(new File(filePath));
                    // uploadAsync returns at once, and the outcome arrives through the callbacks
                    // below.
                    connectClient.uploadAsync(skyDriveFolder, fileName, inputStream, new LiveUploadOperationListener() {
                        @Override
                        public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation source) {
                            BaseFragment.Log2.debug("OneDrive", "upload progress : " + totalBytes + ", " + bytesRemaining);
                        }
                        @Override
                        public void onUploadCompleted(LiveOperation operation) {
                            BaseFragment.Log2.debug("OneDrive", "Upload completed");
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if(OneDriveUploader.this.listener != null)
                                OneDriveUploader.this.listener.onUploadResult(true);
                        }
                        @Override
                        public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if(OneDriveUploader.this.listener != null)
                                OneDriveUploader.this.listener.onUploadResult(false);
                        }

                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if(OneDriveUploader.this.listener != null)
                        OneDriveUploader.this.listener.onUploadResult(false);
                }
            }
        };
        List<String> scopes = Arrays.asList("wl.skydrive_update");
        // Login may show a sign-in screen. Its result goes to this separate listener and not to
        // this object's own onAuthError and onAuthComplete.
        authClient.login(activity, scopes, new LiveAuthListener() {

            @Override
            public void onAuthError(com.microsoft.live.LiveAuthException exception, Object userState) {
                if(OneDriveUploader.this.listener != null)
                    OneDriveUploader.this.listener.onLoginResult(false);
            }

            // connectClient is built and the upload starts only when the session is connected.
            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                if (status != LiveStatus.CONNECTED) {
                    if(OneDriveUploader.this.listener != null)
                        OneDriveUploader.this.listener.onLoginResult(false);
                    return;
                }
                connectClient = new LiveConnectClient(session);
                if(OneDriveUploader.this.listener != null) {
                    OneDriveUploader.this.listener.onLoginResult(true);
                    OneDriveUploader.this.listener.onLoggedIn();
                }
                (new Thread(startUploadFile)).start();
            }
        });
    }

    /**
     * readyForNext opens the gate for the next file, and uploading keeps the worker loop running.
     * These flags are volatile because the upload callbacks write them and the worker thread polls
     * them.
     */
    volatile boolean readyForNext = false;
    /**
     * Holds the stream of the file being uploaded. Only one upload is in flight at a time, so the
     * callbacks close the right stream.
     */
    InputStream inputStream;
    /**
     * Each callback increases fileIndex before its volatile write of readyForNext, and the worker
     * reads readyForNext before fileIndex, so the worker sees the new index.
     */
    int fileIndex;
    volatile boolean uploading = true;
    volatile boolean anyFailed = false;
    public void uploadFiles(final String[] filePaths) {
        // Files are uploaded one at a time; the upload callbacks signal when the next one may start.
        Runnable startUploadFile = new Runnable() {
            @Override
            public void run() {
                // Reset at the start of each run, so flags left by an earlier run do not carry
                // over.
                fileIndex = 0;
                uploading = true;
                anyFailed = false;
                readyForNext = true;
                Date date = new Date();
                DateFormat df = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
                String baseName = df.format(date);
                while(uploading) {
                    // Polls every 10 ms until a callback allows the next file or the run ends.
                    while(!readyForNext && uploading) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!uploading)
                        break;
                    // Cleared before the upload starts, so the worker waits for this file's
                    // callback before moving on.
                    readyForNext = false;
                    // filePaths must hold at least one path, because the first pass reads element
                    // 0.
                    String filePath = filePaths[fileIndex];
                    String fileName;
                    // All files share the one timestamp taken at the start. One file becomes
                    // baseName.jpg, and three become baseName_0.jpg, baseName_1.jpg and
                    // baseName_2.jpg, whatever their source type.
                    if(filePaths.length == 1)
                        fileName = String.format("%s.jpg", baseName);
                    else
                        fileName = String.format("%s_%d.jpg", baseName, fileIndex);
                    try {
                        inputStream = new FileInputStream(new File(filePath));
                        connectClient.uploadAsync(skyDriveFolder, fileName, inputStream, new LiveUploadOperationListener() {
                            @Override
                            public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation source) {
                                BaseFragment.Log2.debug("OneDrive", "upload progress : " + totalBytes + ", " + bytesRemaining);
                            }
                            @Override
                            public void onUploadCompleted(LiveOperation operation) {
                                BaseFragment.Log2.debug("OneDrive", "Upload completed");
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Success and failure both move to the next file. The final
                                // listener result is true only when no file failed.
                                fileIndex++;
                                if(fileIndex < filePaths.length) {
                                    readyForNext = true;
                                } else {
                                    // Ends the worker loop at its next check. The final result is
                                    // reported from here.
                                    uploading = false;
                                    if(OneDriveUploader.this.listener != null)
                                        OneDriveUploader.this.listener.onUploadResult(!anyFailed);
                                }
                            }
                            @Override
                            public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                anyFailed = true;
                                fileIndex++;
                                if(fileIndex < filePaths.length) {
                                    readyForNext = true;
                                } else {
                                    uploading = false;
                                    if(OneDriveUploader.this.listener != null)
                                        OneDriveUploader.this.listener.onUploadResult(false);
                                }
                            }

                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        // A missing file counts as a failure and advances like a failed upload.
                        // The worker sets readyForNext itself, so it goes straight on to the next
                        // path.
                        anyFailed = true;
                        fileIndex++;
                        if(fileIndex < filePaths.length) {
                            readyForNext = true;
                        } else {
                            uploading = false;
                            if(OneDriveUploader.this.listener != null)
                                OneDriveUploader.this.listener.onUploadResult(false);
                        }
                    }
                }
            }
        };
        List<String> scopes = Arrays.asList("wl.skydrive_update");
        authClient.login(activity, scopes, new LiveAuthListener() {

            @Override
            public void onAuthError(com.microsoft.live.LiveAuthException exception, Object userState) {
                if(OneDriveUploader.this.listener != null)
                    OneDriveUploader.this.listener.onLoginResult(false);
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                connectClient = new LiveConnectClient(session);
                if(OneDriveUploader.this.listener != null) {
                    OneDriveUploader.this.listener.onLoginResult(true);
                    OneDriveUploader.this.listener.onLoggedIn();
                }
                (new Thread(startUploadFile)).start();
            }
        });
    }

    public void logout() {
        BaseFragment.Log2.debug("OneDrive", "LogOut OneDrive");
        // A completed logout is reported through onLoginResult(true). The error callback tells the
        // listener nothing.
        authClient.logout(new LiveAuthListener() {
            @Override
            public void onAuthError(com.microsoft.live.LiveAuthException exception, Object userState) {
                UploadListener current = OneDriveUploader.this.listener;
            }

            @Override
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

                if(OneDriveUploader.this.listener != null)
                    OneDriveUploader.this.listener.onLoginResult(true);
            }
        });
    }

}
