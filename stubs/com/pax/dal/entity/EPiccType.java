/* Stand-in for the PAX DAL's reader choice: only the value this library uses. */
package com.pax.dal.entity;

public enum EPiccType {
    INTERNAL
}
