/*
 * Holds the fixed rules for NPC talismans as static helpers. Realm profiles set how many plan
 * types, flows and copies an NPC's natural stock gets. rollNaturalStock builds those plans from a
 * seed taken from the NPC UUID and realm, so the same NPC and realm roll the same stock.
 * Classification helpers tell combat code which stacks are damaging active talismans and which
 * attach to blocks. combatDelayTicks gives the combat controller its seeded gaps of 20 to 100
 * ticks. Trade prices follow from the flow count, and death drops roll each unit on its own at
 * 10%, with a sampling helper that measures the observed rate.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;

/** Stable rules shared by stock generation, inventory, combat, and drop handling. */
public final class NpcTalismanRules {
    /**
     * Each talisman unit in a source stack is kept with this chance, rolled separately per unit.
     */
    public static final double DEATH_DROP_CHANCE = 0.10d;
    /**
     * Inclusive bounds of the gap between NPC talisman uses, giving 20 to 100 ticks.
     */
    public static final int MIN_COMBAT_DELAY_TICKS = 20, MAX_COMBAT_DELAY_TICKS = 100;

    /**
     * Separate salts are mixed into the stock seed and the delay seed, so the two derivations take
     * different inputs for one UUID.
     */
    private static final long NATURAL_STOCK_SALT = 0x4e3854414c49534dL;
    private static final long COMBAT_DELAY_SALT = 0x4e38434f4d424154L;
    /**
     * Caps plan rolls per stock roll; duplicates and failed plans use up attempts, so a stock may
     * hold fewer types than wanted.
     */
    private static final int MAX_UNIQUE_PLAN_ATTEMPTS = 96;

    private NpcTalismanRules() {
    }

    /** The carrier plus every glyph of the plan. A missing plan counts as 0. */
    public static int flowCount(TalismanPlan plan) {
        return plan == null ? 0 : 1 + plan.glyphs().size();
    }

    /**
     * When prepare yields no result, the count is 0.
     */
    public static int flowCount(ItemStack stack) {
        return TalismanExecutor.prepare(stack)
                .map(prepared -> flowCount(prepared.plan()))
                .orElse(0);
    }

    /**
     * Fields are maxFlows, minTypes, maxTypes, minCount and maxCount. MORTAL and null get the
     * all-zero NONE profile, and any realm not listed falls to the default of 5 flows, 4 to 5
     * types and 20 to 64 copies.
     */
    public static Profile profile(Realm realm) {
        if (realm == null || realm == Realm.MORTAL) return Profile.NONE;
        return switch (realm) {
            case QI_REFINING -> new Profile(2, 1, 1, 1, 5);
            case FOUNDATION_BUILDING -> new Profile(2, 1, 1, 1, 5);
            case GOLDEN_CORE, NASCENT_SOUL -> new Profile(3, 2, 2, 5, 10);
            case SOUL_FORMATION, VOID_REFINING -> new Profile(4, 3, 3, 10, 20);
            default -> new Profile(5, 4, 5, 20, 64);
        };
    }

    /** Only natural, chunk-generation and structure spawns receive natural stock. */
    public static boolean isNaturalStockSpawnReason(MobSpawnType reason) {
        return reason == MobSpawnType.NATURAL
                || reason == MobSpawnType.CHUNK_GENERATION
                || reason == MobSpawnType.STRUCTURE;
    }

    public static RandomSource naturalStockRandom(UUID npcId, Realm realm) {
        long most = npcId == null ? 0L : npcId.getMostSignificantBits();
        long least = npcId == null ? 0L : npcId.getLeastSignificantBits();
        // The seed depends only on the UUID halves, the realm ordinal (-1 for null) and a salt,
        // mixed by mix64, so the same inputs give the same seed.
        long seed = mix64(most ^ Long.rotateLeft(least, 23)
                ^ NATURAL_STOCK_SALT
                ^ (realm == null ? -1 : realm.ordinal()) * -7046029254386353131L);
        return RandomSource.m_216335_(seed);
    }

