/*
 * A harmful mob effect that scales Attributes.f_22279_ with a fixed modifier and draws three dust
 * points circling the affected entity, timed by its f_19797_ counter.
 */
package com.teldavo.cultivation.cultivation.effect;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public final class MossRootBindEffect extends MobEffect {
	/**
	 * Built once and shared by every call, so no particle options are allocated per tick.
	 */
	private static final DustParticleOptions ROOT_DUST =
			new DustParticleOptions(new Vector3f(0.30F, 0.58F, 0.36F), 0.8F);

	public MossRootBindEffect() {
		super(MobEffectCategory.HARMFUL, 0x4f9a5f);
		// A MULTIPLY_TOTAL amount of -0.25 leaves 0.75 of the total, and the fixed UUID string
		// keeps the modifier's identity stable.
		m_19472_(Attributes.f_22279_, "9b2f0c1e-6a4d-4b7a-9c3e-1d5f2a8b7c60",
				-0.25D, AttributeModifier.Operation.MULTIPLY_TOTAL);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// The check passes durations 8, 4 and 0 but not 7, 6 or 5.
		return duration % 4 == 0;
	}

	@Override
	public void m_6742_(@NotNull LivingEntity entity, int amplifier) {
		if (!entity.m_9236_().f_46443_) return;
		// One full turn takes 24 counts, so at count 6 the angle is π/2 and the points sit at π/2,
		// 7π/6 and 11π/6.
		double ang = (entity.f_19797_ % 24) / 24.0 * Math.PI * 2.0;
		double r = entity.m_20205_() * 0.55;
		for (int i = 0; i < 3; i++) {
			double a = ang + i * (Math.PI * 2.0 / 3.0);
			// Height rises 0.03 per count over an 8-count cycle, from 0.05 to 0.26 above
			// m_20186_().
			entity.m_9236_().m_7106_(ROOT_DUST,
					entity.m_20185_() + Math.cos(a) * r,
					entity.m_20186_() + 0.05 + (entity.f_19797_ % 8) * 0.03,
					entity.m_20189_() + Math.sin(a) * r,
					0, 0.02, 0);
		}
	}
}
