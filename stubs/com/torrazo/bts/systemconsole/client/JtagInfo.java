// Stand-in for the client of the server that commands the JTAG cables: finds the boards on the
// simulated chain.
package com.torrazo.bts.systemconsole.client;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.util.ArrayList;
import java.util.List;

public class JtagInfo {

    private final ClientApp clientApp;
    private String[] boardInfoArray = new String[0];

    public JtagInfo(ClientApp clientApp) {
        this.clientApp = clientApp;
    }

    /** A board is a cable holding a device named after the FPGA regex and, when one is given, the MAX regex. */
    public void retrieveBoardsInfo() {
        List<String> boards = new ArrayList<String>();
        for (ISystemNode cable : clientApp.fs.findDescendantsByType(clientApp.connections(), JtagCable.class)) {
            String max = clientApp.maxNameRegex;
            if (holds(cable, clientApp.fpgaNameRegex) && (max == null || max.isEmpty() || holds(cable, max))) {
                boards.add(cable.getName());
            }
        }
        boardInfoArray = boards.toArray(new String[0]);
    }

    private boolean holds(ISystemNode cable, String nameRegex) {
        for (ISystemNode device : clientApp.fs.findDescendantsByType(cable, IJtagDevice.class)) {
            if (device.getName().matches(nameRegex)) {
                return true;
            }
        }
        return false;
    }

    /** The cable names of the boards. */
    public String[] getBoardInfoArray() {
        return boardInfoArray;
    }
}
