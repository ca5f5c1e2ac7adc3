/*
 * Builds the byte packets this app sends to a printer. Each packet has three parts: a leading flag
 * (05 00 02, or 01 00 00 02 for the subscribe and URL-style commands), the current sequence number
 * as a 4-byte field, and a body. Most bodies are 0xA5, a 2-byte total length, a 2-byte sub path
 * length, the sub path, a 2-byte command length and the command text. The public send methods pick
 * a body builder by an int type, store the finished bytes in packet for getPacket, and return the
 * sequence number written into them; clearSubscribe returns its bytes instead of storing them. A
 * shared counter runs from 1 to 1200 and wraps; a send reads it before building and advances it
 * afterwards, so each send that advances it stamps the next number. Some bodies read app state
 * (AppState, SettingsManager2, MainActivity, Build.MODEL) at build time rather than taking it as
 * arguments.
 */
package eu.dradelio.mfp1.npa;

import android.os.Build;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.PrintSetting;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * State is kept per instance: one sequence counter and one last-built packet. Two instances keep
 * separate counters and can stamp the same numbers.
 */
public class NpaCommandBuilder {
    /**
     * This text is joined to Build.MODEL to name this client inside quoted command arguments, as
     * in SETREGISTRATION and the init setup START. The copy lock, scan lock and scanback start
     * builders write the same "Mobile_" text literally in their own strings instead of using this
     * constant.
     */
    final static String CLIENT_NAME_PREFIX = "Mobile_";
    /**
     * The counter starts at 1 and wraps back to 1, so it never holds 0. This is why the send
     * methods can return 0 and -1 as results that are not sequence numbers.
     */
    final static int NPA_SEQUENCE_START = 1;
    /**
     * This end value is inclusive: 1200 is still stamped into a packet, and only the next advance
     * resets the counter to the start.
     */
    final static int NPA_SEQUENCE_END = 1200;

    final String label = "";
    String hostName = null;
    int port = 9500;
    int sessionId;

    /**
     * Holds the bytes from the most recent storing send and is null until the first one. It is
     * replaced by copySettings, sendPaperSettings and sendStringCommand (any type), by
     * setSendPrinterStatusRead for status 1 or 2, by sendInfoCommand for 30 or 130, and by
     * sendCommand for any type it handles. clearSubscribe and buildPacketWithValue leave it alone.
     */
    byte[] packet = null;
    /**
     * The number the next packet will carry. Send methods read it through getSequence before
     * building and move it through advanceSequence after the body is added, so the value a send
     * method returns is exactly the one inside the packet it stored.
     */
    int sequence = NPA_SEQUENCE_START;

    int[] locations = null;

    /**
     * Returns the number the next packet will use, not the one the last packet used. After a send
     * has advanced the counter, the number used by that send is one lower, or 1200 if the counter
     * just wrapped to 1.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Moves the counter one step and wraps past the end. For example, 1199 becomes 1200, and 1200
     * becomes 1201, which exceeds the end value and resets to 1.
     */
    public void advanceSequence() {
        sequence++;
        if(sequence > NPA_SEQUENCE_END) sequence = NPA_SEQUENCE_START;
    }

    /**
     * Returns the field itself, not a copy, so changes to the returned array change the stored
     * packet. Each storing send assigns a new array instead of writing into the old one.
     */
    public byte[] getPacket() {
        return packet;
    }

    /**
     * Formats bytes as uppercase hex without a 0x prefix, separated by ", " with nothing after the
     * last one. Masking with 0xff first turns a negative byte into 0..255, so (byte)0xA5 prints as
     * A5 rather than a sign-extended FFFFFFA5. Values below 16 come out as one digit: {0x05, 0xA5}
     * gives "5, A5". An empty array gives an empty string.
     */
    public String bytesToHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        String hex = new String();
        for(int ix = 0; ix < data.length; ix++) {
            hex = Integer.toHexString(data[ix] & 0xff).toUpperCase();
            builder.append(((data[ix] & 0xff) < 16) ? "" + hex : hex);
            // The separator is added only between bytes, by checking whether another byte follows.
            if(ix + 1 != data.length) builder.append(", ");
        }

