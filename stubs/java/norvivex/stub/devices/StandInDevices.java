// Stand-in for the USB devices (stubs/): not part of the console. The plugged stand-in devices and
// their buttons and reports, as the usb4java, JInput and hid4java stand-ins of this folder hand
// them to the console's own code.
package norvivex.stub.devices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plugged devices, changed by commands: {@code usb-plug <kind>}, {@code usb-unplug <kind>},
 * {@code usb-press <kind> <button>}, {@code usb-release <kind> <button>},
 * {@code tipro <hook 0|1> <button code hex>} (one 8-byte report), {@code usb-list}. Kinds:
 * {@code footswitch} (Footswitch 750 USB, one pedal), {@code tm3} (TM3-LS-USB V2, buttons 0-2),
 * {@code tipro} (TIPRO handset/speakerbox, HID reports).
 */
public final class StandInDevices {

    /** One plugged device; JInput devices have buttons, HID devices a report queue. */
    public static final class Plugged {
        public final String kind;
        public final String name;
        public final int vendorId;
        public final int productId;
        public final int address;
        public final int usagePage;
        public final float[] buttons;
        /** One report queue for each open handle of the device, as each reader gets every report. */
        public final List<BlockingQueue<byte[]>> readers = new CopyOnWriteArrayList<>();

        Plugged(String kind, String name, int vendorId, int productId, int address, int usagePage, int buttons) {
            this.kind = kind;
            this.name = name;
            this.vendorId = vendorId;
            this.productId = productId;
            this.address = address;
            this.usagePage = usagePage;
            this.buttons = new float[buttons];
        }

        public boolean isPlugged() {
            return PLUGGED.contains(this);
        }
    }

    public static final List<Plugged> PLUGGED = new CopyOnWriteArrayList<>();
    private static int nextAddress = 2;

    private StandInDevices() {
    }

    /** Makes JInput list the stand-in controllers only; call before the console starts. */
    public static void install() {
        System.setProperty("jinput.plugins", StandInControllerEnvironment.class.getName());
        System.setProperty("jinput.useDefaultPlugin", "false");
    }

    public static Plugged find(String kind) {
        for (Plugged p : PLUGGED) {
            if (p.kind.equals(kind)) {
                return p;
            }
        }
        return null;
    }

    public static synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        Plugged p = w.length > 1 ? find(w[1]) : null;
        switch (w[0]) {
            case "usb-plug" -> {
                if (p != null) {
                    return w[1] + " is plugged already";
                }
                int address = nextAddress++;
                Plugged device = switch (w[1]) {
                    case "footswitch" -> new Plugged("footswitch", "Footswitch 750 USB", 0x23B3, 0x4010, address, 0x0001, 1);
                    case "tm3" -> new Plugged("tm3", "TM3-LS-USB V2", 0x22B6, 0x010C, address, 0x000C, 3);
                    case "tipro" -> new Plugged("tipro", "TIPRO Handset", 0x1222, 0x0010, address, 0x000B, 0);
                    default -> null;
                };
                if (device == null) {
                    return "unknown kind " + w[1];
                }
                PLUGGED.add(device);
                return "plugged " + device.name;
            }
            case "usb-unplug" -> {
                if (p == null) {
                    return "not plugged";
                }
                PLUGGED.remove(p);
                return "unplugged " + p.name;
            }
            case "usb-press", "usb-release" -> {
                if (p == null || w.length < 3 || Integer.parseInt(w[2]) >= p.buttons.length) {
                    return "no such device or button";
                }
                p.buttons[Integer.parseInt(w[2])] = w[0].equals("usb-press") ? 1f : 0f;
                return p.name + " button " + w[2] + (w[0].equals("usb-press") ? " down" : " up");
            }
            case "tipro" -> {
                Plugged t = find("tipro");
                if (t == null || w.length < 3) {
                    return "tipro not plugged (usb-plug tipro) or usage: tipro <hook 0|1> <code hex>";
                }
                byte[] report = new byte[8];
                report[0] = (byte) Integer.parseInt(w[1]);
                report[1] = (byte) Integer.parseInt(w[2], 16);
                t.readers.forEach(r -> r.add(report));
                return "tipro report hook=" + w[1] + " button=0x" + w[2];
            }
            case "usb-list" -> {
                StringBuilder sb = new StringBuilder();
                for (Plugged d : PLUGGED) {
                    sb.append(String.format("%s %04x:%04x %s%n", d.kind, d.vendorId, d.productId, d.name));
                }
                return sb.toString().trim();
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Starts the console with the stand-in devices; the device commands are read from standard
     * input. Arguments are the console's.
     */
    public static void main(String[] args) throws Exception {
        install();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) {
                        String answer = command(line);
                        System.out.println(answer == null ? "unknown command" : answer);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "stand-in-devices");
        reader.setDaemon(true);
        reader.start();
        norvivex.dc.core.Launcher.main(args);
    }
}
