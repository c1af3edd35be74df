// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core;

import java.util.List;

public interface ISystemNode {

    List<ISystemNode> getChildren();

    String getName();

    String getPath();

    /** The node's service of that type, or null when it has none. */
    Object getInterface(Class<?> type);
}
