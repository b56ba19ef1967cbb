/*
 * Tests ch34xMultiManager and ch34xMultiDriver against loopback adapters, checking only what shows
 * outside them. It checks which vendor and product ids get listed and the toast with their count,
 * and how attach, detach and permission broadcasts change the device and driver lists. It also
 * checks the ordered control requests sent on open and by SetConfig, how writes split into bulk
 * packets, and how ReadData returns looped bytes. Each broadcast is handled only when idle() runs
 * the main looper.
 */
package cn.zenmerel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.zenmerel.stubs.LoopbackAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manager and its drivers, driven as an app drives them, with stand-in adapters whose TX is wired to RX. */
@RunWith(RobolectricTestRunner.class)
public class Ch34xMultiManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);
    private ch34xMultiManager manager;
    private LoopbackAdapter adapter;

    /**
     * Broadcasts sent in tests are queued on the main looper. Running it delivers them to the
     * manager's receiver.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ch34xMultiManager newManager() {
        // Pending attach broadcasts from earlier plugIn calls are handled before the manager
        // exists, so the manager sees those adapters only through its own scan.
        idle();
        return new ch34xMultiManager(app, usbManager);
    }

    /** Plugs in a permitted CH340 and opens it through a new manager. */
    private ch34xMultiDriver openCh340() {
        adapter = LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        manager = newManager();
        assertTrue(manager.OpenUsbDevice(manager.usbDeviceList.get(0)));
        return manager.ch34xDriverList.get(0);
    }

    /** Android's answer to the permission request, once the user has chosen. */
    private void answerPermission(boolean granted) {
        Intent answer = new Intent("cn.zenmerel.USB_PERMISSION");
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        answer.putExtra(UsbManager.EXTRA_DEVICE, adapter.device);
        app.sendBroadcast(answer);
        idle();
    }

    /**
     * Repeatedly asks ReadData for just the bytes still missing and appends what comes back. It
     * stops at count bytes or after ten seconds, then asserts exactly count arrived. For example,
     * with count 5, reads of 2 and 3 fill all[0..1] and all[2..4].
     */
    private static byte[] readUntil(ch34xMultiDriver driver, int count) throws InterruptedException {
        byte[] all = new byte[count];
        byte[] buffer = new byte[count];
        int got = 0;
        long deadline = System.currentTimeMillis() + 10000;
        while (got < count && System.currentTimeMillis() < deadline) {
            int n = driver.ReadData(buffer, count - got);
            System.arraycopy(buffer, 0, all, got, n);
            got += n;
            Thread.sleep(2);
        }
        assertEquals(count, got);
        return all;
    }

    /**
     * Codes of every control request the adapter has seen, in arrival order.
     */
    private List<Integer> requestCodes() {
        List<Integer> codes = new ArrayList<>();
        for (int[] request : adapter.controlRequests) codes.add(request[0]);
        return codes;
    }

    /**
     * Last {request, value, index} triple with the given code, or null if none arrived.
     */
    private int[] lastRequest(int code) {
        int[] last = null;
        for (int[] request : adapter.controlRequests) if (request[0] == code) last = request;
        return last;
    }

    // Finding adapters

    @Test
    public void listsOnlyTheCh34xAdaptersAndToastsTheirCount() {
        // Of these six, only the four vendor 0x1a86 ids 0x7523, 0x5523, 0x5512 and 0xe010 are
        // expected in the list. 0x0403:0x6001 and 0x1a86:0x7522 are left out.
        LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/003", 0x1a86, 0x5523, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/004", 0x1a86, 0x5512, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/005", 0x1a86, 0xe010, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/006", 0x0403, 0x6001, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/007", 0x1a86, 0x7522, true);
        manager = newManager();

        List<String> names = new ArrayList<>();
        for (UsbDevice device : manager.usbDeviceList) names.add(device.getDeviceName());
        // The manager's list order is not asserted, so names are sorted before comparing.
        names.sort(null);
        assertEquals(Arrays.asList("/dev/bus/usb/001/002", "/dev/bus/usb/001/003", "/dev/bus/usb/001/004",
                "/dev/bus/usb/001/005"), names);
        assertEquals("共检测到4个设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAttachBroadcastListsTheNewAdapter() {
        manager = newManager();
        assertEquals(0, manager.usbDeviceList.size());

        // The attach broadcast reaches the manager's receiver at idle(), which adds the device and
        // toasts the new count.
        LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        idle();
        assertEquals(1, manager.usbDeviceList.size());
        assertEquals("共检测到1个设备", ShadowToast.getTextOfLatestToast());
    }

    // Opening an adapter, and the permission answer

    @Test
    public void openingSetsUpTheChipInOrderAndAddsADriver() {
        ch34xMultiDriver driver = openCh340();

        assertEquals(1, manager.ch34xDriverList.size());
        assertTrue(driver.IsOpen);
        // Opening issues exactly these seven control requests, in this order.
        assertEquals(Arrays.asList(0xA1, 0x5F, 0x9A, 0x9A, 0x95, 0x9A, 0xA4), requestCodes());
    }

    @Test
    public void withoutPermissionNothingOpensAndOnlyAGrantedAnswerOpens() {
        adapter = LoopbackAdapter.plugIn("/dev/bus/usb/001/003", 0x1a86, 0x5523, false);
        manager = newManager();
        // Without permission the open fails and no driver is added.
        assertFalse(manager.OpenUsbDevice(manager.usbDeviceList.get(0)));
        assertEquals(0, manager.ch34xDriverList.size());

        // A denied answer leaves the driver list empty.
        answerPermission(false);
        assertEquals(0, manager.ch34xDriverList.size());

        // The grant is recorded in UsbManager before the granted answer, after which the answer
        // opens the device and adds one open driver.
        shadowOf(usbManager).addOrUpdateUsbDevice(adapter.device, true);
        answerPermission(true);
        assertEquals(1, manager.usbDeviceList.size());
        assertEquals(1, manager.ch34xDriverList.size());
        assertTrue(manager.ch34xDriverList.get(0).IsOpen);
    }

    // Attach and detach

    @Test
    public void aDetachOfAnEqualDeviceRemovesEveryDriverOfItAndNoOther() {
        LoopbackAdapter ch340 = LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        LoopbackAdapter ch341 = LoopbackAdapter.plugIn("/dev/bus/usb/001/003", 0x1a86, 0x5523, true);
        manager = newManager();
        assertTrue(manager.OpenUsbDevice(ch340.device));
        // Opening the same device twice gives two separate drivers.
        assertTrue(manager.OpenUsbDevice(ch340.device));
        assertTrue(manager.OpenUsbDevice(ch341.device));
        // The list is copied because the detach below removes entries from the manager's own list.
        List<ch34xMultiDriver> drivers = new ArrayList<>(manager.ch34xDriverList);

        // The detach broadcast carries a separate but equal UsbDevice, yet both CH340 drivers
        // close and leave. The CH341 driver stays open.
        ch340.unplug();
        idle();
        assertFalse(drivers.get(0).IsOpen);
        assertFalse(drivers.get(1).IsOpen);
        assertEquals(Arrays.asList(drivers.get(2)), manager.ch34xDriverList);
        assertTrue(drivers.get(2).IsOpen);
    }

    // Line settings

    @Test
    public void setConfigSendsTheLineControlAndDivisor() {
        ch34xMultiDriver driver = openCh340();
        int before = adapter.controlRequests.size();

        assertTrue(driver.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0));
        assertEquals(before + 1, adapter.controlRequests.size());
        // 115200 baud with arguments 8, 1, 0, 0 sends one request 0xA1 with value 0xC39C and index
        // 0xCC8B.
        assertArrayEquals(new int[] {0xA1, 0xC39C, 0xCC8B}, lastRequest(0xA1));
    }

    @Test
    public void setConfigRules() {
        ch34xMultiDriver driver = openCh340();

        // The baud rate affects only the index: 12345 gives 0xB28A.
        driver.SetConfig(12345, (byte) 8, (byte) 0, (byte) 0, (byte) 0);
        assertEquals(0xB28A, lastRequest(0xA1)[2]);
        // Data bit counts 4 and 9 give the same value 0xC39C as 8.
        for (byte bits : new byte[] {4, 9}) {
            driver.SetConfig(115200, bits, (byte) 0, (byte) 0, (byte) 0);
            assertEquals(0xC39C, lastRequest(0xA1)[1]);
        }
        driver.SetConfig(115200, (byte) 5, (byte) 0, (byte) 0, (byte) 0);
        // Five data bits drop the high byte from 0xC3 to 0xC0.
        assertEquals(0xC09C, lastRequest(0xA1)[1]);
        driver.SetConfig(115200, (byte) 8, (byte) 2, (byte) 0, (byte) 0);
        // A third argument of 2 sets bit 0x04, giving 0xC7.
        assertEquals(0xC79C, lastRequest(0xA1)[1]);
        int[] stopBits = {0x08, 0x18, 0x28, 0x38};
        // Fourth-argument codes 1 to 4 OR 0x08, 0x18, 0x28 or 0x38 into the high byte; code 2, for
        // example, gives 0xDB9C.
        for (int code = 1; code <= 4; code++) {
            driver.SetConfig(115200, (byte) 8, (byte) 0, (byte) code, (byte) 0);
            assertEquals((0xC3 | stopBits[code - 1]) << 8 | 0x9C, lastRequest(0xA1)[1]);
        }

        int before = adapter.controlRequests.size();
        // A fifth argument of 1 adds a 0xA4 request right after the 0xA1 one.
        driver.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 1);
        assertEquals(Arrays.asList(0xA1, 0xA4),
                requestCodes().subList(before, adapter.controlRequests.size()));
    }

    // Writing and reading

    @Test
    public void writtenDataGoesOutInPacketsAndComesBackThroughReadData() throws InterruptedException {
        ch34xMultiDriver driver = openCh340();
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        assertEquals(100, driver.WriteData(data, data.length));
        // 100 bytes go out as bulk transfers of the adapter's 32-byte packet size, with the 4-byte
        // remainder last.
        assertEquals(Arrays.asList(32, 32, 32, 4), adapter.bulkTransfers);
        assertArrayEquals(data, readUntil(driver, 100));
    }

    @Test
    public void readDataKeepsWhatIsOverTheLimitAndGivesZeroWhenEmptyOrBelowOne() throws InterruptedException {
        ch34xMultiDriver driver = openCh340();
        byte[] buffer = new byte[16];
        // Before anything is written, ReadData returns 0.
        assertEquals(0, driver.ReadData(buffer, buffer.length));

        driver.WriteData(new byte[] {1, 2, 3, 4, 5}, 5);
        // Five bytes loop back, but a limit of 2 returns only 1 and 2. The other three are kept
        // for later reads.
        assertArrayEquals(new byte[] {1, 2}, readUntil(driver, 2));
        // A limit of 0 returns 0 without taking the kept bytes.
        assertEquals(0, driver.ReadData(buffer, 0));
        assertArrayEquals(new byte[] {3, 4, 5}, readUntil(driver, 3));
        assertEquals(0, driver.ReadData(buffer, buffer.length));
    }

    @Test
    public void writingToAnUnpluggedAdapterFails() {
        ch34xMultiDriver driver = openCh340();
        adapter.unplug();

        // Once unplugged, the adapter fails transfers with -1. WriteData then returns -2 and
        // SetConfig returns false.
        assertEquals(-2, driver.WriteData(new byte[] {1}, 1));
        assertFalse(driver.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0));
    }

    // Closing

    @Test
    public void closeAllStopsEveryDriverAndUnregistersTheReceiver() {
        LoopbackAdapter.plugIn("/dev/bus/usb/001/002", 0x1a86, 0x7523, true);
        LoopbackAdapter.plugIn("/dev/bus/usb/001/003", 0x1a86, 0x5523, true);
        manager = newManager();
        for (UsbDevice device : manager.usbDeviceList) assertTrue(manager.OpenUsbDevice(device));
        List<ch34xMultiDriver> drivers = new ArrayList<>(manager.ch34xDriverList);

        manager.CloseAll();
        for (ch34xMultiDriver driver : drivers) assertFalse(driver.IsOpen);
        assertEquals(0, manager.ch34xDriverList.size());

        // After CloseAll an attach broadcast no longer changes the device list, which shows the
        // receiver is gone.
        LoopbackAdapter.plugIn("/dev/bus/usb/001/004", 0x1a86, 0x5512, true);
        idle();
        assertEquals(2, manager.usbDeviceList.size());
    }

    @Test
    public void closingADriverEndsItsReadThreadAndReleasesItsRequest() throws InterruptedException {
        ch34xMultiDriver driver = openCh340();
        driver.close();

        assertFalse(driver.IsOpen);
        // The read request is released on the driver's own thread, so the flag is polled for up to
        // ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!adapter.requestReleased && System.currentTimeMillis() < deadline) Thread.sleep(2);
        assertTrue(adapter.requestReleased);
    }
}
