/*
 * Keeps a merit ledger for one faction path, holding one row of kills, wards and points per actor.
 * Each row is stored by id in a map and also in one of two sets sorted by ORDER, one for players
 * and one for NPCs, so leaders can be read in rank order. opponent builds the Actor for an
 * attacker on an opposing, non-neutral path. credit swaps that actor's row for an updated one, and
 * save and load move the rows to and from an NBT list. Rows are immutable records, so every update
 * removes the old row from its set before the new row is added.
 */
package com.teldavo.cultivation.cultivation.faction;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.entity.npc.BaiSuzhenEntity;
import com.teldavo.cultivation.entity.npc.NpcSkinPool;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Merit ledger for one faction path, ranking players and NPCs separately by
 * points, then kills.
 */
public final class FortuneMerit {
    public static final int LIMIT = 5;

    public record Actor(UUID id, MoralityHelper.Path side, boolean player, Component name, Component realm, String portrait) {}
    public record Row(Actor actor, long kills, long wards, long points) {}
    /**
     * Points descending, then kills descending, then id. The id tiebreak keeps two actors with
     * equal scores from comparing as 0, which would make the TreeSet drop one of them. Example:
     * rows with 10 points and 3 kills and with 10 points and 5 kills sort with the 5-kill row
     * first.
     */
    public static final Comparator<Row> ORDER = Comparator
        .comparingLong(Row::points).reversed()
        .thenComparing(Comparator.comparingLong(Row::kills).reversed())
        .thenComparing(r -> r.actor.id);

    /**
     * One row per actor id, and that same Row instance sits in whichever of players or npcs
     * matches its actor's player flag.
     */
    private final Map<UUID, Row> members = new HashMap<>();
    private final NavigableSet<Row> players = new TreeSet<>(ORDER);
    private final NavigableSet<Row> npcs = new TreeSet<>(ORDER);

    /**
     * Returns null when the victim is neutral, the resolved attacker is missing or is the victim,
     * the attacker is neutral or on the victim's own path, the attacker is neither a wandering
     * cultivator nor a player, or a player has no cultivation data.
     */
    public static Actor opponent(ServerLevel level, DamageSource source, LivingEntity victim, MoralityHelper.Path victimSide) {
        if (victimSide == MoralityHelper.Path.NEUTRAL) return null;
        LivingEntity actor = CombatAttackerResolver.resolve(level, source);
        MoralityHelper.Path side = FactionFortune.path(actor);
        if (actor == null || actor == victim || side == MoralityHelper.Path.NEUTRAL || side == victimSide)
            return null;
        Component name, realm; String portrait;
        if (actor instanceof WanderingCultivatorEntity npc) {
            name = npc.getCultivatorName();
            // The two special NPC kinds get fixed texture paths, other cultivators get the pool
            // texture for their skin variant, and players get a skin hash from playerPortrait
            // instead.
            portrait = npc instanceof BaiSuzhenEntity ? "teldavo_cultivation:textures/entity/baishe/bai_suzhen.png"
                : npc.isDifuReaper() ? "teldavo_cultivation:textures/entity/soul_reaper.png"
                : NpcSkinPool.texture(npc.getSkinVariant()).toString();
            // Realm text is a copy of the realm name, a space, then the stage name.
            realm = npc.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(npc.stageDisplayName());
        } else if (actor instanceof Player p) {
            name = Component.m_237113_(p.m_36316_().getName());
            portrait = playerPortrait(level, p);
            CultivationData data = CultivationCapability.get(p).orElse(null);
            if (data == null) return null;
            realm = data.realmDisplayName().m_6881_().m_130946_(" ").m_7220_(data.stageDisplayName());
        } else return null;
        // Name and realm go through bounded so oversized text components are not stored or saved.
        return new Actor(actor.m_20148_(), side, actor instanceof Player, bounded(name), bounded(realm), portrait);
    }

