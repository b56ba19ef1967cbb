/*
 * Drives one USB serial adapter over a connection that has already been claimed. The constructor
 * sends a fixed series of vendor control transfers to set up the chip, then starts a read thread
 * that keeps one bulk-in request queued and copies each completion into a 640 KiB ring buffer.
 * ReadData drains that buffer, and readSemaphore is shared by both sides to guard the positions
 * and the available count. WriteData sends bulk-out data in packet-sized chunks under its own
 * lock, and SetConfig packs line settings and a baud prescaler/divisor pair into one control
 * request. close releases the interface and the connection, and the read thread calls it once
 * IsOpen goes false.
 */
package cn.zenmerel.lib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class ch34xMultiDriver {
    private Context context;
    private UsbManager usbManager;
    /**
     * The manager compares this field against a detached device to find the driver that belongs to
     * it.
     */
    public UsbDevice Usbdevice = null;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint writeEndpoint, readEndpoint, controlEndpoint;
    /**
     * Set true at construction; clearing it from any thread ends the read loop, hence volatile.
     */
    public volatile boolean IsOpen = false;
    /**
     * Read from the bulk-out endpoint; WriteData never sends a chunk larger than this.
     */
    private int maxPacketSize = 0;

    private Object writeLock = new Object();
    private Object readLock = new Object();
    /**
     * Guards ringBuffer, readPos, writePos and available between ReadData and the read thread;
     * readLock only serializes callers of ReadData.
     */
    private Semaphore readSemaphore = new Semaphore(1);
    private Semaphore closeSemaphore = new Semaphore(1);
    private ReadThread readThread;
    private UsbRequest request ;
    private ByteBuffer requestBuffer ;
    /**
     * Number of bytes asked for by each queued bulk-in request.
     */
    private final int requestSize = 32;
    private int receivedLength = 0;
    /**
     * Holds a staging copy of one completed request before it enters the ring buffer.
     */
    private byte[] tempBuffer = new byte[8092];
    private int available = 0;
    /**
     * readPos is the next byte ReadData returns and writePos is the next slot the read thread
     * fills; both wrap modulo bufferCapacity.
     */
    private int readPos = 0;
    private int writePos = 0;
    /**
     * 655360 bytes.
     */
    private final int bufferCapacity = 1024 * 640;
    private byte[] ringBuffer;

    public ch34xMultiDriver(Context context, UsbManager usbManager, UsbDevice usbDevice, UsbDeviceConnection connection
            , UsbInterface usbInterface, UsbEndpoint outUsbEndpoint,
                       UsbEndpoint inUsbEndpoint, UsbEndpoint ctrlUsbEndpoint) {
        this.context = context;
        this.usbManager = usbManager;
        this.Usbdevice = usbDevice;
        this.connection = connection;
        this.usbInterface = usbInterface;
        writeEndpoint = outUsbEndpoint;
        readEndpoint = inUsbEndpoint;
        controlEndpoint = ctrlUsbEndpoint;
        // IsOpen is set before initChip, so it is already true if the chip setup below fails.
        IsOpen = true;
        ringBuffer = new byte[bufferCapacity];
        maxPacketSize = writeEndpoint.getMaxPacketSize();
        // On failure the constructor returns without a read thread, so no data ever reaches the
        // ring buffer for this instance.
        if (!initChip()) {
            Log.e("Uart初始化", "失败");
            return;
        }
        readThread = new ReadThread(readEndpoint,connection);
        readThread.start();
    }
    /**
     * Runs the setup as vendor control transfers in this fixed order. Only the two IN reads are
     * checked, and a negative result from either makes it return false. The bytes read into buffer
     * are not examined.
     */
    private boolean initChip() {
        byte[] buffer = new byte[8];
        writeControl(VendorRequests.REQ_WRITE_PORT, 0, 0);
        if (readControl(VendorRequests.REQ_INIT, 0, 0, buffer, 2) < 0) //INIT
        {
            return false;
        }
        writeControl(VendorRequests.REQ_WRITE_CONFIG, 0x1312, 0xd982);
        writeControl(VendorRequests.REQ_WRITE_CONFIG, 0x0F2C, 0x0004);

        if (readControl(VendorRequests.REQ_READ_PORT, 0x2518, 0, buffer, 2) < 0) {
            return false;
        }

        writeControl(VendorRequests.REQ_WRITE_CONFIG, 0x2727, 0);
        writeControl(VendorRequests.REQ_HANDSHAKE, 0x00ff, 0);
        return true;
    }

    /**
     * Builds the line control byte from stop, parity and data bits, and a prescaler/divisor pair
     * from the baud rate, then sends both in one REQ_WRITE_PORT request. For 9600 baud, 8 data
     * bits, ctrlStop 0 and ctrlParity 0: value = 0x03 | 0xC0 = 0xC3, so the request value is 0x9C
     * | 0xC300 = 0xC39C. The table gives prescaler 2 and divisor 178, so the index is (0x88 | 2) |
     * (178 << 8) = 0xB28A. The returned result reflects only that request.
     */
    public boolean SetConfig(int ctrlBaud, byte ctrlBits, byte ctrlParity, byte ctrlStop, byte rstBuf) {

        char baudBits;
        int baudReg, baudReg0, baudReg1;

        char value = 0;

        // A ctrlStop value outside 0 to 4 adds no bits, the same as 0.
        switch (ctrlStop) {
            case 0:
                break;

            case 1:
                value |= 8;
                break;

            case 2:
                value |= 0x18;
                break;

            case 3:
                value |= 0x28;
                break;

            case 4:
                value |= 0x38;
                break;

        }

        // Only ctrlParity 2 sets a bit here; any other value leaves these bits clear.
        if (ctrlParity == 2) {
            value |= 0x04;
        }

        switch (ctrlBits) {
            case 5:
                value |= 0x0;
                break;

            case 6:
                value |= 0x1;
                break;

            case 7:
                value |= 0x2;
                break;

            case 8:
                value |= 0x3;
                break;

            // Any other data bit count falls back to the 8-bit setting 0x3.
            default:
                value |= 0x3;
                break;
        }

        // 0xC0 is set for every configuration.
        value |= 0xc0;
        // line control byte goes into the high byte of the request value
        baudReg1 = 0x9c;
        baudReg1 |= (value << 8);


        // Each listed rate maps to a prescaler (baudReg0) and a divisor (baudReg); a rate not
        // listed silently gets the 9600 pair, 2 and 178.
        switch (ctrlBaud) {
            case 50:
                baudReg0 = 0;
                baudReg = 22;
                break;
            case 75:
                baudReg0 = 0;
                baudReg = 100;
                break;
            case 110:
                baudReg0 = 0;
                baudReg = 150;
                break;
            case 135:
                baudReg0 = 0;
                baudReg = 169;
                break;
            case 150:
                baudReg0 = 0;
                baudReg = 178;
                break;
            case 300:
                baudReg0 = 0;
                baudReg = 217;
                break;
            case 600:
                baudReg0 = 1;
                baudReg = 100;
                break;
            case 1200:
                baudReg0 = 1;
                baudReg = 178;
                break;
            case 1800:
                baudReg0 = 1;
                baudReg = 204;
                break;
            case 2400:
                baudReg0 = 1;
                baudReg = 217;
                break;
            case 4800:
                baudReg0 = 2;
                baudReg = 100;
                break;
            case 9600:
                baudReg0 = 2;
                baudReg = 178;
                break;
            case 19200:
                baudReg0 = 2;
                baudReg = 217;
                break;
            case 38400:
                baudReg0 = 3;
                baudReg = 100;
                break;
            case 57600:
                baudReg0 = 3;
                baudReg = 152;
                break;
            case 115200:
                baudReg0 = 3;
                baudReg = 204;
                break;
            case 230400:
                baudReg0 = 3;
                baudReg = 230;
                break;
            case 460800:
                baudReg0 = 3;
                baudReg = 243;
                break;
            case 500000:
                baudReg0 = 3;
                baudReg = 244;
                break;
            case 921600:
                baudReg0 = 7;
                baudReg = 243;
                break;
            case 1000000:
                baudReg0 = 3;
                baudReg = 250;
                break;
            case 2000000:
                baudReg0 = 3;
                baudReg = 253;
                break;
            case 3000000:
                baudReg0 = 3;
                baudReg = 254;
                break;
            default:
                baudReg0 = 2;
                baudReg = 178;
                break;
        }

        // prescaler in the low byte, divisor in the high byte of the request index
        baudBits = (char) (0x88 | baudReg0);
        // baudReg0 is reused to hold the final index; the 0xFF mask keeps only the low byte of the
        // char.
        baudReg0 = (0xFF & baudBits) | (baudReg << 8);

        int result = writeControl(VendorRequests.REQ_WRITE_PORT, baudReg1, baudReg0);
        // With rstBuf 1, BIT_4 and BIT_2 go to setLineControl as active and are sent as a
        // handshake request; its result is not checked.
        if (rstBuf == 1) {
            setLineControl(ControlBits.BIT_4 | ControlBits.BIT_2, 0);
        }
        return result >= 0;
    }

    /**
     * Sends a host-to-device vendor request with no data stage and a 500 ms timeout, and returns
     * the controlTransfer result, which is negative on failure.
     */
    private int writeControl(int request, int value, int index) {
        return connection.controlTransfer(VendorRequests.VENDOR_OUT, request, value, index, null, 0, 500);
    }

    /**
     * Sends a device-to-host vendor request that reads up to length bytes into buffer, with the
     * same 500 ms timeout, and returns the byte count or a negative value.
     */
    private int readControl(int request, int value, int index, byte[] buffer, int length) {
        return connection.controlTransfer(VendorRequests.VENDOR_IN, request, value, index, buffer, length, 500);
    }

    /**
     * Sends the bitwise complement of flags as the request value, so a flag set in flags becomes a
     * cleared bit in the value sent.
     */
    private int setHandshake(int flags) {
        int value = ~flags;
        return writeControl(VendorRequests.REQ_HANDSHAKE, value, 0);
    }

    /**
     * Translates caller bits into handshake flags: BIT_4 becomes FLAG_64 and BIT_2 becomes BIT_32.
     * Deactivation clears flags after activation sets them, so a bit given in both arguments ends
     * up cleared. For example, activate BIT_4|BIT_2 with deactivate 0 gives 96.
     */
    private int setLineControl(int activate, int deactivate) {
        int flags = 0;
        if ((activate & ControlBits.BIT_4) == ControlBits.BIT_4) {
            flags |= ControlBits.FLAG_64;
        }
        if ((activate & ControlBits.BIT_2) == ControlBits.BIT_2) {
            flags |= ControlBits.BIT_32;
        }
        if ((deactivate & ControlBits.BIT_4) == ControlBits.BIT_4) {
            flags &= ~ControlBits.FLAG_64;
        }
        if ((deactivate & ControlBits.BIT_2) == ControlBits.BIT_2) {
            flags &= ~ControlBits.BIT_32;
        }
        return setHandshake(flags);
    }

    /**
     * Same as the three-argument form, with a 10 second timeout per chunk.
     */
    public int WriteData(byte[] buffer, int length) {
        return WriteData(buffer, length, 10000);
    }

    /**
     * Sends length bytes from the start of buffer in chunks of at most maxPacketSize, advancing by
     * the count that bulkTransfer reports. With maxPacketSize 64 and length 100, the chunks are 64
     * and then 36 bytes. Returns the total sent, -1 when there is no write endpoint, or -2 as soon
     * as any chunk fails, without reporting the bytes already sent. Concurrent writers are
     * serialized by writeLock.
     */
    public int WriteData(byte[] buffer, int length, int timeout) {
        synchronized (writeLock) {
            int offset = 0;
            int result = 0;
            int r = length;
            if (writeEndpoint == null) return -1;
            while (offset < length) {
                // r tracks the bytes still to send, so the last chunk can be shorter than
                // maxPacketSize.
                int thisBlockSize = Math.min(r, maxPacketSize);
                byte[] temp = new byte[thisBlockSize];
                System.arraycopy(buffer, offset, temp, 0, thisBlockSize);
                result = connection.bulkTransfer(writeEndpoint, temp, thisBlockSize, timeout);
                Log.d("sendThread", "Send!" + result);
                if (result < 0) return -2;
                offset += result;
                r -= result;
            }
            return offset;
        }
    }

    /**
     * Copies up to limit buffered bytes into buffer from index 0 and returns the count. It returns
     * 0 when limit is below 1 or nothing is buffered, and it never blocks waiting for data. For
     * example, with 50 bytes buffered and limit 20, it returns 20 and leaves 30 for the next call.
     */
    public int ReadData(byte[] buffer, int limit) {
        synchronized (readLock) {
            try {
                readSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (limit < 1 || available == 0) {
                readSemaphore.release();
                return 0;
            }

            int amtToCopy;
            if (limit > available) {
                amtToCopy = available;
            } else {
                amtToCopy = limit;
            }
            // available is reduced before the copy, but the read thread can't observe it until the
            // semaphore is released after the loop.
            available = available - amtToCopy;
            for (int i = 0; i < amtToCopy; i++) {
                buffer[i] = ringBuffer[readPos];
                readPos++;
                // readPos wraps to 0 after the last slot of the ring.
                readPos = readPos % bufferCapacity;
            }
            readSemaphore.release();
            return amtToCopy;
        }
    }

    private final class TransferTypes {
        public static final int TYPE_NONE       = 0;

        public static final int TYPE_VENDOR_OUT = 0x40;
        public static final int VALUE_NONE      = 0;

        public static final int TYPE_VENDOR_IN  = 0x80;
    }
    /**
     * VENDOR_OUT and VENDOR_IN are USB bmRequestType bytes for a vendor request to the device,
     * host-to-device and device-to-host respectively; the others are bRequest codes passed to
     * writeControl and readControl.
     */
    private final class VendorRequests {

        public static final int VENDOR_OUT = 0x40;
        public static final int VENDOR_IN = 0xc0;

        public static final int REQ_READ_PORT = 0x95;
        public static final int REQ_WRITE_CONFIG = 0x9a;

        public static final int REQ_WRITE_PORT = 0xA1;
        public static final int REQ_HANDSHAKE = 0xA4;
        public static final int REQ_INIT = 0x5F;
    }

    private final class ControlBits {


        public static final int BIT_1 = 1;
        public static final int BIT_2 = 2;
        public static final int BIT_4 = 4;
        public static final int BIT_8 = 8;
        public static final int BIT_16 = 16;
        public static final int BIT_32 = 32;
        public static final int BIT_64 = 64;
        public static final int BIT_128 = 128;
        public static final int BIT_256 = 256;
        public static final int FLAG_64 = 64;
        public static final int FLAG_128 = 128;
        public static final int FLAG_8192 = 8192;
        public static final int FLAG_16384 = 16384;
        public static final int FLAG_32768 = 32768;

    }
    private final class PacketSizes {
        public static final int RX_PACKET_SIZE = 64;
        public static final int TX_PACKET_SIZE = 32;
    }
    /**
     * Clearing IsOpen lets the read thread leave its loop. The semaphore only serializes close
     * calls; closing twice still calls releaseInterface on a closed connection.
     */
    public void close() {
        try {
            closeSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        IsOpen = false;
        connection.releaseInterface(usbInterface);
        connection.close();
        closeSemaphore.release();
    }
    /**
     * Runs the bulk-in UsbRequest loop. Its constructor also sets the outer request and
     * requestBuffer fields, which only this thread uses afterwards.
     */
    private class ReadThread extends Thread {
        UsbEndpoint endpoint;
        UsbDeviceConnection connection;
        byte[] buffer;
        ReadThread(UsbEndpoint endpoint, UsbDeviceConnection connection) {
            this.endpoint = endpoint;
            this.connection = connection;
            request = new UsbRequest();
            request.initialize(connection, endpoint);
            requestBuffer = ByteBuffer.allocate(requestSize);
            setPriority(Thread.MAX_PRIORITY);
        }
        @Override
        public void run() {
            Log.d("readThread", "Run!");
            UsbRequest completedRequest;
            // One request is queued before the loop and requeued after each completion, so at most
            // one bulk-in request is outstanding.
            request.queue(requestBuffer,requestSize);
            // With no endpoint the loop is skipped, so neither request.close nor close() is called
            // from here.
            if (endpoint != null) {
                while (IsOpen) {
                    // requestWait blocks until some request on this connection completes; a
                    // completion that isn't this request is ignored and nothing is requeued for
                    // it.
                    completedRequest = connection.requestWait();
                    if (completedRequest == request) {
                        buffer = requestBuffer.array();
                        // The code takes the buffer's position after completion as the received
                        // byte count, at most requestSize.
                        receivedLength = requestBuffer.position();
                        for (int i = 0; i < receivedLength; i++) {
                            tempBuffer[i] = buffer[i];
                        }
                        if (receivedLength > 0) {
                            try {
                                readSemaphore.acquire();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            available += receivedLength;
                            for (int i = 0; i < receivedLength; i++) {
                                ringBuffer[writePos] = tempBuffer[i];
                                writePos++;
                                writePos = writePos % bufferCapacity;
                            }
                            // available is recomputed from the two positions. With readPos 10 and
                            // writePos 42 it is 32; after writePos wraps, with readPos 655300 and
                            // writePos 20, it is 655360 - 655300 + 20 = 80.
                            if (writePos >= readPos) {
                                available = writePos - readPos;
                            } else {
                                available = bufferCapacity - readPos + writePos;
                            }
                            readSemaphore.release();
                        } else if (receivedLength < 0) {
                            Log.e("error", "read error:" + receivedLength);
                        }
                        // Requeues the same request and buffer so the next requestWait has a
                        // bulk-in transfer to return.
                        completedRequest.queue(requestBuffer, requestSize);
                    }
                }
                // The loop ends when IsOpen is cleared by close() or from outside, and the thread
                // then releases its request and closes the connection itself.
                request.close();
                close();
            }
            Log.d("readThread", "End!");
        }
    }
}
