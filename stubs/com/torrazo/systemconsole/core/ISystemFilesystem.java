// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core;

import java.util.Collection;

public interface ISystemFilesystem {

    enum WellKnownLocation { connections }

    ISystemNode getConnectionPoint(WellKnownLocation location);

    /** The nodes of the subtree, node itself included, that hold the service type, in file order. */
    Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> type);

    /** The first node of the subtree, node itself included, with that name, or null. */
    ISystemNode findDescendantByName(ISystemNode node, String name);
}
