/*
 * Tests the USB accessory link that iODManager keeps, against Robolectric's UsbManager, which
 * opens an accessory as a temporary file seeded here with five bytes. Attach and detach are
 * simulated by broadcasts followed by idling the main looper, and NativeCore.accessoryConnections
 * lists the connected flags reported so far, so tests can check the sequence. Writes go through a
 * background writer thread and appear in the file later, so the tests wait for them with waitFor.
 * The tests cover reading and writing both ways, dropped writes while closed, restarting the
 * writer on reattach, and a read that runs past the end of the data.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.Jni.field;
import static com.beldanix.onsight.Jni.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.beldanix.onsight.nativecore.NativeCore;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.RepeatingTaskThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IODManagerTest {
    private Application app;
    private UsbAccessory accessory;
    private File accessoryFile;

    @Before
    public void setUp() throws Exception {
        // Clears what NativeCore recorded, so each test's connection list starts empty.
        NativeCore.reset();
        app = RuntimeEnvironment.getApplication();
        // The application context is set before Initialize, which needs it to reach the app and
        // its broadcasts.
        Context.SetApplicationContext(app);
        accessory = new UsbAccessory("Beldanix", "iOD", "Onsight Hub", "1.0", null, "0001");
        // Robolectric's UsbManager opens an accessory as this file.
        accessoryFile = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        // Seeds the accessory with "hello", the five bytes the reads expect.
        Files.write(accessoryFile.toPath(), "hello".getBytes(StandardCharsets.US_ASCII));
        iODManager.Initialize();
    }

    @After
    public void tearDown() {
        // Detaching here as well leaves no link open even when a test ended attached.
        detach();
        iODManager.Deinitialize();
    }

    private void attach() {
        // Uses the app's own attach action, with the accessory passed as the standard UsbManager
        // extra.
        app.sendBroadcast(new Intent("com.beldanix.onsight.ACCESSORY_ATTACHED").putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detach() {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String accessoryContents() {
        try {
            return new String(Files.readAllBytes(accessoryFile.toPath()), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            // Turns an I/O failure into an assertion failure, since the waitFor lambdas cannot
            // throw checked exceptions.
            throw new AssertionError(e);
        }
    }


    @Test
    public void bytesTravelBothWaysUntilTheHubIsDetached() {
        attach();
        assertTrue(iODManager.IsAccessoryConnected());
        assertEquals(Arrays.asList(true), NativeCore.accessoryConnections());

        byte[] read = new byte[5];
        assertEquals(5, iODManager.ReadBytes(read, 5));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), read);

        iODManager.WriteBytes("abc".getBytes(StandardCharsets.US_ASCII));
        // The write lands after the five bytes just read, so the file becomes "helloabc".
        assertTrue(waitFor(() -> accessoryContents().equals("helloabc"), 5000));

        detach();
        assertFalse(iODManager.IsAccessoryConnected());
        assertEquals(Arrays.asList(true, false), NativeCore.accessoryConnections());
    }

    @Test
    public void writesWhileClosedAreDroppedAndAReattachRestartsTheWriter() {
        // Written before any attach, so it must never reach the file.
        iODManager.WriteBytes("lost".getBytes(StandardCharsets.US_ASCII));
        attach();
        detach();
        RepeatingTaskThread writer = (RepeatingTaskThread) field(iODManager.class, "mWriteThread");
        // Detaching stops the writer thread, so a write made afterwards is dropped and the file
        // still reads "hello".
        assertTrue(waitFor(() -> !writer.isRunning(), 5000));
        iODManager.WriteBytes("gone".getBytes(StandardCharsets.US_ASCII));
        assertEquals("hello", accessoryContents());

        attach();
        // Reattaching restarts the same writer thread object.
        assertTrue(writer.isRunning());
        iODManager.WriteBytes("xyz".getBytes(StandardCharsets.US_ASCII));
        // Nothing was read this time, so "xyz" overwrites the first three bytes and the file
        // becomes "xyzlo".
        assertTrue(waitFor(() -> accessoryContents().equals("xyzlo"), 5000));
        assertEquals(Arrays.asList(true, false, true), NativeCore.accessoryConnections());

        // The hub's stream ends part way through a read: nothing is read and the link closes.
        assertEquals(0, iODManager.ReadBytes(new byte[4], 4));
        assertFalse(iODManager.IsAccessoryConnected());
    }
}
