package com.teldavo.cultivation.cultivation.technique;

public final class TechniqueLoadoutHelper {}
