/*
 * Loads the native "avtkncsp" library and exposes token discovery through two native entry points,
 * with small helpers for byte arrays. init loads the library and then calls init0, so it must
 * succeed before enumerate0, which as a native method needs the library loaded. Both init and
 * enumerate hold the shared lock, so native calls from this class never overlap. findToken builds
 * on enumerate by scanning each token's container names.
 */
package by.peltelin.crypto.avtkncsp;

import java.io.IOException;

import by.peltelin.crypto.pkcs11.provider.lib.avtoken.NativeLibraryLoader;
import sun.security.util.Debug;

public class TokenLibrary {
    public static final int DEVICE_ANY = -1;
    public static final int DEVICE_AVTOKEN = 0x01;
    public static final int DEVICE_AVPASS = 0x02;

    /**
     * Package-private so other classes in this package can serialize on the same monitor.
     */
    static final Object lock = new Object();
    private static final Debug debug = Debug.getInstance("avtkncsp");
    
    public static void init() throws TokenException {
        synchronized(lock) {
            if(debug != null) {
                debug.println("TokenLibrary.init()");
            }
            // IOException and UnsatisfiedLinkError are both rethrown as TokenException with the
            // original as cause.
            try {
                NativeLibraryLoader.getInstance("avtkncsp").loadLibrary("avtkncsp");
            } catch (IOException | UnsatisfiedLinkError e) {
                throw new TokenException("could not load native library avtkncsp", e);
            }
            // Reached only when loading succeeded, since a failure throws before this point.
            init0();
        }
    }
    
    public static Token[] enumerate() throws InvalidTokenStateException {
        return enumerate(DEVICE_ANY);
    }

    /**
     * Returns the first token holding a container whose name matches ignoring case and that the
     * token reports present, or null when none matches; a null containerName throws
     * NullPointerException once any container name is compared.
     */
    public static Token findToken(String containerName)
            throws InvalidTokenStateException, TokenNotFoundException {

        if (debug != null) {
            debug.println("TokenLibrary.findToken(" + containerName + ")");
        }

        Token[] tokens = enumerate();
        for (Token token : tokens) {
            TokenContainersEnumeration containers =
                    new TokenContainersEnumeration(token, false);

            while (containers.hasMoreElements()) {
                String name = containers.nextElement();
                // The presence check runs only after the name matches.
                if (containerName.equalsIgnoreCase(name) &&
                        token.isContainerPresent(name)) {

                    if (debug != null) {
                        debug.println("TokenLibrary.findToken.token=" + token);
                    }

                    return token;
                }
            }
        }

        return null;
    }
    
    /**
     * type is DEVICE_ANY or one of the device constants; the native call runs under the lock, and
     * the result may be null, which the debug output handles.
     */
    public static Token[] enumerate(int type) throws InvalidTokenStateException {
        synchronized(lock) {
            Token[] ret;
            
            if(debug != null) {
                debug.println("TokenLibrary.enumerate(" + type + ")");
            }
            ret = enumerate0(type);
            if(debug != null) {
                if(ret == null) {
                    debug.println("TokenLibrary.enumerate=null");
                } else {
                    debug.println("TokenLibrary.enumerate.length=" + ret.length);
                    for(Token token : ret) {
                        debug.println("TokenLibrary.enumerate[i]=" + token);
                    }
                }
            }
            return ret;
        }
    }

    private static native Token[] enumerate0(int type) throws InvalidTokenStateException;
    private static native void init0() throws TokenException;

    static final String hexChars = "0123456789ABCDEF";
    static final String array2hex(byte[] value) {
        if(value == null){
            return null;
        }
        final int len = value.length;
        final StringBuilder ret = new StringBuilder(2 * len);
        for(int i = 0; i < len; i++) {
            final int v = value[i];
            // Masking with 0x0f undoes sign extension: byte -1 gives v = -1, so (v >> 4) & 0x0f =
            // 15 and v & 0x0f = 15, producing "FF".
            ret.append(hexChars.charAt((v >> 4) & 0x0f));
            ret.append(hexChars.charAt(v & 0x0f));
        }
        return ret.toString();
    }

    /**
     * Null-safe length that treats a null array as zero bytes.
     */
    static final int length(byte[] arg) {
        return arg == null? 0 : arg.length;
    }
}
