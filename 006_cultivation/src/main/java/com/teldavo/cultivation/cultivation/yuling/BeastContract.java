/*
 * Runs the channel that binds a wild demon beast to a player through a pact. begin aims along the
 * look ray, checks blocker, snapshots the caster's max qi and stores a Channel in CHANNELS keyed
 * by the caster's UUID. tick must then be called each server tick: it charges qi once per second
 * and draws particle threads until DURATION, when a favor-based roll and BeastPacts.claim decide
 * the outcome. cancel removes the channel and clears the charging state, and the event handlers
 * call it on server stop, logout, dimension change or when the charging spell changes. The other
 * handlers stop pact allies from targeting or hurting each other and drop the pact record when a
 * pet dies.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.JiangshiRecall;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastContract {

    /**
     * Channel length in charging ticks: 200 ticks split into ten 20-tick payments, which matches
     * payment's ten seconds.
     */
    public static final int DURATION = 200;

    /**
     * Length of the look ray used by aim, in blocks.
     */
    private static final double REACH = 16;

    /**
     * Colours of the two strands drawn by thread: strand 0 uses JADE and strand 1 uses GOLD.
     */
    private static final DustParticleOptions JADE =
            new DustParticleOptions(new Vector3f(0.2F, 1F, 0.82F), 0.8F);

    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1F, 0.8F, 0.24F), 0.8F);

    private BeastContract() {
    }

    /**
     * Grants the contract spell once the pact technique is learned, then lets YulingArts refresh
     * its own grants; this method adds the spell but does not remove it.
     */
    public static void refresh(CultivationData data) {
        if (BeastPacts.learned(data)) {
            data.learnSpell(Spell.BEAST_CONTRACT);
        }
        YulingArts.refresh(data);
    }

    /**
     * Returns the message-key suffix for the first reason the contract cannot proceed, or null
     * when it can. tick re-runs it every tick, so any condition that turns false mid-channel
     * interrupts it. The order decides which message the player sees: an unlearned caster hears
     * "learning" even with no target.
     */
    public static String blocker(ServerPlayer caster, CultivationData data, LivingEntity beast) {
        if (!BeastPacts.learned(data) || data.isSoulState()
                || BeastPacts.capacity(data.getRealm()) == 0) {
            return "learning";
        }
        // A null beast arises when aim finds nothing.
        if (beast == null || !beast.m_6084_() || !BeastPacts.beast(beast)) {
            return "target";
        }
        if (BeastCare.betrayed(beast)) return "betrayed";
        if (BeastCare.sleeping(beast)) return "sleeping";
        // A beast counts as owned both when any ownership mechanism claims it and when the saved
        // pact map still records it.
        if (BeastPacts.existingOwner(beast) != null
                || BeastPacts.get(caster.m_284548_()).recordedOwner(beast.m_20148_()) != null) {
            return "owned";
        }
        // The cast holds because BeastPacts.beast, checked above, requires CultivatorLike.
        if (!BeastPacts.realmAllowed(data, (CultivatorLike) beast)) return "realm";
        int favor = BeastPacts.favor(beast, caster);
        // Below 10 favor, chance() would give 0, so such attempts are refused up front.
        if (favor < 10) return "favor";
        // A Golden Core caster holds at most 2 pets, so a third attempt reports "capacity".
        if (BeastPacts.get(caster.m_284548_()).count(caster.m_20148_())
                >= BeastPacts.capacity(data.getRealm())) {
            return "capacity";
        }
        return null;
    }

    // Picks the nearest eligible beast along the look ray, stopping at the first solid block.
    public static LivingEntity aim(ServerPlayer caster) {
        Vec3 from = caster.m_146892_();
        // The ray runs from the caster's start point REACH blocks along the look direction.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(REACH));
        BlockHitResult block = ChunkResidency.residentClip(caster.m_284548_(), from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster);
        // A null clip result means no target can be chosen.
        if (block == null) {
            return null;
        }
        // A beast is chosen only if it is closer than the point where the ray hits a block, so
        // beasts behind walls are skipped.
        double best = block.m_82450_().m_82557_(from);
        LivingEntity selected = null;
        for (LivingEntity candidate : caster.m_9236_().m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(1), entity -> entity != caster
                        && entity.m_6084_() && BeastPacts.beast(entity))) {
            // Each candidate box is grown by 0.15 so grazing rays still count. A start point
            // inside the box gives distance 0, and a ray that misses gives MAX_VALUE, which can
            // never win.
            Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.15).m_82371_(from, to);
            double distance = candidate.m_20191_().m_82390_(from) ? 0
                    : hit.map(value -> value.m_82557_(from)).orElse(Double.MAX_VALUE);
            // The strict comparison keeps the earlier candidate on ties.
            if (distance < best) {
                best = distance;
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Starts the channel and reports whether it began; on failure it sends one message and leaves
     * all state untouched.
     */
    public static boolean begin(ServerPlayer caster, CultivationData data) {
        LivingEntity beast = aim(caster);
        String blocker = blocker(caster, data, beast);
        if (blocker != null) {
            tell(caster, blocker);
            return false;
        }
        // The whole max qi is snapshotted as the price, but only the first second's share must be
        // on hand to start; for 25 max qi that is 3.
        long total = data.getMaxQi();
        if (total <= 0 || data.getCurrentQi() < payment(total, 1)) {
            tell(caster, "qi");
            return false;
        }
        // The channel keeps the level, the beast UUID, the price and the start game time, so tick
        // can find the beast again and enforce the time limit.
        CHANNELS.put(caster.m_20148_(), new Channel(caster.m_284548_(), beast.m_20148_(), total,
                caster.m_9236_().m_46467_()));
        // Clearing before setting the spell id drops any other charge in progress.
        data.clearCharging();
        data.setChargingSpellId(Spell.BEAST_CONTRACT.id());
        CapabilityEvents.syncToClient(caster);
        return true;
    }

    // Splits the total qi over ten one-second payments; the remainder goes to the earliest seconds.
    public static long payment(long total, int second) {
        // Worked example: total 25 gives 25/10 = 2, plus 1 for seconds 1 to 5 because 25 % 10 = 5.
        // That is 3,3,3,3,3,2,2,2,2,2, summing to 25. Total 7 charges 1 in seconds 1 to 7 and 0
        // afterwards.
        if (second < 1 || second > 10 || total <= 0) return 0;
        return total / 10 + (second <= total % 10 ? 1 : 0);
    }

    /**
     * Advances one charging tick and must run once per server tick while the channel is active;
     * the charging-tick counter in data is the clock.
     */
    public static void tick(ServerPlayer caster, CultivationData data) {
        Channel channel = CHANNELS.get(caster.m_20148_());
        // The beast is looked up only in the level the channel started in; a changed level yields
        // null, which cancels.
        LivingEntity beast = channel != null && channel.level == caster.m_284548_()
                && channel.level.m_8791_(channel.beast) instanceof LivingEntity entity
                ? entity : null;
        // Any broken condition cancels with the mist effect: the caster dead, the beast gone or no
        // longer the aimed target, the two menu fields differing, another spell selected, more
        // than 240 game ticks since begin (40 ticks of slack over DURATION), or a blocker
        // appearing.
        if (channel == null || !caster.m_6084_() || beast == null || aim(caster) != beast
                || caster.f_36096_ != caster.f_36095_
                || UnifiedSpellLoadout.selected(data).ordinary() != Spell.BEAST_CONTRACT
                || caster.m_9236_().m_46467_() - channel.started > 240
                || blocker(caster, data, beast) != null) {
            cancel(caster, data, true);
            return;
        }
        // tick is the value after this tick's increment, so payments fall on ticks 20, 40 … 200
        // and tick / 20 gives seconds 1 to 10.
        int tick = data.getChargingTicks() + 1;
        if (tick % 20 == 0) {
            long cost = payment(channel.qi, tick / 20);
            // Running short of qi on a payment tick cancels the channel with the mist effect.
            if (data.getCurrentQi() < cost) {
                tell(caster, "qi");
                cancel(caster, data, true);
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - cost);
            data.addChargedQi(cost);
        }
        data.incrementChargingTicks();
        // Threads are drawn every fourth tick.
        if (tick % 4 == 0) thread(caster.m_284548_(), caster, beast, tick);
        if (tick >= DURATION) {
            // At DURATION the roll compares 0..99 with chance(favor), so favor 40 succeeds 40% of
            // the time; claim can still refuse if its own checks fail.
            boolean success = caster.m_217043_().m_188503_(100) < BeastPacts.chance(BeastPacts.favor(beast, caster))
                    && BeastPacts.get(caster.m_284548_()).claim(caster, beast, data.getRealm());
            finishFx(caster.m_284548_(), caster, beast, success);
            tell(caster, success ? "success" : "failed");
            // No mist on this cancel, since finishFx has already shown the result.
            cancel(caster, data, false);
        } else if (tick % 4 == 0) {
            CapabilityEvents.syncToClient(caster);
        }
    }

    /**
     * Ends any channel for the caster. mist adds failure particles and the "interrupted" message
     * only when a channel actually existed. The charging state is cleared only if it still belongs
     * to this spell, so another spell's charge survives.
     */
    public static void cancel(ServerPlayer caster, CultivationData data, boolean mist) {
        Channel channel = CHANNELS.remove(caster.m_20148_());
        if (channel != null && mist) {
            Entity beast = channel.level.m_8791_(channel.beast);
            finishFx(caster.m_284548_(), caster,
                    beast instanceof LivingEntity entity ? entity : null, false);
            tell(caster, "interrupted");
        }
        if (Spell.BEAST_CONTRACT.id().equals(data.getChargingSpellId())) data.clearCharging();
        CapabilityEvents.syncToClient(caster);
    }

    /**
     * Point at 65% of the entity's height, capped at 2 blocks: a 1.8-high entity gives 1.17 and a
     * 4-high one gives 2.
     */
    private static Vec3 anchor(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0, Math.min(2.0, entity.m_20206_() * 0.65), 0);
    }

    // Two twisting strands of dust between caster and beast that narrow as the channel progresses.
    private static void thread(ServerLevel level, LivingEntity caster, LivingEntity beast, int tick) {
        Vec3 start = anchor(caster);
        Vec3 span = anchor(beast).m_82546_(start);
        // side lies perpendicular to both the span and world up, giving the spiral's horizontal
        // axis next to the vertical offset.
        Vec3 side = span.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 12; i++) {
                // tick % 20 / 20.0 shifts every point along the span by up to 0.95 of a step
                // within each second, so the beads drift toward the beast.
                double progress = (i + tick % 20 / 20.0) / 12.0;
                // Adding PI for strand 1 puts the two strands on opposite sides of the spiral.
                double angle = progress * Math.PI * 4 - tick * 0.12 + strand * Math.PI;
                // The radius is zero at both ends and widest mid-span, and its peak shrinks from
                // 0.5 at tick 0 to 0.2 at tick 200.
                double radius = Math.sin(progress * Math.PI) * (0.5 - 0.3 * tick / DURATION);
                Vec3 point = start.m_82549_(span.m_82490_(progress)).m_82549_(side.m_82490_(Math.cos(angle) * radius))
                        .m_82520_(0, Math.sin(angle) * radius, 0);
                level.m_8767_(strand == 0 ? JADE : GOLD, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Plays the result on the caster and, when one is given, on the beast. Success uses 28 faster
     * particles plus one extra effect at each point, failure uses 12, and a single sound plays at
     * the caster.
     */
    private static void finishFx(ServerLevel level, LivingEntity caster, LivingEntity beast, boolean success) {
        for (LivingEntity entity : beast == null ? List.of(caster) : List.of(caster, beast)) {
            Vec3 p = anchor(entity);
            level.m_8767_(success ? ParticleTypes.f_123810_ : ParticleTypes.f_123755_,
                    p.f_82479_, p.f_82480_, p.f_82481_, success ? 28 : 12, 0.6, 0.7, 0.6, success ? 0.08 : 0.025);
            if (success) level.m_8767_(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
        level.m_5594_(null, caster.m_20183_(),
                success ? SoundEvents.f_12275_ : SoundEvents.f_11937_,
                SoundSource.PLAYERS, 0.65F, success ? 1.5F : 0.7F);
    }

    /**
     * Keys are prefixed with "yuling.teldavo_cultivation.", so blocker's results and the outcome
     * words double as translation keys.
     */
    private static void tell(ServerPlayer caster, String key) {
        caster.m_5661_(Component.m_237115_("yuling.teldavo_cultivation." + key), true);
    }

    /**
     * Channels live only in memory and hold level references, so they are dropped when the server
     * stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CHANNELS.clear();
    }

    /**
     * Logging out ends the channel without the mist effect.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> cancel(player, data, false));
        }
    }

    /**
     * A dimension change ends the channel without the mist effect.
     */
    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> cancel(player, data, false));
        }
    }

    /**
     * At the end of each player tick, a channel whose charging state was cleared or taken over by
     * another spell is discarded, keeping CHANNELS in step with the data.
     */
    @SubscribeEvent
    public static void cleanup(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !CHANNELS.containsKey(player.m_20148_())) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.isCharging() || !Spell.BEAST_CONTRACT.id().equals(data.getChargingSpellId())) {
                cancel(player, data, false);
            }
        });
    }

    /**
     * Allied entities never adopt each other as targets.
     */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (BeastPacts.allies(event.getEntity(), event.getNewTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Attacks between allies are cancelled, except damage carrying the checked damage-type tag.
     */
    @SubscribeEvent
    public static void friendly(LivingAttackEvent event) {
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && BeastPacts.allies(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority runs this after other handlers, and since it does not receive cancelled
     * events, a death cancelled earlier keeps its pact; deaths that JiangshiRecall handles also
     * keep theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (!JiangshiRecall.ownsReturn(event.getEntity())
                && event.getEntity().m_9236_() instanceof ServerLevel level
                && BeastPacts.owner(event.getEntity()) != null) {
            // Only the saved map entry is removed here; the entity's own pact tag is left in
            // place.
            BeastPacts.get(level).remove(event.getEntity().m_20148_());
        }
    }

    /**
     * level is compared by reference in tick to detect that the caster has changed dimension.
     */
    private record Channel(ServerLevel level, UUID beast, long qi, long started) {
    }

    /**
     * Keyed by caster UUID, so a player has at most one channel, and a second begin replaces the
     * first.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
}
