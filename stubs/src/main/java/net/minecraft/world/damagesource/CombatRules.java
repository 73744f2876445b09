// Stand-in for Minecraft's CombatRules: how much of a hit's damage armour lets through.
package net.minecraft.world.damagesource;

public class CombatRules {
    /**
     * Damage left after armour: the armour counts for {@code armor - damage / (2 + toughness / 4)}
     * points, but at least a fifth of the armour and (once that floor is within it) at most 20; each
     * point takes 4% off. The floor is checked first, so above armour 125 the floor exceeds 25
     * points and the result turns negative, which is why the armour attribute keeps its ceiling.
     */
    public static float m_19272_(float damage, float armor, float toughness) {
        float toughnessFactor = 2.0F + toughness / 4.0F;
        float points = armor - damage / toughnessFactor;
        float floor = armor * 0.2F;
        float effective = points < floor ? floor : Math.min(points, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
