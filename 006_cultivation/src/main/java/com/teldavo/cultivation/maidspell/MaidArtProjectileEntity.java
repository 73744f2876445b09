/*
 * A spell projectile cast on behalf of a living caster, which flies, holds in place or orbits
 * depending on its art, and is resolved once per tick on the server. Each tick runs the same
 * pipeline: check lifetime and caster, apply the art's motion, test for loaded positions, then
 * test barrier and hit and either resolve an impact or step forward. Visual state is not synced
 * through entity data; instead `publish` and `impactVisual` push keyed events through
 * `MaidSpellService.visual`, using `castId` and `sequence` to tell the client which shard is
 * which. Glacier shards also depend on a controller entity set through `orbit` before they tick.
 */
package com.teldavo.cultivation.maidspell;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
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

public final class MaidArtProjectileEntity extends Projectile implements ElementalSpellCarrier {
    private MaidSpellArt art = MaidSpellArt.SCATTER_FIRE;
    /**
     * Random only as a default; the spawning constructor replaces it with the shared cast id so
     * all shards of one cast report under the same key.
     */
    private UUID castId = UUID.randomUUID();
    /**
     * `age` counts server ticks and drives lifetime, hold, motion phase and publish rhythm;
     * `sequence` offsets each shard's sine phases so siblings do not move in lockstep.
     */
    private int sequence, age, holdTicks;
    private float finalRadius = .22F, damage;
    private boolean expired;
    /**
     * Only the glacier art reads these; without them a glacier shard is discarded on its first
     * tick.
     */
    private UUID orbitController;
    private Vec3 orbitCenter;

    void orbit(UUID controller, Vec3 center) { orbitController = controller; orbitCenter = center; }

    public MaidArtProjectileEntity(EntityType<? extends MaidArtProjectileEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    /**
     * Spawning constructor: sets the caster as owner, because every later tick gives up once the
     * owner is no longer a living caster in this level.
     */
    MaidArtProjectileEntity(ServerLevel level, LivingEntity caster, MaidSpellArt art, UUID castId, int sequence, Vec3 origin, Vec3 velocity, float radius, int holdTicks, float damage) {
        this(ModEntities.MAID_ART_PROJECTILE.get(), level);
        m_5602_(caster);
        this.art = art; this.castId = castId; this.sequence = sequence;
        finalRadius = radius; this.holdTicks = holdTicks; this.damage = damage;
        m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        m_20256_(velocity);
    }

    @Override protected void m_8097_() {}

    @Override public Spell originatingSpell() { return art.spell(); }
    @Override public SpellElement spellElement() { return art.spell().element(); }
    public float damage() { return damage; }
    /**
     * Fire rain's radius changes with age against its hold; every other art keeps the radius it
     * was spawned with.
     */
    public float visualRadius() { return art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN ? (float) MaidSpellArt.wineRadius(finalRadius, age, holdTicks) : finalRadius; }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        LivingEntity caster = m_19749_() instanceof LivingEntity living ? living : null;
        // The post-increment means age 0 passes, so a normal art is discarded on its 82nd tick
        // (age reaching 81 before the increment) and an immortal art on its 282nd.
        if (expired || caster == null || !caster.m_6084_() || caster.m_213877_() || caster.m_9236_() != level || age++ > (art.immortal() ? 280 : 80)) { m_146870_(); return; }
        if (art == MaidSpellArt.SNOW_IMMORTAL_GLACIER) {
            // Glacier shards also stop at age 100, or once the controller is gone or no longer
            // reports snow active.
            if (orbitCenter == null || orbitController == null || age > 100 || !(level.m_8791_(orbitController) instanceof MaidArtControllerEntity controller) || !controller.snowActive()) { m_146870_(); return; }
            // Circle the orbit centre, pulled back into the ring band and sinking over time.
            Vec3 offset = m_20182_().m_82546_(orbitCenter);
            double r = Math.max(1, offset.m_165924_());
            // A wobble of up to ±1.5 in or out, plus a push of 2 back inward past a horizontal
            // distance of 162 or outward inside 8; r is floored at 1 so the divisions below never
            // divide by zero.
            double radial = Math.sin(age * .17 + sequence) * 1.5 + (r > 162 ? -2.0 : r < 8 ? 2.0 : 0);
            // Sinking starts after age 16 at 0.1 per tick and caps at 5 by age 66, on top of a
            // ±1.1 bob.
            double vertical = Math.sin(age * .12 + sequence * .8) * 1.1 - Math.min(5, Math.max(0, age - 16) * .1);
            if (offset.f_82480_ > 108) vertical = -Math.abs(vertical) - .4;
            // The tangent (-z, x)/r at speed 7.6 gives the circling motion; the radial term is
            // added along (x, z)/r.
            m_20334_(-offset.f_82481_ / r * 7.6 + offset.f_82479_ / r * radial, vertical, offset.f_82479_ / r * 7.6 + offset.f_82481_ / r * radial);
        } else if (art.immortal() && age <= holdTicks) {
            // Non-glacier immortal arts hover motionless until holdTicks and report on ticks 1, 5,
            // 9, and so on, skipping the hit tests entirely.
            m_20256_(Vec3.f_82478_); if (age % 4 == 1) publish(caster); return;
        }
        // Fall speed is computed from ticks since the hold ended.
        if (art == MaidSpellArt.WINE_IMMORTAL_FIRE_RAIN) m_20334_(0, -MaidSpellArt.wineFallSpeed(age - holdTicks), 0);
        else if (art == MaidSpellArt.SCATTER_ICE && age % 4 == 0) {
            Vec3 v = m_20184_();
            Vec3 side = new Vec3(-v.f_82481_, 0, v.f_82479_).m_82541_();
            // Every fourth tick the velocity is nudged sideways in the horizontal plane and
            // renormalised, so the weave changes direction but the speed stays 1.3.
            m_20256_(v.m_82549_(side.m_82490_(Math.sin((age + sequence * 11) * .7) * .055)).m_82541_().m_82490_(1.3));
        }
        Vec3 from = m_20182_(), to = from.m_82549_(m_20184_());
        // Both ends of the step are checked before any hit test, so a shard heading into an
        // unready area is dropped without an impact.
        if (!level.m_46805_(BlockPos.m_274446_(from)) || !level.m_46805_(BlockPos.m_274446_(to))) { m_146870_(); return; }
        HitResult hit = ProjectileUtil.m_278158_(this, entity -> entity instanceof LivingEntity living && MaidSpellService.canHarm(caster, living));
        // The barrier radius is capped at 1.5, and a barrier touch takes priority over any entity
        // or block hit: it shows an impact and removes the shard with no damage.
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(level, this, from, to, caster, damage, Math.min(1.5, visualRadius()), hit);
        if (barrier != null) { impactVisual(caster, barrier.hitPos()); m_146870_(); return; }
        if (hit.m_6662_() != HitResult.Type.MISS) { impact(level, caster, hit); m_146870_(); return; }
        // Position is advanced by hand after the hit tests, so a hit always resolves at the
        // contact rather than past it.
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        if (age == 1 || age % 4 == 0) publish(caster);
    }

