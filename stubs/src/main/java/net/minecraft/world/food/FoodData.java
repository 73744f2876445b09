// Stand-in for Minecraft's FoodData: a player's hunger bar.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    /** getFoodLevel: 0..20 */
    public int m_38702_() {
        return foodLevel;
    }

    /** setFoodLevel */
    public void m_38705_(int level) {
        this.foodLevel = level;
    }

    private float saturationLevel = 5.0F;

    /** eat(nutrition, saturationModifier): fills the hunger bar (at most 20) and the saturation (at most the food level). */
    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(foodLevel, saturationLevel + nutrition * saturationModifier * 2.0F);
    }

    private float exhaustionLevel;

    /** setSaturation */
    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    /** setExhaustion */
    public void m_150378_(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }
}
