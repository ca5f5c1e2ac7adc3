/*
 * Lists JPEG and PNG images from the device's external media store and groups them by the name of
 * their parent directory. The singleton scans once when created and again on each refresh. Each
 * scan replaces the previous folder list, and getFolders returns that list directly.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ImageScanner {

    public static ImageScanner instance = null;
    ArrayList<ImageFolder> folders = null;
    ContentResolver resolver = null;

    public ImageScanner() {
        refresh();
    }

    public static ImageScanner getInstance() {
        if (instance == null) {
            instance = new ImageScanner();
        }
        return instance;
    }

    /**
     * Returns the text after the last dot anywhere in the string, or the whole string when there
     * is no dot; for example, "a.b.PNG" gives "PNG".
     */
    public String getExtension(String filename) {
        if (filename == null)
            return null;
        int point = filename.lastIndexOf(".");
        if (point != -1) {
            return filename.substring(point + 1);
        }
        return filename;
    }

    /**
     * Folders are matched by name alone, so two directories with the same name share one
     * ImageFolder.
     */
    public void addImage(String folderName, ImageItem item) {
        if (folders == null) {
            folders = new ArrayList<>();
        }
        for (int i = 0; i < folders.size(); i++) {
            if (folders.get(i).folderName.equals(folderName)) {
                ImageFolder folder = folders.get(i);
                folder.addItem(item);
                folders.set(i, folder);
                return;
            }
        }
        folders.add(new ImageFolder(folderName, item));
    }

    public void refresh() {
        scanImages();
    }

    public void scanImages() {
        if (folders == null) {
            folders = new ArrayList<>();
        } else {
            folders.clear();
        }
        // Requires the main activity to be available; the rows come ordered by DATE_ADDED.
        resolver = AppState.getMainActivity().getContentResolver();
        Cursor cursor = resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, null, null, MediaStore.Images.Media.DATE_ADDED);
        if (cursor == null)
            return;
        try {
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Inside a do-while, continue jumps to moveToNext, so a row without a path is
                // skipped instead of ending the scan.
                if (filePath == null)
                    continue;
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                // Example: "/storage/DCIM/Camera/a.JPG" yields the extension "jpg" and the folder
                // "Camera", the second-last path segment.
                String[] arr = filePath.split("/");
                String ext = getExtension(filePath).toLowerCase();

                if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
                    addImage(arr[arr.length - 2], new ImageItem(id, filePath, uri));
                }
            } while (cursor.moveToNext());
        }
        } finally {
        if (cursor != null) {
            cursor.close();
        }
        }
    }

    public ArrayList<ImageFolder> getFolders() {
        return folders;
    }
}
