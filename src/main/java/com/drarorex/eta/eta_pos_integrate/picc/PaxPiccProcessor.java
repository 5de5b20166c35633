package com.drarorex.eta.eta_pos_integrate.picc;

import com.pax.dal.IDAL;
import com.pax.dal.IPicc;
import com.pax.dal.entity.EPiccType;

/** Reaches the terminal's internal contactless reader through the PAX DAL. */
public class PaxPiccProcessor {

    /** Handed in once by the app, which gets it from the terminal. */
    public static IDAL dal;

    public static IPicc getIPicc() {
        return dal.getPicc(EPiccType.INTERNAL);
    }
}
