/*
 * Forge event handlers that feed the Tianji ledger and the capability state from game events. On
 * login, the ledger age is pushed into the player's capability and the player is observed. Living
 * ticks do several jobs: they turn flagged wandering cultivators into disciples, record soul-state
 * defeats, and observe tracked entities on a staggered 200-tick cycle. One level tick in every
 * 1200 runs faction refresh, the reward cycle and fallen expiry. Deaths and soul states both go
 * through defeat, which ignores a repeat within 10 time units. Opening a wandering cultivator menu
 * sends a kind-2 snapshot, and right-clicking a role-2 envoy opens its delivery dialogue instead.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/** Forge event hooks that keep the Tianji ledger up to date. */
public final class TianjiEvents {
    private TianjiEvents() {
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        TianjiSavedData data = TianjiSavedData.get(player.f_8924_);
        TianjiRecord record = data.person(player.m_20148_());
        if (record != null) {
            CultivationCapability.get(player).ifPresent(state -> {
                // The ledger age only moves forward, because the difference is clamped at zero. A
                // ledger age of 30.5 against a capability age of 28 advances by 2.5, while a
                // ledger age below 28 changes nothing.
                double age = data.currentAge(record);
                state.advanceChronologicalAge(Math.max(0.0D, age - state.getChronologicalAge()));
                CapabilityEvents.syncToClient(player);
            });
        }
        // Observation runs whether or not a ledger record already existed.
        TianjiObservation.observe(player);
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Only cultivator-like entities and server players are tracked; every other living entity
        // leaves here.
        if (!(entity instanceof CultivatorLike) && !(entity instanceof ServerPlayer)) {
            return;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            // The candidate flag set at spawn is removed once the counter passes 2, so the
            // disciple conversion is tried at most once. The flag is cleared even when the npc is
            // not in human form.
            if (npc.getPersistentData().m_128471_("TianjiDiscipleCandidate") && npc.f_19797_ > 2) {
                npc.getPersistentData().m_128473_("TianjiDiscipleCandidate");
                if (npc.humanForm()) {
                    TianjiNpc.disciple(npc);
                }
            }
            // The TianjiSoulSeen flag lets a soul-state npc count as defeated only once, using the
            // source returned by the npc's own call.
            if (npc.isNpcSoulState() && !npc.getPersistentData().m_128471_("TianjiSoulSeen")) {
                defeat(npc, npc.m_21225_());
                npc.getPersistentData().m_128379_("TianjiSoulSeen", true);
            }
            // Envoys with role 2 skip periodic observation and delivery attempts entirely.
            if (npc.tianjiState().m_128451_("Role") == 2) {
                return;
            }
        }
        // Observe each entity once every 200 ticks, staggered by entity id.
        if (Math.floorMod(entity.f_19797_ + entity.m_19879_(), 200) != 0) {
            return;
        }
        // Equipment cataloguing and delivery attempts run only when observation yields a record.
        TianjiRecord record = TianjiObservation.observe(entity);
        if (record != null) {
            TianjiCatalog.observeEquipment(entity, TianjiSavedData.get(level.m_7654_()));
            TianjiNpc.tryDelivery(entity);
        }
    }

    @SubscribeEvent
    public static void natural(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        // Only natural and chunk-generation spawns qualify, at a 1-in-50 chance; any other spawn
        // type never becomes a candidate.
        if ((event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION)
                && npc.m_217043_().m_188503_(50) == 0) {
            npc.getPersistentData().m_128379_("TianjiDiscipleCandidate", true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Only the one level returned by the server call passes, so these updates run once per
        // server rather than once per dimension, and only when its time value is a multiple of
        // 1200.
        if (level != level.m_7654_().m_129783_() || level.m_46467_() % 1_200L != 0L) {
            return;
        }
        // Faction refresh runs first and routes faction rewards itself; the reward cycle follows,
        // and fallen records expire last.
        TianjiFactions.refresh(level.m_7654_());
        TianjiRewards.tickCycle(level.m_7654_());
        TianjiSavedData.get(level.m_7654_()).expireFallen(level.m_46467_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        defeat(event.getEntity(), event.getSource());
    }

    /**
     * Called both from the death event and for soul-state npcs, so the 10-unit window stops one
     * defeat from being counted twice.
     */
    public static void defeat(LivingEntity victim, DamageSource source) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!(victim instanceof CultivatorLike) && !(victim instanceof ServerPlayer)) {
            return;
        }
        // The time is taken from the same level whose clock the tick handler passes to
        // expireFallen, so fallen stamps and expiry compare one clock.
        long time = level.m_7654_().m_129783_().m_46467_();
        // A stamp of 100 blocks further calls until 109, and a call at 110 goes through.
        if (victim.getPersistentData().m_128441_("TianjiDefeatAt")
                && time - victim.getPersistentData().m_128454_("TianjiDefeatAt") < 10L) {
            return;
        }
        victim.getPersistentData().m_128356_("TianjiDefeatAt", time);
        TianjiSavedData data = TianjiSavedData.get(level.m_7654_());
        // The victim is observed first so that a record exists to be marked fallen below.
        if (data.person(victim.m_20148_()) == null) {
            TianjiObservation.observe(victim);
        }
        LivingEntity killer = CombatAttackerResolver.resolve(level, source);
        // With no resolved attacker, no defeat entry is written, but the victim is still marked
        // fallen.
        if (killer != null) {
            TianjiObservation.observe(killer);
            data.defeat(killer.m_20148_(), victim.m_20148_(), time);
        }
        TianjiRecord victimRecord = data.person(victim.m_20148_());
        // Players are never marked fallen. The field is written directly, so changed() must flag
        // the data.
        if (victimRecord != null && !victimRecord.player) {
            victimRecord.fallen = time;
            data.changed();
        }
    }

    @SubscribeEvent
    public static void menu(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getContainer() instanceof WanderingCultivatorMenu menu)) {
            return;
        }
        CultivatorLike target = menu.getCultivator();
        // Manufactured summons get no snapshot.
        if (target == null || target.isManufacturedSummon()) {
            return;
        }
        CompoundTag payload = new CompoundTag();
        payload.m_128405_("Entity", target.asEntity().m_19879_());
        double observedAge = TianjiObservation.npcAge(target.asEntity());
        payload.m_128356_("Age", (long) observedAge);
        // Sect members report bone age from sect data; anyone else reports the observed age. Both
        // values are cast to whole years, so 42.9 becomes 42.
        long bone = target instanceof WanderingCultivatorEntity sectNpc && sectNpc.hasSectMembership()
                ? (long) SectSavedData.npcBoneAgeYears(sectNpc)
                : (long) observedAge;
        payload.m_128356_("Bone", bone);
        // This is snapshot kind 2; the envoy dialogue uses kind 1.
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player), new TianjiSnapshotPacket(2, payload));
    }

    /** Envoys (role 2) open the delivery dialogue instead of the usual interaction. */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        if (npc.tianjiState().m_128451_("Role") != 2) {
            return;
        }
        // The event is cancelled with SUCCESS on both sides, but only a server player gets the
        // dialogue.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) {
            TianjiInteractions.dialogue(player, npc);
        }
    }
}
