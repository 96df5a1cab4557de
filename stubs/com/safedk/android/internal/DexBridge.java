// Stand-in for SafeDK's DexBridge: turns a type descriptor such as "Landroid/content/Intent;" into
// a new, empty instance of the class that it names.
package com.safedk.android.internal;

public class DexBridge {
    public static Object generateEmptyObject(String descriptor) {
        String className = descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + descriptor, e);
        }
    }
}
