// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core;

import java.io.IOException;

public interface ISystemConsole {

    /** Reads the simulated chain; throws when its file is missing or malformed. */
    void start(boolean arg0) throws IOException;

    void waitForCurrentTasksToComplete();

    ISystemFilesystem getVirtualFilesystem();
}
