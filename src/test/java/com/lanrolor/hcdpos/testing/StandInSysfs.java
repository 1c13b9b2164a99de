/*
 * Builds fake USB serial and camera entries. Each device gets its own folder under
 * /sys/class/devices holding id files, and a symlink in tty or video4linux points into a subfolder
 * at the depth a kernel uses, so code walking up from the link finds the ids. Tests call clear()
 * between cases, and it refuses to run unless /sys/class is mounted as tmpfs.
 */
package com.lanrolor.hcdpos.testing;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Lays a stand-in sysfs tree under /sys/class and files under /sdcard. The test JVM runs in a
 * private mount namespace where both are empty tmpfs mounts (src/test/bin/java).
 */
public class StandInSysfs {
    /**
     * Each device folder is named after its node, so two nodes never share id files.
     */
    private static final String DEVICES = "/sys/class/devices/";

    /**
     * /sys/class/tty/name as the kernel lays a USB serial node: ttyUSBn four levels below the USB
     * device folder, ttyACMn three levels below; the folder holds idVendor, idProduct, bcdDevice.
     */
    public static void usbTty(String name, String vendor, String product, String bcdDevice) throws IOException {
        String usb = DEVICES + name + "-usb/1-1/";
        // For ttyUSB0 the target is
        // /sys/class/devices/ttyUSB0-usb/1-1/1-1:1.0/ttyUSB0/tty/ttyUSB0, four levels below 1-1.
        // For ttyACM0 it is .../1-1/1-1:1.0/tty/ttyACM0, three levels below.
        String target = usb + (name.startsWith("ttyACM") ? "1-1:1.0/tty/" : "1-1:1.0/" + name + "/tty/") + name;
        usbIds(usb, vendor, product, bcdDevice);
        link("/sys/class/tty/" + name, target);
    }

    /** A UsbDevice with these ids, as the attach and detach broadcasts carry it. */
    public static UsbDevice usbDevice(int vendor, int product) {
        // Only the vendor and product ids vary. The bus path, names, version, empty configuration
        // list and flags are fixed, and the serial reader always answers "1".
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "maker", "device", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return "1"; }
                });
    }

    /** /sys/class/video4linux/name three levels below a USB camera's folder. */
    public static void usbCamera(String name, String vendor, String product) throws IOException {
        String usb = DEVICES + name + "-usb/2-1/";
        usbIds(usb, vendor, product, "0100");
        link("/sys/class/video4linux/" + name, usb + "2-1:1.0/video4linux/" + name);
    }

    private static void usbIds(String usb, String vendor, String product, String bcdDevice) throws IOException {
        write(usb + "idVendor", vendor + "\n");
        write(usb + "idProduct", product + "\n");
        write(usb + "bcdDevice", bcdDevice + "\n");
    }

    private static void link(String path, String target) throws IOException {
        // The target folder is made first, so the link never dangles. The link itself is created
        // without replacing, so making the same name twice throws.
        Files.createDirectories(Paths.get(target));
        Files.createDirectories(Paths.get(path).getParent());
        Files.createSymbolicLink(Paths.get(path), Paths.get(target));
    }

    public static void write(String path, String content) throws IOException {
        Files.createDirectories(Paths.get(path).getParent());
        Files.write(Paths.get(path), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Empties /sys/class and /sdcard. */
    public static void clear() throws IOException {
        // This keeps the deletion below from touching a real /sys/class when the JVM runs outside
        // the private mount namespace.
        if (!new String(Files.readAllBytes(Paths.get("/proc/self/mounts"))).contains(" /sys/class tmpfs ")) {
            throw new IllegalStateException("/sys/class is not the test's tmpfs");
        }
        for (String root : new String[] {"/sys/class", "/sdcard"}) {
            File[] children = new File(root).listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                try (Stream<Path> walk = Files.walk(child.toPath())) {
                    // Reverse order deletes children before their parents, so each folder is empty
                    // when its turn comes. Files.walk does not follow symlinks by default, so a
                    // link is removed without entering its target. Failed deletes are ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }
}
