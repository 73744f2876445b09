// Stand-in for JEI's UidContext: what a stack's unique id is used for (telling ingredients or recipes apart).
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
