package com.teldavo.cultivation.cultivation;

public final class LifespanHelper {}
