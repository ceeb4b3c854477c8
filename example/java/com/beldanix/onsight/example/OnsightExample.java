/*
 * Drives one whole session of the library under Robolectric, playing both the host app and its
 * native core, and prints each call's result through say. run first shapes the simulated device:
 * permissions, one back camera, a pass-through encoder, a sine-wave microphone, a Bluetooth
 * headset profile and an accessory file. It then hands over the application context and
 * initializes the capture, audio, headset and accessory parts in that order. Next it drives
 * preview, encoding and a still, records audio and replays it through the core's queues, exchanges
 * bytes with the accessory, routes a spoken command, and shuts each part down. Work posted to the
 * main looper runs only when idle advances Robolectric's clock, so each idle call is where posted
 * steps take effect.
 */
package com.beldanix.onsight.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.core.AndroidRenderer;
import com.beldanix.onsight.core.AndroidSurfaceView;
import com.beldanix.onsight.core.EncodedFrame;
import com.beldanix.onsight.core.IAndroidCamera;
import com.beldanix.onsight.core.iODManager;
import com.beldanix.onsight.iristick.IristickManager;
import com.beldanix.onsight.nativecore.NativeCore;
import com.beldanix.onsight.streams.AudioRecordJni;
import com.beldanix.onsight.streams.AudioTrackJni;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.OclAudioManager;
import com.dalvefen.sdk.barcode.ScanResult;
import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.support.app.IristickApp;

