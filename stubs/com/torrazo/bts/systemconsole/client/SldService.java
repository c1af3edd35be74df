// Stand-in for the client of the server that commands the JTAG cables: the virtual JTAG node (SLD)
// of a device on the chosen cable. A data write to IR 2 adds a word to the address, which starts
// afresh after a data shift; a data write to IR 0 stores into the register at the address; a data
// read returns that register. IR 1 and IR 3 writes change nothing.
package com.torrazo.bts.systemconsole.client;

import com.torrazo.systemconsole.core.ChainNode;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SldService {

    private Map<List<Long>, Long> registers;
    private int ir;
    private List<Long> address = new ArrayList<Long>();
    private boolean shifted;

    public SldService(ClientApp clientApp, int instance) {
        for (ISystemNode node : clientApp.fs.findDescendantsByType(clientApp.cable(), IDebugMarker.class)) {
            IDebugMarker marker = (IDebugMarker) node.getInterface(IDebugMarker.class);
            if (marker.getDebugInformation().get(IDebugMarker.InfoKey.SLD_INSTANCE).equals(instance)) {
                registers = ((ChainNode) node).registers;
                return;
            }
        }
        throw new IllegalArgumentException("No SLD node " + instance + " on " + clientApp.jtagCableName);
    }

    public void sldAccessIr(int instruction) {
        ir = instruction;
    }

    public void sldAccessDrBytesWrite(byte[] data) {
        long word = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            word = (word << 8) | (data[i] & 0xFF);
        }
        write(word);
    }

    public void sldAccessDrBitsWrite(int value, int bits) {
        write(value & ((1L << bits) - 1));
    }

    public void sldAccessDrWriteInByte(byte value) {
        write(value & 0xFF);
    }

    private void write(long word) {
        if (ir == 2) {
            if (shifted) {
                address = new ArrayList<Long>();
                shifted = false;
            }
            address.add(word);
        } else if (ir == 0) {
            registers.put(List.copyOf(address), word);
            shifted = true;
        }
    }

    /** The low length bytes of the register at the address, little-endian. */
    public byte[] sldAccessDrBytesRead(int length) {
        long word = registers.getOrDefault(address, 0xFFFFFFFFL);
        shifted = true;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (word >> (8 * i));
        }
        return data;
    }
}
