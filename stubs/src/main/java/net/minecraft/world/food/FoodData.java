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
}
