// Stand-in for the System Console host program: marks a device on a JTAG chain.
package com.torrazo.systemconsole.jtag;

public interface IJtagDevice {
}
