/*
 * Checks OclAudioManager, which turns platform audio events into system commands for the fake
 * NativeCore under a core handle and applies audio settings for the app. Setup grants the
 * Bluetooth and phone-state permissions, installs a Bluetooth headset profile proxy and a sticky
 * SCO state, then initializes the singleton manager. Broadcasts run on the main looper, so each is
 * followed by idling it before results are read. The tests cover wired and Bluetooth device flags,
 * output routes and the speakerphone, focus and call state, audio mode, USB device lookup, and
 * that deinitialize stops reporting.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.beldanix.onsight.Jni;
import com.beldanix.onsight.nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OclAudioManagerTest {
    /**
     * The handle passed to initialize, which comes back as the handle of each availability
     * command.
     */
    private static final long CORE = 42L;

    private Application app;
    private AudioManager audioManager;
    private BluetoothHeadset headset;
    private OclAudioManager manager;

    @Before
    public void setUp() {
        NativeCore.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
        audioManager = app.getSystemService(AudioManager.class);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The default adapter returns this shadow headset when the manager asks for the headset
        // profile.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The system keeps the last SCO state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        manager = OclAudioManager.getOclAudioManager();
        assertTrue(manager.initialize(app, CORE));
        idle();
        // The wired headset state outlives deinitialize, so each test starts unplugged.
        plug(0, 0);
    }

    @After
    public void tearDown() {
        manager.deinitialize();
    }

    /**
     * Runs the broadcasts and posted work queued on the main looper, so receivers have acted
     * before the test reads results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every recorded command and keeps the last match, so the most recent report wins; it
     * returns null if none matched.
     */
    private static NativeCore.SystemCommand last(CoreApi.ESystemCommand command) {
        NativeCore.SystemCommand found = null;
        for (NativeCore.SystemCommand c : NativeCore.systemCommands()) {
            if (c.command == command.getValue()) {
                found = c;
            }
        }
        return found;
    }

    private static int deviceFlags() {
        NativeCore.SystemCommand c = last(CoreApi.ESystemCommand.AudioDeviceAvailabilityChange);
        assertEquals(CORE, c.handle);
        // value1 holds the device flags. The tests show 0x1 for a wired headset without
        // microphone, 0x2 with one, 0x4 for Bluetooth audio over SCO, and 0 for none.
        return c.value1;
    }

    private void plug(int state, int microphone) {
        // The plug broadcast carries the plugged state and whether the headset has a microphone,
        // each as 0 or 1.
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", state).putExtra("microphone", microphone));
        idle();
    }

    private static void route(CoreApi.EAudioOutputRoute route) {
        // setAudioOutputRoute is a static method reached by reflection, with the route's integer
        // value.
        Jni.call(OclAudioManager.class, "setAudioOutputRoute", route.getValue());
    }

    @Test
    public void wiredHeadsetPlugsAreReportedToTheCore() {
        plug(1, 1);
        assertEquals(0x2, deviceFlags());
        plug(1, 0);
        assertEquals(0x1, deviceFlags());
        plug(0, 0);
        assertEquals(0, deviceFlags());
    }

    @Test
    public void bluetoothHeadsetCarryingAudioOverScoIsReported() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).addConnectedDevice(device);
        headset.setActiveDevice(device);
        // A connected device that is also the active device makes headsetConnected true.
        assertTrue(manager.headsetConnected());

        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertTrue((Boolean) Jni.field(manager, "mScoIsConnected"));
        assertEquals(0x4, deviceFlags());

        // After the device is removed and the disconnect broadcast arrives, the flags fall back to
        // 0 and headsetConnected turns false.
        shadowOf(headset).removeDevice(device);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertEquals(0, deviceFlags());
        assertFalse(manager.headsetConnected());
    }

    @Test
    public void eachOutputRouteSetsTheSpeakerphone() {
        // Speaker and Default turn the speakerphone on. Receiver, ProximitySensorAuto and
        // Bluetooth turn it off, Bluetooth even right after Speaker.
        route(CoreApi.EAudioOutputRoute.AOR_Speaker);
        assertTrue(audioManager.isSpeakerphoneOn());
        route(CoreApi.EAudioOutputRoute.AOR_Receiver);
        assertFalse(audioManager.isSpeakerphoneOn());
        route(CoreApi.EAudioOutputRoute.AOR_Default);
        assertTrue(audioManager.isSpeakerphoneOn());
        route(CoreApi.EAudioOutputRoute.AOR_ProximitySensorAuto);
        assertFalse(audioManager.isSpeakerphoneOn());
        route(CoreApi.EAudioOutputRoute.AOR_Speaker);
        route(CoreApi.EAudioOutputRoute.AOR_Bluetooth);
        assertFalse(audioManager.isSpeakerphoneOn());
        // Default keeps the earpiece while a wired headset is plugged in.
        plug(1, 1);
        route(CoreApi.EAudioOutputRoute.AOR_Default);
        assertFalse(audioManager.isSpeakerphoneOn());
        // An unknown route changes nothing.
        Jni.call(OclAudioManager.class, "setAudioOutputRoute", 99);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void focusAndCallStateReachTheCore() {
        assertTrue(manager.requestFocus());
        // The listener from the last focus request is invoked directly, and a gain is reported as
        // GainedAudioFocus.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(CoreApi.EAudioFocusEvent.GainedAudioFocus.getValue(), last(CoreApi.ESystemCommand.AudioFocusChange).value1);
        assertTrue(manager.abandonFocus());

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A ringing call is reported as a transient focus loss and marks a cell call in progress;
        // going off-hook is reported as a permanent loss.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(CoreApi.EAudioFocusEvent.LostAudioFocusTransient.getValue(), last(CoreApi.ESystemCommand.AudioFocusChange).value1);
        assertTrue(manager.isCellCallInProgress());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(CoreApi.EAudioFocusEvent.LostAudioFocusPermanent.getValue(), last(CoreApi.ESystemCommand.AudioFocusChange).value1);
    }

    @Test
    public void audioModeFollowsTheDeviceProfile() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        // The requested mode is applied as given.
        manager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        ShadowBuild.setModel("HMT-1");
        // With the device model changed through ShadowBuild, a request for MODE_NORMAL leaves the
        // mode at MODE_IN_COMMUNICATION.
        manager.setAudioMode(AudioManager.MODE_NORMAL);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
    }

    @Test
    public void findAudioDeviceFindsAUsbInput() {
        AudioDeviceInfo usb = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
        shadowOf(audioManager).addInputDevice(usb, false);
        int[] usbTypes = { AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET };
        // The lookup returns the registered input whose type is in the list, and null when
        // searching outputs, where no such device exists.
        assertSame(usb, manager.findAudioDevice(AudioManager.GET_DEVICES_INPUTS, usbTypes));
        assertNull(manager.findAudioDevice(AudioManager.GET_DEVICES_OUTPUTS, usbTypes));
    }

    @Test
    public void deinitializeStopsReporting() {
        manager.deinitialize();
        int before = NativeCore.systemCommands().size();
        // After deinitialize, a plug broadcast adds no command and requestFocus fails.
        plug(1, 1);
        List<NativeCore.SystemCommand> after = NativeCore.systemCommands();
        assertEquals(before, after.size());
        assertFalse(manager.requestFocus());
    }
}
