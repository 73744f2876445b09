/*
 * Runs a beast combatant's metamorphosis on the server as a timed sequence stored in its
 * persistent NBT. tryStart stamps a start tick and a last-seen tick and raises a tribulation sky.
 * Each living tick then shifts the start over skipped or stopped ticks, turns the beast human at
 * age 240, fires symbolic strikes every 20 ticks before 360, and at 360 completes the
 * metamorphosis and removes the timers. Guarded entities take one percent of most damage. The size
 * hook gives human-form beasts a player-sized box, and sync sends form state to trackers or one
 * viewer.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.NpcLongevityRules;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Beast metamorphosis into human form, driven by a tribulation sky and symbolic strikes. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastMetamorphosisHandler {
    /**
     * Tick when the sequence began. Its presence marks an active metamorphosis, and shifting it
     * forward pauses the clock.
     */
    public static final String START = "teldavo_cultivation:beast_metamorphosis_start";
    /**
     * Last processed tick, used to find skipped ticks.
     */
    private static final String LAST = "teldavo_cultivation:beast_metamorphosis_last_tick";
    /**
     * Human-form flag. Here it is set at age 240 and removed only for MowuEntity, not on
     * completion.
     */
    public static final String HUMAN = "teldavo_cultivation:beast_human_form";

    private BeastMetamorphosisHandler() {}

    public static void tryStart(LivingEntity entity, BeastCultivationData data) {
        if (entity instanceof MowuEntity) return;
        // Does nothing for non-combatants, when no metamorphosis is needed, or when one is already
        // running, so repeated calls never restart the clock.
        if (!data.needsMetamorphosis() || !(entity instanceof BeastCombatant beast)
                || entity.getPersistentData().m_128441_(START)) return;
        entity.getPersistentData().m_128356_(START, entity.m_9236_().m_46467_());
        entity.getPersistentData().m_128356_(LAST, entity.m_9236_().m_46467_());
        // The sky lasts 80 ticks here, and the tick loop renews it every 20.
        TribulationSkyHandler.refresh(entity, TribulationSkyProfile.of(beast.getRealm(), true, false), 80);
        sync(beast, null);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Only living, server-side combatants carrying the start stamp proceed.
        if (!(event.getEntity() instanceof BeastCombatant beast)
                || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || !event.getEntity().getPersistentData().m_128441_(START) || !event.getEntity().m_6084_()) return;
        // A MowuEntity carrying the stamp has all its state wiped, human form included.
        if (event.getEntity() instanceof MowuEntity) {
            event.getEntity().getPersistentData().m_128473_(START);
            event.getEntity().getPersistentData().m_128473_(LAST);
            event.getEntity().getPersistentData().m_128473_(HUMAN);
            TribulationSkyHandler.clear(event.getEntity());
            sync(beast, null);
            return;
        }
        long now = level.m_46467_();
        // A missing LAST defaults to now - 1, which gives a gap of zero.
        long last = event.getEntity().getPersistentData().m_128441_(LAST)
                ? event.getEntity().getPersistentData().m_128454_(LAST) : now - 1L;
        // Counts ticks missed between the last run and now: last 100 and now 105 gives 4. A
        // stopped entity adds one for the current tick. Adding the gap to START keeps the age
        // frozen across those ticks.
        long gap = Math.max(0L, now - last - 1L);
        if (TimeStasisHandler.isEntityStopped(event.getEntity())) gap++;
        if (gap > 0L) {
            event.getEntity().getPersistentData().m_128356_(START,
                    event.getEntity().getPersistentData().m_128454_(START) + gap);
            sync(beast, null);
        }
        event.getEntity().getPersistentData().m_128356_(LAST, now);
        TribulationSkyProfile sky = TribulationSkyProfile.of(beast.getRealm(), true, false);
        // The sky is refreshed every 20th world tick, even while the entity is stopped.
        if (now % 20L == 0L) TribulationSkyHandler.refresh(event.getEntity(), sky, 80);
        // A stopped entity neither advances nor gets struck.
        if (TimeStasisHandler.isEntityStopped(event.getEntity())) return;
        long age = now - event.getEntity().getPersistentData().m_128454_(START);
        // At age 240 the flag is set and dimensions are refreshed, so size() applies the human
        // box.
        if (age >= 240L && !beast.humanForm()) {
            event.getEntity().getPersistentData().m_128379_(HUMAN, true);
            event.getEntity().m_6210_();
            sync(beast, null);
        }
        // Covers ages 0 to 340, giving 18 waves. The wave number is age/20+1, so age 100 gives
        // wave 6. Each wave fires up to 6 strikes and stops early if the entity dies.
        if (age < 360L && age % 20L == 0L) {
            for (int i = 0; i < 6 && event.getEntity().m_6084_(); i++) {
                NpcLongevityRules.symbolicStrike(event.getEntity(), (int) (age / 20L) + 1, 18,
                        i, 6, sky);
            }
        }
        // Once completion is recorded and the timers are removed, the START check stops further
        // ticks for this entity.
        if (age >= 360L) {
            TribulationSkyHandler.clear(event.getEntity());
            BeastCapability.get(event.getEntity()).ifPresent(BeastCultivationData::completeMetamorphosis);
            event.getEntity().getPersistentData().m_128473_(START);
            event.getEntity().getPersistentData().m_128473_(LAST);
            sync(beast, null);
        }
    }

    /**
     * Guard windows: players for 120 ticks after their recorded metamorphosis tick, wandering
     * cultivators by their own flag, and beasts from age 180 to 299, which spans the change at
     * 240.
     */
    public static boolean guarded(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) return CultivationCapability.get(player)
                .map(data -> TribulationHandler.isMetamorphosis(data)
                && data.progression().metamorphosisAt() >= 0L
                && entity.m_9236_().m_46467_() - data.progression().metamorphosisAt() < 120L)
                .orElse(false);
        if (entity instanceof WanderingCultivatorEntity npc) return npc.metamorphosisDamageGuard();
        if (entity instanceof BeastCombatant && entity.getPersistentData().m_128441_(START)) {
            long age = entity.m_9236_().m_46467_()
                    - entity.getPersistentData().m_128454_(START);
            return age >= 180L && age < 300L;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingHurtEvent event) {
        // Server side only, at highest priority so later handlers see the reduced value. Sources
        // with the f_268738_ tag are not reduced, and others drop to 1%: 20 becomes 0.2.
        if (!event.getEntity().m_9236_().f_46443_ && !event.getSource()
                .m_269533_(DamageTypeTags.f_268738_)
                && guarded(event.getEntity())) event.setAmount(event.getAmount() * 0.01F);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Reapplies the human box when a human-form beast joins a level.
        if (event.getEntity() instanceof BeastCombatant beast && beast.humanForm()) {
            event.getEntity().m_6210_();
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a human-form or mid-metamorphosis beast is sent its state
        // directly, since earlier broadcasts missed them.
        if (event.getTarget() instanceof BeastCombatant beast
                && event.getEntity() instanceof ServerPlayer player && (beast.humanForm()
                || beast.asEntity().getPersistentData().m_128441_(START))) sync(beast, player);
    }

    @SubscribeEvent
    public static void size(EntityEvent.Size event) {
        if (event.getEntity() instanceof BeastCombatant beast && beast.humanForm()) {
            // Human-form box is 0.6 by 1.8, with eye height 1.62.
            event.setNewSize(EntityDimensions.m_20395_(0.6F, 1.8F));
            event.setNewEyeHeight(1.62F);
        }
    }

    public static int humanSkin(LivingEntity entity) {
        // -1 means no human skin: not a combatant, not in human form, or no beast capability. The
        // choice is seeded by gender and the UUID's low bits, so it stays the same for each
        // entity.
        if (!(entity instanceof BeastCombatant beast) || !beast.humanForm()) return -1;
        return BeastCapability.get(entity).map(data -> data.humanSkin(beast.isGenderMale(),
                entity.m_20148_().getLeastSignificantBits())).orElse(-1);
    }

    public static void sync(BeastCombatant beast, ServerPlayer viewer) {
        LivingEntity entity = beast.asEntity();
        // Body state is refreshed before the packet is built.
        BaisheBodies.refresh(entity);
        // The packet carries the START stamp, or -1 when no metamorphosis is running.
        BeastFormStatePacket packet = new BeastFormStatePacket(entity.m_20148_(),
                entity.m_19879_(), Race.DEMON, beast.bloodline().id(), beast.humanForm(),
                beast.isGenderMale(), 0, Integer.MAX_VALUE,
                entity.getPersistentData().m_128441_(START)
                ? entity.getPersistentData().m_128454_(START) : -1L, 0,
                BaisheForms.half(entity), humanSkin(entity));
        // A null viewer broadcasts to every player tracking the entity. Otherwise only that player
        // receives it.
        if (viewer == null) ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
        else ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }
}
