/*
 * Groups image entries that share one folder name and keeps at most one entry per media id.
 */
package eu.dradelio.mfp1.ui.components;

import java.util.ArrayList;

public class ImageFolder {

    public String folderName;
    public ArrayList<ImageItem> items = null;

    public ImageFolder(String folderName, ImageItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        this.folderName = folderName;
        items = new ArrayList<>();
        items.add(item);
    }

    /**
     * An item whose mediaId matches an existing entry replaces it in place, so a rescan does not
     * duplicate entries; the stored mediaIds must be non-null.
     */
    public void addItem(ImageItem item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).mediaId.equals(item.mediaId)) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }
}
