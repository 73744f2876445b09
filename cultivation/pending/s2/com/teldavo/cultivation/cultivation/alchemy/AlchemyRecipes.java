package com.teldavo.cultivation.cultivation.alchemy;

public final class AlchemyRecipes {}
