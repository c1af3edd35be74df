// Stand-in for the client of the server that commands the JTAG cables: the memory master named
// "master" on the chosen cable, over the memory that its IMemoryService reads.
package com.torrazo.bts.systemconsole.client;

import com.torrazo.systemconsole.core.ChainMemory;
import com.torrazo.systemconsole.core.services.IMemoryService;

import java.nio.ByteBuffer;

public class MasterService {

    private final ByteBuffer memory;

    public MasterService(ClientApp clientApp) {
        memory = ((ChainMemory) clientApp.fs.findDescendantByName(clientApp.cable(), "master").getInterface(IMemoryService.class)).bytes;
    }

    public byte[] masterReadBytes(int address, int length) {
        byte[] data = new byte[length];
        memory.get(address, data);
        return data;
    }

    public void masterWriteBytes(int address, byte[] data) {
        memory.put(address, data);
    }

    public int masterRead32(int address) {
        return memory.getInt(address);
    }
}
