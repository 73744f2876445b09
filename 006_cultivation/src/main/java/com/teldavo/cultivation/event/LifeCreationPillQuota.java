/*
 * Keeps a per-entity quota of at most MAX uses. Each successful tryConsume spends one charge,
 * charges come back one per RECOVERY ticks, and spending the last charge locks the quota for
 * COOLDOWN ticks, after which all charges return. Nothing counts down each tick: the Charges,
 * Ready and Next values stored under KEY are worked forward from the current time whenever they
 * are read. sync sends a status packet when forced or when the state differs from what SENT last
 * recorded. The tick, login, dimension-change, respawn and clone handlers keep clients and copied
 * entities in line with that state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.network.LifeCreationPillStatusPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LifeCreationPillQuota {
    public static final String KEY = "LifeCreationQuota220";
    public static final int MAX = 5, RECOVERY = 1_200, COOLDOWN = 6_000;
    public record Snapshot(int charges, int cooldownTicks, int recoveryTicks) {}
    /**
     * Holds the last snapshot sent to each player. WeakHashMap keys do not keep player objects
     * alive.
     */
    private static final Map<ServerPlayer, Snapshot> SENT = new WeakHashMap<>();
    private LifeCreationPillQuota() {}
    public static long now(LivingEntity owner) { return owner.m_20194_().m_129783_().m_46467_(); }
    // Players keep the quota in the persisted sub-tag so it survives death.
    private static CompoundTag root(LivingEntity owner, boolean create) {
        CompoundTag root = owner.getPersistentData();
        // Non-player entities keep the quota directly in their persistent data, with no sub-tag.
        if (!(owner instanceof Player)) return root;
        if (create && !root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
    // Returns a copy of the stored quota with cooldown and recovery applied up to the given time.
    private static CompoundTag settled(LivingEntity owner, long now) {
        CompoundTag tag = root(owner, false).m_128469_(KEY).m_6426_();
        // A missing Charges entry means a full quota, and a stored count is clamped to the range
        // 0..MAX.
        int charges = tag.m_128425_("Charges", 3) ? Math.max(0,Math.min(MAX,tag.m_128451_("Charges"))) : MAX;
        long ready = tag.m_128454_("Ready"), next = tag.m_128454_("Next");
        // While Ready is set, charges read as 0 until the cooldown ends, and then all come back.
        // Otherwise each recovery due adds a charge. For example, with charges 2, Next 1000 and
        // now 3500, add = 1 + 2500/1200 = 3, so the count reaches 5 and Next clears. At now 2300,
        // add = 2, giving 4 charges and Next = 3400.
        if (ready > 0L) { if (now >= ready) { charges = MAX; ready = 0L; next = 0L; } else charges = 0; }
        else if (charges < MAX && next > 0L && now >= next) { int add = (int)Math.min((long)MAX,1L+(now-next)/RECOVERY); charges = Math.min(MAX,charges+add); next = charges == MAX ? 0L : next + add * (long)RECOVERY; }
        // Nothing is written back here, so tryConsume must store the settled values.
        tag.m_128405_("Charges", charges); tag.m_128356_("Ready", ready); tag.m_128356_("Next", next); return tag;
    }
    public static Snapshot snapshot(LivingEntity owner) {
        long now = now(owner); CompoundTag tag = settled(owner, now);
        // Remaining times are clamped, so a Ready 7000 ticks away still reports 6000.
        return new Snapshot(tag.m_128451_("Charges"), (int)Math.min(COOLDOWN, Math.max(0L, tag.m_128454_("Ready") - now)), (int)Math.min(RECOVERY, Math.max(0L, tag.m_128454_("Next") - now)));
    }
    public static boolean tryConsume(LivingEntity owner, BooleanSupplier payment) {
        if (owner.m_9236_().f_46443_) return false;
        long now = now(owner); CompoundTag tag = settled(owner, now); int charges = tag.m_128451_("Charges");
        // Short-circuit order means payment is only asked for after the cooldown and charge checks
        // pass.
        if (tag.m_128454_("Ready") > now || charges <= 0 || !payment.getAsBoolean()) return false;
        charges--; tag.m_128405_("Charges", charges);
        // Spending the last charge stops recovery and starts the cooldown. Otherwise a recovery
        // timer is started only if none is running, so a use never delays a pending recovery.
        if (charges == 0) { tag.m_128356_("Ready", now + COOLDOWN); tag.m_128356_("Next", 0L); }
        else if (tag.m_128454_("Next") == 0L) tag.m_128356_("Next", now + RECOVERY);
        root(owner, true).m_128365_(KEY, tag);
        if (owner instanceof ServerPlayer p) sync(p, true); return true;
    }
    public static void sync(ServerPlayer p, boolean force) {
        if (p.f_8906_ == null) return; Snapshot state = snapshot(p);
        if (force || !state.equals(SENT.get(p)))
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new LifeCreationPillStatusPacket(state.charges,state.cooldownTicks,state.recoveryTicks));
        // At full charges the stored quota and the SENT entry are dropped. This ends the 20-tick
        // polling for that player, and later reads fall back to the MAX default.
        if (state.charges == MAX) { root(p,false).m_128473_(KEY); SENT.remove(p); } else SENT.put(p, state);
    }
    /**
     * Polls only every 20 ticks, and only while a stored quota or SENT entry exists, so a sync
     * after the final recovery still fires.
     */
    @SubscribeEvent public static void tick(net.minecraftforge.event.TickEvent.PlayerTickEvent e) { if (e.phase == net.minecraftforge.event.TickEvent.Phase.END && e.player instanceof ServerPlayer p && (p.f_19797_ % 20 == 0 && (root(p,false).m_128425_(KEY,10) || SENT.containsKey(p)))) sync(p,false); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p,true); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p,true); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p,true); }
    /**
     * Copies the quota to the new entity, or removes any quota there if the original had none, so
     * the state is never duplicated or left stale.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { CompoundTag old = root(e.getOriginal(),false), current = root(e.getEntity(),true); if (old.m_128425_(KEY,10)) current.m_128365_(KEY, old.m_128469_(KEY).m_6426_()); else current.m_128473_(KEY); }
}
