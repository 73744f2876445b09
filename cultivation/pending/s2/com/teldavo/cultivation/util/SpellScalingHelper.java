package com.teldavo.cultivation.util;

public final class SpellScalingHelper {}
