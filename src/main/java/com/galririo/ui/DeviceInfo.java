package com.galririo.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads workflow scripts and the phone details sent with them.
 *
 * A script is a run of instructions: an opcode byte, a length byte L, then L argument bytes.
 * When L is 0xF0 or more the length is (L & 0x0F) * 256 + the next byte, and the argument
 * starts one byte later.
 */
public final class DeviceInfo {

    /** Every opcode ScriptRunner.processCommand carries out. */
    private static final String OPCODES = "!$+.=?ABCDEFGHIJKLMOPQRSTX[]^abcdefghiklmnopqrstvwxz";

    /** Opcodes that show a screen the user answers; Back and 'P' return to them. */
    private static final String BLOCK_OPCODES = "BFGIMQSTagt";

    /**
     * Splits the script into instructions, each kept whole (opcode, length and argument), and
     * adds them to the vector in order. An opcode that is not carried out rejects the script.
     */
    public final void parse(Vector instructions, byte[] buf, int off, int len)
            throws UnsupportedCommandException {
        int end = off + len;
        int pos = off;
        while (pos < end) {
            byte opcode = buf[pos];
            if (OPCODES.indexOf((char) (opcode & 0xff)) < 0) {
                throw new UnsupportedCommandException(opcode);
            }
            int header = 2;
            int argLen = pos + 1 < end ? buf[pos + 1] & 0xff : 0;
            if (argLen >= 0xF0) {
                header = 3;
                argLen = (argLen & 0x0F) * 256 + (pos + 2 < end ? buf[pos + 2] & 0xff : 0);
            }
            int size = Math.min(header + argLen, end - pos);
            byte[] instruction = new byte[Math.max(size, 2)];
            System.arraycopy(buf, pos, instruction, 0, size);
            instructions.addElement(instruction);
            pos += size;
        }
    }

    public static boolean isBlockChar(char ch) {
        return BLOCK_OPCODES.indexOf(ch) >= 0;
    }

    /**
     * The values as one text for an SMS: entries joined by fieldSep, each "key" keySep "value"
     * when withKeys is set, else the value alone; the elements of a list value are joined by
     * entrySep.
     */
    public static String buildValueString(Hashtable values, char fieldSep, char keySep,
            boolean withKeys, char entrySep) {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = values.get(key);
            if (sb.length() > 0) {
                sb.append(fieldSep);
            }
            if (withKeys) {
                sb.append(key).append(keySep);
            }
            if (value instanceof Vector) {
                Vector list = (Vector) value;
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        sb.append(entrySep);
                    }
                    sb.append(list.elementAt(i));
                }
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * The phone's IMEI where the platform tells it, else null.
     */
    public static String getImei() {
        String[] names = {"phone.imei", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei"};
        for (int i = 0; i < names.length; i++) {
            String imei = System.getProperty(names[i]);
            if (imei != null) {
                return imei;
            }
        }
        return null;
    }
}