    public static List<StockEntry> rollNaturalStock(UUID npcId, Realm realm) {
        Profile profile = profile(realm);
        // A maxFlows of 0, as in NONE, means an empty stock.
        if (profile.maxFlows() == 0) return List.of();
        RandomSource random = naturalStockRandom(npcId, realm);
        // Example for GOLDEN_CORE: 2 types are wanted, each later given 5 to 10 copies.
        int wantedTypes = betweenInclusive(random, profile.minTypes(), profile.maxTypes());
        List<StockEntry> stock = new ArrayList<>(wantedTypes);
        Set<TalismanPlan> unique = new LinkedHashSet<>();
        int attempts = 0;
        // attempts++ runs before the comparison, so at most 96 plans are rolled even when fewer
        // types are found.
        while (stock.size() < wantedTypes && attempts++ < MAX_UNIQUE_PLAN_ATTEMPTS) {
            TalismanPlan plan = rollLegalPlan(random, profile.maxFlows(), realm);
            // Null plans from failed rolls and plans equal to one already taken are dropped.
            if (plan != null && unique.add(plan)) {
                stock.add(new StockEntry(plan,
                        betweenInclusive(random, profile.minCount(), profile.maxCount())));
            }
        }
        return List.copyOf(stock);
    }

    /** Rolls a random plan that passes the compiler, or null if none could be built. */
    private static TalismanPlan rollLegalPlan(RandomSource random, int maxFlows, Realm realm) {
        // Fewer than 2 flows cannot hold the carrier plus a manifestation, so no plan is built.
        if (random == null || maxFlows < 2) return null;
        List<TalismanUseMode> modes = new ArrayList<>();
        modes.add(TalismanUseMode.ACTIVE);
        // PASSIVE and ATTACH need a trigger and a manifestation, which is 3 flows, so they are
        // offered only when maxFlows is at least 3.
        if (maxFlows >= 3) {
            modes.add(TalismanUseMode.PASSIVE);
            modes.add(TalismanUseMode.ATTACH);
        }
        TalismanUseMode mode = modes.get(random.m_188503_(modes.size()));
        int minimumFlows = mode == TalismanUseMode.ACTIVE ? 2 : 3;
        // Example: maxFlows 4 with ATTACH gives 3 or 4 flows, that is 2 or 3 glyphs.
        int wantedFlows = betweenInclusive(random, minimumFlows, maxFlows);
        int wantedGlyphs = wantedFlows - 1;
        List<ResourceLocation> glyphs = new ArrayList<>(wantedGlyphs);
        // Trigger before manifestation keeps tail order legal by construction.
        if (mode != TalismanUseMode.ACTIVE) {
            List<TalismanGlyphDefinition> triggers = TalismanGlyphCatalog.availableFor(mode)
                    .stream()
                    .filter(definition -> definition.category()
                            == TalismanGlyphCategory.TRIGGER)
                    .filter(definition -> mode != TalismanUseMode.ATTACH
                            || TalismanTriggerType.fromGlyph(definition.id())
                            .map(TalismanTriggerType::supportsBlockAnchor)
                            .orElse(false))
                    .toList();
            if (triggers.isEmpty()) return null;
            glyphs.add(triggers.get(random.m_188503_(triggers.size())).id());
        }
        // Only manifestations allowed at this realm.
        List<TalismanGlyphDefinition> manifestations = TalismanGlyphCatalog.availableFor(mode)
                .stream()
                .filter(definition -> definition.category()
                        == TalismanGlyphCategory.MANIFESTATION)
                .filter(definition -> isManifestationAllowedAtRealm(definition, realm))
                .toList();
        if (manifestations.isEmpty()) return null;
        glyphs.add(manifestations.get(random.m_188503_(manifestations.size()))
                .id());
        // Each extra glyph is drawn from the non-trigger glyphs whose addition still compiles; if
        // none does, null is returned without backtracking.
        while (glyphs.size() < wantedGlyphs) {
            List<ResourceLocation> legalExtensions = new ArrayList<>();
            for (TalismanGlyphDefinition definition
                    : TalismanGlyphCatalog.availableFor(mode)) {
                if (definition.category() == TalismanGlyphCategory.TRIGGER) continue;
                if (definition.category() == TalismanGlyphCategory.MANIFESTATION
                        && !isManifestationAllowedAtRealm(definition, realm)) {
                    continue;
                }
                List<ResourceLocation> candidateGlyphs = new ArrayList<>(glyphs);
                candidateGlyphs.add(definition.id());
                TalismanPlan candidate = TalismanPlan.current(mode, candidateGlyphs);
                if (TalismanCompiler.compile(candidate).isSuccess()) {
                    legalExtensions.add(definition.id());
                }
            }
            if (legalExtensions.isEmpty()) return null;
            glyphs.add(legalExtensions.get(random.m_188503_(
                    legalExtensions.size())));
        }
        TalismanPlan plan = TalismanPlan.current(mode, glyphs);
        // The final compile also covers plans that got no extensions, such as a trigger plus a
        // manifestation.
        return TalismanCompiler.compile(plan).isSuccess() ? plan : null;
    }

