/* Stand-in for the PAX DAL (a terminal SDK that no registry serves): only the member this library calls. */
package com.pax.dal;

import com.pax.dal.entity.EPiccType;

public interface IDAL {

    IPicc getPicc(EPiccType type);
}
