/*
 * Turns saved Tianji data into ranked NBT rows for each board and packages them for viewers.
 * rows() is the common source for the other methods: faction boards rank faction Ranks arrays, the
 * armament board sorts ledger entries joined with their owners' records, and personal boards keep
 * the saved per-board order. projection() caches ten-entry cards for every audience per server and
 * per 100-tick window, with Item and Identity removed. snapshot() builds cards fresh on each call
 * and adds the viewer's own rank. observeEquipment() fills the armament ledger from what an entity
 * carries and stamps each eligible stack with a lasting id.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

/**
 * Builds Tianji leaderboard rows, cached projections and viewer snapshots from the saved Tianji data.
 */
public final class TianjiCatalog {
    private TianjiCatalog() {}
    /** Cached top-ten cards per audience for one 100-tick window. */
    private record Projection(long window, Map<TianjiAudience, List<CompoundTag>> cards) {}
    /** Weak keys let restarts collect the previous MinecraftServer instance's cache. */
    private static final Map<MinecraftServer, Projection> PROJECTIONS = new WeakHashMap<>();

    /** Returns the cached projection for all audiences combined. */
    public static List<CompoundTag> projection(MinecraftServer server) { return projection(server, TianjiAudience.ALL); }

    /** Returns the cached projection for one audience, rebuilding all views once per 100-tick window. */
    public static List<CompoundTag> projection(MinecraftServer server, TianjiAudience audience) {
        // Integer division groups game time into windows: ticks 0–99 are window 0 and ticks
        // 100–199 are window 1, so within one window every call reuses the same cards.
        long window = server.m_129783_().m_46467_() / 100;
        Projection cached = PROJECTIONS.get(server);
        // A rebuild fills every audience at once, so a request for one audience also prepares the
        // others.
        if (cached == null || cached.window != window) {
            EnumMap<TianjiAudience, List<CompoundTag>> cards = new EnumMap<>(TianjiAudience.class);
            for (TianjiAudience value : TianjiAudience.values()) cards.put(value, new ArrayList<>());
            for (TianjiBoard board : TianjiBoard.values()) {
                List<CompoundTag> source = rows(server, board);
                for (TianjiAudience value : TianjiAudience.values()) {
                    CompoundTag card = new CompoundTag();
                    card.m_128359_("Board", board.id());
                    ListTag entries = new ListTag();
                    List<CompoundTag> all = filtered(source, board, value);
                    // The Dragon board skips its first hundred ranks. With 250 rows its card shows
                    // ranks 101 to 110, and with 100 or fewer rows the card has no entries.
                    int offset = board == TianjiBoard.DRAGON ? 100 : 0;
                    for (int i = offset; i < Math.min(offset + 10, all.size()); i++) {
                        // Copy the row before stripping item and identity data from the projected entry.
                        CompoundTag row = all.get(i).m_6426_();
                        // Rank is the position in the audience-filtered list, so the same row can
                        // carry different ranks in different audience cards.
                        row.m_128405_("Rank", i + 1);
                        row.m_128473_("Item");
                        row.m_128473_("Identity");
                        entries.add(row);
                    }
                    card.m_128365_("Entries", entries);
                    cards.get(value).add(card);
                }
            }
            cached = new Projection(window, cards);
            PROJECTIONS.put(server, cached);
        }
        // Every caller in the same window receives the same cached list instance.
        return cached.cards.get(audience);
    }

    /** Filters personal and armament rows by audience; faction boards are never filtered. */
    private static List<CompoundTag> filtered(List<CompoundTag> source, TianjiBoard board, TianjiAudience audience) {
        // For ALL or a faction board the source list itself is returned, not a filtered copy.
        return audience == TianjiAudience.ALL || board.faction() ? source : source.stream().filter(row -> audience.includes(board, row)).toList();
    }

