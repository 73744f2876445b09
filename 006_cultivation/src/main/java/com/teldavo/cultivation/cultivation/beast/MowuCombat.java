/*
 * Holds the stage- and animation-track-specific attack rules for Mowu bodies: which tracks are
 * ranged, how far they reach, and which fire acid. tick takes the current animation age and either
 * launches acid projectiles at fixed ages or pulls targets during suction and gravity clips.
 * strike resolves the finishing blow in one of three ways: an area hit, a single strike through
 * MowuArts, or nothing when an acid projectile owns it. deathBurst releases a dust cloud that
 * hurts targets close by. Area targets are filtered through MowuPlayerArts.hits and
 * MowuArts.visible.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.MowuAcidEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.hantian.HantianLastStand;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Per-stage/pattern mechanics. */
public final class MowuCombat {
    /** Ranged attack track for a stage; -1 when the stage has none. */
    public static int rangedTrack(int stage) {
        // Stages 2 and 3 share track 5, stage 5 uses track 7, and stage 6 uses track 4.
        return switch (stage) {
            case 2 -> 5; case 3 -> 5; case 5 -> 7; case 6 -> 4; default -> -1;
        };
    }

    public static double range(int stage) {
        // Ranged stages have fixed distances; any other stage uses its REACH entry, so it must be
        // a valid index there.
        return switch (stage) { case 2 -> 8; case 3 -> 18; case 5 -> 32; case 6 -> 48; default -> MowuSpecies.REACH[stage]; };
    }

    public static boolean acid(int stage, int track) {
        // Stage 2's ranged track 5 is not listed here, so it does not count as acid.
        return stage == 3 && track == 5 || stage == 5 && track == 7 || stage == 6 && track == 4;
    }

    public static void tick(MowuEntity mob, int age, int track, Vec3 aim) {
        // Uses the mob's current stage.
        tick(mob, mob.stage(), age, track, aim);
    }

    /** Shared by mobs and players. */
    public static void tick(LivingEntity body, int stage, int age, int track, Vec3 aim) {
        // Stage 3's track fires seven single shots between ages 21 and 32.
        if (stage == 3 && track == 5 && (age == 21 || age == 23 || age == 25 || age == 26
                || age == 28 || age == 30 || age == 32)) {
            MowuAcidEntity.launch(body, aim, 1);
        }
        if (stage == 5 && track == 7 && age == 28) {
            // Stage 5 makes one launch at age 28, passing 15 where the other stages pass 1.
            MowuAcidEntity.launch(body, aim, 15);
        }
        if (stage == 6 && track == 4 && age == 43) {
            MowuAcidEntity.launch(body, aim, 1);
        }
        String clip = MowuSpecies.clip(stage, track);
        // Suction and gravity clips pull at ages 16 to 52 in steps of 4, ten pulls in all.
        if ((clip.equals("suction") || clip.equals("gravity")) && age > 15 && age < 55 && age % 4 == 0) {
            // The search radius is REACH plus 4, capped at 16. The cast requires this to run on
            // the server.
            for (LivingEntity target : ((ServerLevel) body.m_9236_()).m_6443_(LivingEntity.class,
                    body.m_20191_().m_82400_(Math.min(16.0F, MowuSpecies.REACH[stage] + 4.0F)),
                    candidate -> MowuPlayerArts.hits(body, candidate))) {
                if (!MowuArts.visible(body, target) || HantianLastStand.active(target)) {
                    continue;
                }
                Vec3 pull = body.m_20182_().m_82546_(target.m_20182_());
                // Pulls only targets more than 2 blocks away (squared distance above 4) and adds
                // 0.12 of velocity toward the body each time.
                if (pull.m_82556_() > 4) {
                    target.m_20256_(target.m_20184_()
                            .m_82549_(pull.m_82541_().m_82490_(0.12)));
                    // Flags the velocity change so it is sent to the target's client.
                    target.f_19864_ = true;
                }
            }
        }
    }

    /** Area finishers; acid tracks are handled by their projectile. */
    public static void strike(MowuEntity mob) {
        int stage = mob.stage(), track = mob.animationTrackNetworkId();
        if (acid(stage, track)) {
            return; // The projectile owns this strike.
        }
        String clip = MowuSpecies.clip(stage, track);
        // These clips hit every filtered target around the mob; any other clip is a single strike.
        boolean area = clip.equals("slam") || clip.equals("quake") || clip.equals("stomp")
                || clip.equals("sweep") || clip.equals("shriek") || clip.equals("crush")
                || clip.equals("gravity") || clip.equals("spine_wave");
        if (!area) {
            MowuArts.strike(mob);
            return;
        }
        // Shriek reaches 8 blocks; the other area clips reach REACH plus 2, capped at 24.
        double reach = Math.min(24.0F, clip.equals("shriek") ? 8.0F : MowuSpecies.REACH[stage] + 2.0F);
        for (LivingEntity target : ((ServerLevel) mob.m_9236_()).m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(reach), candidate -> MowuPlayerArts.hits(mob, candidate))) {
            if (!MowuArts.visible(mob, target)) {
                continue;
            }
            // Knockback and the shriek effect apply only when the hit lands.
            if (target.m_6469_(BeastStrikeKinds.mobStrike(mob, false),
                    BeastPlayerAttackRules.attackDamage(mob, 1.0f))) {
                // Strength 0.5, with the direction taken from target to mob, pushes the target
                // away from the mob.
                target.m_147240_(0.5, mob.m_20185_() - target.m_20185_(), mob.m_20189_() - target.m_20189_());
                if (clip.equals("shriek")) {
                    // Shriek also adds a 40-tick, level-0 effect.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                }
            }
        }
    }

    public static void deathBurst(MowuEntity mob) {
        // Does nothing on the client.
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(new DustParticleOptions(new Vector3f(0.55f, 0.6f, 0.31f), 1.3f),
                mob.m_20185_(), mob.m_20186_() + 0.4, mob.m_20189_(), 48, 1.2, 0.5, 1.2, 0.15);
        // Hits filtered, visible targets within 3 blocks for 8 damage, and each hit that lands
        // also applies a 100-tick effect.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                mob.m_20191_().m_82400_(3.0), candidate -> MowuPlayerArts.hits(mob, candidate))) {
            if (MowuArts.visible(mob, target) && target.m_6469_(level.m_269111_()
                    .m_269333_(mob), 8.0f)) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            }
        }
    }
}
