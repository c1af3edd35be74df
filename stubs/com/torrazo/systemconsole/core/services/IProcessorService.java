// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core.services;

public interface IProcessorService {

    boolean isOpen();

    void open();
}
