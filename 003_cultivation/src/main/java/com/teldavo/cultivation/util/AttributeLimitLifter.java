package com.teldavo.cultivation.util;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/**
 * Lifts vanilla's {@code RangedAttribute} {@code maxValue} ceilings for max health, attack damage and follow range.
 *
 * <p>{@code RangedAttribute.maxValue} is rewritten through a reflection field resolved via
 * {@link ObfuscationReflectionHelper#findField(Class, String)} (SRG {@code f_22308_}). If the field cannot be resolved,
 * {@link #lift()} logs a warning and leaves the vanilla ceilings in force.
 */
public final class AttributeLimitLifter {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** SRG name of {@code RangedAttribute.maxValue}. */
    private static final String MAX_VALUE_SRG = "f_22308_";

    /** Lifted {@code max_health} ceiling — 10 million. */
    public static final double MAX_HEALTH_LIMIT = 10_000_000.0;

    /** Lifted {@code attack_damage} ceiling — 10 million. */
    public static final double ATTACK_DAMAGE_LIMIT = 10_000_000.0;

    /** Lifted {@code follow_range} ceiling — 10 000. */
    public static final double FOLLOW_RANGE_LIMIT = 10_000.0;

    /** The vanilla armor ceiling (30). */
    public static final double VANILLA_ARMOR_CEILING = 30.0;

    /** The vanilla armor toughness ceiling (20). */
    public static final double VANILLA_ARMOR_TOUGHNESS_CEILING = 20.0;

    /** Whether the ceiling targets were applied (and verified). */
    private static volatile boolean applied;
    /** Why the last lift attempt fell short, if it did. */
    private static volatile String failure = "";

    private AttributeLimitLifter() {}

    /** The attributes whose ceilings are lifted, mapped to their new ceiling. */
    public static Map<Attribute, Double> targets() {
        // A fresh map on every call, so callers may change it freely. Insertion order fixes the
        // order in which lift works through the targets.
        Map<Attribute, Double> targets = new LinkedHashMap<>();
        targets.put(Attributes.f_22276_, MAX_HEALTH_LIMIT);
        targets.put(Attributes.f_22281_, ATTACK_DAMAGE_LIMIT);
        targets.put(Attributes.f_22277_, FOLLOW_RANGE_LIMIT);
        return targets;
    }

    /**
     * Lifts every targeted ceiling. Returns whether all lifts landed and were verified; on any failure it logs a warning
     * and leaves the affected vanilla ceiling untouched. Returns immediately once applied.
     */
    public static synchronized boolean lift() {
        // Once every target has been verified, later calls skip reflection entirely. A partial
        // lift leaves applied false, so the next call tries again.
        if (applied) {
            return true;
        }
        Field maxValue;
        try {
            maxValue = ObfuscationReflectionHelper.findField(RangedAttribute.class, MAX_VALUE_SRG);
        } catch (RuntimeException exception) {
            failure = "cannot resolve RangedAttribute.maxValue (" + MAX_VALUE_SRG + "): " + exception;
            LOGGER.warn("[attribute-limits] {} — vanilla ceilings stay in force", failure);
            return false;
        }
        int lifted = 0;
        Map<Attribute, Double> targets = targets();
        for (Map.Entry<Attribute, Double> entry : targets.entrySet()) {
            if (!(entry.getKey() instanceof RangedAttribute ranged)) {
                failure = entry.getKey().m_22087_() + " is not a RangedAttribute";
                LOGGER.warn("[attribute-limits] {}", failure);
                continue;
            }
            // A ceiling already at or above its target counts as lifted and is never written, so
            // it is never lowered.
            if (ranged.m_147362_() >= entry.getValue()) {
                lifted++;
                continue;
            }
            try {
                maxValue.setDouble(ranged, entry.getValue());
                // Reads the value back through the getter to confirm the write took effect.
                if (ranged.m_147362_() >= entry.getValue()) {
                    lifted++;
                } else {
                    failure = ranged.m_22087_() + " still reports " + ranged.m_147362_();
                    LOGGER.warn("[attribute-limits] {}", failure);
                }
            } catch (IllegalAccessException | RuntimeException exception) {
                failure = ranged.m_22087_() + ": " + exception;
                LOGGER.warn("[attribute-limits] cannot lift {}: {}", ranged.m_22087_(), exception.toString());
            }
        }
        applied = lifted == targets.size();
        // The casts only trim the log text, for example 10_000_000.0 prints as 10000000.
        LOGGER.info("[attribute-limits] lifted {}/{} vanilla attribute ceilings (max_health -> {}, attack_damage -> {})",
                lifted, targets.size(), (long) MAX_HEALTH_LIMIT, (long) ATTACK_DAMAGE_LIMIT);
        return applied;
    }

    /** Whether the ceiling targets were applied and verified. */
    public static boolean applied() {
        return applied;
    }

    /** Why the last lift attempt fell short, empty if nothing failed. */
    public static String failure() {
        return failure;
    }
}
