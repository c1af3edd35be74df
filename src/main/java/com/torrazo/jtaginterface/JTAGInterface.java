/*
 * Talks to a device over JTAG through an SLD service for register access and a master service for
 * block memory access. The vj methods build each register transaction by selecting an instruction
 * and shifting 4-byte data frames, using the dev_address and sopc_address set by
 * JTAGInterface_init. vj_read adds polling on top of read_vj_core_access, and vj_write_check adds
 * verification on top of vj_write. readData, writeData and their thread classes move byte blocks
 * through masterService, report errors to the shared text area and stop timer1. Only one
 * constructor sets sldService and none sets masterService, so callers must assign them before use.
 */
package com.torrazo.jtaginterface;

import com.torrazo.bts.systemconsole.client.ClientApp;
import com.torrazo.bts.systemconsole.client.JtagInfo;
import com.torrazo.bts.systemconsole.client.JtagSelectorDialog;
import com.torrazo.bts.systemconsole.client.MasterService;
import com.torrazo.bts.systemconsole.client.SldService;

import java.awt.Point;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class JTAGInterface {
    
    /**
     * Device address; the read and write methods multiply it by 4 and split the result across the
     * first two bytes of the address frame.
     */
    public int dev_address;
    
    /**
     * Added to the upper byte of each address frame and sent alone in the start frame; the byte
     * casts keep only its low 8 bits.
     */
    public int sopc_address;
    
    /**
     * Its default of 3000 also seeds lock_timeout when the object is built.
     */
    public int join_wait = 3000;
    
    /**
     * Copied once at construction, so later changes to join_wait do not reach it.
     */
    private int lock_timeout = join_wait;
    
    /**
     * Stopped whenever a block read or write fails.
     */
    public Timer timer1;
    
    public String target_device;
    
    /**
     * Receives error text through addStringonjTextArea1, so it must be non-null when a transfer
     * fails.
     */
    JTextArea jTextArea;
    
    public SldService sldService;
    
    public MasterService masterService;
    
    public int selected_blaster;
    
    public int selected;
    
    public int product;
    
    public int board;
    
    private String fpgaNameRegex;
    
    private String maxNameRegex;
    
    public ClientApp clientApp = null;
    
    /**
     * When false, bootup_func returns null without showing its warning dialogs.
     */
    public boolean popEnable = true;
    
    /**
     * Four 32-bit words that get_sof_info reads from master addresses 0, 4, 8 and 12.
     */
    public class SOF_INFO{
       
       public int product_inf;
       
       public int board_inf;
       
       public int sof_type;
       
       public int sof_version;
       
   } 
   
   public SOF_INFO sof_info;
   
   /**
    * Leaves every reference field null, so the services and sof_info must be set before any method
    * uses them.
    */
   public JTAGInterface() {
       
   }
    
    public JTAGInterface(SldService ss){
        sldService=ss;
    }
    
    /**
     * Creates sof_info but assigns neither service.
     */
    public JTAGInterface(Timer timer, String target, JTextArea jTextArea_in, 
                                            int product_in, int board_in, String fpga_regex, String max_regex) {
        timer1 = timer;
        target_device = target;
        jTextArea = jTextArea_in;
        product = product_in;
        board = board_in;
        sof_info = new SOF_INFO();
        fpgaNameRegex = fpga_regex;
        maxNameRegex = max_regex;
    }
    
    /**
     * Replaces sof_info, so values from an earlier get_sof_info call are lost.
     */
    public void JTAGInterface_init(int dev_in, int sopc_in){
        
        dev_address = dev_in;
        sopc_address = sopc_in;
        sof_info = new SOF_INFO();
    }
    
    /**
     * Little-endian, with each byte taken as unsigned: {0x34, 0xF2} gives 0x34 + (0xF2 << 8) =
     * 0xF234. Only the first two bytes are read, so data needs at least two.
     */
    private int getInt16(byte[] data){
    
    int ret = 0;
        
      for(int i = 0;i<2;i++){

            if(data[i] < 0)
            ret += ((256+data[i]) << (8*i));
            else
            ret += data[i] << (8*i);
          
      }       
        return ret;
    }
    
    /**
     * Same as getInt16 over four bytes; {0xFF, 0xFF, 0xFF, 0xFF} sums to 0xFFFFFFFF, which is -1
     * as an int.
     */
    private int getInt32(byte[] data){
    
    int ret = 0;
        
      for(int i = 0;i<4;i++){

            if(data[i] < 0)
            ret += ((256+data[i]) << (8*i));
            else
            ret += data[i] << (8*i);
      }       
        return ret;
    }
    
    /**
     * Only the low 8 bits of address reach the frame; the four reply bytes are read after
     * selecting instruction 1.
     */
    public int max2Access_vj(int address) throws Exception
    {
        sldService.sldAccessIr(2);
        byte[] tempData = new byte[4];
        tempData[0] = (byte) address;
        tempData[1] = 0;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        sldService.sldAccessIr(1);
        byte[] dataInByte = sldService.sldAccessDrBytesRead(4);
        return getInt32(dataInByte);
    }
    
    /**
     * Shifts only 4 bits of address, so values above 15 lose their upper bits; the reply is 16
     * bits.
     */
    public int max2Access_vj_pw(int address) throws Exception
    {
        sldService.sldAccessIr(2);
        sldService.sldAccessDrBitsWrite((byte) address, 4);
        sldService.sldAccessIr(1);
        byte[] dataInByte = sldService.sldAccessDrBytesRead(2);
        return getInt16(dataInByte);
    }
    
    public void reset_vj() throws Exception
    {
        sldService.sldAccessIr(3);
        sldService.sldAccessDrBitsWrite((byte) 0x0, 4);
    }
    
    public void rail_change_vj(int value){
        
        //set rail
        sldService.sldAccessIr(0);
        // Only the low byte of value is sent.
        sldService.sldAccessDrWriteInByte((byte) (value & 0xff));
    }
    
    public int get_product_id_vj() throws Exception
    {
        //get product id
        sldService.sldAccessIr(2);
        // Same sequence as max2Access_vj_pw(15).
        sldService.sldAccessDrBitsWrite((byte) 15, 4);
        sldService.sldAccessIr(1);
        byte[] dataInByte = sldService.sldAccessDrBytesRead(2);
        return getInt16(dataInByte);
    }
    
    /**
     * A reply with any of the upper 16 bits set counts as not ready, and this includes the -1 that
     * read_vj_core_access returns on error. Up to 21 reads are made, 10 ms apart, before it gives
     * up.
     */
    public int vj_read(int address) throws Exception{
        int value;
        
        int tried = 0;
        value = read_vj_core_access(address);
        while(((value & 0xffff0000) != 0) && (tried < 20)) {
            Thread.sleep(10);
            value = read_vj_core_access(address);
            tried++;
        }
        // Reached only after every retry has failed; the user sees a dialog and then the exception
        // goes to the caller.
        if (((value & 0xffff0000) != 0) && (tried >= 20)) {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame,
                "Failed to read\n\r " 
                        + "I2C device is not responding");
            throw new Exception("I2C bus seems to be busy now?");
        }
        
        return value;
    }
    
    /**
     * Each step selects an instruction register and then shifts a 32-bit data register. The order
     * is: device address with flag 0x4, then register address with flag 0x8, then the read start,
     * then two delayed reads. On any exception the error is logged and -1 is returned, whose upper
     * bits mark the read as not finished to vj_read.
     */
    public int read_vj_core_access(int address) {
    
    try{
        
        sldService.sldAccessIr(2);
        byte[] tempData = new byte[4];
        
       
        // Example: dev_address 0x50 becomes 0x140, so byte 0 is 0x40 and the carried 0x01 is added
        // to sopc_address. With sopc_address 0x10, byte 1 is (0x10 + 0x01) | 0x4 = 0x15, because
        // the addition binds before the OR.
        tempData[0] = (byte) ((dev_address*4)&0xff);
        tempData[1] = (byte) (sopc_address+(((dev_address*4)&0xff00) >> 8)| 0x4);
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        
        // Each address frame is followed by an all-ones frame under instruction 3.
        sldService.sldAccessIr(3);
        tempData[0] = (byte) 0xff;
        tempData[1] = (byte) 0xff;
        tempData[2] = (byte) 0xff;
        tempData[3] = (byte) 0xff;
        sldService.sldAccessDrBytesWrite(tempData);
        

        sldService.sldAccessIr(2);
        tempData[0] = (byte) ((address*4)&0xff);
        // Same layout as the device frame, with flag 0x8 in place of 0x4.
        tempData[1] = (byte) (sopc_address+(((address*4)&0xff00) >> 8)| 0x8);
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        
        sldService.sldAccessIr(3);
        tempData[0] = (byte) 0xff;
        tempData[1] = (byte) 0xff;
        tempData[2] = (byte) 0xff;
        tempData[3] = (byte) 0xff;
        sldService.sldAccessDrBytesWrite(tempData);
        

        // vj read start
        sldService.sldAccessIr(2);
        tempData[0] = 0;
        tempData[1] = (byte) sopc_address;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(3);
        tempData[0] = 0;
        tempData[1] = 0;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
       
        // Two reads are made 3 ms apart and only the second result is kept.
        Thread.sleep(3);
        sldService.sldAccessIr(1);
        byte dataInByte[] = sldService.sldAccessDrBytesRead(4);
        Thread.sleep(3);
        
        sldService.sldAccessIr(1);
        dataInByte = sldService.sldAccessDrBytesRead(4);
       
        return getInt32(dataInByte);
        
        }catch(Exception ex){
            Logger.getLogger(JTAGInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }
    
    /**
     * Sends the same device and register frames as read_vj_core_access, then the start frame, then
     * the data byte under instruction 0, then a final all-ones frame. It waits 30 ms before
     * returning, and exceptions reach the caller.
     */
    public void vj_write(int address, int value) throws Exception{
  
        // vj set address
        sldService.sldAccessIr(2);
        byte[] tempData = new byte[4];
        tempData[0] = (byte) ((dev_address*4)&0xff);
        tempData[1] = (byte) (sopc_address+(((dev_address*4)&0xff00) >> 8)| 0x4);
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(3);
        tempData[0] = (byte) 0xff;
        tempData[1] = (byte) 0xff;
        tempData[2] = (byte) 0xff;
        tempData[3] = (byte) 0xff;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(2);
        tempData[0] = (byte) ((address*4)&0xff);
        tempData[1] = (byte) (sopc_address+(((address*4)&0xff00) >> 8)| 0x8);
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(3);
        tempData[0] = (byte) 0xff;
        tempData[1] = (byte) 0xff;
        tempData[2] = (byte) 0xff;
        tempData[3] = (byte) 0xff;
        sldService.sldAccessDrBytesWrite(tempData);
        
        // vj set data
        sldService.sldAccessIr(2);
        tempData[0] = 0;
        tempData[1] = (byte) sopc_address;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(0);
        // Only the low byte of value is sent.
        tempData[0] = (byte) (value&0xff);
        tempData[1] = 0;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(3);
        tempData[0] = (byte) 0xff;
        tempData[1] = (byte) 0xff;
        tempData[2] = (byte) 0xff;
        tempData[3] = (byte) 0xff;
        sldService.sldAccessDrBytesWrite(tempData);
        
        Thread.sleep(30);
    }
    
    /**
     * Compares the low byte read back with value, and on a mismatch writes once more after 40 ms
     * and checks again. Returns 0 on a match and -1 if the second check also fails; exceptions
     * from vj_read reach the caller.
     */
    public int vj_write_check(int address, int value) throws Exception{
        
        vj_write(address,value);
        //check
        Thread.sleep(1);
        int result = vj_read(address);
        result &= 0xff;
        
        if(result != value) {
            Thread.sleep(40);
            vj_write(address, value);
            Thread.sleep(30);
            result = vj_read(address);
            result &= 0xff;
            if(result != value) {
                return -1;
            }
            else
                return 0;            
        }
        return 0;
    }
    
    /**
     * Unlike the vj methods, sends all 32 bits of sys_id_addr little-endian, so 0x00011000 goes
     * out as 00 10 01 00. Only the low two of the four reply bytes form the result.
     */
    public int read_sys_id(int sys_id_addr){
        
        sldService.sldAccessIr(2);
        byte[] tempData = new byte[4];
        tempData[0] = (byte) (sys_id_addr&0xff);
        tempData[1] = (byte) (sys_id_addr>>8);
        tempData[2] = (byte) (sys_id_addr>>16);
        tempData[3] = (byte) (sys_id_addr>>24);
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(3);
        tempData[0] = 0;
        tempData[1] = 0;
        tempData[2] = 0;
        tempData[3] = 0;
        sldService.sldAccessDrBytesWrite(tempData);
        
        sldService.sldAccessIr(1);
        byte[] dataInByte = sldService.sldAccessDrBytesRead(4);
        return getInt16(dataInByte);
    }
    
    /**
     * Fills buff_in from position 0 and rewinds it afterwards, so the caller reads from the start;
     * the buffer needs room for length_in bytes. Errors are written to the text area and stop
     * timer1, and 0 is returned either way.
     */
    public int readData(int address_in, ByteBuffer buff_in, int length_in){
        
    try{        
        byte[] data = masterService.masterReadBytes(address_in, length_in);
        
        buff_in.rewind();
        for(int i=0;i<length_in;i++){
            buff_in.put(data[i]);
        }
        buff_in.rewind();
           }catch(Exception ex){
            addStringonjTextArea1(ex+"");
            timer1.stop();
        }
        return 0;
    }
    
    /**
     * Does the readData copy on its own thread once started, so the caller must wait for the
     * thread to finish before reading the buffer.
     */
    public class readThread extends Thread{
        
        int address;
        
        ByteBuffer buff;
        
        int length;
        
        public readThread(int address_in, ByteBuffer buff_in, int length_in){
            address = address_in;
            buff = buff_in;
            length = length_in;
        }
        
        public void run(){
        try{        
            byte[] data = masterService.masterReadBytes(address, length);

            buff.rewind();
            for(int i=0; i<length; i++){
                 buff.put(data[i]);
            }
            buff.rewind();
            }catch(Exception ex){
                addStringonjTextArea1(ex+"");
                timer1.stop();
            }
            
        // Releases the reference to the caller's buffer once the copy ends.
        buff = null;
        }
        
    }
    
    /**
     * Reads by absolute index, so the buffer's position does not matter, and rewinds it on return.
     * Errors are handled as in readData and 0 is returned.
     */
    public int writeData(int address_in, ByteBuffer buff_in, int length_in){
        
       try{
            byte[] data = new byte[length_in];
            buff_in.rewind();
            for(int i=0;i<length_in;i++){
                data[i] = buff_in.get(i);
            }
            buff_in.rewind();
         
          masterService.masterWriteBytes(address_in, data);
            
        }catch(Exception ex){
            addStringonjTextArea1(ex+"");
            timer1.stop();
        }
        return 0;
    }
    
    /**
     * Background form of writeData, with the same error handling.
     */
    public class writeThread extends Thread{
        
        int address;
        
        ByteBuffer buff;
        
        int length;
        
        public writeThread(int address_in, ByteBuffer buff_in, int length_in){
            address = address_in;
            buff = buff_in;
            length = length_in;
        }
        
        public void run(){
        try{
            byte[] data = new byte[length];
            buff.rewind();
            for(int i=0; i<length; i++){
                data[i] = buff.get(i);
            }
            buff.rewind();

            masterService.masterWriteBytes(address, data);

        }catch(Exception ex){
            addStringonjTextArea1(ex+"");
            timer1.stop();
        }
            
        buff = null;
        }
        
    }
    
    /**
     * Connects the console client, loads board info and asks the user for a cable through a
     * dialog. Returns the client with the cable set; returns null after tearing the client down
     * when the name is empty, or null on an IOException. Other exceptions reach the caller.
     */
    public ClientApp bootup_func(String target_device, Point p) throws Exception {
        try {        
            clientApp = new ClientApp();
            clientApp.addFpgaNameRegex(fpgaNameRegex);
            clientApp.addMaxNameRegex(maxNameRegex);
            clientApp.connect();
            JtagInfo jtagInfo = new JtagInfo(clientApp);
            jtagInfo.retrieveBoardsInfo();
            clientApp.setBoardInfoArray(jtagInfo.getBoardInfoArray());

            // let the user pick a JTAG cable
            JFrame frame = new JFrame();
            JtagSelectorDialog jtagSelector = new JtagSelectorDialog(frame, true, clientApp);
            String jtagCableName = jtagSelector.getSelectedJtagCableName();

            // An empty name means no cable was detected or selected.
            if(jtagCableName.isEmpty()) {
                clientApp.tearDown();
                if (popEnable) {
                    JFrame frame1 = new JFrame();
                    JOptionPane.showMessageDialog(frame1,
                        "No JTAG cable is detected or selected.","Warning",JOptionPane.WARNING_MESSAGE);
                }
                return null;
            }

            clientApp.setJtagCableName(jtagCableName);
            return clientApp;

         } catch (IOException ex) {
            if (popEnable) {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame,
                    "Failed to connect to System Console Server",
                        "Warning",JOptionPane.WARNING_MESSAGE);                  
            }
            return null;
        }
           
    }
    
    /**
     * Rebuilds the whole text on each call, adding "\n\r" after the message.
     */
    public void addStringonjTextArea1(String str_in){
        String str = jTextArea.getText();
        str = str + str_in + "\n\r";
        jTextArea.setText(str);
    }
    
    public void get_sof_info(){

        // A first word of 0xffffffff stops the read and leaves the other fields with their
        // previous values.
        sof_info.product_inf = masterService.masterRead32(0);
        if(sof_info.product_inf == 0xffffffff)
            return;
        sof_info.board_inf = masterService.masterRead32(4);
        sof_info.sof_type = masterService.masterRead32(8);
        sof_info.sof_version = masterService.masterRead32(12);
    }   
}
