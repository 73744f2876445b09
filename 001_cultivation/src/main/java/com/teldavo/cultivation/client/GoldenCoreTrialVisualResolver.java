/*
 * Turns a GoldenCoreTrialBossEntity's ages and phase into a Frame of animation values for one
 * render frame. While the boss is ACTIVE, the Frame carries its crack stage and a short reflection
 * window. In any other phase, a fixed timeline over phaseAge fades the core into fragments, raises
 * and then moves a soul, and ends in a merge flash, always with crack stage 4.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;

import net.minecraft.util.Mth;

public final class GoldenCoreTrialVisualResolver {
    private GoldenCoreTrialVisualResolver() {
    }

    public static Frame resolve(GoldenCoreTrialBossEntity core, float partialTick) {
        float age = Math.max(0.0F, core.activeAge() + partialTick);
        float phaseAge = Math.max(0.0F, core.phaseAge() + partialTick);
        if (core.phase() == GoldenCoreTrialBossEntity.Phase.ACTIVE) {
            float reflection = age - core.reflectionStartAge();
            // The reflection lasts 14 ticks from reflectionStartAge; outside that window the value
            // is -1, which reflectionVisible treats as hidden. Seven ticks in, 7 / 14 gives 0.5.
            float reflectionProgress = reflection >= 0.0F && reflection <= 14.0F
                ? Mth.m_14036_(reflection / 14.0F, 0.0F, 1.0F)
                : -1.0F;
            return new Frame(age, phaseAge, core.crackStage(), 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, reflectionProgress, 0.0F);
        }

        float coreAlpha;
        float coreScale;
        float fragmentProgress = 0.0F;
        float fragmentAlpha = 0.0F;
        float soulRise = 0.0F;
        float soulApproach = 0.0F;
        float mergeFlash = 0.0F;
        // Before 24 the core pulses; from 24 to 52 it fades and grows while fragments appear;
        // afterwards the fragments drift on and fade over 34 ticks. At phaseAge 38, (38 - 24) / 28
        // = 0.5 smooths to 0.5, giving coreAlpha 0.5 and coreScale 1.12.
        if (phaseAge < 24.0F) {
            float progress = smooth(phaseAge / 24.0F);
            coreAlpha = 1.0F;
            coreScale = 1.0F + 0.035F * Mth.m_14031_(progress * (float) Math.PI * 5.0F);
        } else if (phaseAge < 52.0F) {
            float progress = smooth((phaseAge - 24.0F) / 28.0F);
            coreAlpha = 1.0F - progress;
            coreScale = 1.0F + progress * 0.24F;
            fragmentAlpha = 1.0F;
            fragmentProgress = progress;
        } else {
            coreAlpha = 0.0F;
            coreScale = 1.24F;
            float progress = Mth.m_14036_((phaseAge - 52.0F) / 34.0F, 0.0F, 1.0F);
            fragmentAlpha = 1.0F - progress;
            fragmentProgress = 1.0F + progress * 0.45F;
        }

        // The soul rises from 52 to 92 and approaches from 92 to 132; after 132, mergeFlash ramps
        // over 20 ticks.
        if (phaseAge >= 52.0F && phaseAge < 92.0F) {
            soulRise = smooth((phaseAge - 52.0F) / 40.0F);
        } else if (phaseAge >= 92.0F) {
            soulRise = 1.0F;
        }
        if (phaseAge >= 92.0F && phaseAge < 132.0F) {
            soulApproach = smooth((phaseAge - 92.0F) / 40.0F);
        } else if (phaseAge >= 132.0F) {
            soulApproach = 1.0F;
            mergeFlash = Mth.m_14036_((phaseAge - 132.0F) / 20.0F, 0.0F, 1.0F);
        }
        return new Frame(
            age,
            phaseAge,
            4,
            coreAlpha,
            coreScale,
            fragmentProgress,
            fragmentAlpha,
            soulRise,
            soulApproach,
            -1.0F,
            mergeFlash
        );
    }

    /**
     * Smoothstep cubic 3t² - 2t³ applied to the bounded value: 0.25 becomes 0.15625, and 0.5 stays
     * 0.5.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    public record Frame(
        float activeAge,
        float phaseAge,
        int crackStage,
        float coreAlpha,
        float coreScale,
        float fragmentProgress,
        float fragmentAlpha,
        float soulRise,
        float soulApproach,
        float reflectionProgress,
        float mergeFlash
    ) {
        public boolean coreVisible() {
            return coreAlpha > 0.01F;
        }

        public boolean fragmentsVisible() {
            return fragmentAlpha > 0.01F;
        }

        public boolean soulVisible() {
            // mergeFlash reaches 0.72 at phaseAge 146.4, and from then on the soul is hidden.
            return soulRise > 0.001F && mergeFlash < 0.72F;
        }

        public boolean reflectionVisible() {
            return reflectionProgress >= 0.0F && reflectionProgress <= 1.0F;
        }
    }
}
