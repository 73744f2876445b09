/*
 * Runs a storm spell around a fixed centre. Between ages 60 and 1260 it picks up to 24 living
 * targets every 10 ticks, rains damage and a horizontal push on them, fires pursuit bolts at each
 * pursued target and drops an ambient bolt every 40 ticks. Each bolt is traced from the sky to its
 * aim and resolved against a barrier, a living victim or a block. The result goes into the details
 * ring buffer, which holds the 24 most recent strikes. The pursuit map and target list carry over
 * between calls, so tick has to run once per tick for the refresh, pursuit and ambient timers to
 * line up.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheTempestRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaisheTempestRuntime {
    /** 24 strike slots of 15 floats: age, seed, point, origin, normal, surface, flags. */
    final float[] details = new float[360];
    /**
     * Fixed world anchor; each position stored in details is an offset from it times 16, so a
     * point 2 blocks east of it stores x = 32.
     */
    private final Vec3 center;
    /**
     * One pursuit state per target UUID, dropped when the target leaves the candidate list, stops
     * being eligible or dies.
     */
    private final Map<UUID, BaisheTempestRules.Pursuit> pursuits = new LinkedHashMap<>();
    /**
     * Targets chosen on the last 10-tick refresh; the per-tick pursuit loop reuses this list
     * between refreshes.
     */
    private List<LivingEntity> targets = List.of();
    /**
     * Strike counter whose value modulo 24 picks the slot to overwrite, so the 25th strike (index
     * 24) reuses slot 0.
     */
    private int writeIndex;

    BaisheTempestRuntime(Vec3 center) {
        this.center = center;
        // An age of -1 marks a slot that has never held a strike.
        for (int i = 0; i < 24; i++) details[i * 15] = -1.0f;
    }

    private boolean eligible(LivingEntity owner, LivingEntity target) {
        Vec3 p = target.m_20182_().m_82546_(center);
        return !target.m_213877_() && target.m_9236_() == owner.m_9236_() && BeastArtRules.hits(owner, target)
                && BaisheTempestRules.eligible(p.f_82479_, p.f_82480_, p.f_82481_, true);
    }
    /**
     * A target is exposed when its eyes are less than 28 blocks above the centre and the vertical
     * line from 39 blocks above the centre down to those eyes is unobstructed.
     */
    private boolean exposed(LivingEntity owner, LivingEntity target) {
        var eye = target.m_146892_();
        return eye.f_82480_ < center.f_82480_ + 28.0
                && BaisheSpellCollision.clear(owner, new Vec3(eye.f_82479_, center.f_82480_ + 39.0, eye.f_82481_), eye);
    }

    void tick(LivingEntity owner, int age, float damage) {
        // Outside ticks 60 to 1260 inclusive the storm does nothing.
        if (age < 60 || age > 1260) return;
        ServerLevel level = (ServerLevel) owner.m_9236_();
        // Every 10 ticks the target set is rebuilt and rain applied; pursuit strikes below run
        // every tick.
        if (age % 10 == 0) {
            // Candidates come from a 96 x 56 x 96 box around the centre, nearest first, capped at
            // 128.
            List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                    new AABB(center, center).m_82377_(48.0, 28.0, 48.0),
                    entity -> eligible(owner, entity) && exposed(owner, entity)).stream()
                    .sorted(Comparator.comparingDouble(entity -> entity.m_20238_(center)))
                    .limit(128L).toList();
            Set<UUID> valid = new HashSet<>();
            for (LivingEntity entity : candidates) valid.add(entity.m_20148_());
            // Forget pursuits whose target is no longer a candidate.
            pursuits.keySet().retainAll(valid);
            ArrayList<LivingEntity> selected = new ArrayList<>();
            // Targets already pursued are kept first so an ongoing chase is not displaced; new
            // candidates then fill remaining places up to 24 in distance order.
            for (LivingEntity entity : candidates) if (pursuits.containsKey(entity.m_20148_())) selected.add(entity);
            for (LivingEntity entity : candidates) {
                if (selected.size() >= 24 || pursuits.containsKey(entity.m_20148_())) continue;
                pursuits.put(entity.m_20148_(), new BaisheTempestRules.Pursuit());
                selected.add(entity);
            }
            targets = selected;
            // Dome protection is recorded before the barrier call below, so the skip uses each
            // target's state from before this rain pass touched any barrier.
            Set<UUID> protectedBefore = new HashSet<>();
            for (LivingEntity target : targets) if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) protectedBefore.add(target.m_20148_());
            // Rain deals a third of damage until tick 1240 and the full amount after; damage 9
            // gives 3 per pass, then 9.
            float rain = age >= 1240 ? damage : damage / 3.0F;
            SectProtectionDomeHandler.onSpellAreaTouchedBarrier(level, center, 48.0, owner, rain);
            for (LivingEntity target : targets) {
                if (protectedBefore.contains(target.m_20148_())) continue;
                Vec3 p = target.m_20182_().m_82546_(center);
                Vec3 origin = new Vec3(target.m_20185_(), center.f_82480_ + 39.0, target.m_20189_());
                // Rain is applied from a point 39 blocks above the centre directly over the
                // target.
                boolean hurt = BaisheSpellCollision.hurt(owner, target, Spell.BAISHE_TEMPEST, origin, rain);
                if (hurt && !DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
                    // Only a target that was actually hurt and is not immune to forced movement
                    // gets pushed; the force is sampled at age in seconds and only its horizontal
                    // part, times 4, is applied.
                    double[] force = BaisheTempestRules.force(age / 20.0, p.f_82479_, p.f_82480_, p.f_82481_, true);
                    target.m_5997_(force[0] * 4.0, 0.0, force[2] * 4.0);
                    // Marks the entity so its changed velocity is sent to clients.
                    target.f_19864_ = true;
                }
            }
        }
        for (LivingEntity target : targets) {
            var pursuit = pursuits.get(target.m_20148_());
            if (pursuit == null) continue;
            if (!eligible(owner, target)) {
                pursuits.remove(target.m_20148_());
                continue;
            }
            boolean visible = true;
            if (!pursuit.step(age, visible, target.m_19879_())) continue;
            // The seed mixes entity id and strike count so successive bolts on one target differ;
            // id 5 on its first strike gives 485.
            int seed = Math.floorMod(target.m_19879_() * 97 + pursuit.strikes() * 7919, 2048);
            Vec3 end = target.m_146892_();
            // The bolt starts within 3.75 blocks horizontally of the target's eyes and 34.375 to
            // 38.75 blocks above the centre, since (550 + r*70)/16 with r in [0, 1).
            Vec3 start = new Vec3(end.f_82479_ + (random(seed + 1) - 0.5) * 7.5,
                    center.f_82480_ + (550.0 + random(seed + 2)
                            * 70.0) / 16.0,
                    end.f_82481_ + (random(seed + 3) - 0.5) * 7.5);
            strike(owner, start, end, age, seed, damage);
            if (!target.m_6084_()) pursuits.remove(target.m_20148_());
        }
        // Every 40 ticks one ambient bolt falls straight down from 37 blocks above the centre to a
        // point 8 below it, 8 to 42 blocks out at a seeded angle.
        if (age % 40 != 0) return;
        int seed = age % 2048;
        double angle = random(seed + 40) * Math.PI * 2.0;
        double radius = 8.0 + random(seed + 41) * 34.0;
        Vec3 end = center.m_82520_(Math.cos(angle) * radius, -8.0, Math.sin(angle) * radius);
        strike(owner, new Vec3(end.f_82479_, center.f_82480_ + 37.0, end.f_82481_), end, age, seed, damage);
    }

    /** Deterministic hash noise in [0, 1). */
    private static double random(int value) {
        // The fractional part of a scaled sine gives a repeatable value per input, so one seed
        // always reproduces the same bolt layout.
        double fraction = Math.sin(value * 127.1 + 104729.0) * 43758.5453;
        return fraction - Math.floor(fraction);
    }

    private void strike(LivingEntity owner, Vec3 from, Vec3 to, int age, int seed, float damage) {
        // A missing or unloaded contact records nothing.
        var contact = BaisheSpellCollision.trace(owner, from, to, 0.05, entity -> true);
        if (contact == null || contact.unloaded()) return;
        boolean block = contact.victim() == null;
        Vec3 normal = new Vec3(0.0, 1.0, 0.0);
        Vec3 point = contact.point();
        Vec3 floor = point;
        // For a plain block contact, a second clip reaching 0.1 past the contact finds the exact
        // surface and its face normal; otherwise the normal stays straight up.
        if (block && contact.barrier() == null) {
            var hit = ChunkResidency.residentClip((ServerLevel) owner.m_9236_(), from,
                    contact.point().m_82549_(to.m_82546_(from).m_82541_().m_82490_(0.1)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                point = hit.m_82450_();
                floor = point;
                normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
            }
        }
        // A barrier takes the full damage in place of any entity; a living victim takes lightning
        // damage from the bolt's start.
        if (contact.barrier() != null) SectProtectionDomeHandler.consumeSpellBarrierHit(
                (ServerLevel) owner.m_9236_(), contact.barrier(), damage, owner, owner);
        else if (contact.victim() != null) {
            DamageSource source = SpellDamageSourceHelper.markOrigin(
                    SpellDamageSourceHelper.lightningDirectSpell(owner), Spell.BAISHE_TEMPEST);
            BaisheSpellCollision.hurt(owner, contact.victim(), from, damage, source);
            // Looks up to 4 blocks beneath a struck victim for ground; with none, floor is null
            // and that slot's floor values are left untouched.
            var below = ChunkResidency.residentClip((ServerLevel) owner.m_9236_(), contact.point(),
                    contact.point().m_82520_(0.0, -4.0, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
            floor = below.m_6662_() == HitResult.Type.BLOCK ? below.m_82450_() : null;
        }
        int offset = (writeIndex++ % 24)
                * 15;
        details[offset] = age;
        details[offset + 1] = seed;
        put(offset + 2, point.m_82546_(center).m_82490_(16.0));
        put(offset + 5, from.m_82546_(center).m_82490_(16.0));
        put(offset + 8, normal);
        if (floor != null) put(offset + 11, floor.m_82546_(center).m_82490_(16.0));
        // Flags: 1 when no living victim was hit, plus 2 when a floor point was written, so a
        // ground hit stores 3 and a victim above open air stores 0.
        details[offset + 14] = (block ? 1 : 0) + (floor == null ? 0 : 2);
    }

    private void put(int offset, Vec3 value) {
        details[offset] = (float) value.f_82479_;
        details[offset + 1] = (float) value.f_82480_;
        details[offset + 2] = (float) value.f_82481_;
    }
}
