/*
 * Lets the page pick one folder with the system's tree picker, then list, open, write, stage,
 * commit and discard documents at its top level. The picked tree URI is kept in shared preferences
 * and reloaded when the plugin starts. Every folder action builds a fresh TreeFolder over that
 * tree and wraps it in a SafeSwap, which logs through Log.w. TreeFolder talks to the document
 * provider with DocumentsContract queries and streams, and each of its methods turns a thrown
 * exception into an IO failure instead of letting it escape. Results reach the page through
 * answer, which picks the Cordova success form by value type or sends {code, message}.
 */
package com.milavan.silicium;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project folder: one folder the user picks with the system's document picker, read and
 * written through {@link SafeSwap}, and the descriptors AudioEnginePlugin's file actions take.
 * Every failure answers {code, message} with an {@link Io} code.
 */
public class ProjectFolderPlugin extends CordovaPlugin {

    private static final String TAG = "SiliciumFolder";
    private static final String PREFS = "silicium_folder";
    private static final String TREE = "tree";
    /**
     * Request code for the picker; onActivityResult ignores results that carry any other code.
     */
    private static final int REQ_PICK = 0x5AF;

    /** The picked tree, or null before the first pick. */
    private Uri tree;
    /**
     * Callback of the pick in progress, held until the picker returns. It is cleared before it is
     * answered, so it is answered once.
     */
    private CallbackContext pickCb;

