/*
 * Builds a repeatable set of active talisman spells for an NPC from its UUID and cultivation
 * realm. Realms are grouped into rungs that fix how many spells an NPC gets and how many glyph
 * cells each spell has. A seed mixed from the UUID, the rung and a per-purpose salt drives every
 * random choice, so the same inputs reproduce the same draws. Each spell is grown one glyph at a
 * time, and each partial plan must compile as an active plan within a complexity cap before it is
 * kept. Repeated compiled plans among one NPC's spells are rejected by canonical hash.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphFunction;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Deterministic generator for active NPC talisman spells. */
public final class NpcCustomSpellRules {

    /**
     * Upper bound for any realm's spell count; SpellCountRange rejects a larger maximum.
     */
    public static final int MAX_SPELL_COUNT = 5;

    /**
     * Replaces a null NPC id, so seeding and the stored spell owner still have a UUID to use.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Separate salts give the spell-count draw and the plan draws independent random streams from
     * the same NPC and rung.
     */
    private static final long SPELL_COUNT_SALT = 5636047492426777428L;
    private static final long SPELL_PLAN_SALT = 5636047492426780748L;
    /**
     * Caps retries for one spell. When every attempt fails, generateOne returns null and generate
     * returns an empty list.
     */
    private static final int MAX_PLAN_ATTEMPTS_PER_SPELL = 128;

    private NpcCustomSpellRules() {
    }

    public record SpellCountRange(int minimum, int maximum) {

        /**
         * Enforces 0 <= minimum <= maximum <= MAX_SPELL_COUNT for every range built in the realm
         * table below.
         */
        public SpellCountRange {
            if (minimum < 0 || maximum < minimum || maximum > MAX_SPELL_COUNT) {
                throw new IllegalArgumentException("Invalid NPC custom-spell count range");
            }
        }

        /**
         * Inclusive at both ends, so (4, 5) contains both 4 and 5.
         */
        public boolean contains(int count) {
            return count >= minimum && count <= maximum;
        }
    }

    /**
     * generate subtracts one from this to get a spell's glyph count, manifestation included. For
     * example, GOLDEN_CORE gives 3, so its largest spell is one manifestation plus one evolution.
     * A null realm counts as MORTAL, which gives 0.
     */
    public static int maxFlowCount(Realm realm) {
        return switch (safeRealm(realm)) {
            case MORTAL -> 0;
            case QI_REFINING, FOUNDATION_BUILDING -> 2;
            case GOLDEN_CORE, NASCENT_SOUL -> 3;
            case SOUL_FORMATION, VOID_REFINING -> 4;
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE,
                 TRUE_IMMORTAL, LOOSE_IMMORTAL -> 5;
            default -> 5;
        };
    }

    /**
     * Groups realms into rungs 0 to 4 that match the flow-count buckets. identityRandom seeds from
     * the rung, so two realms on one rung give the same seed for the same NPC.
     */
    public static int ladderRung(Realm realm) {
        return switch (safeRealm(realm)) {
            case MORTAL -> 0;
            case QI_REFINING, FOUNDATION_BUILDING -> 1;
            case GOLDEN_CORE, NASCENT_SOUL -> 2;
            case SOUL_FORMATION, VOID_REFINING -> 3;
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE,
                 TRUE_IMMORTAL, LOOSE_IMMORTAL -> 4;
            default -> 4;
        };
    }

    /**
     * Each rung below the top fixes an exact count equal to its rung number. Only the top rung
     * leaves a choice, between 4 and MAX_SPELL_COUNT.
     */
    public static SpellCountRange spellCountRange(Realm realm) {
        return switch (safeRealm(realm)) {
            case MORTAL -> new SpellCountRange(0, 0);
            case QI_REFINING, FOUNDATION_BUILDING -> new SpellCountRange(1, 1);
            case GOLDEN_CORE, NASCENT_SOUL -> new SpellCountRange(2, 2);
            case SOUL_FORMATION, VOID_REFINING -> new SpellCountRange(3, 3);
            case BODY_INTEGRATION, MAHAYANA, TRIBULATION_TRANSCENDENCE,
                 TRUE_IMMORTAL, LOOSE_IMMORTAL -> new SpellCountRange(4, MAX_SPELL_COUNT);
            default -> new SpellCountRange(4, MAX_SPELL_COUNT);
        };
    }

    public static int deterministicSpellCount(UUID npcId, Realm realm) {
        SpellCountRange range = spellCountRange(realm);
        // Fixed counts return without building a random source, so only top-rung NPCs use the
        // count stream. For the range (4, 5), the bound passed is 5 - 4 + 1 = 2, one for each
        // allowed count.
        if (range.minimum() == range.maximum()) {
            return range.minimum();
        }
        RandomSource random = identityRandom(npcId, realm, SPELL_COUNT_SALT);
        return range.minimum() + random.m_188503_(range.maximum() - range.minimum() + 1);
    }

