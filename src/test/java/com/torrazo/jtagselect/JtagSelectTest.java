/*
 * Tests JtagSelect's lookups on the default chain and on temporary chain files. Each test gets a
 * fresh JtagSelect, disposed afterwards, with the chain property cleared. The tests cover
 * autoDetect by ID and by name, picking the cable that carries the device, asking when two cables
 * do, the error messages for a missing device, chain or cable, and the remaining lookups.
 */
package com.torrazo.jtagselect;

import static com.torrazo.TestSupport.find;
import static com.torrazo.TestSupport.useChain;
import static com.torrazo.TestSupport.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.core.services.IMemoryService;

import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JtagSelectTest {

    private static final String ID = "0x0A1B2C3D";
    private JtagSelect js;

    @Before
    public void setUp() {
        System.clearProperty("chain");
        js = new JtagSelect();
    }

    @After
    public void tearDown() {
        js.dispose();
    }

    /**
     * Reads the word at address 0 in the service's own byte order. readData returns 0 on success.
     */
    private int firstWord(IMemoryService m) {
        ByteBuffer buff = ByteBuffer.allocate(4).order(m.getByteOrder());
        assertEquals(0, js.readData(m.createAddress(0), buff, 4, m));
        return buff.getInt();
    }

    @Test
    public void function0OpensTheMasterByIdAndByName() throws Exception {
        js.autoDetect(ID);
        // 0x1234 is the first word of the default chain's master memory.
        assertEquals(0x1234, firstWord(js.serachAVMM2(ID)));
        js.autoDetect("fpga");
        assertTrue(js.serachAVMM2("fpga").isOpen());
        JtagSelect modal = new JtagSelect(null, true);
        try {
            modal.autoDetect(ID);
            assertEquals(0x1234, firstWord(modal.serachAVMM2(ID)));
        } finally {
            modal.dispose();
        }
    }

    @Test
    public void function1CreatesTheChannelOfTheMatchingPort() throws Exception {
        js.autoDetect(ID);
        assertNotNull(js.serachVJ_direct(ID, "1"));
        // sld_2 has instance 2 but not the encoded ID 0x406E00 + 2
        Exception ex = assertThrows(Exception.class, () -> js.serachVJ_direct(ID, "2"));
        assertTrue(ex.getMessage().startsWith("Could not find port"));
    }

    @Test
    public void function2PicksTheOnlyCableCarryingTheDevice() throws Exception {
        // Only USB-2 carries the ID. selected_blaster is 1, the index of USB-2 as the second cable
        // in file order, and 0x2222 shows that its memory was opened.
        useChain("USB-1: cable", "USB-1/other: device 0x0E0D0C0B",
                "USB-2: cable", "USB-2/fpga: device " + ID, "USB-2/fpga/master: memory 0x2222");
        js.autoDetect(ID);
        assertEquals(1, js.selected_blaster);
        assertEquals(0x2222, firstWord(js.serachAVMM2(ID)));
    }

    @Test
    public void twoCablesAskAndUseThePickedRow() throws Exception {
        // Both cables carry the ID, so a dialog lists them. The watcher records both rows, selects
        // row 1 and clicks the dialog's only button.
        useChain("USB-1: cable", "USB-1/fpga: device " + ID, "USB-1/fpga/master: memory 0x1111",
                "USB-2: cable", "USB-2/fpga: device " + ID, "USB-2/fpga/master: memory 0x2222");
        Object[] rows = new Object[2];
        whenShown(dialog -> {
            JTable table = find(dialog.getContentPane(), JTable.class);
            rows[0] = table.getValueAt(0, 0);
            rows[1] = table.getValueAt(1, 0);
            table.setRowSelectionInterval(1, 1);
            find(dialog.getContentPane(), JButton.class).doClick();
        });
        js.autoDetect(ID);
        assertEquals("USB-1->fpga: \r\n", rows[0]);
        assertEquals("USB-2->fpga: \r\n", rows[1]);
        // 0x2222 shows that the master on the picked USB-2 cable was used.
        assertEquals(0x2222, firstWord(js.serachAVMM2(ID)));
    }

    private String failure(String device) {
        // Each failure gets a fresh JtagSelect so that it reads the chain property set just
        // before. The message comes from whichever of the two calls throws first.
        JtagSelect select = new JtagSelect();
        try {
            return assertThrows(Exception.class, () -> {
                select.autoDetect(device);
                select.serachAVMM2(device);
            }).getMessage();
        } finally {
            select.dispose();
        }
    }

    @Test
    public void missingDeviceChainOrCableFailsWithTheCodesMessage() throws Exception {
        assertEquals("Could not find device 0xDEAD", failure("0xDEAD"));
        System.setProperty("chain", "no/such/chain.txt");
        assertTrue(failure(ID).startsWith("JAVA libraries or APIs may not be installed"));
        // A device with no cable node above it counts as no cable at all.
        useChain("board: device " + ID);
        assertTrue(failure(ID).startsWith("No USB Blaster detected."));
    }

    @Test
    public void jtagUartLookupsTakeNoOtherStream() throws Exception {
        // The only byte stream here is "console", and neither Jtag-Uart lookup accepts it.
        useChain("USB-1: cable", "USB-1/fpga: device " + ID, "USB-1/fpga/console: bytestream");
        js.autoDetect(ID);
        assertEquals("could not find Jtag-Uart", assertThrows(Exception.class, () -> js.serachJtagUart2()).getMessage());
        assertEquals("could not find Jtag-Uart", assertThrows(Exception.class, () -> js.serachJtagUart()).getMessage());
    }

    @Test
    public void otherCallsAfterAutoDetect() throws Exception {
        js.autoDetect(ID);
        // 0x1234 and 1 match the memory's first two words. Passing 2 instead is rejected as an
        // incompatible design.
        assertEquals(0x1234, firstWord(js.serachAVMM3(ID, 0x1234, 1)));
        Exception ex = assertThrows(Exception.class, () -> js.serachAVMM3(ID, 0x1234, 2));
        assertTrue(ex.getMessage().startsWith("No BoardTestSystem-compatible design"));
        assertTrue(js.serachPS2().isOpen());
        assertTrue(js.serachPS().isOpen());
        assertNotNull(js.serachJtagUart2());
        assertNotNull(js.serachJtagUart());
        assertTrue(js.serachIDeviceProgram2(ID).isOpen());
        // Both program lookups give the very same object.
        assertSame(js.serachIDeviceProgram2(ID), js.serachIDeviceProgram(ID));
    }
}
