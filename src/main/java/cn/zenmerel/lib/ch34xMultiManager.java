/*
 * Tracks attached USB devices whose vendor:product ids match a fixed list, and creates one
 * ch34xMultiDriver for each device it opens. A broadcast receiver registered in the constructor
 * rebuilds the device list on attach, rebuilds it and closes the matching driver on detach, and
 * adds and opens the device on a permission grant. Opening needs permission first: OpenUsbDevice
 * requests it and returns false, and the grant broadcast later reaches OpenUsbDevice through
 * InsertNewDevice. The public usbDeviceList and ch34xDriverList are guarded around each add and
 * remove by SemDeviceList and SemDriverList. CloseAll unregisters the receiver and clears IsOpen
 * on every driver so their read threads end and close their connections.
 */
package cn.zenmerel.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class ch34xMultiManager {
    private Context context;
    private UsbManager usbManager;
    /**
     * Holds the last matching device seen by initDeviceList.
     */
    private UsbDevice device = null;
    private UsbDeviceConnection connection;
    /**
     * Scratch fields filled by findEndpoints and consumed right after by OpenUsbDevice, which is
     * synchronized so two opens can't interleave here.
     */
    private UsbEndpoint bulkOutEndpoint,bulkInEndpoint,controlEndpoint;
    private ch34xMultiDriver driver;
    private UsbEventReceiver receiver;
    /**
     * Entries are lowercase, four-hex-digit vendor:product strings, the same form initDeviceList
     * builds for comparison.
     */
    private ArrayList<String> vidPidList = new ArrayList<String>();
    public ArrayList<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>();
    public ArrayList<ch34xMultiDriver> ch34xDriverList = new ArrayList<ch34xMultiDriver>();

    public Semaphore SemDriverList = new Semaphore(1);
    public Semaphore SemDeviceList = new Semaphore(1);

    /**
     * Scans for matching devices before registering the receiver, so devices that are already
     * attached appear in usbDeviceList at once; they are not opened here.
     */
    public ch34xMultiManager(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
        vidPidList.add("1a86:7523");
        vidPidList.add("1a86:5523");
        vidPidList.add("1a86:5512");
        vidPidList.add("1a86:e010");
        initDeviceList();
        IntentFilter filter = new IntentFilter();
        //注册监听USB拔出消息
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Custom action for the permission result; it must match the Intent built in
        // IsHasPermission.
        filter.addAction("cn.zenmerel.USB_PERMISSION");

        receiver = new UsbEventReceiver();
        this.context.registerReceiver(receiver, filter);
    }
    class UsbEventReceiver extends BroadcastReceiver {
        /**
         * synchronized on the receiver, so broadcasts are handled one at a time. An attach only
         * rebuilds the list; opening waits for an OpenUsbDevice call or a permission grant.
         */
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                initDeviceList();
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                initDeviceList();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                CloseDevice(device);
            } else if (intent.getAction().equals("cn.zenmerel.USB_PERMISSION")) {
                Log.d("permission", "receive");
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d("permission", "receive GRANTED" + device.getDeviceName());
                    InsertNewDevice(device);
                }
            }
        }
    }
    /**
     * Rebuilds usbDeviceList from the system's current device map, keeping only devices whose id
     * string matches an entry, and shows the match count in a toast. %04x formats each id as
     * lowercase hex padded to four digits.
     */
    public  void initDeviceList() {
        int num = 0;
        usbDeviceList.clear();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList(); //获取UsbDevice列表
        Collection<UsbDevice> deviceCollection = deviceList.values();
        Iterator<UsbDevice> iterator = deviceCollection.iterator();
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();  //获取实例
            Log.d("UsbDevice", "device name:" + device.getDeviceName());
            Log.d("UsbDevice", "device VID:" + device.getVendorId());
            Log.d("UsbDevice", "device PID:" + device.getProductId());
            String vidpid = String.format("%04x:%04x", device.getVendorId(),
                    device.getProductId());
            for (int i = 0; i < vidPidList.size(); i++) {
                if (vidpid.equals(vidPidList.get(i))) {
                    this.device = device;
                    try {
                        SemDeviceList.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    usbDeviceList.add(device);
                    SemDeviceList.release();
                    num++;
                }
            }
        }
        Toast.makeText(context, "共检测到" + num + "个设备", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false without a driver when permission is missing (after requesting it), when
     * openDevice fails, or when interface 0 can't be claimed. Otherwise it wraps the connection in
     * a new driver, whose constructor runs the chip setup and starts reading, and appends it to
     * ch34xDriverList. Because the constructor reports no result, the driver is appended whether
     * or not the chip setup worked.
     */
    public synchronized boolean OpenUsbDevice(UsbDevice device) {
        if (!IsHasPermission(device)) {
            return false;
        }
        Log.d("permission", "haspermission" + device.getDeviceName());
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
        if (null == usbDeviceConnection) {
            return false;
        }
        // Only interface 0 is used, whatever getInterfaceCount reports.
        UsbInterface usbInterface = device.getInterface(0);
        Log.d("UsbDevice", "interface count:" + device.getInterfaceCount());
        Log.d("UsbDevice", "Endpoint count:" + usbInterface.getEndpointCount());

        findEndpoints(usbInterface);

        // Passing force true lets Android disconnect a kernel driver from the interface if one is
        // bound.
        if (!usbDeviceConnection.claimInterface(usbInterface, true)) {//独占接口
            Toast.makeText(context, "connection failure", Toast.LENGTH_SHORT).show();
            // The connection is closed here only on this failure path; on success the driver owns
            // it.
            usbDeviceConnection.close();
            return false;
        }
        ch34xMultiDriver dev = new ch34xMultiDriver(context, usbManager, device, usbDeviceConnection, usbInterface, bulkOutEndpoint, bulkInEndpoint, controlEndpoint);
        try {
            SemDriverList.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("permission", "Add" + ch34xDriverList.size() + device.getDeviceName());
        ch34xDriverList.add(dev);
        Log.d("permission", "Add" + ch34xDriverList.size());

        SemDriverList.release();
        return true;
    }

    /**
     * Returns false and asks for permission when it is missing. The answer arrives later as
     * "cn.zenmerel.USB_PERMISSION", which then opens the device.
     */
    public boolean IsHasPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            return true;
        } else {
            Log.d("permission", "send" + device.getDeviceName());
            Intent intent = new Intent("cn.zenmerel.USB_PERMISSION");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            usbManager.requestPermission(device, pendingIntent);
            return false;
        }
    }

    /**
     * Keeps the last bulk OUT, bulk IN and control endpoint found; any kind that isn't present
     * stays null.
     */
    private void findEndpoints(UsbInterface usbInterface) {
        bulkOutEndpoint = null;
        bulkInEndpoint = null;
        controlEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOutEndpoint = endpoint;
                    Log.d("UsbDevice", "获取发送数据的端点");
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkInEndpoint = endpoint;
                    Log.d("UsbDevice", "获取接收数据的端点");
                }
            } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                controlEndpoint = endpoint;
            }
        }
    }

    /**
     * Drops every list entry equal to device. For each matching driver it clears IsOpen, so that
     * driver's read thread ends and closes the connection, and then removes the driver from
     * ch34xDriverList.
     */
    private void removeDevice(UsbDevice device) {
        for (int i = 0; i < usbDeviceList.size(); i++) {
            // UsbDevice.equals matches by device name, so an equal device from another intent is
            // removed too.
            if (device.equals(usbDeviceList.get(i))) {
                try {
                    SemDeviceList.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                usbDeviceList.remove(i);
                // the next device has moved into slot i
                i--;
                SemDeviceList.release();
            }
        }
        for (int i = 0; i < ch34xDriverList.size(); i++) {
            if (device.equals(ch34xDriverList.get(i).Usbdevice)) {
                ch34xDriverList.get(i).IsOpen = false;
                try {
                    SemDriverList.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ch34xDriverList.remove(i);
                i--;
                SemDriverList.release();
            }
        }
    }

    /**
     * Adds device to usbDeviceList unless an entry with the same device name is already there, and
     * calls OpenUsbDevice in both cases.
     */
    public synchronized void InsertNewDevice(UsbDevice device) {
        boolean isExist = false;
        for (int i = 0; i < usbDeviceList.size(); i++) {
            if (usbDeviceList.get(i).getDeviceName().equals(device.getDeviceName())) {
                isExist = true;
                Log.d("permission", "isExist");
            }
        }
        if (!isExist) {
            Log.d("tag", "usbDeviceList.add");
            try {
                SemDeviceList.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("permission", "" + usbDeviceList.size());
            usbDeviceList.add(device);
            Log.d("permission", "" + usbDeviceList.size());
            SemDeviceList.release();
        }
        OpenUsbDevice(device);

    }

    //关闭所有设备
    public void CloseAll() {
        // Unregistering first stops attach, detach and permission broadcasts from reaching this
        // manager while the drivers are torn down. Each pass clears IsOpen on the driver at index
        // 0, so its read thread ends and closes its connection, and then removes it.
        unregisterBroadcast();
        for (int i = 0; i < ch34xDriverList.size(); i++) {
            ch34xDriverList.get(i).IsOpen = false;
            try {
                SemDriverList.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ch34xDriverList.remove(i);
            // the next driver has moved into slot i
            i--;
            SemDriverList.release();
        }
    }

    //关闭一个指定的设备
    public void CloseDevice(UsbDevice device) {
        // This is the same path that the detach broadcast takes.
        removeDevice(device);
    }

    public void unregisterBroadcast() {
        // Pairs with the registration in the constructor; Android throws IllegalArgumentException
        // for a receiver that is not registered.
        context.unregisterReceiver(receiver);
    }

}
