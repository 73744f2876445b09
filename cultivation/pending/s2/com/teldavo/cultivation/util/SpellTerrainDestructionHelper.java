package com.teldavo.cultivation.util;

public final class SpellTerrainDestructionHelper {}
