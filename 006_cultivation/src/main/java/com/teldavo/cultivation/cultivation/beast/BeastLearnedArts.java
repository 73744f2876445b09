/*
 * Keeps the demon-blood spell ids a beast or other living entity has learned in its persistent NBT
 * under KEY, filters them again on every read and caches the filtered list per entity. learn
 * checks the request, rewrites the whole list through acceptSnapshot and then sync sends a
 * BeastKnowledgePacket to every player tracking the beast; tracking sends the same packet to one
 * player when tracking begins. Three highest-priority interact handlers share an entity click:
 * blood essence on a human wandering cultivator feeds it, a demon-blood book with the first check
 * passing teaches, and an active demon-blood book with it failing orders an owned mob to cast.
 * tick runs once every 20 ticks per beast, staggered by entity id, and tries learned arts in
 * rotation against the current target.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.network.BeastKnowledgePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Learned beast/demon arts for monsters and tamed pets, stored in the entity's persistent NBT.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastLearnedArts {
    /**
     * The value is a list of spell id strings; learned drops entries that fail its filter without
     * rewriting the tag, so stale ids stay stored until the next acceptSnapshot.
     */
    private static final String KEY =
            "teldavo_cultivation:learned_beast_arts";
    /**
     * Nothing in this class writes this integer; it only travels in the sync packets, and its mere
     * presence makes tracking send a packet even when no arts are learned.
     */
    private static final String BODY_BONUS_KEY = "teldavo_cultivation:learned_art_body_bonus";
    /**
     * The entry hands back the same list instance only while the stored ListTag is the very same
     * object and the ids that pass the filter are equal.
     */
    private record Cached(ListTag tag, List<String> ids) {}
    /**
     * Weak keys let an entry go with its entity; each call is synchronized on its own, but the get
     * and put in learned are not one atomic step.
     */
    private static final Map<LivingEntity, Cached> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BeastLearnedArts() {}

    /**
     * Learned arts still valid for this entity; the same list is handed back while the stored tag
     * and the ids are unchanged.
     */
    public static List<String> learned(LivingEntity actor) {
        // 9 = list tag, 8 = string tag
        if (!actor.getPersistentData().m_128425_(KEY, 9)) return List.of();
        // The stored list itself is fetched here, so its identity can be compared against the
        // cached tag below.
        ListTag tag = actor.getPersistentData().m_128437_(KEY, 8);
        Cached cached = CACHE.get(actor);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // Reads at most as many entries as there are spells; with 40 spells and 45 stored entries,
        // the last 5 are never examined.
        for (int index = 0; index < Math.min(tag.size(), Spell.values().length); index++) {
            Spell spell = Spell.byId(tag.m_128778_(index));
            // An id survives only if it names a demon-blood spell, a Taotie art passes the
            // divine-access check, and the Baishe half form is kept only when BaisheForms applies
            // to this actor.
            if (spell != null && spell.isDemonBloodSpell()
                && (!TaotieArts.isArt(spell) || BeastDivineAccess.eligible(actor, spell))
                && (spell != Spell.BAISHE_HALF_FORM || BaisheForms.applies(actor))) ids.add(spell.id());
        }
        List<String> result = List.copyOf(ids);
        // Handing back the cached instance lets callers that compare by identity see that nothing
        // changed; a new list is cached whenever the tag object or the filtered ids differ.
        if (cached != null && cached.tag() == tag && cached.ids().equals(result)) return cached.ids();
        CACHE.put(actor, new Cached(tag, result));
        return result;
    }

    /**
     * Automatic ids come first, learned ids follow in their stored order and duplicates are
     * dropped; with nothing learned the caller's own list is returned unchanged.
     */
    public static List<String> union(LivingEntity actor, List<String> automatic) {
        List<String> added = learned(actor);
        if (added.isEmpty()) return automatic;
        LinkedHashSet<String> ids = new LinkedHashSet<>(automatic);
        ids.addAll(added);
        return List.copyOf(ids);
    }

    public static boolean knows(LivingEntity actor, Spell spell) {
        return spell != null && learned(actor).contains(spell.id());
    }

    /**
     * Replaces the whole stored list using the same filter as learned, so an id rejected here is
     * lost; the cache entry is removed so the next read rebuilds it.
     */
    public static void acceptSnapshot(LivingEntity actor, List<String> ids) {
        ListTag tag = new ListTag();
        for (String id : ids) {
            Spell spell = Spell.byId(id);
            if (spell != null && spell.isDemonBloodSpell()
                && (!TaotieArts.isArt(spell) || BeastDivineAccess.eligible(actor, spell))
                && (spell != Spell.BAISHE_HALF_FORM || BaisheForms.applies(actor))) tag.add(StringTag.m_129297_(id));
        }
        actor.getPersistentData().m_128365_(KEY, tag);
        CACHE.remove(actor);
    }

    /**
     * Returns false when the spell is already known, ineligible or beyond the beast's realm;
     * otherwise appends it to the current filtered list, writes that back, then syncs tracking
     * players.
     */
    public static boolean learn(BeastCombatant beast, Spell spell) {
        if (beast == null || spell == null || beast.asEntity().m_9236_().f_46443_
            || !BeastDivineAccess.eligible(beast.asEntity(), spell) || beast.knowsSpell(spell)
            || !RealmLearningRules.canLearnSpellAtRealm(beast.getRealm(), spell)) return false;
        ArrayList<String> ids = new ArrayList<>(learned(beast.asEntity()));
        ids.add(spell.id());
        acceptSnapshot(beast.asEntity(), ids);
        if (beast.asEntity() instanceof Mob mob) mob.m_21530_();
        sync(beast);
        return true;
    }

    /**
     * The packet carries the entity's network id and UUID, the filtered ids and the stored
     * body-bonus integer, and goes to every player tracking the entity.
     */
    public static void sync(BeastCombatant beast) {
        LivingEntity actor = beast.asEntity();
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(beast::asEntity),
            new BeastKnowledgePacket(actor.m_19879_(), actor.m_20148_(), learned(actor),
                actor.getPersistentData().m_128451_(BODY_BONUS_KEY)));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Only beasts with learned arts or a stored body bonus are announced, which keeps plain
        // mobs from producing packets.
        if (event.getEntity() instanceof ServerPlayer player
            && event.getTarget() instanceof LivingEntity actor
            && actor instanceof BeastCombatant
            && (!learned(actor).isEmpty() || actor.getPersistentData().m_128441_(BODY_BONUS_KEY))) {
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BeastKnowledgePacket(actor.m_19879_(), actor.m_20148_(), learned(actor),
                    actor.getPersistentData().m_128451_(BODY_BONUS_KEY)));
        }
    }

    /**
     * An owned entity accepts only its owner; an unowned one needs favor of at least 20 with this
     * player, so 19 refuses and 20 accepts.
     */
    private static boolean mayTeach(ServerPlayer player, LivingEntity actor) {
        UUID owner = BeastPacts.existingOwner(actor);
        return !player.m_5833_() && actor.m_6084_() && player.m_20280_(actor) <= 36.0D && player.m_142582_(actor)
                && (owner != null ? owner.equals(player.m_20148_())
                : BeastPacts.favor(actor, player) >= 20);
    }

    /**
     * Needs the opposite first check from command and a different item from teach, so a single
     * click reaches at most one of the three handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void offerEssence(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().m_6144_() || !(event.getItemStack().m_41720_() instanceof BeastBloodEssenceItem)
            || !(event.getTarget() instanceof WanderingCultivatorEntity npc) || npc.race() != Race.HUMAN) return;
        // Cancelling before the server-only checks consumes the click on both sides even when
        // feeding fails.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer player) || !mayTeach(player, npc)
            || !npc.drinkBeastEssence(event.getItemStack())) return;
        if (!player.m_7500_()) event.getItemStack().m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
    }

    /**
     * Checks the owner, liveness, the 36.0 distance bound, the second entity check, same level, an
     * active learned art and time stasis before any cast is attempted.
     */
    private static boolean issue(ServerPlayer player, Mob mob, Spell art) {
        if (!player.m_6084_() || player.m_5833_() || !mob.m_6084_()
            || !player.m_20148_().equals(BeastPacts.owner(mob)) || player.m_9236_() != mob.m_9236_()
            || player.m_20280_(mob) > 36.0D || !player.m_142582_(mob)
            || art.type() != SpellType.ACTIVE || !BeastDivineAccess.learned(mob, art)
            || TimeStasisHandler.isEntityStopped(player) || TimeStasisHandler.isEntityStopped(mob)) return false;
        // Wandering cultivators are tested first and cast at their current target; other mobs that
        // are not beasts cannot cast.
        if (mob instanceof WanderingCultivatorEntity npc) return NpcSpellCaster.cast(npc, art, npc.m_5448_());
        if (mob instanceof BeastCombatant beast) return BeastSpellCaster.tryCast(beast, art);
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void command(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity().m_6144_() || !(event.getItemStack().m_41720_() instanceof SpellBookItem book)
            || !book.spell().isDemonBloodSpell() || book.spell().type() != SpellType.ACTIVE
            || !(event.getTarget() instanceof Mob mob) || !event.getEntity().m_20148_().equals(BeastPacts.owner(mob))) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only the server reports a failed order, so the message is never shown twice.
        if (event.getEntity() instanceof ServerPlayer player && !issue(player, mob, book.spell())) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_book.unavailable"), true);
        }
    }

    /**
     * Any living beast or wandering cultivator claims the click, even before ownership is known,
     * so a shown demon-blood book never falls through to the entity's own interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void teach(PlayerInteractEvent.EntityInteract event) {
        if (!event.getEntity().m_6144_() || !(event.getItemStack().m_41720_() instanceof SpellBookItem book)
            || !book.spell().isDemonBloodSpell()
            || !(event.getTarget() instanceof LivingEntity actor
            ) || !(actor instanceof BeastCombatant || actor instanceof WanderingCultivatorEntity)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // These failures end silently, while a failed mayTeach below shows the owner message.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_5833_()
            || !actor.m_6084_() || player.m_20280_(actor) > 36.0D || !player.m_142582_(actor)) return;
        if (!mayTeach(player, actor)) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_book.owner"), true);
            return;
        }
        if (!BeastDivineAccess.eligible(actor, book.spell())) {
            player.m_5661_(Component.m_237115_(book.spell() == Spell.BAISHE_HALF_FORM
                ? "message.teldavo_cultivation.baishe.exclusive"
                : "message.teldavo_cultivation.beast_book.ineligible"), true);
            return;
        }
        // Beasts go through learn and its realm checks; wandering cultivators use their own
        // sect-reward learning.
        boolean learned = actor instanceof BeastCombatant beast ? learn(beast, book.spell())
            : ((WanderingCultivatorEntity) actor).learnSectRewardSpell(book.spell());
        if (!learned) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.beast_book.unavailable"), true);
            return;
        }
        // The book is used up only after a successful lesson.
        if (!player.m_7500_()) event.getItemStack().m_41774_(1);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spell_book.learned",
            book.spell().displayName()), true);
    }

    /**
     * Only active spells qualify, and the listed arts are never cast by tick; the weasel petition
     * is used there separately when no target exists.
     */
    public static boolean automaticCombat(Spell spell) {
        return spell != null && spell.type() == SpellType.ACTIVE && switch (spell) {
            case SHIYUAN_BURROW, WEASEL_PETITION, TAOTIE_GLUTTONY, TAOTIE_DEVOUR, TAOTIE_BIRTH,
                TAOTIE_COMMAND, MOWU_CORRUPT, MOWU_FUSION, MOWU_COMMAND, DEMON_TRANSFORMATION -> false;
            default -> true;
        };
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity actor = event.getEntity();
        // Stagger example: an entity with id 45 gets floorMod 5 and acts on ticks 5, 25, 45 and so
        // on.
        if (actor.m_9236_().f_46443_ || !(actor instanceof BeastCombatant beast)
            || !actor.m_6084_() || actor.f_19797_ % 20 != Math.floorMod(actor.m_19879_(), 20)) return;
        List<String> ids = learned(actor);
        if (ids.isEmpty() || !(actor instanceof Mob mob) || mob.m_21525_()
            || TimeStasisHandler.isEntityStopped(actor) || BeastSpellCaster.isRestrained(beast)) return;
        // With no target only the weasel petition approach can run.
        if (mob.m_5448_() == null) {
            if (ids.contains(Spell.WEASEL_PETITION.id())) WeaselPetition.approach(mob);
            return;
        }
        if (!mob.m_5448_().m_6084_() || !mob.m_142582_(mob.m_5448_())
            || !beast.isValidThreat(mob.m_5448_())) return;
        // The starting index moves one place every 20 ticks: with 3 arts, tick 65 gives 3 mod 3 =
        // 0 and tick 85 gives 4 mod 3 = 1, and the loop stops at the first art that casts.
        int first = Math.floorMod(actor.f_19797_ / 20, ids.size());
        for (int index = 0; index < ids.size(); index++) {
            Spell spell = Spell.byId(ids.get((first + index) % ids.size()));
            if (spell != null && automaticCombat(spell) && BeastSpellCaster.tryCast(beast, spell)) return;
        }
    }
}
