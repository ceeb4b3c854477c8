/*
 * Checks IristickManager as the bridge between the headset and two listeners, the native core and
 * the app. Connection changes reach NativeCore as (handle, state) pairs. Recognized voice phrases
 * reach an app callback that is a generated runtime glue class, and touch gestures reach a touch
 * callback. The tests also cover replacing and unregistering voice commands, stopping listening,
 * and registering commands before any headset exists.
 */
package com.beldanix.onsight.iristick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldanix.onsight.nativecore.NativeCore;
import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.support.app.IristickApp;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelvelix.IriStickRegistrar_IristickVoiceEventCallback;

@RunWith(RobolectricTestRunner.class)
public class IristickManagerTest {
    private Headset headset;

    @Before
    public void setUp() {
        // Clears what the fake core recorded so the connection list starts empty. The headset is
        // created but not installed, so each test picks when it connects.
        NativeCore.reset();
        IristickManager.Init((Application) RuntimeEnvironment.getApplication());
        headset = new Headset("IS-0042");
    }

    @After
    public void tearDown() {
        // Callbacks and registrations are static, so they are removed here to keep them from
        // reaching later tests.
        IristickManager.UnregisterVoiceCommands();
        IristickManager.stopListening();
        IristickManager.SetIristickVoiceEventCallback(null);
        IristickApp.setHeadset(null);
    }

    @Test
    public void connectionVoiceAndTouchReachTheCoreAndTheApp() {
        assertTrue(IristickManager.isSupported());
        // The core handle is 31. startListening reports the current state at once, (31, 0) with no
        // headset, and installing one adds (31, 1).
        new IristickManager(31L);
        IristickManager.startListening();
        assertEquals(Arrays.asList(31L, 0L), asList(NativeCore.iristickConnections().get(0)));
        IristickApp.setHeadset(headset);
        assertEquals(Arrays.asList(31L, 1L), asList(NativeCore.iristickConnections().get(1)));
        assertTrue(IristickManager.isHeadsetConnected());

        // The app's callback is the runtime's generated glue class.
        List<Object[]> calls = new ArrayList<>();
        // The handler records each call the glue class forwards to the managed side: the peer
        // object, the method name and the first argument.
        Runtime.setHandler((peer, method, args) -> calls.add(new Object[] { peer, method, args[0] }));
        IriStickRegistrar_IristickVoiceEventCallback appCallback = new IriStickRegistrar_IristickVoiceEventCallback();
        // The managed type name resolves to the glue class, and the new instance reports that same
        // name as its activated type.
        assertSame(IriStickRegistrar_IristickVoiceEventCallback.class,
                Runtime.registeredType("BeldaNix.MCA.IriStickRegistrar+IristickVoiceEventCallback, Main"));
        assertEquals("BeldaNix.MCA.IriStickRegistrar+IristickVoiceEventCallback, Main", TypeManager.activatedType(appCallback));
        IristickManager.SetIristickVoiceEventCallback(appCallback);

        IristickManager.RegisterVoiceCommands(Arrays.asList("zoom in", "take picture"));
        // speak returns whether a registered phrase matched. Only the matching phrase produces one
        // forwarded call, named n_onVoiceEvent and carrying the phrase.
        assertTrue(IristickApp.speak("take picture"));
        assertFalse(IristickApp.speak("hello"));
        assertEquals(1, calls.size());
        assertSame(appCallback, calls.get(0)[0]);
        assertEquals("n_onVoiceEvent", calls.get(0)[1]);
        assertEquals("take picture", calls.get(0)[2]);

        // A new set replaces the old one; after unregistering nothing is heard.
        IristickManager.RegisterVoiceCommands(Arrays.asList("freeze"));
        // "zoom in" no longer matches because the new set replaced the whole old list.
        assertFalse(IristickApp.speak("zoom in"));
        IristickManager.UnregisterVoiceCommands();
        assertFalse(IristickApp.speak("freeze"));

        List<Integer> gestures = new ArrayList<>();
        IristickManager.SetIristickTouchEventCallback(gestures::add);
        IristickManager.StartListeningForTouchEvents();
        // Gesture 4 arrives while listening; gesture 5 after stopListening does not.
        headset.touch(4);
        IristickManager.stopListening();
        headset.touch(5);
        assertEquals(Arrays.asList(4), gestures);
        // After stopListening, removing the headset adds no further connection report, so the list
        // stays at two.
        IristickApp.setHeadset(null);
        assertEquals(2, NativeCore.iristickConnections().size());
    }

    @Test
    public void withoutAHeadsetNoVoiceCommandsAreRegistered() {
        // The callback fails the test if it is ever invoked. Commands registered while no headset
        // is present are not applied when one connects later.
        IristickManager.SetIristickVoiceEventCallback(token -> {
            throw new AssertionError(token);
        });
        IristickManager.RegisterVoiceCommands(Arrays.asList("freeze"));
        IristickApp.setHeadset(headset);
        assertFalse(IristickApp.speak("freeze"));
    }

    /**
     * Turns a two-element [handle, state] array into a list so equality works element by element.
     */
    private static List<Long> asList(long[] values) {
        return Arrays.asList(values[0], values[1]);
    }
}