    private static boolean isManifestationAllowedAtRealm(
            TalismanGlyphDefinition definition, Realm realm) {
        // Non-manifestation behaviors always pass; manifestations defer to
        // TalismanManifestationSpellLinks for this realm.
        return !(definition.behavior() instanceof TalismanGlyphBehavior.Manifestation manifestation)
                || TalismanManifestationSpellLinks.isManifestationAllowedAtRealm(
                manifestation.type(), realm);
    }

    public static boolean isTalisman(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof InscribedTalismanItem;
    }

    /**
     * Active mode alone is not enough; the compiled talisman must also have the DAMAGE
     * manifestation capability.
     */
    public static boolean isCombatActive(ItemStack stack) {
        return TalismanExecutor.prepare(stack)
                .map(prepared -> prepared.compiled().useMode() == TalismanUseMode.ACTIVE
                        && prepared.compiled().hasManifestationCapability(
                                TalismanManifestationCapability.DAMAGE))
                .orElse(false);
    }

    public static boolean isBlockAttach(ItemStack stack) {
        // True only when the prepared talisman resolves an attachment trigger and that trigger
        // type supports a block anchor.
        return TalismanExecutor.prepare(stack)
                .flatMap(TalismanExecutor::resolveAttachmentTrigger)
                .map(TalismanTriggerType::supportsBlockAnchor)
                .orElse(false);
    }

    /** Price in low spirit stones: n * (n - 1) / 2 for 2 to 5 flows, otherwise 0. */
    public static int tradeLowSpiritStoneCost(ItemStack stack) {
        int flows = flowCount(stack);
        // Example: 4 flows cost 4 * 3 / 2 = 6 low stones; 1 flow, or 6 or more flows, cost 0.
        return flows >= 2 && flows <= 5 ? flows * (flows - 1) / 2 : 0;
    }

    public static int tradeFavorabilityValue(ItemStack stack) {
        // Favorability is the stone count times the shop value of one low spirit stone; a cost of
        // zero gives 0.
        int lowStones = tradeLowSpiritStoneCost(stack);
        return lowStones <= 0 ? 0 : lowStones * SectShopPricing.spiritStoneValue(
                ModItems.LOW_SPIRIT_STONE.get());
    }

    /** Rejection-free deterministic 1–5 second gate from the NPC, sequence, and a salt. */
    public static int combatDelayTicks(UUID npcId, long sequence) {
        long most = npcId == null ? 0L : npcId.getMostSignificantBits();
        long least = npcId == null ? 0L : npcId.getLeastSignificantBits();
        // The same NPC and sequence give the same delay, including after a reload; the bound of 81
        // yields 20 plus 0..80, so 20 to 100 ticks.
        long seed = mix64(most ^ Long.rotateLeft(least, 31)
                ^ COMBAT_DELAY_SALT
                ^ sequence * -3372029247567499371L);
        return MIN_COMBAT_DELAY_TICKS
                + RandomSource.m_216335_(seed).m_188503_(MAX_COMBAT_DELAY_TICKS
                - MIN_COMBAT_DELAY_TICKS + 1);
    }

    /** Public wrapper around the controller's short-term sample check. */
    public static boolean shortTermCannotWinSample(int combatTicks,
            float targetDamageFraction, float npcDamageFraction,
            float targetHealthFraction, float targetToNpcMaxHealthRatio) {
        return NpcTalismanCombatController.shortTermSampleQualifies(combatTicks,
                targetDamageFraction, npcDamageFraction, targetHealthFraction,
                targetToNpcMaxHealthRatio);
    }

