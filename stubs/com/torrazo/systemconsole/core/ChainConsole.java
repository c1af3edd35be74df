// Stand-in for the System Console host program: the JTAG cables and the devices on them are read
// from a text file, one node a line: "PATH: KIND ...". See stubs/chain.txt.
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChainConsole implements ISystemConsole, ISystemFilesystem {

    private final String file;
    private final ChainNode root = new ChainNode(null, "");
    /** Every node but the root, in file order. */
    private final List<ChainNode> nodes = new ArrayList<ChainNode>();

    ChainConsole(String file) {
        this.file = file;
    }

    public void start(boolean arg0) throws IOException {
        Map<String, ChainNode> byPath = new HashMap<String, ChainNode>();
        byPath.put("", root);
        int number = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            number++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                ChainNode node = parse(line, byPath);
                byPath.put(node.getPath(), node);
                nodes.add(node);
            } catch (RuntimeException ex) {
                throw new IOException(file + ":" + number + ": malformed line: " + line, ex);
            }
        }
    }

    private ChainNode parse(String line, Map<String, ChainNode> byPath) {
        String path = line.substring(0, line.indexOf(": "));
        int slash = path.lastIndexOf('/');
        ChainNode parent = byPath.get(slash < 0 ? "" : path.substring(0, slash));
        if (parent == null || byPath.containsKey(path)) {
            throw new IllegalArgumentException("no parent, or a second node at " + path);
        }
        ChainNode node = new ChainNode(parent, path);
        String[] kinds = line.substring(path.length() + 2).trim().split("\\s+");
        for (int i = 0; i < kinds.length; i++) {
            switch (kinds[i]) {
            case "cable":
                node.services.put(JtagCable.class, new JtagCable());
                break;
            case "device":
                node.text = path + " " + kinds[++i];
                node.services.put(IJtagDevice.class, new IJtagDevice() { });
                break;
            case "program":
                node.services.put(IDeviceProgram.class, new OpenFlag());
                break;
            case "debug":
                node.services.put(IJTAGDebug.class, new IJTAGDebug() { });
                break;
            case "processor":
                node.services.put(IProcessorService.class, new OpenFlag());
                break;
            case "bytestream":
                node.services.put(IByteStreamService.class, new IByteStreamService() { });
                break;
            case "sld":
                Map<IDebugMarker.InfoKey, Object> info = new EnumMap<IDebugMarker.InfoKey, Object>(IDebugMarker.InfoKey.class);
                for (IDebugMarker.InfoKey key : IDebugMarker.InfoKey.values()) {
                    info.put(key, Integer.valueOf(kinds[++i]));
                }
                for (i++; i < kinds.length; i++) {
                    String[] preset = kinds[i].split("=", 2);
                    node.registers.put(List.of(Long.decode(preset[0])), Long.decode(preset[1]));
                }
                node.services.put(IDebugMarker.class, (IDebugMarker) () -> info);
                node.services.put(IJtagChannelFactory.class, (IJtagChannelFactory) claims -> new IJtagChannel() { });
                break;
            case "memory":
                ChainMemory memory = new ChainMemory();
                for (int address = 0; ++i < kinds.length; address += 4) {
                    memory.bytes.putInt(address, Long.decode(kinds[i]).intValue());
                }
                node.services.put(IMemoryService.class, memory);
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + kinds[i]);
            }
        }
        return node;
    }

    public void waitForCurrentTasksToComplete() {
    }

    public ISystemFilesystem getVirtualFilesystem() {
        return this;
    }

    public ISystemNode getConnectionPoint(WellKnownLocation location) {
        return root;
    }

    public Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> type) {
        Collection<ISystemNode> found = new ArrayList<ISystemNode>();
        for (ChainNode n : subtree(node)) {
            if (n.getInterface(type) != null) {
                found.add(n);
            }
        }
        return found;
    }

    public ISystemNode findDescendantByName(ISystemNode node, String name) {
        for (ChainNode n : subtree(node)) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** The node and the nodes under it, in file order; none for null. */
    private List<ChainNode> subtree(ISystemNode node) {
        List<ChainNode> found = new ArrayList<ChainNode>();
        for (ChainNode n : nodes) {
            for (ChainNode p = n; p != null; p = p.parent) {
                if (p == node) {
                    found.add(n);
                    break;
                }
            }
        }
        return found;
    }
}
