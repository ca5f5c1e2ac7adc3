/*
 * Keeps one shared command channel to a remote host. Queue methods encode a command and append it
 * to commandQueue, and SendTask sends the head every 100 ms through dispatchSend, either as a UDP
 * datagram to port 9300 or over a fresh TCP connection to port 9500. ReceiveTask reads UDP
 * datagrams on port 9300, joins fragments and acknowledges sequenced ones. Both reply paths end in
 * handlePacket, which picks a parser by the first three bytes and reports results to NpaCallback
 * listeners as numeric codes. getInstance builds and initialises the object, and start must run
 * before anything is sent.
 */
package eu.dradelio.mfp1.npa;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.PrintSetting;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;
import eu.dradelio.mfp1.ui.fragments.DialogController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Obtained through getInstance. The package-private constructor only nulls fields, so the queue,
 * callbacks and encoder exist only after init has run. Two kinds of lock matter here. The
 * commandQueue monitor guards every change to the queue. sendTcp2 and sendUdp synchronize on this
 * instance, so a UDP acknowledgement from the receive thread waits behind any TCP exchange in
 * progress.
 */
public class NpaCommand {

    /**
     * Set lazily by getInstance and reset to null by clear. The next getInstance after clear
     * builds and initialises a new object rather than reusing the stopped one.
     */
    public static NpaCommand instance;
    /**
     * Active subscriptions. handleSubscribeResponse adds one for each reply whose status starts
     * with 200, and handleUnsubscribe removes every entry with a matching id. handleSubscribeEvent
     * matches incoming events against getPath, and queueSubscriptionCommand looks entries up by
     * getId.
     */
    public ArrayList<ControlPath> subscriptions;
    public ArrayList<Object> objects;
    SocketAddress remoteAddress;
    public final String logTag = "NpaCommand";
    /**
     * Passed to setSoTimeout after the connection is made, so it limits each blocking read of the
     * TCP reply to 30000 ms. A read that times out throws and enters the retry path of sendTcp2.
     */
    private final int connectTimeout = 30000;
    private final int queueLimit = 100;
    private final int minRetry = 1;
    /**
     * Milliseconds that sendTcp2 sleeps between a failed TCP attempt and the next one.
     */
    private final int retryDelay = 200;
    private final int maxRetries = 5;
    /**
     * Address of the sender of the last datagram. ReceiveTask cuts it out of the socket address
     * text and uses it as the target of the acknowledgement datagram.
     */
    String remoteIp;
    /**
     * FIFO of encoded commands waiting to be sent. Every add, remove and clear happens inside
     * synchronized (commandQueue). SendTask only peeks at the head under the lock, sends without
     * it, and removes that same element afterwards, so an entry stays visible to duplicate checks
     * until its send has finished.
     */
    private ArrayList<QueuedCommand> commandQueue;
    /**
     * Bound by openUdpSocket to local port 9300. The same socket sends commands and
     * acknowledgements and is read by ReceiveTask, and its local port is handed to the encoder as
     * session id.
     */
    DatagramSocket udpSocket;
    /**
     * One builder shared by all queue methods. Each method fills it and at once copies getPacket()
     * into a QueuedCommand, so the bytes of one command are taken before the next call rebuilds
     * the packet.
     */
    NpaCommandBuilder encoder;
    /**
     * Socket of the TCP exchange that sendTcp2 is running or ran last. stop shuts it down so that
     * a blocked read ends.
     */
    Socket tcpSocket;
    DataOutputStream tcpOut;
    DataInputStream tcpIn;
    Session session;
    byte lastCode;
    private boolean running;
    private Thread sendThread;
    private Thread workerThread;
    private Thread receiveThread;
    private SpeedMonitor jobManager;
    private SettingsManager2 settings;
    /**
     * When false, SendTask leaves queued commands in place and sendTcp2 returns without
     * connecting. start sets it and stop clears it.
     */
    boolean tcpActive;
    /**
     * Loop condition of SendTask. The constructor and start set it, and stop or a missing queue
     * clears it.
     */
    boolean sendLoopActive;
    private byte[] buffer;
    private int sequence;
    private String pendingName;
    /**
     * Loop condition of ReceiveTask. It is checked before each blocking receive and again after it
     * returns, so a datagram that arrives while stopping is dropped.
     */
    boolean receiving;
    /**
     * Header of the most recent datagram. hasMore decides whether ReceiveTask keeps buffering
     * fragments, and sequenceNo decides whether it sends an acknowledgement.
     */
    PacketHeader lastHeader;
    /**
     * Listeners, kept unique by identity in addCallback. Each handler walks the list in
     * registration order on the thread that received the reply.
     */
    ArrayList<NpaCallback> callbacks;
    /**
     * Reused for every datagram and zeroed before each receive. DatagramSocket.receive discards
     * whatever does not fit, so each datagram contributes at most 80 bytes.
     */
    byte[] receiveBuffer;
    /**
     * Replaced by a new TlvNode for each container or ink-level message. It holds the tree of the
     * message parsed last.
     */
    TlvNode parser;
    ArrayList<Byte> pendingBytes;
    ReservedG extra;
    ArrayList<ReservedA> reservedList;
    ReservedA reservedA;
    ReservedA reservedB;
    Reserved spare;
    int pendingIndex;
    int pendingCount;

    /**
     * Creates the instance on the first call and runs init on it, so the returned object has its
     * queue, callback list and encoder. The send and receive threads are not started here; start
     * must be called before queued commands go out.
     */
    public static NpaCommand getInstance() {
        if (instance == null) {
            Log2.debug("NpaCommand", "NpaCommand Create");
            instance = new NpaCommand();
            instance.init();
        }
        return instance;
    }

    /**
     * Only receiveBuffer is allocated here; commandQueue, callbacks, subscriptions and encoder
     * stay null until init. The queue methods test commandQueue for null, so on an uninitialised
     * object they do nothing.
     */
    NpaCommand() {
        this.remoteIp = null;
        this.commandQueue = null;
        this.udpSocket = null;
        this.encoder = null;
        this.tcpSocket = null;
        this.tcpOut = null;
        this.tcpIn = null;
        this.session = null;
        this.lastCode = 0;
        this.running = false;
        this.sendThread = null;
        this.workerThread = null;
        this.receiveThread = null;
        this.jobManager = null;
        this.settings = null;
        this.tcpActive = false;
        this.sendLoopActive = true;
        this.buffer = null;
        this.sequence = 0;
        this.pendingName = null;
        this.receiving = true;
        this.lastHeader = null;
        this.callbacks = null;
        this.receiveBuffer = new byte[80];
        this.parser = null;
        this.pendingBytes = null;
        this.extra = null;
        this.reservedList = null;
        this.reservedA = null;
        this.reservedB = null;
        this.spare = null;
        this.pendingIndex = 0;
        this.pendingCount = 0;
    }

    /**
     * Creates the per-instance lists and the encoder, and fetches the settings and SpeedMonitor
     * instances. Because of the null checks, a second call keeps queued commands and registered
     * callbacks, while objects and subscriptions are replaced with empty lists.
     */
    void init() {
        this.objects = new ArrayList<>();
        this.subscriptions = new ArrayList<>();
        this.settings = SettingsManager2.getInstance();
        this.jobManager = SpeedMonitor.getInstance();
        // The empty body compiles only because SpeedMonitor.Listener declares no abstract methods,
        // so this listener adds no handling of its own when registered.
        SpeedMonitor.Listener pCallback = new SpeedMonitor.Listener() {
        };
        this.jobManager.addListener(pCallback);
        this.encoder = new NpaCommandBuilder();
        if (this.commandQueue == null) {
            this.commandQueue = new ArrayList<>();
        }
        if (this.callbacks == null) {
            this.callbacks = new ArrayList<>();
        }
    }

    /**
     * Results reach listeners in two forms. onResponse carries a numeric result code plus
     * whichever of the string, int and boolean arrays that result uses; the others are null. For
     * example, code 3 passes two ints and two booleans, and code 1 passes one string and three
     * ints. onEvent carries the resolved path of a subscription and the raw value text of an event
     * for it.
     */
    public interface NpaCallback {
        void onResponse(int i, String[] strArr, int[] iArr, boolean[] zArr);

        void onEvent(String str, String str2);
    }

    /**
     * A null callback, or an instance whose list was never created, only logs a warning. A
     * callback that is already present as the same object is ignored, so it is notified once per
     * result however often it is added.
     */
    public void addCallback(final NpaCallback c) {
        Log2.debug(this.logTag, "call setCallback()");
        if (this.callbacks != null) {
            if (c != null) {
                for (int i = 0; i < this.callbacks.size(); i++) {
                    if (this.callbacks.get(i) == c) {
                        Log2.debug(this.logTag, "Ignored: already exists!!");
                        return;
                    }
                }
                this.callbacks.add(c);
                return;
            }
        }
        Log2.warning(this.logTag, "Error: cannot set callback.");
    }

    /**
     * Removes by equals. A callback that was never added, or null, leaves the list unchanged.
     */
    public void removeCallback(final NpaCallback c) {
        Log2.debug(this.logTag, "call removeCallback()");
        if (this.callbacks != null) {
            this.callbacks.remove(c);
        }
    }

