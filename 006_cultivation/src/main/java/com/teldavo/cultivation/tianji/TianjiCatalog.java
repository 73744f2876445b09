/*
 * Builds Tianji leaderboard data from TianjiSavedData, board by board. rows gives each board's
 * ranked list: faction boards get a sorted list of faction tags. ARMAMENT and personal boards get
 * a RankedRows view that turns a record into a tag only when it is read. projection turns every
 * board and audience into ten-entry cards and caches them per server under a time window. snapshot
 * builds one scoped response that includes the viewer's own position. observeEquipment feeds
 * armament rows for refinable items into the ledger.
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

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

public final class TianjiCatalog {
    private TianjiCatalog() { }

    /**
     * One cached build: the window it was made for and, for each audience, one card per board in
     * TianjiBoard order.
     */
    private record Projection(long window, Map<TianjiAudience, List<CompoundTag>> cards) { }
    /**
     * Weak keys let a server's cached projection be dropped once nothing else refers to that
     * server object.
     */
    private static final Map<MinecraftServer, Projection> PROJECTIONS = new WeakHashMap<>();

    public static List<CompoundTag> projection(MinecraftServer server) {
        return projection(server, TianjiAudience.ALL);
    }

    public static List<CompoundTag> projection(MinecraftServer server, TianjiAudience audience) {
        // Integer division groups time values into windows of 100, e.g. 1200 through 1299 all give
        // window 12 and reuse one build.
        long window = server.m_129783_().m_46467_() / 100;
        Projection cached = PROJECTIONS.get(server);
        // A rebuild fills the cards for every audience at once, so the first call in a new window
        // pays for all of them.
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
                    // DRAGON cards start at index 100, giving ranks 101 to 110. With 100 or fewer
                    // rows the loop never runs and the card has no entries.
                    int offset = board == TianjiBoard.DRAGON ? 100 : 0;
                    for (int i = offset; i < Math.min(offset + 10, all.size()); i++) {
                        CompoundTag row = all.get(i).m_6426_();
                        // Rank is 1-based on the whole filtered list, so the last DRAGON row on a
                        // full card gets Rank 110.
                        row.m_128405_("Rank", i + 1);
                        // Projected rows drop Item and Identity, which snapshot rows keep.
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
        // The list handed back is the cached one, shared by every caller in the same window.
        return cached.cards.get(audience);
    }

    private static List<CompoundTag> filtered(List<CompoundTag> source, TianjiBoard board, TianjiAudience audience) {
        // Faction boards and the ALL audience use the source as it is. RankedRows filters raw
        // records before any rendering. Any other list is filtered row by row with
        // audience.includes.
        return audience == TianjiAudience.ALL || board.faction() ? source
                : source instanceof RankedRows<?> ranked ? ranked.filtered(audience)
                : source.stream().filter(row -> audience.includes(board, row)).toList();
    }

    public static List<CompoundTag> rows(MinecraftServer server, TianjiBoard board) {
        TianjiSavedData data = TianjiSavedData.get(server);
        // Faction boards come back as a fully built, sorted list rather than a lazy view.
        if (board.faction()) return factionRows(data, board);
        if (board == TianjiBoard.ARMAMENT) {
            return new RankedRows<>(data.rankedArmaments(), raw -> armamentRow(server, data, raw),
                    (raw, audience) -> {
                        // A row whose Recipient has a person record is judged by that person:
                        // PLAYERS keeps player owners, and any other audience except ALL keeps
                        // non-players. Rows with no known owner fall back to audience.includes on
                        // the raw tag.
                        TianjiRecord owner = raw.m_128403_("Recipient") ? data.person(raw.m_128342_("Recipient")) : null;
                        return owner == null ? audience.includes(board, raw)
                                : audience == TianjiAudience.ALL
                                || owner.player == (audience == TianjiAudience.PLAYERS);
                    },
                    (raw, viewer) -> raw.m_128403_("Recipient") && raw.m_128342_("Recipient").equals(viewer));
        }
        // Faction ids are mapped to names once per rows call, and every row rendered later from
        // this view reuses that map.
        HashMap<String, String> factionNames = new HashMap<>();
        for (CompoundTag f : data.factions()) factionNames.put(f.m_128461_("Id"), f.m_128461_("Name"));
        // The owns test matches a record's id to the viewer, so Self is the viewer's own position
        // on personal boards.
        return new RankedRows<>(data.personal(board),
                person -> personRow(server, data, board, factionNames, person),
                (person, audience) -> audience == TianjiAudience.ALL
                        || person.player == (audience == TianjiAudience.PLAYERS),
                (person, viewer) -> person.id.equals(viewer));
    }

    /**
     * Runs on every get of the view, so each read makes a new tag with the current online state
     * and age.
     */
    private static CompoundTag personRow(MinecraftServer server, TianjiSavedData data, TianjiBoard board,
                                         Map<String, String> factionNames, TianjiRecord person) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("Id", person.id);
        row.m_128359_("Name", Component.Serializer.m_130703_(person.name));
        row.m_128359_("Identity", Component.Serializer.m_130703_(person.identity));
        row.m_128359_("Realm", Component.Serializer.m_130703_(person.realm));
        if (factionNames.containsKey(person.faction)) row.m_128359_("FactionName", factionNames.get(person.faction));
        // Detail starts as the realm text and is replaced below for ALCHEMY and REFINING.
        row.m_128359_("Detail", Component.Serializer.m_130703_(person.realm));
        row.m_128359_("Race", person.race);
        row.m_128379_("Player", person.player);
        row.m_128379_("Online", server.m_6846_().m_11259_(person.id) != null);
        row.m_128379_("Fallen", person.fallen >= 0);
        row.m_128356_("Age", (long) data.currentAge(person));
        // Every board other than ALCHEMY takes CraftRank and Crafted from the refining fields.
        row.m_128405_("CraftRank", board == TianjiBoard.ALCHEMY ? person.alchemyRank : person.refiningRank);
        row.m_128388_("Crafted", board == TianjiBoard.ALCHEMY ? person.pills : person.artifacts);
        if (board == TianjiBoard.ALCHEMY || board == TianjiBoard.REFINING) {
            // The stored rank indexes the rank enum directly, so it must lie within 0 to
            // values().length - 1.
            Component rank = board == TianjiBoard.ALCHEMY
                    ? AlchemyRank.values()[person.alchemyRank].displayName()
                    : RefiningRank.values()[person.refiningRank].displayName();
            // total sums the per-kind counts, e.g. pills {2, 0, 5} gives 7, which goes into
            // tianji.craft_detail with the rank name.
            long total = Arrays.stream(board == TianjiBoard.ALCHEMY ? person.pills : person.artifacts).sum();
            row.m_128359_("Detail", Component.Serializer.m_130703_(Component.m_237110_(
                    "tianji.craft_detail", rank, total)));
        }
        return row;
    }

    private static CompoundTag armamentRow(MinecraftServer server, TianjiSavedData data, CompoundTag raw) {
        CompoundTag row = raw.m_6426_();
        // Owner fields are added only when Recipient names a known person. Otherwise Detail stays
        // the holder name that observeEquipment stored.
        TianjiRecord owner = row.m_128403_("Recipient") ? data.person(row.m_128342_("Recipient")) : null;
        if (owner != null) {
            row.m_128379_("Fallen", owner.fallen >= 0);
            row.m_128379_("Player", owner.player);
            row.m_128359_("OwnerRealm", Component.Serializer.m_130703_(owner.realm));
            row.m_128359_("OwnerIdentity", Component.Serializer.m_130703_(owner.identity));
            // Detail is overwritten with the owner's recorded name in place of the display name
            // captured at observation time.
            row.m_128359_("Detail", Component.Serializer.m_130703_(owner.name));
            row.m_128359_("Race", owner.race);
            row.m_128379_("Online", server.m_6846_().m_11259_(owner.id) != null);
        }
        return row;
    }

    /** Ranked values that are rendered into rows only when accessed. */
    private static final class RankedRows<T> extends AbstractList<CompoundTag> {
        /**
         * size and get follow this list one to one, so an index is always the rank minus one.
         */
        private final List<T> ranked;
        private final Function<T, CompoundTag> render;
        private final BiPredicate<T, TianjiAudience> accepts;
        private final BiPredicate<T, UUID> owns;

        private RankedRows(List<T> ranked, Function<T, CompoundTag> render,
                           BiPredicate<T, TianjiAudience> accepts, BiPredicate<T, UUID> owns) {
            this.ranked = ranked;
            this.render = render;
            this.accepts = accepts;
            this.owns = owns;
        }

        @Override
        public int size() {
            return ranked.size();
        }

        @Override
        public CompoundTag get(int index) {
            // Each call renders anew, so reading the same index twice yields two separate tags.
            return render.apply(ranked.get(index));
        }

        /**
         * Filters raw values and keeps the same callbacks, so positions in the result count only
         * accepted entries.
         */
        private RankedRows<T> filtered(TianjiAudience audience) {
            return new RankedRows<>(ranked.stream().filter(value -> accepts.test(value, audience)).toList(),
                    render, accepts, owns);
        }

        /**
         * Returns the 1-based position of the first value the viewer owns in list order, or -1
         * when none matches.
         */
        private int self(UUID viewer) {
            for (int i = 0; i < ranked.size(); i++) {
                if (owns.test(ranked.get(i), viewer)) return i + 1;
            }
            return -1;
        }
    }

    private static List<CompoundTag> factionRows(TianjiSavedData data, TianjiBoard board) {
        // Each listed faction board keeps only factions of one Race. Any other board gets an empty
        // filter, which keeps every faction.
        String filter = switch (board) {
            case IMMORTAL_SECT -> "human";
            case OTHER_BLOOD -> "half_demon";
            case DEMON_COURT -> "demon";
            default -> "";
        };
        HashMap<String, TianjiRecord> strongest = new HashMap<>();
        for (TianjiRecord person : data.people()) {
            // Records with fallen >= 0, which rows report as Fallen, and records without a faction
            // are skipped.
            if (person.fallen < 0 && !person.faction.isEmpty()) {
                // Keeps whichever member POWER orders first, and on a tie the member met earlier.
                strongest.merge(person.faction, person, (a, b) -> TianjiRecord.POWER.compare(a, b) <= 0 ? a : b);
            }
        }
        return data.factions().stream()
                .filter(t -> t.m_128467_("Ranks").length > 0)
                .peek(t -> {
                    TianjiRecord person = strongest.get(t.m_128461_("Id"));
                    if (person != null) {
                        t.m_128359_("StrongestRealm", Component.Serializer.m_130703_(person.realm));
                    }
                })
                .filter(t -> filter.isEmpty() || filter.equals(t.m_128461_("Race")))
                .sorted((a, b) -> {
                    long[] av = a.m_128467_("Ranks");
                    long[] bv = b.m_128467_("Ranks");
                    for (int i = 0; i < Math.min(av.length, bv.length); i++) {
                        int c = Long.compare(bv[i], av[i]);
                        if (c != 0) return c;
                    }
                    int c = Integer.compare(bv.length, av.length);
                    return c == 0 ? a.m_128461_("Id").compareTo(b.m_128461_("Id")) : c;
                }).toList();
    }

    public static CompoundTag snapshot(MinecraftServer server, UUID viewer, String scope, String selected) {
        return snapshot(server, viewer, scope, selected, TianjiAudience.ALL);
    }

    /**
     * scope "all" or a board id picks the boards. A non-empty selected narrows the result to that
     * board and raises the entry limit from 10 to 100.
     */
    public static CompoundTag snapshot(MinecraftServer server, UUID viewer, String scope, String selected,
                                       TianjiAudience audience) {
        CompoundTag result = new CompoundTag();
        ListTag boards = new ListTag();
        result.m_128359_("Audience", audience.id());
        result.m_128359_("Scope", scope);
        result.m_128359_("Selected", selected);
        for (TianjiBoard board : TianjiBoard.values()) {
            if (!scope.equals("all") && !scope.equals(board.id())) continue;
            if (!selected.isEmpty() && !selected.equals(board.id())) continue;
            List<CompoundTag> all = filtered(rows(server, board), board, audience);
            CompoundTag card = new CompoundTag();
            card.m_128359_("Board", board.id());
            // A selected DRAGON card lists positions 101 to 200 when that many rows exist.
            int offset = board == TianjiBoard.DRAGON ? 100 : 0;
            int limit = selected.isEmpty() ? 10 : 100;
            ListTag entries = new ListTag();
            for (int i = offset; i < Math.min(offset + limit, all.size()); i++) {
                CompoundTag row = all.get(i).m_6426_();
                row.m_128405_("Rank", i + 1);
                entries.add(row);
            }
            // For RankedRows, Self comes from the owns callback over the whole filtered list, not
            // just the returned entries.
            int self = all instanceof RankedRows<?> ranked ? ranked.self(viewer) : -1;
            TianjiRecord me = TianjiSavedData.get(server).person(viewer);
            // Only plain lists reach this scan, which here means faction boards, where a row is
            // the viewer's own when its Id equals the viewer's faction. The scan walks every row,
            // but only the first match sets Self.
            for (int i = 0; !(all instanceof RankedRows) && i < all.size(); i++) {
                CompoundTag row = all.get(i);
                boolean own = board.faction()
                        ? me != null && me.faction.equals(row.m_128461_("Id"))
                        : board == TianjiBoard.ARMAMENT
                        ? row.m_128403_("Recipient") && row.m_128342_("Recipient").equals(viewer)
                        : row.m_128403_("Id") && row.m_128342_("Id").equals(viewer);
                if (own && self < 0) self = i + 1;
            }
            // Self stays -1 when the viewer has no entry or no person record. Total counts the
            // whole filtered list.
            card.m_128405_("Self", self);
            card.m_128405_("Total", all.size());
            card.m_128365_("Entries", entries);
            boards.add(card);
        }
        result.m_128365_("Boards", boards);
        return result;
    }

    /**
     * Returns null for stacks RefinementData rejects. Otherwise the TianjiArtifact id is created
     * once on the stack's tag, so later calls on that stack return the same id.
     */
    public static UUID ensureArtifactId(ItemStack stack) {
        if (!RefinementData.eligible(stack)) return null;
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_("TianjiArtifact")) tag.m_128362_("TianjiArtifact", UUID.randomUUID());
        return tag.m_128342_("TianjiArtifact");
    }

    /**
     * Records every refinable item the entity carries as an armament entry in the ledger.
     */
    public static void observeEquipment(LivingEntity entity,
                                        TianjiSavedData ledger) {
        // The list from TianjiObservation.equipment is appended to, so it must be mutable.
        List<ItemStack> stacks = TianjiObservation.equipment(entity);
        if (entity instanceof ServerPlayer p) {
            for (int i = 0; i < p.m_150109_().m_6643_(); i++) stacks.add(p.m_150109_().m_8020_(i));
        }
        if (entity instanceof CultivatorLike c) {
            for (int i = 0; i < c.m_35311_().m_6643_(); i++) {
                stacks.add(c.m_35311_().m_8020_(i));
            }
        }
        for (ItemStack stack : stacks) {
            UUID artifact = ensureArtifactId(stack); if (artifact == null) continue;
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", artifact);
            row.m_128362_("Recipient", entity.m_20148_());
            row.m_128359_("Name", Component.Serializer.m_130703_(stack.m_41786_()));
            row.m_128359_("Detail", Component.Serializer.m_130703_(entity.m_5446_()));
            // Tier comes from the upgrade registry, then from TreasureEquipment. With neither,
            // Tier is written as 0, and Grade is omitted unless the stack has an explicit grade or
            // is a MengPoStaffItem.
            ItemTier tier = ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
            if (tier == null && stack.m_41720_() instanceof TreasureEquipment t) tier = t.equipmentTier();
            row.m_128405_("Tier", tier == null ? 0 : tier.ordinal());
            row.m_128405_("Refinement", RefinementData.level(stack));
            // Bonus adds every refinement bonus value plus the absolute amount of every attribute
            // modifier in every slot, so +4 and -2 modifiers add 6.
            double bonus = 0;
            for (RefinementBonus b : RefinementBonus.values()) bonus += RefinementData.value(stack, b);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                for (AttributeModifier modifier : stack.m_41638_(slot).values()) {
                    bonus += Math.abs(modifier.m_22218_());
                }
            }
            row.m_128365_("Item", TianjiItemSnapshot.capture(stack));
            row.m_128359_("GradeId", ArtifactGradeData.grade(stack).id());
            if (tier != null || ArtifactGradeData.hasExplicitGrade(stack)
                    || stack.m_41720_() instanceof MengPoStaffItem) {
                row.m_128359_("Grade", Component.Serializer.m_130703_(ArtifactGradeData.grade(stack).displayName()));
            }
            row.m_128347_("Bonus", bonus);
            // The artifact id is the ledger key, so seeing the same stack again goes to the same
            // entry.
            ledger.armament(artifact, row);
        }
    }
}
