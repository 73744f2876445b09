/*
 * Fireball projectile that carries its own explosion power, a bonus damage amount, a tick budget
 * and, when fired by a WanderingCultivatorEntity whose isDifuReaper() holds, that owner's UUID.
 * The shooter constructor aims it with a direction scaled to 0.1 per unit vector. The per-tick
 * override first defers to TimeStasisHandler, then ends the fireball once its reaper binding
 * breaks or 300 counted ticks pass. On impact, entity hits go through SoulStateHandler and
 * SectCombatHandler before the parent damage and the bonus. Every impact then notifies the dome
 * handler and creates a ServerLevel explosion that breaks blocks only under mobGriefing, and the
 * custom values round-trip through Teldavo-prefixed NBT keys.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Fireball with a configurable explosion power, extra impact damage and a
 * limited lifetime.
 */
public class TeldavoFireballEntity extends LargeFireball {

    /** Hard safety lifetime in ticks. */
    private static final int MAX_LIFETIME_TICKS = 300;

    /**
     * Bonus damage dealt after the parent entity hit; the setter, multiplyExtraDamage and loading
     * all clamp it to zero or more.
     */
    private int extraDamage = 0;
    /** 配置的爆炸威力（构造与 NBT {@code TeldavoExplosionPower}，优先于父字段 ExplosionPower）。 */
    private int configuredExplosionPower = 1;
    /**
     * Counted only on passes where f_46443_ is unset, and saved so a reloaded fireball resumes its
     * remaining budget instead of starting over.
     */
    private int lifetimeTicks = 0;
    /**
     * Non-null only when m_5602_ received a reaper owner; while set, the fireball lives only as
     * long as that exact reaper stays valid.
     */
    private UUID difuReaperOwnerUuid;

    /**
     * Bare constructor used by create; explosion power stays 1 until m_7378_ restores a saved
     * value.
     */
    public TeldavoFireballEntity(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public TeldavoFireballEntity(Level level, LivingEntity shooter,
                                    double dx, double dy, double dz, int explosionPower) {
        super(ModEntities.TELDAVO_FIREBALL.get(), level);
        // Owner is assigned through the overridden m_5602_, so a reaper shooter's UUID is recorded
        // here.
        this.m_5602_(shooter);
        this.m_19915_(shooter.m_146908_(), shooter.m_146909_());
        this.m_6034_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
        this.m_20090_();

        // Normalises the direction and scales it to 0.1, e.g. (3, 0, 4) has length 5 and becomes
        // (0.06, 0, 0.08); a zero vector skips this and avoids dividing by zero.
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length != 0.0) {
            this.f_36813_ = dx / length * 0.1D;
            this.f_36814_ = dy / length * 0.1D;
            this.f_36815_ = dz / length * 0.1D;
        }

        // Negative powers are clamped to 0.
        this.configuredExplosionPower = Math.max(0, explosionPower);
    }

    public void setExtraDamage(int v) { this.extraDamage = Math.max(0, v); }
    public int getExtraDamage() { return extraDamage; }