    /**
     * Restores the last picked tree, so folder actions work after a restart. With nothing saved
     * the tree stays null, and those actions answer NO_ROOT until a pick.
     */
    @Override
    protected void pluginInitialize() {
        String saved = prefs().getString(TREE, null);
        tree = saved == null ? null : Uri.parse(saved);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
        // Errors leave as RuntimeException, so callers that catch only Exception also see them.
        try {
            return dispatch(action, args, cb);
        } catch (Error e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false for unknown actions, which Cordova reports as an invalid action. Pick answers
     * later, from onActivityResult; every other action here answers before it returns.
     */
    private boolean dispatch(String action, JSONArray args, CallbackContext cb) throws JSONException {
        if ("pick".equals(action)) {
            pickCb = cb;
            cordova.startActivityForResult(this, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_PICK);
            return true;
        }
        // The action check comes before the tree check, so an unknown action is still refused
        // rather than answered NO_ROOT.
        if (!"list".equals(action) && !"open".equals(action) && !"write".equals(action)
                && !"stage".equals(action) && !"commit".equals(action) && !"discard".equals(action)) {
            return false;
        }
        if (tree == null) {
            answer(cb, Io.fail(Io.NO_ROOT, "No project folder has been chosen yet"));
            return true;
        }
        // Nothing but tree is carried between calls: each action gets its own folder and swap.
        TreeFolder folder = new TreeFolder();
        SafeSwap<Uri> swap = new SafeSwap<>(folder, m -> Log.w(TAG, m));
        switch (action) {
            case "list": {
                // heal runs before the listing, so the list shows the folder after SafeSwap has
                // had its turn. Names that SafeSwap.isScratch accepts are kept out of the page's
                // list.
                swap.heal();
                answer(cb, folder.names().map(all -> {
                    JSONArray out = new JSONArray();
                    for (String n : all) if (!SafeSwap.isScratch(n)) out.put(n);
                    return out;
                }));
                return true;
            }
            case "open": {
                Io<Uri> doc = swap.locate(args.getString(0));
                answer(cb, doc.failed() ? doc.failure() : descriptor(doc.value, "r"));
                return true;
            }
            case "write": {
                // The arguments are the name, the Base64 content and a third string handed to
                // SafeSwap.write unchanged. The content is decoded whole before anything is
                // written.
                byte[] content = Base64.decode(args.getString(1), Base64.DEFAULT);
                answer(cb, swap.write(args.getString(0), content, args.getString(2)));
                return true;
            }
            case "stage": {
                Io<SafeSwap.Staged<Uri>> staged = swap.stage(args.getString(0), args.getString(1));
                if (staged.failed()) {
                    answer(cb, staged.failure());
                    return true;
                }
                // Mode wt opens for writing with truncation, so a staged document that was longer
                // before keeps no stale tail.
                Io<Integer> fd = descriptor(staged.value.doc, "wt");
                // The page gets {fd, staged}: the descriptor together with the staged name
                // SafeSwap chose.
                answer(cb, fd.map(n -> {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("fd", n);
                        o.put("staged", staged.value.name);
                    } catch (JSONException e) {
                        // put declares JSONException, which these literal keys and values do not
                        // raise, so it is rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                    return o;
                }));
                return true;
            }
            case "commit":
                answer(cb, swap.commit(args.getString(0), args.getString(1)));
                return true;
            // Default means discard: the earlier action check leaves only that action here.
            default:
                answer(cb, swap.discard(args.getString(0), args.getString(1)));
                return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQ_PICK || pickCb == null) return;
        CallbackContext cb = pickCb;
        pickCb = null;
        // A cancelled picker may return no intent at all, hence the null check before its data is
        // read.
        Uri picked = intent == null ? null : intent.getData();
        if (resultCode != Activity.RESULT_OK || picked == null) {
            answer(cb, Io.fail(Io.CANCELLED, "No folder was chosen"));
            return;
        }
        // Kept across restarts, so the folder stays usable without picking it again.
        cordova.getActivity().getContentResolver().takePersistableUriPermission(picked,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        tree = picked;
        // tree is set before the preference is written in the background, so calls made right
        // after this answer already see the folder.
        prefs().edit().putString(TREE, picked.toString()).apply();
        answer(cb, Io.ok(null));
    }

    private SharedPreferences prefs() {
        return cordova.getActivity().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /** A descriptor of the document, detached: the engine action it is handed to closes it. */
    private Io<Integer> descriptor(Uri doc, String mode) {
        try {
            ParcelFileDescriptor pfd = resolver().openFileDescriptor(doc, mode);
            // A provider can return null here; that becomes an IO failure naming the document's
            // last path segment.
            if (pfd == null) return Io.fail(Io.IO, "Could not open " + doc.getLastPathSegment());
            return Io.ok(pfd.detachFd());
        } catch (Exception e) {
            return Io.fail(Io.IO, "Could not open " + doc.getLastPathSegment() + ": " + e.getMessage());
        }
    }

    /**
     * Maps a success value to Cordova's matching success form. Objects, arrays and integers go as
     * themselves, and booleans go through a PluginResult, since CallbackContext has no boolean
     * success. Null or any other value goes as an empty success. A failure is sent as {code,
     * message} through error.
     */
    private static void answer(CallbackContext cb, Io<?> r) {
        if (!r.failed()) {
            Object v = r.value;
            if (v instanceof JSONObject) cb.success((JSONObject) v);
            else if (v instanceof JSONArray) cb.success((JSONArray) v);
            else if (v instanceof Integer) cb.success((Integer) v);
            else if (v instanceof Boolean) cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, (Boolean) v));
            else cb.success();
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("code", r.code);
            o.put("message", r.message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        cb.error(o);
    }

    private ContentResolver resolver() {
        return cordova.getActivity().getContentResolver();
    }

    /** The picked tree's top folder, by document URI through DocumentsContract. */
    private final class TreeFolder implements SafeSwap.Folder<Uri> {

        /**
         * Child-listing URI of the tree's root document, so only the top level is ever listed or
         * searched.
         */
        private Uri children() {
            return DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        }

        /** Each child's document id and name, in pairs. */
        private List<String[]> list() throws Exception {
            List<String[]> out = new ArrayList<>();
            try (Cursor c = resolver().query(children(),
                    new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null)) {
                // A null cursor throws rather than giving an empty list. Callers then report an IO
                // failure instead of treating the folder as empty.
                if (c == null) throw new IllegalStateException("the provider listed nothing");
                while (c.moveToNext()) out.add(new String[] {c.getString(0), c.getString(1)});
            }
            return out;
        }

        /**
         * Reads one column of the document's first row. Integer columns come back as Long and
         * others as String; a missing row gives null.
         */
        private Object column(Uri doc, String column) throws Exception {
            try (Cursor c = resolver().query(doc, new String[] {column}, null, null)) {
                if (c == null || !c.moveToFirst()) return null;
                return c.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(0) : c.getString(0);
            }
        }

        @Override
        public Io<Uri> find(String name) {
            try {
                for (String[] d : list()) {
                    // The display name must match exactly, and the first hit in the provider's
                    // order wins, so with duplicate names the later ones are never found.
                    if (name.equals(d[1])) return Io.ok(DocumentsContract.buildDocumentUriUsingTree(tree, d[0]));
                }
                // Not finding the name is a success with a null value, not a failure, so callers
                // must tell the two apart.
                return Io.ok(null);
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not look for " + name + ": " + e.getMessage());
            }
        }

        @Override
        public Io<Uri> create(String name, String mime) {
            try {
                // New documents go into the tree's root document, the same folder that children
                // lists.
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                return Io.ok(DocumentsContract.createDocument(resolver(), parent, mime, name));
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not create " + name + ": " + e.getMessage());
            }
        }

        @Override
        public Io<Uri> rename(Uri document, String newName) {
            try {
                return Io.ok(DocumentsContract.renameDocument(resolver(), document, newName));
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not rename to " + newName + ": " + e.getMessage());
            }
        }

        @Override
        public Io<String> displayName(Uri document) {
            try {
                return Io.ok((String) column(document, Document.COLUMN_DISPLAY_NAME));
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not read a name: " + e.getMessage());
            }
        }

        @Override
        public Io<Boolean> supportsRename(Uri document) {
            try {
                // A missing row, or a flags column that isn't an integer, reads as no rename
                // support rather than a failure.
                Object flags = column(document, Document.COLUMN_FLAGS);
                return Io.ok(flags instanceof Long && ((Long) flags & Document.FLAG_SUPPORTS_RENAME) != 0);
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not read the flags: " + e.getMessage());
            }
        }

        @Override
        public Io<Boolean> delete(Uri document) {
            try {
                return Io.ok(DocumentsContract.deleteDocument(resolver(), document));
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not delete: " + e.getMessage());
            }
        }

        @Override
        public Io<byte[]> read(Uri document, String label) {
            // Reads the whole document into memory in 8192-byte chunks; label only feeds the
            // messages.
            try (InputStream in = resolver().openInputStream(document)) {
                if (in == null) return Io.fail(Io.IO, "Could not read " + label);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return Io.ok(out.toByteArray());
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not read " + label + ": " + e.getMessage());
            }
        }

        @Override
        public Io<Void> write(Uri document, byte[] content, String label) {
            // wt truncates, so shorter content fully replaces the old content.
            try (OutputStream out = resolver().openOutputStream(document, "wt")) {
                if (out == null) return Io.fail(Io.IO, "Could not write " + label);
                out.write(content);
                return Io.ok(null);
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not write " + label + ": " + e.getMessage());
            }
        }

        @Override
        public Io<List<String>> names() {
            try {
                List<String> out = new ArrayList<>();
                for (String[] d : list()) out.add(d[1]);
                return Io.ok(out);
            } catch (Exception e) {
                return Io.fail(Io.IO, "Could not list the folder: " + e.getMessage());
            }
        }
    }
}
