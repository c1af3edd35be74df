package com.torrazo.jtagselect;

public class Main
{
    /**
     * Usage: args[0] is the target device ID, args[1] a function code read by Integer.decode, so
     * "0x1" or "01" also parse. Function 1 also needs args[2], the port.
     */
    public static void main(String args[]) throws Exception {
        JtagSelect js = new JtagSelect();
        if (args.length < 2 || (args.length < 3 && Integer.decode(args[1]) == 1)) {
            System.out.println("enter the arguments with   target_deviceID  function [port]");
            System.out.println("function: 0:serachAVMM2  1:serachVJ_direct 2:serachVJ2");
            System.out.println("function: 1 and 2 requires port number with");
            System.exit(0);
        }
        String target_device = args[0];
        int function = Integer.decode(args[1]);
        try {
            switch (function) {
            case 0:
                js.autoDetect(target_device);
                js.serachAVMM2(target_device);
                break;
            case 1:
                js.autoDetect(target_device);
                js.serachVJ_direct(target_device,args[2]);
                break;
            case 2:
                js.autoDetect(target_device);
                break;	
            default:
                throw new Exception("Unknown function " + function);
            }
        System.out.println("Detected the target correctly");
        }catch (Exception ex) {
            System.out.println(ex.getMessage());
            // Rethrown after printing, so a failure skips System.exit(0) and leaves through the
            // exception, once the dialog no longer keeps the JVM alive.
            js.dispose();
            throw new Exception(ex);
        }
        System.exit(0);
    }

}
