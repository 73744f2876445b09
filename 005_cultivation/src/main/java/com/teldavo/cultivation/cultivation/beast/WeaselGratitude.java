/*
 * Lets one entity promise to rescue another. Granting stores the provider's id in the protected
 * entity's persistent data, applies an endless effect and records where the provider is. When a
 * blow that LethalSaveDamageRules can prevent lands, trySave consumes the effect, absorbs the blow
 * and queues a Rescue. A player provider pays Qi, receives a dialog token kept in OFFERS, and may
 * answer to teleport. A non-player provider goes into SUMMONS, which the server tick drains by
 * loading its chunk, moving it beside the victim and aiming it at the attacker.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.WeaselDialogPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Weasel gratitude: an effect that absorbs one lethal blow for the protected entity. When it
 * triggers, a player provider pays a quarter of max Qi and is offered a teleport to the protected
 * entity; a non-player provider is summoned next to it and targets the attacker.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WeaselGratitude {
    /**
     * Key in the protected entity's persistent data that holds the promise: the provider's Id and
     * a Player flag.
     */
    private static final String BINDING = "WeaselGratitudeSource";
    /**
     * Flag in a provider's persistent data; living and leaving use it to keep Directory current.
     */
    private static final String PROVIDER = "WeaselGratitudeProvider";
    /**
     * Player offers, keyed by the random token sent in the dialog packet; answerRescue looks them
     * up by that token.
     */
    private static final Map<UUID, Rescue> OFFERS = new HashMap<>();
    /**
     * Non-player rescues waiting for tick to perform them; the random keys only keep entries
     * distinct.
     */
    private static final Map<UUID, Rescue> SUMMONS = new HashMap<>();

    private WeaselGratitude() {
    }

    public static final class Effect extends MobEffect {
        public Effect() {
            super(MobEffectCategory.BENEFICIAL, 0xD4AD62);
        }
    }

    /**
     * Runs only on a server level. A new grant replaces any earlier promise, so each protected
     * entity has one provider at a time. The provider's location is recorded at once so that a
     * later summon can load its chunk.
     */
    public static void grant(LivingEntity protectedEntity, LivingEntity weasel) {
        if (!(weasel.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag promise = new CompoundTag();
        promise.m_128362_("Id", weasel.m_20148_());
        promise.m_128379_("Player", weasel instanceof ServerPlayer);
        protectedEntity.getPersistentData().m_128365_(BINDING, promise);
        protectedEntity.m_7292_(new MobEffectInstance(ModEffects.WEASEL_GRATITUDE.get(), -1, 0, false, true, true));
        weasel.getPersistentData().m_128379_(PROVIDER, true);
        Directory.get(level.m_7654_()).remember(weasel);
        WeaselPetition.tell(protectedEntity, "blessed");
    }

    /**
     * Returns true whenever the blow is absorbed, even if no provider follows; false means the
     * damage should go through.
     */
    public static boolean trySave(LivingEntity protectedEntity, DamageSource cause) {
        if (!(protectedEntity.m_9236_() instanceof ServerLevel level)) return false;
        if (!LethalSaveDamageRules.canPrevent(cause)
                || !protectedEntity.m_21023_(ModEffects.WEASEL_GRATITUDE.get())) return false;
        CompoundTag promise = protectedEntity.getPersistentData().m_128469_(BINDING);
        // The effect and promise are cleared first, so the same promise cannot absorb a second
        // blow.
        protectedEntity.m_21195_(ModEffects.WEASEL_GRATITUDE.get());
        protectedEntity.getPersistentData().m_128473_(BINDING);
        // Sets the value to the larger of 1 and a quarter of the m_21233_ value; for example, 30
        // gives 7.5.
        protectedEntity.m_21153_(Math.max(1F, protectedEntity.m_21233_() * 0.25F));
        protectedEntity.m_20095_();
        protectedEntity.f_19789_ = 0;
        protectedEntity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4));
        protectedEntity.f_19802_ = 40;
        level.m_7605_(protectedEntity, (byte) 35);
        WeaselPetition.tell(protectedEntity, "saved");
        // A promise without an Id still saves the entity but calls nobody.
        if (!promise.m_128403_("Id")) return true;
        UUID weaselId = promise.m_128342_("Id");
        // The attacker is kept only when the source entity is living. The rescue expires 600 past
        // the time value read here, the same value valid() compares against.
        Rescue rescue = new Rescue(weaselId, protectedEntity, cause.m_7639_() instanceof LivingEntity attacker ? attacker : null,
                level.m_7654_().m_129783_().m_46467_() + 600);
        // If the player provider is not online, nothing is paid and no offer is sent.
        if (promise.m_128471_("Player")) {
            ServerPlayer weasel = level.m_7654_().m_6846_().m_11259_(weaselId);
            if (weasel != null) {
                // The player pays this quarter whether or not they accept; accepting costs a
                // second quarter in answerRescue.
                CultivationCapability.get(weasel).ifPresent(data -> data.setCurrentQi(data.getCurrentQi() - quarter(data.getMaxQi())));
                CapabilityEvents.syncToClient(weasel);
                WeaselPetition.tell(weasel, "paid_save");
                UUID token = UUID.randomUUID();
                OFFERS.put(token, rescue);
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> weasel), new WeaselDialogPacket(2, token,
                        protectedEntity.m_19879_(), protectedEntity.m_5446_()));
            }
        } else {
            // tick handles the entry from here; loading the provider's chunk now gives it a chance
            // to be present on a later tick.
            SUMMONS.put(UUID.randomUUID(), rescue);
            Directory.get(level.m_7654_()).loadProviderChunk(level.m_7654_(), weaselId);
        }
        return true;
    }

    /**
     * Rounds a quarter up and never returns less than 1: 10 gives 2 + 1 = 3, 8 gives 2, and 0
     * gives 1.
     */
    public static long quarter(long maxQi) { return Math.max(1L, maxQi / 4L + (maxQi % 4L == 0L ? 0L : 1L)); }

    /**
     * Returns false only for an unknown token or one that belongs to another player. Any other
     * answer consumes the offer and returns true.
     */
    public static boolean answerRescue(ServerPlayer weasel, UUID token, int choice) {
        Rescue rescue = OFFERS.get(token);
        if (rescue == null || !rescue.giver.equals(weasel.m_20148_())) return false;
        // Removed before the choice is checked, so each token is answered at most once, whether
        // accepted or declined.
        OFFERS.remove(token);
        if (choice != 1 || !valid(rescue, weasel.f_8924_) || !weasel.m_6084_()) return true;
        CultivationData data = CultivationCapability.get(weasel).orElse(null);
        // Qi is checked before the landing search but deducted only after a spot is found, so a
        // blocked rescue costs nothing.
        if (data == null || data.getCurrentQi() < quarter(data.getMaxQi())) {
            WeaselPetition.tell(weasel, "rescue_qi");
            return true;
        }
        Vec3 landing = landing(weasel, rescue.beneficiary);
        if (landing == null) {
            WeaselPetition.tell(weasel, "rescue_blocked");
            return true;
        }
        data.setCurrentQi(data.getCurrentQi() - quarter(data.getMaxQi()));
        CapabilityEvents.syncToClient(weasel);
        weasel.m_8999_((ServerLevel) rescue.beneficiary.m_9236_(), landing.f_82479_, landing.f_82480_, landing.f_82481_,
                weasel.m_146908_(), weasel.m_146909_());
        weasel.f_19789_ = 0;
        weasel.m_20256_(Vec3.f_82478_);
        WeaselPetition.tell(weasel, "rescue_arrived");
        return true;
    }

    /**
     * A rescue stays live while the beneficiary is alive, not removed, and the time has not passed
     * expires; both OFFERS and SUMMONS use this test.
     */
    private static boolean valid(Rescue rescue, MinecraftServer server) {
        return rescue.beneficiary.m_6084_() && !rescue.beneficiary.m_213877_()
                && server.m_129783_().m_46467_() <= rescue.expires;
    }

    /**
     * Searches square rings of radius 1 to 4 around the center, nearest ring first, trying heights
     * +1 down to -2 in each column; the first spot that passes every check wins. Radius 1 has 8
     * columns and radius 4 has 32, so at most 80 columns and 320 spots are tried; null means none
     * fit.
     */
    private static Vec3 landing(LivingEntity weasel, LivingEntity center) {
        ServerLevel level = (ServerLevel) center.m_9236_();
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                // Skips interior cells, which a smaller ring has already covered.
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                for (int dy = 1; dy >= -2; dy--) {
                    BlockPos pos = center.m_20183_().m_7918_(dx, dy, dz);
                    Vec3 feet = Vec3.m_82539_(pos);
                    // The margin grows with the mover's width: a width of 0.6 gives ceil 1 plus 1,
                    // which is 2.
                    if (!ChunkResidency.isHaloResident(level, pos, (int) Math.ceil(weasel.m_20205_()) + 1)) continue;
                    if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
                    // Shifts the mover's current box so it sits at the candidate feet, and the
                    // checks below test that shifted box.
                    AABB box = weasel.m_20191_().m_82383_(feet.m_82546_(weasel.m_20182_()));
                    if (!level.m_6857_().m_61935_(box) || !level.m_45756_(weasel, box) || level.m_46855_(box)
                            || level.m_8055_(pos).m_204336_(BlockTags.f_13076_)) continue;
                    // Ward crossing is checked last, and only on a spot that already fits.
                    if (TransportRuntime.mayCrossWards(weasel, level, feet)) return feet;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Expired offers, and offers whose beneficiary is gone, are dropped here even if the
        // player never answers.
        OFFERS.entrySet().removeIf(entry -> !valid(entry.getValue(), server));
        SUMMONS.entrySet().removeIf(entry -> {
            Rescue rescue = entry.getValue();
            if (!valid(rescue, server)) return true;
            LivingEntity weasel = find(server, rescue.giver);
            // If the provider is not loaded in any level, the entry is kept. Its chunk is
            // requested once every 20 ticks until the provider appears or the rescue expires.
            if (weasel == null) {
                if (server.m_129783_().m_46467_() % 20L == 0L) {
                    Directory.get(server).loadProviderChunk(server, rescue.giver);
                }
                return false;
            }
            if (!weasel.m_6084_()) return true;
            Vec3 feet = landing(weasel, rescue.beneficiary);
            // Each summon is attempted once: with no landing spot the entry is discarded, not
            // retried.
            if (feet == null) return true;
            // Cross-dimensional rescue explicitly changes dimensions. Same-dimension rescue avoids
            // that event and moves the weasel directly.
            Entity moved = weasel;
            if (weasel.m_9236_() != rescue.beneficiary.m_9236_()) {
                moved = weasel.changeDimension((ServerLevel) rescue.beneficiary.m_9236_(), new ITeleporter() {
                    public Entity placeEntity(Entity entity, ServerLevel old, ServerLevel level, float yaw, Function<Boolean, Entity> repositioner) {
                        Entity placed = repositioner.apply(false);
                        if (placed != null) placed.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F);
                        return placed;
                    }
                });
            } else weasel.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
            // changeDimension can return an entity other than the one passed in, so the handling
            // after the move uses moved.
            if (moved instanceof Mob mob) {
                mob.f_19789_ = 0;
                mob.m_20256_(Vec3.f_82478_);
                // Targets the attacker only if it is still alive, is not the mob itself, and is in
                // the mob's level after the move.
                if (rescue.enemy != null && rescue.enemy.m_6084_() && rescue.enemy != mob && rescue.enemy.m_9236_() == mob.m_9236_()) {
                    mob.m_6703_(rescue.enemy);
                    mob.m_6710_(rescue.enemy);
                }
            }
            // Returning true removes the entry, so a successful move ends its rescue.
            return true;
        });
    }

    /**
     * Checks each level in turn and returns null when no level holds a living entity with this id.
     */
    private static @Nullable LivingEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof LivingEntity living) return living;
        }
        return null;
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Each provider refreshes its Directory entry every 100 ticks of its own tick count, so
        // the stored position stays close to where it is.
        if (entity.m_9236_() instanceof ServerLevel level && entity.f_19797_ % 100 == 0
                && entity.getPersistentData().m_128471_(PROVIDER)) {
            Directory.get(level.m_7654_()).remember(entity);
        }
    }

    @SubscribeEvent
    public static void leaving(EntityLeaveLevelEvent event) {
        // Captures the provider's last position as it leaves the level; remember deletes the entry
        // instead if it was killed.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity().getPersistentData().m_128471_(PROVIDER)) {
            Directory.get(level.m_7654_()).remember(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps hold entity references, so they are emptied to keep rescues from carrying into
        // a later server start in the same process.
        OFFERS.clear();
        SUMMONS.clear();
    }

    /**
     * giver is the provider's UUID; it is used both to find the provider and to check who answers
     * an offer.
     */
    private record Rescue(UUID giver, LivingEntity beneficiary, @Nullable LivingEntity enemy, long expires) {}

    /**
     * Saved once per server under one name. entries maps a provider's UUID string to its Dimension
     * id and packed Position.
     */
    public static final class Directory extends SavedData {
        private final CompoundTag entries;
        public Directory() { entries = new CompoundTag(); }
        public Directory(CompoundTag tag) { entries = tag.m_128469_("Entries"); }
        public static Directory get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Directory::new, Directory::new, "teldavo_cultivation_weasel_promises");
        }
        void remember(Entity entity) {
            // A killed provider's entry is deleted, so no later summon tries to load its chunk.
            if (entity.m_146911_() == Entity.RemovalReason.KILLED) {
                entries.m_128473_(entity.m_20149_());
                m_77762_();
                return;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Dimension", entity.m_9236_().m_46472_().m_135782_().toString());
            entry.m_128356_("Position", entity.m_20183_().m_121878_());
            // Marks the data dirty only when the stored entry changes, so the 100-tick refresh
            // does not force a save while the provider stays put.
            if (!entry.equals(entries.m_128423_(entity.m_20149_()))) {
                entries.m_128365_(entity.m_20149_(), entry);
                m_77762_();
            }
        }
        void loadProviderChunk(MinecraftServer server, UUID weasel) {
            CompoundTag entry = entries.m_128469_(weasel.toString());
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Dimension"));
            // Returns early when the stored dimension does not parse, and below when it matches no
            // level.
            if (id == null) return;
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            if (level == null) return;
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Position"));
            // Adds a ticket of radius 2 around the chunk and then loads the chunk at pos, so find
            // can locate the provider on a later tick.
            level.m_7726_().m_8387_(TicketType.f_9448_, new ChunkPos(pos), 2, 0);
            level.m_46865_(pos);
        }
        @Override
        public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("Entries", entries.m_6426_()); return tag; }
    }
}
