// Stand-in for Block Store's StoreBytesData (see Blockstore).
package com.google.android.gms.auth.blockstore;

public final class StoreBytesData {
    final String key;
    final byte[] bytes;

    private StoreBytesData(String key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public static final class Builder {
        private String key;
        private byte[] bytes;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        /**
         * The flag is ignored, and BlockstoreClient keeps the bytes on this device only.
         */
        public Builder setShouldBackupToCloud(boolean backup) { return this; }

        public StoreBytesData build() { return new StoreBytesData(key, bytes); }
    }
}
