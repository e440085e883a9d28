package testkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's in-process host for tests: starts a MIDlet the way
 * org.microemu.app.Headless does, on a resizable device of the given size,
 * and lets a test press keys and paint the current screen.
 */
public final class Host {

    private Host() {
    }

    /**
     * Starts the MIDlet. With systemLoader its classes are the test's own;
     * without it they come through MicroEmulator's MIDlet class loader from
     * the module's target/classes, as in a real run.
     */
    public static MIDlet start(String midlet, int w, int h, boolean systemLoader) {
        MIDletBridge.clear();
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this) {
                // The host's own lookup knows only the current MIDlet; images go through the
                // context's, which also finds them before startApp.
                public Image createImage(String name) throws IOException {
                    InputStream in = getResourceAsStream(name);
                    if (in == null) {
                        throw new IOException(name + " could not be found.");
                    }
                    try {
                        return createImage(in);
                    } finally {
                        in.close();
                    }
                }
            };
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // From MIDletBridge.clear() until startApp no MIDlet is current, yet a thread that
            // the MIDlet's constructor starts, or one an earlier test's MIDlet left running, may
            // load a resource then.
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : Host.class).getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        List<String> args = new ArrayList<>();
        // Record stores live in memory, not in files.
        args.add("--rms");
        args.add("memory");
        if (systemLoader) {
            args.add("--usesystemclassloader");
        } else {
            args.add("--appclasspath");
            args.add("target/classes");
        }
        args.add("--resizableDevice");
        args.add(String.valueOf(w));
        args.add(String.valueOf(h));
        args.add(midlet);
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Up to 500 x 20 ms = 10 s for a first screen; on timeout the current MIDlet, possibly
        // null, is returned without an error.
        for (int i = 0; i < 500 && current() == null; i++) {
            sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Makes d the current screen and waits until the host has shown it and hidden the last one. */
    public static void show(Displayable d) {
        display().getDisplay().setCurrent(d);
        // Up to 100 x 20 ms = 2 s; the sync after it lets the hide of the last screen run.
        for (int i = 0; i < 100 && current() != d; i++) {
            sleep(20);
        }
        sync();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown, or null once the MIDlet has ended. */
    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key as the device sends it. */
    public static void key(int code) {
        DisplayAccess d = display();
        // Needs a running MIDlet: display() gives null once it has ended, and this would then
        // throw.
        d.keyPressed(code);
        d.keyReleased(code);
        // The sync makes the key's effects visible before the call returns.
        sync();
    }

    public static void press(int code) {
        display().keyPressed(code);
        sync();
    }

    public static void release(int code) {
        display().keyReleased(code);
        sync();
    }

    /** Waits until the host's event queue has handled all that was sent so far. */
    public static void sync() {
        // A screen change runs its show event first and only then queues the hide event of the
        // screen it replaces, so one pass can return before that hideNotify has run.
        flush();
        flush();
    }

    private static void flush() {
        DisplayAccess d = display();
        if (d == null) {
            return; // the MIDlet has ended
        }
        final Object done = new Object();
        // A one-element array, since the runnable cannot assign a local; the loop checks it, so a
        // run before the wait or a spurious wakeup is handled.
        final boolean[] ran = new boolean[1];
        // callSerially runs the runnable after the events already queued, so its run marks that
        // they are done.
        d.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // At most 10 s; on timeout, or when interrupted (the flag is set again), it returns
            // without saying whether the queue drained.
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Paints the current screen into a w x h image and returns its ARGB pixels. */
    public static int[] paint(int w, int h) {
        // A mutable image, so the screen can be drawn into it; pixel (x, y) lands at y * w + x.
        Image img = Image.createImage(w, h);
        display().paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
