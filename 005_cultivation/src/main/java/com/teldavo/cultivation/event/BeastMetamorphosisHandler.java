/*
 * Runs a timed metamorphosis for beasts on the server, driven by two persistent tags: START, the
 * game time the process counts from, and LAST, the last tick processed. tryStart sets both and
 * raises a tribulation sky. tick pushes START forward over skipped or stopped ticks, switches the
 * beast to human form at age 240, strikes every 20 ticks before 360, and at 360 completes the
 * metamorphosis and removes both tags. guarded and protect cut incoming damage to 1% during fixed
 * windows for players, wandering cultivators and beasts. join, size, tracking and sync keep the
 * human-form hitbox and what clients see of the form in step.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.NpcLongevityRules;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.BeastCombatant;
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

/** Beast metamorphosis timing, damage guard and form sync. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastMetamorphosisHandler {
    /**
     * While START exists, a metamorphosis is in progress. tick moves START forward, so that now
     * minus START counts only the ticks actually processed.
     */
    public static final String START = "teldavo_cultivation:beast_metamorphosis_start";
    /**
     * LAST lets tick detect ticks that were skipped between calls.
     */
    private static final String LAST = "teldavo_cultivation"
            + ":beast_metamorphosis_last_tick";
    /**
     * HUMAN is written true at age 240 and is never cleared in this class.
     */
    public static final String HUMAN = "teldavo_cultivation:beast_human_form";

    private BeastMetamorphosisHandler() {}

    public static void tryStart(LivingEntity entity, BeastCultivationData data) {
        // Only beasts that need metamorphosis and are not already in one start, so a second call
        // while START exists does nothing.
        if (!data.needsMetamorphosis() || !(entity instanceof BeastCombatant beast)
                || entity.getPersistentData().m_128441_(START)) {
            return;
        }
        entity.getPersistentData().m_128356_(START, entity.m_9236_().m_46467_());
        entity.getPersistentData().m_128356_(LAST, entity.m_9236_().m_46467_());
        TribulationSkyHandler.refresh(entity, TribulationSkyProfile.of(beast.getRealm(), true, false), 80);
        sync(beast, null);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof BeastCombatant beast)
                || !(entity.m_9236_() instanceof ServerLevel level)
                || !entity.getPersistentData().m_128441_(START) || !entity.m_6084_()) {
            return;
        }
        long now = level.m_46467_();
        // When LAST is missing it is taken as the previous tick, which makes the gap zero.
        long last = entity.getPersistentData().m_128441_(LAST)
                ? entity.getPersistentData().m_128454_(LAST) : now - 1;
        // For example, with LAST 100 and now 105 the gap is 4, START moves up by 4, and the age
        // resumes as if no ticks were missed. Because LAST is still updated while the entity is
        // stopped, each stopped tick adds exactly one to the gap.
        long gap = Math.max(0L, now - last - 1L);
        if (TimeStasisHandler.isEntityStopped(entity)) {
            // Ticks spent stopped do not count toward the metamorphosis.
            gap += 1L;
        }
        if (gap > 0L) {
            entity.getPersistentData().m_128356_(START,
                    entity.getPersistentData().m_128454_(START) + gap);
            sync(beast, null);
        }
        entity.getPersistentData().m_128356_(LAST, now);
        TribulationSkyProfile sky = TribulationSkyProfile.of(beast.getRealm(), true, false);
        // Refresh the tribulation sky once per second.
        if ((now % 20L) == 0L) {
            TribulationSkyHandler.refresh(entity, sky, 80);
        }
        // A stopped beast still gets its sky refreshed but makes no progress through the phases.
        if (TimeStasisHandler.isEntityStopped(entity)) {
            return;
        }
        long age = now - entity.getPersistentData().m_128454_(START);
        // With START 1000 and now 1240, the age is 240 and the beast takes human form; m_6210_
        // lets the size handler apply the human hitbox.
        if (age >= 240L && !beast.humanForm()) {
            entity.getPersistentData().m_128379_(HUMAN, true);
            entity.m_6210_();
            sync(beast, null);
        }
        // Strikes land at ages 0, 20 and so on up to 340, which is 18 rounds numbered 1 to 18.
        // Each sky strike is followed by up to six symbolic strikes, which stop early once m_6084_
        // is false.
        if (age < 360L && age % 20L == 0L) {
            TribulationSkyHandler.strike(entity, sky);
            // The transforming body also suffers a bounded train of symbolic strikes.
            for (int i = 0; i < 6 && entity.m_6084_(); i++) {
                NpcLongevityRules.symbolicStrike(entity, (int) (age / 20L) + 1, 18, i, 6);
            }
        }
        // Removing START here also ends all further tick processing, because the entry check needs
        // START.
        if (age >= 360L) {
            TribulationSkyHandler.clear(entity);
            BeastCapability.get(entity).ifPresent(BeastCultivationData::completeMetamorphosis);
            entity.getPersistentData().m_128473_(START);
            entity.getPersistentData().m_128473_(LAST);
            sync(beast, null);
        }
    }

    /**
     * Players are guarded for 120 ticks from a non-negative metamorphosisAt. Beasts are guarded
     * from age 180 through 299, which covers the later strike rounds.
     */
    public static boolean guarded(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player).map(data -> TribulationHandler.isMetamorphosis(data)
                    && data.progression().metamorphosisAt() >= 0L
                    && entity.m_9236_().m_46467_() - data.progression().metamorphosisAt() < 120L)
                    .orElse(false);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.metamorphosisDamageGuard();
        }
        if (entity instanceof BeastCombatant) {
            if (!entity.getPersistentData().m_128441_(START)) return false;
            long age = entity.m_9236_().m_46467_()
                    - entity.getPersistentData().m_128454_(START);
            return age >= 180L && age < 300L;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protect(LivingHurtEvent event) {
        // Damage in the f_268738_ tag bypasses the cut. HIGHEST priority lets the cut apply before
        // normal-priority listeners, so a 50 hit becomes 0.5.
        if (!event.getEntity().m_9236_().f_46443_
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)
                && guarded(event.getEntity())) {
            event.setAmount(event.getAmount() * 0.01F);
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Recomputing size on join lets a beast loaded in human form get the human hitbox at once.
        if (event.getEntity() instanceof BeastCombatant beast && beast.humanForm()) {
            event.getEntity().m_6210_();
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a beast gets a packet only when the beast is in human form
        // or mid-metamorphosis.
        if (event.getTarget() instanceof BeastCombatant beast
                && event.getEntity() instanceof ServerPlayer player
                && (beast.humanForm()
                || beast.asEntity().getPersistentData().m_128441_(START))) {
            sync(beast, player);
        }
    }

    @SubscribeEvent
    public static void size(EntityEvent.Size event) {
        if (event.getEntity() instanceof BeastCombatant beast && beast.humanForm()) {
            // While humanForm() holds, the hitbox is 0.6 by 1.8 with eye height 1.62.
            event.setNewSize(EntityDimensions.m_20395_(0.6F, 1.8F));
            event.setNewEyeHeight(1.62F);
        }
    }

    public static void sync(BeastCombatant beast, ServerPlayer viewer) {
        LivingEntity entity = beast.asEntity();
        // The packet carries the UUID, the network id, the DEMON race, the bloodline id, the form
        // and gender flags, the fixed 0 and Integer.MAX_VALUE, and START, or -1 when there is
        // none.
        BeastFormStatePacket packet = new BeastFormStatePacket(entity.m_20148_(),
                entity.m_19879_(), Race.DEMON, beast.bloodline().id(), beast.humanForm(),
                beast.isGenderMale(), 0, Integer.MAX_VALUE,
                entity.getPersistentData().m_128441_(START)
                        ? entity.getPersistentData().m_128454_(START) : -1L);
        // A null viewer sends to every player tracking the entity; otherwise only that player
        // receives it.
        if (viewer == null) {
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
        } else {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
        }
    }
}