    /** Produces one board's ordered rows with live online flags. */
    public static List<CompoundTag> rows(MinecraftServer server, TianjiBoard board) {
        TianjiSavedData data = TianjiSavedData.get(server);
        if (board.faction()) return factionRows(data, board);
        // Armament tags returned by armaments() are written to directly with the owner's current
        // state. They are then sorted by Tier descending, Bonus descending, Refinement descending
        // and finally Id ascending. For example, two tier-3 items with bonuses 12.5 and 8.0 put
        // the 12.5 item first.
        if (board == TianjiBoard.ARMAMENT) return data.armaments().stream().map(armament -> {
            // If there is no Recipient or no matching person, the tag keeps whatever owner fields
            // it already had.
            TianjiRecord owner = armament.m_128403_("Recipient") ? data.person(armament.m_128342_("Recipient")) : null;
            if (owner != null) {
                // A negative fallen value marks a living person, and any value of zero or more
                // sets Fallen.
                armament.m_128379_("Fallen", owner.fallen >= 0);
                armament.m_128379_("Player", owner.player);
                armament.m_128359_("OwnerRealm", Component.Serializer.m_130703_(owner.realm));
                armament.m_128359_("OwnerIdentity", Component.Serializer.m_130703_(owner.identity));
                armament.m_128359_("Detail", Component.Serializer.m_130703_(owner.name));
                armament.m_128359_("Race", owner.race);
                // The player-list lookup by UUID gives a live online flag, which is recomputed on
                // every call.
                armament.m_128379_("Online", server.m_6846_().m_11259_(owner.id) != null);
            }
            return armament;
        }).sorted(Comparator.comparingInt((CompoundTag tag) -> tag.m_128451_("Tier")).reversed()
            .thenComparing(Comparator.comparingDouble((CompoundTag tag) -> tag.m_128459_("Bonus")).reversed())
            .thenComparing(Comparator.comparingInt((CompoundTag tag) -> tag.m_128451_("Refinement")).reversed())
            .thenComparing(tag -> tag.m_128342_("Id"))).toList();
        List<CompoundTag> result = new ArrayList<>();
        // Maps faction id to name. A person whose faction id is absent from this map gets no
        // FactionName.
        HashMap<String, String> factionNames = new HashMap<>();
        for (CompoundTag f : data.factions()) factionNames.put(f.m_128461_("Id"), f.m_128461_("Name"));
        // Personal boards keep the order returned by data.personal(board), because no sorting
        // happens here.
        for (TianjiRecord person : data.personal(board)) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", person.id);
            row.m_128359_("Name", Component.Serializer.m_130703_(person.name));
            row.m_128359_("Identity", Component.Serializer.m_130703_(person.identity));
            row.m_128359_("Realm", Component.Serializer.m_130703_(person.realm));
            if (factionNames.containsKey(person.faction)) row.m_128359_("FactionName", factionNames.get(person.faction));
            // Detail starts as the realm and is overwritten below for the Alchemy and Refining
            // boards.
            row.m_128359_("Detail", Component.Serializer.m_130703_(person.realm));
            row.m_128359_("Race", person.race);
            row.m_128379_("Player", person.player);
            row.m_128379_("Online", server.m_6846_().m_11259_(person.id) != null);
            row.m_128379_("Fallen", person.fallen >= 0);
            row.m_128356_("Age", data.currentAge(person));
            // CraftRank and Crafted are written on every personal board, and any board other than
            // Alchemy uses the refining values.
            row.m_128405_("CraftRank", board == TianjiBoard.ALCHEMY ? person.alchemyRank : person.refiningRank);
            row.m_128388_("Crafted", board == TianjiBoard.ALCHEMY ? person.pills : person.artifacts);
            if (board == TianjiBoard.ALCHEMY || board == TianjiBoard.REFINING) {
                // The stored rank is used directly as an enum index, so it must lie within that
                // enum's range.
                Component rank = board == TianjiBoard.ALCHEMY
                    ? AlchemyRank.values()[person.alchemyRank].displayName() : RefiningRank.values()[person.refiningRank].displayName();
                // Total is the sum of the count array; for example, pills of {3, 0, 2} give 5.
                long total = Arrays.stream(board == TianjiBoard.ALCHEMY ? person.pills : person.artifacts).sum();
                row.m_128359_("Detail", Component.Serializer.m_130703_(Component.m_237110_("tianji.craft_detail", rank, total)));
            }
            result.add(row);
        }
        return result;
    }

    /** Ranks factions by their Ranks arrays, optionally restricted to one race. */
    private static List<CompoundTag> factionRows(TianjiSavedData data, TianjiBoard board) {
        // Race filter for the race-specific faction boards. Other faction boards get an empty
        // string, which keeps factions of every race.
        String filter = board == TianjiBoard.IMMORTAL_SECT ? "human" : board == TianjiBoard.OTHER_BLOOD ? "half_demon"
            : board == TianjiBoard.DEMON_COURT ? "demon" : "";
        HashMap<String, TianjiRecord> strongest = new HashMap<>();
        // Keep the strongest living member of each faction.
        for (TianjiRecord person : data.people()) {
            // On a tie the member already stored is kept, so each faction ends up with the first
            // member that POWER orders earliest.
            if (person.fallen < 0 && !person.faction.isEmpty()) strongest.merge(person.faction, person, (a, b) -> TianjiRecord.POWER.compare(a, b) <= 0 ? a : b);
        }
        // Factions with an empty Ranks array are dropped first. peek then writes StrongestRealm
        // onto every remaining faction tag before the race filter, so factions of other races are
        // annotated too.
        return data.factions().stream().filter(t -> t.m_128467_("Ranks").length > 0).peek(t -> {
            TianjiRecord person = strongest.get(t.m_128461_("Id"));
            if (person != null) t.m_128359_("StrongestRealm", Component.Serializer.m_130703_(person.realm));
        }).filter(t -> filter.isEmpty() || filter.equals(t.m_128461_("Race"))).sorted((a, b) -> {
            // Ranks arrays compare element by element with higher values first. When one array is
            // a prefix of the other, the longer one ranks higher, and equal arrays fall back to Id
            // ascending. For example, [5, 2] beats [5, 1], and [5, 2, 1] beats [5, 2].
            long[] av = a.m_128467_("Ranks"), bv = b.m_128467_("Ranks");
            for (int i = 0; i < Math.min(av.length, bv.length); i++) { int c = Long.compare(bv[i], av[i]); if (c != 0) return c; }
            int c = Integer.compare(bv.length, av.length);
            return c == 0 ? a.m_128461_("Id").compareTo(b.m_128461_("Id")) : c;
        }).toList();
    }

    /** Builds a snapshot for all audiences combined. */
    public static CompoundTag snapshot(MinecraftServer server, UUID viewer, String scope, String selected) { return snapshot(server, viewer, scope, selected, TianjiAudience.ALL); }

    /** Builds bounded board cards plus the viewer's own rank and the total row count. */
    public static CompoundTag snapshot(MinecraftServer server, UUID viewer, String scope, String selected, TianjiAudience audience) {
        CompoundTag result = new CompoundTag();
        ListTag boards = new ListTag();
        result.m_128359_("Audience", audience.id());
        result.m_128359_("Scope", scope);
        result.m_128359_("Selected", selected);
        for (TianjiBoard board : TianjiBoard.values()) {
            // A board is skipped when scope is neither "all" nor its id, or when selected is
            // non-empty and names another board. So scope "all" with one board selected yields
            // just that board's card.
            if (!scope.equals("all") && !scope.equals(board.id()) || !selected.isEmpty() && !selected.equals(board.id())) continue;
            // Unlike projection(), rows are rebuilt on every call and keep their Item and Identity
            // data.
            List<CompoundTag> all = filtered(rows(server, board), board, audience);
            CompoundTag card = new CompoundTag();
            card.m_128359_("Board", board.id());
            int offset = board == TianjiBoard.DRAGON ? 100 : 0;
            // The overview sends up to 10 rows per board and a single selected board up to 100,
            // both starting after the Dragon offset.
            int limit = selected.isEmpty() ? 10 : 100;
            // A board card carries only a bounded page of ranks, while Total still lets the client describe the hidden remainder.
            ListTag entries = new ListTag();
            for (int i = offset; i < Math.min(offset + limit, all.size()); i++) {
                CompoundTag row = all.get(i).m_6426_();
                row.m_128405_("Rank", i + 1);
                entries.add(row);
            }
            // Self stays -1 when no row belongs to the viewer.
            int self = -1;
            TianjiRecord me = TianjiSavedData.get(server).person(viewer);
            // Self-rank must inspect the complete ranked list instead of merely the transmitted rows.
            for (int i = 0; i < all.size(); i++) {
                CompoundTag row = all.get(i);
                // Faction rows match the viewer's faction id, armament rows match Recipient, and
                // personal rows match Id. A viewer without a saved record never owns a faction
                // row.
                boolean own = board.faction()
                    ? me != null && me.faction.equals(row.m_128461_("Id"))
                    : board == TianjiBoard.ARMAMENT
                        ? row.m_128403_("Recipient") && row.m_128342_("Recipient").equals(viewer)
                        : row.m_128403_("Id") && row.m_128342_("Id").equals(viewer);
                // Only the first match is kept, which is the best rank when a viewer owns several
                // armament rows.
                if (own && self < 0) self = i + 1;
            }
            card.m_128405_("Self", self);
            // Total counts every filtered row, including the Dragon ranks skipped by the offset.
            card.m_128405_("Total", all.size());
            card.m_128365_("Entries", entries);
            boards.add(card);
        }
        result.m_128365_("Boards", boards);
        return result;
    }

    /** Records every refinement-eligible equipped or stored item of an entity in the armament ledger. */
    public static void observeEquipment(LivingEntity entity, TianjiSavedData ledger) {
        // The returned list must accept additions, because inventory slots are appended to it
        // below.
        List<ItemStack> stacks = TianjiObservation.equipment(entity);
        // A stack that appears both in the equipment list and in the inventory is recorded twice
        // under the same TianjiArtifact id.
        if (entity instanceof ServerPlayer p) for (int i = 0; i < p.m_150109_().m_6643_(); i++) stacks.add(p.m_150109_().m_8020_(i));
        if (entity instanceof CultivatorLike c) for (int i = 0; i < c.m_35311_().m_6643_(); i++) stacks.add(c.m_35311_().m_8020_(i));
        for (ItemStack stack : stacks) {
            if (!RefinementData.eligible(stack)) continue;
            // The tag is created if absent, so the id written next is stored on the stack itself.
            CompoundTag itemTag = stack.m_41784_();
            // The random id is assigned only once and reused afterwards, so the ledger follows the
            // same item across observations and holders.
            if (!itemTag.m_128403_("TianjiArtifact")) itemTag.m_128362_("TianjiArtifact", UUID.randomUUID());
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", itemTag.m_128342_("TianjiArtifact"));
            row.m_128362_("Recipient", entity.m_20148_());
            row.m_128359_("Name", Component.Serializer.m_130703_(stack.m_41786_()));
            // Detail holds the holder's display name at observation time.
            row.m_128359_("Detail", Component.Serializer.m_130703_(entity.m_5446_()));
            ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
            if (tier == null && stack.m_41720_() instanceof TreasureEquipment treasure) tier = treasure.equipmentTier();
            // Untiered items store 0, the same value as the first ItemTier.
            row.m_128405_("Tier", tier == null ? 0 : tier.ordinal());
            row.m_128405_("Refinement", RefinementData.level(stack));
            // Bonus adds all refinement bonus values to the absolute modifier amounts. For
            // example, refinement values 2 and 1.5 with modifiers +4 and -3 give 2 + 1.5 + 4 + 3 =
            // 10.5.
            double bonus = 0;
            for (RefinementBonus b : RefinementBonus.values()) bonus += RefinementData.value(stack, b);
            // Add the absolute amounts of the item's attribute modifiers across all slots.
            for (EquipmentSlot slot : EquipmentSlot.values()) for (AttributeModifier modifier : stack.m_41638_(slot).values()) bonus += Math.abs(modifier.m_22218_());
            row.m_128365_("Item", TianjiItemSnapshot.capture(stack));
            // Only tiered, explicitly graded or Meng Po staff items carry a grade.
            if (tier != null || ArtifactGradeData.hasExplicitGrade(stack) || stack.m_41720_() instanceof MengPoStaffItem) {
                row.m_128359_("Grade", Component.Serializer.m_130703_(ArtifactGradeData.grade(stack).displayName()));
            }
            row.m_128347_("Bonus", bonus);
            // The row is stored under the item's TianjiArtifact id.
            ledger.armament(itemTag.m_128342_("TianjiArtifact"), row);
        }
    }
}
