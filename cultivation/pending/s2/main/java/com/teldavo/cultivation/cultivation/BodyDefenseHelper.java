package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import net.minecraft.world.entity.player.Player;

/**
 * Body defense (flat damage soaked by a cultivator's body). The realm gives a base that grows
 * with the major rank (rank n gives n(n+1)/2: Qi Refining 1, Foundation 3, Golden Core 6, ...),
 * the Immortal Body adds its bonus, and the rest comes from techniques, daos, allocated points and
 * beast bonuses.
 */
public final class BodyDefenseHelper {
    private BodyDefenseHelper() {
    }

    /** Realm base plus the Immortal Body's flat bonus. */
    public static int baseBodyDefenseFor(Realm realm, ImmortalBody body) {
        int rank = realm == null ? 0 : Math.max(0, realm.majorRank());
        int base = rank * (rank + 1) / 2;
        return base + (body == null ? 0 : body.bodyDefenseBonus());
    }

    /** An NPC's or beast's body defense: its realm base plus {@code bonus}; never negative. */
    public static int npcBodyDefense(Realm realm, int bonus) {
        long total = (long) baseBodyDefenseFor(realm, ImmortalBody.of(realm)) + bonus;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, total));
    }

    /**
     * A player's body defense as applied to incoming damage: 0 without data or with body defense
     * switched off; otherwise realm base, Immortal Body, allocated defense, technique bonus, dao
     * routes and loose-immortal tribulation bonus. Never negative.
     */
    public static int playerEffectiveBodyDefense(Player player) {
        if (player == null) return 0;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isBodyDefenseEnabled()) return 0;
        long total = (long) baseBodyDefenseFor(data.getRealm(), ImmortalBody.of(data))
                + data.getDefense()
                + data.getAggregatedTechniqueBonus().defense
                + DarkDaoRoutes.defense(data.getRace(), data.getFoundationDao(), data.getGoldenCoreDao())
                + LooseImmortalBonusHelper.bodyDefenseBonusForLevel(data.getLooseImmortalTribulations());
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, total));
    }
}
