/* Stand-in for the PAX DAL's reader failure. */
package com.pax.dal.exceptions;

public class PiccDevException extends Exception {

    public PiccDevException(String message) {
        super(message);
    }
}
