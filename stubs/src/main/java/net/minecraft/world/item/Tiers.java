// Stand-in for Minecraft's Tiers: the vanilla tool materials the mod builds on (NETHERITE adds 4 damage, as its callers count).
package net.minecraft.world.item;

public enum Tiers implements Tier {
    NETHERITE(4.0F);

    private final float attackDamageBonus;

    Tiers(float attackDamageBonus) {
        this.attackDamageBonus = attackDamageBonus;
    }

    @Override
    public float m_6631_() {
        return attackDamageBonus;
    }

    /** getEnchantmentValue: netherite's enchantability */
    public int m_6609_() {
        return 15;
    }
}
