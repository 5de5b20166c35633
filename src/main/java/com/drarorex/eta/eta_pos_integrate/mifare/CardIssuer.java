package com.drarorex.eta.eta_pos_integrate.mifare;

/** The card issuers whose public keys mifarePlus.verifySign chooses between. */
public class CardIssuer {

    public static final String CardIssuer_VSS = "VSS";
    public static final String CardIssuer_ASIM = "ASIM";
    public static final String CardIssuer_UNIT = "UNIT";
}
