// Stand-in for the descriptor handover of ParcelFileDescriptor that Robolectric lacks: detachFd
// hands out the descriptor's number and keeps the object alive, so nothing closes the number behind
// its new owner; adoptFd gives an object whose close closes the adopted number.
package com.milavan.silicium;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();
    private static final Map<ParcelFileDescriptor, Integer> ADOPTED = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor self;

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.add(self);
        }
        return self.getFd();
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) throws IOException {
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
        ADOPTED.put(pfd, fd);
        return pfd;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        Integer fd = ADOPTED.remove(self);
        if (fd == null) return;
        new FileInputStream(ShadowAudioEngine.descriptor(fd)).close();
    }
}
