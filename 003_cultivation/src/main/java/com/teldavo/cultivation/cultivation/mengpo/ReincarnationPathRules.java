/*
 * Rolls a fresh identity for a chosen reincarnation path and returns it as a tag of string ids.
 * The path fixes or biases each draw. HUMAN forces the human race and ANIMAL the demon race.
 * HEAVEN gets an 80% premium chance that upgrades roots and human physiques, and it always yields
 * the ancestral Wu bloodline. All draws come from one Random in a fixed order, so reordering the
 * steps changes which values a given sequence produces.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.draw.IdentityDrawSampler;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;

public final class ReincarnationPathRules {
    public static final double HEAVEN_HIGH_QUALITY_CHANCE = 0.80D;
    private ReincarnationPathRules() {
    }
    /**
     * Null and ASURA are rejected up front. HEAVEN, HUNGRY_GHOST and HELL pick uniformly among all
     * races.
     */
    public static CompoundTag roll(ReincarnationPath path, Random random) {
        if (path == null || !path.available()) throw new IllegalArgumentException("Unavailable reincarnation path");
        Race race = path == ReincarnationPath.HUMAN ? Race.HUMAN :
                path == ReincarnationPath.ANIMAL ? Race.DEMON : pick(List.of(Race.values()), random);
        // The && skips the premium roll, and its random number, for every path except HEAVEN.
        boolean premium = path == ReincarnationPath.HEAVEN
                && random.nextDouble() < HEAVEN_HIGH_QUALITY_CHANCE;
        // Races without a spirit root get SpiritRoot.NONE, and the premium override below skips
        // them.
        SpiritRoot root = race.hasSpiritRoot() ? IdentityDrawSampler.randomSpiritRoot(random) : SpiritRoot.NONE;
        Physique physique = IdentityDrawSampler.randomPhysique(random, race);
        // The premium override replaces the earlier root with a uniform pick from selectable roots
        // in the heavenly, hidden or mutant categories.
        if (premium && race.hasSpiritRoot()) {
            List<SpiritRoot> high = SpiritRoot.selectableValues().stream()
                    .filter(r -> r.category() == SpiritRoot.Category.HEAVENLY
                            || r.category() == SpiritRoot.Category.HIDDEN
                            || r.category() == SpiritRoot.Category.MUTANT).toList();
            root = pick(high, random);
        }
        // Premium humans pick uniformly from distinct physiques of SUPREME rarity or above. If
        // none exist, the ordinary draw stands.
        if (premium && race == Race.HUMAN) {
            List<Physique> high = Physique.weightedPoolFor(race).stream().distinct()
                    .filter(p -> p.rarity().ordinal() >= Physique.Rarity.SUPREME.ordinal()).toList();
            if (!high.isEmpty()) physique = pick(high, random);
        }
        // A bloodline is drawn for every race. HEAVEN demons, and premium HEAVEN half-demons, then
        // redraw it from the top-scoring pool.
        BeastLineage bloodline = pick(List.of(BeastLineage.values()), random);
        if (path == ReincarnationPath.HEAVEN && (race == Race.DEMON || race == Race.HALF_DEMON && premium)) {
            bloodline = pick(highBloodlinePool(), random);
        }
        InnateOrigin origin = InnateOrigin.random(random, race);
        // HEAVEN demons redraw from their race's grade-5 origins, and pick throws if that list is
        // empty. HEAVEN Wu get a fixed origin.
        if (path == ReincarnationPath.HEAVEN && race == Race.DEMON) {
            origin = pick(InnateOrigin.selectableFor(race).stream()
                    .filter(o -> o.grade() == 5).toList(), random);
        }
        if (path == ReincarnationPath.HEAVEN && race == Race.WU) {
            origin = InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE;
        }
        // HEAVEN gives ANCESTRAL without drawing. Other paths draw a Wu bloodline at random.
        WuBloodline wu = path == ReincarnationPath.HEAVEN
                ? WuBloodline.ANCESTRAL : WuBloodline.random(random);
        Identity identity = IdentityDrawSampler.randomIdentity(random, race);
        CompoundTag result = new CompoundTag();
        result.m_128359_("Path", path.id());
        result.m_128359_("Race", race.id());
        result.m_128359_("Identity", identity.id());
        result.m_128359_("Root", root.id());
        result.m_128359_("Physique", physique.id());
        result.m_128359_("Origin", origin.id());
        result.m_128359_("Bloodline", bloodline.id());
        result.m_128359_("WuBloodline", wu.id());
        return result;
    }
    /**
     * Scores each lineage by the sum of its profile points and keeps every lineage tied for the
     * top score. For example, sums of 10, 12 and 12 return the two 12s.
     */
    public static List<BeastLineage> highBloodlinePool() {
        int max = Arrays.stream(BeastLineage.values())
                .mapToInt(b -> Arrays.stream(b.profile().points()).sum())
                .max().orElse(0);
        return Arrays.stream(BeastLineage.values())
                .filter(b -> Arrays.stream(b.profile().points()).sum() == max).toList();
    }
    /**
     * Uniform choice from the list. The list must not be empty, because Random.nextInt(0) throws
     * IllegalArgumentException.
     */
    private static <T> T pick(List<T> values, Random random) {
        return values.get(random.nextInt(values.size()));
    }
}
