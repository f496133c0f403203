import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Framing between ServerConnection and the server stand-in, through the session cipher both ways:
 * a client message is an opcode and a fixed payload with no length, so each must be exactly the
 * size the stand-in reads; the stand-in's ping is the one frame without a length, and is answered.
 */
public class FramingTest {
    private static final byte[] KEY = new byte[32], IV = new byte[16];

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ServerConnection.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static byte[] decrypt(byte[] bytes) {
        StreamCipher cipher = new StreamCipher(false, KEY, IV);
        for (int i = 0; i < bytes.length; i++) bytes[i] = cipher.transform(bytes[i]);
        return bytes;
    }

    private static ServerConnection connected(ByteArrayOutputStream wire) throws Exception {
        ServerConnection sc = new ServerConnection();
        set(sc, "cipher", new StreamCipher(true, KEY, IV));
        set(sc, "output", wire);
        set(sc, "dataOut", new DataOutputStream(sc));
        return sc;
    }

    @Test
    public void clientMessagesHaveTheSizesTheStandInReads() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ServerConnection sc = connected(wire);
        sc.sendHeartbeat();
        sc.sendIntFlag(104, true);
        sc.sendByte(3);
        sc.sendLong(1000);
        sc.sendString("good luck");
        sc.sendBool(false);
        sc.sendEvent(1, 1, 10, 10, 20);
        int[] sent = {0xDF, 0xF4, 0x67, 0xE0, 0x9C, 0xF1, 0x65};

        Method size = Class.forName("pokerserver.ClientLink").getDeclaredMethod("payloadSize", int.class);
        size.setAccessible(true);
        byte[] bytes = decrypt(wire.toByteArray());
        int pos = 0;
        for (int i = 0; i < sent.length; i++) {
            assertEquals(sent[i], bytes[pos] & 255);
            int n = ((Integer) size.invoke(null, Integer.valueOf(sent[i]))).intValue();
            pos += 1 + (n >= 0 ? n : 2 + ((bytes[pos + 1] & 255) << 8 | bytes[pos + 2] & 255));
        }
        assertEquals(bytes.length, pos);
    }

    @Test
    public void standInPingIsAnswered() throws Exception {
        Class<?> msg = Class.forName("pokerserver.ClientLink$Msg");
        Constructor<?> make = msg.getDeclaredConstructor(int.class);
        make.setAccessible(true);
        Object ping = make.newInstance(Integer.valueOf(0xF9));
        Method l = msg.getDeclaredMethod("l", long.class), frame = msg.getDeclaredMethod("frame");
        l.setAccessible(true);
        frame.setAccessible(true);
        l.invoke(ping, Long.valueOf(42L));
        byte[] bytes = (byte[]) frame.invoke(ping);
        StreamCipher seal = new StreamCipher(true, KEY, IV);
        for (int i = 0; i < bytes.length; i++) bytes[i] = seal.transform(bytes[i]);

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        final ServerConnection sc = connected(wire);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        set(sc, "input", in);
        set(sc, "dataIn", new DataInputStream(new CipherInputStream(in, new StreamCipher(false, KEY, IV))));
        set(sc, "state", Integer.valueOf(7));
        Thread reader = new Thread(sc);
        reader.start();
        for (int i = 0; i < 100 && wire.size() < 9; i++) Thread.sleep(20);
        set(sc, "running", Boolean.FALSE);
        reader.join(1000);

        DataInputStream reply = new DataInputStream(new ByteArrayInputStream(decrypt(wire.toByteArray())));
        assertEquals(0xF8, reply.readUnsignedByte());
        assertEquals(42L, reply.readLong());
        assertTrue("the whole frame read", in.available() == 0);
        assertEquals(0, reply.available());
    }
}
