/*
 * Stand-in for the CH34x adapter hardware, for tests and the example under Robolectric: an adapter
 * whose TX is wired to its RX. Bytes written by a bulk OUT transfer come back to the bulk IN request.
 * Its two shadows take the place of Android's UsbDeviceConnection and UsbRequest; they are listed
 * in src/test/resources/robolectric.properties.
 */
package cn.zenmerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoopbackAdapter {
    private static final int PACKET_SIZE = 32;
    private static final Map<String, LoopbackAdapter> PLUGGED = new ConcurrentHashMap<>();

    private final String deviceName;
    private final int vendorId, productId;
    public final UsbDevice device;
    /** Each control request as {request, value, index}, in the order it arrived. */
    public final List<int[]> controlRequests = new ArrayList<>();
    /** The length of each bulk OUT transfer, in the order it arrived. */
    public final List<Integer> bulkTransfers = new ArrayList<>();
    private final ArrayDeque<Byte> loop = new ArrayDeque<>();
    /** Set once a driver has released (closed) its read request. */
    public volatile boolean requestReleased;
    private boolean unplugged;

    private LoopbackAdapter(String deviceName, int vendorId, int productId) {
        this.deviceName = deviceName;
        this.vendorId = vendorId;
        this.productId = productId;
        device = buildDevice();
    }

    /** Adds the adapter to the UsbManager and broadcasts ACTION_USB_DEVICE_ATTACHED, as Android does. */
    public static LoopbackAdapter plugIn(String deviceName, int vendorId, int productId, boolean permitted) {
        LoopbackAdapter adapter = new LoopbackAdapter(deviceName, vendorId, productId);
        PLUGGED.put(deviceName, adapter);
        shadowOf(usbManager()).addOrUpdateUsbDevice(adapter.device, permitted);
        adapter.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return adapter;
    }

    /**
     * Drops the adapter from the UsbManager, fails its transfers, ends its waiting request and
     * broadcasts ACTION_USB_DEVICE_DETACHED with a separate but equal UsbDevice, as Android does.
     */
    public void unplug() {
        shadowOf(usbManager()).removeUsbDevice(device);
        synchronized (this) {
            unplugged = true;
            notifyAll();
        }
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private UsbDevice buildDevice() {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xff, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(deviceName, vendorId, productId, 0xff, 0, 0, "maker", "adapter",
                "1.0", new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, buildDevice());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbManager usbManager() {
        Application application = RuntimeEnvironment.getApplication();
        return application.getSystemService(UsbManager.class);
    }

    /** Puts written bytes on the loop; -1 once unplugged. */
    private synchronized int send(byte[] buffer, int length) {
        if (unplugged) return -1;
        bulkTransfers.add(length);
        for (int i = 0; i < length; i++) loop.add(buffer[i]);
        notifyAll();
        return length;
    }

    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow {
        @RealObject private UsbDeviceConnection realConnection;
        private LoopbackAdapter adapter;
        private final ArrayDeque<RequestShadow> queued = new ArrayDeque<>();
        private boolean closed;

        @Implementation
        protected void __constructor__(UsbDevice device) {
            adapter = PLUGGED.get(device.getDeviceName());
            Shadow.invokeConstructor(UsbDeviceConnection.class, realConnection,
                    ClassParameter.from(UsbDevice.class, device));
        }

        /**
         * Always succeeds and ignores both arguments; Android's claimInterface returns false when
         * the claim fails.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        /** Ends a waiting requestWait, as Android's kernel kills the pending transfer. */
        @Implementation
        protected void close() {
            synchronized (adapter) {
                closed = true;
                adapter.notifyAll();
            }
        }

        /**
         * Records the request and returns length without using requestType or buffer; Android
         * returns the bytes actually transferred, or a negative value on failure.
         */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                int length, int timeout) {
            synchronized (adapter) {
                if (adapter.unplugged) return -1;
                adapter.controlRequests.add(new int[] {request, value, index});
                return length;
            }
        }

        /**
         * Treats every endpoint as OUT and ignores the timeout; on Android a bulk transfer on an
         * IN endpoint reads from the device.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return adapter.send(buffer, length);
        }

        /** Blocks until looped bytes are pending for a queued request; null once unplugged or closed. */
        @Implementation
        protected UsbRequest requestWait() {
            synchronized (adapter) {
                try {
                    while (!adapter.unplugged && !closed && (queued.isEmpty() || adapter.loop.isEmpty())) {
                        adapter.wait();
                    }
                } catch (InterruptedException e) {
                    return null;
                }
                if (adapter.unplugged || closed) return null;
                RequestShadow request = queued.poll();
                byte[] array = request.buffer.array();
                int count = Math.min(request.length, adapter.loop.size());
                for (int i = 0; i < count; i++) array[i] = adapter.loop.poll();
                request.buffer.position(count);
                return request.realRequest;
            }
        }
    }

    @Implements(UsbRequest.class)
    public static class RequestShadow {
        @RealObject private UsbRequest realRequest;
        private ConnectionShadow connection;
        private ByteBuffer buffer;
        private int length;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            return true;
        }

        /** Returns at once; the request completes in requestWait. */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            synchronized (connection.adapter) {
                this.buffer = buffer;
                this.length = length;
                connection.queued.add(this);
                connection.adapter.notifyAll();
                return true;
            }
        }

        @Implementation
        protected void close() {
            connection.adapter.requestReleased = true;
        }
    }
}
