/*
 * Runs one jiangshi's per-tick behaviour as a chain of early-return gates. The gates are, in
 * order: a coffin-storage hold, the seal flag, home and busy checks, restraint, and companion or
 * jiangshi orders. Low stages then flee from hazards, bell holders or scaring creatures, using
 * fear's animation tracks. After that comes target choice and pursuit by flight, pathing or leaps,
 * then guard, grapple, claw and hop. Leap and claw cooldowns are game-time stamps in the entity's
 * persistent data, so one call both reads and re-arms them.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.item.DaoistBellItem;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class JiangshiBrain {
    /**
     * Two-step fear animation. Any track other than 40 or 41 starts 40. Once 40 has played for
     * JiangshiSpecies.duration at this stage, it switches to 41, which then stays because neither
     * branch leaves it. tick later swaps 40 or 41 for 42 once no flee branch returns.
     */
    private static void fear(JiangshiEntity jiangshi) {
        int track = jiangshi.animationTrackNetworkId();
        if (track != 40 && track != 41) {
            jiangshi.setTrack(40);
        } else if (track == 40
                && jiangshi.m_9236_().m_46467_() - jiangshi.animationStartGameTime() >= JiangshiSpecies.duration(jiangshi.stage(), 40)) {
            jiangshi.setTrack(41);
        }
    }

    public static void tick(JiangshiEntity jiangshi) {
        // Work happens only on even f_19797_ values; the later f_19797_ % 10 checks still fire,
        // since every multiple of 10 passes this gate.
        if (jiangshi.f_19797_ % 2 != 0) return;
        // A coffin store ritual freezes the jiangshi while its owner is found and still carries
        // JiangshiCoffinRitual173. Otherwise both hold tags are dropped and synced, and the tick
        // continues normally.
        if (jiangshi.getPersistentData().m_128403_("JiangshiStoreOwner173")) {
            Player owner = ((ServerLevel) jiangshi.m_9236_()).m_46003_(jiangshi.getPersistentData()
                    .m_128342_("JiangshiStoreOwner173"));
            if (owner == null || !owner.getPersistentData().m_128441_("JiangshiCoffinRitual173")) {
                jiangshi.getPersistentData().m_128473_("JiangshiStoreOwner173");
                jiangshi.getPersistentData().m_128473_("JiangshiStoreHidden173");
                JiangshiSync.send(jiangshi);
            } else {
                // Navigation and target are cleared every tick of the hold so nothing here fights
                // the ritual's own positioning in storeTick.
                jiangshi.m_21573_().m_26573_();
                jiangshi.m_6710_(null);
                return;
            }
        }
        boolean trial = MaidHeartTrial.hasSession(jiangshi.cultivationPanel());
        // Captured before any branch so the companion branch can put it back unchanged and the
        // flight code can tell take-off from landing.
        boolean previousFlight = jiangshi.m_20068_();
        JiangshiWorld.breakSoftExit(jiangshi);
        if (jiangshi.getPersistentData().m_128471_("JiangshiSealed173")) {
            JiangshiArts.stop(jiangshi, false);
            return;
        }
        // During a MaidHeartTrial session the home and orders steps are skipped, so the jiangshi
        // keeps fighting.
        if (!trial && JiangshiWorld.home(jiangshi)) return;
        if (JiangshiArts.busy(jiangshi)) return;
        if (BeastSpellCaster.isRestrained(jiangshi)) return;
        if (CompanionOrders.owns(jiangshi)) {
            jiangshi.m_20242_(previousFlight);
            return;
        }
        // Orders only end the tick when there is no target; with a target the combat code below
        // still runs.
        if (!trial && JiangshiOrders.tick(jiangshi) && jiangshi.m_5448_() == null) return;
        // Read again after the orders step, so a seal set by that time still stops the rest of
        // this tick.
        if (jiangshi.getPersistentData().m_128471_("JiangshiSealed173")) return;
        // Stage 1 with no valid threat scans a 7x3x7 block box around itself (offsets -3..3,
        // -1..1, -3..3). It skips positions that fail m_46805_ and stops at the first matching tag
        // or fluid.
        if (jiangshi.stage() == 1 && !jiangshi.isValidThreat(jiangshi.m_5448_())) {
            Vec3 hazard = null;
            // Look for a nearby hazard block or fluid.
            for (BlockPos block : BlockPos.m_121940_(jiangshi.m_20183_().m_7918_(-3, -1, -3),
                    jiangshi.m_20183_().m_7918_(3, 1, 3))) {
                if (!jiangshi.m_9236_().m_46805_(block)) continue;
                BlockState state = jiangshi.m_9236_().m_8055_(block);
                if (state.m_204336_(BlockTags.f_13076_)
                        || state.m_60819_().m_205070_(FluidTags.f_13131_)
                        || state.m_60819_().m_205070_(FluidTags.f_13132_)) {
                    hazard = Vec3.m_82512_(block);
                    break;
                }
            }
            // A player within the box inflated by 5 who holds a Daoist bell and is not the owner
            // overrides any hazard found above.
            Player bell = jiangshi.m_9236_().m_6443_(Player.class, jiangshi.m_20191_().m_82400_(5.0),
                    holder -> DaoistBellItem.holding(holder)
                    && !holder.m_20148_().equals(JiangshiOrders.owner(jiangshi))).stream().findFirst().orElse(null);
            if (bell != null) hazard = bell.m_20182_();
            if (hazard != null) {
                jiangshi.m_6710_(null);
                // The flee point lies 5 units from the jiangshi, straight away from the hazard,
                // with y zeroed before normalising. For example, a hazard 3 east and 4 south gives
                // an away direction of (-0.6, 0, -0.8), so the jiangshi heads 3 west and 4 north.
                JiangshiOrders.move(jiangshi, jiangshi.m_20182_().m_82549_(
                        jiangshi.m_20182_().m_82546_(hazard).m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(5.0)));
                fear(jiangshi);
                return;
            }
        }
        // Stages 0 and 1, when not under orders, flee chickens and wolves, and at stage 0 also
        // players. Unlike the hazard branch, this flee vector keeps its vertical part.
        if (jiangshi.stage() <= 1 && !jiangshi.isValidThreat(jiangshi.m_5448_())
                && !JiangshiOrders.controlled(jiangshi)) {
            LivingEntity scare = jiangshi.m_9236_().m_6443_(LivingEntity.class, jiangshi.m_20191_().m_82400_(5.0),
                    candidate -> candidate instanceof Chicken || candidate instanceof Wolf
                    || jiangshi.stage() == 0 && candidate instanceof Player).stream()
                    .findFirst().orElse(null);
            if (scare != null) {
                jiangshi.m_6710_(null);
                JiangshiOrders.move(jiangshi, jiangshi.m_20182_().m_82549_(
                        jiangshi.m_20182_().m_82546_(scare.m_20182_()).m_82541_().m_82490_(5.0)));
                fear(jiangshi);
                return;
            }
        }
        // Reached only when no flee branch returned, so leftover fear tracks resolve to 42.
        if (jiangshi.animationTrackNetworkId() == 40
                || jiangshi.animationTrackNetworkId() == 41) {
            jiangshi.setTrack(42);
        }
        // On every 10th tick with no target, the nearest valid threat within the box inflated by
        // 32 (ranked by m_20280_) is taken. This happens when the jiangshi is not under orders or
        // its order has Mode 5.
        if (jiangshi.f_19797_ % 10 == 0 && jiangshi.m_5448_() == null
                && (!JiangshiOrders.controlled(jiangshi) || JiangshiOrders.order(jiangshi).m_128451_("Mode") == 5)) {
            jiangshi.m_9236_().m_6443_(LivingEntity.class, jiangshi.m_20191_().m_82400_(32.0), jiangshi::isValidThreat)
                    .stream().min(Comparator.comparingDouble(jiangshi::m_20280_)).ifPresent(jiangshi::m_6710_);
        }
        LivingEntity target = jiangshi.m_5448_();
        if (target == null || !jiangshi.isValidThreat(target)) {
            jiangshi.m_6710_(null);
            jiangshi.m_20242_(false);
            return;
        }
        jiangshi.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double d = jiangshi.m_20280_(target);
        // Flight needs stage 4 or more. It starts when the target is over 1.5 above. Once flying,
        // it continues while m_20096_ is false and the target is above 1.0 below the jiangshi.
        // This gap stops flight toggling every tick. Track 20 marks take-off and 21 landing.
        boolean fly = jiangshi.stage() >= 4
                && (target.m_20186_() > jiangshi.m_20186_() + 1.5
                        || previousFlight && !jiangshi.m_20096_() && target.m_20186_() > jiangshi.m_20186_() - 1.0);
        jiangshi.m_20242_(fly);
        if (fly && !previousFlight) jiangshi.setTrack(20);
        else if (!fly && previousFlight) jiangshi.setTrack(21);
        if (fly && jiangshi.m_142582_(target)) {
            jiangshi.m_21573_().m_26573_();
            Vec3 delta = target.m_20182_().m_82546_(jiangshi.m_20182_());
            // Speed is 1.35 times the attribute, clamped to 0.45..0.85. An attribute of 0.25 gives
            // 0.3375, which is raised to 0.45.
            double speed = Math.min(0.85, Math.max(0.45, jiangshi.m_21133_(Attributes.f_22279_) * 1.35));
            double standOff = (jiangshi.m_20205_() + target.m_20205_()) * 0.5 + 0.25;
            // Near the target (d at most 4) the speed is min(0.08, 0.35 × (distance − standOff)).
            // Two widths of 0.6 give a standOff of 0.85. A distance of 1.0 then yields 0.0525, and
            // any distance above about 1.08 is capped at 0.08.
            double arrival = Math.max(0.0, delta.m_82553_() - standOff) * 0.35;
            jiangshi.m_20256_(delta.m_82541_().m_82490_(d > 4.0 ? speed : Math.min(0.08, arrival)));
        } else if (d > 4 && jiangshi.f_19797_ % 10 == 0
                && ChunkResidency.isHaloResident((ServerLevel) jiangshi.m_9236_(),
                target.m_20183_(), 2)) {
            // Ground pathing is refreshed only on every 10th tick, and only while ChunkResidency
            // reports the target's position as halo-resident at radius 2.
            jiangshi.m_21573_().m_5624_(target, 1.25);
        }
        long now = jiangshi.m_9236_().m_46467_();
        boolean visible = jiangshi.m_142582_(target);
        // Below stage 4, while airborne before the landing stamp set by a leap, the jiangshi
        // steers horizontally toward where the target will be after four steps of its current
        // motion. Pace is 0.22 per unit, capped at 0.85: an intercept of length 2 gives 0.44, and
        // length 5 gives 0.85. Vertical motion is kept.
        if (jiangshi.stage() < 4 && !jiangshi.m_20096_() && visible
                && jiangshi.getPersistentData().m_128454_("JiangshiLeapLanding343") > now) {
            Vec3 intercept = target.m_20182_().m_82549_(target.m_20184_().m_82490_(4.0))
                    .m_82546_(jiangshi.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            double pace = Math.min(0.85, intercept.m_82553_() * 0.22);
            Vec3 horizontal = intercept.m_82541_().m_82490_(pace);
            jiangshi.m_20334_(horizontal.f_82479_, jiangshi.m_20184_().f_82480_, horizontal.f_82481_);
        }
        // Stage 6 and up starts the guard art when below three quarters of m_21233_ and d is under
        // 100.
        if (jiangshi.stage() >= 6
                && jiangshi.m_21223_() < jiangshi.m_21233_() * 0.75F && d < 100.0) {
            JiangshiArts.begin(jiangshi, Spell.JIANGSHI_GUARD);
        }
        // A non-mortal jiangshi below stage 4 leaps when d is in 6.25..225 and the height gap is
        // under 11. Lift is min(1.5, 0.55 + 0.14 × max(0, dy + 4 × upward target speed)), so dy 3
        // with a still target gives 0.97. Horizontal speed is flat distance / 10, capped at 0.85.
        // The leap re-arms after 40 ticks and opens an 80-tick steering window.
        if (jiangshi.getRealm() != Realm.MORTAL && jiangshi.stage() < 4 && jiangshi.m_20096_()
                && visible && d > 6.25 && d < 225.0 && Math.abs(target.m_20186_() - jiangshi.m_20186_()) < 11.0
                && jiangshi.getPersistentData().m_128454_("JiangshiLeapReady343") <= now) {
            Vec3 delta = target.m_20182_().m_82546_(jiangshi.m_20182_());
            Vec3 flat = delta.m_82542_(1.0, 0.0, 1.0);
            double lift = Math.min(1.5, 0.55 + Math.max(0.0,
                    delta.f_82480_ + Math.max(0.0, target.m_20184_().f_82480_) * 4.0) * 0.14);
            jiangshi.m_20256_(flat.m_82541_().m_82490_(Math.min(0.85, flat.m_82553_() / 10.0))
                    .m_82520_(0.0, lift, 0.0));
            jiangshi.getPersistentData().m_128356_("JiangshiLeapReady343", now + 40L);
            jiangshi.getPersistentData().m_128356_("JiangshiLeapLanding343", now + 80L);
            if (jiangshi.stage() > 0) {
                jiangshi.setTrack(jiangshi.stage() == 1 ? 3 : 6);
            }
        }
        // At close range a successful grapple takes priority and ends the tick, so no claw is
        // tried the same tick.
        if (d <= 6.25 && visible && JiangshiGrapple.start(jiangshi, target)) return;
        // Claw cooldown is 30 ticks at stage 0 or 1 and 20 at higher stages.
        if (d <= 6.25 && visible
                && jiangshi.getPersistentData().m_128454_("JiangshiClawReady343") <= now) {
            jiangshi.setTrack(jiangshi.stage() == 0 ? 4 : 3);
            jiangshi.m_7327_(target);
            jiangshi.getPersistentData().m_128356_("JiangshiClawReady343", now
                    + (jiangshi.stage() <= 1 ? 30 : 20));
        }
        // When f_19862_ is set while grounded at stage 2 or more and not busy, it hops up by 0.65
        // at stage 3 and above, or 0.4 at stage 2.
        if (jiangshi.f_19862_ && jiangshi.stage() >= 2 && jiangshi.m_20096_()
                && !JiangshiArts.busy(jiangshi)) {
            jiangshi.m_20256_(jiangshi.m_20184_().m_82520_(0.0,
                    jiangshi.stage() >= 3 ? 0.65 : 0.4, 0.0));
            jiangshi.setTrack(jiangshi.stage() == 3 ? 38 : 6);
        }
    }

}
