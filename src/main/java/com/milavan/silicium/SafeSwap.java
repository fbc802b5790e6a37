package com.milavan.silicium;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Replace-by-rename over a {@link Folder}: the new content is written and verified in
 * {@code <name>.tmp}, the old target is parked as {@code <name>.bak} while the new copy
 * takes its name, and the {@code .bak} is removed once the swap stands.
 *
 * <p>Cleanup steps are best effort: what they could not do is logged, not returned.
 */
final class SafeSwap<D> {

    /** Suffixes appended to a name for the staged copy and for the parked old one. */
    static final String TMP_SUFFIX = ".tmp";
    static final String BAK_SUFFIX = ".bak";

    /** Whether the name is a staged or parked copy. */
    static boolean isScratch(String name) {
        // Judged by suffix only, so a user's own file ending in .tmp or .bak counts as scratch
        // too.
        return name.endsWith(TMP_SUFFIX) || name.endsWith(BAK_SUFFIX);
    }

    /** The failure reported when there is no file with that name. */
    static <T> Io<T> notFound(String name) {
        return Io.fail(Io.NOT_FOUND, "There is no file called \"" + name + "\" here");
    }

    private final Folder<D> fs;
    private final Consumer<String> log;

    /** {@code logWarn} receives what the best-effort steps could not do. */
    SafeSwap(Folder<D> fs, Consumer<String> logWarn) {
        this.fs = fs;
        this.log = logWarn;
    }

    /**
     * Finds the named document, first putting back a {@code .bak} stranded by an
     * interrupted swap when the name itself is missing.
     */
    Io<D> locate(String name) {
        Io<D> found = fs.find(name);
        if (found.failed()) return found;
        if (found.value == null) {
            // Recovery is tried only when the name is missing, so an existing target is never
            // replaced by its .bak.
            recover(name);
            found = fs.find(name);
            if (found.failed()) return found;
        }
        return found.value != null ? found : notFound(name);
    }

    /** Puts back every {@code .bak} in the folder whose base name is missing. */
    void heal() {
        Io<List<String>> names = fs.names();
        if (names.failed()) {
            log.accept(names.message + " (swap repair skipped)");
            return;
        }
        // Orphans come from one listing taken before any rename, so renames made while recovering
        // do not change what is walked.
        List<String> orphans = new ArrayList<>();
        HashSet<String> present = new HashSet<>();
        for (String nm : names.value) {
            if (nm == null) continue;
            present.add(nm);
            if (nm.endsWith(BAK_SUFFIX)) orphans.add(nm);
        }
        for (String bak : orphans) {
            String base = bak.substring(0, bak.length() - BAK_SUFFIX.length());
            // A bare ".bak" has an empty base and is left alone. recover checks the base again, so
            // a base created since the listing is not overwritten.
            if (!base.isEmpty() && !present.contains(base)) recover(base);
        }
    }

    /**
     * Renames a stranded {@code .bak} back to {@code name} when {@code name} itself is
     * missing.
     */
    void recover(String name) {
        Io<D> base = fs.find(name);
        if (base.failed()) {
            log.accept(base.message + " (ignored: best effort)");
            return;
        }
        if (base.value != null) return;

        Io<D> bak = fs.find(name + BAK_SUFFIX);
        if (bak.failed()) {
            log.accept(bak.message + " (ignored: best effort)");
            return;
        }
        if (bak.value == null) return;                              // nothing stranded
        bestEffort(fs.rename(bak.value, name), "renaming " + name + BAK_SUFFIX + " back");
    }

