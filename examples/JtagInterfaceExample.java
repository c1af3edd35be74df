/*
 * Boots a board client for device ID 0x0A1B2C3D through JTAGInterface and exits with status 1 when
 * no client comes back. It then attaches a memory master and a channel to SLD node 1. Through node
 * 1 it writes and reads back register 5 and reads the sys ID. It then reassigns sldService to node
 * 4, reads the product ID, and prints the SOF info that get_sof_info stores in jtag.sof_info. The
 * SLD node used by the later calls is chosen by reassigning the sldService field between them.
 */
import com.torrazo.bts.systemconsole.client.ClientApp;
import com.torrazo.bts.systemconsole.client.MasterService;
import com.torrazo.bts.systemconsole.client.SldService;
import com.torrazo.jtaginterface.JTAGInterface;

import java.awt.Point;

import javax.swing.JTextArea;
import javax.swing.Timer;

/**
 * Drives the board of the chain file (stubs/chain.txt by default) through JTAGInterface, as a
 * board-test program does.
 */
public class JtagInterfaceExample {
    public static void main(String[] args) throws Exception {
        // The timer is never started here. JTAGInterfaceTest shows that a failed memory transfer
        // stops this timer and writes the exception into this text area.
        JTAGInterface jtag = new JTAGInterface(new Timer(1000, null), "0x0A1B2C3D", new JTextArea(),
                0x1234, 1, "fpga", "max");
        ClientApp clientApp = jtag.bootup_func("0x0A1B2C3D", new Point(0, 0));
        // bootup_func gives null both when the chain cannot be read and when no board matches the
        // last two constructor arguments.
        if (clientApp == null) {
            System.exit(1);
        }
        jtag.masterService = new MasterService(clientApp);

        // the I2C bridge behind the FPGA's SLD node 1
        jtag.sldService = new SldService(clientApp, 1);
        // The first argument picks the I2C device behind the bridge. JTAGInterfaceTest finds that
        // 0x50 answers on the default chain and 0x51 does not.
        jtag.JTAGInterface_init(0x50, 0);
        // This prints 0 when the value reads back and -1 when it does not. Only the low byte is
        // sent, so a value above 0xFF gives -1.
        System.out.println("vj_write_check(5, 0x5A): " + jtag.vj_write_check(5, 0x5A));
        System.out.println("vj_read(5): 0x" + Integer.toHexString(jtag.vj_read(5)));
        System.out.println("read_sys_id(32): 0x" + Integer.toHexString(jtag.read_sys_id(32)));

        // the MAX device's SLD node 4
        jtag.sldService = new SldService(clientApp, 4);
        System.out.println("get_product_id_vj(): 0x" + Integer.toHexString(jtag.get_product_id_vj()));

        jtag.get_sof_info();
        System.out.printf("get_sof_info: product 0x%x, board %d, type %d, version %d%n",
                jtag.sof_info.product_inf, jtag.sof_info.board_inf, jtag.sof_info.sof_type, jtag.sof_info.sof_version);
        System.exit(0);
    }
}
