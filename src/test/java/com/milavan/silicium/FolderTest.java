/*
 * Exercises the project-folder plugin through the page bridge, and then SafeSwap directly over an
 * in-memory folder. The bridge tests first pick the temporary directory by answering the pending
 * pick prompt. They then call write, list, stage, commit, discard and open, checking each reply by
 * its prefix and reading results back from disk. The SafeSwap tests use Mem, whose flags make the
 * provider refuse renames, decline to park a file as .bak, return wrong bytes on read-back, or
 * keep a renamed file under another name. Each test checks which content the target name ends up
 * holding.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The project folder's actions through the bridge, then SafeSwap's rules over an in-test folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    /**
     * Plugin name passed as the first argument of every folder call below.
     */
    private static final String F = "ProjectFolderPlugin";

    /**
     * A fresh directory per test, which picked() hands to the plugin as the project root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts pick, which waits for an answer, then supplies the root on the host's input line; the
     * reply must be "OK OK", since list before any pick answers NO_ROOT.
     */
    private Page picked() throws Exception {
        Page page = new Page();
        String pick = page.host.exec(F, "pick", "[]");
        page.host.line("!pick " + tmp.getRoot());
        assertEquals("OK OK", page.reply(pick));
        return page;
    }

    /**
     * Reads a file under the root as UTF-8 text, so assertions compare what the plugin wrote on
     * disk rather than what it replied.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickingNeedsAnAnswerAndNothingWorksBeforeIt() throws Exception {
        Page page = new Page();
        // An error reply carries a JSON object after a six-character prefix; with no folder
        // picked, list reports the code NO_ROOT.
        assertEquals("NO_ROOT", new JSONObject(page.call(F, "list", "[]").substring(6)).getString("code"));
        String pick = page.host.exec(F, "pick", "[]");
        // Cancelling the pending pick resolves that same reply with the code CANCELLED instead of
        // a folder.
        page.host.line("!cancel");
        assertEquals("CANCELLED", new JSONObject(page.reply(pick).substring(6)).getString("code"));
    }

    @Test
    public void writtenFilesAreListedAndAStrandedBakComesBack() throws Exception {
        Page page = picked();
        assertEquals("OK OK", page.call(F, "write", "[\"a\",\"aGk=\",\"text/plain\"]"));
        // A second write to the same name replaces the first, as the read of "a" below shows.
        assertEquals("OK OK", page.call(F, "write", "[\"a\",\"aGkh\",\"text/plain\"]"));
        assertEquals("hi!", read("a"));
        // song.bak has no song beside it, so listing restores it as "song", while x.tmp is left
        // out of the names.
        Files.write(new File(tmp.getRoot(), "song.bak").toPath(), new byte[] {1});
        Files.write(new File(tmp.getRoot(), "x.tmp").toPath(), new byte[] {1});
        JSONArray names = new JSONArray(page.call(F, "list", "[]").substring(3));
        List<String> got = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) got.add(names.getString(i));
        // Sorted because the test checks the set of names, not the order list returns them in.
        got.sort(null);
        assertEquals(List.of("a", "song"), got);
    }

    @Test
    public void aStagedSaveReplacesTheFileOnlyWhenCommitted() throws Exception {
        Page page = picked();
        page.call(F, "write", "[\"song\",\"b2xk\",\"application/json\"]");
        // An empty project loaded into the engine gives fileSave something to serialize.
        page.call("AudioEnginePlugin", "loadProject", "[\"{}\"]");
        // stage answers the staged name and a descriptor; the engine writes through that fd, and
        // the real file is untouched until commit.
        JSONObject staged = new JSONObject(page.call(F, "stage", "[\"song\",\"application/json\"]").substring(3));
        assertEquals("song.tmp", staged.getString("staged"));
        assertTrue(page.call("AudioEnginePlugin", "fileSave", "[\"project\",\"\"," + staged.getInt("fd") + "]").contains("\"ok\":true"));
        assertEquals("old", read("song"));
        // Commit swaps song.tmp into place, so song now holds the engine's project with an empty
        // edits list.
        assertEquals("OK OK", page.call(F, "commit", "[\"song\",\"song.tmp\"]"));
        assertEquals("{\"project\":\"{}\",\"edits\":[]}", read("song"));

        JSONObject again = new JSONObject(page.call(F, "stage", "[\"song\",\"application/json\"]").substring(3));
        page.call("AudioEnginePlugin", "fileSave", "[\"project\",\"\"," + again.getInt("fd") + "]");
        // Discard deletes the staged copy and answers true; song keeps its committed content.
        assertEquals("OK true", page.call(F, "discard", "[\"song\",\"song.tmp\"]"));
        assertFalse(new File(tmp.getRoot(), "song.tmp").exists());
    }

    @Test
    public void anOpenedFileLoadsIntoTheEngine() throws Exception {
        Page page = picked();
        page.call(F, "write", "[\"song\",\"" + java.util.Base64.getEncoder().encodeToString(
                "{\"project\":\"{}\",\"edits\":[\"e\"]}".getBytes(StandardCharsets.UTF_8)) + "\",\"application/json\"]");
        // open answers a bare descriptor number after "OK ", which goes straight into the engine's
        // fileOpen.
        String fd = page.call(F, "open", "[\"song\"]").substring(3);
        assertTrue(page.call("AudioEnginePlugin", "fileOpen", "[" + fd + ",\"song\"]").contains("\"generation\":1"));
        // Opening a name that does not exist fails with NOT_FOUND rather than creating it.
        assertEquals("NOT_FOUND", new JSONObject(page.call(F, "open", "[\"gone\"]").substring(6)).getString("code"));
    }

    /** A folder in memory whose provider can be told to misbehave. */
    private static final class Mem implements SafeSwap.Folder<String> {
        /**
         * Keyed by name, and each document handle is the name itself; the TreeMap keeps names()
         * and keySet() in sorted order for the list comparison below.
         */
        final Map<String, byte[]> files = new TreeMap<>();
        /**
         * When set, supportsRename answers false.
         */
        boolean noRename;
        /**
         * When set, a rename to a .bak name answers ok with a null document and moves nothing.
         */
        boolean declinePark;
        /**
         * When set, every read returns the single byte 9 whatever was written.
         */
        boolean badReadBack;
        /**
         * When set, renaming a .tmp moves it to this name instead of the one asked for.
         */
        String renameKeeps;

        /**
         * A missing name is an ok result with a null value, not a failure.
         */
        @Override public Io<String> find(String name) { return Io.ok(files.containsKey(name) ? name : null); }

        @Override public Io<String> create(String name, String mime) {
            files.put(name, new byte[0]);
            return Io.ok(name);
        }

        /**
         * Renaming onto a name that already exists fails with Io.IO instead of overwriting it.
         */
        @Override public Io<String> rename(String doc, String newName) {
            if (declinePark && newName.endsWith(SafeSwap.BAK_SUFFIX)) return Io.ok(null);
            String to = renameKeeps != null && doc.endsWith(SafeSwap.TMP_SUFFIX) ? renameKeeps : newName;
            if (files.containsKey(to)) return Io.fail(Io.IO, to + " exists");
            files.put(to, files.remove(doc));
            return Io.ok(to);
        }

        @Override public Io<String> displayName(String doc) { return Io.ok(doc); }

        @Override public Io<Boolean> supportsRename(String doc) { return Io.ok(!noRename); }

        /**
         * Answers true only when a file was actually removed.
         */
        @Override public Io<Boolean> delete(String doc) { return Io.ok(files.remove(doc) != null); }

        @Override public Io<byte[]> read(String doc, String label) {
            return Io.ok(badReadBack ? new byte[] {9} : files.get(doc));
        }

        @Override public Io<Void> write(String doc, byte[] content, String label) {
            files.put(doc, content);
            return Io.ok(null);
        }

        @Override public Io<List<String>> names() { return Io.ok(new ArrayList<>(files.keySet())); }
    }

    /**
     * One-byte contents, so each assertion can tell which version a name holds.
     */
    private static final byte[] OLD = {1};
    private static final byte[] NEW = {2};

    @Test
    public void aStrandedBakIsPutBackButNeverOverAnExistingTarget() {
        Mem m = new Mem();
        SafeSwap<String> swap = new SafeSwap<>(m, s -> { });
        m.files.put("a.bak", OLD);
        // Locating "a" when only a.bak exists brings the backup back under "a".
        assertEquals("a", swap.locate("a").value);
        assertArrayEquals(OLD, m.files.get("a"));

        m.files.put("b.bak", OLD);
        m.files.put("c", NEW);
        m.files.put("c.bak", OLD);
        // heal restores b.bak as b, but leaves both c and c.bak because c already exists.
        swap.heal();
        assertArrayEquals(OLD, m.files.get("b"));
        assertArrayEquals(NEW, m.files.get("c"));
        assertTrue(m.files.containsKey("c.bak"));
    }

    @Test
    public void aFailedReadBackLeavesTheOldContent() {
        Mem m = new Mem();
        SafeSwap<String> swap = new SafeSwap<>(m, s -> { });
        m.files.put("a", OLD);
        m.badReadBack = true;
        // A read-back that does not match makes write fail with IO; "a" keeps OLD and no a.tmp is
        // left behind.
        assertEquals(Io.IO, swap.write("a", NEW, "x").code);
        assertArrayEquals(OLD, m.files.get("a"));
        assertFalse(m.files.containsKey("a.tmp"));
    }

    @Test
    public void aProviderThatDeclinesTheRenameOrTheParkIsWrittenInPlace() {
        Mem m = new Mem();
        SafeSwap<String> swap = new SafeSwap<>(m, s -> { });
        m.files.put("a", OLD);
        m.noRename = true;
        // With renames unsupported, write goes straight into "a", and stage hands back "a" itself
        // as the staged document.
        assertFalse(swap.write("a", NEW, "x").failed());
        assertArrayEquals(NEW, m.files.get("a"));
        assertEquals("a", swap.stage("a", "x").value.name);

        m.noRename = false;
        m.declinePark = true;
        // If the provider declines the park, the write still lands in place and leaves no .tmp or
        // .bak; committing an explicit a.tmp in that state fails with IO.
        assertFalse(swap.write("a", OLD, "x").failed());
        assertArrayEquals(OLD, m.files.get("a"));
        assertEquals(List.of("a"), new ArrayList<>(m.files.keySet()));
        m.files.put("a.tmp", NEW);
        assertEquals(Io.IO, swap.commit("a", "a.tmp").code);
    }

    @Test
    public void aCopyKeptUnderAnotherNameGivesTheOldFileItsNameBack() {
        Mem m = new Mem();
        SafeSwap<String> swap = new SafeSwap<>(m, s -> { });
        m.files.put("a", OLD);
        m.renameKeeps = "a (1)";
        // The staged copy ends up as "a (1)"; the result message names it, and "a" keeps its old
        // bytes.
        Io<Void> r = swap.write("a", NEW, "x");
        assertTrue(r.message, r.message.contains("a (1)"));
        assertArrayEquals(OLD, m.files.get("a"));
        assertArrayEquals(NEW, m.files.get("a (1)"));
    }

    @Test
    public void onlyTheNameOrItsTmpIsStaged() {
        // Only the name itself or the name plus .tmp passes; anything else, including a .bak name,
        // throws IllegalArgumentException.
        SafeSwap.checkStaged("a", "a");
        SafeSwap.checkStaged("a", "a.tmp");
        assertThrows(IllegalArgumentException.class, () -> SafeSwap.checkStaged("a", "b"));
        assertThrows(IllegalArgumentException.class, () -> SafeSwap.checkStaged("a", "a.bak"));
    }
}
