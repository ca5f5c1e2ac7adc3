/*
 * Stand-in for the Live SDK's com.microsoft.live.LiveConnectClient (real name):
 * uploadAsync(path, name, input, listener). There is no OneDrive server here: the file is
 * stored in a folder of the phone, the app's files dir under onedrive/<path>/<name>
 * (e.g. files/onedrive/me/skydrive/<name>). The copy runs on its own thread; the listener hears
 * progress, then completion or failure, on the main thread, as in the real SDK.
 */
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LiveConnectClient {

    private static final int CHUNK = 64 * 1024;

    private final LiveConnectSession session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveOperation uploadAsync(final String path, final String name, final InputStream input, final LiveUploadOperationListener listener) {
        final LiveOperation operation = new LiveOperation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = input.readAllBytes();
                    File folder = new File(new File(session.context.getFilesDir(), "onedrive"), path);
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("Cannot make folder " + folder);
                    }
                    try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                        int done = 0;
                        while (done < data.length) {
                            int count = Math.min(CHUNK, data.length - done);
                            out.write(data, done, count);
                            done += count;
                            final int total = data.length;
                            final int remaining = data.length - done;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUploadProgress(total, remaining, operation);
                                }
                            });
                        }
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadCompleted(operation);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUploadFailed(new LiveOperationException("Upload of " + name + " failed", e), operation);
                        }
                    });
                }
            }
        }).start();
        return operation;
    }
}
