/*
 * Builds and limits the jiangshi drain damage. amount scales the base through BeastArtRules, and
 * source wraps BleedingHelper's true-damage source in the private DrainSource subclass and marks
 * it with the drain spell. bypasses recognises a drain hit by that subclass alone, and cap uses
 * the same check to limit hits between cultivators of the same realm.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/** Private damage source for the Jiangshi drain, 8 per second at base. */
public final class JiangshiDrainDamage {
    public static final float BASE_PER_SECOND = 8.0f;
    public static final float SAME_REALM_MAX_FRACTION = 0.05f;

    private JiangshiDrainDamage() {}

    public static float amount(final LivingEntity caster) {
        return BeastArtRules.damage(caster, Spell.JIANGSHI_DRAIN, BASE_PER_SECOND);
    }

    public static DamageSource source(final LivingEntity caster, final LivingEntity victim) {
        return SpellDamageSourceHelper.markOrigin(
            SpellDamageSourceHelper.markSpell(new DrainSource(BleedingHelper.trueDamageSource(victim, caster), caster)),
            Spell.JIANGSHI_DRAIN);
    }

    public static boolean bypasses(final DamageSource source) {
        return source instanceof DrainSource;
    }

    /** Within the same realm, a drain hit deals at most 5% of the victim's max health. */
    public static float cap(final LivingEntity victim, final DamageSource source, final float amount) {
        // Any other source, or a drain whose causing entity is not living, passes through
        // unchanged; DrainSource sets the caster as both direct and causing entity.
        if (!bypasses(source) || !(source.m_7639_() instanceof LivingEntity caster)) return amount;
        final double a = RealmOpposition.position(caster), b = RealmOpposition.position(victim);
        // A negative position on either side, or different integer realms, leaves the amount
        // uncapped; positions 3.2 and 3.9 share floor 3, so a victim with 40 max health takes at
        // most 2.
        if (a < 0 || b < 0 || Math.floor(a) != Math.floor(b)) return amount;
        return Math.min(amount, victim.m_21233_() * SAME_REALM_MAX_FRACTION);
    }

    private static final class DrainSource extends DamageSource {
        DrainSource(final DamageSource bleeding, final LivingEntity caster) {
            // Reuses the bleeding source's damage type holder, so only the tag answers below
            // differ from it.
            super(bleeding.m_269150_(), caster, caster);
        }
        @Override
        public boolean m_269533_(final TagKey<DamageType> tag) {
            // These two tags report true whatever the underlying damage type is tagged with.
            if (tag == DamageTypeTags.f_273918_) return true;
            if (tag == DamageTypeTags.f_268413_) return true;
            return super.m_269533_(tag);
        }
    }
}
