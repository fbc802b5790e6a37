package com.milavan.silicium;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stores and reads the time the trial started, in Block Store. Every Block Store call is bounded
 *  by a timeout, and on any failure it gives up quietly. */
final class TrialWitness {

    private static final String TAG = "SiliciumTrial";

    /** The Block Store key the trial-start stamp lives under. */
    private static final String KEY = "com.milavan.silicium.trialStart";

    /** Longest a single Block Store call may take before this one gives up on it. */
    private static final long CALL_TIMEOUT_MS = 8_000;

    private TrialWitness() {
    }

    /** The stamp stored in the witness (empty when none is stored), or null when it can't be read. */
    static String read(Context ctx) {
        RetrieveBytesResponse response = await(
                Blockstore.getClient(ctx).retrieveBytes(new RetrieveBytesRequest.Builder()
                        .setKeys(Collections.singletonList(KEY))
                        .build()),
                "Block Store unavailable");
        // Null marks a failed read, kept apart from the empty string meaning nothing is stored.
        if (response == null) {
            return null;
        }
        Map<String, RetrieveBytesResponse.BlockstoreData> data = response.getBlockstoreDataMap();
        RetrieveBytesResponse.BlockstoreData entry = data.get(KEY);
        if (entry == null || entry.getBytes() == null) {
            return "";                              // no stamp stored yet
        }
        // Decodes with UTF-8, the same charset write() encodes with.
        return new String(entry.getBytes(), StandardCharsets.UTF_8);
    }

    /** Stores the stamp in Block Store, backed up to the cloud only when end-to-end encryption is
     *  available, else kept locally. Gives up quietly when the call fails. */
    static void write(Context ctx, String stamp) {
        BlockstoreClient client = Blockstore.getClient(ctx);
        // await() yields null on failure or timeout, which counts as false here, so the stamp then
        // stays local.
        boolean e2ee = Boolean.TRUE.equals(await(client.isEndToEndEncryptionAvailable(),
                "E2EE status unknown, storing locally"));
        // A flag set again by await() survives to here, so an interrupted E2EE check never goes on
        // into a second blocking call.
        if (Thread.currentThread().isInterrupted()) {
            return;                                  // interrupted — don't start the write
        }
        Integer stored = await(client.storeBytes(new StoreBytesData.Builder()
                        .setKey(KEY)
                        .setBytes(stamp.getBytes(StandardCharsets.UTF_8))
                        .setShouldBackupToCloud(e2ee)
                        .build()),
                "could not store the trial stamp");
        if (stored != null) {
            Log.i(TAG, "stored the trial stamp (cloud backup " + e2ee + ")");
        }
    }

    /** Waits for a Block Store task, but no longer than {@link #CALL_TIMEOUT_MS} — returning null when
     *  it fails, times out, or the wait is interrupted. */
    private static <T> T await(Task<T> task, String what) {
        try {
            // Tasks.await blocks the calling thread and throws IllegalStateException on the main
            // thread, so callers must run off it.
            return Tasks.await(task, CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | TimeoutException e) {
            Log.i(TAG, what + ": " + e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers to see; write() depends on this to skip its second call.
            Thread.currentThread().interrupt();
            Log.i(TAG, what + ": interrupted");
        }
        return null;
    }
}