    /**
     * Stops the threads and sockets first, so no loop is still dispatching into the lists while
     * they are emptied. The queue is then cleared once more, which also catches anything enqueued
     * after stop.
     */
    public void clear() {
        Log2.debug(this.logTag, "NpaCommand->Clear called");
        stop();
        if (this.objects != null) {
            this.objects.clear();
        }
        if (this.callbacks != null) {
            this.callbacks.clear();
        }
        clearCommandQueue();
        // From now on getInstance returns a new object with an empty callback list, so listeners
        // have to be registered again there.
        instance = null;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Opens the UDP socket before starting the threads, because ReceiveTask exits at once when
     * udpSocket is null. Each thread is created only if its field is null, so a second start does
     * not spawn a second pair. stop nulls the fields, so start after stop creates new threads. If
     * the socket cannot be opened, TCP commands still go out while UDP sends are only logged.
     */
    public void start() {
        Log2.debug(this.logTag, "Start Socket Task");
        openUdpSocket();
        this.tcpActive = true;
        this.sendLoopActive = true;
        this.receiving = true;
        if (this.sendThread == null) {
            this.sendThread = new Thread(new SendTask());
            this.sendThread.start();
        }
        if (this.receiveThread == null) {
            this.receiveThread = new Thread(new ReceiveTask());
            this.receiveThread.start();
        }
        this.running = true;
    }

    /**
     * Clears the loop flags first so both threads leave at their next check. The interrupt wakes
     * SendTask from its sleep. ReceiveTask is blocked in receive until closeUdpSocket closes the
     * socket; its IOException handler then re-tests receiving and ends the loop. Commands still
     * queued are discarded.
     */
    public void stop() {
        Log2.debug(this.logTag, "Stop Socket Task");
        this.running = false;
        this.sendLoopActive = false;
        this.tcpActive = false;
        this.receiving = false;
        synchronized (this.commandQueue) {
            this.commandQueue.clear();
        }
        if (this.sendThread != null) {
            this.sendThread.interrupt();
        }
        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
        }
        this.sendThread = null;
        this.receiveThread = null;
        // stop is not synchronized, so this can close the socket while sendTcp2 is reading from
        // it. The read then throws, and because running is already false, sendTcp2 gives up
        // without retrying.
        if (this.tcpSocket != null) {
            try {
                this.tcpSocket.shutdownInput();
                this.tcpSocket.shutdownOutput();
                this.tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        closeUdpSocket();
        try {
            // Gives both threads a moment to see the cleared flags and leave their loops before
            // the caller continues.
            Thread.sleep(50);
        } catch (InterruptedException e2) {
        }
    }

    /**
     * Reads the size without taking the queue lock, so the figure may be stale by the time the
     * caller uses it.
     */
    public int getPendingCount() {
        return this.commandQueue != null ? this.commandQueue.size() : 0;
    }

    /**
     * Chooses the transport by command number. The listed numbers go out as one UDP datagram to
     * port 9300 and return at once; any reply to them arrives through ReceiveTask. Every other
     * number opens a TCP connection to port 9500 and blocks the send thread until the reply has
     * been read and handled. For example, command 5 goes by UDP, while command 16 or 63 goes by
     * TCP.
     */
    public void dispatchSend(byte[] data, String host, int command) {
        switch (command) {
            case 0:
            case 5:
            case 6:
            case 44:
            case 45:
            case 51:
            case 52:
            case 54:
            case 56:
            case 57:
            case 67:
            case 68:
            case 81:
            case 85:
            case 86:
            case 121:
            case 122:
            case 130:
            case 142:
            case 144:
            case 152:
            case 153:
            case 193:
            case 194:
            case 203:
            case 204:
                sendUdp(data, host, 9300);
                break;
            default:
                sendTcp2(data, host, 9500);
                break;
        }
    }

    /**
     * Rejects a null host and the two fixed addresses tested below. It then drops the command if
     * isNotDuplicate finds the same command, host and data already queued. The int data is stored
     * as its decimal text, so queueing command 7 with data 3 for one host twice leaves a single
     * entry whose param is "3".
     */
    public void queueNumericCommand(int command, int data, String host) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        Log2.debug(this.logTag, "setData : command=" + command + ", data=" + data + ", ip=" + host);
                        if (isNotDuplicate(command, host, String.valueOf(data))) {
                            Log2.debug("send IPCheck", "sendNpaNetworkCommand : " + host + ", command " + command);
                            // Command 16 has its own encoder method taking the data. Every other
                            // number goes through the generic sendCommand.
                            if (command != 16) {
                                this.encoder.sendCommand(command, data);
                            } else {
                                this.encoder.setSendPrinterStatusRead(data);
                            }
                            synchronized (this.commandQueue) {
                                this.commandQueue.add(new QueuedCommand(this.encoder.getPacket(), command, data, host));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues with data 0, so the duplicate key param of the entry is "0".
     */
    public void queueCommand(int command, String host) {
        queueNumericCommand(command, 0, host);
    }

    /**
     * The count travels as the command's int data and, through queueNumericCommand, as the text
     * param used for duplicate checks.
     */
    public void queueCommandWithCount(int command, String host, int count) {
        queueNumericCommand(command, count, host);
    }

    /**
     * The parameters are only encoded, not stored; the entry's param is "0". For commands 7, 16
     * and 17, a second call to the same host is therefore dropped even when its params differ.
     */
    public void queueCommandWithParams(int command, String host, CommandParams params) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        if (isNotDuplicate(command, host, null)) {
                            this.encoder.sendInfoCommand(command, params);
                            Log2.debug("send IPCheck", "sendNpaNetworkCommand : " + host + ", command " + command);
                            synchronized (this.commandQueue) {
                                this.commandQueue.add(new QueuedCommand(this.encoder.getPacket(), command, host));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The data string is both encoded into the packet and kept as the entry's param. Duplicates of
     * commands 7, 16 and 17 are therefore judged by exact string equality of the data.
     */
    public void queueCommandWithData(int command, String data, String host) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        Log2.debug(this.logTag, "setData : command=" + command + ", data=" + data + ", ip=" + host);
                        if (isNotDuplicate(command, host, data)) {
                            Log2.debug("send IPCheck", "sendNpaNetworkCommand : " + host + ", command " + command);
                            this.encoder.sendStringCommand(command, data);
                            synchronized (this.commandQueue) {
                                this.commandQueue.add(new QueuedCommand(this.encoder.getPacket(), command, data, host));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Encodes both paper values into one packet under the caller's command number. The entry's
     * param is "0", so duplicate checks see only command and host.
     */
    public void queueMobilePaperSetting(int command, String host, String paperSelfA4, String paperSelfLetter) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        if (isNotDuplicate(command, host, null)) {
                            Log2.debug("send IPCheck", "sendNpaSetMobilePaperSetting : " + host + ", command " + command);
                            this.encoder.sendPaperSettings(paperSelfA4, paperSelfLetter);
                            synchronized (this.commandQueue) {
                                this.commandQueue.add(new QueuedCommand(this.encoder.getPacket(), command, host));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always queues command 63 with param "0". 63 is not in dispatchSend's UDP list, so this
     * setting goes out over TCP and its reply is handled on the send thread.
     */
    public void queueCopySettings(PrintSetting setting, String host) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        if (isNotDuplicate(63, host, null)) {
                            this.encoder.copySettings(setting);
                            synchronized (this.commandQueue) {
                                this.commandQueue.add(new QueuedCommand(this.encoder.getPacket(), 63, host));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false both for a repeat and for an unusable host or missing queue, so callers can
     * rely on it as their only guard. Only commands 7, 16 and 17 are checked; any other number
     * passes. A null param compares as "0", which matches the entries made by the constructors
     * that take no param.
     */
    private boolean isNotDuplicate(int command, String newHost, String newParam) {
        boolean ret = true;
        if (newParam == null) {
            newParam = String.valueOf(0);
        }
        if (newHost == null || this.commandQueue == null || newHost.equals("0.0.0.0") || newHost.equals("0.0.0.1")) {
            return false;
        }
        switch (command) {
            case 7:
            case 16:
            case 17:
                // The queue is copied under the lock and scanned outside it, so enqueuers and
                // SendTask are not held up by the string comparisons. An entry sent in the
                // meantime may still count as present.
                ArrayList<QueuedCommand> copiedArray = new ArrayList<>();
                synchronized (this.commandQueue) {
                    copiedArray.addAll(this.commandQueue);
                }
                for (int newInt = 0; newInt < copiedArray.size(); newInt++) {
                    if (copiedArray.get(newInt).getCommand() == command && copiedArray.get(newInt).getHost().equals(newHost) && copiedArray.get(newInt).getParam().equals(newParam)) {
                        Log2.debug(this.logTag, "Already exist NPA command in queue.");
                        ret = false;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * One queued send: the encoded bytes plus the command, host and param used for routing and
     * duplicate checks. QueuedCommand does not override equals, so SendTask's remove(head) removes
     * this exact object even when an identical entry is queued.
     */
    public class QueuedCommand {
        byte[] payload;
        int command;
        String param;
        String host;

        public QueuedCommand(byte[] packet, int command, int param, String ipAddress) {
            set(packet, command, String.valueOf(param), ipAddress);
        }

        /**
         * Entries built without a param get "0", the same text that isNotDuplicate substitutes for
         * a null param.
         */
        public QueuedCommand(byte[] packet, int command, String ipAddress) {
            set(packet, command, String.valueOf(0), ipAddress);
        }

        public QueuedCommand(byte[] packet, int command, String param, String ipAddress) {
            set(packet, command, param, ipAddress);
        }

        /**
         * Copies the packet element by element, so later rebuilding of the shared encoder packet
         * cannot alter bytes already queued. A null packet returns early and leaves every field at
         * its default: null payload, host and param, and command 0.
         */
        public void set(byte[] packet, int command, String param, String ipAddress) {
            if (packet == null) {
                return;
            }
            this.payload = new byte[packet.length];
            for (int i = 0; i < packet.length; i++) {
                this.payload[i] = packet[i];
            }
            this.command = command;
            this.param = param;
            this.host = ipAddress;
        }

        public byte[] getPayload() {
            return this.payload;
        }

        public int getCommand() {
            return this.command;
        }

        public String getParam() {
            return this.param;
        }

        public String getHost() {
            return this.host;
        }
    }

    /**
     * Returns false only for frames under 12 bytes; every other frame returns true whether or not
     * a handler used it. The first three bytes select the handler. Frames starting with 0xE0 are
     * routed by class byte 0xB2, 0xF0, 33, 99 or 115 to the status, setting, subscription, ink,
     * Wi-Fi event or container parsers. Of the frames with other first bytes, only 0xF0, 115, 1 is
     * processed.
     */
    public boolean handlePacket(byte[] frame) {
        int length = frame.length;
        if (length < 12) {
            return false;
        }
        byte mid = frame[0];
        byte cls = frame[1];
        byte cmd = frame[2];
        ArrayList<Byte> dataList = new ArrayList<>();
        // Any first byte other than 0xE0 is ignored unless the frame is 0xF0, 115, 1.
        if (mid != (byte) 0xE0) {
            if (mid != (byte) 0xF0 || cls != 115 || cmd != 1) {
                return true;
            }
            // If bit 0 of byte 5 is set, result code 37 goes to all listeners. Either way, the
            // frame then falls through to the container parse at the end of the method, as an
            // 0xE0, 115, 3 frame does.
            if ((frame[5] & 1) != 0) {
                Log2.debug(this.logTag, "Receive the JobAccounting: JobEnd");
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(37, null, null, null);
                    }
                }
            }
        } else {
            // Class 0xB2: command 2 carries one attribute for handlePrinterStatus, and command 3
            // is answered with result code 63 and true.
            if (cls == (byte) 0xB2) {
                switch (cmd) {
                    case 2:
                        handlePrinterStatus(AppUtils.byteArrayToList(frame));
                        return true;
                    case 3: {
                        boolean[] bStatus = {true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(63, null, null, bStatus);
                            }
                        }
                        return true;
                    }
                    default:
                        return true;
                }
            }
            // Setting and subscription frames are handed over whole. Their handlers read the path
            // length from bytes 3 and 4 themselves.
            if (cls == (byte) 0xF0) {
                ArrayList<Byte> containerData = new ArrayList<>();
                if (cmd == 2) {
                    Log2.debug(this.logTag, "receive 0xE0, 0xF0, 0x02");
                    handleSettingResponse(AppUtils.byteArrayToList(frame));
                    return true;
                }
                switch (cmd) {
                    case 16:
                        Log2.debug(this.logTag, "receive 0xE0, 0xF0, 0x10");
                        handleSubscribeResponse(frame);
                        return true;
                    case 17:
                        Log2.debug(this.logTag, "receive 0xE0, 0xF0, 0x11");
                        Log2.debug(this.logTag, "receiveData : " + AppUtils.bytesToHexString(frame));
                        handleUnsubscribe(frame);
                        return true;
                    case 18:
                        Log2.debug(this.logTag, "receive 0xE0, 0xF0, 0x12");
                        Log2.debug(this.logTag, "receiveData : " + AppUtils.bytesToHexString(frame));
                        handleSubscribeEvent(frame);
                        dataList.addAll(AppUtils.byteArrayToList(frame).subList(6, frame.length));
                        return true;
                    default:
                        return true;
                }
            }
            // Ink-level data: the first six bytes are dropped before TLV parsing.
            if (cls == 33) {
                dataList.addAll(AppUtils.byteArrayToList(frame).subList(6, frame.length));
                handleInkLevel(dataList);
                return true;
            }
            // Only command 2 of class 99 is handled. Its data, minus the first six bytes, goes to
            // handleWifiEvent.
            if (cls == 99) {
                if (cmd != 2) {
                    return true;
                }
                dataList.addAll(AppUtils.byteArrayToList(frame).subList(6, frame.length));
                handleWifiEvent(dataList);
                return true;
            }
            if (cls != 115 || cmd != 3) {
                return true;
            }
        }
        // Container data skips twelve bytes, so the first byte handleContainerData sees is
        // frame[12], the alert-record count.
        dataList.addAll(AppUtils.byteArrayToList(frame).subList(12, frame.length));
        handleContainerData(dataList);
        return true;
    }

    /**
     * Walks the alert records, parses each body as a TLV tree and reports every alert to listeners
     * with result code 1. A record has a flag byte two bytes after its start, then a two-byte
     * big-endian body length six bytes later, then the body. Example: for data [1, x, x, f, x, x,
     * x, x, x, 0, 40, …] the flag is data[3], the length 40 sits at data[9..10], and the body is
     * data[11..50]. The activity's status flags are reset first.
     */
    private void handleContainerData(ArrayList<Byte> data) {
        Log2.debug("NpaCommand", "ContainerData ReadEnd");
        DialogController alertFilter = DialogController.getInstance(AppState.getMainActivity());
        AppState.getMainActivity().resetStatusFlags();
        // An empty list counts as zero records, which leads straight to the final no-alert report.
        int alertCount = data.isEmpty() ? 0 : data.get(0).byteValue() & 255;
        Log2.debug("NpaCommand", "alert Num : " + alertCount);
        boolean alertFound = false;
        if (alertCount > 0) {
            int pos = 1;
            for (int n = 0; n < alertCount; n++) {
                ArrayList<Byte> body = new ArrayList<>();
                int flagPos = pos + 2;
                // Stops reading records once a flag byte would lie past the end of the data.
                if (data.size() <= flagPos) {
                    break;
                }
                int flags = data.get(flagPos).byteValue() & 255;
                pos = flagPos + 6;
                // If the length field or the body is cut short, the record is skipped without
                // moving pos past a body. The next record's flag is then read relative to flagPos
                // + 6.
                if (data.size() >= pos + 2) {
                    int bodyLength = ((data.get(pos).byteValue() & 255) << 8) + (data.get(pos + 1).byteValue() & 255);
                    int bodyStart = pos + 2;
                    int bodyEnd = bodyStart + bodyLength;
                    if (data.size() >= bodyEnd) {
                        for (int i = 0; i < bodyLength; i++) {
                            body.add(data.get(bodyStart + i));
                        }
                        // A fresh parser for each record, so nothing from an earlier body remains
                        // in the tree.
                        this.parser = new TlvNode();
                        // A body that fails to parse is logged and skipped. pos still advances to
                        // bodyEnd below, so later records stay aligned.
                        if (this.parser.parseHeader(AppUtils.listToByteArray(body)) == -1) {
                            Log2.debug("NpaCommand", "Container Data Error!");
                        } else if (this.parser.findInTlvTree(new int[]{1}, this.parser).size() > 1) {
                            // A root with more than one item is read as a list of alerts. Each
                            // entry under path 1,2 is one alert, and their count sets how many
                            // indexes are tried.
                            ArrayList<DataItem> alerts = this.parser.findInTlvTree(new int[]{1, 2}, this.parser);
                            String errorMessage = null;
                            if (alerts != null) {
                                int alertNum = 0;
                                if (!alerts.isEmpty()) {
                                    alertNum = alerts.size();
                                    Log2.debug("NpaCommand", "alertNum : " + alertNum);
                                }
                                int index = 0;
                                int locationId = 0;
                                int fixId = 0;
                                int alertCode = 0;
                                String alertText = null;
                                // index is raised before use, so alerts are looked up with 1, 2, 3
                                // and so on. findInTlvTree compares that number with child tags,
                                // so an alert is found by its tag value, not by its position.
                                while (index < alertNum) {
                                    index++;
                                    // alertFound depends on the record's flag byte, not on the
                                    // alert content. It suppresses the final blank report.
                                    if ((flags & 1) != 0) {
                                        alertFound = true;
                                    }
                                    ArrayList<DataItem> textItems = this.parser.findInTlvTree(new int[]{1, 2, index, 1, 2, 3}, this.parser);
                                    // A null from any lookup stops this record. The error return
                                    // below then skips the final blank report for the whole
                                    // message.
                                    if (textItems == null) {
                                        errorMessage = "readContainer False : err str";
                                        break;
                                    }
                                    // When a lookup returns an empty list, the variable keeps its
                                    // value from the previous alert in this record.
                                    if (!textItems.isEmpty()) {
                                        alertText = textItems.get(0).text;
                                    }
                                    ArrayList<DataItem> locationItems = this.parser.findInTlvTree(new int[]{1, 2, index, 1, 1}, this.parser);
                                    if (locationItems == null) {
                                        errorMessage = "readContainer False : location ID";
                                        break;
                                    }
                                    if (!locationItems.isEmpty()) {
                                        locationId = locationItems.get(0).value;
                                    }
                                    ArrayList<DataItem> fixItems = this.parser.findInTlvTree(new int[]{1, 2, index, 1, 2, 1}, this.parser);
                                    if (fixItems == null) {
                                        errorMessage = "readContainer False : Fix ID";
                                        break;
                                    }
                                    if (!fixItems.isEmpty()) {
                                        fixId = fixItems.get(0).value;
                                    }
                                    ArrayList<DataItem> codeItems = this.parser.findInTlvTree(new int[]{1, 2, index, 1, 3}, this.parser);
                                    if (codeItems == null) {
                                        errorMessage = "readContainer False : Alert Code";
                                        break;
                                    }
                                    if (!codeItems.isEmpty()) {
                                        alertCode = codeItems.get(0).value;
                                    }
                                    // Alerts that DialogController.handleWarning accepts are not
                                    // passed on. The rest go to each listener as strings {text}
                                    // and ints {locationId, fixId, alertCode}.
                                    if (!alertFilter.handleWarning(locationId, fixId, alertCode) && !this.callbacks.isEmpty()) {
                                        String[] texts = {alertText};
                                        int[] codes = {locationId, fixId, alertCode};
                                        Log2.debug("NpaCommand", "Alert : locationID=" + locationId + ", fixID=" + fixId + ", alertCode=" + alertCode);
                                        Log2.debug("NpaCommand", "Alert : AlertString : " + alertText);
                                        for (int i = 0; i < this.callbacks.size(); i++) {
                                            this.callbacks.get(i).onResponse(1, texts, codes, null);
                                        }
                                    }
                                }
                            } else {
                                errorMessage = "readContainer False : elem num";
                            }
                            if (errorMessage != null) {
                                Log2.debug("NpaCommand", errorMessage);
                                return;
                            }
                        } else if (!alertFound && !this.callbacks.isEmpty()) {
                            // A root with one item or fewer is reported as a blank alert, with a
                            // null text and codes 0, 0, 0, unless a flagged record was already
                            // seen.
                            String[] texts = {null};
                            int[] codes = {0, 0, 0};
                            Log2.debug("NpaCommand", "Alert : locationID=0, fixID=0, alertCode=0");
                            Log2.debug("NpaCommand", "Alert : AlertString : null");
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(1, texts, codes, null);
                            }
                        }
                        // Moves to the next record. This line is reached whether the body parsed
                        // or not.
                        pos = bodyEnd;
                    }
                }
            }
        }
        // Sent once when no record had flag bit 0 set. An empty string array and codes {0, 0, 0}
        // tell listeners there is no active alert.
        if (!alertFound && !this.callbacks.isEmpty()) {
            String[] texts = new String[0];
            int[] codes = {0, 0, 0};
            for (int i = 0; i < this.callbacks.size(); i++) {
                this.callbacks.get(i).onResponse(1, texts, codes, null);
            }
        }
    }

    /**
     * Reads one or two levels from the tree and reports them as code 3, with ints {slot 0, slot 1}
     * and booleans saying which slots were filled; both slots default to 100 and false. The type
     * at path 1,2,8,1,1,1 chooses the slot: types 1 and 81 put the first level in slot 0, and type
     * 80 puts it in slot 1. For 80 or 81, the level at 1,2,8,2,1,16 fills the other slot. Example:
     * type 80 with levels 40 then 70 gives {70, 40} and {true, true}.
     */
    private void handleInkLevel(ArrayList<Byte> data) {
        this.parser = new TlvNode();
        // The parse result is not checked. When the header fails, tag stays 0, the presence lookup
        // below returns null, and nothing is reported.
        this.parser.parseHeader(AppUtils.listToByteArray(data));
        // Without an item at this path, the message is dropped with no callback.
        if (this.parser.findInTlvTree(new int[]{1, 2, 12, 1, 1, 4}, this.parser) == null) {
            return;
        }
        int[] black = new int[]{100, 100};
        boolean[] isOffCode = new boolean[]{false, false};
        ArrayList<DataItem> dataColor = this.parser.findInTlvTree(new int[]{1, 2, 8, 1, 1, 1}, this.parser);
        int inkType = 0;
        if (hasValue(dataColor)) {
            inkType = dataColor.get(0).value.intValue();
        }
        ArrayList<DataItem> dataBlack = this.parser.findInTlvTree(new int[]{1, 2, 8, 1, 1, 16}, this.parser);
        if (hasValue(dataBlack)) {
            // Any other type leaves both slots at 100 and false.
            if (inkType == 1) {
                isOffCode[0] = true;
                black[0] = dataBlack.get(0).value.intValue();
            } else if (inkType == 80) {
                isOffCode[1] = true;
                black[1] = dataBlack.get(0).value.intValue();
            } else if (inkType == 81) {
                isOffCode[0] = true;
                black[0] = dataBlack.get(0).value.intValue();
            }
        }
        if (inkType == 80 || inkType == 81) {
            dataColor = this.parser.findInTlvTree(new int[]{1, 2, 8, 2, 1, 16}, this.parser);
            if (hasValue(dataColor)) {
                if (inkType == 80) {
                    isOffCode[0] = true;
                    black[0] = dataColor.get(0).value.intValue();
                } else {
                    isOffCode[1] = true;
                    black[1] = dataColor.get(0).value.intValue();
                }
            }
        }
        Log2.debug(this.logTag, "get InkLevel : BL(" + black[0] + "), CL(" + black[1] + "-" + (isOffCode[1] ? "Y" : "N") + ")");
        if (!this.callbacks.isEmpty()) {
            for (int i = 0; i < this.callbacks.size(); i++) {
                this.callbacks.get(i).onResponse(3, null, black, isOffCode);
            }
        }
    }

    // Values are stored by the printer's attribute id
    private void handlePrinterStatus(ArrayList<Byte> data) {
        // p is the whole frame. Bytes 7 and 8 form the attribute id, big-endian, and byte 14
        // chooses where the value lies. Layout 0 has its two-byte length at 19-20 and its text
        // from byte 21; layout 1 has them at 23-24 and from byte 25. For example, bytes 0x24, 0x01
        // give 9217, which is stored without a callback, and 0x24, 0x10 give 9232, reported as
        // code 57 with true. Frames too short for the stated length are dropped.
        Log2.debug("NpaCommand", "NPA Receive E0 B2 (PrinterStatus)");
        boolean[] bStatus = {true};
        byte[] p = AppUtils.listToByteArray(data);
        if (p.length < 15) {
            return;
        }
        int attrId = ((p[7] & 255) << 8) + (p[8] & 255);
        try {
            switch (p[14]) {
                case 0: {
                    if (p.length < 21) {
                        return;
                    }
                    int nValue = ((p[19] & 255) << 8) + (p[20] & 255);
                    if (p.length < nValue + 21) {
                        return;
                    }
                    ArrayList<Byte> valueBuffer = new ArrayList<>();
                    for (int i = 0; i < nValue; i++) {
                        valueBuffer.add(Byte.valueOf(p[i + 21]));
                    }
                    String value = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                    int code;
                    switch (attrId) {
                        case 9217:
                            AppState.setPrinterAttr2401(value);
                            return;
                        case 9232:
                            AppState.setServerUrl(value);
                            code = 57;
                            break;
                        case 9472:
                            // Integer.parseInt throws on non-numeric text. The catch below
                            // swallows it, so neither AppState nor the listeners are updated.
                            AppState.setRetryCount(Integer.parseInt(value));
                            code = 4;
                            break;
                        case 9728:
                            AppState.setTimeout(Integer.parseInt(value));
                            code = 5;
                            break;
                        case 24939:
                            AppState.setUserPassword(value);
                            code = 60;
                            break;
                        case 24916:
                            AppState.setDeviceModel(value);
                            code = 59;
                            break;
                        case 24917:
                            AppState.setServerToken(value);
                            code = 61;
                            break;
                        case 24918:
                            AppState.setUserName(value);
                            code = 62;
                            break;
                        default:
                            return;
                    }
                    // Each attribute stored in this layout except 9217 is announced with its
                    // result code and a single true.
                    if (!this.callbacks.isEmpty()) {
                        for (int i = 0; i < this.callbacks.size(); i++) {
                            this.callbacks.get(i).onResponse(code, null, null, bStatus);
                        }
                    }
                    return;
                }
                case 1: {
                    if (p.length < 25) {
                        return;
                    }
                    int nValue = ((p[23] & 255) << 8) + (p[24] & 255);
                    if (p.length < nValue + 25) {
                        return;
                    }
                    ArrayList<Byte> valueBuffer = new ArrayList<>();
                    for (int i = 0; i < nValue; i++) {
                        valueBuffer.add(Byte.valueOf(p[i + 25]));
                    }
                    String value = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                    int code;
                    switch (attrId) {
                        case 24926:
                            AppState.setDeviceId(value);
                            code = 58;
                            break;
                        case 25445:
                            AppState.setDeviceAddress(value);
                            code = 55;
                            break;
                        case 25450:
                            AppState.setDeviceName(value);
                            code = 56;
                            break;
                        default:
                            return;
                    }
                    if (!this.callbacks.isEmpty()) {
                        for (int i = 0; i < this.callbacks.size(); i++) {
                            this.callbacks.get(i).onResponse(code, null, null, bStatus);
                        }
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (UnsupportedEncodingException | NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the bytes of the value that follows key in text of the form "key":"value", stopping
     * at the next double quote (byte 34) or at the end. text must be the decoded form of data, and
     * its character index is used as a byte offset, so the two line up only while everything
     * before the key is one byte per character. A key that is missing, or found at index 0, gives
     * an empty list. Example: {"STATUS":"IDLE"} finds STATUS at 2, starts at 2 + 6 + 3 = 11 and
     * copies IDLE.
     */
    private ArrayList<Byte> extractQuotedValue(ArrayList<Byte> data, String text, String key) {
        ArrayList<Byte> value = new ArrayList<>();
        byte[] bytes = AppUtils.listToByteArray(data);
        int keyIndex = text.indexOf(key);
        if (keyIndex > 0) {
            // skip the key and three separator characters, then copy up to the closing quote
            for (int i = keyIndex + (key.length() + 3); i < bytes.length && (bytes[i] & 255) != 34; i++) {
                value.add(Byte.valueOf(bytes[i]));
            }
        }
        return value;
    }

    /**
     * Maps the supply status word to 0 INSTALLED, 1 LOW, 2 EMPTY, 3 INVALID and 4 UNSET. Any other
     * text gives 5, including the empty text returned when the key was absent.
     */
    private int parseSupplyStatus(String status) {
        return status.equals("INSTALLED") ? 0
                : status.equals("LOW") ? 1 : status.equals("EMPTY") ? 2 : status.equals("INVALID") ? 3 : status.equals("UNSET") ? 4 : 5;
    }

    /**
     * True only when the list exists and its first item carries an integer value. A text or list
     * item at the same path counts as missing.
     */
    private boolean hasValue(ArrayList<DataItem> items) {
        return items != null && !items.isEmpty() && items.get(0).value != null;
    }

    /**
     * Parses a reply made of length-prefixed strings. Bytes 3-4 give the path length and the path
     * starts at byte 5; then come a two-byte length and the status text, and for some paths a
     * two-byte length and an info text. The path chooses the result code. Only the path is
     * bounds-checked up front. Later reads past the end throw IndexOutOfBoundsException, which the
     * final catch swallows, so such a reply reaches no listener.
     */
    private void handleSettingResponse(ArrayList<Byte> data) {
        byte[] p = AppUtils.listToByteArray(data);
        if (p.length < 5) {
            return;
        }
        int length = ((p[3] & 255) << 8) + (p[4] & 255);
        if (p.length < length + 5) {
            return;
        }
        ArrayList<Byte> msg = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            msg.add(Byte.valueOf(p[i + 5]));
        }
        try {
            String modeStr = new String(AppUtils.listToByteArray(msg), "UTF-8");
            // Example: "/device/setting/factory" is 23 bytes, so pos is 28. The status length is
            // read from bytes 28-29 and the status text from byte 30. "200 OK" gives code 64 with
            // true, and any other text gives code 64 with false.
            if (modeStr.equals("/device/setting/factory")) {
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                boolean[] bStatus = new boolean[]{false};
                if (resultStr.equals("200 OK")) {
                    bStatus[0] = true;
                } else {
                    bStatus[0] = false;
                }
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(64, null, null, bStatus);
                    }
                }
            } else if (modeStr.equals(ControlPath.idToPath(4))) {
                // The path that ControlPath gives for id 4 yields code 31, and the path for id 6
                // yields code 32. Each carries one boolean that is true only for "200 OK"; no info
                // text is read.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{resultStr, null};
                boolean[] bStatus = new boolean[]{false};
                if (resultStr.equals("200 OK")) {
                    bStatus[0] = true;
                }
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(31, null, null, bStatus);
                    }
                }
            } else if (modeStr.equals(ControlPath.idToPath(6))) {
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{resultStr, null};
                boolean[] bStatus = new boolean[]{false};
                if (resultStr.equals("200 OK")) {
                    bStatus[0] = true;
                }
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(32, null, null, bStatus);
                    }
                }
            } else if (modeStr.equals("/device/setting/initsetup")) {
                // Code 27 carries two strings: the status, and then either the info text or null.
                // The info is present only when the status is "200 OK" and the info field is not
                // empty.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{resultStr, null};
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        resultData[1] = str;
                    }
                }
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(27, resultData, null, null);
                    }
                }
            } else if (modeStr.equals("/gcp/control")) {
                // Code 26 carries two strings: the status and the info text. The info is an empty
                // string when the status is not "200 OK" or the info field is empty.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData;
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        resultData = new String[]{resultStr, str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(26, resultData, null, null);
                            }
                        }
                    } else {
                        resultData = new String[]{resultStr, ""};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(26, resultData, null, null);
                            }
                        }
                    }
                } else {
                    resultData = new String[]{resultStr, ""};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(26, resultData, null, null);
                        }
                    }
                }
            } else if (modeStr.equals("/airprint/control")) {
                // Most remaining paths follow one pattern. "200 OK" with info sends a data code
                // with {info}, "200 OK" without info sends a second code with true, and any other
                // status sends that second code with false. Here the codes are 25 and 52.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(25, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(52, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(52, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/wifi")) {
                // Codes 24 and 54. Double quotes are removed from the info text before it is
                // passed on.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str.replace("\"", "")};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(24, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(54, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(54, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/sleep")) {
                // Codes 23 and 50. For example, info text "5" reaches listeners as {"5"}.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(23, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(50, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(50, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/paper")) {
                // Codes 22 and 51. The info text is split on commas, so "a,b" arrives as two
                // strings.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{"", ""};
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] paperData = str.split(",");
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(22, paperData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(51, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(51, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/paperdetection")) {
                // Codes 34 and 65, in the shared pattern.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(34, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(65, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(65, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/papermismatch")) {
                // Codes 35 and 66, in the shared pattern.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(35, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(66, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(66, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/inkdrying")) {
                // Codes 36 and 67, in the shared pattern.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        String[] resultData = new String[]{str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(36, resultData, null, null);
                            }
                        }
                    } else {
                        boolean[] bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(67, null, null, bStatus);
                            }
                        }
                    }
                } else {
                    boolean[] bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(67, null, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/swupdate")) {
                // Code 21 with one string and one boolean. On "200 OK" the string is the info text
                // (null when the info is empty) and the boolean is true; otherwise they are the
                // status text and false.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{null};
                boolean success;
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        resultData[0] = str;
                    }
                    success = true;
                } else {
                    resultData[0] = resultStr;
                    success = false;
                }
                boolean[] bStatus = new boolean[]{success};
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(21, resultData, null, bStatus);
                    }
                }
            } else if (modeStr.equals("/device/setting/scanback")) {
                // Listeners hear code 13 only when the info is empty after "200 OK" (true) or when
                // the status is anything else (false). A non-empty info is only logged.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                int infoPos = start + nValue;
                int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                int infoStart = infoPos + 2;
                if (resultStr.equals("200 OK")) {
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        if (!str.equals("YES")) {
                            str.equals("NO");
                        }
                        Log2.debug(this.logTag, "infoStr = " + str);
                    } else {
                        boolean[] states = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(13, null, null, states);
                            }
                        }
                    }
                } else {
                    boolean[] states = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(13, null, null, states);
                        }
                    }
                }
            } else if (modeStr.equals("/device/status")) {
                // Of the quoted fields in the info text, only the two supply statuses are used.
                // Each is mapped by parseSupplyStatus and sent as code 20 with ints {black,
                // color}. Example: "SUPPLIES_STATUS_BLACK":"LOW" with no colour field gives {1,
                // 5}.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                Log2.debug(this.logTag, "status : " + new String(AppUtils.listToByteArray(valueBuffer), "UTF-8"));
                int infoPos = start + nValue;
                int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                int infoStart = infoPos + 2;
                ArrayList<Byte> infoBuffer = new ArrayList<>();
                for (int i = 0; i < infoLength; i++) {
                    infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                }
                AppUtils.listToByteArray(infoBuffer);
                String value = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                extractQuotedValue(infoBuffer, value, "STATUS");
                extractQuotedValue(infoBuffer, value, "ECOMODE");
                ArrayList<Byte> supplyBlack = extractQuotedValue(infoBuffer, value, "SUPPLIES_STATUS_BLACK");
                extractQuotedValue(infoBuffer, value, "SUPPLIES_LEVEL_BLACK");
                ArrayList<Byte> supplyColor = extractQuotedValue(infoBuffer, value, "SUPPLIES_STATUS_COLOR");
                extractQuotedValue(infoBuffer, value, "SUPPLIES_LEVEL_COLOR");
                String blackStatus = new String(AppUtils.listToByteArray(supplyBlack), "UTF-8");
                String colorStatus = new String(AppUtils.listToByteArray(supplyColor), "UTF-8");
                int[] supplyStatus = new int[]{parseSupplyStatus(blackStatus), parseSupplyStatus(colorStatus)};
                if (!this.callbacks.isEmpty()) {
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        this.callbacks.get(i).onResponse(20, null, supplyStatus, null);
                    }
                }
            } else if (modeStr.equals(ControlPath.idToPath(1))) {
                // Code 28 with one string: the info text after "200 OK" when there is one,
                // otherwise the status text.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData;
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        resultData = new String[]{str};
                    } else {
                        resultData = new String[]{resultStr};
                    }
                    if (!this.callbacks.isEmpty()) {
                        for (int i = 0; i < this.callbacks.size(); i++) {
                            this.callbacks.get(i).onResponse(28, resultData, null, null);
                        }
                    }
                } else {
                    resultData = new String[]{resultStr};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(28, resultData, null, null);
                        }
                    }
                }
            } else if (modeStr.equals(ControlPath.idToPath(2))) {
                // Code 29 with {status, info} when "200 OK" comes with info, otherwise just
                // {status}. handleSubscribeResponse sends the same code for id 2.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData;
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        resultData = new String[]{resultStr, str};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(29, resultData, null, null);
                            }
                        }
                    } else {
                        resultData = new String[]{resultStr};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(29, resultData, null, null);
                            }
                        }
                    }
                } else {
                    resultData = new String[]{resultStr};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(29, resultData, null, null);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/connected")) {
                // Code 21, as for the update path. A non-empty info containing ENABLED saves true
                // under settings key 48. Info containing DISABLED instead saves false; that
                // else-if runs only when ENABLED is absent.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData;
                boolean[] bStatus;
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String str = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + str);
                        SettingsManager2 settings = SettingsManager2.getInstance();
                        if (str.indexOf("ENABLED") != -1) {
                            settings.saveBoolean(48, true);
                        } else if (str.indexOf("DISABLED") != -1) {
                            settings.saveBoolean(48, false);
                        }
                        resultData = new String[]{str};
                        bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(21, resultData, null, bStatus);
                            }
                        }
                    } else {
                        resultData = new String[]{resultStr};
                        bStatus = new boolean[]{true};
                        if (!this.callbacks.isEmpty()) {
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(21, resultData, null, bStatus);
                            }
                        }
                    }
                } else {
                    resultData = new String[]{resultStr};
                    bStatus = new boolean[]{false};
                    if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(21, resultData, null, bStatus);
                        }
                    }
                }
            } else if (modeStr.equals("/device/setting/ecomode")) {
                // Code 30. After "200 OK" with info, the info is parsed as an int, saved under
                // settings key 28 and sent as {status, info}; otherwise {status} is sent.
                // Non-numeric info throws NumberFormatException, which is caught below, so nothing
                // is saved or sent.
                Log2.debug(this.logTag, "modeStr = " + modeStr);
                int pos = length + 5;
                int nValue = ((p[pos] & 255) << 8) + (p[pos + 1] & 255);
                int start = pos + 2;
                ArrayList<Byte> valueBuffer = new ArrayList<>();
                for (int i = 0; i < nValue; i++) {
                    valueBuffer.add(Byte.valueOf(p[start + i]));
                }
                String resultStr = new String(AppUtils.listToByteArray(valueBuffer), "UTF-8");
                Log2.debug(this.logTag, "status : " + resultStr);
                String[] resultData = new String[]{resultStr};
                if (resultStr.equals("200 OK")) {
                    int infoPos = start + nValue;
                    int infoLength = ((p[infoPos] & 255) << 8) + (p[infoPos + 1] & 255);
                    int infoStart = infoPos + 2;
                    if (infoLength != 0) {
                        ArrayList<Byte> infoBuffer = new ArrayList<>();
                        for (int i = 0; i < infoLength; i++) {
                            infoBuffer.add(Byte.valueOf(p[infoStart + i]));
                        }
                        String result = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8");
                        Log2.debug(this.logTag, "infoStr = " + result);
                        this.settings.saveInt(28, Integer.parseInt(result));
                        if (!this.callbacks.isEmpty()) {
                            String[] array = new String[]{resultStr, result};
                            for (int i = 0; i < this.callbacks.size(); i++) {
                                this.callbacks.get(i).onResponse(30, array, null, null);
                            }
                        }
                    } else if (!this.callbacks.isEmpty()) {
                        for (int j = 0; j < this.callbacks.size(); j++) {
                            this.callbacks.get(j).onResponse(30, resultData, null, null);
                        }
                    }
                } else if (!this.callbacks.isEmpty()) {
                    for (int j = 0; j < this.callbacks.size(); j++) {
                        this.callbacks.get(j).onResponse(30, resultData, null, null);
                    }
                }
            }
        } catch (UnsupportedEncodingException | IndexOutOfBoundsException | NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes a list of scanned networks, stores SSIDs, security types and keys in AppState, then
     * sends code 33. data starts at frame offset 6, and the encoded text starts at its byte 10.
     * The XOR seed is the last character of AppState's search text. The decoded text is split into
     * cells, each running from one "Cell" to the next or to the end.
     */
    private void handleWifiList(ArrayList<Byte> data) {
        byte[] p = AppUtils.listToByteArray(data);
        int nSize = data.size();
        ArrayList<Byte> payload = new ArrayList<>();
        ArrayList<Byte> decode = new ArrayList<>();
        ArrayList<String> cellBuff = new ArrayList<>();
        ArrayList<String> ssid = new ArrayList<>();
        ArrayList<Integer> userField = new ArrayList<>();
        ArrayList<String> password = new ArrayList<>();
        for (int i = 10; i < nSize; i++) {
            payload.add(Byte.valueOf(p[i]));
        }
        String searchText = AppState.getSearchText();
        Log2.debug("WIFI_TEST LIST", "get ssid list serial:" + searchText);
        int nTextLen = searchText.length();
        // An empty search text leaves no seed character, so code 33 goes out with no decoding and
        // AppState unchanged.
        if (nTextLen == 0) {
            Log2.debug("WIFI_TEST LIST", "get ssid list serial length = 0");
            if (!this.callbacks.isEmpty()) {
                for (int j = 0; j < this.callbacks.size(); j++) {
                    this.callbacks.get(j).onResponse(33, null, null, null);
                }
            }
            return;
        }
        // Worked chain: seed 0x31 and payload 0x50, 0x52 decode to 0x61, then 0x50 ^ 0x52 = 0x02.
        // Each step uses the previous encoded byte, not the decoded one.
        String sub = searchText.substring(searchText.length() - 1, searchText.length());
        try {
            // each byte is XORed with the previous one, seeded by the last serial character
            byte prevByte = AppUtils.byteArrayToList(sub.getBytes("UTF-8")).get(0).byteValue();
            for (int k = 0; k < payload.size(); k++) {
                byte curByte = payload.get(k).byteValue();
                decode.add(Byte.valueOf((byte) (prevByte ^ curByte)));
                prevByte = curByte;
            }
            String serialStr = new String(AppUtils.listToByteArray(decode), "UTF-8");
            Log2.debug("WIFI_TEST LIST", "get ssid list : " + serialStr);
            int index = 0;
            while (index != -1) {
                ArrayList<Byte> tmp = new ArrayList<>();
                // Indexes found in the decoded String are used as positions in the decode byte
                // list. Cell boundaries therefore line up only while every decoded character is
                // one byte.
                index = serialStr.indexOf("Cell", index);
                int index2 = index + 1;
                int index3 = serialStr.indexOf("Cell", index2);
                if (index3 == index) {
                    continue;
                }
                if (index3 != -1) {
                    for (; index < index3; index++) {
                        tmp.add(decode.get(index));
                    }
                    cellBuff.add(new String(AppUtils.listToByteArray(tmp), "UTF-8"));
                    index = index2;
                    continue;
                }
                for (; index < decode.size(); index++) {
                    tmp.add(decode.get(index));
                }
                cellBuff.add(new String(AppUtils.listToByteArray(tmp), "UTF-8"));
                break;
            }
            // For each cell, the SSID is the text between the first and the last double quote.
            // Empty SSIDs and cells with fewer than two quotes are skipped.
            for (int j = 0; j < cellBuff.size(); j++) {
                int send_s = cellBuff.get(j).indexOf("\"") + 1;
                int send_e = cellBuff.get(j).lastIndexOf("\"");
                if (send_s >= send_e) {
                    Log2.debug("WIFI_TEST LIST", "Fixed1: StartIndex=" + send_s + " EndIndex=" + send_e);
                } else {
                    String curSsid = cellBuff.get(j).substring(send_s, send_e);
                    if (!(curSsid == null || curSsid.equals(""))) {
                        Integer useF;
                        // Open cells get type 0 and an empty key, and a cell with neither key:off
                        // nor key:on is skipped. All skips happen before anything is appended,
                        // which keeps ssid, userField and password index-aligned.
                        if (cellBuff.get(j).indexOf("Encryption key:off") != -1) {
                            userField.add(Integer.valueOf(0));
                            password.add("");
                        } else {
                            if (cellBuff.get(j).indexOf("Encryption key:on") == -1) {
                                continue;
                            }
                            // The key runs from just after "WLANkey:" to the last run of three
                            // spaces in the cell. If that run comes before the key start, the
                            // whole cell is dropped.
                            if (cellBuff.get(j).indexOf("WLANkey:") != -1) {
                                send_s = cellBuff.get(j).indexOf("WLANkey:") + 8;
                                send_e = cellBuff.get(j).lastIndexOf("   ");
                                if (send_s >= send_e) {
                                    Log2.debug("WIFI_TEST LIST", "Fixed2: StartIndex=" + send_s + " EndIndex=" + send_e);
                                    continue;
                                }
                                password.add(cellBuff.get(j).substring(send_s, send_e));
                            } else {
                                password.add("");
                            }
                            if (cellBuff.get(j).indexOf("Encryption key:on") != -1) {
                                // Security type 4, 2 or 1 is picked by the first marker found,
                                // testing the WPA2 line before the wpa_ie line.
                                if (cellBuff.get(j).indexOf("IE: IEEE 802.11i/WPA2 Version 1") != -1) {
                                    useF = Integer.valueOf(4);
                                } else if (cellBuff.get(j).indexOf("Extra:wpa_ie=DD") != -1) {
                                    useF = Integer.valueOf(2);
                                } else {
                                    useF = Integer.valueOf(1);
                                }
                                userField.add(useF);
                            }
                        }
                        ssid.add(curSsid);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // AppState is only overwritten when at least one network was found, but code 33 is sent
        // either way.
        if (ssid.size() != 0) {
            AppState.setAlertData(ssid, userField, password);
        }
        if (!this.callbacks.isEmpty()) {
            for (int j = 0; j < this.callbacks.size(); j++) {
                this.callbacks.get(j).onResponse(33, null, null, null);
            }
        }
    }

    /**
     * Uses the same cell splitting as handleWifiList, but on plain text starting at byte 14 of
     * data and without keys. Each cell with a quoted SSID and a key:off or key:on line yields an
     * SSID and a type, stored through AppState.setPaperInfo. No listener is called; the method
     * ends by switching debug mode off in AppState.
     */
    private void handleSsidList(ArrayList<Byte> data) {
        byte[] p = AppUtils.listToByteArray(data);
        int nSize = data.size();
        ArrayList<Byte> payload = new ArrayList<>();
        ArrayList<String> cellBuff = new ArrayList<>();
        ArrayList<String> ssid = new ArrayList<>();
        ArrayList<Integer> userField = new ArrayList<>();
        for (int i = 14; i < nSize; i++) {
            payload.add(Byte.valueOf(p[i]));
        }
        try {
            String serialStr = new String(AppUtils.listToByteArray(payload), "UTF-8");
            Log2.debug("WIFI_TEST LIST", "get ssid list : " + serialStr);
            int index = 0;
            while (index != -1) {
                ArrayList<Byte> tmp = new ArrayList<>();
                index = serialStr.indexOf("Cell", index);
                int index2 = index + 1;
                int index3 = serialStr.indexOf("Cell", index2);
                if (index3 == index) {
                    continue;
                }
                if (index3 != -1) {
                    for (; index < index3; index++) {
                        tmp.add(payload.get(index));
                    }
                    cellBuff.add(new String(AppUtils.listToByteArray(tmp), "UTF-8"));
                    index = index2;
                    continue;
                }
                for (; index < payload.size(); index++) {
                    tmp.add(payload.get(index));
                }
                cellBuff.add(new String(AppUtils.listToByteArray(tmp), "UTF-8"));
                break;
            }
            WifiNetwork wifi = WifiNetwork.getInstance(AppState.getMainActivity());
            for (int j = 0; j < cellBuff.size(); j++) {
                int send_s = cellBuff.get(j).indexOf("\"") + 1;
                int send_e = cellBuff.get(j).lastIndexOf("\"");
                if (send_s < send_e) {
                    Integer useF;
                    if (cellBuff.get(j).indexOf("Encryption key:off") != -1) {
                        useF = Integer.valueOf(0);
                    } else {
                        if (cellBuff.get(j).indexOf("Encryption key:on") == -1) {
                            continue;
                        }
                        if (cellBuff.get(j).indexOf("IE: IEEE 802.11i/WPA2 Version 1") != -1) {
                            useF = Integer.valueOf(4);
                        } else if (cellBuff.get(j).indexOf("Extra:wpa_ie=DD") != -1) {
                            useF = Integer.valueOf(2);
                        } else {
                            useF = Integer.valueOf(1);
                        }
                    }
                    ssid.add(cellBuff.get(j).substring(send_s, send_e));
                    userField.add(useF);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (ssid.size() != 0) {
            AppState.setPaperInfo(ssid, userField);
        }
        AppState.setDebugMode(false);
    }

    /**
     * data starts at frame offset 6. A message is read only when it has at least 12 bytes, bytes
     * 4-5 equal 57560 and byte 6 is zero. Bytes 7-8 then give the tag that selects the branch. The
     * 12-byte minimum lets the branches read bytes 9 to 11 without further checks.
     */
    private void handleWifiEvent(ArrayList<Byte> data) {
        WifiNetwork wifi = WifiNetwork.getInstance(AppState.getMainActivity());
        Log2.debug("NpaCommand", "Clear Direct Timeout");
        if (data.size() >= 12 && ((data.get(4).byteValue() & 255) << 8) + (data.get(5).byteValue() & 255) == 57560
                && (byte) (data.get(6).byteValue() & 255) == 0) {
            int TAG = ((data.get(7).byteValue() & 255) << 8) + (data.get(8).byteValue() & 255);
            int readpos;
            // Applied only when WifiNetwork reports connection type 2. Bytes 9-10 give a length n,
            // and the next n bytes a big-endian number, which is multiplied by 60 for DirectTimer.
            // For example, n = 1 and value 5 set 300.
            if (TAG == 65283) {
                if (wifi.getConnectionType() == 2) {
                    int size = 0;
                    int loop = ((data.get(9).byteValue() & 255) << 8) + (data.get(10).byteValue() & 255);
                    if (data.size() < 11 + loop) {
                        return;
                    }
                    for (readpos = 0; readpos < loop; readpos++) {
                        size = (size << 8) + (data.get(11 + readpos).byteValue() & 255);
                    }
                    Log2.debug("DirectTimer", "length : " + loop);
                    Log2.debug("DirectTimer", "timeout : " + size);
                    Log2.debug("NpaCommand", "read Timeout : : : : " + size);
                    DirectTimer.getInstance().setTimeout(size * 60);
                }
            } else if (TAG == 10314) {
                if (data.size() < 15) {
                    return;
                }
                // Byte 14 is passed as code 7 with ints {value}. Values 2 and 6 only add a log
                // line.
                int readcmd = data.get(14).byteValue() & 255;
                int[] result = new int[]{readcmd};
                if (readcmd == 2) {
                    Log2.debug("WIFI_TEST", "wifi speed check finish");
                } else if (readcmd == 6) {
                    Log2.debug("WIFI_TEST", "wifi speed check Error");
                }
                Log2.debug("WIFI_TEST", "wifi speed check : info = " + readcmd);
                if (!this.callbacks.isEmpty()) {
                    for (int j = 0; j < this.callbacks.size(); j++) {
                        this.callbacks.get(j).onResponse(7, null, result, null);
                    }
                }
            } else if (TAG == 10316) {
                Log2.debug("WIFI_TEST", "wifi speed get");
                // Bytes 9-10 give the length n, byte 11 a mode, and the next n - 1 bytes the
                // speed, big-endian; code 9 carries {speed, mode}. Example: n = 3 and bytes 2,
                // 0x01, 0x2C give mode 2 and speed 300.
                int nLength = ((data.get(9).byteValue() & 255) << 8) + (data.get(10).byteValue() & 255);
                if (data.size() < 11 + nLength) {
                    return;
                }
                int nMode = data.get(11).byteValue() & 255;
                int nSpeed = 0;
                for (readpos = 0; readpos < nLength - 1; readpos++) {
                    nSpeed = (nSpeed << 8) + (data.get(12 + readpos).byteValue() & 255);
                }
                Log2.debug("WIFI_TEST", "wifi speed check : speed = " + nSpeed);
                int[] util = new int[]{nSpeed, nMode};
                if (!this.callbacks.isEmpty()) {
                    for (int j = 0; j < this.callbacks.size(); j++) {
                        this.callbacks.get(j).onResponse(9, null, util, null);
                    }
                }
            } else if (TAG == 10317) {
                Log2.debug("WIFI_TEST", "wifi speed result");
                if (data.size() < 15) {
                    return;
                }
                // Byte 14 is passed as code 8 with ints {value}. Values 0 to 2 add a log line.
                int result = data.get(14).byteValue() & 255;
                int[] util = new int[]{result};
                if (result == 0) {
                    Log2.debug("WIFI_TEST", "wifi speed check ok");
                } else if (result == 1) {
                    Log2.debug("WIFI_TEST", "wifi speed check Error 0x01");
                } else if (result == 2) {
                    Log2.debug("WIFI_TEST", "wifi speed check Error 0x02");
                }
                Log2.debug("WIFI_TEST", "wifi speed check : result = " + result);
                if (!this.callbacks.isEmpty()) {
                    for (int j = 0; j < this.callbacks.size(); j++) {
                        this.callbacks.get(j).onResponse(8, null, util, null);
                    }
                }
            } else if (TAG == 10297) {
                // The two list tags hand the whole event to their parsers, which skip their own
                // header bytes.
                handleSsidList(data);
            } else if (TAG == 10325) {
                handleWifiList(data);
            } else if (TAG == 10323) {
                Log2.debug("WIFI_TEST", "Network Change response");
                this.callbacks.isEmpty();
            }
        }
    }

    /**
     * Event frame: bytes 3-4 give the path length and the path starts at byte 5, followed by a
     * two-byte length and a value text of the form id,value. The path bytes themselves are
     * skipped. The id field is compared with getPath() of every subscription, and each match sends
     * onEvent(resolvePath(), value) to all listeners. Example: for a subscription whose getPath()
     * is X and contains SCNBCK, text X,"PAUSED" first yields code 12 with {3}, then onEvent with
     * the value still in quotes.
     */
    private void handleSubscribeEvent(byte[] frame) {
        String response = null;
        int nSuburlLength = ((frame[3] & 255) << 8) + (frame[4] & 255);
        if (frame.length < nSuburlLength + 7) {
            return;
        }
        // The value length sits right after the path. With a 10-byte path it is read from bytes
        // 15-16, and the text starts at byte 17.
        int nConject = ((frame[nSuburlLength + 5] & 255) << 8) + (frame[(nSuburlLength + 5) + 1] & 255);
        if (frame.length < nSuburlLength + 7 + nConject) {
            return;
        }
        ArrayList<Byte> strBuffer = new ArrayList<>();
        for (int i = 0; i < nConject; i++) {
            strBuffer.add(Byte.valueOf(frame[((nSuburlLength + 5) + 2) + i]));
        }
        try {
            response = new String(AppUtils.listToByteArray(strBuffer), "UTF-8");
            Log2.debug(this.logTag, "SubScribe Event : " + response);
            String[] params = response.split(",");
            for (int i2 = 0; i2 < this.subscriptions.size(); i2++) {
                Log2.debug(this.logTag, "check id : " + this.subscriptions.get(i2).getPath());
                // Texts without a comma are ignored, since both the id and the value are needed.
                if (params.length > 1 && this.subscriptions.get(i2).getPath().equals(params[0])) {
                    String url = this.subscriptions.get(i2).resolvePath();
                    int i3;
                    if (this.subscriptions.get(i2).getPath().indexOf("SCNBCK") != -1) {
                        notifyStatus(params[1]);
                        for (i3 = 0; i3 < this.callbacks.size(); i3++) {
                            this.callbacks.get(i3).onEvent(url, params[1]);
                        }
                    } else {
                        for (i3 = 0; i3 < this.callbacks.size(); i3++) {
                            this.callbacks.get(i3).onEvent(url, params[1]);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The comparisons include the surrounding double quotes, because the value arrives quoted.
     * COMPLETED1 through CANCELED map to 0-5. Any other text also gives 0, the same as COMPLETED1,
     * and code 12 goes to each listener on every call.
     */
    private void notifyStatus(String statuses) {
        int[] ret = new int[]{0};
        String DisplayText = "";
        if (statuses.equals("\"COMPLETED1\"")) {
            ret[0] = 0;
            DisplayText = "ALIGNMENT_PRINT_COMP";
            Log2.debug("NpaCommand", "ALIGNMENT_PRINT_COMP");
        } else if (statuses.equals("\"COMPLETED2\"")) {
            ret[0] = 1;
            DisplayText = "ALIGNMENT_SCAN_COMP";
            Log2.debug("NpaCommand", "ALIGNMENT_SCAN_COMP");
        } else if (statuses.equals("\"BADCOMPLETED\"")) {
            ret[0] = 2;
            DisplayText = "BADCOMPLETED";
            Log2.debug("NpaCommand", "BADCOMPLETED");
        } else if (statuses.equals("\"PAUSED\"")) {
            ret[0] = 3;
            DisplayText = "PAUSED";
            Log2.debug("NpaCommand", "PAUSED");
        } else if (statuses.equals("\"RESUMED\"")) {
            ret[0] = 4;
            DisplayText = "RESUMED";
            Log2.debug("NpaCommand", "RESUMED");
        } else if (statuses.equals("\"CANCELED\"")) {
            ret[0] = 5;
            DisplayText = "CANCELED";
            Log2.debug("NpaCommand", "CANCELED");
        }
        if (!this.callbacks.isEmpty()) {
            for (int i = 0; i < this.callbacks.size(); i++) {
                this.callbacks.get(i).onResponse(12, null, ret, null);
            }
        }
    }

    /**
     * Looks up the id for the path at byte 5 onward, whose length is in bytes 3-4; id 0 means no
     * match, and nothing is removed. Every subscription with that id is removed. i2-- steps back
     * so that the element shifted into the freed slot is checked too.
     */
    private void handleUnsubscribe(byte[] frame) {
        int nSuburlLength = ((frame[3] & 255) << 8) + (frame[4] & 255);
        if (frame.length < nSuburlLength + 5) {
            return;
        }
        ArrayList<Byte> strBuffer = new ArrayList<>();
        for (int i = 0; i < nSuburlLength; i++) {
            strBuffer.add(Byte.valueOf(frame[i + 5]));
        }
        try {
            String sData = new String(AppUtils.listToByteArray(strBuffer), "UTF-8");
            Log2.debug(this.logTag, "UnSubscribe URL = " + sData);
            int id = ControlPath.pathToId(sData);
            if (id != 0) {
                for (int i2 = 0; i2 < this.subscriptions.size(); i2++) {
                    if (id == this.subscriptions.get(i2).getId()) {
                        Log2.debug(this.logTag, "remobe SubScribe");
                        Log2.debug(this.logTag, "  URL : " + this.subscriptions.get(i2).resolvePath());
                        Log2.debug(this.logTag, "  ID : " + this.subscriptions.get(i2).getPath());
                        this.subscriptions.remove(i2);
                        i2--;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the reply to a subscribe request: the path (length at bytes 3-4), then a status
     * text, then on success an info text. Each has a two-byte length and is bounds-checked before
     * it is read. A status whose first word is 200 adds a ControlPath built from the path's id and
     * the first comma field of the info; for example, info 17,x stores the id with 17. For id 2
     * the raw status goes to listeners as code 29 on success and failure alike.
     */
    private void handleSubscribeResponse(byte[] frame) {
        int nSuburlLength = ((frame[3] & 255) << 8) + (frame[4] & 255);
        if (frame.length < nSuburlLength + 5) {
            return;
        }
        ArrayList<Byte> strBuffer = new ArrayList<>();
        for (int i = 0; i < nSuburlLength; i++) {
            strBuffer.add(Byte.valueOf(frame[i + 5]));
        }
        try {
            int id = ControlPath.pathToId(new String(AppUtils.listToByteArray(strBuffer), "UTF-8"));
            if (id != 0) {
                int statusPos = nSuburlLength + 5;
                if (frame.length < statusPos + 2) {
                    return;
                }
                int nReceiveStrLength = ((frame[statusPos] & 255) << 8) + (frame[statusPos + 1] & 255);
                if (frame.length < statusPos + 2 + nReceiveStrLength) {
                    return;
                }
                ArrayList<Byte> receiveStrBuffer = new ArrayList<>();
                int statusStart = statusPos + 2;
                for (int i = 0; i < nReceiveStrLength; i++) {
                    receiveStrBuffer.add(Byte.valueOf(frame[statusStart + i]));
                }
                String response = new String(AppUtils.listToByteArray(receiveStrBuffer), "UTF-8");
                // Only the first space-separated word decides success, so "200 OK" and "200" both
                // count.
                String[] temp = response.split(" ");
                int infoPos = statusStart + nReceiveStrLength;
                if (temp[0].equals("200")) {
                    if (frame.length < infoPos + 2) {
                        return;
                    }
                    int nInfoLength = ((frame[infoPos] & 255) << 8) + (frame[infoPos + 1] & 255);
                    if (frame.length < infoPos + 2 + nInfoLength) {
                        return;
                    }
                    ArrayList<Byte> infoBuffer = new ArrayList<>();
                    int infoStart = infoPos + 2;
                    for (int i = 0; i < nInfoLength; i++) {
                        infoBuffer.add(Byte.valueOf(frame[infoStart + i]));
                    }
                    String[] params = new String(AppUtils.listToByteArray(infoBuffer), "UTF-8").split(",");
                    Log2.debug(this.logTag, "SubScribe response");
                    Log2.debug(this.logTag, "  URL : " + ControlPath.idToPath(id));
                    Log2.debug(this.logTag, "  id : " + params[0]);
                    this.subscriptions.add(new ControlPath(id, params[0]));
                } else {
                    Log2.debug(this.logTag, "SubScribe response : False");
                    Log2.debug(this.logTag, "  URL : " + ControlPath.idToPath(id));
                    Log2.debug(this.logTag, "  status : " + temp[0]);
                }
                if (id == 2) {
                    String[] sendData = new String[]{response};
                    for (int i2 = 0; i2 < this.callbacks.size(); i2++) {
                        this.callbacks.get(i2).onResponse(29, sendData, null, null);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one packet built by clearSubscribe for every stored subscription with the given id.
     * Duplicates are not checked, and an id with no subscription queues nothing. The subscription
     * stays in the list until an unsubscribe frame for its path is handled.
     */
    public void queueSubscriptionCommand(int command, int id, String host) {
        if (host != null) {
            if (!host.equals("0.0.0.0")) {
                if (!host.equals("0.0.0.1")) {
                    if (this.commandQueue != null) {
                        for (int i = 0; i < this.subscriptions.size(); i++) {
                            if (this.subscriptions.get(i).getId() == id) {
                                synchronized (this.commandQueue) {
                                    // Each entry is built from the subscription object itself and
                                    // carries param "0".
                                    this.commandQueue.add(new QueuedCommand(this.encoder.clearSubscribe(this.subscriptions.get(i)), command, host));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds to local port 9300 on the address WifiNetwork reports, so datagrams sent to that port
     * reach ReceiveTask. A second call while the socket is open does nothing. If binding fails,
     * udpSocket stays null, which makes ReceiveTask end at once and sendUdp only log. On success,
     * the bound port becomes the encoder's session id.
     */
    public void openUdpSocket() {
        if (this.udpSocket != null) {
            Log2.debug(this.logTag, "UDP socket is already open! --> Exit");
            return;
        }
        try {
            InetAddress address = WifiNetwork.getInstance(AppState.getMainActivity()).getInetAddress();
            this.udpSocket = new DatagramSocket(9300, address);
            this.udpSocket.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
            return;
        }
        Log2.debug(this.logTag, "localaddr : " + this.udpSocket.getLocalAddress().getHostAddress());
        Log2.debug(this.logTag, "localport : " + this.udpSocket.getLocalPort());
        Log2.debug(this.logTag, "port : " + this.udpSocket.getPort());
        this.encoder.setSessionId(this.udpSocket.getLocalPort());
    }

    /**
     * Also resets the encoder's session id to 0, so packets built afterwards no longer carry the
     * closed socket's port.
     */
    public void closeUdpSocket() {
        if (this.udpSocket != null) {
            this.udpSocket.close();
            this.udpSocket = null;
            this.encoder.setSessionId(0);
        }
    }

    /**
     * The emptiness test runs outside the lock; an item added in the meantime is still removed by
     * the clear.
     */
    public void clearCommandQueue() {
        if (this.commandQueue != null) {
            if (!this.commandQueue.isEmpty()) {
                Log2.debug(this.logTag, "NPA Command clear");
                synchronized (this.commandQueue) {
                    this.commandQueue.clear();
                }
            }
        }
    }

    /**
     * Connects to host:port from the Wi-Fi address on an ephemeral local port and writes the
     * packet. It then reads the reply in chunks of up to 71 bytes until read reports end of
     * stream, joins them with reassemble, and passes the result to handlePacket on this thread.
     * Any exception closes the socket, and while running is true the send is retried after
     * retryDelay. retryCount > 5 ends the loop, so one command gets at most six attempts.
     */
    private synchronized void sendTcp2(byte[] data, String host, int port) {
        boolean retry = false;
        int retryCount = 0;
        if (this.tcpActive) {
            while (!retry) {
                retry = true;
                try {
                    WifiNetwork network = WifiNetwork.getInstance(AppState.getMainActivity());
                    this.tcpSocket = new Socket(InetAddress.getByName(host), port, network.getInetAddress(), 0);
                    this.tcpSocket.setSoTimeout(connectTimeout);
                    // A linger time of 0 makes close reset the connection at once instead of
                    // waiting for unsent data.
                    this.tcpSocket.setSoLinger(true, 0);
                    this.tcpOut = new DataOutputStream(this.tcpSocket.getOutputStream());
                    Log2.debug(this.logTag, "sendTCP data : " + AppUtils.bytesToHexString(data));
                    this.tcpOut.write(data);
                    this.tcpOut.flush();
                    this.tcpIn = new DataInputStream(this.tcpSocket.getInputStream());
                    byte[] buf = new byte[71];
                    ArrayList<ReceivedPacket> packetBuffer = new ArrayList<>();
                    boolean fragmented = true;
                    while (fragmented) {
                        // The buffer is zeroed before each read, and only the nSize bytes actually
                        // read are copied.
                        for (int i = 0; i < buf.length; i++) {
                            buf[i] = (byte) 0;
                        }
                        // read returns -1 once the peer closes its side, which ends the loop.
                        // Until then, a quiet connection blocks here for up to connectTimeout.
                        int nSize = this.tcpIn.read(buf, 0, buf.length);
                        if (nSize > 0) {
                            ReceivedPacket packet = new ReceivedPacket();
                            packet.copyFrom(buf, nSize);
                            packetBuffer.add(packet);
                        } else {
                            fragmented = false;
                        }
                    }
                    if (!packetBuffer.isEmpty()) {
                        // The joined reply is parsed while the instance lock is held, so listener
                        // callbacks for TCP replies run on the send thread and delay any UDP send.
                        handlePacket(reassemble(packetBuffer));
                    }
                    if (this.tcpSocket != null) {
                        try {
                            this.tcpSocket.close();
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e2) {
                    retryCount++;
                    e2.printStackTrace();
                    Log2.debug(this.logTag, "tcp Error");
                    // Example: failures on attempts one to five each sleep 200 ms and retry. The
                    // sixth failure makes retryCount 6, and the loop ends with retry still true.
                    if (retryCount > 5 || !this.running) {
                        Log2.debug(this.logTag, "sendTcp() RetryOver: cnt=" + retryCount + ",tskRun=" + String.valueOf(this.running));
                    } else {
                        try {
                            Thread.sleep((long) retryDelay);
                        } catch (InterruptedException e3) {
                        }
                        retry = false;
                    }
                    if (this.tcpSocket != null) {
                        try {
                            this.tcpSocket.close();
                        } catch (IOException e4) {
                        }
                    }
                } catch (Throwable th) {
                    // Errors that are not Exceptions still close the socket before being rethrown
                    // to SendTask.
                    if (this.tcpSocket != null) {
                        try {
                            this.tcpSocket.close();
                        } catch (IOException e5) {
                        }
                    }
                    throw th;
                }
            }
        }
    }

    /**
     * Sends one datagram with no retry and no wait for a reply. Unknown hosts and I/O errors are
     * logged and the data is dropped. Null data, or a closed socket, sends nothing. Shares the
     * instance lock with sendTcp2.
     */
    private synchronized void sendUdp(byte[] data, String host, int port) {
        if (data == null) {
            return;
        }
        if (this.udpSocket != null) {
            try {
                Log2.debug(this.logTag, "sendUDP data : " + AppUtils.bytesToHexString(data));
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), port);
                this.udpSocket.send(packet);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log2.debug(this.logTag, "setting Send Error : UnknownHostException");
            } catch (IOException e2) {
                e2.printStackTrace();
                Log2.debug(this.logTag, "setting Send Error : IOException");
            }
        } else {
            Log2.debug(this.logTag, "UDP Socket is Null!!!");
        }
    }

    /**
     * Joins TCP reply chunks: the first chunk loses its first 11 bytes, and each later chunk its
     * first 12. Example: chunks of 71 and 30 bytes give 60 + 18 = 78 bytes. Math.max stops a chunk
     * shorter than its header from producing a negative array size; such a chunk adds nothing.
     */
    public byte[] reassemble(ArrayList<ReceivedPacket> buffer) {
        ArrayList<Byte> tempBuffer = new ArrayList<>();
        for (int i = 0; i < buffer.size(); i++) {
            ReceivedPacket packet = buffer.get(i);
            byte[] trimmed;
            int j;
            if (i == 0) {
                trimmed = new byte[Math.max(0, packet.data.length - 11)];
                for (j = 0; j < trimmed.length; j++) {
                    trimmed[j] = packet.data[j + 11];
                }
            } else {
                trimmed = new byte[Math.max(0, packet.data.length - 12)];
                for (j = 0; j < trimmed.length; j++) {
                    trimmed[j] = packet.data[j + 12];
                }
            }
            tempBuffer.addAll(AppUtils.byteArrayToList(trimmed));
        }
        return AppUtils.listToByteArray(tempBuffer);
    }

    /**
     * The UDP counterpart: the first datagram loses 16 bytes and each continuation 17. Datagrams
     * of 80 and 40 bytes therefore give 64 + 23 = 87 bytes for handlePacket.
     */
    public byte[] reassembleLong(ArrayList<ReceivedPacket> buffer) {
        ArrayList<Byte> tempBuffer = new ArrayList<>();
        for (int i = 0; i < buffer.size(); i++) {
            ReceivedPacket packet = buffer.get(i);
            byte[] trimmed;
            int j;
            if (i == 0) {
                trimmed = new byte[Math.max(0, packet.data.length - 16)];
                for (j = 0; j < trimmed.length; j++) {
                    trimmed[j] = packet.data[j + 16];
                }
            } else {
                trimmed = new byte[Math.max(0, packet.data.length - 17)];
                for (j = 0; j < trimmed.length; j++) {
                    trimmed[j] = packet.data[j + 17];
                }
            }
            tempBuffer.addAll(AppUtils.byteArrayToList(trimmed));
        }
        return AppUtils.listToByteArray(tempBuffer);
    }

    public class ReceivedPacket {
        public byte[] data;

        /**
         * Copies the first nLength bytes, so the shared receive buffer can be zeroed and reused
         * for the next read. An nLength larger than source.length throws.
         */
        public void copyFrom(byte[] source, int nLength) {
            this.data = new byte[nLength];
            for (int i = 0; i < nLength; i++) {
                this.data[i] = source[i];
            }
        }
    }

    class Reserved {
        Reserved() {
        }
    }

    class ReservedA {
        ReservedA() {
        }
    }

    class ReservedG {
        ReservedG() {
        }
    }

    private class Session {
        ArrayList<Object> items = null;

        public Session() {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
        }
    }

    /**
     * One entry of a TlvNode. parseItems sets exactly one field: parent for a child of a list
     * node, value for an integer leaf, text for a string leaf, or raw for a byte leaf.
     */
    class DataItem {
        TlvNode parent = null;
        Integer value = null;
        String text = null;
        byte[] raw = null;

        public DataItem() {
        }
    }

    /**
     * Receive loop on the UDP socket. Datagrams are collected until one arrives without the
     * hasMore flag; the collection is then joined by reassembleLong, handed to handlePacket and
     * emptied. A nonzero sequence number is acknowledged to the sender on port 9300 after the
     * datagram is handled, whether or not more fragments follow. The loop ends when receiving
     * turns false or the socket is null.
     */
    class ReceiveTask implements Runnable {
        @Override
        public void run() {
            NpaCommand.this.session = new Session();
            ArrayList<ReceivedPacket> buffer = new ArrayList<>();
            while (NpaCommand.this.receiving) {
                // Zeroed so that bytes of a longer earlier datagram are not read by parseFrom as
                // part of a shorter one.
                for (int i = 0; i < 80; i++) {
                    NpaCommand.this.receiveBuffer[i] = (byte) 0;
                }
                DatagramPacket _packet = new DatagramPacket(NpaCommand.this.receiveBuffer, NpaCommand.this.receiveBuffer.length);
                if (NpaCommand.this.udpSocket == null) {
                    Log2.warning(NpaCommand.this.logTag, "DatagramPacket: socket failed.");
                    break;
                }
                if (NpaCommand.this.receiving) {
                    try {
                        Log2.debug(NpaCommand.this.logTag, "Event Receive IN");
                        NpaCommand.this.udpSocket.receive(_packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log2.debug(NpaCommand.this.logTag, "Event Receive Error");
                        // A receive error does not end the loop; the while test decides instead.
                        // This is how a socket closed by stop ends the thread.
                        continue;
                    }
                    Log2.debug(NpaCommand.this.logTag, "Event Receive");
                    if (NpaCommand.this.receiving) {
                        NpaCommand.this.remoteAddress = _packet.getSocketAddress();
                        String debugStr = NpaCommand.this.remoteAddress.toString();
                        // Expects the socket address text to start with a slash followed by the
                        // address and a colon, and keeps the part in between.
                        NpaCommand.this.remoteIp = debugStr.substring(1, debugStr.indexOf(":"));
                        if (NpaCommand.this.receiveBuffer != null) {
                            Log2.debug(NpaCommand.this.logTag, "receiveUDP Data : " + AppUtils.bytesToHexString(NpaCommand.this.receiveBuffer));
                            if (_packet.getLength() != 0) {
                                NpaCommand.this.lastHeader = new PacketHeader();
                                // The whole 80-byte buffer is parsed, not just the received
                                // length, so parseFrom's length check always passes.
                                NpaCommand.this.lastHeader.parseFrom(NpaCommand.this.receiveBuffer);
                                ReceivedPacket packet = new ReceivedPacket();
                                packet.copyFrom(NpaCommand.this.receiveBuffer, _packet.getLength());
                                buffer.add(packet);
                                // A datagram without the flag closes the message: everything
                                // buffered so far, this datagram included, is joined and handled.
                                if (!NpaCommand.this.lastHeader.hasMore) {
                                    if (!buffer.isEmpty()) {
                                        handlePacket(reassembleLong(buffer));
                                    }
                                    buffer.clear();
                                }
                                // The acknowledgement is built by the encoder from the sequence
                                // number and sent with sendUdp. It waits for the instance lock if
                                // a TCP exchange holds it.
                                if (NpaCommand.this.lastHeader.sequenceNo != 0) {
                                    byte[] ackPacket = NpaCommand.this.encoder.buildPacketWithValue(0, NpaCommand.this.lastHeader.sequenceNo);
                                    if (NpaCommand.this.remoteIp != null) {
                                        sendUdp(ackPacket, NpaCommand.this.remoteIp, 9300);
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            Log2.debug(NpaCommand.this.logTag, "Receive End");
        }
    }

    /**
     * Sends at most one queued command per pass and then sleeps 100 ms, so commands leave one at a
     * time in queue order. The head is only peeked at under the lock and is removed after
     * dispatchSend returns. This keeps the lock free during network I/O and keeps the entry
     * visible to duplicate checks while it is being sent.
     */
    class SendTask implements Runnable {
        @Override
        public void run() {
            while (NpaCommand.this.sendLoopActive) {
                // Without a queue, the loop flag is cleared and the thread ends.
                if (NpaCommand.this.commandQueue == null) {
                    NpaCommand.this.sendLoopActive = false;
                    return;
                }
                // While tcpActive is false, the head stays queued and the loop only sleeps.
                if (NpaCommand.this.commandQueue.size() > 0 && NpaCommand.this.tcpActive) {
                    QueuedCommand head;
                    synchronized (NpaCommand.this.commandQueue) {
                        // Re-checked under the lock because stop or clearCommandQueue may have
                        // emptied the queue since the size test.
                        head = NpaCommand.this.commandQueue.isEmpty() ? null : NpaCommand.this.commandQueue.get(0);
                    }
                    if (head != null) {
                        byte[] data = head.getPayload();
                        int code = head.getCommand();
                        String host = head.getHost();
                        NpaCommand.this.dispatchSend(data, host, code);
                        synchronized (NpaCommand.this.commandQueue) {
                            NpaCommand.this.commandQueue.remove(head);
                        }
                    }
                }
                // The loop body runs once. The flag test lets a stopped loop skip the sleep, and
                // an interrupt during the sleep is printed before the while condition is
                // re-tested.
                for (int i = 0; i < 1 && NpaCommand.this.sendLoopActive; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parser and node of a TLV tree. parseHeader reads five single-digit field widths from a fixed
     * text header, then parseItems builds the nodes. Each node has a tag and a type: list nodes
     * (type 0) hold child nodes, and leaf nodes hold one integer (type 1), text (type 2) or byte
     * array (type 3). findInTlvTree resolves a path of tags starting at the root.
     */
    class TlvNode {
        int tag;
        int itemType;
        int itemCount;
        int itemValue;
        int valueLength;
        ArrayList<DataItem> items;
        int idLength;
        int typeLength;
        int countLength;
        int lengthLength;
        int valueLengthSize;

        public TlvNode() {
        }

        public TlvNode(int idLength, int typeLength, int countLength, int lengthLength, int valueSizeLength) {
            this.idLength = idLength;
            this.typeLength = typeLength;
            this.countLength = countLength;
            this.lengthLength = lengthLength;
            this.valueLengthSize = valueSizeLength;
        }

        /**
         * Needs at least 36 bytes beginning 0, 1. Bytes 2-35 are read as text, and the characters
         * at positions 5, 10, 17, 22 and 29 of that text must each be one decimal digit. They give
         * the byte widths of tag, type, count, length and value length. Items start at byte 36.
         * Returns -1 on any failure, otherwise the bytes consumed by the root.
         */
        public int parseHeader(byte[] trimmed) {
            if (trimmed.length < 36) {
                return -1;
            }
            if (trimmed[0] != (byte) 0 || trimmed[1] != (byte) 1) {
                return -1;
            }
            byte[] header = Arrays.copyOfRange(trimmed, 2, 36);
            String size = new String(header);
            try {
                this.idLength = Integer.parseInt(size.substring(5, 6));
                this.typeLength = Integer.parseInt(size.substring(10, 11));
                this.countLength = Integer.parseInt(size.substring(17, 18));
                this.lengthLength = Integer.parseInt(size.substring(22, 23));
                this.valueLengthSize = Integer.parseInt(size.substring(29, 30));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                return -1;
            }
            return parseItems(Arrays.copyOfRange(trimmed, 36, trimmed.length));
        }

        /**
         * ids[0] must equal this node's tag, and with one id left the node's items are returned. A
         * list node tries each child's subtree with the remaining ids and returns the first
         * non-null answer; a leaf returns its items whatever ids remain. Example: for root tag 1
         * with leaves tag 2 (value 7) and tag 3 (text), {1,2} gives [7] and {1,3} gives the text
         * entry. {1} gives both child entries, {1,2,9} still gives [7], and {2} gives null.
         */
        public ArrayList<DataItem> findInTlvTree(int[] ids, TlvNode node) {
            int size = ids.length;
            if (node == null) {
                return null;
            }
            if (size == 0) {
                return null;
            }
            if (ids[0] == 0) {
                return null;
            }
            if (ids[0] == node.tag) {
                if (ids.length == 1) {
                    return node.items;
                }
                switch (node.itemType) {
                    case 0:
                        for (int i = 0; i < node.items.size(); i++) {
                            ArrayList<DataItem> data = findInTlvTree(Arrays.copyOfRange(ids, 1, ids.length), node.items.get(i).parent);
                            if (data != null) {
                                return data;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        return node.items;
                    default:
                        break;
                }
            }
            return null;
        }

        /**
         * Reads one node from the start of buffer and returns the bytes it used, or -1 when a
         * field runs past the end. Every field is big-endian over its configured width. Example
         * with all widths 1: bytes 01 00 02 05 | 02 01 01 07 | 03 02 02 68 69 give root tag 1,
         * type 0, count 2. Child one is tag 2, an integer 7, using 4 bytes; child two is tag 3, a
         * two-byte text, using 5 bytes. The root returns 13.
         */
        public int parseItems(byte[] buffer) {
            this.items = new ArrayList<>();
            if (buffer.length == 0) {
                return -1;
            }
            if (buffer.length < this.idLength + 0) {
                return -1;
            }
            int tempValue = 0;
            for (int i = 0; i < this.idLength; i++) {
                tempValue = (tempValue << 8) + (buffer[i + 0] & 255);
            }
            this.tag = tempValue;
            int listItemStartPos = 0 + this.idLength;
            if (buffer.length < this.typeLength + listItemStartPos) {
                return -1;
            }
            tempValue = 0;
            for (int i = 0; i < this.typeLength; i++) {
                tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
            }
            this.itemType = tempValue;
            listItemStartPos += this.typeLength;
            int v;
            switch (this.itemType) {
                case 0:
                    if (buffer.length < this.countLength + listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    for (int i = 0; i < this.countLength; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    this.itemCount = tempValue;
                    listItemStartPos += this.countLength;
                    if (buffer.length < this.lengthLength + listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    for (int i = 0; i < this.lengthLength; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    this.itemValue = tempValue;
                    listItemStartPos += this.lengthLength;
                    // Children are stepped over by their own returned lengths; the value read into
                    // itemValue plays no part in that. Parsing stops adding children once the
                    // bytes run out, so a count larger than the data yields fewer items.
                    for (int i = 0; i < this.itemCount; i++) {
                        // A child returning -1 makes the whole parse return -1.
                        if (listItemStartPos < buffer.length) {
                            TlvNode node = new TlvNode(this.idLength, this.typeLength, this.countLength, this.lengthLength, this.valueLengthSize);
                            int ret = node.parseItems(Arrays.copyOfRange(buffer, listItemStartPos, buffer.length));
                            if (ret == -1) {
                                return -1;
                            }
                            listItemStartPos += ret;
                            DataItem dataItem = new DataItem();
                            dataItem.parent = node;
                            this.items.add(dataItem);
                        }
                    }
                    return listItemStartPos;
                case 1: {
                    if (buffer.length < this.valueLengthSize + listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    for (int i = 0; i < this.valueLengthSize; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    this.valueLength = tempValue;
                    listItemStartPos += this.valueLengthSize;
                    if (this.valueLength < 0 || this.valueLength > buffer.length - listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    // The integer is accumulated in an int, so a value wider than four bytes keeps
                    // only its last four.
                    for (int i = 0; i < this.valueLength; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    DataItem data = new DataItem();
                    data.value = Integer.valueOf(tempValue);
                    this.items.add(data);
                    v = listItemStartPos + this.valueLength;
                    break;
                }
                case 2: {
                    if (buffer.length < this.valueLengthSize + listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    for (int i = 0; i < this.valueLengthSize; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    this.valueLength = tempValue;
                    int valueStartPos = listItemStartPos + this.valueLengthSize;
                    if (this.valueLength < 0 || this.valueLength > buffer.length - valueStartPos) {
                        return -1;
                    }
                    byte[] array = Arrays.copyOfRange(buffer, valueStartPos, this.valueLength + valueStartPos);
                    DataItem data = new DataItem();
                    // new String(byte[]) decodes with the platform default charset.
                    data.text = new String(array);
                    this.items.add(data);
                    v = valueStartPos + this.valueLength;
                    break;
                }
                case 3: {
                    if (buffer.length < this.valueLengthSize + listItemStartPos) {
                        return -1;
                    }
                    tempValue = 0;
                    for (int i = 0; i < this.valueLengthSize; i++) {
                        tempValue = (tempValue << 8) + (buffer[listItemStartPos + i] & 255);
                    }
                    this.valueLength = tempValue;
                    int valueStartPos = listItemStartPos + this.valueLengthSize;
                    if (this.valueLength < 0 || this.valueLength > buffer.length - valueStartPos) {
                        return -1;
                    }
                    DataItem data = new DataItem();
                    data.raw = Arrays.copyOfRange(buffer, valueStartPos, this.valueLength + valueStartPos);
                    this.items.add(data);
                    v = valueStartPos + this.valueLength;
                    break;
                }
                default:
                    Log2.debug("RDC Parser", "item type Error!! : " + this.itemType);
                    // An unknown type returns 0 bytes consumed, not -1, after logging the type.
                    return 0;
            }
            // Leaf nodes report a count of 1.
            if (this.itemCount != 0) {
                return v;
            }
            this.itemCount = 1;
            return v;
        }
    }

    /**
     * Header of a received datagram. Bytes 4-5 are the sequence number, 6-7 the payload length and
     * 8-11 a timestamp, and bit 0x20 of byte 15 is the more-fragments flag. Everything from byte
     * 12 onward is copied as payload. Example: byte 15 = 0x21 sets hasMore, and 0x01 clears it.
     */
    class PacketHeader {
        byte headerByte0 = (byte) 0;
        byte headerByte1 = (byte) 0;
        byte headerByte2 = (byte) 0;
        byte headerByte3 = (byte) 0;
        short sequenceNo = (short) 0;
        short payloadLength = (short) 0;
        int timestamp = 0;
        boolean hasMore = false;
        byte[] payload = null;

        public PacketHeader() {
        }

        public void parseFrom(byte[] raw) {
            if (raw != null) {
                // Arrays of 15 bytes or fewer leave every field at its previous value.
                if (raw.length > 15) {
                    int i = 0;
                    this.headerByte0 = raw[0];
                    this.headerByte1 = raw[1];
                    this.headerByte2 = raw[2];
                    this.headerByte3 = raw[3];
                    this.sequenceNo = (short) ((((short) (raw[4] & 255)) << 8) + (raw[5] & 255));
                    this.payloadLength = (short) ((((short) (raw[6] & 255)) << 8) + (raw[7] & 255));
                    this.timestamp = ((raw[8] << 24) + (raw[9] << 16)) + (raw[10] << 8) + raw[11];
                    if ((raw[15] & 32) == 0) {
                        this.hasMore = false;
                    } else {
                        this.hasMore = true;
                    }
                    if (this.payload != null) {
                        this.payload = null;
                    }
                    // Copies from byte 12 to the end of raw. Given the whole 80-byte receive
                    // buffer, that is 68 bytes, zero padding included.
                    this.payload = new byte[(raw.length - 12)];
                    for (int i2 = 12; i2 < raw.length; i2++) {
                        this.payload[i] = raw[i2];
                        i++;
                    }
                }
            }
        }
    }
}
