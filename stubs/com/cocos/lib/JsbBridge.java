package com.cocos.lib;

/**
 * Stand-in for the Cocos engine's script bridge (the engine is not part of this project).
 * The native side registers its callback and sends events to the script side, as with the
 * engine; sendToNative plays the script side's call, and a script listener receives what the
 * native side sends.
 */
public class JsbBridge {

    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static volatile ICallback callback;
    private static volatile ICallback scriptListener;

    public static void setCallback(ICallback cb) {
        callback = cb;
    }

    public static void sendToScript(String arg0, String arg1) {
        // This stub reaches only a listener from setScriptListener and drops the event otherwise;
        // the engine passes it to the script runtime.
        ICallback listener = scriptListener;
        if (listener != null) {
            listener.onScript(arg0, arg1);
        }
    }

    /** The script side's call into native code. */
    public static void sendToNative(String arg0, String arg1) {
        ICallback cb = callback;
        if (cb != null) {
            cb.onScript(arg0, arg1);
        }
    }

    /** Where the script side listens for what native code sends. */
    public static void setScriptListener(ICallback listener) {
        scriptListener = listener;
    }
}