    /** Rolls once per talisman in the stack (up to its max stack size) and returns the roll count. */
    public static int collectDeathDrops(ItemStack source, RandomSource random,
                                        Consumer<ItemStack> destination) {
        // Invalid arguments give 0 rolls and emit nothing.
        if (!isTalisman(source) || random == null || destination == null) return 0;
        // The roll count is clamped to 0..max stack size; for example, 70 units of an item that
        // stacks to 64 roll 64 times.
        int rolls = Math.min(Math.max(0, source.m_41613_()), source.m_41741_());
        int drops = 0;
        for (int index = 0; index < rolls; index++) {
            if (random.m_188500_() < DEATH_DROP_CHANCE) drops++;
        }
        // All kept units leave as one copy of the source with its count set to the number of
        // drops.
        if (drops > 0) {
            ItemStack result = source.m_41777_();
            result.m_41764_(drops);
            destination.accept(result);
        }
        // Returns rolls, not drops; the drops are seen only through the destination.
        return rolls;
    }

    /** Collects death drops from every stack and returns the total roll count. */
    public static int appendDeathDrops(List<ItemStack> sources, RandomSource random,
                                       Consumer<ItemStack> destination) {
        if (sources == null || random == null || destination == null) return 0;
        int rolls = 0;
        // Roll counts add up across stacks; non-talisman entries add 0.
        for (ItemStack stack : sources) rolls += collectDeathDrops(stack, random, destination);
        return rolls;
    }

    public static DeathDropSample sampleDeathDrops(int units, long seed) {
        // Negative unit counts are treated as 0; every chunk draws from this one seeded source.
        int bounded = Math.max(0, units);
        RandomSource random = RandomSource.m_216335_(seed);
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIREBALL));
        ItemStack template = InscribedTalismanItem.create(plan);
        // An empty template gives a zero sample.
        if (template.m_41619_()) return new DeathDropSample(0L, 0L);
        long rolls = 0L;
        // Array holder so the callback can accumulate the dropped count.
        long[] drops = {0L};
        int remaining = bounded;
        while (remaining > 0) {
            ItemStack source = template.m_41777_();
            source.m_41764_(Math.min(remaining, source.m_41741_()));
            rolls += collectDeathDrops(source, random, result ->
                    drops[0] += result.m_41613_());
            // remaining falls by each chunk's size; for example, 150 units with a stack size of 64
            // run as 64, 64 and 22.
            remaining -= source.m_41613_();
        }
        return new DeathDropSample(rolls, drops[0]);
    }

    private static int betweenInclusive(RandomSource random, int minimum, int maximum) {
        // When maximum is not above minimum, minimum is returned without drawing a value.
        return maximum <= minimum ? minimum
                : minimum + random.m_188503_(maximum - minimum + 1);
    }

    private static long mix64(long value) {
        // Xor-shift and multiply steps spread the input bits across the result.
        value ^= value >>> 30; value *= -4658895280553007687L;
        value ^= value >>> 27; value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public record Profile(int maxFlows, int minTypes, int maxTypes,
                          int minCount, int maxCount) {
        private static final Profile NONE = new Profile(0, 0, 0, 0, 0);

        public Profile {
            // Rejects negative values and inverted ranges; the all-zero NONE passes.
            if (maxFlows < 0 || minTypes < 0 || maxTypes < minTypes
                    || minCount < 0 || maxCount < minCount) {
                throw new IllegalArgumentException(
                        "Invalid NPC talisman profile");
            }
        }
    }

    public record StockEntry(TalismanPlan plan, int count) {
        public StockEntry {
            // Counts must lie in 1..64 and the plan must compile.
            if (plan == null || count < 1 || count > 64
                    || !TalismanCompiler.compile(plan).isSuccess()) {
                throw new IllegalArgumentException(
                        "Invalid natural talisman stock entry");
            }
        }

        /** Creates the stack through InscribedTalismanItem, capped at its max stack size. */
        public ItemStack createStack() {
            ItemStack stack = InscribedTalismanItem.create(plan);
            // An empty stack is returned as it is; otherwise the count is capped, so a count of 64
            // for an item that stacks to 16 gives 16.
            if (!stack.m_41619_()) stack.m_41764_(Math.min(count,
                    stack.m_41741_()));
            return stack;
        }
    }

    /** Outcome of a sampled death-drop run. */
    public record DeathDropSample(long rolls, long drops) {
        public double observedRate() {
            // Zero rolls give a rate of 0 rather than dividing by zero; for example, 1000 rolls
            // and 98 drops give 0.098.
            return rolls <= 0L ? 0.0d : (double) drops / (double) rolls;
        }
    }
}
