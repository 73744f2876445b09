package com.teldavo.cultivation.cultivation.alchemy;

public enum PillTier {
    LOW,
    MID,
    HIGH,
    SUPREME,
    IMMORTAL;
}