    /**
     * Writes {@code content} to {@code name}: a new file is written directly, an existing
     * one is replaced through a {@code .tmp} and a swap, or overwritten in place when the
     * provider cannot create or rename the {@code .tmp}. Every write is read back.
     */
    Io<Void> write(String name, byte[] content, String mime) {
        // Recovering first makes a stranded .bak the existing target, so it is replaced through
        // the swap rather than left beside a new file.
        recover(name);
        Io<D> found = fs.find(name);
        if (found.failed()) return found.failure();
        D existing = found.value;

        // With no old content to keep, the new file is written directly and deleted again when the
        // write or read-back fails.
        if (existing == null) {
            Io<D> doc = fs.create(name, mime);
            if (doc.failed()) return doc.failure();
            if (doc.value == null) return Io.fail(Io.IO, "Could not create " + name);
            Io<D> made = named(doc.value, name);
            if (!made.failed() && made.value != null) {
                Io<Void> wrote = writeAndVerify(made.value, content, name);
                if (wrote.failed()) bestEffort(fs.delete(made.value), "deleting " + name);
                return wrote;
            }
            bestEffort(fs.delete(doc.value), "deleting " + name);
            return made.failed() ? made.failure() : Io.fail(Io.IO, "Could not create " + name);
        }

        // A .tmp left by an earlier interrupted save is removed first.
        Io<Boolean> staleTmp = deleteNamed(name + TMP_SUFFIX);
        if (staleTmp.failed()) return staleTmp.failure();
        Io<D> tmpDoc = fs.create(name + TMP_SUFFIX, mime);
        if (tmpDoc.failed()) return tmpDoc.failure();
        D tmp = tmpDoc.value;
        // When the provider creates no .tmp, the target is overwritten in place, and no copy of
        // the old content exists during the write.
        if (tmp == null) {
            // No .tmp: overwrite the target in place.
            return writeAndVerify(existing, content, name);
        }
        // The .tmp is written and read back before the target is touched, so a bad write never
        // displaces the old file.
        Io<Void> staged = writeAndVerify(tmp, content, name + TMP_SUFFIX);
        if (staged.failed()) {
            bestEffort(fs.delete(tmp), "deleting " + name + TMP_SUFFIX);
            return staged;
        }
        if (!supportsRename(tmp)) {
            // Without rename the .tmp can never take the target's name.
            bestEffort(fs.delete(tmp), "deleting " + name + TMP_SUFFIX);
            return writeAndVerify(existing, content, name);
        }
        // The supplier runs only when the provider declines to park the target; the content is
        // then written in place.
        return swapIn(name, existing, tmp, () -> writeAndVerify(existing, content, name));
    }

    /** A document to stream an export into, and the name it is at. */
    static final class Staged<D> {
        final D doc;
        final String name;

        Staged(D doc, String name) {
            this.doc = doc;
            this.name = name;
        }
    }

    /** Throws when {@code staged} is neither {@code name} nor its {@code .tmp}. */
    static void checkStaged(String name, String staged) {
        // This limits discard to the name or its .tmp; passing the name itself deletes the target.
        if (!staged.equals(name) && !staged.equals(name + TMP_SUFFIX)) {
            throw new IllegalArgumentException("\"" + staged + "\" is not where an export of \"" + name + "\" streams");
        }
    }

    /**
     * Prepares a streamed write: the document to stream into, which is {@code <name>.tmp}
     * when the swap can be used and {@code name} itself otherwise. {@link #commit} or
     * {@link #discard} finishes it.
     */
    Io<Staged<D>> stage(String name, String mime) {
        recover(name);
        Io<D> found = fs.find(name);
        if (found.failed()) return found.failure();

        if (found.value == null) {
            // No target to preserve, so the new file itself is streamed into.
            Io<D> doc = fs.create(name, mime);
            if (doc.failed()) return doc.failure();
            if (doc.value == null) return Io.fail(Io.IO, "Could not create " + name);
            Io<D> made = named(doc.value, name);
            if (made.failed() || made.value == null) {
                bestEffort(fs.delete(doc.value), "deleting " + name);
                return made.failed() ? made.failure() : Io.fail(Io.IO, "Could not create " + name);
            }
            // The staged name equals the target name here, so commit has nothing to do.
            return Io.ok(new Staged<>(made.value, name));
        }

        String tmpName = name + TMP_SUFFIX;
        // A .tmp left by an earlier interrupted save is removed first.
        Io<Boolean> staleTmp = deleteNamed(tmpName);
        if (staleTmp.failed()) return staleTmp.failure();
        Io<D> tmpDoc = fs.create(tmpName, mime);
        if (tmpDoc.failed()) return tmpDoc.failure();
        // Each fallback below streams into the existing target. commit then does nothing, and the
        // old content is not kept.
        if (tmpDoc.value == null) {
            // No .tmp: stream straight into the existing target.
            return Io.ok(new Staged<>(found.value, name));
        }

        // The provider may have created the .tmp under another name.
        Io<D> tmp = named(tmpDoc.value, tmpName);
        if (tmp.failed()) {
            bestEffort(fs.delete(tmpDoc.value), "deleting " + tmpName);
            return tmp.failure();
        }
        if (tmp.value == null) {
            bestEffort(fs.delete(tmpDoc.value), "deleting " + tmpName);
            return Io.ok(new Staged<>(found.value, name));
        }
        if (!supportsRename(tmp.value)) {
            // Without rename the .tmp can never take the target's name.
            bestEffort(fs.delete(tmp.value), "deleting " + tmpName);
            return Io.ok(new Staged<>(found.value, name));
        }
        return Io.ok(new Staged<>(tmp.value, tmpName));
    }

