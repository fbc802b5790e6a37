// Stand-in for Block Store's client (see Blockstore): one store of bytes by key per process.
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockstoreClient {
    static final BlockstoreClient ONE = new BlockstoreClient();

    /** What is stored, by key; a reinstall finds what an earlier install left here. */
    public static final Map<String, byte[]> STORED = new ConcurrentHashMap<>();

    private BlockstoreClient() {}

    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> out = new HashMap<>();
        for (String key : request.keys) {
            byte[] bytes = STORED.get(key);
            if (bytes != null) out.put(key, new RetrieveBytesResponse.BlockstoreData(bytes.clone()));
        }
        return Tasks.forResult(new RetrieveBytesResponse(out));
    }

    /** No end-to-end encrypted backup here: the bytes stay on this device. */
    public Task<Boolean> isEndToEndEncryptionAvailable() { return Tasks.forResult(false); }

    public Task<Integer> storeBytes(StoreBytesData data) {
        STORED.put(data.key, data.bytes.clone());
        return Tasks.forResult(data.bytes.length);
    }
}
