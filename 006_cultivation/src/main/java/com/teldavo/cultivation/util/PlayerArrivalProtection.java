/*
 * Declares cultivation$hasArrivalProtection so implementers can report an arrival-protection flag.
 */
package com.teldavo.cultivation.util;

public interface PlayerArrivalProtection {
    boolean cultivation$hasArrivalProtection();
}
