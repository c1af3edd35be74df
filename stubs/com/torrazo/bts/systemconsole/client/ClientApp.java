// Stand-in for the client of the server that commands the JTAG cables: it reads the simulated
// chain through the com.torrazo.systemconsole stand-in.
package com.torrazo.bts.systemconsole.client;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;

import java.io.IOException;

public class ClientApp {

    String fpgaNameRegex;
    String maxNameRegex;
    String[] boardInfoArray = new String[0];
    String jtagCableName;
    ISystemFilesystem fs;

    public void addFpgaNameRegex(String regex) {
        fpgaNameRegex = regex;
    }

    public void addMaxNameRegex(String regex) {
        maxNameRegex = regex;
    }

    /** Throws when the chain file can't be read. */
    public void connect() throws IOException {
        ISystemConsole console = SystemConsoleProvider.createDefault();
        console.start(true);
        fs = console.getVirtualFilesystem();
    }

    public void setBoardInfoArray(String[] boards) {
        boardInfoArray = boards;
    }

    public void setJtagCableName(String name) {
        jtagCableName = name;
    }

    public void tearDown() {
        fs = null;
    }

    ISystemNode connections() {
        return fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
    }

    ISystemNode cable() {
        return fs.findDescendantByName(connections(), jtagCableName);
    }
}
