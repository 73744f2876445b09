package com.teldavo.cultivation.cultivation.alchemy;

public class AlchemyRecipe {}
