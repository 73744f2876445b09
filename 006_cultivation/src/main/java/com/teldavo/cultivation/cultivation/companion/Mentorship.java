/*
 * Keeps a persistent record of master/pupil links between players and wandering cultivators, along
 * with remembered display names, rescue anchors for linked NPCs and pending notices that a pupil's
 * master has died. issue decides whether a new bond is allowed, and bind records it in both the
 * masters and pupils maps, anchors NPC participants and mirrors it into SectSavedData. separate
 * and masterDied remove links from both maps, drop anchors of actors left unlinked and clear the
 * sect mirror. load rebuilds the maps from NBT under the same single-master and no-cycle rules,
 * and m_7176_ writes them back.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Durable master/pupil links and remembered actor names. Only players and wandering cultivators may hold relationships.
 */
public final class Mentorship extends SavedData {
    /**
     * Pupil to its one master; a pupil cannot gain a second master because issue returns "bound"
     * once an entry exists.
     */
    private final Map<UUID, UUID> masters = new HashMap<>();
    /**
     * Master to its pupils in insertion order, kept in step with masters; separate removes an
     * emptied set so linked turns false.
     */
    private final Map<UUID, LinkedHashSet<UUID>> pupils = new HashMap<>();
    /**
     * Last seen name per actor, so names can be shown while the actor is unloaded or offline.
     */
    private final Map<UUID, Component> names = new HashMap<>();
    /**
     * Anchors only for linked NPCs that pass MentorRescueRules.anchorEligible; entries are dropped
     * once the actor has no link left.
     */
    private final Map<UUID, MentorAnchor> anchors = new HashMap<>();
    /**
     * Pupil to dead master, held until the pupil is loaded or logs in; a later death for the same
     * pupil overwrites an earlier pending entry.
     */
    private final Map<UUID, UUID> masterDeathNotices = new HashMap<>();

    public MentorAnchor anchor(UUID companion) { return anchors.get(companion); }
    /**
     * True for an actor that has a master or at least one pupil.
     */
    public boolean linked(UUID actor) { return masters.containsKey(actor) || pupils.containsKey(actor); }
    /**
     * Refreshes the NPC's anchor, or removes it when the NPC is unlinked or not eligible.
     */
    public void anchor(WanderingCultivatorEntity companion) {
        if (!linked(companion.m_20148_()) || !MentorRescueRules.anchorEligible(companion)) {
            forgetAnchor(companion.m_20148_());
            return;
        }
        remember(companion);
        anchors.put(companion.m_20148_(), MentorAnchor.capture(companion));
        m_77762_();
    }

    public void forgetAnchor(UUID companion) {
        if (anchors.remove(companion) != null) m_77762_();
    }

