/*
 * Reads a target name and a product number (Integer.decode also accepts a 0x prefix) from the
 * first two arguments, then exits with status 0.
 */
package com.torrazo.jtaginterface;

public class Main {
    public static void main(String[] args) throws Exception {
        JTAGInterface jtagInterface = new JTAGInterface();
        String target_device = args[0];
        int product = Integer.decode(args[1]);
        
        System.exit(0);
    }
}
