// Stand-in for Minecraft's CombatTracker: the damage a creature took, entry by entry.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private final List<DamageSource> sources = new ArrayList<>();
    private final List<Float> amounts = new ArrayList<>();

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    /** recordDamage(source, amount) */
    public void m_289194_(DamageSource source, float amount) {
        sources.add(source);
        amounts.add(amount);
    }
}
