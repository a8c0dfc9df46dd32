/*
 * Checks how MediaService records a USB device from the permission broadcast: a device is attached
 * to Robolectric's UsbManager without permission, the broadcast the system sends after the user
 * answers is replayed, and getFD, getVID and getPID are read. A grant opens the device and records
 * its descriptor and ids, a denial keeps the last values, and without a start command a refresh
 * finds no device.
 */
package com.talnotix.magicsdr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBPermissionTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = app.getSystemService(UsbManager.class);

    private UsbDevice attach(int vendorId, int productId)
    {
        // Integer concatenation is decimal, so product id 0x2838 gives the name
        // /dev/bus/usb/001/0010296, and each product id gets its own device name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 0, 0, 0,
                "Realtek", "RTL2838", "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "00000001";
                    }
                });
        // false attaches the device without permission, so only the answer below grants access.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        return device;
    }

    /** What the system sends for the app's PendingIntent once the user answers. */
    private void answer(UsbDevice device, boolean granted)
    {
        app.sendBroadcast(new Intent("com.talnotix.magicsdr.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        Host.idle();
    }

    @Test
    public void grantOpensTheDeviceAndDenialLeavesTheValues()
    {
        UsbDevice dongle = attach(0x0bda, 0x2838);
        Host.startMediaService();
        // The value is -1 until a device is granted; starting the service alone records none.
        assertEquals(-1, MediaService.getVID());

        answer(dongle, true);
        assertEquals(usbManager.openDevice(dongle).getFileDescriptor(), MediaService.getFD());
        assertEquals(0x0bda, MediaService.getVID());
        assertEquals(0x2838, MediaService.getPID());

        answer(attach(0x1d50, 0x60a1), false);
        assertEquals(0x0bda, MediaService.getVID());
        assertEquals(0x2838, MediaService.getPID());
    }

    @Test
    public void refreshBeforeAnyStartCommandLeavesNoDevice()
    {
        attach(0x0bda, 0x2838);
        // The service is created but never given a start command, so the USB permission setup has
        // not run.
        Robolectric.buildService(MediaService.class).create();

        MediaService.refreshUsbDevices();
        assertEquals(-1, MediaService.getFD());
    }
}
