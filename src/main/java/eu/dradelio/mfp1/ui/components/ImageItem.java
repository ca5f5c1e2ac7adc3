/*
 * Holds one image's media-store id, file path and content URI, as filled in by the scanner.
 */
package eu.dradelio.mfp1.ui.components;

import android.net.Uri;

public class ImageItem {

    public String mediaId;
    public String path;
    public Uri uri;

    public ImageItem(String mediaId, String path, Uri uri) {
        this.mediaId = mediaId;
        this.path = path;
        this.uri = uri;
    }
}
