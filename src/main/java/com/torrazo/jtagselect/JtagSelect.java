/*
 * Finds JTAG cables through the system console's virtual filesystem, lists them in a modal
 * one-column table, and returns a service from a device on the chosen cable: device programming,
 * memory, processor, byte stream or JTAG channel. The serach methods other than serachPS and
 * serachJtagUart first call getBlaster, which starts the console once and fills the table. They
 * then call selectBlaster, which shows the dialog when more than one cable exists. Finally they
 * look the device up by name, or by text containing "0x", and open the service. The fields fs,
 * usb_blasters, blaster_count, selected and selected_blaster carry state between calls. Both
 * indexes start at -1, meaning nothing chosen, and once selected_blaster is set, later calls skip
 * discovery and reuse the same cable. Memory reads run on a helper thread, and readData waits for
 * it for join_wait milliseconds.
 */
package com.torrazo.jtagselect;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class JtagSelect extends javax.swing.JDialog {

    /**
     * System console instance created on first discovery; getBlaster and getNodeList start it and
     * wait for its startup tasks before reading its filesystem.
     */
    private com.torrazo.systemconsole.core.ISystemConsole model;
    /**
     * Table row chosen by the Select button or a double-click; selectBlaster and autoDetect also
     * set it when no dialog is needed. Because getBlaster adds rows in usb_blasters iteration
     * order, the row also indexes that collection.
     */
    public int selected;
    public String str;
    /**
     * Device nodes indexed like the table rows: getNodeList fills one slot per listed row, while
     * getIDeviceProgramNodeList fills only the slot at selected.
     */
    ISystemNode[] nodelist;
    /**
     * Stays null until the first discovery, and getBlaster tests it so the console is started only
     * once.
     */
    ISystemFilesystem fs = null;
    ISystemNode connections = null;
    /**
     * JtagCable nodes under the connections point; every cable index in this class is a position
     * in this collection's iteration order.
     */
    Collection<ISystemNode> usb_blasters;
    /**
     * Incremented once per cable during discovery; getNodeList later overwrites it with the number
     * of rows it added.
     */
    int blaster_count = 0;
    /**
     * A 0-based cable position used by serachPS, serachJtagUart and selectBlaster. While it is -1,
     * getBlaster runs discovery, and serachPS and serachJtagUart take the first cable.
     */
    public int selected_blaster; //repeat count for USB selection
    /**
     * Milliseconds readData waits for a memory read thread before reporting the read as
     * unfinished.
     */
    public int join_wait = 1000;

    /**
     * Creates new form JtagSelect
     */

    public JtagSelect(java.awt.Frame parent, boolean modal) {

        // Runs the generated layout only; unlike the no-argument constructor it sets no icon,
        // column width or title.
        super(parent, modal);
        initComponents();
        selected_blaster = -1;
        selected = -1;
    }

    /**
     * Both constructors set selected and selected_blaster to -1, the value the selection code
     * reads as "nothing chosen yet".
     */
    public JtagSelect() {

        initComponents();
        selected_blaster = -1;
        selected = -1;
        // The path is resolved relative to this class's package; when the image is absent the
        // default window icon stays.
        java.net.URL filename = getClass().getResource("resources/favicon.PNG");
        if (filename != null) {
            this.setIconImage(new javax.swing.ImageIcon(filename, "Icon").getImage());
        }

        // set column width
        DefaultTableColumnModel colHeaderModel = (DefaultTableColumnModel) jTable1.getColumnModel();
        // The column is wider than the 310-pixel scroll pane, so with auto-resize off the long
        // "cable->devices" rows scroll sideways instead of being cut.
        colHeaderModel.getColumn(0).setPreferredWidth(350);

        // Aligning the header to fit with the column header
        JTableHeader header = jTable1.getTableHeader();
        DefaultTableCellRenderer headerRenderer = (DefaultTableCellRenderer) header.getDefaultRenderer();
        headerRenderer.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

        this.setTitle("Select a Blaster");

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        // Closing the window this way hides the dialog without touching selected, so a blocked
        // setVisible(true) returns with selected still -1.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Modal for both constructors, which makes setVisible(true) in selectBlaster and
        // getNodeList block until a choice or a close hides the dialog.
        setModal(true);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jButton1.setText("Select");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton1, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 120, 100, -1));

        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        // One read-only column holding "cable->devices" text; getBlaster or getNodeList append the
        // rows later.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "    Blaster"
                }) {
            // Holds one entry per column and isCellEditable indexes it by column, so adding a
            // column needs a matching entry here.
            boolean[] canEdit = new boolean[]{
                false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTable1.setColumnSelectionAllowed(true);
        // Single selection on rows and on columns means getSelectedRow names exactly one cable.
        jTable1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);
        jTable1.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jTable1.getColumnModel().getColumn(0).setResizable(false);

        getContentPane().add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 310, 100));

        pack();
    }// </editor-fold>                        

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {                                         
      
        // getSelectedRow gives -1 when no row is highlighted, so pressing Select with nothing
        // picked leaves selected at nothing chosen. Hiding the dialog returns control to the
        // caller blocked in setVisible(true).
        selected = jTable1.getSelectedRow();
        setVisible(false);
    }                                        

    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {                                     
        // Only a double-click picks a row; a single click just moves the highlight.
        if (evt.getClickCount() == 2) {
            selected = jTable1.getSelectedRow();
            setVisible(false);
        }
    }                                    

    /**
     * Reaches the node through getIDeviceProgramNodeList, which stores it at nodelist[selected]
     * only when finding_device contains "0x". Any exception while getting the interface, including
     * from an empty slot or a bad index, is rethrown with the device name. The interface is opened
     * only if it is not open already.
     */
    public IDeviceProgram serachIDeviceProgram(String finding_device) throws Exception {
        getIDeviceProgramNodeList(finding_device);

        IDeviceProgram m;
        try {
            m = (IDeviceProgram) nodelist[selected].getInterface(IDeviceProgram.class);
        } catch (Exception ex) {
            throw new Exception("Could not get programmable interface on "+finding_device + "\n\r" + ex);
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }      

    /**
     * Returns the 1-based position, among the first blaster_count flags, of the flagged cable
     * whose rank among flagged cables equals selected, or 0 when there is none. Example: flags
     * {0,1,1} with selected 1 skip k=0, count k=1 as rank 0, and return 3 for k=2.
     */
    private int getActualBlasterCount(int selected, int blaster_count, int[] valid_usb) {
        
        int selected_usb=0;
        int count=0;
        for (int k = 0; k < blaster_count; k++) {
            
            if (valid_usb[k] == 1) {
                
                if (count >= selected) {
                    selected_usb=k+1;
                    break;
                }
                count++;    
            }
        }
        return selected_usb;
    }
    
    public void setPosition(int x, int y) {
        this.setLocation(x, y);
    }

    public void setWindowSize(int width, int hight) {
        this.setSize(width, hight);
        
    }
    
    /**
     * Discovers cables as getBlaster does, but lists only cables holding a node named
     * finding_devide, one row per such cable. For each listed cable it stores the first IJTAGDebug
     * node in nodelist at the matching row index, then sets selected and selected_blaster, through
     * the dialog or directly.
     */
    private void getNodeList(String finding_devide) throws Exception {
        int device_count = 0;
        // One flag per cable in iteration order, 1 when the device was found there; it has 256
        // slots.
        int[] valid_usb = new int[256];
        int valid_count = 0;

        for (int i = 0; i < 256; i++) {
            valid_usb[i] = 0;
        }
        try {
            model = com.torrazo.systemconsole.core.SystemConsoleProvider.createDefault();
            model.start(true);
            model.waitForCurrentTasksToComplete();
            fs = model.getVirtualFilesystem();
            connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
            usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);

            for (ISystemNode ub : usb_blasters) {
                blaster_count++;
            }    
        } catch (Exception ex) {   
            throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
        }
        
        // The total cable count is kept because blaster_count is replaced by the row count below,
        // while getActualBlasterCount must scan the flags of every cable.
        int keep_blaster_count = blaster_count;
        if (blaster_count == 0) {
            throw new Exception("No USB Blaster detected.\r\nPlease check connections and restart the program.");
        }
        try {
            // for find all the device name on the blaster 
            nodelist = new ISystemNode[blaster_count];
            int l = 0;

            for (ISystemNode ub : usb_blasters) {

                try {
                    ISystemNode sn0 = fs.findDescendantByName(ub, finding_devide);
                    if (sn0 != null) {
                        device_count++;
                        valid_usb[valid_count++] = 1;

                        try {

                            // iterator().next() throws when the device has no IJTAGDebug node; the
                            // catch below still adds the row so row and nodelist indexes stay
                            // aligned.
                            ISystemNode sn = fs.findDescendantsByType(sn0, IJTAGDebug.class).iterator().next();
                            if (sn != null) {
                                nodelist[l++] = sn;
                                String devpath = ub.getName();
                                devpath = devpath + "->" + finding_devide;
                                String row_text = devpath + "\r\n";          
                                DefaultTableModel Tmodel = (DefaultTableModel) jTable1.getModel();
                                Object[] data = {row_text};
                                Tmodel.addRow(data);
                            }
                        } catch (Exception ex) {    //there was an error finding the annotations. fill empty node for indexing
                            nodelist[l++] = null;
                                String devpath = ub.getName();
                                devpath = devpath + "->" + finding_devide;
                                String row_text = devpath + "\r\n";          
                                DefaultTableModel Tmodel = (DefaultTableModel) jTable1.getModel();
                                Object[] data = {row_text};
                                Tmodel.addRow(data);
                        }

                    }
                    else
                    {
                        valid_usb[valid_count++] = 0;
                    }
                } catch (Exception ex) {
                    // A failed name lookup counts as absent, so the flag index still advances
                    // together with the cable.
                    valid_usb[valid_count++] = 0;
                }
            }
            // From here on, blaster_count is the number of listed rows rather than the number of
            // cables.
            blaster_count = l;
            
        } catch (Exception ex) {
                throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
        }
        
        if  (device_count == 0)
        {
            throw new Exception("Could not find device "  + finding_devide);
        }
        if (selected == -1) {
            if (blaster_count > 1 || device_count > 1) { // どちらかが1を越えていると画面を表示
                setVisible(true);
                // Turns the chosen row into the 1-based position of that cable among all cables
                // using the flags. Example: flags {0,1} and row 0 give 2.
                selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
            } else {
                // With a single listed row the choice is row 0 and no dialog is shown.
                if (blaster_count == 0 || blaster_count == 1) {
                    selected = 0;
                    selected_blaster = getActualBlasterCount(selected, keep_blaster_count, valid_usb);
                }
            }
        }
        
    }

    /**
     * Returns the first IDeviceProgram node under the cable whose text form contains
     * finding_device; with no match it throws.
     */
    private ISystemNode getDevicebyID_DeviceProgram(ISystemNode ub, String finding_device) throws Exception {
        Collection< ISystemNode> possibleNodes = fs.findDescendantsByType(ub, IDeviceProgram.class);
        ISystemNode sn0 = null;
        for (ISystemNode node : possibleNodes) {
            String dev = node.toString();
            if (dev.contains(finding_device)) {
                return node;
            }
        }
        if (sn0 == null) {
            throw new Exception("Could not find device " + finding_device);
        }
        return sn0;

    }

    /**
     * Runs discovery and cable selection. Only when the text contains "0x" does it replace
     * nodelist with a fresh array of blaster_count slots and store the match at index selected; a
     * plain name leaves nodelist as it was.
     */
    public void getIDeviceProgramNodeList(String finding_device) throws Exception {
        getBlaster();
        ISystemNode ub = selectBlaster();

        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID_DeviceProgram(ub, finding_device);
            nodelist = new ISystemNode[blaster_count];
            if (sn0 != null) { 
                nodelist[selected] = sn0;
            }   
        }
    }
    /**
     * selected_blaster counts from 0 here, as autoDetect and selectBlaster set it: 2 lands on the
     * third cable. -1 takes the first cable.
     */
    public IProcessorService serachPS() throws Exception {
        // Reads fs and usb_blasters from an earlier discovery and never starts the console itself.
        ISystemNode ub = null;
        if (selected_blaster == -1) {
            ub = usb_blasters.iterator().next();
        } else {
            Iterator<ISystemNode> it = usb_blasters.iterator();
            for (int i = 0; i <= selected_blaster; i++) {
                ub = it.next();
            }
        }
        // Takes the first processor service under the chosen cable; iterator().next() throws when
        // the cable has none.
        ISystemNode ips = fs.findDescendantsByType(ub, IProcessorService.class).iterator().next();
        IProcessorService ps = (IProcessorService) ips.getInterface(IProcessorService.class);
        if (!ps.isOpen()) {
            try {
                ps.open();
            } catch (Exception ex) {
                throw new Exception("Could not open IProcessorService\n\r" + ex);
            }
        }
        return ps;
    }

    /**
     * Picks the cable the same way serachPS does, also without running discovery. It keeps the
     * byte stream whose path contains the fixed identifier below and throws when there is none.
     */
    public IByteStreamService serachJtagUart() throws Exception {
        
        ISystemNode ub = null;
        IByteStreamService jus=null;
        
        if (selected_blaster == -1) 
        {
            ub = usb_blasters.iterator().next();

        } 
        else 
        {
            Iterator<ISystemNode> it = usb_blasters.iterator();
            for (int i = 0; i <= selected_blaster; i++) 
            {
                ub = it.next();
            }
        }
            Collection<ISystemNode> ibs = fs.findDescendantsByType(ub, IByteStreamService.class);
            int stream_count = ibs.size();
            String comp = "(110:128 v3 #0)"; // MFG:110 ID:128 INST:0 VER:3
            ISystemNode uss = null;
            // Removing heads that do not match changes the collection returned by
            // findDescendantsByType; the loop is bounded by stream_count, the size read before any
            // removal.
            for (int i = 0; i < stream_count; i++) 
            {
                uss = ibs.iterator().next();
                if (uss.getPath().contains(comp)) 
                {
                    break;
                }
                ibs.remove(uss);
                uss = null;
            }

            jus = uss == null ? null : (IByteStreamService) uss.getInterface(IByteStreamService.class);
        
        if(jus==null)
        {
            throw new Exception("could not find Jtag-Uart");
        }
        return jus;
    }
    /**
     * Runs only while selected_blaster is -1. The first call starts the console and counts cables,
     * and every call in that state appends one row per cable. Example: a cable named C with
     * children X and Y gives the row "C->X: Y: " followed by CRLF.
     */
    private void getBlaster() throws Exception 
    {
        if (selected_blaster == -1)
        {
            try {
                if (fs == null) {
                    model = com.torrazo.systemconsole.core.SystemConsoleProvider.createDefault();
                    model.start(true);
                    model.waitForCurrentTasksToComplete();
                    fs = model.getVirtualFilesystem();
                    connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
                    usb_blasters = fs.findDescendantsByType(connections, JtagCable.class);

                    for (ISystemNode ub : usb_blasters) {
                        blaster_count++;
                    }
                }    
            } catch (Exception ex) {
                throw new Exception("JAVA libraries or APIs may not be installed\n\r" + ex);
            }      
            // Zero cables ends the lookup here, before an empty table could be shown.
            if (blaster_count == 0) {
                throw new Exception("No USB Blaster detected.\r\nPlease check connections and restart the program.");
            }         
            try {
                    for (ISystemNode ub : usb_blasters) {
                        List children = ub.getChildren();
                        String node_list = "";
                        for (int c = 0; c < children.size(); c++) {
                            ISystemNode tmp_node = (ISystemNode) children.get(c);
                            node_list += tmp_node.getName() + ": ";
                        }

                        String devpath = ub.getName();
                        devpath = devpath + "->" + node_list;
                        String row_text = devpath + "\r\n";          
                        DefaultTableModel Tmodel = (DefaultTableModel) jTable1.getModel();
                        Object[] data = {row_text};
                        Tmodel.addRow(data);
                    }           
            } catch (Exception ex) {
                throw new Exception("Could not find JAVA libraries\r\nor could not find ISLDService\n\r" + ex);
            }
        }
    }
    /**
     * Shows the dialog only when no row is chosen and more than one cable exists; setVisible(true)
     * blocks because the dialog is modal. The chosen row becomes selected_blaster, and the cable
     * at that 0-based position in usb_blasters is returned. If the dialog closes without a choice,
     * -1 matches no position and null is returned.
     */
    private ISystemNode selectBlaster() throws Exception {
        if (selected == -1) {
            if (blaster_count > 1) { 
                setVisible(true);
                selected_blaster = selected;
            } else {
                if (blaster_count == 0 || blaster_count == 1) {
                    selected = 0;
                    selected_blaster = 0;
                }
            }
        } else {
            selected_blaster = selected;
        }
        int l = 0;
        ISystemNode return_ub = null;
        for (ISystemNode ub : usb_blasters) {
            if (l == selected_blaster) {
                return_ub = ub;
                break;
            }
            l++;
        }
        return return_ub;
    }
    /**
     * Looks the device up by exact node name below the cable and throws when it is missing;
     * autoDetect relies on that throw to mark cables without the device.
     */
    private ISystemNode getDevice(ISystemNode ub, String finding_device) throws Exception {
        ISystemNode sn0 = fs.findDescendantByName(ub, finding_device);
        if (sn0 == null) {
            throw new Exception("Could not find device " + finding_device);
        }
        return sn0;
    }
    /**
     * Returns the first JTAG device node under the cable whose text form contains finding_device,
     * so a partial ID also matches; with no match it throws.
     */
    private ISystemNode getDevicebyID(ISystemNode ub, String finding_device) throws Exception {
        Collection< ISystemNode> possibleNodes = fs.findDescendantsByType(ub, IJtagDevice.class);
        ISystemNode sn0 = null;
        for (ISystemNode node : possibleNodes) {
            String dev = node.toString();
            if (dev.contains(finding_device)) {
                return node;
            }
        }
        if (sn0 == null) {
            throw new Exception("Could not find device " + finding_device);
        }
        return sn0;
    }

    /**
     * Returns the num_of_dev-th matching JTAG device, counting from 1. With num_of_dev 2, the
     * first match only raises i to 2, and the second match passes the i > 1 test. A value of 1 or
     * less returns the first match, and fewer matches than asked for throws.
     */
    private ISystemNode getDevicebyID(ISystemNode ub, String finding_device, int num_of_dev) throws Exception {
        int i = 1;
        Collection< ISystemNode> possibleNodes = fs.findDescendantsByType(ub, IJtagDevice.class);
        ISystemNode sn0 = null;
        for (ISystemNode node : possibleNodes) {
            String dev = node.toString();
            if (dev.contains(finding_device)) {
                if (i > num_of_dev - 1) {
                    return node;
                }
                i++;
            }
        }
        if (sn0 == null) {
            throw new Exception("Could not find device " + finding_device);
        }
        return sn0;
    }
    /**
     * Returns the first descendant of type arg0. When none exists the lookup throws, a blocking
     * message box asks for a suitable FPGA design, and an exception follows once the box is
     * closed.
     */
    private ISystemNode getServiceClass(ISystemNode sn0, Class arg0) throws Exception {
        ISystemNode sn = null;
        try {
            sn = fs.findDescendantsByType(sn0, arg0).iterator().next();
        } catch (Exception ex) {
            javax.swing.JFrame frame = new javax.swing.JFrame();
            javax.swing.JOptionPane.showMessageDialog(frame, "Please configure FPGA with a BTS design");
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }
        return sn;
    }
    
    /**
     * Returns the first child of the device whose debug information has instance text equal to
     * port, encoded ID equal to 0x406E00 plus the decoded port in decimal, and version "0".
     * Example: port "1" needs instance "1" and encoded ID "4222465". Integer.decode also accepts
     * hex, but the instance is compared as text, so port must be written the way the instance
     * prints.
     */
    private ISystemNode getPort(ISystemNode sn0, String port) throws Exception {
        ISystemNode sn = null;
        String comp = "";
        for (ISystemNode child : sn0.getChildren()) {
            IDebugMarker idebug = (IDebugMarker)child.getInterface(IDebugMarker.class);
            Map info_map = idebug.getDebugInformation();
            Object sld_instance = info_map.get(IDebugMarker.InfoKey.SLD_INSTANCE);
            Object sld_encoded_id = info_map.get(IDebugMarker.InfoKey.SLD_ENCODED_ID);
            Object sld_version = info_map.get(IDebugMarker.InfoKey.VERSION);
            
            // Counts mismatched fields; a child is taken only with no mismatch, and the loop stops
            // at the first such child.
            int diff = 0;

            if (sld_instance.toString().compareTo(port) != 0) {
                diff++;
            }
            String encoded_id = Integer.toString(0x406E00 + Integer.decode(port));

            if (sld_encoded_id.toString().compareTo(encoded_id) != 0) {
                diff++;
            }

            if (sld_version.toString().compareTo("0") != 0) {
                diff++;
            }

            if (diff == 0) {
                sn = child;
                break;
            }

        }
        if (sn == null) {
            throw new Exception("Could not find port " + comp);
        }
        return sn;
    }

    /**
     * Uses the same cable and device lookup as the other serach methods, then takes the first
     * IDeviceProgram below the device and opens it if needed.
     */
    public IDeviceProgram serachIDeviceProgram2(String finding_device) throws Exception {
        getBlaster();

        ISystemNode ub = selectBlaster();

        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }

        ISystemNode sn = fs.findDescendantsByType(sn0, IDeviceProgram.class).iterator().next();
        IDeviceProgram m = (IDeviceProgram) sn.getInterface(IDeviceProgram.class);
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    public IJtagChannel serachVJ_direct(String finding_device, String port) throws Exception {
        getBlaster();

        ISystemNode ub = selectBlaster();

        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }

        ISystemNode sn = getPort(sn0, port);     // search for the matching SLD port of the device

        IJtagChannelFactory m;
        IJtagChannel n;
        try {
            m = (IJtagChannelFactory) sn.getInterface(IJtagChannelFactory.class);

            // Eight claims, numbered 0 through 7 and each created with false, go to the factory in
            // one create call. Any exception from the interface lookup through channel creation is
            // rethrown with the device name.
            List<IJtagChannelFactory.JtagClaim> claims = new ArrayList<IJtagChannelFactory.JtagClaim>();

            claims.add(new IJtagChannelFactory.JtagClaim(0, false));
            claims.add(new IJtagChannelFactory.JtagClaim(1, false));
            claims.add(new IJtagChannelFactory.JtagClaim(2, false));
            claims.add(new IJtagChannelFactory.JtagClaim(3, false));
            claims.add(new IJtagChannelFactory.JtagClaim(4, false));
            claims.add(new IJtagChannelFactory.JtagClaim(5, false));
            claims.add(new IJtagChannelFactory.JtagClaim(6, false));
            claims.add(new IJtagChannelFactory.JtagClaim(7, false));
            n = m.create(claims);

        } catch (Exception ex) {
            throw new Exception("Could not get Virtual-JTAG interface on " + finding_device + "\n\r" + ex);
        }
        return n;
    }
    
    /**
     * Takes the node named "master" under the device as the memory service. Any failure to obtain
     * the interface, including a missing node, is reported as a missing compatible design; an open
     * failure is reported separately.
     */
    public IMemoryService serachAVMM2(String finding_device) throws Exception {
        getBlaster();

        ISystemNode ub = selectBlaster();

        ISystemNode sn0 = null;
        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);
        }

        ISystemNode sn = fs.findDescendantByName(sn0, "master");
        IMemoryService m;
        try {
            m = (IMemoryService) sn.getInterface(IMemoryService.class);
        } catch (Exception ex) {
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }
        if (!m.isOpen()) {
            try {
                m.open();
            } catch (Exception ex) {
                throw new Exception("Could not open SystemConsole interface on " + finding_device + "\n\r" + ex);
            }
        }
        return m;
    }

    /**
     * Picks, among the device's memory services, the one whose first eight bytes hold product and
     * board. If the first device match yields none, it retries on the second device matching the
     * ID; a name lookup simply searches the same device again. If that second lookup fails, sn0
     * keeps the first device, and the retry's exception reaches the caller.
     */
    public IMemoryService serachAVMM3(String finding_device, int product, int board) throws Exception {
        getBlaster();

        ISystemNode ub = selectBlaster();

        ISystemNode sn0 = null;

        if (finding_device.contains("0x")) {
            sn0 = getDevicebyID(ub, finding_device);
        } else {
            sn0 = getDevice(ub, finding_device);

        }

        ISystemNode sn = fs.findDescendantByName(sn0, "master");

        IMemoryService m = null;
        try {
            m = get_right_node(sn0, product, board);
        } catch (Exception ex) {
            try {
                if (finding_device.contains("0x")) {
                    sn0 = getDevicebyID(ub, finding_device, 2);
                } else {
                    sn0 = getDevice(ub, finding_device);
                }
            } catch (Exception ex2) {
                System.out.println("OMG");
            }

            m = get_right_node(sn0, product, board);
        }

        if (m == null) {
            throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
        }

        return m;
    }

    

    /**
     * For each memory service below sn0, opens it, reads eight bytes at address 0 in the service's
     * byte order, and returns the still-open service when the first int equals product and the
     * second equals board. Services that do not match or cannot be read are closed and the search
     * goes on, while an open failure ends the search with an exception. With no match the method
     * throws.
     */
    public IMemoryService get_right_node(ISystemNode sn0, int product, int board) throws Exception {
        IMemoryService m = null;

        Collection< ISystemNode> possibleNodes = fs.findDescendantsByType(sn0, IMemoryService.class);
        for (ISystemNode node : possibleNodes) {
            m = (IMemoryService) node.getInterface(IMemoryService.class);

            if (!m.isOpen()) {
                try {
                    m.open();
                } catch (Exception ex2) {
                    m.close();
                    throw new Exception("Could not open SystemConsole interface");
                }
            }

            IAddress address_in = m.createAddress(0x0000000000000000L);
            ByteBuffer mg_Buff = ByteBuffer.allocate(8);
            mg_Buff.order(m.getByteOrder());

            mg_Buff.rewind();
            try {

                // A non-zero result means the read thread had not ended within join_wait, so the
                // buffer is left unread. With 0 the thread has ended, and a full read has rewound
                // the buffer, so the two getInt calls take bytes 0-3 and then 4-7.
                if (readData(address_in, mg_Buff, 8, m) != 0) {
                    m.close();
                } else {

                    int product_in = mg_Buff.getInt();
                    int board_in = mg_Buff.getInt();

                    if (product == product_in && board == board_in) {
                        return m;
                    }
                }
                m.close();
            } catch (Exception ex) {
                m.close();
            }
        }
        //full search no id in the roms
        throw new Exception("No BoardTestSystem-compatible design exists in the FPGA. Please select a design from the configure menu.");
    }
    /**
     * Works like serachPS but runs discovery and selection first, so it can be the first call
     * made; the processor service found is opened if needed.
     */
    public IProcessorService serachPS2() throws Exception {
        getBlaster();

        ISystemNode ub = selectBlaster();

        ISystemNode ips = fs.findDescendantsByType(ub, IProcessorService.class).iterator().next();
        IProcessorService ps = (IProcessorService) ips.getInterface(IProcessorService.class);
        if (!ps.isOpen()) {
            try {
                ps.open();
            } catch (Exception ex) {
                throw new Exception("Could not open IProcessorService\n\r" + ex);
            }
        }
        return ps;
    }

    /**
     * Runs discovery and selection, then returns the first byte stream under the chosen cable
     * whose path contains "jtaguart".
     */
    public IByteStreamService serachJtagUart2() throws Exception {
        
        getBlaster();

        ISystemNode ub = selectBlaster();
        
            Collection<ISystemNode> ibs = fs.findDescendantsByType(ub, IByteStreamService.class);
            int stream_count = ibs.size();
            String comp = "jtaguart";
            ISystemNode uss = null;
            // Each pass takes the head of the collection and removes it if its path lacks
            // "jtaguart". The loop stops at the first match, which is then the head; with no
            // match uss ends null.
            for (int i = 0; i < stream_count; i++) {
                uss = ibs.iterator().next();

                if (uss.getPath().contains(comp)) {
                    break;
                }
                ibs.remove(uss);
                uss = null;
            }

        
        IByteStreamService jus = uss == null ? null : (IByteStreamService) uss.getInterface(IByteStreamService.class);
        
        if(jus==null)
        {
            throw new Exception("could not find Jtag-Uart");
        }
        
        return jus;
    }
    
     /**
      * Flags each cable that carries finding_device. If more than one cable does, the user
      * chooses. Otherwise the index of the first flagged cable becomes the choice. If no cable is
      * flagged, it throws as the lookups do.
      */
     public void autoDetect(String finding_device) throws Exception {

        int numOfTargetDevice = 0;
        int i = 0;
        
        // Makes sure usb_blasters is filled before the cables are probed.
        getBlaster();
        
        int size = usb_blasters.size();
        int[] activeBlaster = new int[size];

        for (ISystemNode ub : usb_blasters) 
        {
            try 
            {
                if (finding_device.contains("0x")) 
                {
                    getDevicebyID(ub, finding_device);
                } 
                else
                {
                    getDevice(ub, finding_device);
                }
                numOfTargetDevice++;
                activeBlaster[i] = 1;
            } 
            catch (Exception ex) 
            {
                activeBlaster[i] = 0;
            }
            i++;
        }

        if (numOfTargetDevice == 0)
        {
            throw new Exception("Could not find device " + finding_device);
        }
        if (numOfTargetDevice > 1) 
        {
            // With two or more carrying cables, selectBlaster shows the dialog when no row is
            // chosen yet; the table lists every cable, not only the flagged ones.
            selectBlaster();
        } 
        else 
        {
            // Takes the first flagged cable. Example: flags {0,1,0} set selected and
            // selected_blaster to 1, choosing the second cable without the dialog.
            int l = 0;
            for (l = 0; l < usb_blasters.size(); l++) 
            {
                if (activeBlaster[l] == 1) 
                {
                    break;
                }
            }
            selected = l;
            selected_blaster = selected;
        }
    }

     /**
      * Runs the memory read on a readThread and waits up to join_wait milliseconds. It returns 0
      * when the thread has ended, and 1 when the thread is still running or the wait is
      * interrupted; a thread still running is left to finish on its own.
      */
     public int readData(IAddress address_in,ByteBuffer buff_in,int length_in, IMemoryService memMaster_in){
        readThread tr = new readThread(address_in, buff_in, length_in, memMaster_in);
        tr.start();
        try {

            tr.join(this.join_wait);

            if (tr.isAlive() == false) {
                return 0;
            } else {
                return 1;
            }
        } catch (InterruptedException ex) {

            return 1;
        }
    }
     /**
      * Worker that reads length bytes from memMaster at address into buff; the caller shares the
      * buffer and reads it only after readData sees the thread has ended.
      */
     public class readThread extends java.lang.Thread
    {
        IAddress address;
        ByteBuffer buff;
        int length;
        IMemoryService memMaster;
        
        public readThread(IAddress address_in,ByteBuffer buff_in,int length_in, IMemoryService memMaster_in)
        {
            this.address=address_in;
            this.buff=buff_in;
            this.length=length_in;
            this.memMaster=memMaster_in;
        }
        
        
        @Override
        public void run()
        {
            int l=0;
            try
            {
                // Starts at position 0 so the read fills the buffer from its beginning.
                buff.rewind();
                l = memMaster.readMemory(address, buff, length);             
                
                // A short read counts as a failure; all exceptions are caught here and never reach
                // the caller's thread.
                if (l != length) {
                    throw new Exception("Could not read " + length + " bytes");
                }
                // Rewinds after a full read so the caller's getInt calls start at byte 0.
                buff.rewind(); 
            } 
            catch (Exception ex) 
            {
            	buff = null;
            }
            // Clears only this thread's reference; the caller still holds the same buffer.
            buff=null;
        }      
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton jButton1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * One row per listed cable; selected holds the index of the chosen row.
     */
    private javax.swing.JTable jTable1;
    // End of variables declaration                   
}
