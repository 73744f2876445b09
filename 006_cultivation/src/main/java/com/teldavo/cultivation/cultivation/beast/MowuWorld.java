/*
 * Makes ordinary mobs turn on nearby mowu beasts, and spawns beasts around players in the MOJIE
 * dimension. Every 40 ticks each living beast records itself in THREATS for the mobs around it,
 * keeping whichever threat is closest. Each joining mob gets a priority-0 target goal that adopts
 * its THREATS entry and, unless it is CultivatorLike, a priority-0 chase goal that walks to its
 * beast target and strikes it. The target goal removes the entry when it stops, so a mob only
 * re-engages after a later scan records a threat again.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuWorld {
    /** Nearest mowu threat noticed by each ordinary mob. */
    private static final Map<Mob, LivingEntity> THREATS = new WeakHashMap<>();

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob) || mob instanceof MowuEntity || MowuTargets.ignored(mob)) return;
        mob.f_21346_.m_25352_(0, new Goal() {
            private LivingEntity target;
            { m_7021_(EnumSet.of(Flag.TARGET)); }
            // The map is read again on each start check, so a new entry written by nearby is
            // picked up the next time the goal is polled.
            public boolean m_8036_() { target = THREATS.get(mob); return valid(); }
            public boolean m_8045_() { return valid(); }
            // 2304 is 48 squared, so the goal ends once the threat is beyond 48 blocks, dies,
            // stops matching MowuRules, or the mob itself becomes a matching beast.
            private boolean valid() { return target != null && target.m_6084_() && MowuRules.applies(target) && !MowuRules.applies(mob) && mob.m_20280_(target) < 2304D; }
            public void m_8056_() { mob.m_6710_(target); }
            public void m_8037_() { mob.m_6710_(target); }
            // The mob's target is cleared only if it is still this threat, so a target chosen by
            // another goal is left alone.
            public void m_8041_() { if (mob.m_5448_() == target) mob.m_6710_(null); THREATS.remove(mob); target = null; }
        });
        if (!(mob instanceof CultivatorLike)) mob.f_21345_.m_25352_(0, new Goal() {
            private int cooldown;
            { m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
            public boolean m_8036_() { return mob.m_5448_() != null && MowuRules.applies(mob.m_5448_()) && mob.m_5448_().m_6084_() && !MowuRules.applies(mob); }
            public boolean m_8045_() { return m_8036_() && mob.m_20280_(mob.m_5448_()) < 2304D; }
            public void m_8037_() {
                LivingEntity target = mob.m_5448_();
                if (target == null) return;
                mob.m_21563_().m_24960_(target, 30F, 30F);
                // The cooldown counts down every tick, in reach or not, so a mob that arrives
                // after a long chase strikes at once.
                if (cooldown > 0) --cooldown;
                // In reach means the mob's box grown by 1.4 overlaps the target's box and
                // MowuArts.visible passes; hits then land at most every 20 ticks for the attack
                // attribute value, at least 2, or 2 when the mob lacks that attribute. Out of
                // reach, the mob repaths every 10 ticks at speed 1.1, but only while the target's
                // position passes the halo check at radius 3.
                if (mob.m_20191_().m_82400_(1.4D).m_82381_(target.m_20191_()) && MowuArts.visible(mob, target)) {
                    if (cooldown == 0) {
                        target.m_6469_(mob.m_269291_().m_269333_(mob), mob.m_21051_(Attributes.f_22281_) == null ? 2F : (float)Math.max(2D, mob.m_21133_(Attributes.f_22281_)));
                        cooldown = 20;
                    }
                } else if (mob.f_19797_ % 10 == 0 && mob.m_9236_() instanceof ServerLevel level && ChunkResidency.isHaloResident(level, target.m_20183_(), 3)) mob.m_21573_().m_5624_(target, 1.1D);
            }
            public void m_8041_() { mob.m_21573_().m_26573_(); }
        });
    }

    @SubscribeEvent
    public static void nearby(LivingEvent.LivingTickEvent event) {
        LivingEntity source = event.getEntity();
        // Runs only for living beasts in a ServerLevel, and only on every 40th tick of the beast's
        // own counter.
        if (!(source.m_9236_() instanceof ServerLevel level) || source.f_19797_ % 40 != 0 || !MowuRules.applies(source) || !source.m_6084_()) return;
        for (Mob mob : level.m_6443_(Mob.class, source.m_20191_().m_82400_(24D), candidate -> candidate.m_6084_() && !candidate.m_21525_() && !MowuRules.applies(candidate) && !MowuTargets.ignored(candidate))) {
            if (source instanceof MowuEntity mowu && MowuOrders.isProtected(mowu, mob)) continue;
            LivingEntity old = THREATS.get(mob);
            // The closer threat wins: a mob 10 blocks from its recorded beast and 6 from this one
            // switches to this one; missing or dead entries are always replaced.
            if (old == null || !old.m_6084_() || mob.m_20280_(source) < mob.m_20280_(old)) THREATS.put(mob, source);
        }
    }

    @SubscribeEvent
    public static void spawn(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46472_() != ModDimensions.MOJIE || level.m_46467_() % 100L != 0L || level.m_46791_() == Difficulty.PEACEFUL || !level.m_46469_().m_46207_(GameRules.f_46134_)) return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;
        // Rotates which players are served when more than four are present: with 6 players, time
        // 1200 gives offset 48 mod 6 = 0 (players 0 to 3) and time 1300 gives 52 mod 6 = 4
        // (players 4, 5, 0, 1).
        int offset = Math.floorMod(level.m_46467_() / 100L * 4L, players.size());
        for (int i = 0; i < Math.min(4, players.size()); ++i) {
            ServerPlayer player = players.get((offset + i) % players.size());
            // A player is skipped when 24 or more living beasts already stand inside their box
            // grown by 128.
            if (player.m_5833_() || level.m_6443_(MowuEntity.class, player.m_20191_().m_82400_(128D), LivingEntity::m_6084_).size() >= 24) continue;
            // Each random draw yields 0 to 96 before 48 is subtracted, so the column lies up to 48
            // blocks away on each horizontal axis.
            BlockPos column = player.m_20183_().m_7918_(level.f_46441_.m_188503_(97) - 48, 0, level.f_46441_.m_188503_(97) - 48);
            if (!ChunkResidency.isHaloResident(level, column, 2)) continue;
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Rejects spots within 24 blocks of the player (squared distance below 576), or where
            // the block below or the block at the spot fails its check.
            if (player.m_20238_(Vec3.m_82512_(pos)) < 24D * 24D || !level.m_8055_(pos.m_7495_()).m_280296_() || !level.m_8055_(pos).m_60795_()) continue;
            MowuEntity mowu = MowuArts.create(level, Vec3.m_82539_(pos), new MowuArts.DeathRealm(Realm.MORTAL, SubStage.EARLY, 0), null);
            // create can return null, and the level check on the new beast must also pass before
            // it is added.
            if (mowu != null && level.m_45786_(mowu)) level.m_7967_(mowu);
        }
    }
}