    @Override
    public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        // Recomputed on every owner assignment, so a later non-reaper owner clears the binding.
        difuReaperOwnerUuid = owner instanceof WanderingCultivatorEntity reaper && reaper.isDifuReaper()
                ? owner.m_20148_()
                : null;
    }

    public void multiplyExtraDamage(double multiplier) {
        // NaN or infinite multipliers count as 1 and negative ones as 0; the result is rounded,
        // e.g. 7 × 1.5 = 10.5 becomes 11.
        double factor = Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : 1.0D;
        extraDamage = Math.max(0, (int) Math.round(extraDamage * factor));
    }

    @Override
    public void m_8119_() {
        // Stopped time skips the whole update, including lifetime counting, so a frozen fireball
        // does not age.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        if (!m_9236_().f_46443_) {
            Entity owner = m_19749_();
            // A bound fireball ends if its owner is missing, has another UUID, is no longer a
            // reaper, fails m_6084_ or reports m_213877_.
            if (difuReaperOwnerUuid != null
                    && (!(owner instanceof WanderingCultivatorEntity reaper)
                    || !difuReaperOwnerUuid.equals(reaper.m_20148_())
                    || !reaper.isDifuReaper()
                    || !reaper.m_6084_()
                    || reaper.m_213877_())) {
                this.m_146870_();
                return;
            }
            // Pre-increment ends it on the 300th counted tick.
            if (++lifetimeTicks >= MAX_LIFETIME_TICKS) {
                this.m_146870_();
                return;
            }
        }
        super.m_8119_();
    }

    @Override
    protected void m_5790_(@NotNull EntityHitResult result) {
        Entity owner = m_19749_();
        // Blocks both parent damage and bonus when soul state or sect rules forbid hitting this
        // living target; non-living targets skip the gate.
        if (!this.m_9236_().f_46443_
                && result.m_82443_() instanceof LivingEntity target
                && (!SoulStateHandler.canOrdinaryAffect(owner, target)
                || owner instanceof LivingEntity casterCheck
                    && !SectCombatHandler.canApplyOffensiveEffect(casterCheck, target))) {
            return;
        }
        super.m_5790_(result);
        if (this.m_9236_().f_46443_) return;
        if (extraDamage <= 0) return;
        // Re-checked after the parent hit, which may have killed the target; the sect rule is
        // applied again only when the owner is living.
        if (result.m_82443_() instanceof LivingEntity target
                && target.m_6084_()
                && (!(owner instanceof LivingEntity casterCheck)
                || SectCombatHandler.canApplyOffensiveEffect(casterCheck, target))) {
            target.f_19802_ = 0;
            target.m_6469_(this.m_269291_().m_269453_(this, this.m_19749_()), (float) extraDamage);
        }
    }

    /**
     * Runs for any hit: dispatches by hit type first, then explodes on a ServerLevel.
     */
    protected void m_6532_(@NotNull HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            this.m_5790_(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            this.m_8060_(blockHit);
        }

        if (this.m_9236_().f_46443_) return;

        if (this.m_9236_() instanceof ServerLevel serverLevel0) {
            // mobGriefing off → the explosion breaks no blocks.
            boolean mobGriefing = serverLevel0.m_46469_().m_46207_(GameRules.f_46132_);
            // Falls back to the fireball itself so the dome and terrain helpers always get a
            // caster.
            Entity terrainCaster = this.m_19749_() != null ? this.m_19749_() : this;
            // Radius is power + 2 with a minimum of 2, e.g. power 3 gives 5 and power 0 gives 2;
            // strength is extraDamage with a floor of 1.
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(serverLevel0, result.m_82450_(),
                    Math.max(2.0D, configuredExplosionPower + 2.0D), terrainCaster,
                    Math.max(1F, this.getExtraDamage()));
            // Explosion without fire at the fireball's position; the helper chooses the
            // interaction only when mobGriefing is on.
            serverLevel0.m_255391_(this, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    configuredExplosionPower, false,
                    mobGriefing ? SpellTerrainDestructionHelper.explosionInteraction(
                            serverLevel0, terrainCaster, Level.ExplosionInteraction.MOB)
                            : Level.ExplosionInteraction.NONE);
            this.m_146870_();
            return;
        }
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Prefers the own key and falls back to the parent-style ExplosionPower key; with neither,
        // the current value is kept.
        if (tag.m_128441_("TeldavoExplosionPower")) {
            configuredExplosionPower = Math.max(0, tag.m_128451_("TeldavoExplosionPower"));
        } else if (tag.m_128441_("ExplosionPower")) {
            configuredExplosionPower = Math.max(0, (int) tag.m_128445_("ExplosionPower"));
        }
        this.extraDamage = Math.max(0, tag.m_128451_("TeldavoExtraDamage"));
        // Clamp the restored lifetime into the valid range.
        this.lifetimeTicks = Math.max(0, Math.min(MAX_LIFETIME_TICKS,
                tag.m_128451_("TeldavoLifetimeTicks")));
        // Restores the reaper binding only when the UUID key is present.
        this.difuReaperOwnerUuid = tag.m_128403_("TeldavoDifuReaperOwner")
                ? tag.m_128342_("TeldavoDifuReaperOwner")
                : null;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("TeldavoExplosionPower", configuredExplosionPower);
        tag.m_128405_("TeldavoExtraDamage", extraDamage);
        tag.m_128405_("TeldavoLifetimeTicks", lifetimeTicks);
        // Written only while bound, so a reload of an unbound fireball leaves the field null.
        if (difuReaperOwnerUuid != null) {
            tag.m_128362_("TeldavoDifuReaperOwner", difuReaperOwnerUuid);
        }
    }

    public int lifetimeTicksForGameTest() {
        return lifetimeTicks;
    }

    public static int maxLifetimeTicksForGameTest() {
        return MAX_LIFETIME_TICKS;
    }

    public static TeldavoFireballEntity create(EntityType<TeldavoFireballEntity> type, Level level) {
        return new TeldavoFireballEntity(type, level);
    }

    public static EntityType<TeldavoFireballEntity> typeRef() {
        return (EntityType<TeldavoFireballEntity>) (EntityType<?>) ModEntities.TELDAVO_FIREBALL.get();
    }
}
