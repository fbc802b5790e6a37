// Stand-in for Android's MIDI service, which Robolectric lacks: a list of virtual devices the host
// adds and removes, told to the registered listeners, and opens answered with a plain device server,
// so the real MidiManager and the app's MIDI code run. A Bluetooth open adds the peripheral as a
// device until it is closed.
package com.milavan.silicium;

import android.bluetooth.BluetoothDevice;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps devices and listeners in copy-on-write lists, so listeners can be told of a change while
 * the lists change; ids come from a counter that only add raises, under the object's lock, and a
 * Bluetooth open maps its device token so closeDevice removes the device it added.
 */
public final class MidiService extends IMidiManager.Stub {

    private final List<MidiDeviceInfo> devices = new CopyOnWriteArrayList<>();
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    /** Bluetooth links by the device token handed out when they opened. */
    private final Map<IBinder, MidiDeviceInfo> links = new ConcurrentHashMap<>();
    private int nextId = 1;

    /** Adds a virtual device; answers its id. */
    synchronized int add(String name, int inputs, int outputs, int type) {
        Bundle p = new Bundle();
        p.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        p.putString(MidiDeviceInfo.PROPERTY_PRODUCT, name);
        p.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "host");
        MidiDeviceInfo info = new MidiDeviceInfo(type, nextId++, inputs, outputs, new String[inputs],
                new String[outputs], p, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        devices.add(info);
        for (IMidiDeviceListener l : listeners) {
            try {
                l.onDeviceAdded(info);
            } catch (RemoteException ignored) {
                // a listener that is gone
            }
        }
        return info.getId();
    }

    synchronized boolean remove(int id) {
        for (MidiDeviceInfo info : devices) {
            if (info.getId() != id) continue;
            devices.remove(info);
            for (IMidiDeviceListener l : listeners) {
                try {
                    l.onDeviceRemoved(info);
                } catch (RemoteException ignored) {
                    // a listener that is gone
                }
            }
            return true;
        }
        return false;
    }

    private static IMidiDeviceServer server(MidiDeviceInfo info) {
        return new IMidiDeviceServer.Stub() {
            // Android answers a port open with a file descriptor for the data; this server answers
            // null for each port, so no MIDI bytes flow.
            @Override public FileDescriptor openInputPort(IBinder token, int port) { return null; }
            @Override public FileDescriptor openOutputPort(IBinder token, int port) { return null; }
            @Override public void closePort(IBinder token) { }
            @Override public void closeDevice() { }
            @Override public int connectPorts(IBinder token, FileDescriptor fd, int port) { return 0; }
            @Override public MidiDeviceInfo getDeviceInfo() { return info; }
            @Override public void setDeviceInfo(MidiDeviceInfo i) { }
        };
    }

    @Override
    public MidiDeviceInfo[] getDevices() { return devices.toArray(new MidiDeviceInfo[0]); }

    /** Every device here is a byte-stream device. */
    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override
    public void registerListener(IBinder token, IMidiDeviceListener listener) { listeners.add(listener); }

    @Override
    public void unregisterListener(IBinder token, IMidiDeviceListener listener) { listeners.remove(listener); }

    @Override
    public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        callback.onDeviceOpened(devices.contains(info) ? server(info) : null, new Binder());
    }

    @Override
    public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback) throws RemoteException {
        String name = device.getName() != null ? device.getName() : device.getAddress();
        int id = add(name, 1, 1, MidiDeviceInfo.TYPE_BLUETOOTH);
        MidiDeviceInfo info = devices.get(devices.size() - 1);
        IBinder link = new Binder();
        links.put(link, info);
        callback.onDeviceOpened(server(info), link);
    }

    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        MidiDeviceInfo link = links.remove(deviceToken);
        if (link != null) remove(link.getId());
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int inputs, int outputs, String[] inNames,
            String[] outNames, Bundle properties, int type, int protocol) {
        // Android registers the server and answers its device info; this stub registers nothing
        // and answers null.
        return null;
    }

    @Override
    public void unregisterDeviceServer(IMidiDeviceServer server) { }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) { return null; }

    @Override
    public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) { return new MidiDeviceStatus(info); }

    @Override
    public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) { }

    @Override
    public void updateTotalBytes(IMidiDeviceServer server, int in, int out) { }

    /** What is listed, for the host's state. */
    List<String> describe() {
        List<String> out = new ArrayList<>();
        for (MidiDeviceInfo d : devices) out.add(d.getId() + " " + d.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME));
        return out;
    }
}