        return builder.toString();
    }

    /**
     * Builds the /copy/control body for SETTEMPCOPYSETTINGS. Its argument list is nine quoted
     * values read from printSetting in this order: paper size, color mode, quality, paper type,
     * tray, copies, page, layout and duplex. The list is written as part of the command text, so
     * the append order below is the order on the wire. The result has no flag or sequence;
     * copySettings adds those.
     */
    public ArrayList<Byte> buildCopySettingsPayload(PrintSetting printSetting) {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();

        // Despite its name, this one-byte array holds the 0xA5 body header that starts the frame,
        // not a paper value.
        byte[] paper = new byte[1];
        paper[0] = (byte)0xa5;
        // The empty reserve contributes zero bytes to the frame and zero to the length sum below.
        // It is kept only so the sum has the same shape as in the other builders.
        byte[] reserve1 = new byte[0];

        // 안드로이드 - 프린터 설정값
        String paperSize = printSetting.getPaperIndexText();
        String copyMode = printSetting.getColorMode();
        String quality = printSetting.getQualityName();
        // Despite its name, this local holds the paper type name. Inside this method it also hides
        // the port field.
        String port = printSetting.getPaperTypeName();
        String tray = printSetting.getTrayName();
        String copyCount = printSetting.getCopiesText();
        String originalPage = printSetting.getPageText();
        String pageLayout = printSetting.getLayoutName();
        String duplex = printSetting.getDuplexText();
        // Each value is wrapped in double quotes and followed by a comma, except the last. Values
        // v1..v9 give "v1","v2",...,"v9" with no trailing comma. Quotes inside a value are not
        // escaped.
        StringBuilder sb = new StringBuilder();
        sb.append("\"" + paperSize + "\",");
        sb.append("\"" + copyMode + "\",");
        sb.append("\"" + quality + "\",");
        sb.append("\"" + port + "\",");
        sb.append("\"" + tray + "\",");
        sb.append("\"" + copyCount + "\",");
        sb.append("\"" + originalPage + "\",");
        sb.append("\"" + pageLayout + "\",");
        sb.append("\"" + duplex + "\"");
        Log2.debug("", "setStr = " + sb);

        // The trailing space separates the "All" target from the quoted list that follows. This
        // text is 26 characters, and they count toward both the total length and the command
        // length.
        String setTempCopySettings = "SETTEMPCOPYSETTINGS \"All\" ";
        // 기기 설정을 위한 경로
        String copyControlPath = "/copy/control";

        // The total length leaves out the 0xA5 byte and this 2-byte field itself. It is the sub
        // path (13 characters), plus the command text (26 plus the list), plus 4 for the two inner
        // 2-byte length fields. A 50-character list gives 0 + 13 + 26 + 50 + 4 = 93, making the
        // whole frame 1 + 2 + 93 = 96 bytes.
        int wholePacketLength = reserve1.length + copyControlPath.length() + setTempCopySettings.length() + sb.length() + 4;

        // The length fields are String.length() counts. They equal the number of UTF-8 bytes
        // written only while the settings text is ASCII.
        try {
            // header(0xa5)
            arr_b_Packet.addAll(AppUtils.byteArrayToList(paper));
            // The total length is written right after the header, so a reader knows how many bytes
            // of this body follow.
            arr_b_Packet.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            arr_b_Packet.addAll(AppUtils.byteArrayToList(reserve1));
            // subpath length
            arr_b_Packet.addAll(AppUtils.intToByteList(copyControlPath.length(), 2));
            // subpath
            arr_b_Packet.addAll(AppUtils.byteArrayToList(copyControlPath.getBytes("UTF-8")));
            // commandName length
            arr_b_Packet.addAll(AppUtils.intToByteList(setTempCopySettings.length() + sb.length(), 2));
            // commandName
            arr_b_Packet.addAll(AppUtils.byteArrayToList(setTempCopySettings.getBytes("UTF-8")));
            // sb is encoded here, after the fixed command text, so the list follows the "All"
            // target directly with the single space between them.
            arr_b_Packet.addAll(AppUtils.byteArrayToList(sb.toString().getBytes("UTF-8")));

            return arr_b_Packet;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Assembles a full copy-settings packet: the 3-byte flag, the current sequence as 4 bytes,
     * then the body from buildCopySettingsPayload. Unlike the other send methods it returns
     * nothing. A caller that needs the number used has to read getSequence before calling.
     */
    public void copySettings(PrintSetting printSetting) {

        ArrayList<Byte> copySetting = new ArrayList<>();
        int seq = getSequence();
        // buildFlagFooter(true) gives the bytes 05 00 02. Despite its name, it is placed at the
        // very start of the packet.
        ArrayList<Byte> header = buildFlagFooter(true);
        copySetting.addAll(header);
        ArrayList<Byte> npapSequence = buildIntFrame4(seq); // add sequence
        copySetting.addAll(npapSequence);

        ArrayList<Byte> copySettingsPayload = buildCopySettingsPayload(printSetting);
        copySetting.addAll(copySettingsPayload);

        // The counter advances only after the body has been added, so the packet keeps the number
        // read on entry.
        advanceSequence();
        // The list of boxed Bytes is converted to the primitive array that getPacket hands out.
        packet = AppUtils.listToByteArray(copySetting);
        Log2.debug("", "copySetting : " + AppUtils.bytesToHexString(packet));
    }

    /**
     * Only status 1 and 2 produce a packet. Any other value logs and returns before the sequence
     * is read, so both the counter and the previously stored packet stay as they were. A built
     * packet is 3 flag bytes, 4 sequence bytes and the 7-byte status frame, 14 bytes in all.
     */
    public void setSendPrinterStatusRead(int status) {
        long thisNpapSequence = 0;

        if((status != 1) && (status != 2)) {
            Log2.debug("", "setSendPrinterStatusRead : not create");
            return;
        }

        // The counter is read only after the status check, so a rejected status does not use up a
        // number.
        thisNpapSequence = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFlag = buildFlagFooter(true);
        arr_b_list.addAll(arr_b_npapFlag); //add NPA Flag
        ArrayList<Byte> arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
        arr_b_list.addAll(arr_b_npapSequence);
        // The variable named for the sequence is reused here to hold the status frame.
        arr_b_npapSequence = buildPrinterStatusFrame(status);
        arr_b_list.addAll(arr_b_npapSequence);
        advanceSequence();
        packet = AppUtils.listToByteArray(arr_b_list);
    }

    /**
     * Body layout: 0xA5, a 2-byte length of 4, a 2-byte field holding 1, then 25 00 for status 1
     * or 26 00 for status 2. This method is public and does not filter status itself.
     * setSendPrinterStatusRead is the caller that limits it to 1 and 2.
     */
    public ArrayList<Byte> buildPrinterStatusFrame(int status) {
        ArrayList<Byte> arr_b_list = new ArrayList<>();
        byte[] HeaderByte0xFF = new byte[1];
        // Despite its name, the header byte is 0xA5, like the other body headers, not 0xFF.
        HeaderByte0xFF[0] = (byte) 0xA5;
        byte[] dummy = new byte[0];
        byte[] valueTure = new byte[2];
        valueTure[0] = 0x25;
        valueTure[1] = 0x00;
        byte[] valueFalse = new byte[2];
        valueFalse[0] = 0x26;
        valueFalse[1] = 0x00;

        // dataSize = 0 + 2 + 2 = 4: the bytes after the length field, which are the 2-byte field
        // of value 1 and the 2-byte status value. valueTure and valueFalse have the same length,
        // so the one size fits either status.
        int dataSize = dummy.length + valueTure.length  + 2;

        ArrayList<Byte> PrinterStatusFrame;
        arr_b_list.addAll(AppUtils.byteArrayToList(HeaderByte0xFF));
        arr_b_list.addAll(AppUtils.intToByteList(dataSize, 2));
        arr_b_list.addAll(AppUtils.byteArrayToList(dummy));
        // This fixed 2-byte field with value 1 comes before the status bytes in every frame this
        // method builds.
        arr_b_list.addAll(AppUtils.intToByteList(1, 2));
        if(status == 1) {
            PrinterStatusFrame = AppUtils.byteArrayToList(valueTure);
            arr_b_list.addAll(PrinterStatusFrame);
        } else if(status == 2) {
            PrinterStatusFrame = AppUtils.byteArrayToList(valueFalse);
            arr_b_list.addAll(PrinterStatusFrame);
        }
        return arr_b_list;
    }

    /**
     * Builds a SETPAPERSETTINGS packet with paper and type joined by a comma, stores it in packet
     * and returns the sequence number written into it (1..1200). The counter has already moved on
     * by the time this returns, so getSequence afterwards gives the next number, not this one.
     */
    public int sendPaperSettings(String paper, String type)
    {
        long thisNpapSequence = 0;

        // The long local only holds an int from getSequence, and the casts back to int below lose
        // nothing within 1..1200.
        thisNpapSequence = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFlag = buildFlagFooter(true);
        arr_b_list.addAll(arr_b_npapFlag); //add NPA Flag
        ArrayList<Byte> arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
        arr_b_list.addAll(arr_b_npapSequence);
        // The variable named for the sequence is reused here to hold the paper settings body.
        arr_b_npapSequence = buildSetPaperSettings(paper, type);
        arr_b_list.addAll(arr_b_npapSequence);
        advanceSequence();
        packet = AppUtils.listToByteArray(arr_b_list);
        return (int) thisNpapSequence;
    }

    /**
     * Type 30 sends the length-framed printer description from buildPrinterInfoFull behind the
     * 3-byte flag. Type 130 sends the XOR-scrambled fixed-size record from buildPrinterInfo behind
     * the 4-byte flag. Any other type returns -1 at once and leaves packet and the counter
     * untouched. On success the method returns the sequence written into the packet.
     */
    public int sendInfoCommand(int type, CommandParams params) {
        long seq = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFrame = null;
        ArrayList<Byte> arr_b_npapSequence = null;

        switch (type) {
            case 30: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) seq); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // For a pageCount other than 0, 1, 2 or 4, buildPrinterInfoFull returns null. This
                // addAll then throws a NullPointerException, and neither the counter nor packet
                // changes.
                arr_b_npapFrame = buildPrinterInfoFull(params); //add Priner info
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 130: {
                // buildFlagHeader(true) gives the 4-byte form 01 00 00 02, instead of the 3-byte
                // 05 00 02 used for type 30.
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) seq); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildPrinterInfo(params); //add Priner info
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            default:
                return -1;
        }

        // This is reached only from cases 30 and 130; the default case has already returned.
        advanceSequence();
        packet = AppUtils.listToByteArray(arr_b_list);
        return (int) seq;
    }

    /**
     * Sends one of three /device/setting/wifi setters that take value as their argument: 104
     * SETPROXY, 106 SETHOSTNAME and 109 SETFRIENDLYNAME. Each known case advances the counter
     * inside its own branch rather than in a shared tail. A null value throws inside the builder
     * when its length is taken.
     */
    public int sendStringCommand(int type, String value) {
        long thisNpapSequence = 0;

        // The number is read for every type, but the default case discards it, and only the three
        // known cases advance the counter.
        thisNpapSequence = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFrame = null;
        ArrayList<Byte> arr_b_npapSequence= null;
        ArrayList<Byte> arr_b_npapString= null;

        Log2.debug("", "Send NPA Command : type = " + type);

        switch (type) {
            case 104: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapString = buildSetProxy(value); //add Proxy
                arr_b_list.addAll(arr_b_npapString);
                // The counter advances here, inside the case, because this method has no shared
                // tail after the switch that could do it.
                advanceSequence();
                break;
            }
            case 106: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapString = buildSetHostname(value); //add host name
                arr_b_list.addAll(arr_b_npapString);
                advanceSequence();
                break;
            }
            case 109: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapString = buildSetFriendlyName(value); //add friendly name
                arr_b_list.addAll(arr_b_npapString);
                advanceSequence();
                break;
            }
            default:
                // The default case sets the result to 0, a value the counter never holds, so
                // callers can tell a rejected type from a sent command.
                thisNpapSequence = 0;
                break;
        }

        // This runs for every type, including the default case, where arr_b_list is still empty.
        // An unknown type therefore replaces the previous packet with an empty array, and the
        // counter does not move.
        packet = AppUtils.listToByteArray(arr_b_list);
        return (int) thisNpapSequence;
    }

    /**
     * This is the main dispatcher for commands with at most one int argument. Most cases write a
     * flag, the current sequence and a body from one builder, then break to the shared tail, which
     * advances the counter, stores packet and returns the number used. Types 1, 2, 3 and 144
     * return 0 from inside their case and skip the tail; an unknown type returns -1 with packet
     * untouched. Only types 19, 31, 93, 95, 97, 99, 102, 111, 114 and 118 read value.
     */
    public int sendCommand(int type, int value) {
        long thisNpapSequence;

        // The number is read before the switch even for types that never write it (1 to 3 and
        // 144), and those types leave the counter where it was.
        thisNpapSequence = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFrame = null;
        ArrayList<Byte> arr_b_npapSequence = null;

        Log2.debug("", "Send NPA Command : type = " + type);

        // Types 5, 6, 44, 45, 51, 54, 56, 57, 67, 81, 85, 121, 142, 152, 193 and 203 use the
        // 4-byte flag 01 00 00 02. Every other type that writes a flag uses the 3-byte 05 00 02.
        switch (type) {
            // Types 1 to 3 write no flag and put the constant 1 where the sequence would go. Their
            // header and body builders add nothing, so the whole packet is that one 4-byte field.
            // They return 0 and leave the counter unchanged.
            case 1: {
                arr_b_npapFrame = buildEmptyHeader();
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4(1);
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptyPrefix();
                arr_b_list.addAll(arr_b_npapFrame);
                packet = AppUtils.listToByteArray(arr_b_list);
                return 0;
            }
            case 2: {
                arr_b_npapFrame = buildEmptyHeader();
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4(1);
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptyBody();
                arr_b_list.addAll(arr_b_npapFrame);
                packet = AppUtils.listToByteArray(arr_b_list);
                return 0;
            }
            case 3: {
                arr_b_npapFrame = buildEmptyHeader();
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4(1);
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptyTrailer();
                arr_b_list.addAll(arr_b_npapFrame);
                packet = AppUtils.listToByteArray(arr_b_list);
                return 0;
            }
            // The body builder for type 4 adds nothing, so the packet is just the 3-byte flag and
            // the 4-byte sequence, 7 bytes in all.
            case 4: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptyRequest();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 5 and 6 differ only in the argument to buildRegisterAlerts. true sends an
            // empty location list, and false sends a list of eight zero bytes.
            case 5: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildRegisterAlerts(true);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 6: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildRegisterAlerts(false);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Type 7 asks for the single location 0, which buildRequestLocations turns into its
            // short form: A5, a length of 3, then 50 00 00.
            case 7: {
                int[] loc = new int[1];
                loc[0] = 0;
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildRequestLocations(loc);
                // buildRequestLocations returns null only for an empty array, and loc here has one
                // element, so this early return of 0 is not reached with the values set above.
                if (arr_b_npapFrame == null) {
                    return 0;
                }
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // The body for type 8 is the single byte A5, with no length field after it.
            case 8: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildMarkerByte();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // The body for type 17 is A5, a 2-byte length of 1, and one byte holding 1.
            case 17: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildOneByteFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 18: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 18 and 19 are the read and write pair for /device/setting/ecomode; 19
                // sends value as decimal text after SETMODE.
                arr_b_npapFrame = buildGetEcoMode();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 19: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetEcoMode(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 20 and 21 share buildModeFrame. Its body ends in F1 when passed 20 and in F2
            // when passed 21.
            case 20: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildModeFrame(20);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 21: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildModeFrame(21);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Type 31 passes value as the payload mode. The mode payload builders return empty
            // lists, so for any value the body is the 6-byte A5, length 3, A5, length 0.
            case 31: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildPayloadFrame(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 32 and 33 produce identical 6-byte bodies, built by two builders with the same
            // code.
            case 32: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptySegmentFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 33: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildBlankSegmentFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Type 34 reads its address from SettingsManager2 key 24. buildIpAddressFrame
            // describes what happens when that string is not four dot-separated numbers.
            case 34: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildIpAddressFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 40, 47 and 48 use the /device/setting/scanback path. Types 41 to 44 and 46
            // send to ControlPath.idToPath(5) through buildPathCommand.
            case 40: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildScanbackStart();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 41: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildStartupFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 42: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildShutdownFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 43: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildRestartFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 44 and 45 use the 4-byte flag. The body for 45 is whatever
            // AppState.getByteList returns, appended without any framing of its own.
            case 44: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildMarkerWithEmpty();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 45: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildMarkerWithComponent();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 46: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCapabilityFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 47: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetScanbackCompletion();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 48: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildScanbackComplete();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 50: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildNullFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 51: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Type 51 sends the fixed quoted localhost pair to the eco mode path, the same
                // text the other *Url builders send to their own paths.
                arr_b_npapFrame = buildEcoModeUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 54: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildPadFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 55: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // The body builders for types 55 and 56 add nothing, so those packets are only a
                // flag and the sequence. They differ only in which flag is used.
                arr_b_npapFrame = buildReserveFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 56: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildFillerFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 57: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildBlankFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 60: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 60 and 61 build COPYLOCK 1 with the client name and COPYLOCK 0 without it.
                arr_b_npapFrame = buildCopyLock(true);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 61: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyLock(false);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Type 62 has no body: the packet is the 3-byte flag and the 4-byte sequence only, and
            // the counter still advances in the tail.
            case 62: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                break;
            }
            case 64: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyStart();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 65: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyCancel();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 66: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyResume();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 67: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Type 67 sends the fixed quoted localhost pair to /copy/control; 64 to 70 are the
                // other /copy/control commands.
                arr_b_npapFrame = buildCopyControlUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 69: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyContinue();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 70: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCopyProceed();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 80: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 80 to 85 target /device/setting/swupdate, except 85, whose path comes from
                // ControlPath.idToPath(9).
                arr_b_npapFrame = buildGetFwVersion();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 81: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetLatestFwVersion();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 82: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetFwUpdateConfig();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 84: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildStartFwUpdate();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 85: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildUrlFrameWithCode();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 87: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Type 87 sends the inverse of SettingsManager2 key 48: SETACTIVE 0 when that
                // setting is true, and SETACTIVE 1 when it is false.
                arr_b_npapFrame = buildSetConnectedActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 88: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetConnectedActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 90: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetPaperSettings();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 92: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetDevSleepTime();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 93: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetDevSleepTime(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 94: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetPaperDetectionActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 95: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetPaperDetectionActive(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 96: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetPaperMismatchActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 97: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetPaperMismatchActive(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 98: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetPostcardSetting();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 99: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetPostcardSetting(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 100: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetWifiSettings();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 101: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetDirectConnectTime();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 102: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetDirectConnectTime(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 103: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetProxy();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 105: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetHostname();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 108: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetFriendlyName();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 110: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildAirprintActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 111: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetAirprintActive(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 112: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpStatus();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 113: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpRegistration();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 114: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetGcpRegistration(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 115: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpPrinterName();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 116: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpGmailAddress();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 117: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpActive();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 118: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSetGcpActive(value);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 119: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpRegistrationUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 120: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetGcpDescription();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 121: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGcpControlUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 131: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildEmptyQuery();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 140: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildRestoreFactory();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 141: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildInitSetupStart();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 142: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildInitSetupUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 143: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildInitSetupFinish();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Type 144 stores an empty packet and returns 0, because arr_b_list has nothing in it
            // yet. The counter is not touched.
            case 144: {
                packet = AppUtils.listToByteArray(arr_b_list);
                return 0;
            }
            case 145: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildGetInitCompletion();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 146: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildInitSetupCancel();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 150: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 150 and 151 both name the client in SCANLOCK; only the 1 or 0 after the
                // command word differs.
                arr_b_npapFrame = buildScanLock(true);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 151: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildScanLock(false);
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 152: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildScanControlUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 154: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 154 and 155 use builders that return empty lists, so these packets are a
                // flag and the sequence only.
                arr_b_npapFrame = buildMarkerFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 155: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildMarkerFrameAlt();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 160: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildAckFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 161: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Type 161 takes its language code from an app resource, not from value.
                arr_b_npapFrame = buildSetLanguage();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // Types 180 to 187 send fixed 7-byte bodies taken from literal arrays. Every one
            // starts A5 00 04 00 01, and only the last two bytes differ.
            case 180:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildNackFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 181:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildHoldFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 182:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildPollFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 183:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildWakeFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 184:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildSyncFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 185:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildResetFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 186:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildIdleFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 187:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildCloseFrame();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            // Type 188 packs one status byte and four dot-separated numbers read from AppState
            // into a 20-byte body.
            case 188:
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildDeviceSettingsBlock();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            case 190: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 190 to 193 send START, CANCEL, RESUME and the localhost pair to the path
                // returned by ControlPath.idToPath(4).
                arr_b_npapFrame = buildJobStart();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 191: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildJobCancel();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 192: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildJobResume();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 193: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildJobControlUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 200: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                // Types 200 to 203 are the same four commands on /device/setting/reports.
                arr_b_npapFrame = buildReportsStart();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 201: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildReportsCancel();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 202: {
                arr_b_npapFrame = buildFlagFooter(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildReportsResume();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            case 203: {
                arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
                arr_b_list.addAll(arr_b_npapFrame);
                arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
                arr_b_list.addAll(arr_b_npapSequence);
                arr_b_npapFrame = buildReportsUrl();
                arr_b_list.addAll(arr_b_npapFrame);
                break;
            }
            // An unknown type returns -1 before the tail. packet keeps its previous bytes and the
            // counter does not move.
            default:
                return -1;
        }

        // This is the shared tail for every case that breaks out of the switch. The counter moves
        // past the number already written, and only then does the list become the stored packet.
        advanceSequence();
        packet = AppUtils.listToByteArray(arr_b_list);

        // The returned number is the one inside the packet, which is now one behind getSequence,
        // or 1200 if the counter wrapped to 1.
        return (int) thisNpapSequence;
    }

    /**
     * Builds a subscribe-style packet for path and returns it directly instead of storing it, so
     * getPacket still returns the previous command's bytes. It still advances the shared counter,
     * so the next stored packet skips the number used here. The body puts path.resolvePath() in
     * the sub path slot and path.getPath() in the command slot.
     */
    public byte[] clearSubscribe(ControlPath path) {
        long thisNpapSequence;
        ArrayList<Byte> arr_b_Packet = null;

        thisNpapSequence = getSequence();

        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapFrame = null;
        ArrayList<Byte> arr_b_npapSequence = null;

        // The subscribe packet uses the 4-byte flag, like the URL-style commands in sendCommand.
        arr_b_npapFrame = buildFlagHeader(true); //add NPA Flag
        arr_b_list.addAll(arr_b_npapFrame);
        arr_b_npapSequence = buildIntFrame4((int) thisNpapSequence); //add Sequence
        arr_b_list.addAll(arr_b_npapSequence); //add Sequence
        arr_b_npapFrame = buildSubscribeRequest(path);
        arr_b_list.addAll(arr_b_npapFrame);
        advanceSequence();

        arr_b_Packet = arr_b_list;

        byte[] m = AppUtils.listToByteArray(arr_b_Packet);
        Log2.debug("", "clearSubscribe data(udp): " + AppUtils.bytesToHexString(m));
        return m;
    }

    public void setSessionId(int value) {
        sessionId = value;
    }

    /**
     * Returns just value as a 2-byte field, with no flag, no sequence and no 0xA5 header. packet
     * and the counter are left alone.
     */
    public byte[] buildPacketWithValue(int function, int value) {
        ArrayList<Byte> arr_b_list = new ArrayList<>();
        ArrayList<Byte> arr_b_npapString = null;

        arr_b_npapString = buildShortIntFrame(value);
        arr_b_list.addAll(arr_b_npapString);

        return AppUtils.listToByteArray(arr_b_list);
    }

    /**
     * Builds the 4-byte leading flag. With true, the only argument passed anywhere in this class,
     * it is 01 00 00 02; false would give 01 04 80 02.
     */
    private ArrayList<Byte> buildFlagHeader(boolean urlFrame) {
        ArrayList<Byte> flagArray = new ArrayList<>();
        // add url flag add 4 bytes
        flagArray.add((byte) 1);
        flagArray.add((byte) (urlFrame ? 0x00 : 0x04));
        flagArray.add((byte) (urlFrame ? 0x00 : 0x80));
        flagArray.add((byte) 2);
        // end NPA Flag

        return flagArray;
    }

    /**
     * Builds the 3-byte leading flag: 05 00 02 for true, or 05 80 02 for false. Every caller
     * passes true. Despite the name, every caller places it first in the packet, ahead of the
     * sequence.
     */
    private ArrayList<Byte> buildFlagFooter(boolean ppdFrame) {
        ArrayList<Byte> flagArray = new ArrayList<>();
        // add ppd flag add 3 bytes
        flagArray.add((byte) 5);
        flagArray.add((byte) (ppdFrame ? 0x00 : 0x80));
        flagArray.add((byte) 2);
        // end NPA Flag

        return flagArray;
    }

    /**
     * Writes value as a 4-byte field. The send methods cast their long sequence to int here, which
     * loses nothing because the counter stays within 1..1200.
     */
    private ArrayList<Byte> buildIntFrame4(int value) {
        ArrayList<Byte> npapSeqArray = new ArrayList<>();
        npapSeqArray.addAll(AppUtils.intToByteList(value, 4));
        // end NPA Sequence

        return npapSeqArray;
    }

    /**
     * Works like buildIntFrame4 but 2 bytes wide, after an empty prefix that adds nothing.
     * buildPacketWithValue is its only caller.
     */
    private ArrayList<Byte> buildShortIntFrame(int value) {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        arr_b_Array.addAll(AppUtils.byteArrayToList(new byte[0]));
        arr_b_Array.addAll(AppUtils.intToByteList(value, 2));
        return arr_b_Array;
    }

    /**
     * Builds a fixed-size printer record and scrambles it with a chained XOR. Before scrambling it
     * holds one status byte, the title padded with zeros to 34, pageCount as one byte, and the
     * path padded to 65. For ASCII title and path within those sizes that is 1 + 34 + 1 + 65 = 101
     * bytes. Longer values are not cut, so the record grows. The status byte is 00 when the
     * selected printer's isModelNine() is true and 01 otherwise.
     */
    private ArrayList<Byte> buildPrinterInfo(CommandParams params) {
        ArrayList<Byte> PrinterInfoArray = new ArrayList<>();

        byte[] PrinterStatusOnlineByte = new byte[1];
        PrinterStatusOnlineByte[0] =  0x00;
        byte[] PrinterStatusOfflineByte = new byte[1];
        PrinterStatusOfflineByte[0] =  0x01;

        // add Printer Info
        PrinterInfoArray.addAll(AppUtils.byteArrayToList(new byte[0]));

        ArrayList<Byte> printerInfoTemp = new ArrayList<>();
        // The seed is the first UTF-8 byte of the last character of the search text. An empty
        // search text makes substring throw StringIndexOutOfBoundsException, and a null one throws
        // NullPointerException.
        String searchString = AppState.getSearchText();
        String searchFrag = searchString.substring(searchString.length() - 1, searchString.length());
        Byte seedByte;

        try {
            ArrayList<Byte> seedPool = AppUtils.byteArrayToList(searchFrag.getBytes("UTF-8"));
            // For an ASCII last character the seed is that character's own code; a multi-byte
            // character contributes only its leading byte.
            seedByte = seedPool.get(0);
            if(MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex()).isModelNine()) // 선택된 프린터의 온라인/오프라인 정보 추가
            {
                printerInfoTemp.addAll(AppUtils.byteArrayToList(PrinterStatusOnlineByte)); // Online
            }
            else
            {
                printerInfoTemp.addAll(AppUtils.byteArrayToList(PrinterStatusOfflineByte)); // Offline
            }
            // title.getBytes() uses the platform default charset, while the padding below counts
            // title.length(). The two agree for ASCII titles.
            printerInfoTemp.addAll(AppUtils.byteArrayToList(params.title.getBytes())); // 선택된 프린터의 이름 추가
            // fill next 34 byte for printer info structure
            if(params.title.length() < 34)
            {
                printerInfoTemp.addAll(AppUtils.intToByteList(0, 34 - params.title.length())); // Padding
            }
            // pageCount goes in as a single byte here, while buildPrinterTypeFrame writes the same
            // value 4 bytes wide.
            printerInfoTemp.addAll(AppUtils.intToByteList(params.pageCount,1)); // 선택된 프린터의 타입 추가
            printerInfoTemp.addAll(AppUtils.byteArrayToList(params.path.getBytes())); // 선택된 프린터의 서술 추가
            // fill next 65 byte for printer info structure
            if(params.path.length() < 65)
            {
                // The padding brings the path block up to 65 bytes. A path of 65 or more
                // characters gets no padding and keeps its full length.
                printerInfoTemp.addAll(AppUtils.intToByteList(0,65 - params.path.length()));
            }

            // XOR encoding
            for(int ix = 0; ix < printerInfoTemp.size(); ix++)
            {
                // Each output byte is the input byte XOR the previous output byte, starting from
                // the seed. A receiver can undo it by XORing each received byte with the one
                // before it, and the first with the seed. For example, with seed 41 the inputs 00
                // and 4E give the outputs 41 (00^41) and 0F (4E^41).
                seedByte = (byte) (printerInfoTemp.get(ix) ^ seedByte );
                PrinterInfoArray.add(seedByte);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 support is required on every Java platform, so this is not expected to run. If
            // it did, the method would return an empty list, because the encoding step comes
            // before anything is added.
            e.printStackTrace();
        }

        return PrinterInfoArray;
    }

    /**
     * Builds a nested length-framed printer description: A5, outer length, middle length, A5,
     * inner length, then a body of type, name and optional description. Each length counts the
     * bytes after it, so the outer is body + 5, the middle body + 3 and the inner equals the body.
     * For example, title "P" and pageCount 0 give a 4 + 3 = 7-byte body, lengths 12, 10 and 7, and
     * a 15-byte frame.
     */
    private ArrayList<Byte> buildPrinterInfoFull(CommandParams params) {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        byte[] infoHeader = {(byte) 0xa5};
        byte[] reserve2 = new byte[0];
        ArrayList<Byte> headerArray = buildPrinterInfoHeader();
        ArrayList<Byte> typeArray = buildPrinterTypeFrame(params);
        ArrayList<Byte> nameArray = buildPrinterNameFrame(params);
        ArrayList<Byte> descriptionArray = null;

        // pageCount picks the layout: 0 adds no description; 1, 2 and 4 add one. Any other value
        // returns null before anything is added to the packet.
        switch (params.pageCount) {
            case 0:
                break;
            case 1:
            case 2:
            case 4:
                descriptionArray = buildPrinterDescriptionFrame(params);
                break;
            default:
                return null;
        }

        arr_b_Packet.addAll(AppUtils.byteArrayToList(header));
        // type 0 carries no description block
        int bodySize = headerArray.size() + typeArray.size() + nameArray.size()
                + (descriptionArray == null ? 0 : descriptionArray.size());
        // Outer length = 0 + 2 (the middle length field) + 1 (the inner A5) + 2 (the inner length
        // field) + 0 + body.
        arr_b_Packet.addAll(AppUtils.intToByteList(reserve1.length + 2 + infoHeader.length + 2 + reserve2.length + bodySize, 2));
        arr_b_Packet.addAll(AppUtils.byteArrayToList(reserve1));
        // Middle length = 1 (the inner A5) + 2 (the inner length field) + 0 + body.
        arr_b_Packet.addAll(AppUtils.intToByteList(infoHeader.length + 2 + reserve2.length + bodySize, 2));
        arr_b_Packet.addAll(AppUtils.byteArrayToList(infoHeader));
        // Inner length = body only. The empty reserve2 adds nothing.
        arr_b_Packet.addAll(AppUtils.intToByteList(reserve2.length + bodySize, 2));
        arr_b_Packet.addAll(AppUtils.byteArrayToList(reserve2));
        arr_b_Packet.addAll(headerArray);
        arr_b_Packet.addAll(typeArray);
        arr_b_Packet.addAll(nameArray);
        if (descriptionArray != null) {
            arr_b_Packet.addAll(descriptionArray);
        }

        Log2.debug("", "data : " + bytesToHex(AppUtils.listToByteArray(arr_b_Packet)));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, which adds nothing to the body or to bodySize.
     */
    private ArrayList<Byte> buildPrinterInfoHeader() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Writes pageCount as a 4-byte field, so the type block is always 4 bytes, whatever the value.
     */
    private ArrayList<Byte> buildPrinterTypeFrame(CommandParams params) {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        arr_b_Packet.addAll(AppUtils.intToByteList(params.pageCount, 4));
        return arr_b_Packet;
    }

    /**
     * Writes a 2-byte character count followed by the title in the platform default charset. For
     * an ASCII title of n characters the block is n + 2 bytes.
     */
    private ArrayList<Byte> buildPrinterNameFrame(CommandParams params) {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        arr_b_Packet.addAll(AppUtils.intToByteList(params.title.length(), 2));
        arr_b_Packet.addAll(AppUtils.byteArrayToList(params.title.getBytes()));
        return arr_b_Packet;
    }

    /**
     * Writes one tag byte (9 for pageCount 1, 17 for 2 or 4), then a 2-byte path length and the
     * path bytes; a path "ab" gives 1 + 2 + 2 = 5 bytes. buildPrinterInfoFull calls this only for
     * 1, 2 and 4, so the default branch is not reached from there.
     */
    private ArrayList<Byte> buildPrinterDescriptionFrame(CommandParams params) {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        switch (params.pageCount) {
            case 1:
                arr_b_Packet.add((byte) 9);
                break;
            case 2:
            case 4:
                arr_b_Packet.add((byte) 17);
                break;
            default:
                break;
        }
        arr_b_Packet.addAll(AppUtils.intToByteList(params.path.length(), 2));
        arr_b_Packet.addAll(AppUtils.byteArrayToList(params.path.getBytes()));
        return arr_b_Packet;
    }

    /**
     * Builds SETPROXY on /device/setting/wifi, with the proxy text written right after the single
     * space in the command word. A 5-character proxy gives a command length of 9 + 5 = 14 and a
     * total of 20 + 14 + 4 = 38, so the frame is 41 bytes.
     */
    private ArrayList<Byte> buildSetProxy(String proxy) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String nameBefore = "SETPROXY ";
        String subPath = "/device/setting/wifi";

        // Total = reserve (0) + sub path (20) + "SETPROXY " (9) + proxy + 4 for the sub path
        // length and command length fields.
        int wholePacketLength = reserve.length + subPath.length() + nameBefore.length() + proxy.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            // subpath length
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            // subpath
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            // commandname length
            commandArray.addAll(AppUtils.intToByteList(nameBefore.length() + proxy.length(), 2));
            // commandname
            commandArray.addAll(AppUtils.byteArrayToList(nameBefore.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(proxy.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Builds the same frame shape as buildSetProxy, with "SETHOSTNAME " (12 characters). A
     * 6-character name gives a command length of 18 and a total of 20 + 12 + 6 + 4 = 42.
     */
    private ArrayList<Byte> buildSetHostname(String name) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String nameBefore = "SETHOSTNAME ";
        String subPath = "/device/setting/wifi";

        int wholePacketLength = reserve.length + subPath.length() + nameBefore.length() + name.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(nameBefore.length() + name.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(nameBefore.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(name.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Builds the same frame shape with "SETFRIENDLYNAME " (16 characters). An 8-character name
     * gives a command length of 24 and a total of 20 + 16 + 8 + 4 = 48.
     */
    private ArrayList<Byte> buildSetFriendlyName(String name) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String nameBefore = "SETFRIENDLYNAME ";
        String subPath = "/device/setting/wifi";

        int wholePacketLength = reserve.length + subPath.length() + nameBefore.length() + name.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(nameBefore.length() + name.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(nameBefore.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(name.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * The command is SETPAPERSETTINGS, a space, paper, a comma and type, all in one command field
     * on /device/setting/paper (21 characters). Paper "A4" and type "Plain" give a command length
     * of 17 + 2 + 5 + 1 = 25 and a total of 21 + 25 + 4 = 50.
     */
    private ArrayList<Byte> buildSetPaperSettings(String paper, String type) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETPAPERSETTINGS ";
        String separator = ",";
        String subPath = "/device/setting/paper";

        // The separator is counted once here and once in the command length below, which matches
        // the single comma written.
        int wholePacketLength = reserve.length + subPath.length() + command.length() + separator.length()
                + paper.length() + type.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + paper.length() + type.length() + separator.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(paper.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(separator.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(type.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    // Frame layout: 0xa5, total length (2), sub path length (2), sub path, command length (2), command
    private ArrayList<Byte> buildGetWifiSettings() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETWIFISETTINGS";
        String subPath = "/device/setting/wifi";
        // For this command the total is 0 + 20 + 15 + 4 = 39, so the frame is 1 + 2 + 39 = 42
        // bytes.
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            // sub path length
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            // sub path
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            // command name length
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            // command name
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Builds GETPROXY on the Wi-Fi path: total 20 + 8 + 4 = 32, so the frame is 35 bytes.
     */
    private ArrayList<Byte> buildGetProxy() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETPROXY";
        String subPath = "/device/setting/wifi";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * value is sent as decimal text, so the frame's width depends on it: 30 adds 2 characters,
     * giving a command length of 21 + 2 = 23 and a total of 20 + 21 + 4 + 2 = 47. A negative value
     * adds its minus sign as well.
     */
    private ArrayList<Byte> buildSetDirectConnectTime(int value) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETDIRECTCONNECTTIME ";
        String value_s = String.valueOf(value);
        String subPath = "/device/setting/wifi";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + value_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + value_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(value_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETDIRECTCONNECTTIME is 20 characters, so the total is 20 + 20 + 4 = 44.
     */
    private ArrayList<Byte> buildGetDirectConnectTime() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETDIRECTCONNECTTIME";
        String subPath = "/device/setting/wifi";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETFRIENDLYNAME is 15 characters, so the total is 20 + 15 + 4 = 39.
     */
    private ArrayList<Byte> buildGetFriendlyName() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETFRIENDLYNAME";
        String subPath = "/device/setting/wifi";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETHOSTNAME is 11 characters, so the total is 20 + 11 + 4 = 35.
     */
    private ArrayList<Byte> buildGetHostname() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETHOSTNAME";
        String subPath = "/device/setting/wifi";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * value is joined to SETMODE as decimal text, in one string, so one length covers it. The path
     * /device/setting/ecomode is 23 characters; value 1 gives "SETMODE 1" (9) and a total of 23 +
     * 9 + 4 = 36.
     */
    private ArrayList<Byte> buildSetEcoMode(int value) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETMODE " + value;
        String subPath = "/device/setting/ecomode";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETMODE on the eco mode path gives 23 + 7 + 4 = 34.
     */
    private ArrayList<Byte> buildGetEcoMode() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETMODE";
        String subPath = "/device/setting/ecomode";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the fixed quoted localhost pair, 23 characters, as the command text on the eco mode
     * path, so the total is 23 + 23 + 4 = 50. The other *Url builders send the same pair to their
     * own paths.
     */
    private ArrayList<Byte> buildEcoModeUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/device/setting/ecomode";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends SETACTIVE with the decimal value on /device/setting/paperdetection (30 characters).
     * Value 1 gives a command length of 11 and a total of 30 + 10 + 4 + 1 = 45.
     */
    private ArrayList<Byte> buildSetPaperDetectionActive(int type) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETACTIVE ";
        String value_s = String.valueOf(type);
        String subPath = "/device/setting/paperdetection";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + value_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + value_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(value_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETACTIVE on the paper detection path gives 30 + 9 + 4 = 43.
     */
    private ArrayList<Byte> buildGetPaperDetectionActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETACTIVE";
        String subPath = "/device/setting/paperdetection";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Builds the same SETACTIVE shape on /device/setting/papermismatch (29 characters). Value 1
     * gives a total of 29 + 10 + 4 + 1 = 44.
     */
    private ArrayList<Byte> buildSetPaperMismatchActive(int type) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETACTIVE ";
        String value_s = String.valueOf(type);
        String subPath = "/device/setting/papermismatch";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + value_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + value_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(value_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETACTIVE on the paper mismatch path gives 29 + 9 + 4 = 42. The same word goes to a
     * different path in each of its four builders.
     */
    private ArrayList<Byte> buildGetPaperMismatchActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETACTIVE";
        String subPath = "/device/setting/papermismatch";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETDEVSLEEPTIME is 15 characters on a 21-character path, so the total is 40.
     */
    private ArrayList<Byte> buildGetDevSleepTime() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETDEVSLEEPTIME";
        String subPath = "/device/setting/sleep";    // 서브패스
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * time is sent as decimal text after "SETDEVSLEEPTIME " (16 characters). 10 gives a command
     * length of 18 and a total of 21 + 16 + 4 + 2 = 43.
     */
    private ArrayList<Byte> buildSetDevSleepTime(int time) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETDEVSLEEPTIME ";
        String time_s = String.valueOf(time);
        String subPath = "/device/setting/sleep";    // 서브패스
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + time_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + time_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(time_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETPOSTCARDSETTING is 18 characters on /device/setting/inkdrying (25), so the total is 47.
     */
    private ArrayList<Byte> buildGetPostcardSetting() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETPOSTCARDSETTING";
        String subPath = "/device/setting/inkdrying";    // 서브패스
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Although the parameter is named time, it is just the decimal value after "SETPOSTCARDSETTING
     * " (19 characters). Value 1 gives a total of 25 + 19 + 4 + 1 = 49.
     */
    private ArrayList<Byte> buildSetPostcardSetting(int time) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETPOSTCARDSETTING ";
        String time_s = String.valueOf(time);
        String subPath = "/device/setting/inkdrying";    // 서브패스
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + time_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + time_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(time_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends GETACTIVE on /airprint/control (17 characters), so the total is 30.
     */
    private ArrayList<Byte> buildAirprintActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETACTIVE";
        String subPath = "/airprint/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends SETACTIVE with the decimal value on /airprint/control. Value 1 gives a total of 17 +
     * 10 + 4 + 1 = 32.
     */
    private ArrayList<Byte> buildSetAirprintActive(int value) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETACTIVE ";
        String value_s = String.valueOf(value);
        String subPath = "/airprint/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4 + value_s.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length() + value_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.byteArrayToList(value_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends GETACTIVE on /gcp/control (12 characters), so the total is 25.
     */
    private ArrayList<Byte> buildGetGcpActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETACTIVE";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * The value is formatted into the command string, so one length covers both. Value 1 gives
     * "SETACTIVE 1" (11 characters) and a total of 12 + 11 + 4 = 27.
     */
    private ArrayList<Byte> buildSetGcpActive(int value) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String commandStr = String.format("SETACTIVE %d",  value);
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + commandStr.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(commandStr.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(commandStr.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETSTATUS on /gcp/control gives 12 + 9 + 4 = 25.
     */
    private ArrayList<Byte> buildGetGcpStatus() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETSTATUS";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETREGISTRATION on /gcp/control gives 12 + 15 + 4 = 31.
     */
    private ArrayList<Byte> buildGetGcpRegistration() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETREGISTRATION";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETGMAILADDRESS on /gcp/control gives 12 + 15 + 4 = 31.
     */
    private ArrayList<Byte> buildGetGcpGmailAddress() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETGMAILADDRESS";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Value 0 sends "SETREGISTRATION 0" with no name. Any other value adds the quoted client name
     * built from "Mobile_" and Build.MODEL. With value 1 and model "X1" the command is 29
     * characters, so the total is 12 + 29 + 4 = 45.
     */
    private ArrayList<Byte> buildSetGcpRegistration(int value) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String commandStr = "";
        if (value == 0)
            commandStr = String.format("SETREGISTRATION %d", value);
        else
            commandStr = String.format("SETREGISTRATION %d \"" + CLIENT_NAME_PREFIX + "%s\"",  value, Build.MODEL);
        String subPath = "/gcp/control";

        // The length is taken from the formatted string, so it includes the quotes and the model
        // name.
        int wholePacketLength = reserve.length + subPath.length() + commandStr.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            // subpath length
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            // subpath
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            // commandname length
            commandArray.addAll(AppUtils.intToByteList(commandStr.length(), 2));
            // commandname
            commandArray.addAll(AppUtils.byteArrayToList(commandStr.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETPRINTERNAME on /gcp/control gives 12 + 14 + 4 = 30.
     */
    private ArrayList<Byte> buildGetGcpPrinterName() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETPRINTERNAME";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETDESCRIPTION on /gcp/control gives 12 + 14 + 4 = 30.
     */
    private ArrayList<Byte> buildGetGcpDescription() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETDESCRIPTION";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETREGISTRATIONURL on /gcp/control gives 12 + 18 + 4 = 34.
     */
    private ArrayList<Byte> buildGetGcpRegistrationUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETREGISTRATIONURL";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the fixed quoted localhost pair on /gcp/control: 12 + 23 + 4 = 39.
     */
    private ArrayList<Byte> buildGcpControlUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/gcp/control";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends SETLANGUAGE with the app's language_code resource. Reading it goes through
     * AppState.getMainActivity(), so that activity must be available when the packet is built. A
     * 2-character code gives a total of 24 + 12 + 2 + 4 = 42.
     */
    private ArrayList<Byte> buildSetLanguage() {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];
        String langCode = AppState.getMainActivity().getResources().getString(R.string.language_code);
        String commandName = "SETLANGUAGE ";

        String subPath = "/device/setting/language";

        // Total = path (24) + "SETLANGUAGE " (12) + code + 4. The code is also added into the
        // command length below.
        int commandLen = reserve.length + subPath.length() + commandName.length() + langCode.length() + 4;

        try {
            arr_b_Array.addAll(AppUtils.byteArrayToList(header));
            arr_b_Array.addAll(AppUtils.intToByteList(commandLen, 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(reserve));
            // subpath length
            arr_b_Array.addAll(AppUtils.intToByteList(subPath.length(), 2));
            // subpath contents
            arr_b_Array.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));

            // command name length
            arr_b_Array.addAll(AppUtils.intToByteList(commandName.length() + langCode.length(), 2));
            // command name
            arr_b_Array.addAll(AppUtils.byteArrayToList(commandName.getBytes("UTF-8")));
            arr_b_Array.addAll(AppUtils.byteArrayToList(langCode.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return arr_b_Array;
    }

    /**
     * GETLATESTFWVERSION on /device/setting/swupdate (24) gives 24 + 18 + 4 = 46.
     */
    private ArrayList<Byte> buildGetLatestFwVersion() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETLATESTFWVERSION";
        String subPath = "/device/setting/swupdate";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETFWVERSION on the swupdate path gives 24 + 12 + 4 = 40.
     */
    private ArrayList<Byte> buildGetFwVersion() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETFWVERSION";
        String subPath = "/device/setting/swupdate";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETFWUPDATECONFIG on the swupdate path gives 24 + 17 + 4 = 45.
     */
    private ArrayList<Byte> buildGetFwUpdateConfig() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETFWUPDATECONFIG";
        String subPath = "/device/setting/swupdate";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * STARTFWUPDATE on the swupdate path gives 24 + 13 + 4 = 41.
     */
    private ArrayList<Byte> buildStartFwUpdate() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "STARTFWUPDATE";
        String subPath = "/device/setting/swupdate";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the localhost pair to the path returned by ControlPath.idToPath(9). The total is that
     * path's length + 23 + 4, computed when the frame is built.
     */
    private ArrayList<Byte> buildUrlFrameWithCode() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String subPath = ControlPath.idToPath(9);
        String url = "\"http://localhost/\",\"0\"";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            // subpath length
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            // subpath
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            // commandname length
            commandArray.addAll(AppUtils.intToByteList(url.length(),2));
            // commandname
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        return commandArray;
    }

    /**
     * Sends the inverse of SettingsManager2 boolean 48: true gives "SETACTIVE 0" and false gives
     * "SETACTIVE 1". Either way the command is 11 characters, so the total is 25 + 11 + 4 = 40.
     */
    private ArrayList<Byte> buildSetConnectedActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        boolean active = SettingsManager2.getInstance().getBoolean(48);
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "SETACTIVE " + (active ? 0 : 1);
        String subPath = "/device/setting/connected";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends GETACTIVE on /device/setting/connected: 25 + 9 + 4 = 38.
     */
    private ArrayList<Byte> buildGetConnectedActive() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        SettingsManager2.getInstance().getBoolean(48);
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETACTIVE";
        String subPath = "/device/setting/connected";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETPAPERSETTINGS on /device/setting/paper gives 21 + 16 + 4 = 41.
     */
    private ArrayList<Byte> buildGetPaperSettings() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETPAPERSETTINGS";
        String subPath = "/device/setting/paper";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * RESTORE on /device/setting/factory (23 characters) gives 23 + 7 + 4 = 34.
     */
    private ArrayList<Byte> buildRestoreFactory() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "RESTORE";
        String subPath = "/device/setting/factory";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Builds the alert-registration body: A5, a 2-byte length, the byte 50, a 1-byte location
     * count, the locations, then 01 00. true sends no locations, so the length is 4. false sends
     * eight zero bytes, so the length is 12. The length counts everything after its own field.
     */
    private ArrayList<Byte> buildRegisterAlerts(boolean status) {
        Log2.debug("", "npapRegisterAlerts("+status+") called");
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        byte[] locationForRDC = new byte[8];
        locationForRDC[0] = 0;
        locationForRDC[1] = 0;
        locationForRDC[2] = 0;
        locationForRDC[3] = 0;
        locationForRDC[4] = 0;
        locationForRDC[5] = 0;
        locationForRDC[6] = 0;
        locationForRDC[7] = 0;

        byte[] printerStatusReserve = new byte[2];
        printerStatusReserve[0] = 0x01;
        printerStatusReserve[1] = 0x00;

        // Both possible arrays are chosen here once, so the count byte and the length below always
        // match the bytes written after them.
        byte[] locations = status ? reserve2 : locationForRDC;
        // wholeFrameLength = 0 + locations + 2 (the status pair 01 00) + 2, where the last 2
        // covers the 50 byte and the count byte, not a length field.
        int wholeFrameLength = reserve1.length + locations.length + printerStatusReserve.length + 2;

        arr_b_Array.add((byte) 0xA5);
        arr_b_Array.addAll(AppUtils.intToByteList(wholeFrameLength, 2));
        arr_b_Array.add((byte) 0x50);
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.intToByteList(locations.length,1));
        // This repeats the choice made for locations above, so the bytes written here are the same
        // ones that were counted.
        arr_b_Array.addAll(status ? AppUtils.byteArrayToList(reserve2) : AppUtils.byteArrayToList(locationForRDC));
        arr_b_Array.addAll(AppUtils.byteArrayToList(printerStatusReserve));
        return arr_b_Array;
    }

    /**
     * Returns null for an empty array. Otherwise it builds A5, a 2-byte length, then 50 00. If any
     * entry is 0, only 00 follows; otherwise a 1-byte count and one byte per location follow. {3,
     * 5} gives A5, length 5, 50 00 02 03 05, and {0} gives A5, length 3, 50 00 00.
     */
    private ArrayList<Byte> buildRequestLocations(int[] locations) {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] locationForRDC = new byte[0];
        int numLocations = locations.length;
        boolean justOne = false;

        if (numLocations == 0) {
            Log2.debug("", "RDC Error : No request locations");
            return null;
        }

        // A single 0 anywhere in the array selects the short form, and every other entry is then
        // ignored.
        for (int i = 0; i < numLocations; i++) {
            if (locations[i] == 0) {
                justOne = true;
                break;
            }
        }

        arr_b_Array.add((byte) 0xA5);
        if(justOne == true) {
            arr_b_Array.addAll(AppUtils.intToByteList(locationForRDC.length + 3, 2));
            arr_b_Array.add((byte) 0x50);
            arr_b_Array.addAll(AppUtils.byteArrayToList(locationForRDC));
            arr_b_Array.add((byte) 0x00);
            arr_b_Array.add((byte) 0x00);
        } else {
            // Length = 0 + n + 3, covering 50, 00, the count byte and the n location bytes.
            arr_b_Array.addAll(AppUtils.intToByteList(locationForRDC.length + numLocations + 3, 2));
            arr_b_Array.add((byte) 0x50);
            arr_b_Array.addAll(AppUtils.byteArrayToList(locationForRDC));
            arr_b_Array.add((byte) 0x00);
            arr_b_Array.addAll(AppUtils.intToByteList(numLocations, 1));
            for (int i = 0; i < numLocations; i++) {
                // Each location is written as one byte.
                arr_b_Array.addAll(AppUtils.intToByteList(locations[i], 1));
            }
        }

        return arr_b_Array;
    }

    /**
     * FINISH on /device/setting/initsetup (25 characters) gives 25 + 6 + 4 = 35.
     */
    private ArrayList<Byte> buildInitSetupFinish() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "FINISH";
        String subPath = "/device/setting/initsetup";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETCOMPLETION on the initsetup path gives 25 + 13 + 4 = 42.
     */
    private ArrayList<Byte> buildGetInitCompletion() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETCOMPLETION";
        String subPath = "/device/setting/initsetup";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * CANCEL on the initsetup path gives 25 + 6 + 4 = 35. The same word goes to other paths in the
     * copy, job and reports builders.
     */
    private ArrayList<Byte> buildInitSetupCancel() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "CANCEL";
        String subPath = "/device/setting/initsetup";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the localhost pair on the initsetup path: 25 + 23 + 4 = 52.
     */
    private ArrayList<Byte> buildInitSetupUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/device/setting/initsetup";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * The command is START followed by the quoted client name. Model "X1" gives the name
     * "\"Mobile_X1\"" (11 characters), a command length of 17 and a total of 25 + 6 + 11 + 4 = 46.
     */
    private ArrayList<Byte> buildInitSetupStart() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String startCommand = "START ";
        String url = "\"" + CLIENT_NAME_PREFIX + Build.MODEL + "\"";
        String subPath = "/device/setting/initsetup";

        int wholePacketLength = reserve.length + subPath.length() + startCommand.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            // subpath length
            commandArray.addAll(AppUtils.intToByteList(subPath.length(),2));
            // subpath
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            // commandname length
            commandArray.addAll(AppUtils.intToByteList(startCommand.length() + url.length(),2));
            // commandname
            commandArray.addAll(AppUtils.byteArrayToList(startCommand.getBytes("UTF-8")));
            // commandname
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return null;
        }
        return commandArray;
    }

    /**
     * Sends the localhost pair on /copy/control: 13 + 23 + 4 = 40.
     */
    private ArrayList<Byte> buildCopyControlUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * START on /copy/control gives 13 + 5 + 4 = 22.
     */
    private ArrayList<Byte> buildCopyStart() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "START";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * RESUME on /copy/control gives 13 + 6 + 4 = 23.
     */
    private ArrayList<Byte> buildCopyResume() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "RESUME";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * CANCEL on /copy/control gives 13 + 6 + 4 = 23.
     */
    private ArrayList<Byte> buildCopyCancel() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "CANCEL";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * CONTINUE on /copy/control gives 13 + 8 + 4 = 25.
     */
    private ArrayList<Byte> buildCopyContinue() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "CONTINUE";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * PROCEED on /copy/control gives 13 + 7 + 4 = 24.
     */
    private ArrayList<Byte> buildCopyProceed() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "PROCEED";
        String subPath = "/copy/control";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Locking names the client and unlocking does not. With model "X1", "COPYLOCK 1 \"Mobile_X1\""
     * is 22 characters, giving a total of 13 + 22 + 4 = 39; "COPYLOCK 0" is 10, giving 27.
     */
    private ArrayList<Byte> buildCopyLock(boolean lock) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String format;
        Object[] args;
        if(lock == true) {
            format = "COPYLOCK 1 \"Mobile_%s\"";
            args = new Object[]{Build.MODEL};
        } else {
            format = "COPYLOCK 0";
            args = new Object[0];
        }
        // The unlock format has no placeholders, so the empty argument array leaves it unchanged.
        String command_s = String.format(format, args);

        String subPath = "/copy/control";     // 서브패스
        int wholePacketLength = reserve.length + subPath.length() + command_s.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));

            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));

            // sub path
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));

            // command name length
            commandArray.addAll(AppUtils.intToByteList(command_s.length(), 2));
            // command name
            commandArray.addAll(AppUtils.byteArrayToList(command_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Both the lock and the unlock command carry the quoted client name, so only the digit
     * differs. With model "X1" either one is 22 characters, giving a total of 13 + 22 + 4 = 39.
     */
    private ArrayList<Byte> buildScanLock(boolean lock) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command_s = "SCANLOCK " + (lock ? "1" : "0") + " \"Mobile_" + Build.MODEL + "\"";
        String subPath = "/scan/control";
        int wholePacketLength = reserve.length + subPath.length() + command_s.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command_s.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command_s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the localhost pair on /scan/control: 13 + 23 + 4 = 40.
     */
    private ArrayList<Byte> buildScanControlUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/scan/control";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * The command is START with the quoted client name on /device/setting/scanback (24). Model
     * "X1" gives 17 characters and a total of 24 + 17 + 4 = 45.
     */
    private ArrayList<Byte> buildScanbackStart() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = String.format("START \"Mobile_%s\"", Build.MODEL);
        String subPath = "/device/setting/scanback";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * GETCOMPLETION on the scanback path gives 24 + 13 + 4 = 41.
     */
    private ArrayList<Byte> buildGetScanbackCompletion() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "GETCOMPLETION";
        String subPath = "/device/setting/scanback";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;
        int subPathLength = subPath.length();
        int commandLength = command.length();

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPathLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(commandLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // Unlike its sibling builders, this handler does not return null. UTF-8 is always
            // supported, so the list is complete whenever this method returns.
            e.printStackTrace();
        }

        return commandArray;
    }

    /**
     * COMPLETE on the scanback path gives 24 + 8 + 4 = 36.
     */
    private ArrayList<Byte> buildScanbackComplete() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "COMPLETE";
        String subPath = "/device/setting/scanback";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * START on the path returned by ControlPath.idToPath(4). The total is that path's length + 5 +
     * 4.
     */
    private ArrayList<Byte> buildJobStart() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String subPath = ControlPath.idToPath(4);
        String command = "START";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * CANCEL on the idToPath(4) path. The total is that path's length + 6 + 4.
     */
    private ArrayList<Byte> buildJobCancel() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String subPath = ControlPath.idToPath(4);
        String command = "CANCEL";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * RESUME on the idToPath(4) path. The total is that path's length + 6 + 4.
     */
    private ArrayList<Byte> buildJobResume() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String subPath = ControlPath.idToPath(4);
        String command = "RESUME";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the localhost pair on the idToPath(4) path. The total is that path's length + 23 + 4.
     */
    private ArrayList<Byte> buildJobControlUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String subPath = ControlPath.idToPath(4);
        String url = "\"http://localhost/\",\"0\"";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * START on /device/setting/reports (23 characters) gives 23 + 5 + 4 = 32.
     */
    private ArrayList<Byte> buildReportsStart() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "START";
        String subPath = "/device/setting/reports";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * CANCEL on the reports path gives 23 + 6 + 4 = 33.
     */
    private ArrayList<Byte> buildReportsCancel() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "CANCEL";
        String subPath = "/device/setting/reports";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * RESUME on the reports path gives 23 + 6 + 4 = 33.
     */
    private ArrayList<Byte> buildReportsResume() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String command = "RESUME";
        String subPath = "/device/setting/reports";
        int wholePacketLength = reserve.length + subPath.length() + command.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(command.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Sends the localhost pair on the reports path: 23 + 23 + 4 = 50.
     */
    private ArrayList<Byte> buildReportsUrl() {
        ArrayList<Byte> commandArray = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve = new byte[0];

        String url = "\"http://localhost/\",\"0\"";
        String subPath = "/device/setting/reports";
        int wholePacketLength = reserve.length + subPath.length() + url.length() + 4;

        try {
            commandArray.addAll(AppUtils.byteArrayToList(header));
            commandArray.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            commandArray.addAll(AppUtils.byteArrayToList(reserve));
            commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            commandArray.addAll(AppUtils.intToByteList(url.length(), 2));
            commandArray.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return commandArray;
    }

    /**
     * Returns an empty list. Types 1 to 3 place it where the flag would go, so those packets hold
     * only the 4-byte value 1.
     */
    private ArrayList<Byte> buildEmptyHeader() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list; it supplies the body for type 1.
     */
    private ArrayList<Byte> buildEmptyPrefix() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list; it supplies the body for type 2.
     */
    private ArrayList<Byte> buildEmptyBody() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list; it supplies the body for type 3.
     */
    private ArrayList<Byte> buildEmptyTrailer() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, leaving type 4 with only its flag and sequence.
     */
    private ArrayList<Byte> buildEmptyRequest() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, leaving type 131 with only its flag and sequence.
     */
    private ArrayList<Byte> buildEmptyQuery() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns the single header byte A5 with no length, which makes type 8's packet 8 bytes.
     */
    private ArrayList<Byte> buildMarkerByte() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.add((byte) 0xA5);
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Builds A5, a 2-byte length of 1, and one byte holding 1, 4 bytes in all. Both reserves are
     * empty, so dataLen is just the one value byte.
     */
    private ArrayList<Byte> buildOneByteFrame() {
        ArrayList<Byte> buffer = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        int dataLen = reserve1.length + reserve2.length + 1;

        buffer.addAll(AppUtils.byteArrayToList(header));
        buffer.addAll(AppUtils.intToByteList(dataLen,2));
        buffer.addAll(AppUtils.byteArrayToList(reserve1));
        buffer.addAll(AppUtils.intToByteList(1, 1));
        buffer.addAll(AppUtils.byteArrayToList(reserve2));

        return buffer;
    }

    private ArrayList<Byte> buildIpAddressFrame() {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        // split with limit 0 drops trailing empty strings, so a value ending in a dot yields fewer
        // parts and makes the indexing below throw.
        String[] ipParts = SettingsManager2.getInstance().getString(24).split("\\.", 0);
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        byte[] address = {(byte) Integer.parseInt(ipParts[0]), (byte) Integer.parseInt(ipParts[1]),
                (byte) Integer.parseInt(ipParts[2]), (byte) Integer.parseInt(ipParts[3])};
        // Outer length = 0 + 1 (inner A5) + 2 (inner length) + 0 + 4 address bytes = 7.
        arr_b_Array.addAll(AppUtils.intToByteList(reserve1.length + header.length + 2 + reserve2.length + address.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        arr_b_Array.addAll(AppUtils.intToByteList(reserve2.length + address.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(address));
        return arr_b_Array;
    }

    /**
     * Builds A5, a 2-byte length of 3, a second A5, and a 2-byte length of 0. That makes a 6-byte
     * frame whose inner section is empty.
     */
    private ArrayList<Byte> buildEmptySegmentFrame() {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        // Length 3 counts the inner A5 and its 2-byte length field, with no payload after them.
        arr_b_Array.addAll(AppUtils.intToByteList(reserve1.length + header.length + 2 + reserve2.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        arr_b_Array.addAll(AppUtils.intToByteList(reserve2.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve2));
        return arr_b_Array;
    }

    /**
     * Has the same code as buildEmptySegmentFrame, so types 32 and 33 send identical bodies.
     */
    private ArrayList<Byte> buildBlankSegmentFrame() {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        arr_b_Array.addAll(AppUtils.intToByteList(reserve1.length + header.length + 2 + reserve2.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(header));
        arr_b_Array.addAll(AppUtils.intToByteList(reserve2.length, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve2));
        return arr_b_Array;
    }

    /**
     * Sends the localhost pair to idToPath(5) through buildPathCommand. Unlike the *Url builders,
     * its path and command bytes come from the default charset rather than explicit UTF-8.
     */
    private ArrayList<Byte> buildMarkerWithEmpty() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        byte[] header = new byte[1];
        header[0] = (byte) 0xa5;
        // 44: subscribes to the alignment (scanback) events
        arr_b_Packet.addAll(buildPathCommand(ControlPath.idToPath(5), "\"http://localhost/\",\"0\""));
        return arr_b_Packet;
    }

    /**
     * Appends AppState.getByteList() as it is, after an empty prefix. This method adds no A5
     * header or length of its own, so any framing has to be in those bytes already.
     */
    private ArrayList<Byte> buildMarkerWithComponent() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        byte[] header = new byte[1];
        header[0] = (byte) 0xa5;
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        arr_b_Packet.addAll(AppState.getByteList());
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, so type 154 sends only its flag and sequence.
     */
    private ArrayList<Byte> buildMarkerFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        byte[] header = new byte[1];
        header[0] = (byte) 0xa5;
        byte[] reserve = new byte[0];
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, so type 155 sends only its flag and sequence.
     */
    private ArrayList<Byte> buildMarkerFrameAlt() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        byte[] header = new byte[1];
        header[0] = (byte) 0xa5;
        byte[] reserve = new byte[0];
        return arr_b_Packet;
    }

    /**
     * Types 41 and 46 both send SCAN to the same path through buildPathCommand, so their bodies
     * are byte-for-byte equal.
     */
    private ArrayList<Byte> buildStartupFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(buildPathCommand(ControlPath.idToPath(5), "SCAN")); // 41: scans the alignment page on the glass
        return arr_b_Packet;
    }

    private ArrayList<Byte> buildShutdownFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(buildPathCommand(ControlPath.idToPath(5), "CANCEL")); // 42: cancels the alignment
        return arr_b_Packet;
    }

    private ArrayList<Byte> buildRestartFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(buildPathCommand(ControlPath.idToPath(5), "RESUME")); // 43: resumes the alignment
        return arr_b_Packet;
    }

    private ArrayList<Byte> buildCapabilityFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(buildPathCommand(ControlPath.idToPath(5), "SCAN")); // 46: scans the alignment page again
        return arr_b_Packet;
    }

    /**
     * Returns an empty list, so type 160 sends only its flag and sequence.
     */
    private ArrayList<Byte> buildAckFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));

        return arr_b_Packet;
    }

    private ArrayList<Byte> buildNullFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        // 50: the device status with the supplies, answered on /device/status (response 20)
        arr_b_Packet.addAll(buildPathCommand("/device/status", "GETSTATUS"));

        return arr_b_Packet;
    }

    /** A5 | length | path length | path | command length | command, as the other path commands. */
    private ArrayList<Byte> buildPathCommand(String subPath, String command) {
        ArrayList<Byte> commandArray = new ArrayList<>();
        commandArray.add((byte) 0xa5);
        // No reserve bytes here: length = path + command + 4 for the two inner length fields.
        // "/device/status" with GETSTATUS gives 14 + 9 + 4 = 27, and a 30-byte frame.
        commandArray.addAll(AppUtils.intToByteList(subPath.length() + command.length() + 4, 2));
        commandArray.addAll(AppUtils.intToByteList(subPath.length(), 2));
        // getBytes() without a charset uses the platform default, which is UTF-8 on Android. The
        // length fields still count characters, not bytes.
        commandArray.addAll(AppUtils.byteArrayToList(subPath.getBytes()));
        commandArray.addAll(AppUtils.intToByteList(command.length(), 2));
        commandArray.addAll(AppUtils.byteArrayToList(command.getBytes()));
        return commandArray;
    }

    private ArrayList<Byte> buildPadFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(buildPathCommand("/device/setting/wifi", "STARTWPS")); // 54: the printer joins a router by WPS

        return arr_b_Packet;
    }

    /**
     * Returns an empty list, so type 55 sends only its flag and sequence.
     */
    private ArrayList<Byte> buildReserveFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));

        return arr_b_Packet;
    }

    /**
     * Returns an empty list, so type 56 sends only its 4-byte flag and sequence.
     */
    private ArrayList<Byte> buildFillerFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));

        return arr_b_Packet;
    }

    private ArrayList<Byte> buildBlankFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        // 57: the printer's list of routers, answered as a Wi-Fi event (response 33)
        arr_b_Packet.addAll(buildPathCommand("/device/setting/wifi", "GETSSIDLIST"));

        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body. It matches the other fixed frames except for its last two
     * bytes.
     */
    private ArrayList<Byte> buildNackFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x61, 0x5E}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body that differs from buildNackFrame only in its last byte.
     */
    private ArrayList<Byte> buildHoldFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x61, 0x54}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body; only its last byte differs from buildHoldFrame.
     */
    private ArrayList<Byte> buildPollFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x61, 0x55}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body; only its last byte differs from buildPollFrame.
     */
    private ArrayList<Byte> buildWakeFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x61, 0x56}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body; only its last byte differs from the other 61 frames.
     */
    private ArrayList<Byte> buildSyncFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x61, 0x6B}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body, and it is the only fixed frame whose sixth byte is 24 rather
     * than 61 or 63.
     */
    private ArrayList<Byte> buildResetFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x24, 0x10}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body; it shares its sixth byte 63 with buildCloseFrame.
     */
    private ArrayList<Byte> buildIdleFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x63, 0x65}));
        return arr_b_Packet;
    }

    /**
     * Builds a literal 7-byte body that differs from buildIdleFrame only in its last byte.
     */
    private ArrayList<Byte> buildCloseFrame() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[] {(byte) 0xA5, 0x00, 0x04, 0x00, 0x01, 0x63, 0x6A}));
        return arr_b_Packet;
    }

    /**
     * target.resolvePath() goes in the sub path slot and target.getPath() in the command slot. The
     * total is their combined length + 4, and the frame is 3 bytes longer than that.
     */
    private ArrayList<Byte> buildSubscribeRequest(ControlPath target) {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] header = {(byte) 0xa5};
        byte[] reserve1 = new byte[0];
        String subPath = target.resolvePath();
        String url = target.getPath();
        int wholePacketLength = reserve1.length + subPath.length() + url.length() + 4;
        try {
            arr_b_Array.addAll(AppUtils.byteArrayToList(header));
            arr_b_Array.addAll(AppUtils.intToByteList(wholePacketLength, 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
            arr_b_Array.addAll(AppUtils.intToByteList(subPath.length(), 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(subPath.getBytes("UTF-8")));
            arr_b_Array.addAll(AppUtils.intToByteList(url.length(), 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(url.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return arr_b_Array;
    }

    /**
     * Builds A5, a 2-byte outer length, a second A5, a 2-byte inner length, then the mode payload.
     * Modes 1 to 3 select a payload builder, and any other mode leaves it null, which counts as
     * size 0. All three payload builders return empty lists, so every mode gives the 6-byte A5, 3,
     * A5, 0.
     */
    public ArrayList<Byte> buildPayloadFrame(int mode) {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] segmentHeader = new byte[1];
        segmentHeader[0] = (byte) 0xA5;
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        byte[] reserve3 = new byte[0];
        ArrayList<Byte> glgImagePadArray = null;

        if(mode == 1)
        {
            glgImagePadArray = buildUpPayload();
        }
        else if(mode == 2)
        {
            glgImagePadArray = buildDownPayload();
        }
        else if(mode == 3)
        {
            glgImagePadArray = buildBothPayload();
        }

        // A null payload from an unmatched mode becomes size 0 here, and the addAll at the end is
        // skipped.
        int glgImagesSize = glgImagePadArray == null ? 0 : glgImagePadArray.size();
        arr_b_Array.addAll(AppUtils.byteArrayToList(segmentHeader));
        // Outer length = 0 + 1 (inner A5) + 2 (inner length) + 0 + payload size.
        int wholePacketLength = reserve1.length + segmentHeader.length + 2 + reserve2.length + glgImagesSize;
        arr_b_Array.addAll(AppUtils.intToByteList(wholePacketLength, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(segmentHeader));

        // Mode 3 writes reserve3 and the other modes write reserve2. Both are empty, so the bytes
        // are the same either way.
        if(mode == 3)
        {
            int segmentDetailDataSize = reserve3.length + glgImagesSize;
            arr_b_Array.addAll(AppUtils.intToByteList(segmentDetailDataSize, 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(reserve3));
        }
        else
        {
            int segmentDetailDataSize = reserve2.length + glgImagesSize;
            arr_b_Array.addAll(AppUtils.intToByteList(segmentDetailDataSize, 2));
            arr_b_Array.addAll(AppUtils.byteArrayToList(reserve2));
        }
        if(glgImagePadArray != null) {
            arr_b_Array.addAll(glgImagePadArray);
        }

        return arr_b_Array;
    }

    /**
     * Returns an empty list; it is the payload for mode 1.
     */
    private ArrayList<Byte> buildUpPayload() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list; it is the payload for mode 2.
     */
    private ArrayList<Byte> buildDownPayload() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Returns an empty list; it is the payload for mode 3.
     */
    private ArrayList<Byte> buildBothPayload() {
        ArrayList<Byte> arr_b_Packet = new ArrayList<>();
        arr_b_Packet.addAll(AppUtils.byteArrayToList(new byte[0]));
        return arr_b_Packet;
    }

    /**
     * Builds A5, a 2-byte length of 3, the bytes 40 E0, then F1 for mode 20 or F2 for mode 21, 6
     * bytes in all. sendCommand passes only 20 and 21. The length is computed from getEnable,
     * which is the same size as setPdl, so it fits either mode.
     */
    public ArrayList<Byte> buildModeFrame(int mode) {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] segmentHeader = new byte[1];
        segmentHeader[0] = (byte) 0xA5;
        byte[] one = new byte[2];
        one[0] = (byte) 0x40;
        one[1] = (byte) 0xE0;
        byte[] getEnable = new byte[1];
        getEnable[0] = (byte) 0xF1;
        byte[] setPdl = new byte[1];
        setPdl[0] = (byte) 0xF2;

        int segmentDetailDataSize = one.length + getEnable.length;
        arr_b_Array.addAll(AppUtils.byteArrayToList(segmentHeader));
        arr_b_Array.addAll(AppUtils.intToByteList(segmentDetailDataSize, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(one));

        switch (mode) {
            case 20:
                arr_b_Array.addAll(AppUtils.byteArrayToList(getEnable));
                break;
            case 21:
                arr_b_Array.addAll(AppUtils.byteArrayToList(setPdl));
                break;
            default:
                break;
        }

        return arr_b_Array;
    }

    /**
     * Builds A5, a 2-byte length of 17, one status byte, then four groups of 4 bytes, 20 bytes in
     * all. The status byte is 00 when AppState.getDeviceId() equals "Enabled" and 01 otherwise.
     * The four groups come from dot-separated numbers returned by getDeviceModel, getServerToken,
     * getUserName and getUserPassword, in that order.
     */
    private ArrayList<Byte> buildDeviceSettingsBlock() {
        ArrayList<Byte> arr_b_Array = new ArrayList<>();
        byte[] segmentHeader = new byte[1];
        segmentHeader[0] = (byte) 0xA5;
        byte[] reserve1 = new byte[0];
        byte[] reserve2 = new byte[0];
        byte[] reserve3 = new byte[0];
        byte[] reserve4 = new byte[0];
        byte[] reserve5 = new byte[0];
        byte[] reserve6 = new byte[0];
        byte[] reserve7 = new byte[0];

        byte[] byte0 = new byte[1];
        byte0[0] = 0x00;
        byte[] byte1 = new byte[1];
        byte1[0] = 0x01;

        String deviceIp = AppState.getDeviceId();

        String[] deviceIpparts = AppState.getDeviceModel().split("\\.", 4);
        // Because the text must match four digit groups, the parseInt calls below cannot throw for
        // this value.
        if (!AppState.getDeviceModel().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
        {
            deviceIpparts = new String[4];
            deviceIpparts[0] = "0";
            deviceIpparts[1] = "0";
            deviceIpparts[2] = "0";
            deviceIpparts[3] = "0";
        }
        String[] masterIpparts = AppState.getServerToken().split("\\.", 4);
        if (!AppState.getServerToken().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
        {
            masterIpparts = new String[4];
            masterIpparts[0] = "0";
            masterIpparts[1] = "0";
            masterIpparts[2] = "0";
            masterIpparts[3] = "0";
        }
        String[] ipFilterparts = AppState.getUserName().split("\\.", 4);
        if (!AppState.getUserName().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
        {
            ipFilterparts = new String[4];
            ipFilterparts[0] = "0";
            ipFilterparts[1] = "0";
            ipFilterparts[2] = "0";
            ipFilterparts[3] = "0";
        }
        String[] macFilterparts = AppState.getUserPassword().split("\\.", 4);
        if (!AppState.getUserPassword().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
        {
            macFilterparts = new String[4];
            macFilterparts[0] = "0";
            macFilterparts[1] = "0";
            macFilterparts[2] = "0";
            macFilterparts[3] = "0";
        }

        // 17 = 1 status byte + 4 × 4 address bytes. The seven reserves are all empty and add
        // nothing.
        int wholeFrameLength = reserve1.length + reserve2.length + reserve3.length + reserve4.length + reserve5.length + reserve6.length + reserve7.length + 17;

        arr_b_Array.addAll(AppUtils.byteArrayToList(segmentHeader));
        arr_b_Array.addAll(AppUtils.intToByteList(wholeFrameLength, 2));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve2));
        // This is the only byte that depends on a string comparison; getDeviceId must not be null
        // here.
        arr_b_Array.addAll(deviceIp.equals("Enabled") ? AppUtils.byteArrayToList(byte0) : AppUtils.byteArrayToList(byte1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve3));
        // Each part is written as a single byte.
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(deviceIpparts[0]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(deviceIpparts[1]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(deviceIpparts[2]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(deviceIpparts[3]), 1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve4));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(masterIpparts[0]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(masterIpparts[1]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(masterIpparts[2]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(masterIpparts[3]), 1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve5));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(ipFilterparts[0]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(ipFilterparts[1]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(ipFilterparts[2]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(ipFilterparts[3]), 1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve6));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(macFilterparts[0]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(macFilterparts[1]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(macFilterparts[2]), 1));
        arr_b_Array.addAll(AppUtils.intToByteList(Integer.parseInt(macFilterparts[3]), 1));
        arr_b_Array.addAll(AppUtils.byteArrayToList(reserve7));

        return arr_b_Array;
    }

}
