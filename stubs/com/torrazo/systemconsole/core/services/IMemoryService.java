// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface IMemoryService {

    boolean isOpen();

    void open();

    void close();

    IAddress createAddress(long address);

    ByteOrder getByteOrder();

    /** Copies length bytes from address into buffer and returns their count; throws past the end. */
    int readMemory(IAddress address, ByteBuffer buffer, int length);
}
