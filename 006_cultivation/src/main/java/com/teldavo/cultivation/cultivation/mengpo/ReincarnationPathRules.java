/*
 * Rolls one reincarnation outcome for a chosen path and packs it as string ids in an NBT tag. roll
 * fixes the race from the path and draws each trait with the ordinary samplers. It then lets the
 * heaven path overwrite some of those draws with better pools. highBloodlinePool supplies the top
 * bloodlines, and pick makes each uniform choice from the shared Random.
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

/** 轮回之门的出身抽取：天道有较高概率获得高品质灵根与体质。 */
public final class ReincarnationPathRules {
    /**
     * Probability out of 1; 0.80 makes about four heaven rolls in five high quality.
     */
    public static final double HEAVEN_HIGH_QUALITY_CHANCE = 0.80D;

    private ReincarnationPathRules() {}

    public static CompoundTag roll(ReincarnationPath path, Random random) {
        if (path == null || !path.available()) {
            throw new IllegalArgumentException("Unavailable reincarnation path");
        }
        // The human path always yields HUMAN and the animal path DEMON; any other available path,
        // heaven included, picks uniformly among all races.
        Race race = path == ReincarnationPath.HUMAN ? Race.HUMAN
                : path == ReincarnationPath.ANIMAL ? Race.DEMON : pick(List.of(Race.values()), random);
        // The && short-circuits, so a Random value is consumed here only on the heaven path, and
        // no other path is ever high quality.
        boolean highQuality = path == ReincarnationPath.HEAVEN && random.nextDouble() < HEAVEN_HIGH_QUALITY_CHANCE;
        SpiritRoot spiritRoot = race.hasSpiritRoot() ? IdentityDrawSampler.randomSpiritRoot(random) : SpiritRoot.NONE;
        Physique physique = IdentityDrawSampler.randomPhysique(random, race);
        if (highQuality && race.hasSpiritRoot()) {
            // High quality swaps the root for a uniform pick among selectable heavenly, hidden and
            // mutant roots; races without roots keep NONE.
            List<SpiritRoot> rolls = SpiritRoot.selectableValues().stream().filter(root
                    -> root.category() == SpiritRoot.Category.HEAVENLY
                    || root.category() == SpiritRoot.Category.HIDDEN
                    || root.category() == SpiritRoot.Category.MUTANT).toList();
            spiritRoot = pick(rolls, random);
        }
        if (highQuality && race == Race.HUMAN) {
            // distinct() drops the weighting duplicates, so each physique of SUPREME rarity or
            // above is equally likely; if none qualify, the sampled physique stays.
            List<Physique> rolls = Physique.weightedPoolFor(race).stream().distinct()
                    .filter(value -> value.rarity().ordinal() >= Physique.Rarity.SUPREME.ordinal()).toList();
            if (!rolls.isEmpty()) physique = pick(rolls, random);
        }
        BeastLineage bloodline = pick(List.of(BeastLineage.initialValues()), random);
        // By precedence this reads as DEMON, or HALF_DEMON with high quality, so a heaven demon
        // always draws from the top bloodline pool.
        if (path == ReincarnationPath.HEAVEN && (race == Race.DEMON || race == Race.HALF_DEMON && highQuality)) {
            bloodline = pick(highBloodlinePool(), random);
        }
        InnateOrigin origin = InnateOrigin.random(random, race);
        if (path == ReincarnationPath.HEAVEN && race == Race.DEMON) {
            origin = pick(InnateOrigin.selectableFor(race).stream().filter(value -> value.grade() == 5).toList(), random);
        }
        if (path == ReincarnationPath.HEAVEN && race == Race.WU) origin = InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE;
        // Every heaven roll gets ANCESTRAL whatever the race, while other paths draw at random.
        WuBloodline wuBloodline = path == ReincarnationPath.HEAVEN ? WuBloodline.ANCESTRAL : WuBloodline.random(random);
        Identity identity = IdentityDrawSampler.randomIdentity(random, race);

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Path", path.id());
        tag.m_128359_("Race", race.id());
        tag.m_128359_("Identity", identity.id());
        tag.m_128359_("Root", spiritRoot.id());
        tag.m_128359_("Physique", physique.id());
        tag.m_128359_("Origin", origin.id());
        tag.m_128359_("Bloodline", bloodline.id());
        tag.m_128359_("WuBloodline", wuBloodline.id());
        return tag;
    }

    /**
     * Sums each initial lineage's profile points and keeps every lineage tied at the maximum; sums
     * 12, 15, 15 keep both 15 lineages. With no lineages the list is empty.
     */
    public static List<BeastLineage> highBloodlinePool() {
        int best = Arrays.stream(BeastLineage.initialValues())
                .mapToInt(value -> Arrays.stream(value.profile().points()).sum()).max().orElse(0);
        return Arrays.stream(BeastLineage.initialValues())
                .filter(value -> Arrays.stream(value.profile().points()).sum() == best).toList();
    }

    /**
     * Each element is equally likely; an empty list makes nextInt(0) throw
     * IllegalArgumentException.
     */
    private static <T> T pick(List<T> values, Random random) {
        return values.get(random.nextInt(values.size()));
    }
}
