/*
 * Runs the player version of fire rain as a per-tick channel owned by a cast in QingqiuDivineArts.
 * start fires wave 0 and creates the channel only if at least one barrage shot was admitted; the
 * constructor adds the owner to a progress bar. Each tick charges qi, fires a six-port volley
 * every 10 ticks, charges a cannon from CHARGE_START and releases it at DURATION. A false return
 * makes the caller finish, which calls close to remove the bar and discard a cannon that is still
 * charging.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.QingqiuBodySize;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Player channel for the 200-tick Qingqiu fire rain, ending in a charged cannon shot. */
public final class QingqiuRainChannel {
    public static final int DURATION = 200;
    public static final int CHARGE_START = 180;

    private final ServerPlayer owner;
    private final ServerBossEvent bar;
    private QingqiuFoxfireEntity cannon;
    /**
     * Leftover twentieths of the per-second cost carried between ticks, always 0–19.
     */
    private int fractionalQi;

    private QingqiuRainChannel(ServerPlayer owner) {
        this.owner = owner;
        this.bar = new ServerBossEvent(Component.m_237115_(
            "spell.teldavo_cultivation.qingqiu_fire_rain"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        this.bar.m_142711_(0.0f);
        this.bar.m_6543_(owner);
    }

    public static QingqiuRainChannel start(ServerPlayer owner) {
        // The opening volley doubles as the admission test: with no shot launched, no channel or
        // bar is created.
        if (volley(owner, 0) == 0) {
            return null;
        }
        return new QingqiuRainChannel(owner);
    }

    /** Returns {@code false} once the channel is interrupted, runs out of qi or releases the cannon. */
    public boolean tick(int age) {
        // Any failed prerequisite or blocking state ends the channel on this tick, before qi is
        // charged.
        CultivationData data = CultivationCapability.get(owner).orElse(null);
        if (data == null || !SpellPrerequisites.canCast(data, Spell.QINGQIU_FIRE_RAIN)
            || owner.m_5833_() || WaterPrisonHandler.isImprisoned(owner)
            || NascentSoulOutOfBodyHandler.blocksCombat(owner)) {
            return false;
        }
        long perSecond = TechniqueBonusHelper.quoteSpellQiCost(owner,
            Spell.QINGQIU_FIRE_RAIN, Spell.QINGQIU_FIRE_RAIN.qiCost()).finalCost();
        // Spreads the per-second cost over 20 ticks: at 50 per second, ticks alternate charging 2
        // and 3 with the remainder at 10 then 0, totaling 50 per 20 ticks.
        int remainder = fractionalQi + (int) (perSecond % 20L);
        long charge = perSecond / 20L + remainder / 20;
        // A negative quote or too little qi ends the channel without charging, and the remainder
        // is not advanced.
        if (perSecond < 0L || data.getCurrentQi() < charge) {
            return false;
        }
        fractionalQi = remainder % 20;
        data.setCurrentQi(data.getCurrentQi() - charge);
        // Client sync is limited to every fifth tick; close sends a final sync.
        if (age % 5 == 0) {
            CapabilityEvents.syncToClient(owner);
        }
        bar.m_142711_(Math.min(1.0f, age / (float) DURATION));
        // Waves 1 to 19 fire on every tenth tick; wave 0 fired in start.
        if (age < DURATION && age % 10 == 0) {
            volley(owner, age / 10);
        }
        // A cannon that cannot be created ends the channel at once.
        if (age == CHARGE_START) {
            cannon = QingqiuFoxfireEntity.chargeCannon(owner.m_284548_(), owner, mouth(owner),
                BeastArtRules.damage(owner, Spell.QINGQIU_FIRE_RAIN));
            if (cannon == null) {
                return false;
            }
        }
        if (age >= CHARGE_START) {
            if (cannon == null || cannon.m_213877_()) {
                return false;
            }
            // Charge fraction grows from 0 at age 180 to 1 at age 200.
            cannon.updateCharge(mouth(owner), owner.m_20154_(), (age - CHARGE_START) / 20.0f);
        }
        // The cannon is set at age 180 and checked every tick since, so it is non-null here;
        // clearing it stops close from discarding the released shot.
        if (age >= DURATION) {
            cannon.releaseCannon(owner.m_20154_());
            cannon = null;
            return false;
        }
        return true;
    }

    public void close() {
        bar.m_7706_();
        // Only a cannon that is still charging is discarded; a released one keeps flying.
        if (cannon != null && cannon.isCharging()) {
            cannon.m_146870_();
        }
        CapabilityEvents.syncToClient(owner);
    }

    /** Launch port for one of six slots on an arc above and beside the caster. */
    public static Vec3 port(LivingEntity owner, int slot) {
        Vec3 forward = BeastCastGeometry.flatLook(owner);
        Vec3 right = new Vec3(-forward.f_82481_, 0.0d, forward.f_82479_);
        double angle = Math.toRadians(25 + slot * 26);
        double side = Math.max(3.5d, owner.m_20205_() * 1.65d);
        return owner.m_146892_()
            .m_82549_(forward.m_82490_(0.5d))
            .m_82549_(right.m_82490_(Math.cos(angle) * side))
            .m_82520_(0.0d, 1.2d + Math.sin(angle) * side * 0.55d, 0.0d);
    }

    /** Cannon anchor: in fox beast form at 70% of body height and 1.12 widths ahead,
        otherwise just below eye height and 0.65 ahead. */
    public static Vec3 mouth(LivingEntity owner) {
        boolean beastCaster = QingqiuFoxRules.isFox(owner) && BeastCastGeometry.inBeastForm(owner);
        Vec3 forward = BeastCastGeometry.flatLook(owner);
        double rise = beastCaster
            ? QingqiuBodySize.height(QingqiuFoxRules.tails(owner)) * 0.7d
            : owner.m_20192_() - 0.12d;
        double reach = beastCaster ? owner.m_20205_() * 1.12d : 0.65d;
        return owner.m_20182_().m_82520_(0.0d, rise, 0.0d).m_82549_(forward.m_82490_(reach));
    }

    public static boolean clearOrigin(ServerPlayer owner, Vec3 origin) {
        ServerLevel level = owner.m_284548_();
        // The resident-area radius is the eye-to-origin distance plus one, covering the whole
        // check path.
        double sample = owner.m_146892_().m_82554_(origin) + 1.0d;
        // The origin must also pass the level's boundary test, lie within the height limits, be
        // reachable from the eyes by an unblocked block raycast, and have no spell barrier
        // between.
        return ChunkResidency.areaColumnsResident(level, owner.m_20182_(), sample)
            && level.m_6857_().m_61937_(BlockPos.m_274446_(origin))
            && origin.f_82480_ >= level.m_141937_()
            && origin.f_82480_ < level.m_151558_()
            && level.m_45547_(new ClipContext(owner.m_146892_(), origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).m_6662_()
                == HitResult.Type.MISS
            && SectProtectionDomeHandler.findSpellBarrier(level, owner,
                owner.m_146892_(), origin) == null;
    }

    /**
     * Ports that fail clearOrigin are skipped. Returns how many shots launched.
     */
    private static int volley(ServerPlayer owner, int wave) {
        int admitted = 0;
        Vec3 forward = owner.m_20154_().m_82541_();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0d, forward.f_82479_).m_82541_();
        for (int i = 0; i < 6; i++) {
            Vec3 origin = port(owner, i);
            if (!clearOrigin(owner, origin)) {
                continue;
            }
            // Slots fan sideways from -0.175 to +0.175; the upward bias cycles 0.08, 0.105, 0.13
            // over waves; the result is scaled to speed 1.05.
            Vec3 velocity = forward.m_82549_(right.m_82490_((i - 2.5d) * 0.07d))
                .m_82520_(0.0d, 0.08d + (wave % 3) * 0.025d, 0.0d)
                .m_82541_().m_82490_(1.05d);
            if (QingqiuFoxfireEntity.launchBarrage(owner.m_284548_(), owner,
                origin, velocity, BeastArtRules.damage(owner, Spell.QINGQIU_FIRE_RAIN)) != null) {
                admitted++;
            }
        }
        return admitted;
    }
}
