/*
 * Uses the device module the way a host application would. With the activity set as context, it
 * plugs the module, prints each listed device's id, model and make, and captures from the first
 * device. Capture runs on a thread of its own because it blocks while it waits for USB permission,
 * which the main thread grants and broadcasts while running the main looper. The preview places
 * the finger on its third call, and the captured image is written as a grayscale PNG under target.
 * The device is then freed and the module unplugged.
 */
package biomini.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import biomini.stubs.ShadowScanner;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.fscanners.suprema.biomini.NDMSupremaBioMini;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The module's example: does the host's part. Plugs the module, lists its devices, captures on a
 * thread of its own while the main thread answers the USB permission request, saves the image,
 * frees the device and unplugs.
 *
 * <pre>mvn -q test -Dtest=ModuleExample -Dproduct=1031 -Dfinger=samples/finger-b.png</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
  @Test
  public void run() throws Exception {
    // The product and finger path come from system properties; when none is given, the finger file
    // is finger-a.png.
    int product = Integer.getInteger("product", 1031);
    File finger = new File(System.getProperty("finger", "samples/finger-a.png"));

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The context must be set before plug: ModuleTest shows plug refusing no context and a context
    // that is not an activity.
    NCore.setContext(activity);
    // The scanner is attached with false, so the permission request must be answered below before
    // capture can open it.
    UsbDevice usbDevice = ShadowScanner.attach(product, false);
    NDMModuleV1Impl module = NDMSupremaBioMini.moduleOf().getImpl();
    module.plug("modules");
    for (NDMDevice d : module.updateDeviceList()) {
      Pointer h = d.getHandle();
      System.out.println("Device: " + module.getDeviceId(h) + ", model " + module.getDeviceModel(h)
          + ", make " + module.getDeviceMake(h));
    }
    // Capture always uses the first device in the module's list.
    NDMDevice device = module.getDevices().get(0);

    // The capture fills this one-slot array with its image; ModuleTest shows it left null when
    // capture ends by timeout or cancel.
    NImage[] images = new NImage[1];
    AtomicInteger previews = new AtomicInteger();
    AtomicReference<NBiometricStatus> result = new AtomicReference<>();
    // The preview hands back the status it receives, so it never changes the outcome. A checked
    // exception from placing the finger is wrapped because the lambda cannot throw it.
    NDMInterfaceV1.FScannerPreview preview = (dev, info, image, status, param) -> {
      System.out.println("Preview " + previews.incrementAndGet() + ": " + status);
      if (previews.get() == 3) {
        try {
          ShadowScanner.placeFinger(finger);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      return status;
    };
    // The true argument asks for automatic capture; ModuleTest shows that false is refused with
    // UnsupportedOperationException.
    Thread capture = new Thread(() -> result.set(module.captureFScanner(device.getHandle(),
        new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true,
        20000, new NFAttributes[1], images, 1, preview, new Pointer(42))), "capture");
    capture.start();

    // requestPermission does nothing here: once the capture thread waits for the answer, grant
    // the permission and send the system's answer, again if the thread still waits.
    UsbManager usbManager = activity.getSystemService(UsbManager.class);
    // This loop waits until the capture thread reaches WAITING, or ends, so the grant below is
    // sent while it is waiting for the answer.
    while (capture.isAlive() && capture.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    // The permission is recorded in the shadow USB manager before the answer is broadcast, the
    // same order DeviceSetupTest uses.
    shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
    while (capture.getState() == Thread.State.WAITING) {
      System.out.println("Granting USB permission");
      activity.getApplicationContext().sendBroadcast(new Intent("com.android.biomini.USB_PERMISSION")
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
          .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
      // Idling the main looper delivers the broadcast to the library's receiver. The send is
      // repeated each pass for as long as the thread is still seen WAITING.
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    // The looper keeps being idled until capture ends, so anything posted to the main thread still
    // runs. The 10 ms join keeps each pass short.
    while (capture.isAlive()) {
      ShadowLooper.idleMainLooper();
      capture.join(10);
    }

    NImage image = images[0];
    System.out.println("Capture: " + result.get()
        + (image != null ? ", " + image.getWidth() + "x" + image.getHeight() : ", no image"));
    if (image != null) {
      // setDataElements copies width times height bytes from the image's array into the gray
      // raster, one byte per pixel.
      BufferedImage png = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
      png.getRaster().setDataElements(0, 0, image.getWidth(), image.getHeight(), image.toArray());
      File file = new File("target/module-capture.png");
      ImageIO.write(png, "png", file);
      System.out.println("Image saved to " + file);
    }
    // freeDevice and unplug return nothing, so reaching each print means the call did not throw.
    module.freeDevice(device);
    System.out.println("freeDevice: no error");
    module.unplug();
    System.out.println("unplug: no error");
  }
}
