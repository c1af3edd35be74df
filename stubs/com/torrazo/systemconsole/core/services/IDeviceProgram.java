// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core.services;

public interface IDeviceProgram {

    boolean isOpen();

    void open();
}
