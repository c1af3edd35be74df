/*
 * Tests JTAGInterface against the default chain. Every test starts with a cleared chain property,
 * a booted client, SLD node 1, a memory master and I2C device 0x50. The tests cover bootup
 * failures, the I2C bridge with its error dialog, the MAX registers on node 4, the sys ID, memory
 * reads and writes both direct and on threads, the SOF info, and the failure path that stops the
 * timer.
 */
package com.torrazo.jtaginterface;

import static com.torrazo.TestSupport.find;
import static com.torrazo.TestSupport.whenShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrazo.bts.systemconsole.client.ClientApp;
import com.torrazo.bts.systemconsole.client.MasterService;
import com.torrazo.bts.systemconsole.client.SldService;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Test;

public class JTAGInterfaceTest {

    private static final String ID = "0x0A1B2C3D";
    private final Timer timer = new Timer(1000, null);
    private final JTextArea text = new JTextArea();
    private JTAGInterface jtag;
    private ClientApp clientApp;

    private JTAGInterface create(String maxRegex) {
        JTAGInterface created = new JTAGInterface(timer, ID, text, 0x1234, 1, "fpga", maxRegex);
        // Even with popEnable false, a failing vj_read still shows a dialog, as
        // assertVjReadShowsAndThrows expects.
        created.popEnable = false;
        return created;
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the property drops a chain file left by another test class in the same JVM, so
        // bootup reads the default chain.
        System.clearProperty("chain");
        jtag = create("max");
        clientApp = jtag.bootup_func(ID, new Point());
        jtag.sldService = new SldService(clientApp, 1);
        jtag.masterService = new MasterService(clientApp);
        jtag.JTAGInterface_init(0x50, 0);
    }

    @Test
    public void bootupReturnsTheClientOrNull() throws Exception {
        assertNotNull(clientApp);
        // The pattern "nomatch" matches no device, so no board is found and bootup gives null.
        assertNull(create("nomatch").bootup_func(ID, new Point()));
        System.setProperty("chain", "no/such/chain.txt");
        assertNull(create("max").bootup_func(ID, new Point()));
    }

    @Test
    public void i2cBridgeWritesAndReadsBack() throws Exception {
        // 0 means 0x5A read back from register 5, which the next line confirms.
        assertEquals(0, jtag.vj_write_check(5, 0x5A));
        assertEquals(0x5A, jtag.vj_read(5));
        // only the low byte is sent, so 0x15A never reads back
        assertEquals(-1, jtag.vj_write_check(6, 0x15A));
    }

    private void assertVjReadShowsAndThrows() {
        // A one-element array lets the event-thread lambda hand the message back to the test
        // thread.
        Object[] message = new Object[1];
        whenShown(dialog -> {
            message[0] = find(dialog.getContentPane(), JOptionPane.class).getMessage();
            // Disposing the dialog lets the blocked vj_read go on to throw.
            dialog.dispose();
        });
        assertThrows(Exception.class, () -> jtag.vj_read(5));
        assertTrue(message[0].toString().contains("I2C device is not responding"));
    }

    @Test
    public void vjReadOfADeviceThatNeverAnswersOrOfAFailingCableShowsAndThrows() throws Exception {
        // Nothing was written under device 0x51's address, so the SLD read gives all ones, as for
        // a device that never answers.
        jtag.JTAGInterface_init(0x51, 0);
        assertVjReadShowsAndThrows();
        jtag.JTAGInterface_init(0x50, 0);
        // This anonymous subclass makes every data read throw, which simulates a lost cable. The
        // same dialog and exception are expected.
        jtag.sldService = new SldService(clientApp, 1) {
            @Override
            public byte[] sldAccessDrBytesRead(int length) {
                throw new IllegalStateException("cable lost");
            }
        };
        assertVjReadShowsAndThrows();
    }

    @Test
    public void maxRegisters() throws Exception {
        // On node 1, register 32 holds 0xABCD in the default chain. readSysId reads the same value
        // through read_sys_id.
        assertEquals(0xABCD, jtag.max2Access_vj(32));
        jtag.sldService = new SldService(clientApp, 4);
        assertEquals(0x22, jtag.get_product_id_vj());
        jtag.reset_vj();
        // After reset_vj, register 3 on node 4 reads 0x100. After rail_change_vj(0x107) it reads
        // 7.
        assertEquals(0x100, jtag.max2Access_vj_pw(3));
        jtag.rail_change_vj(0x107);
        assertEquals(7, jtag.max2Access_vj_pw(3));
    }

    @Test
    public void readSysId() {
        assertEquals(0xABCD, jtag.read_sys_id(32));
    }

    @Test
    public void memoryMasterReadsAndWrites() throws Exception {
        // The buffer is little-endian to match the memory's byte order. The first two words,
        // 0x1234 and 1, equal the two numbers passed to the constructor.
        ByteBuffer buff = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        jtag.readData(0, buff, 8);
        assertEquals(0x1234, buff.getInt());
        assertEquals(1, buff.getInt());
        // putInt with an index leaves the position at 0, so all four bytes go out on each write.
        ByteBuffer word = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x55AA);
        jtag.writeData(16, word, 4);
        // The join calls make sure the write at 20 and the read from 16 have finished before the
        // checks. The word at 16 comes from writeData and the word at 20 from writeThread.
        Thread writer = jtag.new writeThread(20, word, 4);
        writer.start();
        writer.join();
        Thread reader = jtag.new readThread(16, buff, 8);
        reader.start();
        reader.join();
        assertEquals(0x55AA, buff.getInt());
        assertEquals(0x55AA, buff.getInt());
        jtag.get_sof_info();
        // get_sof_info takes product 0x1234 and version 3 from the memory's first words.
        assertEquals(0x1234, jtag.sof_info.product_inf);
        assertEquals(3, jtag.sof_info.sof_version);
    }

    @Test
    public void sofInfoStopsAtAnAllOnesFirstWord() {
        // The all-ones word reads the same in any byte order. board_inf is preset to 9 to show
        // that get_sof_info leaves sof_info unchanged.
        jtag.writeData(0, ByteBuffer.wrap(new byte[] {-1, -1, -1, -1}), 4);
        jtag.sof_info.board_inf = 9;
        jtag.get_sof_info();
        assertEquals(9, jtag.sof_info.board_inf);
    }

    @Test
    public void failedTransfersReportAndStopTheTimer() {
        timer.start();
        // The memory holds 4096 bytes, so 8 bytes from 4092 and 4 bytes from 4094 both run past
        // the end. Each failure stops the timer, and the exception's name lands in the text area.
        jtag.readData(4092, ByteBuffer.allocate(8), 8);
        assertFalse(timer.isRunning());
        assertTrue(text.getText().contains("IndexOutOfBoundsException"));
        timer.start();
        jtag.writeData(4094, ByteBuffer.allocate(4), 4);
        assertFalse(timer.isRunning());
    }
}