    /**
     * Generates deterministic spells for one NPC. Each spell is a manifestation
     * glyph followed by evolution glyphs, up to one less than the realm's flow
     * count. The first generated spell always uses the full glyph count; later
     * spells may be smaller. Returns an empty list if any spell cannot be built.
     */
    public static List<CustomSpellDefinition> generate(UUID npcId, Realm realm) {
        // Normalising the id here keeps the seed, the count and the owner stored on each
        // definition consistent when the id is null.
        UUID safeNpcId = npcId == null ? NIL_UUID : npcId;
        Realm safeRealm = safeRealm(realm);
        int spellCount = deterministicSpellCount(safeNpcId, safeRealm);
        if (spellCount == 0) return List.of();

        // Glyphs per spell, manifestation included. The range check rejects a flow table that
        // would ask for no glyphs or for more than four.
        int maxCells = maxFlowCount(safeRealm) - 1;
        if (maxCells < 1 || maxCells > 4) {
            return List.of();
        }
        List<TalismanGlyphDefinition> manifestations = offensiveManifestations(safeRealm);
        List<TalismanGlyphDefinition> evolutions = activeEvolutions();
        // A full-size spell needs maxCells - 1 distinct evolutions, because generateOne removes
        // each evolution once it is placed. With fewer evolutions, no first spell could be built,
        // so generation stops early.
        if (manifestations.isEmpty() || (maxCells > 1 && evolutions.size() < maxCells - 1)) {
            return List.of();
        }

        // All spells share this one source, so each spell's draws depend on those made for the
        // spells before it.
        RandomSource random = identityRandom(safeNpcId, safeRealm, SPELL_PLAN_SALT);
        Set<String> usedCanonicalIds = new HashSet<>();
        List<CustomSpellDefinition> result = new ArrayList<>(spellCount);
        for (int index = 0; index < spellCount; index++) {
            // The first spell takes the full size. Later spells use one plus a draw bounded by
            // maxCells. At GOLDEN_CORE, maxCells is 2, so the first spell has two glyphs.
            int requestedCells = index == 0
                    ? maxCells
                    : 1 + random.m_188503_(maxCells);
            CustomSpellDefinition generated = generateOne(
                    safeNpcId, requestedCells, manifestations, evolutions,
                    usedCanonicalIds, random);
            // One unbuildable spell discards the spells already made, so callers get either the
            // full count or nothing.
            if (generated == null) return List.of();
            result.add(generated);
            // Recorded so generateOne can skip a later plan with the same canonical hash, which is
            // passed in as the definition's first argument.
            usedCanonicalIds.add(generated.id());
        }
        // An unmodifiable copy, so callers cannot alter the generated list.
        return List.copyOf(result);
    }

    private static CustomSpellDefinition generateOne(UUID npcId,
                                                     int requestedCells,
                                                     List<TalismanGlyphDefinition> manifestations,
                                                     List<TalismanGlyphDefinition> evolutions,
                                                     Set<String> usedCanonicalIds,
                                                     RandomSource random) {
        // Each attempt draws a fresh manifestation and a fresh evolution order, so a retry makes
        // different choices rather than rebuilding the same failed plan.
        for (int attempt = 0; attempt < MAX_PLAN_ATTEMPTS_PER_SPELL; attempt++) {
            TalismanGlyphDefinition source = manifestations.get(random.m_188503_(manifestations.size()));
            List<ResourceLocation> glyphIds = new ArrayList<>(requestedCells);
            glyphIds.add(source.id());
            // The manifestation alone must already compile as an active plan. Otherwise the
            // attempt is skipped before any evolutions are shuffled.
            Optional<CompiledTalismanPlan> activePlan = compileSpellPlan(glyphIds);
            if (activePlan.isEmpty()) continue;

            // Copying before the shuffle leaves the shared evolution list untouched. It also lets
            // each placed evolution be removed, so no evolution appears twice in one spell.
            List<TalismanGlyphDefinition> shuffledEvolutions = new ArrayList<>(evolutions);
            shuffle(shuffledEvolutions, random);
            boolean complete = true;
            for (int cellIndex = 1; cellIndex < requestedCells; cellIndex++) {
                boolean appended = false;
                // Greedy choice: the first evolution in shuffled order whose extended plan still
                // compiles is kept. There is no backtracking, so if no remaining evolution fits
                // the next cell, the whole attempt is abandoned.
                for (int candidateIndex = 0; candidateIndex < shuffledEvolutions.size(); candidateIndex++) {
                    TalismanGlyphDefinition candidate = shuffledEvolutions.get(candidateIndex);
                    List<ResourceLocation> candidateGlyphIds = new ArrayList<>(glyphIds);
                    candidateGlyphIds.add(candidate.id());
                    Optional<CompiledTalismanPlan> candidatePlan = compileSpellPlan(candidateGlyphIds);
                    if (candidatePlan.isEmpty()) continue;
                    glyphIds = candidateGlyphIds;
                    activePlan = candidatePlan;
                    shuffledEvolutions.remove(candidateIndex);
                    appended = true;
                    break;
                }
                if (!appended) {
                    complete = false;
                    break;
                }
            }
            // Only a plan of exactly the requested size whose last step compiled is accepted.
            if (!complete || glyphIds.size() != requestedCells || activePlan.isEmpty()) continue;
            CompiledTalismanPlan acceptedPlan = activePlan.get();
            // Different glyph lists can compile to the same canonical hash. A repeat of an earlier
            // spell for this NPC is retried.
            if (usedCanonicalIds.contains(acceptedPlan.canonicalHash())) continue;
            try {
                // Stores the uncompiled glyph list with the compiled hash and the NPC id. An empty
                // string and 0L fill the remaining arguments.
                return new CustomSpellDefinition(
                        acceptedPlan.canonicalHash(), "",
                        TalismanPlan.current(TalismanUseMode.ACTIVE, glyphIds),
                        npcId, 0L);
            } catch (IllegalArgumentException ignored) {
                // Rejected definition; try another plan.
            }
        }
        return null;
    }