    /**
     * The publish lifetime matches the discard limits in the tick method, and the segment sent is
     * the current position to the next expected one.
     */
    private void publish(LivingEntity caster) { MaidSpellService.visual(caster, castId, art, (byte) 1, age, art.immortal() ? 280 : 80, sequence, m_20182_(), m_20182_().m_82549_(m_20184_()), visualRadius()); }
    /**
     * Impact events last 32 and use a fixed radius of 1 for normal arts.
     */
    private void impactVisual(LivingEntity caster, Vec3 position) { MaidSpellService.visual(caster, castId, art, (byte) 2, 0, 32, sequence, position, position, art.immortal() ? finalRadius * 2 : 1); }

    private void impact(ServerLevel level, LivingEntity caster, HitResult result) {
        Vec3 contact = result.m_82450_(); impactVisual(caster, contact);
        if (art == MaidSpellArt.SNOW_IMMORTAL_GLACIER) {
            // The freeze is applied even when the damage call returns false, and keeps any larger
            // existing value than 120.
            if (result instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity target) { MaidSpellService.hit(this, caster, target, art, damage); if (!DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE, caster)) target.m_146917_(Math.max(target.m_146888_(), 120)); }
            if (result instanceof BlockHitResult blockHit) MaidSpellTerrain.shatter(level, caster, blockHit.m_82425_(), 3);
        } else if (!art.immortal()) {
            // Status effects follow only when the damage call reports a landed hit.
            if (result instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof LivingEntity target && MaidSpellService.hit(this, caster, target, art, damage)) {
                if (art == MaidSpellArt.SCATTER_ICE) MaidSpellService.freeze(level, caster, target, 60);
                else MaidSpellService.burn(caster, target, 80, MaidSpellService.damage(caster, art, 3));
            }
        } else {
            // `hits` counts landed hits, so at most 64 targets are damaged, not 64 checked.
            double radius = finalRadius * 2; int hits = 0;
            for (LivingEntity target : level.m_45976_(LivingEntity.class, new AABB(contact, contact).m_82400_(radius))) {
                if (hits >= 64) break;
                double distance = target.m_20191_().m_82399_().m_82554_(contact);
                // The box query is a cube; this distance test trims it to a sphere measured to
                // each target's box centre.
                if (distance > radius || !MaidSpellService.canHarm(caster, target)) continue;
                Vec3 end = target.m_20191_().m_82399_();
                BlockHitResult obstruction = level.m_45547_(new ClipContext(contact.m_82520_(0, .15, 0), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                // The ray starts 0.15 above the contact; a block only shields a target if the ray
                // stops more than 0.5 from its centre (squared distance above 0.25).
                if (obstruction.m_6662_() != HitResult.Type.MISS && obstruction.m_82450_().m_82557_(end) > .25) continue;
                if (SectProtectionDomeHandler.touchProjectileBarrier(level, this, contact, end, caster, damage, .15, new EntityHitResult(target, end)) != null) continue;
                // Falloff is 1 - distance/radius floored at 0.35: with radius 4, a target at 1
                // takes 75% and one at 3 takes 35% rather than 25%.
                if (MaidSpellService.hit(this, caster, target, art, damage * (float) Math.max(.35, 1 - distance / radius))) { hits++; MaidSpellService.burn(caster, target, 140, MaidSpellService.damage(caster, art, 5)); Vec3 push = target.m_20182_().m_82546_(contact).m_82541_(); target.m_147240_(1.3, -push.f_82479_, -push.f_82481_); }
            }
            // Patch radius is the truncated final radius plus 2, capped at 8; a final radius of
            // 3.7 gives 5.
            MaidSpellTerrain.firePatch(level, caster, BlockPos.m_274446_(contact), Math.min(8, (int) finalRadius + 2), 28);
            // Pitch varies between 0.65 and 0.9.
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_, SoundEvents.f_11913_, SoundSource.NEUTRAL, 2.2F, .65F + f_19796_.m_188501_() * .25F);
        }
    }

    /**
     * Only the superclass state is saved, so a reloaded projectile has lost its art and cast data;
     * marking it expired makes the next tick discard it.
     */
    @Override protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); expired = true; }
    @Override protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
    @Override @NotNull public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
