// Stand-in for the System Console host program: a service that only keeps its open flag.
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IProcessorService;

class OpenFlag implements IDeviceProgram, IProcessorService {

    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }
}
