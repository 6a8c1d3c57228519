package com.velnenor.xperialink.common.wrapper;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Bluetooth adapter of both devices in one JVM, for BluetoothAdapterEx.sStubAdapter: each
 * RFCOMM service UUID listens on a TCP port of 127.0.0.1, a client socket connects to it, and the
 * server side sees the remote device as {@code clientAddress}. (The wrapper's constructor is
 * package-private, hence this package.)
 */
public class LoopbackBluetoothAdapter extends BluetoothAdapterEx {
    private final String mClientAddress;
    private final Set<String> mBondedAddresses;
    /** One TCP listener per service UUID; it outlives the server sockets listening on it. */
    private final Map<UUID, ServerSocket> mListeners = new HashMap<UUID, ServerSocket>();
    /** The most bytes one read returns, as when a message arrives in several packets. */
    public volatile int mReadLimit = Integer.MAX_VALUE;

    public LoopbackBluetoothAdapter(String clientAddress, String... bondedAddresses) {
        super(null);
        mClientAddress = clientAddress;
        mBondedAddresses = new HashSet<String>();
        Collections.addAll(mBondedAddresses, bondedAddresses);
    }

    /** Closes every listener. */
    public synchronized void shutdown() throws IOException {
        for (ServerSocket listener : mListeners.values()) {
            listener.close();
        }
        mListeners.clear();
    }

    private synchronized ServerSocket getListener(UUID uuid, boolean create) throws IOException {
        ServerSocket listener = mListeners.get(uuid);
        if (listener == null && create) {
            listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            listener.setSoTimeout(50);
            mListeners.put(uuid, listener);
        }
        return listener;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getState() {
        return 12;
    }

    @Override
    public boolean cancelDiscovery() {
        return true;
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public BluetoothDeviceEx getRemoteDevice(String address) {
        return new Device(address);
    }

    @Override
    public Set<BluetoothDeviceEx> getBondedDevices() {
        Set<BluetoothDeviceEx> bonded = new HashSet<BluetoothDeviceEx>();
        for (String address : mBondedAddresses) {
            bonded.add(new Device(address));
        }
        return bonded;
    }

    @Override
    public boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
            int profile) {
        return false;
    }

    @Override
    public BluetoothServerSocketEx listenUsingInsecureRfcommWithServiceRecord(String name,
            final UUID uuid) throws IOException {
        final ServerSocket listener = getListener(uuid, true);
        return new BluetoothServerSocketEx(null) {
            private volatile boolean mClosed = false;

            @Override
            public BluetoothSocketEx accept(int timeoutMillis) throws IOException {
                // Polls, so that close() ends a pending accept as it does on a device, while
                // connections already queued stay for the next listening socket.
                while (!mClosed) {
                    try {
                        Socket accepted = listener.accept();
                        accepted.setSoTimeout(5000);
                        return new Connection(accepted, new Device(mClientAddress));
                    } catch (SocketTimeoutException e) {
                        // poll again
                    }
                }
                throw new IOException("server socket closed");
            }

            @Override
            public void close() {
                mClosed = true;
            }
        };
    }

    /** A remote device; its RFCOMM sockets connect to this adapter's listener of the UUID. */
    private class Device extends BluetoothDeviceEx {
        private final String mAddress;

        Device(String address) {
            super(null);
            mAddress = address;
        }

        @Override
        public String getAddress() {
            return mAddress;
        }

        @Override
        public BluetoothSocketEx createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return new Connection(uuid, this);
        }

        @Override
        public BluetoothSocketEx createRfcommSocketToServiceRecord(UUID uuid) {
            return new Connection(uuid, this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Device && mAddress.equals(((Device) o).mAddress);
        }

        @Override
        public int hashCode() {
            return mAddress.hashCode();
        }

        @Override
        public String toString() {
            return mAddress;
        }
    }

    /** An RFCOMM connection carried by a loopback TCP socket. */
    private class Connection extends BluetoothSocketEx {
        private final UUID mUuid;
        private final BluetoothDeviceEx mRemote;
        private Socket mSocket;

        Connection(Socket accepted, BluetoothDeviceEx remote) {
            super(null);
            mUuid = null;
            mRemote = remote;
            mSocket = accepted;
        }

        Connection(UUID uuid, BluetoothDeviceEx remote) {
            super(null);
            mUuid = uuid;
            mRemote = remote;
        }

        @Override
        public void connect() throws IOException {
            // Waits up to 5 s for the service to listen, as a page to a remote device would.
            long deadline = System.currentTimeMillis() + 5000;
            ServerSocket listener;
            while ((listener = getListener(mUuid, false)) == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("service not found: " + mUuid);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            mSocket = new Socket("127.0.0.1", listener.getLocalPort());
            mSocket.setSoTimeout(5000);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FilterInputStream(mSocket.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, mReadLimit));
                }
            };
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return mSocket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            if (mSocket != null) {
                mSocket.close();
            }
        }

        @Override
        public BluetoothDeviceEx getRemoteDevice() {
            return mRemote;
        }
    }
}
