/* Stand-in for the PAX DAL's contactless reader type: only the member this library calls. */
package com.pax.dal;

import com.pax.dal.exceptions.PiccDevException;

public interface IPicc {

    /** Sends a command to the card in the field and returns its answer. */
    byte[] cmdExchange(byte[] send, int recvLen) throws PiccDevException;
}
