/*
 * Walks through the library as an app would use it, with three loopback adapters whose TX feeds
 * their RX. A ch34xMultiManager lists the two vendor 0x1a86 adapters and opens the permitted
 * CH340. A granted permission broadcast then opens the CH341, and each driver is configured and
 * echoes a line back. An unplug and CloseAll finally empty the driver list. Broadcasts take effect
 * only once idle() runs the main looper.
 */
package cn.zenmerel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.zenmerel.lib.ch34xMultiDriver;
import cn.zenmerel.lib.ch34xMultiManager;
import cn.zenmerel.stubs.LoopbackAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** An app's use of the library, step by step, with stand-in adapters whose TX is wired to RX. */
@RunWith(RobolectricTestRunner.class)
public class Ch34xExample {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        LoopbackAdapter ch340 = LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        LoopbackAdapter ch341 = LoopbackAdapter.plugIn("/dev/bus/usb/001/003", 0x1a86, 0x5523, false);
        // Vendor 0x0403 is not among the ids the manager lists, so the loops below see only the
        // first two adapters.
        LoopbackAdapter.plugIn("/dev/bus/usb/001/004", 0x0403, 0x6001, true);
        idle();

        ch34xMultiManager manager = new ch34xMultiManager(app, usbManager);
        for (UsbDevice device : manager.usbDeviceList) {
            System.out.printf("found %s %04x:%04x%n", device.getDeviceName(), device.getVendorId(), device.getProductId());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        for (UsbDevice device : manager.usbDeviceList) {
            // The CH340 was plugged in as permitted and opens. The CH341 was not, so its call
            // returns false and adds no driver.
            System.out.println("OpenUsbDevice(" + device.getDeviceName() + "): " + manager.OpenUsbDevice(device));
        }

        // the user agrees: Android grants the permission and sends the answer
        shadowOf(usbManager).addOrUpdateUsbDevice(ch341.device, true);
        // This is the action string the manager listens for. The grant in UsbManager just above
        // comes first, matching the test where only a granted answer opens a driver.
        Intent answer = new Intent("cn.zenmerel.USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        answer.putExtra(UsbManager.EXTRA_DEVICE, ch341.device);
        app.sendBroadcast(answer);
        idle();
        // Two drivers: the CH340 opened directly and the CH341 opened by the permission answer.
        System.out.println("drivers: " + manager.ch34xDriverList.size());

        for (ch34xMultiDriver driver : manager.ch34xDriverList) {
            String line = "hello from " + driver.Usbdevice.getDeviceName() + "\n";
            byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
            System.out.println("SetConfig: " + driver.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0));
            System.out.println("WriteData: " + driver.WriteData(bytes, bytes.length));
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[64];
            long deadline = System.currentTimeMillis() + 10000;
            // ReadData may hand back only part of the line per call, so pieces are appended until
            // the whole line matches or ten seconds pass.
            while (!received.toString().equals(line) && System.currentTimeMillis() < deadline) {
                int n = driver.ReadData(buffer, buffer.length);
                received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                Thread.sleep(5);
            }
            System.out.print("read back: " + received);
        }

        // The detach broadcast is handled at idle(), which drops the CH340's driver and leaves
        // one.
        ch340.unplug();
        idle();
        System.out.println("drivers after unplugging the CH340: " + manager.ch34xDriverList.size());
        manager.CloseAll();
        System.out.println("drivers after CloseAll: " + manager.ch34xDriverList.size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