    /** Skin texture hash from the session service, or an empty string when unavailable or malformed. */
    private static String playerPortrait(ServerLevel level, Player player) {
        try {
            MinecraftSessionService service = level.m_7654_().m_129925_();
            if (service == null) return "";
            MinecraftProfileTexture texture = service.getTextures(player.m_36316_(), false)
                .get(MinecraftProfileTexture.Type.SKIN);
            String hash = texture == null ? "" : texture.getHash();
            // Keeps only 40 to 64 lowercase hex characters, so a missing skin, a null hash or any
            // other format falls back to the empty string.
            return hash != null && hash.matches("[0-9a-f]{40,64}") ? hash : "";
        } catch (RuntimeException malformedProfile) {
            return "";
        }
    }

    private static Component bounded(Component text) {
        // Keep formatting for small components; oversized ones collapse to at most 64 plain characters.
        return Component.Serializer.m_130703_(text).length() <= 384
            ? text.m_6881_() : Component.m_237113_(text.m_130668_(64));
    }

    private NavigableSet<Row> group(boolean player) { return player ? players : npcs; }

    /**
     * A kill adds one kill, anything else adds one ward, and paid is added to points. The old row
     * is removed from the group given by its own player flag before the new row is built. The
     * incoming actor replaces the stored one, so the latest name, realm and portrait are kept.
     * Example: an old row of 2 kills, 1 ward and 30 points, credited with no kill and 5 paid,
     * becomes 2 kills, 2 wards and 35 points.
     */
    void credit(Actor actor, boolean kill, int paid) {
        Row old = members.get(actor.id);
        if (old != null) group(old.actor.player).remove(old);
        Row row = new Row(actor,
            (old == null ? 0 : old.kills) + (kill ? 1 : 0),
            (old == null ? 0 : old.wards) + (kill ? 0 : 1),
            (old == null ? 0 : old.points) + paid);
        members.put(actor.id, row);
        group(actor.player).add(row);
    }

    /**
     * At most LIMIT rows, best first by ORDER, or an empty list when the group has no rows.
     */
    List<Row> leaders(boolean player) { return group(player).stream().limit(LIMIT).toList(); }

    /**
     * One compound per member, in the map's unordered iteration order. The path is not written;
     * load takes it as a parameter.
     */
    ListTag save() {
        ListTag list = new ListTag();
        for (Row row : members.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", row.actor.id); t.m_128379_("Player", row.actor.player);
            t.m_128359_("Name", Component.Serializer.m_130703_(row.actor.name));
            t.m_128359_("Realm", Component.Serializer.m_130703_(row.actor.realm));
            t.m_128359_("Portrait", row.actor.portrait);
            t.m_128356_("Kills", row.kills); t.m_128356_("Wards", row.wards); t.m_128356_("Points", row.points);
            list.add(t);
        }
        return list;
    }

    /**
     * Merges into any rows already present and gives every loaded actor the side passed in.
     * Missing numeric keys read as 0 and a missing portrait reads as an empty string.
     */
    void load(ListTag list, MoralityHelper.Path side) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Skip entries without an id and ids that are already loaded.
            if (!t.m_128403_("Id") || members.containsKey(t.m_128342_("Id"))) continue;
            Component name = Component.Serializer.m_130701_(t.m_128461_("Name"));
            Component realm = Component.Serializer.m_130701_(t.m_128461_("Realm"));
            // Entries whose stored name or realm JSON does not give a component are dropped.
            if (name == null || realm == null) continue;
            Actor actor = new Actor(t.m_128342_("Id"), side, t.m_128471_("Player"), bounded(name), bounded(realm),
                t.m_128461_("Portrait"));
            Row row = new Row(actor, t.m_128454_("Kills"), t.m_128454_("Wards"), t.m_128454_("Points"));
            members.put(actor.id, row);
            group(actor.player).add(row);
        }
    }
}
