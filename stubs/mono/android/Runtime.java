// Stand-in for the app runtime (mono.android.Runtime): the runtime is the host and is not part of
// this library. It records the glue types that register, and hands every native callback of a glue
// class to the handler that the host sets.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
    /** What the host's managed code receives: the peer, the native method's name, its arguments. */
    public interface Handler {
        void invoke(Object peer, String method, Object[] args);
    }

    private static final Map<String, Class<?>> sRegistered = new ConcurrentHashMap<>();
    private static volatile Handler sHandler;

    public static void register(String managedType, Class<?> javaType, String methods) {
        sRegistered.put(managedType, javaType);
    }

    public static Class<?> registeredType(String managedType) {
        return sRegistered.get(managedType);
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    /** Called for a glue class's native method, as the runtime's JNI binding would be. */
    public static void dispatch(Object peer, String method, Object... args) {
        Handler handler = sHandler;
        if (handler != null) {
            handler.invoke(peer, method, args);
        }
    }
}
