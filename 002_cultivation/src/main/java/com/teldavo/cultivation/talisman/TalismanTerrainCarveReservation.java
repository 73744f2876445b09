/*
 * Result of asking to admit a terrain-carve job: accepted carries an optional job id, while
 * rejected always has none.
 */
package com.teldavo.cultivation.talisman;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

record TalismanTerrainCarveReservation(boolean admitted, @Nullable UUID jobId) {

    static TalismanTerrainCarveReservation accepted(@Nullable UUID jobId) {
        return new TalismanTerrainCarveReservation(true, jobId);
    }

    /**
     * A rejected reservation never carries a job id.
     */
    static TalismanTerrainCarveReservation rejected() {
        return new TalismanTerrainCarveReservation(false, null);
    }

    @Nullable
    public UUID jobId() {
        return jobId;
    }
}
