// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core;

public class SystemConsoleProvider {

    /** A console over the chain file named by the system property "chain", stubs/chain.txt by default. */
    public static ISystemConsole createDefault() {
        return new ChainConsole(System.getProperty("chain", "stubs/chain.txt"));
    }
}
