// Stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: hands out the descriptor's
// number and keeps the descriptor object alive, so nothing closes the number behind its new owner.
package com.milavan.silicium;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();

    @RealObject
    private ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.add(self);
        }
        return self.getFd();
    }
}
