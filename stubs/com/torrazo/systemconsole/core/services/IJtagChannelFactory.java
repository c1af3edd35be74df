// Stand-in for the System Console host program: only the members this project calls.
package com.torrazo.systemconsole.core.services;

import java.util.List;

public interface IJtagChannelFactory {

    IJtagChannel create(List<JtagClaim> claims);

    class JtagClaim {

        public JtagClaim(int instruction, boolean exclusive) {
        }
    }
}
