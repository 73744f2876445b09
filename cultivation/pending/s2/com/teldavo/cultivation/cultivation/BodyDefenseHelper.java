package com.teldavo.cultivation.cultivation;

public final class BodyDefenseHelper {}
