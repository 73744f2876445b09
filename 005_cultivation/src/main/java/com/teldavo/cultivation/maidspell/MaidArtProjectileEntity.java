/*
 * A server-driven spell projectile for the maid arts. Each tick it checks its lifetime and its
 * caster, steers by art (a snow shard circling a centre under a controller, an immortal fire ball
 * held still and then dropped, a weaving ice bolt, or a straight shot), sweeps for living targets
 * the caster may harm, asks the sect dome for a barrier hit, and then applies single-target or
 * area effects through MaidSpellService and MaidSpellTerrain. Clients learn its state only through
 * MaidSpellService.visual, with phase 1 for flight and phase 2 for impact. Snow glacier shards
 * need orbit() before their first tick, or they are removed.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ElementalSpellCarrier;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

public final class MaidArtProjectileEntity extends Projectile implements
		ElementalSpellCarrier {
	/**
	 * Defaults serve only the registry constructor; the caster constructor overwrites art, castId,
	 * sequence, radius, hold time and damage.
	 */
	private MaidSpellArt art = MaidSpellArt.SCATTER_FIRE;
	/**
	 * Shared by every projectile of one cast so the visual messages can be grouped, while sequence
	 * offsets each one's phase.
	 */
	private UUID castId = UUID.randomUUID();
	private int sequence;
	private int age;
	private int holdTicks;
	/**
	 * Full radius: the area-hit radius is twice this, and the wine art grows its visible radius up
	 * to it.
	 */
	private float finalRadius = .22f;
	private float damage;
	private boolean expired;
	private UUID orbitController;
	private Vec3 orbitCenter;

	/**
	 * Without a controller and centre the snow tick removes the shard, so the caster must call
	 * this right after construction.
	 */
	void orbit(UUID controller, Vec3 center) {
		orbitController = controller;
		orbitCenter = center;
	}

	public MaidArtProjectileEntity(EntityType<? extends MaidArtProjectileEntity> type, Level level) {
		super(type, level);
		m_20242_(true);
	}

	/**
	 * Sets the caster as owner, then places the projectile at origin with the given velocity per
	 * tick.
	 */
	MaidArtProjectileEntity(ServerLevel level, LivingEntity caster, MaidSpellArt art,
			UUID castId, int sequence, Vec3 origin, Vec3 velocity, float radius, int holdTicks, float damage) {
		this(ModEntities.MAID_ART_PROJECTILE.get(), level);
		m_5602_(caster);
		this.art = art;
		this.castId = castId;
		this.sequence = sequence;
		this.finalRadius = radius;
		this.holdTicks = holdTicks;
		this.damage = damage;
		m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
		m_20256_(velocity);
	}

	@Override
	protected void m_8097_() {
	}

	@Override
	public SpellElement spellElement() {
		return art.spell().element();
	}

	public float damage() {
		return damage;
	}

	/**
	 * The wine art scales from 4% to 100% of finalRadius over holdTicks; with finalRadius 10,
	 * holdTicks 120 and age 60 this is 5.
	 */
	public float visualRadius() {
		return art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN
				? (float) MaidSpellArt.wineRadius(finalRadius, age, holdTicks)
				: finalRadius;
	}

	@Override
	public void m_8119_() {
		// Checked before the super call so a stasis-paused projectile advances nothing, not even
		// its age.
		if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
		super.m_8119_();
		if (!(m_9236_() instanceof ServerLevel server)) {
			return;
		}
		boolean snowOrbit = art == MaidSpellArt.SNOW_IMMORTAL_GLACIER;
		var magicOwner = m_19749_();
		LivingEntity caster = magicOwner instanceof LivingEntity living ? living : null;
		// The post-increment compares the age from before this tick, so an immortal projectile
		// lasts until its age has passed 280 and any other until it has passed 80; a dead, removed
		// or other-level caster ends it too.
		if (expired || caster == null || !caster.m_6084_() || caster.m_213877_()
				|| caster.m_9236_() != server || age++ > (art.immortal() ? 280 : 80)) {
			m_146870_();
			return;
		}
		if (snowOrbit) {
			// Shards live at most 100 ticks and only while the named controller exists in this
			// level and reports snow active.
			if (orbitCenter == null || orbitController == null || age > 100) {
				m_146870_();
				return;
			}
			if (!(server.m_8791_(orbitController) instanceof MaidArtControllerEntity control)
					|| !control.snowActive()) {
				m_146870_();
				return;
			}
			// homeward is the offset from the centre, and the floor of 1 on distance keeps the
			// divisions below from blowing up near the centre.
			Vec3 homeward = m_20182_().m_82546_(orbitCenter);
			double distance = Math.max(1, homeward.m_165924_());
			// The sine gives a radial drift; within 8 blocks of the rim it is pulled inward by 2,
			// within 8 of the centre pushed outward by 2.
			double tangential = Math.sin(age * .17 + sequence) * 1.5
					+ (distance > MaidSpellArt.SNOW_RADIUS - 8 ? -2
							: distance < 8 ? 2 : 0);
			double vertical = Math.sin(age * .12 + sequence * .8) * 1.1;
			// After age 16 the shard sinks by 0.1 more per tick, capped at 5 from age 66.
			vertical -= Math.min(5, Math.max(0, age - 16) * .1);
			if (homeward.f_82480_ > 108.0) {
				vertical = -Math.abs(vertical) - .4;
			}
			// 7.6 along (-z, x)/d is the circling speed and the radial term adds drift; at offset
			// (10, 0, 0) the horizontal velocity is (tangential, 7.6).
			m_20334_(-homeward.f_82481_ / distance * 7.6 + homeward.f_82479_ / distance * tangential,
					vertical,
					homeward.f_82479_ / distance * 7.6 + homeward.f_82481_ / distance * tangential);
		} else if (art.immortal() && age <= holdTicks) {
			m_20256_(Vec3.f_82478_);
			if (age % 4 == 1) publish(caster);
			return;
		}
		if (art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN) {
			// Fall speed grows by 0.06 per tick after release, up to 3.4; ten ticks after release
			// it is 0.68.
			m_20334_(0, -MaidSpellArt.wineFallSpeed(age - holdTicks), 0);
		} else if (art == MaidSpellArt.SCATTER_ICE && age % 4 == 0) {
			Vec3 v = m_20184_();
			Vec3 side = new Vec3(-v.f_82481_, 0, v.f_82479_).m_82541_();
			// Every fourth tick the bolt is nudged sideways by a small sine offset, then set back
			// to speed 1.3.
			m_20256_(v.m_82549_(side.m_82490_(Math.sin((age + sequence * 11) * .7) * .055)).m_82541_().m_82490_(1.3));
		}
		Vec3 from = m_20182_();
		Vec3 to = from.m_82549_(m_20184_());
		// 路径进入未加载区块时直接移除。
		if (!server.m_46805_(BlockPos.m_274446_(from)) || !server.m_46805_(BlockPos.m_274446_(to))) {
			m_146870_();
			return;
		}
		HitResult result = ProjectileUtil.m_278158_(this,
				candidate -> candidate instanceof LivingEntity living &&
					MaidSpellService.canHarm(caster, living));
		// The barrier is asked even when result is a hit, and a barrier hit wins over it; its
		// radius is capped at 1.5.
		SectProtectionDomeHandler.BarrierHit barrierHit =
				SectProtectionDomeHandler.touchProjectileBarrier(server, this,
						from, to, caster, damage, Math.min(1.5, visualRadius()), result);
		if (barrierHit != null) {
			impactVisual(caster, barrierHit.hitPos());
			m_146870_();
			return;
		}
		if (result.m_6662_() != HitResult.Type.MISS) {
			impact(server, caster, result);
			m_146870_();
			return;
		}
		m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
		// Visuals are sent on the first tick and then every fourth, after the move.
		if (age == 1 || age % 4 == 0) publish(caster);
	}

	private void publish(LivingEntity caster) {
		// Sends the current position and the next predicted one, so the client can draw the path
		// between updates.
		MaidSpellService.visual(caster, castId, art, (byte) 1,
				age, art.immortal() ? 280 : 80, sequence, m_20182_(),
				m_20182_().m_82549_(m_20184_()), visualRadius());
	}

	private void impactVisual(LivingEntity caster, Vec3 position) {
		MaidSpellService.visual(caster, castId, art, (byte) 2, 0, 32,
				sequence, position, position, art.immortal() ? finalRadius * 2f : 1f);
	}

	/**
	 * The snow art hits one entity or shatters terrain; a non-immortal art hits one entity; the
	 * wine art does an area pulse.
	 */
	private void impact(ServerLevel level, LivingEntity caster, HitResult result) {
		Vec3 center = result.m_82450_();
		impactVisual(caster, center);
		if (art == MaidSpellArt.SNOW_IMMORTAL_GLACIER) {
			if (result instanceof EntityHitResult hit &&
					hit.m_82443_() instanceof LivingEntity victim) {
				MaidSpellService.hit(this, caster, victim, art, damage);
				// Keeps the larger of the victim's current value and 120, so a longer freeze is
				// not cut short.
				victim.m_146917_(Math.max(victim.m_146888_(), 120));
			}
			if (result instanceof BlockHitResult block) {
				MaidSpellTerrain.shatter(level, caster, block.m_82425_(), 3);
			}
			return;
		}
		if (!art.immortal()) {
			// The follow-up freeze or burn only happens when hit reports that the damage landed.
			if (result instanceof EntityHitResult hit &&
					hit.m_82443_() instanceof LivingEntity victim &&
					MaidSpellService.hit(this, caster, victim, art, damage)) {
				if (art == MaidSpellArt.SCATTER_ICE) {
					MaidSpellService.freeze(level, caster, victim, 60);
				} else {
					MaidSpellService.burn(caster, victim, 80,
							MaidSpellService.damage(caster, art, 3));
				}
			}
			return;
		}
		// The box query is widened to the sphere, then each victim is kept only if its box centre
		// lies within radius.
		double radius = finalRadius * 2;
		int victims = 0;
		for (LivingEntity victim : level.m_45976_(LivingEntity.class,
				new AABB(center, center).m_82400_(radius))) {
			// Only successful hits count toward the cap, so skipped or failed victims do not use
			// it up.
			if (victims >= MaidSpellArt.MAX_VICTIMS_PER_PULSE) break;
			double distance = victim.m_20191_().m_82399_().m_82554_(center);
			if (distance > radius || !MaidSpellService.canHarm(caster, victim)) continue;
			Vec3 bodyPoint = victim.m_20191_().m_82399_();
			// Starts 0.15 above the centre and counts a wall only if the clip stops more than 0.5
			// blocks short of the body centre.
			BlockHitResult wall = level.m_45547_(new ClipContext(center.m_82520_(0, .15, 0),
					bodyPoint, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, caster));
			if (wall.m_6662_() != HitResult.Type.MISS &&
					wall.m_82450_().m_82557_(bodyPoint) > .25) continue;
			EntityHitResult delayedStructureHit =
					new EntityHitResult(victim, bodyPoint);
			// A dome barrier between the centre and the victim blocks that victim alone, not the
			// whole pulse.
			if (SectProtectionDomeHandler.touchProjectileBarrier(level, this,
					center, bodyPoint, caster, damage, .15,
					delayedStructureHit) != null) continue;
			// Damage falls linearly to a floor of 35%; with radius 8, a victim at 2 takes 75% and
			// one at 6 takes 35%.
			float falloff = (float) Math.max(.35, 1 - distance / radius);
			if (MaidSpellService.hit(this, caster, victim, art,
					damage * falloff)) {
				victims++;
				MaidSpellService.burn(caster, victim, 140,
						MaidSpellService.damage(caster, art, 5));
				Vec3 push = victim.m_20182_().m_82546_(center).m_82541_();
				victim.m_147240_(1.3, -push.f_82479_, -push.f_82481_);
			}
		}
		// The fire patch radius is finalRadius plus 2, capped at 8.
		MaidSpellTerrain.firePatch(level, caster, BlockPos.m_274446_(center),
				Math.min(8, (int) finalRadius + 2),
				28);
		level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_,
				SoundSource.NEUTRAL, 2.2f, .65f + f_19796_.m_188501_() * .25f);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Loading from a save sets expired, so a reloaded projectile removes itself on its first
		// server tick.
		expired = true;
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
	}

	@NotNull
	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		// Uses the Forge spawn packet so the client can create this modded entity.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
