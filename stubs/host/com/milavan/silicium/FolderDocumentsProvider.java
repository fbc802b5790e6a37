// Stand-in for the system's documents provider behind the folder picker: a DocumentsProvider over
// the folders of this machine, a document's id being its absolute path.
package com.milavan.silicium;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.milavan.silicium.host.documents";

    private static final String[] DOCUMENT = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID,
                Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        c.newRow().add(Root.COLUMN_ROOT_ID, "machine").add(Root.COLUMN_DOCUMENT_ID, "/")
                .add(Root.COLUMN_TITLE, "This machine").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return c;
    }

    private static void row(MatrixCursor c, File f) {
        int flags = f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, f.length());
    }

    private static File file(String id) throws FileNotFoundException {
        File f = new File(id);
        if (!f.exists()) throw new FileNotFoundException(id);
        return f;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT);
        row(c, file(id));
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : DOCUMENT);
        File[] children = file(parentId).listFiles();
        if (children != null) for (File f : children) row(c, f);
        return c;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        return id.startsWith(parentId.endsWith("/") ? parentId : parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /** A name already taken gets " (1)", " (2)"... as the system's providers do. */
    @Override
    public String createDocument(String parentId, String mime, String name) throws FileNotFoundException {
        File f = new File(file(parentId), name);
        // The suffix goes after the whole name, extension included, so a second "a.txt" becomes
        // "a.txt (1)". Android's own storage providers put it before the extension instead, giving
        // "a (1).txt".
        for (int n = 1; f.exists(); n++) f = new File(file(parentId), name + " (" + n + ")");
        try {
            // Apart from the folder check, the MIME type is ignored and no extension is added for
            // it, unlike Android's storage provider.
            if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdir() : !f.createNewFile()) throw new IOException("refused");
        } catch (IOException e) {
            throw new FileNotFoundException("cannot create " + f + ": " + e.getMessage());
        }
        return f.getAbsolutePath();
    }

    @Override
    public String renameDocument(String id, String name) throws FileNotFoundException {
        File from = file(id);
        File to = new File(from.getParentFile(), name);
        if (to.exists() || !from.renameTo(to)) throw new FileNotFoundException("cannot rename " + from + " to " + name);
        return to.getAbsolutePath();
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException("cannot delete " + id);
    }
}
