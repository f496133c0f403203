/*
 * Stand-in for the game server that lets the client's code run; it is not a rebuilt game server.
 * This file reaches the client's own classes, so that both sides share one set of rules: KeyDeriver (MD5 and
 * HMAC-MD5 for the session key), StreamCipher (the connection cipher) and TableController.evaluateHand (hand
 * ranking). The client classes sit in the default package, which a named package cannot import, so they are
 * called by reflection.
 */
package pokerserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ClientRules {
    private static final Object keyDeriver;
    private static final Method digest;
    private static final Method deriveBlock;
    private static final Constructor newCipher;
    private static final Method transform;
    private static final Method evaluateHand;

    static {
        try {
            Class kd = Class.forName("KeyDeriver");
            keyDeriver = kd.newInstance();
            digest = kd.getMethod("digest", new Class[] { byte[].class, byte[].class, int.class });
            deriveBlock = kd.getMethod("deriveBlock", new Class[] { byte[].class, byte[].class, byte[].class, int.class });
            Class sc = Class.forName("StreamCipher");
            newCipher = sc.getConstructor(new Class[] { boolean.class, byte[].class, byte[].class });
            transform = sc.getMethod("transform", new Class[] { byte.class });
            Class tc = Class.forName("TableController", false, ClientRules.class.getClassLoader());
            evaluateHand = tc.getMethod("evaluateHand", new Class[] { int[].class, int[].class, int.class });
        } catch (Exception e) {
            throw new RuntimeException("client classes not found on the class path: " + e);
        }
    }

    private ClientRules() {
    }

    private static Object call(Method m, Object target, Object[] args) {
        try {
            return m.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getTargetException().toString());
        }
    }

    /**
     * The 32-byte session key exactly as ServerConnection builds it: MD5 of the password's low bytes in a
     * 32-byte array, then HMAC-MD5 of the client nonce and of the server nonce.
     */
    static byte[] sessionKey(String password, byte[] clientNonce, byte[] serverNonce) {
        byte[] pw = new byte[password.length()];
        for (int i = 0; i < pw.length; i++) {
            pw[i] = (byte) password.charAt(i);
        }
        byte[] keyHash = new byte[32];
        byte[] key = new byte[32];
        call(digest, keyDeriver, new Object[] { pw, keyHash, new Integer(0) });
        call(deriveBlock, keyDeriver, new Object[] { keyHash, clientNonce, key, new Integer(0) });
        call(deriveBlock, keyDeriver, new Object[] { keyHash, serverNonce, key, new Integer(16) });
        return key;
    }

    /** true encrypts (the server's sending side), false decrypts (what the client sends). */
    static Object newCipher(boolean encrypt, byte[] key, byte[] iv) {
        try {
            return newCipher.newInstance(new Object[] { Boolean.valueOf(encrypt), key, iv });
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte transform(Object cipher, byte b) {
        return ((Byte) call(transform, cipher, new Object[] { new Byte(b) })).byteValue();
    }

    /** Larger is better; the hand class is the value shifted right by 20. */
    static int evaluateHand(int[] hole, int[] board, int boardCount) {
        return ((Integer) call(evaluateHand, null, new Object[] { hole, board, new Integer(boardCount) })).intValue();
    }
}
