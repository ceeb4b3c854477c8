// Stand-in for the app runtime's type manager (mono.android.TypeManager): the runtime is the host.
// Activate records which managed type each Java peer stands for.
package mono.android;

import java.util.Map;
import java.util.WeakHashMap;

public class TypeManager {
    private static final Map<Object, String> sActivated = new WeakHashMap<>();

    public static synchronized void Activate(String managedType, String signature, Object instance, Object[] args) {
        sActivated.put(instance, managedType);
    }

    public static synchronized String activatedType(Object instance) {
        return sActivated.get(instance);
    }
}
