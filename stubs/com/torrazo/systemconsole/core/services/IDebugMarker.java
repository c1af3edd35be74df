// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core.services;

import java.util.Map;

public interface IDebugMarker {

    enum InfoKey { SLD_INSTANCE, SLD_ENCODED_ID, VERSION }

    Map<InfoKey, Object> getDebugInformation();
}
