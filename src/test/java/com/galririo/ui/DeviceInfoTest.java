/*
 * Builds a script from hex or from raw bytes, splits it with DeviceInfo.parse into one byte array
 * per instruction, and checks the pieces or the exception thrown.
 */
package com.galririo.ui;

import static org.junit.Assert.assertEquals;

import com.galririo.common.TextUtils;

import java.util.Vector;

import org.junit.Test;

/** Script splitting: one- and three-byte lengths, and a script with an opcode the VM lacks. */
public class DeviceInfoTest {

    @Test
    public void splitsInstructionsWithShortAndLongArguments() throws Exception {
        StringBuffer text = new StringBuffer();
        // 'T|' plus 300 characters is 302 bytes, more than a single byte can count.
        for (int i = 0; i < 300; i++) {
            text.append('x');
        }
        byte[] script = TextUtils.fromHex(com.galririo.Phone.script("$", "p_", "I", "T|" + text, "c", ""));
        Vector instructions = new Vector();
        new DeviceInfo().parse(instructions, script, 0, script.length);
        assertEquals(3, instructions.size());
        assertEquals(4, ((byte[]) instructions.elementAt(0)).length);
        // The long instruction is its 302 argument bytes plus three more.
        assertEquals(3 + 302, ((byte[]) instructions.elementAt(1)).length);
        assertEquals('c', ((byte[]) instructions.elementAt(2))[0]);
    }

    @Test(expected = UnsupportedCommandException.class)
    public void rejectsAnUnknownOpcode() throws Exception {
        byte[] script = {'I', 1, 'a', 'u', 0};
        new DeviceInfo().parse(new Vector(), script, 0, script.length);
    }
}
