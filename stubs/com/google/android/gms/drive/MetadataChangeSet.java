/*
 * Stand-in for Play services' com.google.android.gms.drive.MetadataChangeSet (real name): the
 * title and MIME type of a new file. Builder: setMimeType, setTitle,
 * build.
 */
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String mimeType;
    final String title;

    MetadataChangeSet(String mimeType, String title) {
        this.mimeType = mimeType;
        this.title = title;
    }

    public static final class Builder {

        private String mimeType;
        private String title;

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mimeType, title);
        }
    }
}
