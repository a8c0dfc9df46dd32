/*
 * Asks for USB access to every attached device and records the file descriptor, vendor ID and
 * product ID of a device once access is granted. The constructor registers a receiver for a
 * package-local permission broadcast and sends the first requests right away. refreshUsbDevices
 * repeats the requests. Answers arrive later, so the getters return -1 until a grant has been
 * processed and the device opened.
 */
package com.talnotix.magicsdr;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public class USBPermission {
    private static final String ACTION_USB_PERMISSION = "com.talnotix.magicsdr.USB_PERMISSION";
    private static final String TAG = "USBPermission";

    private UsbManager usbManager = null;
    private PendingIntent permissionIntent = null;
    private int FD = -1;
    private int VID = -1;
    private int PID = -1;

    public int getFD() {
        return FD;
    }
    public int getVID() {
        return VID;
    }
    public int getPID() {
        return PID;
    }

    public USBPermission(Context context) {

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
        usbPermissionIntent.setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add the device and the grant result as extras when it fires
        // this intent.
        permissionIntent = PendingIntent.getBroadcast(context, 0, usbPermissionIntent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is not exported; setPackage above keeps the permission broadcast inside
        // this app.
        context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        refreshUsbDevices();
    }

    public void refreshUsbDevices() {

        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            // A device that already has permission gets the broadcast right away with granted set
            // to true, so its values are recorded without a dialog. An empty device list sends
            // nothing.
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // Each grant overwrites FD, VID and PID, so with several devices the
                            // last one answered wins. The connection is kept only as its file
                            // descriptor. If the device can't be opened, the values are left as on
                            // denial.
                            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                            if (connection == null) {
                                return;
                            }
                            FD = connection.getFileDescriptor();
                            VID = usbDevice.getVendorId();
                            PID = usbDevice.getProductId();
                            Log.d(TAG, "Open USB Device:" + usbDevice.getDeviceName() + " " + usbDevice.getManufacturerName());
                        }
                    } else {
                        // A denial leaves FD, VID and PID at their earlier values.
                        Log.d(TAG, "Permission denied for usb device " + usbDevice);
                    }
                }
            }
        }
    };
}
