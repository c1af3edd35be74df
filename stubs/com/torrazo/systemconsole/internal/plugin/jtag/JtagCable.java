// Stand-in for the System Console host program: marks a JTAG cable.
package com.torrazo.systemconsole.internal.plugin.jtag;

public class JtagCable {
}
