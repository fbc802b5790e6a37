// Stand-in for Google Play services' Block Store, which can't be had here: bytes kept by key for
// the life of the process, answered through real Tasks. Only the members TrialWitness calls.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public final class Blockstore {
    private Blockstore() {}

    public static BlockstoreClient getClient(Context context) { return BlockstoreClient.ONE; }
}
