package com.teldavo.cultivation.cultivation;

public enum ItemTier {
    LOW,
    MID,
    HIGH,
    SUPREME,
    IMMORTAL;
}
