/*
 * Exercises the audio engine plugin's file, sample, preview, offline-render and capture actions
 * through the bridge. Most tests pair it with the folder plugin, which supplies file descriptors
 * from a picked temporary directory through open and stage. Successful replies start with the
 * three-character "OK " prefix. floats reads base64 payloads as little-endian 32-bit floats, and
 * wav builds a small test input. The engine writes into descriptors returned by stage, then commit
 * moves the result into place so the test can read the file from disk.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

/** AudioEnginePlugin's part-2 jobs: files through descriptors, samples, previews, offline render. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private static final String E = "AudioEnginePlugin";
    private static final String F = "ProjectFolderPlugin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by picked() or directly at the start of each test; open uses whichever page is current.
     */
    private Page page;

    /**
     * Same pick sequence as the folder tests, but without asserting the reply.
     */
    private Page picked() throws Exception {
        page = new Page();
        String pick = page.host.exec(F, "pick", "[]");
        page.host.line("!pick " + tmp.getRoot());
        page.reply(pick);
        return page;
    }

    /**
     * Strips "OK ", decodes base64, then reads 4 bytes per float; the integer division drops any
     * trailing bytes short of a whole float.
     */
    private static float[] floats(String reply) {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(reply.substring(3))).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[b.remaining() / 4];
        for (int i = 0; i < out.length; i++) out[i] = b.getFloat();
        return out;
    }

    /** A 16-bit mono WAV of silence, then full scale from the half on. */
    private static byte[] wav(int frames) {
        // 44 header bytes plus 2 bytes per frame; wav(800) is 1644 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Header sizes: the RIFF size is 36 plus the data size, fmt is 16 bytes, format 1 with 1
        // channel at 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, and a data size
        // of frames × 2.
        b.putInt(0x46464952).putInt(36 + frames * 2).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(frames * 2);
        // For 800 frames, frames 0 to 399 are 0 and 400 onward are 32767; at 8000 Hz the step sits
        // at 400 / 8000 = 0.05 s, which sampleOnsets reports.
        for (int i = 0; i < frames; i++) b.putShort(i < frames / 2 ? 0 : Short.MAX_VALUE);
        return b.array();
    }

    /**
     * Puts the bytes on disk under the root, then gets a descriptor for the file through the
     * folder plugin.
     */
    private int open(String name, byte[] content) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), content);
        return Integer.parseInt(page.call(F, "open", "[\"" + name + "\"]").substring(3));
    }

    @Test
    public void projectsSaveToAndLoadFromDescriptorsAndInline() throws Exception {
        picked();
        // exec leaves this listener's reply pending, and next reads its later messages.
        String store = page.host.exec(E, "setStoreChangeListener", "[]");
        page.call(E, "loadProject", "[\"{}\"]");
        JSONObject staged = Page.json(page.call(F, "stage", "[\"p\",\"application/json\"]"));
        JSONObject saved = Page.json(page.call(E, "fileSave", "[\"project\",\"\"," + staged.getInt("fd") + "]"));
        // The byte count fileSave wrote through the descriptor must equal what fileExportSize
        // predicts for the same project.
        assertEquals(saved.getInt("bytes"), Page.json(page.call(E, "fileExportSize", "[\"project\",\"\"]")).getInt("bytes"));
        // Staging under the target's own name is allowed, so commit gets "p" twice.
        page.call(F, "commit", "[\"p\",\"p\"]");
        int fd = Integer.parseInt(page.call(F, "open", "[\"p\"]").substring(3));
        // A load from the descriptor moves the generation to 2, one past the earlier loadProject.
        assertTrue(page.call(E, "fileImport", "[\"p\",\"\"," + fd + ",\"\",true]").contains("\"generation\":2"));
        String inline = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(tmp.getRoot(), "p").toPath()));
        // A descriptor of -1 makes fileImport use the inline base64 instead, here into track "t".
        assertTrue(page.call(E, "fileImport", "[\"p\",\"t\",-1,\"" + inline + "\",false]").contains("\"track\":\"t\""));
        assertEquals("OK keep 3", page.next(store, 2));
    }

    @Test
    public void aDescriptorIsClosedWhenTheOtherArgumentsFail() throws Exception {
        picked();
        int fd = open("x", new byte[] {1, 2, 3});
        // /proc/self/fd/<n> exists only while this process holds the descriptor open.
        assertTrue(new File("/proc/self/fd/" + fd).exists());
        // fileImport gets four arguments instead of five and fails with a JSON error, yet the
        // descriptor it was given is closed.
        assertTrue(page.call(E, "fileImport", "[\"x\",\"\"," + fd + ",\"\"]").startsWith("JSON_EXCEPTION"));
        assertFalse(new File("/proc/self/fd/" + fd).exists());
    }

    @Test
    public void inlineBytesAreReadOnlyWithoutADescriptor() throws Exception {
        picked();
        // With fd -1 the 5 inline bytes are used; the reply embeds JSON as a string, hence the
        // escaped quotes.
        assertTrue(page.call(E, "previewVoice", "[\"k\",-1,\"aGVsbG8=\"]").contains("\\\"bytes\\\":5"));
        int fd = open("v", new byte[] {1, 2, 3});
        // With a real descriptor the file's 3 bytes are read and the inline bytes are ignored.
        assertTrue(page.call(E, "previewVoice", "[\"k\"," + fd + ",\"aGVsbG8=\"]").contains("\\\"bytes\\\":3"));
        assertEquals("OK OK", page.call(E, "endPreview", "[true]"));
        // The generation stays at 1 after both endPreview calls.
        assertEquals("OK 1", page.call(E, "generation", "[]"));
        page.call(E, "previewVoiceIntoNewTrack", "[\"t\",\"k\",-1,\"aGk=\"]");
        page.call(E, "endPreview", "[false]");
        assertEquals("OK 1", page.call(E, "generation", "[]"));
    }

    @Test
    public void importedSamplesAreStoredListedAndMeasured() throws Exception {
        picked();
        page.call(E, "configure", "[0,0,2,8000]");
        int fd = open("s.wav", wav(800));
        JSONObject imported = Page.json(page.call(E, "importSample", "[" + fd + ",\"s.wav\",\"t\",0]"));
        String id = imported.getString("id");
        assertTrue(page.call(E, "samplesStatus", "[]").contains(id));
        assertEquals(1, Page.json(page.call(E, "sampleStoreStats", "[]")).getInt("count"));
        // Two peak values over the 800 frames: 0 for the silent half, and 32767 / 32768 for the
        // full-scale half.
        float[] peaks = floats(page.call(E, "samplePeaks", "[\"" + id + "\",0,0,1,2]"));
        assertArrayEquals(new float[] {0f, 32767 / 32768f}, peaks, 1e-6f);
        assertEquals("OK [0.05]", page.call(E, "sampleOnsets", "[\"" + id + "\",0]"));
        assertEquals("OK 1", page.call(E, "sampleAuditionStart", "[\"" + id + "\",0]"));
        // An unknown sample id answers 0 instead of an error.
        assertEquals("OK 0", page.call(E, "sampleAuditionStart", "[\"none\",0]"));

        String listener = page.host.exec(E, "setSamplePreviewListener", "[]");
        int again = open("s2.wav", wav(100));
        page.call(E, "samplePreviewStart", "[" + again + ",\"s2.wav\",\"t\",0]");
        // The preview reports through the listener, and its 100 frames match wav(100).
        assertTrue(page.reply(listener).contains("\"frames\":100"));
    }

    @Test
    public void envelopesAndPreviewsArePackedAsLittleEndianFloats() throws Exception {
        page = new Page();
        float[] shape = floats(page.call(E, "adsrShape", "[1,1,0.5,1,1]"));
        // 64 points that start at 0, pass near 0.5 in the middle, and end at 0.
        assertEquals(64, shape.length);
        assertEquals(0f, shape[0], 0);
        assertEquals(0.5f, shape[32], 0.05f);
        assertEquals(0f, shape[63], 1e-6f);
        // previewRender at 8000 returns 800 floats.
        assertEquals(800, floats(page.call(E, "previewRender", "[8000,\"A1\",0,1]")).length);
    }

    @Test
    public void offlineRendersWriteWavsOfTheSongsLength() throws Exception {
        picked();
        page.call(E, "testRecordNoteAt", "[\"A1\",60,0,1,96000]");
        page.call(E, "drainRecordedEdits", "[]");
        page.call(E, "offlineInit", "[8000]");
        page.call(E, "offlineLoadProjectFromStore", "[]");
        // 16000 frames is two seconds at the 8000 Hz set by offlineInit.
        assertEquals("OK 16000", page.call(E, "offlineSongLengthFrames", "[]"));
        // Replies are "path|code"; mode 0 answers code 0 and a file of 44 + 16000 × 2 = 32044
        // bytes.
        String[] done = page.call(E, "offlineRenderToWav", "[0]").substring(3).split("\\|");
        assertEquals("0", done[1]);
        assertEquals(44 + 32000, new File(done[0]).length());
        String[] full = page.call(E, "offlineRenderToWav", "[1]").substring(3).split("\\|");
        // Mode 1 answers -28 and leaves no file at the returned path.
        assertEquals("-28", full[1]);
        assertFalse(new File(full[0]).exists());

        JSONObject staged = Page.json(page.call(F, "stage", "[\"b.wav\",\"audio/wav\"]"));
        // A total of 1000 frames; the first 600-frame span answers 0, and the second, which
        // reaches the end, answers 1.
        assertEquals("OK 0", page.call(E, "offlineInitFd", "[" + staged.getInt("fd") + ",1000,8000,16]"));
        assertEquals("OK 0", page.call(E, "offlineRenderSpanToFd", "[600]"));
        assertEquals("OK 1", page.call(E, "offlineRenderSpanToFd", "[600]"));
        assertEquals("OK 0", page.call(E, "offlineCloseFd", "[]"));
        page.call(F, "commit", "[\"b.wav\",\"b.wav\"]");
        // The file holds exactly 1000 frames, or 2000 data bytes; offset 40 is the data size and
        // offset 4 is 36 plus that.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(tmp.getRoot(), "b.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2000, wav.capacity());
        assertEquals(2000, wav.getInt(40));
        assertEquals(36 + 2000, wav.getInt(4));

        JSONObject mid = Page.json(page.call(F, "stage", "[\"s.mid\",\"audio/midi\"]"));
        // The exported file starts with the MThd chunk id.
        assertEquals("OK 0", page.call(E, "exportMidiToFd", "[" + mid.getInt("fd") + "]"));
        assertEquals("MThd", new String(Files.readAllBytes(new File(tmp.getRoot(), "s.mid").toPath()), 0, 4));
    }

    @Test
    public void capturesAnswerThePathAndWhatWasWritten() throws Exception {
        page = new Page();
        page.call(E, "init", "[]");
        page.call(E, "startOutputCapture", "[5]");
        // Lets the host run while the capture records.
        page.host.run(50);
        String[] got = page.call(E, "stopOutputCapture", "[]").substring(3).split("\\|");
        assertTrue(got[0].endsWith("/legato_capture.wav"));
        // Replies are "path|frames"; the file size is 44 header bytes plus 2 bytes per frame.
        assertEquals(44 + 2 * Long.parseLong(got[1]), new File(got[0]).length());
        String[] cov = page.call(E, "dumpCoverage", "[\"c.txt\"]").substring(3).split("\\|");
        assertEquals("0", cov[1]);
        assertTrue(new File(cov[0]).isFile());
    }
}
