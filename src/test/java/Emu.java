/*
 * Runs a MIDlet inside this JVM under MicroEmulator with no window and lets tests drive it. start
 * builds the emulator context once and reuses it for later starts, while each start gets a fresh
 * in-memory record store and its own application properties. Input goes through press, type or
 * key, and each of these waits on sync so the next step sees the MIDlet's reaction to it. waitFor
 * polls for outcomes that come later, and screenshot reads the frame the headless display
 * component last held.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts a MIDlet in this JVM in MicroEmulator, headless, and drives it: keys, waits, screenshots. */
public final class Emu {

    /** every URL the MIDlet handed to platformRequest, in order */
    public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Shared with the emulator context, so screenshot reads the same frames the MIDlet paints.
     */
    private static NoUiDisplayComponent display;
    /**
     * Made on the first start and kept for every later one; null only before any start has run.
     */
    private static Common common;

    public static synchronized MIDlet start(String midletClass, Map<String, String> appProps) throws IOException {
        // Set before any emulator object is built, so AWT classes load without a real display.
        System.setProperty("java.awt.headless", "true");
        if (common == null) {
            display = new NoUiDisplayComponent();
            EmulatorContext ctx = new EmulatorContext() {
                private final InputMethod im = new J2SEInputMethod();
                private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
                private final FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String name) {
                    // Resources resolve against the running MIDlet's class, so names are looked up
                    // on its classpath.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    // Nothing is opened; the URL is only recorded. Returning false tells the
                    // MIDlet, as MIDP defines it, that it need not exit for the request to be
                    // handled.
                    return false;
                }
            };
            common = new Common(ctx);
        }
        // A new in-memory store on every start, so records saved during one start are gone in the
        // next.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        List<String> params = new ArrayList<String>(Arrays.asList("--appclassloader", "system", midletClass));
        if (appProps != null && !appProps.isEmpty()) {
            // Properties reach the MIDlet as a temporary JAD with one "key: value" line each; for
            // example {A=1} gives the line "A: 1".
            File jad = File.createTempFile("emu", ".jad");
            jad.deleteOnExit();
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            for (Map.Entry<String, String> e : appProps.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
            w.close();
            params.add("--propertiesjad");
            params.add(jad.getAbsolutePath());
        }
        // Parameters must be set before initMIDlet, which starts the named MIDlet. The returned
        // MIDlet is the one the bridge now holds as current.
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // Null when no MIDlet is running, for example after one has exited.
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    public static void waitFor(String what, long ms, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Boolean.TRUE.equals treats a null result like false, so polling goes on. An exception
        // thrown by the condition ends the wait at once.
        while (!Boolean.TRUE.equals(c.call())) {
            // The deadline is checked only after a failed call, so a condition already true never
            // sleeps, and the last try may run slightly past the given time.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** waits until the event thread has handled everything queued so far */
    public static void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        DisplayAccess da = displayAccess();
        if (da == null) {
            return;                                          // the MIDlet has ended (a key that quits): nothing left to handle
        }
        // callSerially runs the runnable only after the events already queued, so the countdown
        // marks that they have all been handled.
        da.getDisplay().callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        // Bounds the wait, so a blocked event thread fails the test instead of hanging it.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event queue did not drain");
        }
    }

    /** a button of the default device: SOFT1 SOFT2 LEFT RIGHT UP DOWN SELECT 0..9 ASTERISK POUND */
    public static void press(String name) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                // '\0' carries no character, so only the button's key event is reported.
                im.buttonPressed(b, '\0');
                im.buttonReleased(b, '\0');
                sync();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** types into the focused TextField of the current Form, like the PC keyboard does */
    public static void type(String text) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char c : text.toCharArray()) {
            J2SEButton b = null;
            for (Object o : DeviceFactory.getDevice().getButtons()) {
                J2SEButton x = (J2SEButton) o;
                // A button matches if it makes c in lowercase letter mode or in digit mode; the
                // first match in the device's button order is used.
                if (x.isChar(c, InputMethod.INPUT_ABC_LOWER) || x.isChar(c, InputMethod.INPUT_123)) {
                    b = x;
                    break;
                }
            }
            im.buttonPressed(b, c);
            im.buttonReleased(b, c);
        }
        // Synced once after the whole text, not after each letter.
        sync();
    }

    /** a raw key code to the current Displayable */
    public static void key(int keyCode) throws InterruptedException {
        // Raw codes skip the button lookup and go straight to the current Displayable.
        DisplayAccess da = displayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        sync();
    }

    /** the last frame of the screen (176x220) */
    public static BufferedImage screenshot() {
        // When the display holds no image there is nothing to copy, so null is returned.
        J2SEMutableImage img = (J2SEMutableImage) display.getDisplayImage();
        if (img == null) {
            return null;
        }
        // Copied into a plain RGB image so ImageIO can save it apart from the emulator's own image
        // type.
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img.getImage(), 0, 0, null);
        g.dispose();
        return out;
    }

    public static File screenshot(String path) throws IOException {
        File f = new File(path);
        // Creates any missing directories before the PNG is written.
        f.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", f);
        return f;
    }
}
