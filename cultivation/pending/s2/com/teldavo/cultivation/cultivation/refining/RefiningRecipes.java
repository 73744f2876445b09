package com.teldavo.cultivation.cultivation.refining;

public final class RefiningRecipes {}
