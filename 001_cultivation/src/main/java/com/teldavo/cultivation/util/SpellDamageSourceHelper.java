/*
 * Builds spell damage sources from an entity and an optional owner, and tags some of them as
 * lightning. Later damage handling can then ask whether a source came from a lightning spell.
 */
package com.teldavo.cultivation.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public final class SpellDamageSourceHelper {
    /**
     * Weak keys let a tagged source drop out once nothing else holds it. The synchronized wrapper
     * guards access from more than one thread.
     */
    private static final Map<DamageSource, Boolean> LIGHTNING_SPELL_SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SpellDamageSourceHelper() {
    }

    /**
     * With no owner, a different, ownerless source is built from the direct entity.
     */
    public static DamageSource indirectSpell(Entity direct, @Nullable LivingEntity owner) {
        if (owner != null) {
            return direct.m_269291_().m_269104_(direct, owner);
        }
        return direct.m_269291_().m_269425_();
    }

    /**
     * The caster is both the direct and the causing entity.
     */
    public static DamageSource directSpell(LivingEntity caster) {
        return caster.m_269291_().m_269104_(caster, caster);
    }

    public static DamageSource lightningIndirectSpell(Entity direct, @Nullable LivingEntity owner) {
        return markLightning(indirectSpell(direct, owner));
    }

    public static DamageSource lightningDirectSpell(LivingEntity caster) {
        return markLightning(directSpell(caster));
    }

    /**
     * True only for sources created through the lightning factories here that are still
     * referenced. Null gives false.
     */
    public static boolean isLightningSpell(DamageSource source) {
        return source != null && LIGHTNING_SPELL_SOURCES.containsKey(source);
    }

    private static DamageSource markLightning(DamageSource source) {
        LIGHTNING_SPELL_SOURCES.put(source, Boolean.TRUE);
        return source;
    }
}