    /**
     * Makes sure {@code doc} is called {@code want}, renaming it when the provider chose
     * another name. Null when it still ends up under another name; that copy is deleted.
     */
    private Io<D> named(D doc, String want) {
        // A failed name query is taken as the wanted name and only logged.
        Io<String> got = fs.displayName(doc);
        if (got.failed()) {
            log.accept(got.message + " (read as: " + want + ")");
            return Io.ok(doc);
        }
        if (got.value == null || want.equals(got.value)) return Io.ok(doc);

        Io<D> renamed = fs.rename(doc, want);
        if (renamed.failed() || renamed.value == null) return renamed;
        Io<String> again = fs.displayName(renamed.value);
        if (again.failed()) {
            log.accept(again.message + " (read as: " + want + ")");
            return renamed;
        }
        if (again.value == null || want.equals(again.value)) return renamed;
        bestEffort(fs.delete(renamed.value), "deleting " + again.value);
        // Null tells the caller the copy is gone; callers then act as if nothing had been created.
        return Io.ok(null);
    }

    /**
     * Parks {@code existing} as {@code .bak}, renames {@code tmp} to {@code name}, then
     * deletes the {@code .bak}; the {@code .bak} is renamed back when the swap fails.
     *
     * @param absent what to return when the provider declines to park the target.
     */
    private Io<Void> swapIn(String name, D existing, D tmp, Supplier<Io<Void>> absent) {
        // Parked under a suffix rather than removed: the last known good value stays
        // on disk through the whole swap. Any earlier .bak is deleted first so it is not
        // in the way of the rename.
        D bak = null;
        // existing is null only when commit found no target. The .tmp is then renamed straight to
        // the name, with no .bak.
        if (existing != null) {
            Io<Boolean> staleBak = deleteNamed(name + BAK_SUFFIX);
            if (staleBak.failed()) {
                bestEffort(fs.delete(tmp), "deleting " + name + TMP_SUFFIX);
                return staleBak.failure();
            }
            Io<D> parked = fs.rename(existing, name + BAK_SUFFIX);
            if (parked.failed()) {
                bestEffort(fs.delete(tmp), "deleting " + name + TMP_SUFFIX);
                return parked.failure();
            }
            bak = parked.value;
            if (bak == null) {
                bestEffort(fs.delete(tmp), "deleting " + name + TMP_SUFFIX);
                return absent.get();
            }
        }

        // Until the .bak is deleted, the old content exists only as the .bak. An interruption here
        // is what recover and heal undo.
        Io<D> swapped = fs.rename(tmp, name);
        D renamed = swapped.failed() ? null : swapped.value;
        if (renamed == null) {
            // The new data stays in the .tmp; the old one goes back to its name.
            if (bak != null) bestEffort(fs.rename(bak, name), "renaming " + name + BAK_SUFFIX + " back");
            return Io.fail(Io.IO, "Could not rename " + name + TMP_SUFFIX + " to " + name
                    + " \u2014 the saved data is in that file" + (swapped.failed() ? " (" + swapped.message + ")" : ""));
        }

        // The provider may have given the renamed document another name.
        Io<String> got = fs.displayName(renamed);
        if (got.failed()) log.accept(got.message + " (save stands)");
        // If the provider kept the renamed copy under another name, the .bak takes the name back
        // and the new copy stays under that other name.
        if (!got.failed() && got.value != null && !name.equals(got.value)) {
            if (bak != null) {
                bestEffort(fs.rename(bak, name), "renaming " + name + BAK_SUFFIX + " back");
            }
            return Io.fail(Io.IO, "Saved as \"" + got.value + "\" instead of \"" + name + "\"");
        }

        if (bak != null) {
            // The .bak is found by name again. A failed delete only logs, and the save still
            // succeeds.
            Io<Boolean> litter = deleteNamed(name + BAK_SUFFIX);
            if (litter.failed()) log.accept(litter.message + " (ignored: best effort)");
        }
        return Io.ok(null);
    }

