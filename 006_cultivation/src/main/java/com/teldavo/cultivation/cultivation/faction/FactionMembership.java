/*
 * Decides which faction art, righteous or evil, an actor really holds and keeps the morality
 * penalties tied to it. The path comes from FactionFortune and is then narrowed. Soul-realm
 * entities count as neutral. So do players who lack a usable art, and NPCs that are not real or
 * not trained in the art. Two markers live in persistent data: killing karma, set by harmful kills
 * and spent when a righteous actor leaves that path, and heartbane, set when leaving the evil
 * path. Players keep the markers under a "PlayerPersisted" subtag and other actors on the root
 * tag. While the heartbane marker is set, event handlers reapply the effect, force it past other
 * handlers and block its removal, except while HantianLastStand is active.
 */
package com.teldavo.cultivation.cultivation.faction;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.companion.DiscipleTraining;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.tianku.BannerProjections;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Faction path membership and the morality penalties tied to it. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FactionMembership {
    /**
     * Both faction spells; every place that strips faction arts removes exactly these two ids.
     */
    public static final List<Spell> ARTS = List.of(Spell.RIGHTEOUS_PROTECTION, Spell.SENLUO_FAVOR);
    private static final String KILLING_KARMA = "FactionKillingKarma294";
    private static final String HEARTBANE = "FactionHeartbane294";

    private FactionMembership() {}

    /**
     * A null result means a neutral morality grants no faction art.
     */
    public static @Nullable Spell spellFor(int morality) {
        return switch (MoralityHelper.pathFor(morality)) {
            case RIGHTEOUS -> Spell.RIGHTEOUS_PROTECTION;
            case EVIL -> Spell.SENLUO_FAVOR;
            case NEUTRAL -> null;
        };
    }

    /**
     * Summons, heart demon trial NPCs and banner projections never join a faction.
     */
    private static boolean realNpc(WanderingCultivatorEntity npc) {
        return !npc.isManufacturedSummon() && !npc.isHeartDemonTrial()
            && !BannerProjections.isProjection(npc);
    }

    /** Replaces any stored faction art with the one matching the NPC's current morality. */
    public static List<String> npcKnowledge(List<String> stored, WanderingCultivatorEntity npc) {
        // An NPC that is not real gets null, so any faction art it had stored is stripped below.
        Spell granted = realNpc(npc) ? spellFor(npc.getMorality()) : null;
        // When nothing is granted and nothing is stored, the same list instance is returned
        // untouched.
        if (granted == null && !stored.contains(Spell.RIGHTEOUS_PROTECTION.id())
            && !stored.contains(Spell.SENLUO_FAVOR.id())) {
            return stored;
        }
        // Works on a copy, removes both art ids, then adds at most one, so the result holds no
        // more than one faction art; for example stored [a, RIGHTEOUS] with evil morality becomes
        // [a, SENLUO].
        ArrayList<String> result = new ArrayList<>(stored);
        result.removeIf(id -> id.equals(Spell.RIGHTEOUS_PROTECTION.id())
            || id.equals(Spell.SENLUO_FAVOR.id()));
        if (granted != null) result.add(granted.id());
        return result;
    }

    /**
     * A null actor or a world that FactionFortune deems ineligible gives NEUTRAL before any
     * membership check.
     */
    public static MoralityHelper.Path active(LivingEntity actor) {
        return actor != null && FactionFortune.eligibleWorld(actor.m_9236_())
            ? enabled(actor) : MoralityHelper.Path.NEUTRAL;
    }

    /** Doctrine membership, independent of whether the current world is eligible. */
    public static MoralityHelper.Path enabled(LivingEntity actor) {
        // Checks run in order and any failure falls back to NEUTRAL; a neutral fortune path
        // returns at once.
        if (actor == null || SoulStateHandler.isSoulRealmEntity(actor)) {
            return MoralityHelper.Path.NEUTRAL;
        }
        MoralityHelper.Path path = FactionFortune.path(actor);
        if (path == MoralityHelper.Path.NEUTRAL) return path;
        if (actor instanceof Player player) {
            if (player.m_5833_() || player instanceof ServerPlayer sp
                && NascentSoulOutOfBodyHandler.isActive(sp)) {
                return MoralityHelper.Path.NEUTRAL;
            }
            Spell art = path == MoralityHelper.Path.RIGHTEOUS
                ? Spell.RIGHTEOUS_PROTECTION : Spell.SENLUO_FAVOR;
            // A player without the capability counts as unable to use the art.
            if (!CultivationCapability.get(player)
                .map(d -> d.isSpellUsable(art)).orElse(false)) {
                return MoralityHelper.Path.NEUTRAL;
            }
        } else if (!(actor instanceof WanderingCultivatorEntity npc)
            || !realNpc(npc)
            || !DiscipleTraining.enabled(npc,
            (path == MoralityHelper.Path.RIGHTEOUS
            ? Spell.RIGHTEOUS_PROTECTION : Spell.SENLUO_FAVOR).id())) {
            return MoralityHelper.Path.NEUTRAL;
        }
        return path;
    }

    public static boolean active(LivingEntity actor, MoralityHelper.Path side) {
        // Asking for NEUTRAL is always false, even when active returns NEUTRAL.
        return side != MoralityHelper.Path.NEUTRAL && active(actor) == side;
    }

    private static boolean character(LivingEntity actor) {
        return actor instanceof ServerPlayer
            || actor instanceof WanderingCultivatorEntity npc && realNpc(npc);
    }

    /**
     * Players get the "PlayerPersisted" subtag; callers that write pass create=true so the subtag
     * exists on the root before it is fetched.
     */
    private static CompoundTag penalties(LivingEntity actor, boolean create) {
        CompoundTag root = actor.getPersistentData();
        if (!(actor instanceof Player)) return root;
        if (create && !root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    public static void rememberHarmfulKill(LivingEntity killer) {
        // Kills covered by MowuRules leave no killing karma.
        if (character(killer) && !MowuRules.applies(killer)) {
            penalties(killer, true).m_128379_(KILLING_KARMA, true);
        }
    }

    public static void moralityChanged(LivingEntity actor, int previous, int current) {
        if (!character(actor)) return;
        MoralityHelper.Path old = MoralityHelper.pathFor(previous);
        MoralityHelper.Path next = MoralityHelper.pathFor(current);
        // Leaving the righteous path spends the karma flag once: it is removed, then a 200-tick
        // effect is applied, so later morality swings do not repeat it.
        if (old == MoralityHelper.Path.RIGHTEOUS && old != next) {
            CompoundTag data = penalties(actor, false);
            if (data.m_128471_(KILLING_KARMA)) {
                data.m_128473_(KILLING_KARMA);
                actor.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200));
            }
        }
        // Reaching 1000 clears heartbane even if the path also left EVIL in the same change, so
        // that case never sets the marker.
        if (current >= 1000) {
            clearHeartbane(actor);
        } else if (old == MoralityHelper.Path.EVIL && old != next) {
            penalties(actor, true).m_128379_(HEARTBANE, true);
            applyHeartbane(actor);
        }
    }

    /** Removes the heartbane marker and its effect. */
    public static void clearHeartbane(LivingEntity actor) {
        if (!character(actor)) return;
        penalties(actor, false).m_128473_(HEARTBANE);
        if (actor.m_21023_(ModEffects.SENLUO_HEARTBANE.get())) {
            actor.m_21195_(ModEffects.SENLUO_HEARTBANE.get());
        }
    }

    private static void applyHeartbane(LivingEntity actor) {
        // Duration -1 with the flag arguments false, false, true; afterwards health is clamped so
        // it never sits above the maximum.
        actor.m_7292_(new MobEffectInstance(ModEffects.SENLUO_HEARTBANE.get(), -1, 0, false, false, true));
        if (actor.m_21223_() > actor.m_21233_()) actor.m_21153_(actor.m_21233_());
    }

    /** Re-applies the heartbane effect while its marker remains, e.g. after respawn. */
    @SubscribeEvent
    public static void restoreAfterRespawn(LivingEvent.LivingTickEvent event) {
        LivingEntity actor = event.getEntity();
        // Runs only when f_19797_ is a multiple of 20, and only adds the effect when it is
        // missing, so an active instance is not reset.
        if (actor.f_19797_ % 20 == 0 && !actor.m_9236_().m_5776_() && character(actor)
            && penalties(actor, false).m_128471_(HEARTBANE)) {
            if (!actor.m_21023_(ModEffects.SENLUO_HEARTBANE.get())) applyHeartbane(actor);
            return;
        }
    }

    /**
     * LOWEST priority lets this answer last, forcing ALLOW for heartbane unless last stand is
     * active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() == ModEffects.SENLUO_HEARTBANE.get()
            && !HantianLastStand.active(event.getEntity())) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /**
     * HIGHEST priority cancels removal early while the marker exists; clearHeartbane drops the
     * marker first so its own removal goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void keepHeartbane(MobEffectEvent.Remove event) {
        if (event.getEffect() == ModEffects.SENLUO_HEARTBANE.get()
            && !HantianLastStand.active(event.getEntity())
            && penalties(event.getEntity(), false).m_128471_(HEARTBANE)) {
            event.setCanceled(true);
        }
    }
}
