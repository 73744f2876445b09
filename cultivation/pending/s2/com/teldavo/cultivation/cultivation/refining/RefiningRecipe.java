package com.teldavo.cultivation.cultivation.refining;

public class RefiningRecipe {}
