/*
 * Places sky-sect islands around a root island by random trial and error. arrange puts the root at
 * the origin and fits every other island through choose. choose samples spots beside an already
 * placed island and keeps the best-scoring one that stays at least 12 blocks clear of every
 * island. gate runs the same search for one GATE island, scoring by nearness to the rim of a core
 * sphere instead. central checks the finished set for islands on all four sides of the array
 * island and a footprint roughly centred on it. A null result means the search failed, and the
 * caller treats it as a failed attempt.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class SkySectLayout {
    private SkySectLayout() {
    }

    /**
     * Islands are fitted in list order, so each later island may attach to any earlier one. With
     * centralArray, index 1 of requested is the root, so requested needs at least two entries.
     * Returns null as soon as one island cannot be placed.
     */
    public static List<CompoundTag> arrange(List<CompoundTag> requested, RandomSource random, boolean level, boolean centralArray) {
        List<CompoundTag> result = new ArrayList<>();
        int root = centralArray ? 1 : 0;
        result.add(SkyIslandKind.kind(requested.get(root)).at(0, 0, 0, Rotation.m_221990_(random)));
        List<CompoundTag> order = new ArrayList<>(requested);
        order.remove(root);
        int turn = random.m_188503_(4);
        for (int i = 0; i < order.size(); i++) {
            // The first four fitted islands get distinct forced sides starting at a random turn:
            // with turn 2, i = 0..3 gives sides 2, 3, 0, 1. Any other island gets -1, which lets
            // choose pick both the parent and the side at random.
            int side = centralArray && i < 4 ? (turn + i) % 4 : -1;
            CompoundTag next = choose(SkyIslandKind.kind(order.get(i)), result, random, level, side, null, 0);
            if (next == null) {
                return null;
            }
            result.add(next);
        }
        // Restores the requested order of the first two entries: with requested [A, P, ...],
        // result was [P, A, ...] and becomes [A, P, ...], so central finds the array island at
        // index 1.
        if (centralArray) {
            CompoundTag protection = result.remove(0);
            result.add(1, protection);
            if (!central(result)) {
                return null;
            }
        }
        return result;
    }

    /**
     * With a core given, choose runs 640 trials and rejects any spot within radius + 2 of the
     * core. It prefers the spot just outside that sphere.
     */
    public static CompoundTag gate(List<CompoundTag> islands, RandomSource random, boolean level,
                                   BlockPos core, int radius) {
        return choose(SkyIslandKind.GATE, islands, random, level, -1, core, radius);
    }

    /**
     * Same search, but each candidate is also turned to face back toward its parent and must
     * satisfy SkyGateOrientation.facesSect.
     */
    static CompoundTag gate(List<CompoundTag> islands, RandomSource random, boolean level,
                            BlockPos core, int radius, boolean orientGate) {
        return choose(SkyIslandKind.GATE, islands, random, level, -1, core, radius, orientGate);
    }

    private static CompoundTag choose(SkyIslandKind kind, List<CompoundTag> islands, RandomSource random,
                                      boolean level, int fixedSide, BlockPos core, int radius) {
        return choose(kind, islands, random, level, fixedSide, core, radius, false);
    }

    /**
     * A fixed side forces the parent to islands[0] and narrows jitter to -5..5; otherwise parent
     * and side are random and jitter is -17..17. Vertical offset is -3..3 for level sites and
     * -19..19 otherwise. The requested gap is 13..26 blocks.
     */
    private static CompoundTag choose(SkyIslandKind kind, List<CompoundTag> islands, RandomSource random,
                                      boolean level, int fixedSide, BlockPos core, int radius, boolean orientGate) {
        CompoundTag best = null;
        double bestScore = Double.MAX_VALUE;
        for (int trial = 0; trial < (core == null ? 96 : 640); trial++) {
            CompoundTag parent = islands.get(fixedSide >= 0 ? 0 : random.m_188503_(islands.size()));
            BoundingBox parentBounds = SkyIslandKind.bounds(parent);
            int side = fixedSide >= 0 ? fixedSide : random.m_188503_(4);
            int dy = level ? random.m_188503_(7) - 3 : random.m_188503_(39) - 19;
            CompoundTag candidate = kind.at(0, dy, 0, Rotation.m_221990_(random));
            if (orientGate) {
                // Side 0 puts the candidate on +X of the parent, 1 on +Z, 2 on -X and 3 on -Z, so
                // the inward direction is the opposite one.
                Direction inward = switch (side) {
                    case 0 -> Direction.WEST;
                    case 1 -> Direction.NORTH;
                    case 2 -> Direction.EAST;
                    default -> Direction.SOUTH;
                };
                candidate.m_128359_("Rotation", SkyGateOrientation.rotation(inward).name());
            }
            BoundingBox candidateBounds = SkyIslandKind.bounds(candidate);
            int gap = 13 + random.m_188503_(14);
            // Starts from the parent's X/Z centre; each side branch below then replaces one axis
            // with a value set by the gap.
            int x = (parentBounds.m_162395_() + parentBounds.m_162399_()) / 2;
            int z = (parentBounds.m_162398_() + parentBounds.m_162401_()) / 2;
            int jitter = fixedSide >= 0 ? random.m_188503_(11) - 5 : random.m_188503_(35) - 17;
            if (side == 0) {
                // Offset that pushes the candidate's min X to parent max X + gap + 1. Example:
                // parent max X 40, gap 13, candidate min X 2 gives x = 52.
                x = parentBounds.m_162399_() + gap + 1 - candidateBounds.m_162395_();
                z += jitter;
            }
            if (side == 1) {
                z = parentBounds.m_162401_() + gap + 1 - candidateBounds.m_162398_();
                x += jitter;
            }
            if (side == 2) {
                x = parentBounds.m_162395_() - gap - 1 - candidateBounds.m_162399_();
                z += jitter;
            }
            if (side == 3) {
                z = parentBounds.m_162398_() - gap - 1 - candidateBounds.m_162401_();
                x += jitter;
            }
            // dy was already applied by kind.at, so only x and z are added to the origin here.
            candidate.m_128356_("Origin", BlockPos.m_122022_(candidate.m_128454_("Origin")).m_7918_(x, 0, z).m_121878_());
            BoundingBox box = SkyIslandKind.bounds(candidate);
            // Every gap test is horizontal only. The parent always clears 12 on the pushed axis,
            // since the gap there is at least 13, but another island can still reject the spot.
            if ((orientGate && !SkyGateOrientation.facesSect(candidate, core))
                    || islands.stream().anyMatch(other -> gap(box, SkyIslandKind.bounds(other)) < 12.0)
                    || core != null && SkySectPlan.minDistance(core, box) <= radius + 2) {
                continue;
            }
            // Without a core, the score is squared distance from the origin plus noise up to 1800,
            // favouring compact layouts. Example: x=30, z=0 scores 900..2700, so it can lose to
            // x=40 (1600). With a core, the score is the distance past the radius plus noise under
            // 5.
            double score = x * (double) x + z * (double) z + random.m_188500_() * 1800.0;
            if (core != null) {
                score = SkySectPlan.minDistance(core, box) - radius + random.m_188500_() * 5.0;
            }
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        // Null when every trial was rejected.
        return best;
    }

    /**
     * Empty blocks between the boxes per axis, zero where their projections overlap, combined
     * diagonally and ignoring Y. Example: X 0..10 vs 20..30 gives 9; with Z overlapping the result
     * is 9.
     */
    public static double gap(BoundingBox first, BoundingBox second) {
        int x = Math.max(0, Math.max(first.m_162395_() - second.m_162399_() - 1,
                second.m_162395_() - first.m_162399_() - 1));
        int z = Math.max(0, Math.max(first.m_162398_() - second.m_162401_() - 1,
                second.m_162398_() - first.m_162401_() - 1));
        return Math.hypot(x, z);
    }

    /**
     * islands[1] is taken as the array island. sides[0..3] record an island wholly beyond it on
     * +X, -X, +Z and -Z. Gates are ignored both for sides and for the footprint, so a gate alone
     * cannot satisfy a side.
     */
    public static boolean central(List<CompoundTag> islands) {
        BoundingBox array = SkyIslandKind.bounds(islands.get(1));
        double x = (array.m_162395_() + array.m_162399_()) / 2.0;
        double z = (array.m_162398_() + array.m_162401_()) / 2.0;
        int minX = array.m_162395_();
        int maxX = array.m_162399_();
        int minZ = array.m_162398_();
        int maxZ = array.m_162401_();
        boolean[] sides = new boolean[4];
        for (CompoundTag island : islands) {
            if (SkyIslandKind.kind(island) == SkyIslandKind.GATE) {
                continue;
            }
            BoundingBox bounds = SkyIslandKind.bounds(island);
            minX = Math.min(minX, bounds.m_162395_());
            maxX = Math.max(maxX, bounds.m_162399_());
            minZ = Math.min(minZ, bounds.m_162398_());
            maxZ = Math.max(maxZ, bounds.m_162401_());
            if (bounds.m_162395_() > array.m_162399_()) {
                sides[0] = true;
            }
            if (bounds.m_162399_() < array.m_162395_()) {
                sides[1] = true;
            }
            if (bounds.m_162398_() > array.m_162401_()) {
                sides[2] = true;
            }
            if (bounds.m_162401_() < array.m_162398_()) {
                sides[3] = true;
            }
        }
        // The footprint's centre must lie within 20 blocks of the array's centre on each axis.
        return sides[0] && sides[1] && sides[2] && sides[3]
                && Math.abs((minX + maxX) / 2.0 - x) <= 20.0
                && Math.abs((minZ + maxZ) / 2.0 - z) <= 20.0;
    }
}