    /**
     * One shared instance stored on the level returned by m_129783_, built by load when saved data
     * exists and empty otherwise.
     */
    public static Mentorship get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Mentorship::load, Mentorship::new, "teldavo_mentorship270");
    }

    public UUID master(UUID actor) { return masters.get(actor); }
    /**
     * Returns a copy, so callers such as masterDied can call separate while iterating.
     */
    public List<UUID> pupils(UUID actor) { return List.copyOf(pupils.getOrDefault(actor, new LinkedHashSet<>())); }

    public Component name(UUID actor) {
        // A null id gives the "none" key, e.g. the master line of summary for an actor without a
        // master.
        return actor == null ? text("none") : names.getOrDefault(actor, text("unknown"));
    }

    public static Component text(String key, Object... arguments) {
        return Component.m_237110_("mentorship." + key, arguments);
    }

    public void remember(LivingEntity actor) {
        Component current = CompanionActors.name(actor);
        // Only writes when the name differs, so repeated calls with an unchanged name leave the
        // data untouched.
        if (!current.equals(names.get(actor.m_20148_()))) {
            names.put(actor.m_20148_(), current.m_6881_());
            m_77762_();
        }
    }

    /**
     * True only for a direct link in either direction; a master's master does not count.
     */
    public boolean connected(UUID first, UUID second) {
        return first.equals(master(second)) || second.equals(master(first));
    }

    /**
     * Returns an empty string when the bond is allowed, otherwise the first failing reason key:
     * unavailable, realm, bound, cycle or intimacy.
     */
    public String issue(LivingEntity master, LivingEntity pupil) {
        // Rejects missing, identical or non-alive actors, and any actor that is neither a player
        // nor a wandering cultivator.
        if (master == null || pupil == null || master == pupil || !master.m_6084_() || !pupil.m_6084_()
                || !(master instanceof ServerPlayer || master instanceof WanderingCultivatorEntity)
                || !(pupil instanceof ServerPlayer || pupil instanceof WanderingCultivatorEntity)) {
            return "unavailable";
        }
        // Any participant in soul state, NPC or player, is unavailable.
        if (master instanceof WanderingCultivatorEntity masterNpc && masterNpc.isNpcSoulState()
                || pupil instanceof WanderingCultivatorEntity pupilNpc && pupilNpc.isNpcSoulState()
                || (CompanionActors.data(master) != null && CompanionActors.data(master).isSoulState())
                || (CompanionActors.data(pupil) != null && CompanionActors.data(pupil).isSoulState())) {
            return "unavailable";
        }
        // The master must rank strictly above the pupil; equal realm and step also fail.
        if (compare(master, pupil) <= 0) return "realm";
        if (master(pupil.m_20148_()) != null) return "bound";
        // Walks up the master's chain of masters; meeting the pupil means the bond would close a
        // loop.
        for (UUID ancestor = master.m_20148_(); ancestor != null; ancestor = master(ancestor)) {
            if (ancestor.equals(pupil.m_20148_())) return "cycle";
        }
        CompanionLedger social = CompanionLedger.get(master.m_20194_());
        // Negative intimacy in either direction blocks the bond.
        if (social.intimacy(master, pupil.m_20148_()) < 0
                || social.intimacy(pupil, master.m_20148_()) < 0) return "intimacy";
        // A wandering cultivator also needs at least 20 intimacy toward the other side; players
        // have no such floor, so a player master with an NPC pupil needs only the NPC's intimacy
        // toward the player to reach 20.
        if ((master instanceof WanderingCultivatorEntity
                && social.intimacy(master, pupil.m_20148_()) < 20)
                || (pupil instanceof WanderingCultivatorEntity
                && social.intimacy(pupil, master.m_20148_()) < 20)) {
            return "intimacy";
        }
        return "";
    }

    public boolean bind(LivingEntity master, LivingEntity pupil) {
        // Runs issue again, so bind can never store a bond that issue rejects.
        if (!issue(master, pupil).isEmpty()) return false;
        remember(master); remember(pupil);
        masters.put(pupil.m_20148_(), master.m_20148_());
        pupils.computeIfAbsent(master.m_20148_(), ignored -> new LinkedHashSet<>()).add(pupil.m_20148_());
        m_77762_();
        // Anchoring comes after the maps are updated because anchor keeps an anchor only for an
        // actor already linked.
        if (master instanceof WanderingCultivatorEntity masterNpc) anchor(masterNpc);
        if (pupil instanceof WanderingCultivatorEntity pupilNpc) anchor(pupilNpc);
        // Bridge the player/NPC teaching bond into the sect's social graph.
        SectSavedData.get((ServerLevel) master.m_9236_()).applySocialMentorship(master, pupil);
        return true;
    }

    public boolean separate(MinecraftServer server, UUID actor, UUID target) {
        return separate(server, actor, target, true);
    }

    /**
     * Returns false when neither id is the other's direct master; notifyOnlineParticipants is
     * false when masterDied sends its own notice.
     */
    private boolean separate(MinecraftServer server, UUID actor, UUID target,
            boolean notifyOnlineParticipants) {
        // If actor is target's master, target is the pupil; if target is actor's master, actor is
        // the pupil.
        UUID pupil = actor.equals(master(target)) ? target : target.equals(master(actor)) ? actor : null;
        if (pupil == null) return false;
        UUID master = masters.remove(pupil);
        LinkedHashSet<UUID> children = pupils.get(master);
        if (children != null) {
            children.remove(pupil);
            if (children.isEmpty()) pupils.remove(master);
        }
        // Anchors are dropped only for an actor with no other master or pupil remaining.
        if (!linked(master)) forgetAnchor(master);
        if (!linked(pupil)) forgetAnchor(pupil);
        MentorRescue.separated(server, master, pupil);
        m_77762_();
        SectSavedData.get(server.m_129783_()).clearSocialMentorship(master, pupil);
        if (notifyOnlineParticipants) {
            // Each online player among the two gets an "ended" message naming the other side and a
            // fresh CompanionSync update.
            for (UUID participant : List.of(actor, target)) {
                ServerPlayer player = server.m_6846_().m_11259_(participant);
                if (player != null) {
                    player.m_5661_(text("ended",
                            name(participant.equals(actor) ? target : actor)), false);
                    CompanionSync.send(player, player, true);
                }
            }
        }
        return true;
    }

    /**
     * Ends every link from the dead master without the "ended" message; each pupil instead gets a
     * queued "master_died" notice, delivered at once if loaded.
     */
    public void masterDied(MinecraftServer server, UUID master) {
        forgetAnchor(master);
        for (UUID pupil : pupils(master)) {
            if (!separate(server, master, pupil, false)) continue;
            masterDeathNotices.put(pupil, master);
            m_77762_();
            LivingEntity online = CompanionSync.loaded(server, pupil);
            if (online != null) deliverMasterDeathNotice(online);
        }
        // The dead master, if an online player, is resynced once after all links are gone.
        ServerPlayer onlineMaster = server.m_6846_().m_11259_(master);
        if (onlineMaster != null) CompanionSync.send(onlineMaster, onlineMaster, true);
    }

    public void deliverMasterDeathNotice(LivingEntity pupil) {
        // The notice is consumed for any pupil, but only a player receives a message and a resync.
        UUID dead = masterDeathNotices.remove(pupil.m_20148_());
        if (dead == null) return;
        m_77762_();
        if (pupil instanceof ServerPlayer player) {
            player.m_5661_(text("master_died", name(dead)), false);
            CompanionSync.send(player, player, true);
        }
    }

    public void affinityChanged(MinecraftServer server, UUID first, UUID second, int affinity) {
        // A negative affinity between directly linked actors ends their link, with the usual
        // notifications.
        if (affinity < 0 && connected(first, second)) separate(server, first, second);
    }

    /**
     * Orders two actors by major rank, then realm power index, then step within the realm; a
     * positive result means first is stronger.
     */
    public static int compare(LivingEntity first, LivingEntity second) {
        Realm firstRealm = CompanionActors.realm(first);
        Realm secondRealm = CompanionActors.realm(second);
        // A loose immortal counts at the true immortal major rank, so such a pair is decided by
        // powerIndex instead.
        int firstMajor = firstRealm == Realm.LOOSE_IMMORTAL ? Realm.TRUE_IMMORTAL.majorRank() : firstRealm.majorRank();
        int secondMajor = secondRealm == Realm.LOOSE_IMMORTAL ? Realm.TRUE_IMMORTAL.majorRank() : secondRealm.majorRank();
        int major = Integer.compare(firstMajor, secondMajor);
        if (major != 0) return major;
        if (firstRealm != secondRealm) return Integer.compare(firstRealm.powerIndex(), secondRealm.powerIndex());
        long firstStep = step(first, firstRealm), secondStep = step(second, secondRealm);
        return Long.compare(firstStep, secondStep);
    }
    /**
     * Step within a realm: qi layer for Qi Refining, tribulation count for Loose Immortal,
     * sub-stage ordinal for realms with sub-stages, and 0 otherwise or when neither cultivation
     * data nor a CultivatorLike is available.
     */
    private static long step(LivingEntity actor, Realm realm) {
        CultivationData data = CompanionActors.data(actor);
        CultivatorLike companion = actor instanceof CultivatorLike like ? like : null;
        if (realm == Realm.QI_REFINING) {
            return data != null ? data.getQiLayer()
                    : companion != null ? ((WanderingCultivatorEntity) companion).qiLayer() : 0L;
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            return data != null ? data.getLooseImmortalTribulations()
                    : companion != null ? companion.getLooseImmortalTribulations() : 0L;
        }
        return realm.hasSubStages()
                ? (data != null ? data.getSubStage().ordinal() : companion != null ? companion.getSubStage().ordinal() : 0)
                : 0L;
    }

    /**
     * Builds a tag with the master's name as JSON, the full pupil count and up to six pupil names
     * in insertion order.
     */
    public CompoundTag summary(LivingEntity actor) {
        remember(actor);
        UUID self = actor.m_20148_(); CompoundTag tag = new CompoundTag();
        tag.m_128359_("Master", Component.Serializer.m_130703_(name(master(self))));
        tag.m_128405_("Count", pupils.getOrDefault(self, new LinkedHashSet<>()).size());
        ListTag list = new ListTag();
        int count = 0;
        for (UUID pupil : pupils.getOrDefault(self, new LinkedHashSet<>())) {
            // Stops after six names; with 9 pupils, Count is 9 but Pupils holds 6.
            if (count++ >= 6) break;
            list.add(StringTag.m_129297_(Component.Serializer.m_130703_(name(pupil))));
        }
        tag.m_128365_("Pupils", list); return tag;
    }

    /**
     * Anchors are read last, so only anchors of actors linked by the rebuilt maps are kept.
     */
    public static Mentorship load(CompoundTag root) {
        Mentorship out = new Mentorship();
        for (Tag raw : root.m_128437_("Names", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            // A malformed name entry is skipped instead of failing the whole load.
            try {
                if (tag.m_128403_("Id")) {
                    Component component = Component.Serializer.m_130701_(tag.m_128461_("Name"));
                    if (component != null) out.names.put(tag.m_128342_("Id"), component);
                }
            } catch (RuntimeException ignored) { }
        }
        for (Tag raw : root.m_128437_("Links", 10)) {
            CompoundTag tag = (CompoundTag) raw; if (!tag.m_128403_("Pupil") || !tag.m_128403_("Master")) continue;
            UUID pupil = tag.m_128342_("Pupil"), master = tag.m_128342_("Master"); Set<UUID> ancestry = new HashSet<>(); ancestry.add(pupil);
            // Skip links that would create a cycle or give a pupil a second master.
            UUID cursor = master; while (cursor != null && ancestry.add(cursor)) cursor = out.master(cursor);
            // cursor ends null only if the walk reached a root without meeting the pupil or a
            // repeated id; the link is kept only then and only if the pupil has no master yet, so
            // for duplicate pupil entries the first one read wins.
            if (cursor == null && out.master(pupil) == null) {
                out.masters.put(pupil, master);
                out.pupils.computeIfAbsent(master, ignored -> new LinkedHashSet<>()).add(pupil);
            }
        }
        for (Tag raw : root.m_128437_("MasterDeathNotices", 10)) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.m_128403_("Pupil") && tag.m_128403_("Master")) {
                out.masterDeathNotices.put(tag.m_128342_("Pupil"), tag.m_128342_("Master"));
            }
        }
        for (Tag raw : root.m_128437_("Anchors", 10)) {
            MentorAnchor anchor = MentorAnchor.load((CompoundTag) raw);
            if (anchor != null && out.linked(anchor.id())) out.anchors.put(anchor.id(), anchor);
        }
        return out;
    }

    /**
     * Writes links, names, anchors and pending notices under the keys load reads; pupil sets are
     * not stored because load rebuilds them from Links.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        final var links = new net.minecraft.nbt.ListTag(); final var people = new net.minecraft.nbt.ListTag();
        masters.forEach((pupil, master) -> { CompoundTag tag = new CompoundTag(); tag.m_128362_("Pupil", pupil); tag.m_128362_("Master", master); links.add(tag); });
        names.forEach((id, name) -> { CompoundTag tag = new CompoundTag(); tag.m_128362_("Id", id); tag.m_128359_("Name", Component.Serializer.m_130703_(name)); people.add(tag); });
        final var locations = new net.minecraft.nbt.ListTag();
        anchors.values().forEach(anchor -> locations.add(anchor.save()));
        root.m_128365_("Anchors", locations);
        final var notices = new net.minecraft.nbt.ListTag();
        masterDeathNotices.forEach((pupil, master) -> {
            CompoundTag tag = new CompoundTag(); tag.m_128362_("Pupil", pupil); tag.m_128362_("Master", master); notices.add(tag);
        });
        root.m_128365_("MasterDeathNotices", notices);
        root.m_128365_("Links", links); root.m_128365_("Names", people); return root;
    }
}
