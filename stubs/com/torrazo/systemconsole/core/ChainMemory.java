// Stand-in for the System Console host program: 4 KiB of memory behind a memory service.
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.IMemoryService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ChainMemory extends OpenFlag implements IMemoryService {

    /** Little-endian; bytes never written read 0xFF. Indexes past the end throw. */
    public final ByteBuffer bytes = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

    ChainMemory() {
        Arrays.fill(bytes.array(), (byte) 0xFF);
    }

    public IAddress createAddress(long address) {
        return new Address((int) address);
    }

    public ByteOrder getByteOrder() {
        return bytes.order();
    }

    public int readMemory(IAddress address, ByteBuffer buffer, int length) {
        buffer.put(bytes.array(), ((Address) address).offset, length);
        return length;
    }

    private record Address(int offset) implements IAddress {
    }
}
