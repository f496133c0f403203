/*
 * Runs a socket session as a state machine on a worker thread that polls every 40 ms. State 2
 * opens the socket, 3 sends the login request, 4 answers the server's challenge, 5 awaits the
 * login result and 7 decodes packets for the PokerScreen handler. Callers invoke startWorker,
 * connect and, after onConnected, login; these only set fields and the state for the worker. Once
 * connected, send methods write under lock through a DataOutputStream over this object, which
 * encrypts each byte into a buffer that flush sends. I/O failures and idle timeouts close the
 * socket and report a reason to the handler.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection extends OutputStream implements Runnable
{
    /**
     * Receives every callback; a successful connect calls onConnected on it without a null check,
     * so it must be set before connect.
     */
    public PokerScreen handler;
    private boolean running;
    /**
     * 1 idle, 2 connect pending, 3 login pending, 4 awaiting challenge, 5 awaiting login result, 7
     * connected, 8 closing silently; both caller threads and the worker write it.
     */
    private int state;
    /**
     * Serialises socket writes between caller threads and the worker's ping replies and challenge
     * answer.
     */
    public Object lock;
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
    /**
     * dataIn decrypts and dataOut encrypts; both are created only when login succeeds, and the
     * send methods depend on dataOut being set.
     */
    private DataInputStream dataIn;
    private DataOutputStream dataOut;
    private StreamCipher cipher;
    private KeyDeriver keyDeriver;
    /**
     * Milliseconds without incoming data, in states other than 1, before the worker disconnects
     * with reason 3.
     */
    private long timeout;
    private String url;
    private String clientName;
    private int clientVersion;
    private int clientType;
    private String userName;
    private String secretKey;
    private Thread worker;
    /**
     * Last value given to sendLong; a -16 packet reports it back through onBalanceChanged.
     */
    private long pendingValue;
    /**
     * Holds encrypted bytes until flush; one flush can carry at most 512 bytes.
     */
    private byte[] outBuffer;
    private int outLength;
    /**
     * Sixteen bytes from each side, exchanged during login and used in deriving the session key.
     */
    private byte[] serverNonce;
    private byte[] clientNonce;
    
    public ServerConnection() {
        this.state = 1;
        this.lock = new Object();
        this.keyDeriver = new KeyDeriver();
        this.timeout = 45000L;
        this.outBuffer = new byte[512];
        this.outLength = 0;
    }
    
    /**
     * Only state 7, reached after a successful login, counts as connected.
     */
    public final boolean isConnected() {
        return this.state == 7;
    }
    
    public final void flush() throws IOException {
        // Bytes stay buffered while output is null; a write failure closes the session with reason
        // 1 instead of throwing.
        if (this.outLength > 0) {
            try {
                if (this.output != null) {
                    this.output.write(this.outBuffer, 0, this.outLength);
                    this.outLength = 0;
                    this.output.flush();
                }
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    // Encrypts each byte into the buffer; flush() sends it.
    public final void write(final int n) throws IOException {
        // A full buffer closes the session with reason 5 and drops the byte, so each message
        // between flushes must fit in 512 bytes.
        if (this.outLength >= 512) {
            this.disconnect(5);
            return;
        }
        // cipher is set only once the challenge is answered, so this path serves the encrypted
        // session.
        this.outBuffer[this.outLength++] = this.cipher.transform((byte)n);
    }
    
    public final void startWorker() {
        // A second call does nothing once the worker has set running.
        if (this.running) {
            return;
        }
        (this.worker = new Thread(this)).start();
    }
    
    public final void connect(final String url) {
        // Clears any unsent bytes and leaves opening the socket to the worker.
        this.outLength = 0;
        this.url = url;
        this.state = 2;
    }
    
    /**
     * Stores the credentials; the worker sends the request on its next pass over the socket opened
     * by connect.
     */
    public final void login(final String userName, final String secretKey, final int clientVersion, final String clientName, final int clientType) {
        this.userName = userName;
        this.secretKey = secretKey;
        this.clientVersion = clientVersion;
        this.clientName = clientName;
        this.clientType = clientType;
        this.state = 3;
    }
    
    /**
     * Like the other send methods, this writes a one-byte opcode and its fields, then flushes so
     * the encrypted buffer goes out; a failure closes the session with reason 1.
     */
    public final void sendHeartbeat() {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(223);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    public final void sendIntFlag(final int value, final boolean flag) {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(244);
                this.dataOut.writeInt(value);
                this.dataOut.writeBoolean(flag);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    public final void sendByte(final int value) {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(103);
                this.dataOut.writeByte(value);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    public final void sendLong(final long value) {
        // pendingValue is stored before writing so that a -16 reply can report the amount sent.
        this.pendingValue = 0L;
        synchronized (this.lock) {
            try {
                this.pendingValue = value;
                this.dataOut.writeByte(224);
                this.dataOut.writeLong(value);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    public final void sendString(final String s) {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(156);
                this.dataOut.writeUTF(s);
                this.dataOut.flush();
            }
            catch (IOException ex) {}
        }
    }
    
    public final void sendBool(final boolean flag) {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(241);
                this.dataOut.writeBoolean(flag);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    /**
     * On the wire the order is opcode 101, first, second, the ints third and fourth, then last,
     * which differs from the parameter order.
     */
    public final void sendEvent(final int last, final int first, final int second, final int third, final int fourth) {
        synchronized (this.lock) {
            try {
                this.dataOut.writeByte(101);
                this.dataOut.writeByte(first);
                this.dataOut.writeByte(second);
                this.dataOut.writeInt(third);
                this.dataOut.writeInt(fourth);
                this.dataOut.writeByte(last);
                this.dataOut.flush();
            }
            catch (IOException ex) {
                this.disconnect(1);
            }
        }
    }
    
    // Closes all streams; reason 666 closes silently without notifying the handler.
    public final void disconnect(final int reason) {
        // Reason codes used here are: 1 I/O failure, 2 unexpected reply code, 3 idle timeout, 5
        // full send buffer, 6 SecurityException, 7 ConnectionNotFoundException. Close errors are
        // ignored so every resource gets its attempt, and state returns to 1 before the handler is
        // told.
        if (this.input != null) {
            try {
                this.input.close();
            }
            catch (Exception ex) {}
        }
        if (this.output != null) {
            try {
                this.output.close();
            }
            catch (Exception ex2) {}
        }
        if (this.connection != null) {
            try {
                this.connection.close();
            }
            catch (Exception ex3) {}
        }
        this.input = null;
        this.output = null;
        this.connection = null;
        this.state = 1;
        if (this.handler != null && reason != 666) {
            this.handler.onDisconnected(reason);
        }
    }
    
    public final void requestShutdown() {
        // The worker sees state 8 on its next pass and disconnects without telling the handler.
        this.state = 8;
    }
    
    /**
     * Discards count bytes of the decrypted stream, one at a time.
     */
    private final void skipBytes(final int count) throws IOException {
        for (int i = 0; i < count; ++i) {
            this.dataIn.readByte();
        }
    }
    
    /**
     * Each pass adds the time since the previous one to idleTime. States that wait for data reset
     * it when bytes arrive, and state 1 resets it on every pass. A Throwable escaping the loop is
     * printed and ends the worker.
     */
    public final void run() {
        this.running = true;
        long lastTime = System.currentTimeMillis();
        long idleTime = 0L;
        byte[] sessionKey = null;
        byte[] cipherIv = null;
        try {
            while (this.running) {
                final long now = System.currentTimeMillis();
                idleTime += now - lastTime;
                lastTime = now;
                switch (this.state) {
                    case 8: {
                        this.disconnect(666);
                        break;
                    }
                    // The idle state never times out, since nothing is expected.
                    case 1: {
                        idleTime = 0L;
                        break;
                    }
                    case 2: {
                        try {
                            // Connector.open blocks this thread; on success, state returns to 1
                            // until login is called.
                            this.connection = (SocketConnection)Connector.open(this.url);
                            this.input = this.connection.openInputStream();
                            this.output = this.connection.openOutputStream();
                            this.state = 1;
                            this.handler.onConnected();
                        }
                        catch (SecurityException ex) {
                            this.disconnect(6);
                        }
                        catch (ConnectionNotFoundException ex2) {
                            this.disconnect(7);
                        }
                        catch (Exception ex3) {
                            this.disconnect(1);
                        }
                        break;
                    }
                    case 3: {
                        // send the login request together with a fresh client nonce
                        try {
                            final DataOutputStream out = new DataOutputStream(this.output);
                            this.serverNonce = new byte[16];
                            this.clientNonce = new byte[16];
                            final Random random = new Random(System.currentTimeMillis());
                            for (int i = 0; i < 16; ++i) {
                                this.clientNonce[i] = (byte)random.nextInt();
                            }
                            // Request layout, unencrypted: opcode 251, client name (UTF), client
                            // type (byte), client version (int), user name (UTF), then the sixteen
                            // nonce bytes.
                            out.writeByte(251);
                            out.writeUTF(this.clientName);
                            out.writeByte(this.clientType);
                            out.writeInt(this.clientVersion);
                            out.writeUTF(this.userName);
                            for (int j = 0; j < 16; ++j) {
                                out.writeByte(this.clientNonce[j]);
                            }
                            out.flush();
                            this.state = 4;
                        }
                        catch (IOException ex4) {
                            this.disconnect(1);
                        }
                        break;
                    }
                    case 4: {
                        // derive the session key from both nonces and answer with the encrypted secret
                        try {
                            // Checking available() avoids blocking, so the loop keeps checking the
                            // timeout while it waits for the reply.
                            if (this.input.available() > 0) {
                                idleTime = 0L;
                                final DataInputStream in = new DataInputStream(this.input);
                                // Reply layout: code -95, a result byte and, for result 0, the
                                // server nonce and a sixteen-byte cipher IV.
                                if (in.readByte() == -95) {
                                    final byte result;
                                    if ((result = in.readByte()) == 0) {
                                        for (int i = 0; i < 16; ++i) {
                                            this.serverNonce[i] = in.readByte();
                                        }
                                        cipherIv = new byte[16];
                                        for (int i = 0; i < cipherIv.length; ++i) {
                                            cipherIv[i] = in.readByte();
                                        }
                                        final byte[] newSessionKey = new byte[32];
                                        final byte[] keyHash = new byte[32];
                                        final byte[] secretBytes = new byte[this.secretKey.length()];
                                        for (int i = 0; i < secretBytes.length; ++i) {
                                            // Each character of the secret is cut to its low eight
                                            // bits.
                                            secretBytes[i] = (byte)this.secretKey.charAt(i);
                                        }
                                        this.keyDeriver.digest(secretBytes, keyHash, 0);
                                        // The 32-byte key comes from two derivation calls on the
                                        // hashed secret, one per nonce, with offsets 0 and 16.
                                        this.keyDeriver.deriveBlock(keyHash, this.clientNonce, newSessionKey, 0);
                                        this.keyDeriver.deriveBlock(keyHash, this.serverNonce, newSessionKey, 16);
                                        this.cipher = new StreamCipher(true, newSessionKey, cipherIv);
                                        sessionKey = newSessionKey;
                                        final DataOutputStream out;
                                        // The answer is opcode 250, the secret's length and the
                                        // secret bytes passed through the new cipher.
                                        synchronized (this.lock) {
                                            (out = new DataOutputStream(this.output)).writeByte(250);
                                            out.writeInt(secretBytes.length);
                                            for (int i = 0; i < secretBytes.length; ++i) {
                                                out.writeByte(this.cipher.transform(secretBytes[i]));
                                            }
                                            out.flush();
                                            this.state = 5;
                                        }
                                        // Ends case 4 after the answer; the code below runs only
                                        // for a nonzero result, which shuts down quietly and
                                        // passes the result to the handler.
                                        break;
                                    }
                                    this.requestShutdown();
                                    this.handler.onLoginResult(result, null);
                                }
                                else {
                                    // Any other first byte closes the session with reason 2.
                                    this.disconnect(2);
                                }
                            }
                        }
                        catch (IOException ex) {
                            this.disconnect(1);
                        }
                        break;
                    }
                    case 5: {
                        try {
                            if (this.input.available() > 0) {
                                idleTime = 0L;
                                final DataInputStream in = new DataInputStream(this.input);
                                // Result layout: code -2 and a result byte; result 14 is followed
                                // by a UTF message.
                                if (in.readByte() == -2) {
                                    final byte result = in.readByte();
                                    String errorMessage = null;
                                    if (result == 0) {
                                        this.state = 7;
                                        // From here, incoming bytes are decrypted by a second
                                        // cipher built from the same key and IV, and dataOut
                                        // routes writes through this object's encrypting buffer.
                                        this.dataIn = new DataInputStream(new CipherInputStream(this.input, new StreamCipher(false, sessionKey, cipherIv)));
                                        this.dataOut = new DataOutputStream(this);
                                    }
                                    else {
                                        if (result == 14) {
                                            errorMessage = in.readUTF();
                                        }
                                        // A failed login closes silently on the next pass; the
                                        // handler learns of it from onLoginResult, not
                                        // onDisconnected.
                                        this.requestShutdown();
                                    }
                                    this.handler.onLoginResult(result, errorMessage);
                                }
                                else {
                                    this.disconnect(2);
                                }
                            }
                        }
                        catch (IOException ex5) {
                            this.disconnect(1);
                        }
                        break;
                    }
                    case 7: {
                        try {
                            if (this.dataIn.available() > 0) {
                                idleTime = 0L;
                                final byte packetType = this.dataIn.readByte();
                                int packetLength = 0;
                                // Every packet except the ping carries an int body length after
                                // its type byte.
                                if (packetType != -7) {
                                    packetLength = this.dataIn.readInt();
                                }
                                switch (packetType) {
                                    case -7: {
                                        // ping: echo the timestamp back
                                        final long timestamp = this.dataIn.readLong();
                                        synchronized (this.lock) {
                                            // The reply uses opcode 248 and goes through the
                                            // encrypting writer like any send.
                                            this.dataOut.writeByte(248);
                                            this.dataOut.writeLong(timestamp);
                                            this.dataOut.flush();
                                            break;
                                        }
                                    }
                                    case -15: {
                                        // Arguments are evaluated left to right, so the fields are
                                        // read as byte, long, long, byte.
                                        this.handler.queueGameResult(this.dataIn.readByte(), this.dataIn.readLong(), this.dataIn.readLong(), this.dataIn.readByte());
                                        break;
                                    }
                                    case -50: {
                                        // Passes -1 with the int read widened to long.
                                        this.handler.onBalanceChanged(-1, (long)this.dataIn.readInt());
                                        break;
                                    }
                                    case -16: {
                                        // Carries no body; the amount is the last one sent by
                                        // sendLong.
                                        this.handler.onBalanceChanged(0, this.pendingValue);
                                        break;
                                    }
                                    case -17: {
                                        // When a reader returns false, packetLength bytes are
                                        // discarded; the next type byte stays aligned only if the
                                        // reader consumed none of the body.
                                        if (!this.handler.readTableState(this.dataIn)) {
                                            this.skipBytes(packetLength);
                                        }
                                        break;
                                    }
                                    case -9: {
                                        if (!this.handler.readLobbyList(this.dataIn)) {
                                            this.skipBytes(packetLength);
                                        }
                                        break;
                                    }
                                    case 80: {
                                        if (!this.handler.readLobbyUpdates(this.dataIn)) {
                                            this.skipBytes(packetLength);
                                        }
                                        break;
                                    }
                                    case 102: {
                                        // A sub-type byte chooses 0 or -1 for readServerMessage;
                                        // it is read before any skip, so skipBytes then drops
                                        // packetLength bytes after it.
                                        if (this.dataIn.readByte() == 0) {
                                            if (!this.handler.readServerMessage(0, this.dataIn)) {
                                                this.skipBytes(packetLength);
                                            }
                                            break;
                                        }
                                        if (!this.handler.readServerMessage(-1, this.dataIn)) {
                                            this.skipBytes(packetLength);
                                        }
                                        break;
                                    }
                                    default: {
                                        if (!this.handler.dispatchPacket(packetType, this.dataIn)) {
                                            this.skipBytes(packetLength);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        catch (IOException ex6) {
                            this.disconnect(1);
                        }
                        break;
                    }
                }
                // Checked after every pass; in the waiting states, silence longer than timeout
                // ends the session with reason 3.
                if (idleTime > this.timeout) {
                    this.disconnect(3);
                }
                try {
                    // The 40 ms pause sets how often incoming data, and state changes made by
                    // other threads, are noticed.
                    Thread.sleep(40L);
                }
                catch (InterruptedException ex7) {}
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