    /** Lets the staged copy replace {@code name}; nothing to do when it was streamed in place. */
    Io<Void> commit(String name, String staged) {
        checkStaged(name, staged);
        if (staged.equals(name)) return Io.ok(null);

        // A .tmp that vanished after stage fails the commit and leaves the target untouched.
        Io<D> tmpFound = fs.find(staged);
        if (tmpFound.failed()) return tmpFound.failure();
        D tmp = tmpFound.value;
        if (tmp == null) {
            return Io.fail(Io.IO, "The new " + name + " is gone before it could replace the old one (" + staged + ")");
        }

        // Put back a stranded .bak before looking up the target.
        recover(name);
        Io<D> found = fs.find(name);
        if (found.failed()) {
            bestEffort(fs.delete(tmp), "deleting " + staged);
            return found.failure();
        }
        D existing = found.value;

        // A declined park cannot fall back to writing in place here: the content was only in the
        // .tmp, which swapIn has deleted by then.
        return swapIn(name, existing, tmp, () -> Io.fail(Io.IO, "Could not replace " + name));
    }

    /** Deletes the document at {@code staged}. */
    Io<Boolean> discard(String name, String staged) {
        checkStaged(name, staged);
        return deleteNamed(staged);
    }

    private Io<Void> writeAndVerify(D doc, byte[] content, String label) {
        Io<Void> wrote = fs.write(doc, content, label);
        if (wrote.failed()) return wrote;
        Io<byte[]> back = fs.read(doc, label);
        if (back.failed()) return back.failure();
        // Length is compared first only to give a more exact message.
        if (back.value.length != content.length) {
            return Io.fail(Io.IO, "Verify failed for " + label + ": wrote " + content.length + " bytes, read back " + back.value.length);
        }
        if (!Arrays.equals(back.value, content)) {
            // Same length is not enough: the bytes are compared too.
            return Io.fail(Io.IO, "Verify failed for " + label + ": the data read back differs from what was written");
        }
        return Io.ok(null);
    }

    // A failed query counts as no rename.
    private boolean supportsRename(D doc) {
        Io<Boolean> can = fs.supportsRename(doc);
        if (can.failed()) log.accept(can.message + " (read as: no)");
        // Only an explicit true allows rename.
        return !can.failed() && Boolean.TRUE.equals(can.value);
    }

    /** Deletes the named document; false when there is none. */
    private Io<Boolean> deleteNamed(String name) {
        Io<D> found = fs.find(name);
        if (found.failed()) return found.failure();
        if (found.value == null) return Io.ok(false);
        return fs.delete(found.value);
    }

    private void bestEffort(Io<?> r, String what) {
        if (r.failed()) log.accept(r.message + " (ignored: best effort)");
        else if (r.value == null || Boolean.FALSE.equals(r.value)) {
            // The provider answered without doing it.
            log.accept(what + ": the provider declined (ignored: best effort)");
        }
    }

    /** The document operations a swap needs from one folder. */
    interface Folder<D> {
        /** Null when there is nothing to find, failed when it could not be asked. */
        Io<D> find(String name);
        /** Null when the provider created nothing. */
        Io<D> create(String name, String mime);
        Io<D> rename(D document, String newName);
        /** What the provider calls the document, which is its real name whatever was asked. */
        Io<String> displayName(D document);
        /** Whether the document can be renamed. */
        Io<Boolean> supportsRename(D document);
        /** False when the delete was refused, the document is still where it was. */
        Io<Boolean> delete(D document);
        Io<byte[]> read(D document, String label);
        Io<Void> write(D document, byte[] content, String label);
        /** Every document name in the folder, scratch names included. */
        Io<List<String>> names();
    }
}
