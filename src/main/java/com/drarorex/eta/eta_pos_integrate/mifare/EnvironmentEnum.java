package com.drarorex.eta.eta_pos_integrate.mifare;

/** The key set names for mifarePlus.setEnvironment. */
public class EnvironmentEnum {

    public static final String live = "live";
}
