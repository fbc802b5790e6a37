/*
 * Runs AudioEnginePlugin actions through the bridge with a Page and its host. It covers page
 * supersession, persisting on pause, the sample clock and output choice, pad triggers and holds,
 * audio focus, note recording, edit generations, saves and recovery pins, licence and incident
 * reports, and answer order on the loads lane. One case drives StoreChangeGate directly, without a
 * page. Listener actions start with host.exec, whose callback id is then matched by reply and
 * next.
 */
package com.milavan.silicium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** AudioEnginePlugin's part-1 jobs, through the bridge as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private static final String E = "AudioEnginePlugin";

    /**
     * Takes the last space-separated token as a double and truncates it, so "OK 1234.0" gives
     * 1234.
     */
    private static long number(String reply) {
        return (long) Double.parseDouble(reply.substring(reply.lastIndexOf(' ') + 1));
    }

    @Test
    public void aReloadSupersedesTheOldPageUntilItComesBack() throws Exception {
        Page page = new Page();
        assertEquals("OK 192", page.call(E, "init", "[]"));
        // After a reload the same page still works. Once the host reports page 1, every action,
        // init and sampleRate alike, answers superseded until the activity starts and resumes
        // again.
        page.host.line("!reload");
        assertEquals("OK 192", page.call(E, "init", "[]"));
        page.host.line("!page 1");
        assertEquals("ERROR superseded", page.call(E, "init", "[]"));
        assertEquals("ERROR superseded", page.call(E, "sampleRate", "[]"));
        page.host.line("!start");
        page.host.line("!resume");
        assertEquals("OK 192", page.call(E, "init", "[]"));
        page.host.line("!page 2");
        assertEquals("ERROR superseded", page.call(E, "init", "[]"));
    }

    @Test
    public void pausingPersistsUnlessPersistingIsPaused() throws Exception {
        Page page = new Page();
        page.call(E, "loadProject", "[\"{}\"]");
        page.host.line("!pause");
        // The seventh getStats entry reads 1 after the first pause.
        assertEquals(1, new JSONArray(page.call(E, "getStats", "[]").substring(3)).getInt(6));
        page.host.line("!resume");
        page.call(E, "setPersistPaused", "[1]");
        page.host.line("!pause");
        // With persisting paused, a second pause leaves that entry at 1 instead of raising it.
        assertEquals(1, new JSONArray(page.call(E, "getStats", "[]").substring(3)).getInt(6));
    }

    @Test
    public void theSampleClockRunsWithTheStreamAndRestartsAreTold() throws Exception {
        Page page = new Page();
        page.call(E, "init", "[]");
        long a = number(page.call(E, "currentSample", "[]"));
        // run(50) must move currentSample forward; with the stream paused, the value stays put
        // over the same time.
        page.host.run(50);
        long b = number(page.call(E, "currentSample", "[]"));
        assertTrue(a + " then " + b, b > a);
        page.call(E, "setStreamPaused", "[1]");
        long c = number(page.call(E, "currentSample", "[]"));
        page.host.run(50);
        assertEquals(c, number(page.call(E, "currentSample", "[]")));

        String devices = page.host.exec(E, "setDeviceChangeListener", "[]");
        page.call(E, "reopenStream", "[]");
        // Reopening the stream tells the device-change listener with a streamRestart message.
        assertTrue(page.reply(devices).contains("streamRestart"));
        JSONObject out = new JSONArray(page.call(E, "audioOutputs", "[]").substring(3)).getJSONObject(0);
        // Choosing the first listed output by its key marks it selected in the next listing.
        page.call(E, "setAudioOutputKey", "[\"" + out.getString("key") + "\"]");
        assertTrue(new JSONArray(page.call(E, "audioOutputs", "[]").substring(3)).getJSONObject(0).getBoolean("selected"));
    }

    @Test
    public void aPadSoundsFromItsTriggerToItsNoteOffUnlessHeld() throws Exception {
        Page page = new Page();
        page.call(E, "init", "[]");
        page.call(E, "setNoteVelocity", "[0.5]");
        page.call(E, "trigger", "[0,\"A1\",0,0,0.8,60]");
        // The peak reads 0.4, matching note velocity 0.5 times trigger velocity 0.8; noteOff then
        // brings the master to 0.0.
        assertEquals("OK 0.4", page.call(E, "padPeak", "[\"A1\"]"));
        page.call(E, "noteOff", "[0,\"A1\",0,60]");
        assertEquals("OK 0.0", page.call(E, "masterPeak", "[]"));

        page.call(E, "setKbHold", "[1]");
        page.call(E, "trigger", "[0,\"B2\",0,0,1,62,true,60,\"s1\",3]");
        // With keyboard hold on, noteOff leaves B2 at 1.0 until releaseKbLatched.
        page.call(E, "noteOff", "[0,\"B2\",0,62]");
        assertEquals("OK 1.0", page.call(E, "padPeak", "[\"B2\"]"));
        page.call(E, "releaseKbLatched", "[]");
        assertEquals("OK 0.0", page.call(E, "padPeak", "[\"B2\"]"));
    }

    @Test
    public void triggerDefaultsItsFourOptionalArguments() throws Exception {
        Page page = new Page();
        // Six arguments give portamento false, portaFrom -1, an empty audSlot and audStep -1.
        // Eight arguments set portamento and portaFrom and leave the other two at those defaults.
        page.call(E, "trigger", "[0,\"A1\",0,0,1,60]");
        page.call(E, "trigger", "[0,\"B1\",0,0,1,60,true,59]");
        JSONObject params = Page.json(page.call(E, "snapshot", "[\"all\"]")).getJSONObject("params");
        assertEquals("{\"note\":60,\"portamento\":false,\"portaFrom\":-1,\"audSlot\":\"\",\"audStep\":-1}",
                params.getJSONObject("0:A1:lastTrigger").toString());
        assertEquals("{\"note\":60,\"portamento\":true,\"portaFrom\":59,\"audSlot\":\"\",\"audStep\":-1}",
                params.getJSONObject("0:B1:lastTrigger").toString());
    }

    @Test
    public void playingHoldsAudioFocusUntilTheTransportStops() throws Exception {
        Page page = new Page();
        page.call(E, "transportPlay", "[0,true]");
        page.host.run(100);
        // focusHeld is read by reflection after run(100) in each state.
        assertEquals(true, Host.staticField(AudioEnginePlugin.class, "focusHeld"));
        page.call(E, "transportStop", "[]");
        page.host.run(100);
        assertEquals(false, Host.staticField(AudioEnginePlugin.class, "focusHeld"));
    }

    @Test
    public void recordedNotesGoIntoTheStoreAndTheListenerHears() throws Exception {
        Page page = new Page();
        String store = page.host.exec(E, "setStoreChangeListener", "[]");
        page.call(E, "recordNoteOn", "[\"A1\",60,0.9]");
        page.call(E, "recordNoteOff", "[\"A1\",60]");
        // testRecordNoteAt adds a second note, so the drain returns 2, the listener hears
        // generation 1 once, and a second drain finds nothing.
        page.call(E, "testRecordNoteAt", "[\"A1\",64,0,1,100]");
        assertEquals("OK 2", page.call(E, "drainRecordedEdits", "[]"));
        assertEquals("OK keep 1", page.reply(store));
        assertEquals("OK 0", page.call(E, "drainRecordedEdits", "[]"));
    }

    @Test
    public void recordNoteOnTakesItsLatenessAsOptional() throws Exception {
        Page page = new Page();
        page.call(E, "init", "[]");
        page.call(E, "recordNoteOn", "[\"A1\",60,0.9]");
        // The fourth argument makes this note start at least 47000 earlier than the one recorded
        // without it.
        page.call(E, "recordNoteOn", "[\"A1\",61,0.9,1000]");
        page.call(E, "recordEndAll", "[]");
        page.call(E, "drainRecordedEdits", "[]");
        JSONArray notes = Page.json(page.call(E, "content", "[\"A1\",\"p\"]")).getJSONArray("notes");
        long onTime = notes.getJSONObject(0).getLong("start");
        long late = notes.getJSONObject(1).getLong("start");
        assertTrue(onTime + " vs " + late, onTime - late >= 47000);
    }

    @Test
    public void editsUndoAndRedoMoveTheGenerationAndTheListenerHearsEachOnce() throws Exception {
        Page page = new Page();
        String store = page.host.exec(E, "setStoreChangeListener", "[]");
        page.call(E, "loadProject", "[\"{}\"]");
        assertEquals("OK 2", page.call(E, "applyEdit", "[\"{\\\"op\\\":1}\"]"));
        assertEquals("OK 1", page.call(E, "undo", "[]"));
        assertEquals("OK 1", page.call(E, "undo", "[]"));
        assertEquals("OK 0", page.call(E, "undo", "[]"));
        assertEquals("OK 1", page.call(E, "redo", "[]"));
        page.host.line("!resume");
        List<String> heard = new ArrayList<>();
        // Read after resume, the listener's messages come one per change, generations 1 to 5 with
        // no repeats; changedViews from 3 then reports undo and redo.
        for (int i = 0; i < 5; i++) heard.add(page.next(store, i));
        assertEquals(List.of("OK keep 1", "OK keep 2", "OK keep 3", "OK keep 4", "OK keep 5"), heard);
        JSONObject changed = Page.json(page.call(E, "changedViews", "[\"3\",\"\"]"));
        assertEquals("[\"undo\",\"redo\"]", changed.getJSONArray("views").toString());
    }

    @Test
    public void storeChangeGatePassesEachGenerationOnce() {
        StoreChangeGate gate = new StoreChangeGate();
        List<Long> sent = new ArrayList<>();
        long[] gen = {0};
        // Traced: 0 passes, 0 again is held back, 2 passes, 1 passes though lower, and after reset
        // 1 is held back, giving 0, 2, 1.
        gate.fire(() -> gen[0], sent::add);
        gate.fire(() -> gen[0], sent::add);
        gen[0] = 2;
        gate.fire(() -> gen[0], sent::add);
        gen[0] = 1;
        gate.fire(() -> gen[0], sent::add);
        gate.reset();
        gate.fire(() -> gen[0], sent::add);
        assertEquals(List.of(0L, 2L, 1L), sent);
    }

    @Test
    public void savesPersistVerifyAndLoadBack() throws Exception {
        Page page = new Page();
        // Saving with nothing loaded fails, and consumeSaveFailure gives that message once, then
        // empty.
        assertTrue(Page.json(page.call(E, "persistSave", "[false]")).has("error"));
        assertTrue(page.call(E, "consumeSaveFailure", "[]").contains("nothing to save"));
        assertEquals("OK ", page.call(E, "consumeSaveFailure", "[]"));

        page.call(E, "loadProject", "[\"{\\\"song\\\":1}\"]");
        page.call(E, "applyEdit", "[\"{}\"]");
        assertEquals("OK true", page.call(E, "unsavedChanges", "[]"));
        // projectSaveCommitted clears the unsaved flag that the edit set.
        page.call(E, "projectSaveCommitted", "[]");
        assertEquals("OK false", page.call(E, "unsavedChanges", "[]"));
        assertTrue(Page.json(page.call(E, "persistSave", "[true]")).getBoolean("ok"));
        assertTrue(Page.json(page.call(E, "persistVerify", "[]")).getBoolean("ok"));
        page.call(E, "applyEdit", "[\"{}\"]");
        // An edit after the save makes verify fail until persistLoad brings the saved state back.
        assertFalse(Page.json(page.call(E, "persistVerify", "[]")).getBoolean("ok"));
        assertTrue(Page.json(page.call(E, "persistLoad", "[]")).getBoolean("ok"));
        assertTrue(Page.json(page.call(E, "persistVerify", "[]")).getBoolean("ok"));
        page.call(E, "persistSave", "[true]");
        // A further save leaves at least one recovery pin.
        assertTrue(new JSONArray(page.call(E, "recoveryPins", "[]").substring(3)).length() > 0);
    }

    @Test
    public void theRestoreNoticeIsTakenOnce() throws Exception {
        Page page = new Page();
        assertEquals("OK {\"restored\":false}", page.call(E, "takeRestoreNotice", "[]"));
        page.host.line("!restored 42");
        // The notice set by the host is taken once, with its madeAt, and then reads as not
        // restored.
        assertEquals("OK {\"restored\":true,\"madeAt\":42}", page.call(E, "takeRestoreNotice", "[]"));
        assertEquals("OK {\"restored\":false}", page.call(E, "takeRestoreNotice", "[]"));
    }

    @Test
    public void noLicenceOverrideUnlocks() throws Exception {
        Page page = new Page();
        String listener = page.host.exec(E, "setLicenceListener", "[]");
        assertFalse(Page.json(page.reply(listener).substring(5)).getBoolean("unlocked"));
        JSONObject st = Page.json(page.call(E, "setLicenceOverride", "[\"{\\\"unlocked\\\":true}\"]"));
        // The state returned by the override stays locked, though the listener's next message
        // carries the override text with unlocked true inside it.
        assertFalse(st.getBoolean("unlocked"));
        assertTrue(page.next(listener, 1).contains("\\\"unlocked\\\":true"));
    }

    @Test
    public void incidentsAreOfferedUntilDismissedAndReportsAreShared() throws Exception {
        Page page = new Page();
        assertEquals("OK null", page.call(E, "lastExitReason", "[]"));
        page.call(E, "crashReportJs", "[\"bad\",\"\",\"stack\"]");
        page.host.line("!crash boom");
        JSONObject first = Page.json(page.call(E, "pendingIncident", "[]"));
        assertEquals("bad", first.getString("message"));
        // Dismissing the JS incident by its id brings the host's crash forward.
        page.call(E, "incidentDismiss", "[" + first.getInt("id") + "]");
        assertTrue(page.call(E, "pendingIncident", "[]").contains("boom"));

        page.call(E, "loadProject", "[\"{}\"]");
        // With a project loaded, shareReport returns 1 and starts a chooser wrapping
        // ACTION_SEND_MULTIPLE with two streams.
        assertEquals("OK 1", page.call(E, "shareReport", "[\"share\",\"r\",true]"));
        Intent chooser = shadowOf(page.host.page.activity.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void aTrimReachesTheEngineAndItsBeatRunsOut() throws Exception {
        Page page = new Page();
        String store = page.host.exec(E, "setStoreChangeListener", "[]");
        page.host.line("!trim 15");
        // The trim is heard at once as generation 1. After run(1600) the third message is
        // generation 3, and after 600 more the generation is still 3.
        assertEquals("OK keep 1", page.reply(store));
        page.host.run(1600);
        assertEquals("OK keep 3", page.next(store, 2));
        page.host.run(600);
        assertEquals("OK 3", page.call(E, "generation", "[]"));
    }

    @Test
    public void failuresOnTheLoadsLaneAnswerErrorsInOrder() throws Exception {
        Page page = new Page();
        // Both calls are queued before either reply is read: the failing pin import answers first,
        // then randomize, in the order they were sent.
        String failed = page.host.exec(E, "recoveryPinImport", "[\"none\"]");
        String randomized = page.host.exec(E, "randomize", "[\"all\"]");
        assertEquals("ERROR no pin none", page.reply(failed));
        assertEquals("OK {\"generation\":1}", page.reply(randomized));
    }
}
