// Stand-in for the System Console host program: one node of the simulated JTAG chain.
package com.torrazo.systemconsole.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChainNode implements ISystemNode {

    final ChainNode parent;
    private final String path;
    /** The path, followed by the ID on a device. */
    String text;
    private final List<ISystemNode> children = new ArrayList<ISystemNode>();
    final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    /** An SLD node's virtual JTAG registers, keyed by the words of their address. */
    public final Map<List<Long>, Long> registers = new HashMap<List<Long>, Long>();

    ChainNode(ChainNode parent, String path) {
        this.parent = parent;
        this.path = path;
        this.text = path;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public List<ISystemNode> getChildren() {
        return children;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public Object getInterface(Class<?> type) {
        return services.get(type);
    }

    public String toString() {
        return text;
    }
}