    /**
     * Turns every compiler failure into empty: a thrown IllegalArgumentException, a plan compiled
     * for another use mode, or a complexity cost above 12. generateOne runs every prefix of a
     * spell through this check, so each growth step faces the same cap.
     */
    private static Optional<CompiledTalismanPlan> compileSpellPlan(List<ResourceLocation> glyphIds) {
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, glyphIds);
        try {
            return TalismanCompiler.compile(plan).compiledPlan()
                    .filter(compiled -> compiled.useMode() == TalismanUseMode.ACTIVE)
                    .filter(compiled -> compiled.complexityCost() <= 12);
        } catch (IllegalArgumentException invalidPlan) {
            return Optional.empty();
        }
    }

    /**
     * Candidate first glyphs are offensive manifestations usable in active mode whose
     * manifestation type the realm permits. The instanceof filter runs before the cast in the next
     * filter, so the cast cannot fail.
     */
    private static List<TalismanGlyphDefinition> offensiveManifestations(Realm realm) {
        return TalismanGlyphCatalog.all().stream()
                .filter(glyph -> glyph.category() == TalismanGlyphCategory.MANIFESTATION)
                .filter(glyph -> glyph.function() == TalismanGlyphFunction.OFFENSE)
                .filter(glyph -> glyph.behavior()
                        instanceof TalismanGlyphBehavior.Manifestation)
                .filter(glyph -> {
                    TalismanGlyphBehavior.Manifestation manifestation =
                            (TalismanGlyphBehavior.Manifestation) glyph.behavior();
                    return TalismanManifestationSpellLinks.isManifestationAllowedAtRealm(
                            manifestation.type(), realm);
                })
                .filter(glyph -> glyph.supports(TalismanUseMode.ACTIVE))
                .toList();
    }

    /**
     * Evolution glyphs usable in active mode. Unlike manifestations, they are not filtered by
     * realm or by function.
     */
    private static List<TalismanGlyphDefinition> activeEvolutions() {
        return TalismanGlyphCatalog.all().stream()
                .filter(glyph -> glyph.category() == TalismanGlyphCategory.EVOLUTION)
                .filter(glyph -> glyph.behavior() instanceof TalismanGlyphBehavior.Evolution)
                .filter(glyph -> glyph.supports(TalismanUseMode.ACTIVE))
                .toList();
    }

    /**
     * In-place Fisher-Yates shuffle from the end of the list. It makes size - 1 draws, so how much
     * of the random stream it uses depends only on the list size.
     */
    private static <T> void shuffle(List<T> values, RandomSource random) {
        for (int i = values.size() - 1; i > 0; i--) {
            int swap = random.m_188503_(i + 1);
            T buffered = values.get(i);
            values.set(i, values.get(swap));
            values.set(swap, buffered);
        }
    }

    /**
     * XORs the UUID halves, the rung shifted left 48 bits and the salt, then mixes the result. The
     * realm enters only through its rung, so moving between realms within one rung leaves the seed
     * unchanged.
     */
    private static RandomSource identityRandom(UUID npcId, Realm realm, long salt) {
        UUID safeUuid = npcId == null ? NIL_UUID : npcId;
        long seed = safeUuid.getMostSignificantBits()
                ^ Long.rotateLeft(safeUuid.getLeastSignificantBits(), 17)
                ^ ((long) ladderRung(realm) << 48)
                ^ salt;
        return RandomSource.m_216335_(mix64(seed));
    }

    /**
     * Alternating xor-shifts and multiplications spread each input bit across the output. Seeds
     * that differ in only a few bits, such as neighbouring rungs, therefore still give
     * well-separated random sources.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * A null realm falls back to MORTAL, which yields no spells.
     */
    private static Realm safeRealm(Realm realm) {
        return Objects.requireNonNullElse(realm, Realm.MORTAL);
    }
}