import mono.android.Runtime;
import mono.com.dalvefen.sdk.barcode.ScannerFragment_ListenerImplementor;
import pelvelix.IriStickRegistrar_IristickVoiceEventCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * Plays the host's part, the app and its native core on Robolectric, and walks one session
 * through the library, printing what each call returns. Run it with
 * mvn -B -q test -Dtest=OnsightExample [-Dexample.dir=DIR -Dexample.width=W -Dexample.height=H
 * -Dexample.frames=N -Dexample.audioMs=MS].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnsightExample {
    /**
     * Handle passed wherever the library expects the native core; the same value goes to every
     * initialize call and long constructor below.
     */
    private static final long CORE = 1L;
    /**
     * The core's recorded audio and pending playback are looked up by these client handles, so
     * recording and playback must each keep using their own value.
     */
    private static final long MICROPHONE_CLIENT = 11L;
    private static final long SPEAKER_CLIENT = 12L;

    private static void say(String what, Object result) {
        System.out.println("onsight> " + what + " = " + result);
    }

    /**
     * Advances Robolectric's paused main looper by ms and runs whatever became due; idle(0) runs
     * only what is already posted. Without these calls, callbacks the library posts to the main
     * thread never fire.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The core calls the library's Java methods through JNI, whatever their access. */
    private static Object jni(Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only and takes the first declared method that fits,
        // so overloads of equal arity are not told apart. Inherited methods are not searched,
        // because getDeclaredMethods covers only the target's own class.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // setAccessible lets private and package-private methods be invoked, as a JNI call
                // could.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls the type's constructor that takes a long, whatever its access, passing the core handle
     * the way the core would; throws NoSuchMethodException when there is no such constructor.
     */
    private static Object construct(Class<?> type, long handle) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(handle);
    }

    @Test
    public void run() throws Exception {
        // Each setting is a system property with a default, so the run can be resized from the
        // command line; Integer.getInteger falls back to the default when the property is missing
        // or not a number.
        File dir = new File(System.getProperty("example.dir", "target/example"));
        int width = Integer.getInteger("example.width", 320);
        int height = Integer.getInteger("example.height", 240);
        int frames = Integer.getInteger("example.frames", 5);
        int audioMs = Integer.getInteger("example.audioMs", 1000);
        // mkdirs leaves an existing folder as it is, and its result is not checked.
        dir.mkdirs();

        // The device: one back camera, a microphone that hums, and the hub's accessory file; the
        // user has granted the app's permissions.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // The device's H.264 encoder, whose buffers hold a whole frame (a stand-in that passes the
        // frame through).
        int frameSize = width * height * 3 / 2;
        // Both codec buffer sizes equal frameSize, 1.5 bytes per pixel, so 320x240 gives 115200.
        // Each input buffer is copied straight to the output, so an encoded frame is as large as
        // the raw frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        // Fills each read with a 440 Hz sine of amplitude 8000 at 8000 samples per second as
        // 16-bit little-endian values; sample keeps counting across calls, so the wave continues
        // from one read to the next.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // i + 1 < size stops before a trailing odd byte, which is left untouched even
                // though the full size is returned.
                for (int i = 0; i + 1 < size; i += 2) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                try {
                    // Slows every read by 40 ms, so the recording paces itself against the
                    // wall-clock wait further down.
                    Thread.sleep(40);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        // Android's Bluetooth headset service, and the SCO state it keeps as a sticky broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        // Being sticky, this broadcast is delivered at once to any receiver registered later,
        // which then sees the disconnected SCO state.
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        // The hub's initial text is 11 ASCII bytes, which matches the 11-byte buffer read from the
        // accessory later; it is read back at the end of the accessory step.
        File hub = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
        Files.write(hub.toPath(), "hub says hi".getBytes(StandardCharsets.US_ASCII));

        // The app hands over its context and starts each part.
        Context.SetApplicationContext(app);
        // Each call the library makes into the app runtime is printed with its method name and its
        // first argument, or an empty string when there is none.
        Runtime.setHandler((peer, method, args) -> say("app runtime received " + method, args.length > 0 ? args[0] : ""));
        // The renderer fetched next comes from the capture manager, so initialize must come first;
        // idle(0) runs the startup work it posted.
        AndroidCaptureManager.initialize(CORE);
        idle(0);
        AndroidRenderer renderer = AndroidCaptureManager.getAndroidRenderer();
        AndroidCaptureManager.setView(new AndroidSurfaceView(app, renderer));
        // Android's GL thread creates and sizes the viewfinder surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        // The app places the viewfinder in its view and shows it.
        renderer.setViewfinderFrame(0, 1280, 720, 0);
        renderer.setViewfinderVisible(true);
        idle(0);
        say("OclAudioManager.initialize", OclAudioManager.getOclAudioManager().initialize(app, CORE));
        IristickManager.Init(app);
        // Both objects are built through their long constructor with the core handle, as the core
        // would do; the references are not kept.
        construct(IristickManager.class, CORE);
        construct(com.beldanix.onsight.iristick.IristickCaptureManager.class, CORE);
        iODManager.Initialize();

        // Camera, preview, encoding, still.
        AndroidCaptureManager.setHasCameraPermission(true);
        IAndroidCamera.CameraId[] ids = AndroidCaptureManager.getCameraIds();
        // ids[0] would throw on an empty array; the camera added above keeps the array non-empty.
        say("getCameraIds", ids.length + " camera(s), first " + ids[0].mId + " facing " + ids[0].mFacing);
        say("openMainCamera", AndroidCaptureManager.openMainCamera());
        say("startCameraPreview", AndroidCaptureManager.startCameraPreview());
        say("configureEncoder", AndroidCaptureManager.configureEncoder(width, height, 1000000, 30, 30));
        say("startEncoding", AndroidCaptureManager.startEncoding());
        int read = 0;
        // Polls for at most 100 ticks. Each tick advances the clock 33 ms, about 30 fps, and waits
        // up to 50 for a frame. The loop stops once the requested number of frames is read, and
        // every frame taken is handed back with releaseEncodedFrame before the next poll.
        for (int tick = 0; tick < 100 && read < frames; tick++) {
            idle(33);
            EncodedFrame frame = AndroidCaptureManager.getNextEncodedFrame(50);
            if (frame != null) {
                read++;
                say("getNextEncodedFrame", frame.mSize + " bytes at " + frame.mTimestampUs + " us");
                AndroidCaptureManager.releaseEncodedFrame(frame);
            }
        }
        say("stopEncoding", AndroidCaptureManager.stopEncoding());
        // The preview is frozen so the still comes from the held frame; freeze(false) resumes it
        // only after the still's state has been read.
        AndroidCaptureManager.freeze(true);
        idle(0);
        String still = new File(dir, "still.jpg").getPath();
        say("captureStill (frozen frame) " + still, AndroidCaptureManager.captureStill(still, 90));
        say("getStillImageState", AndroidCaptureManager.getStillImageState(1000));
        AndroidCaptureManager.freeze(false);

        // Audio: the core records about audioMs to a WAV file, then plays it back.
        // WAV files go into the folders the app sets.
        AudioRecordJni.mPCMFilePath = dir.getPath();
        AudioTrackJni.mPCMFilePath = dir.getPath();
        AudioRecordJni recorder = AudioRecordJni.getAudioRecordJni();
        // The MIC source and 8000 match the simulated microphone's 8000 samples per second.
        say("AudioRecordJni.initialize", jni(recorder, "initialize", MICROPHONE_CLIENT, MediaRecorder.AudioSource.MIC, 40, 8000, 2, 0));
        say("AudioRecordJni.start", jni(recorder, "start", MICROPHONE_CLIENT));
        say("AudioRecordJni.startSavingToFile", jni(recorder, "startSavingToFile"));
        // Recording runs for audioMs of wall-clock time, and the source's 40 ms sleep decides how
        // many reads fit into it.
        Thread.sleep(audioMs);
        say("AudioRecordJni.stop", jni(recorder, "stop", MICROPHONE_CLIENT));
        say("AudioRecordJni.deinitialize", jni(recorder, "deinitialize", MICROPHONE_CLIENT));
        byte[] recorded = NativeCore.recordedAudio(MICROPHONE_CLIENT);
        say("bytes recorded by the core", recorded.length);
        // Feeds the recording to the speaker client in 640-byte chunks, which is 320 two-byte
        // samples, 40 ms of one channel at 8000 per second. A tail shorter than 640 bytes is
        // dropped.
        for (int offset = 0; offset + 640 <= recorded.length; offset += 640) {
            NativeCore.queuePlayback(SPEAKER_CLIENT, java.util.Arrays.copyOfRange(recorded, offset, offset + 640));
        }
        // The player uses the same 8000 and 40 as the recorder, on the speaker client whose queue
        // was just filled.
        AudioTrackJni player = new AudioTrackJni(SPEAKER_CLIENT, 8000, 40, 2);
        say("AudioTrackJni.initialize", jni(player, "initialize", 1, 0));
        say("AudioTrackJni.startSavingToFile", jni(player, "startSavingToFile"));
        say("AudioTrackJni.start", jni(player, "start"));
        // Waits for the core's speaker queue to empty, checking every 20 ms at most 100 times,
        // about 2 s; after that, playback is stopped even if data is left.
        for (int wait = 0; wait < 100 && NativeCore.pendingPlayback(SPEAKER_CLIENT) > 0; wait++) {
            Thread.sleep(20);
        }
        say("AudioTrackJni.stop", jni(player, "stop"));
        jni(player, "deinitialize");
        // Lists the WAV files the recorder and the player wrote into dir, with their sizes.
        for (File file : dir.listFiles((d, name) -> name.endsWith(".wav"))) {
            say("WAV file " + file.getName(), file.length() + " bytes");
        }

        // The hub attaches: the app hands Android's accessory-attached intent on as this broadcast.
        // Bytes go both ways.
        UsbAccessory accessory = new UsbAccessory("Beldanix", "iOD", "Onsight Hub", "1.0", null, "0001");
        // The custom action is broadcast in place of Android's attached intent, carrying the
        // accessory in the standard UsbManager extra; idle(0) then runs the receiver on the main
        // looper.
        app.sendBroadcast(new Intent("com.beldanix.onsight.ACCESSORY_ATTACHED").putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        idle(0);
        say("IsAccessoryConnected", iODManager.IsAccessoryConnected());
        byte[] bytes = new byte[11];
        say("ReadBytes", iODManager.ReadBytes(bytes, bytes.length) + " bytes: " + new String(bytes, StandardCharsets.US_ASCII));
        iODManager.WriteBytes("core says hello".getBytes(StandardCharsets.US_ASCII));
        // The write gets 200 ms before the hub file is read back.
        Thread.sleep(200);
        say("the hub now holds", new String(Files.readAllBytes(hub.toPath()), StandardCharsets.US_ASCII));

        // The headset: a voice command spoken to it reaches the app.
        IristickApp.setHeadset(new Headset("IS-0001"));
        IristickManager.startListening();
        say("headset connection reports to the core", NativeCore.iristickConnections().size());
        IristickManager.SetIristickVoiceEventCallback(new IriStickRegistrar_IristickVoiceEventCallback());
        IristickManager.RegisterVoiceCommands(Collections.singletonList("take picture"));
        // The spoken phrase matches the single command registered just above.
        say("speak \"take picture\"", IristickApp.speak("take picture"));

        // The barcode scanner's listener glue.
        ScannerFragment_ListenerImplementor scanner = new ScannerFragment_ListenerImplementor();
        // An 8x8 bitmap with no results, then an error, exercise both listener callbacks.
        scanner.onScanResult(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new ScanResult[0]);
        scanner.onError();

        // Shut down.
        IristickManager.UnregisterVoiceCommands();
        IristickManager.stopListening();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        idle(0);
        iODManager.Deinitialize();
        OclAudioManager.getOclAudioManager().deinitialize();
        say("stopCameraPreview", AndroidCaptureManager.stopCameraPreview(true));
        AndroidCaptureManager.deinitialize();
        say("system commands the core received", NativeCore.systemCommands().size());
        say("accessory connection reports", NativeCore.accessoryConnections());
    }
}
