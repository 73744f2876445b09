package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Combat effects of the golden core grade: more spell damage, cheaper spells and faster Qi
 * recovery the better the core; demons take the beast-route values except on the dark routes.
 */
public final class GoldenCoreDaoBonusHelper {
    private GoldenCoreDaoBonusHelper() {
    }

    private static boolean beastRoute(GoldenCoreDao dao, Race race) {
        return race == Race.DEMON && !DarkDaoRoutes.special(dao.ordinal());
    }

    public static double spellDamageMultiplier(GoldenCoreDao dao, Spell spell, Race race) {
        if (dao == null || dao == GoldenCoreDao.NONE) return 1.0D;
        if (beastRoute(dao, race)) return BeastDaoBonuses.damage(dao.ordinal(), true, spell);
        return switch (dao) {
            case HUMAN -> 1.1D;
            case BLOOD -> spell != null && spell.isBloodSpell() ? 1.5D : 1.1D;
            case EARTH -> 1.25D;
            case HEAVEN -> 1.4D;
            case DEMONIC, SOUL -> 1.2D;
            default -> 1.0D;
        };
    }

    public static double spellQiCostMultiplier(GoldenCoreDao dao, Spell spell, Race race) {
        if (dao == null || dao == GoldenCoreDao.NONE) return 1.0D;
        if (beastRoute(dao, race)) return BeastDaoBonuses.cost(dao.ordinal(), spell);
        return switch (dao) {
            case BLOOD -> spell != null && spell.isBloodSpell() ? 0.7D : 1.0D;
            case EARTH -> 0.9D;
            case HEAVEN -> 0.85D;
            default -> 1.0D;
        };
    }

    /** Qi recovery per second scaled by the core: Human +10%, Blood +15%, Earth +25%, Heaven +40%. */
    public static long applyQiRecoveryMultiplier(LivingEntity entity, GoldenCoreDao dao, long recovery) {
        if (dao == null || recovery <= 0L) return recovery;
        double mult = switch (dao) {
            case HUMAN -> 1.1D;
            case BLOOD -> 1.15D;
            case EARTH -> 1.25D;
            case HEAVEN -> 1.4D;
            case DEMONIC, SOUL -> 1.2D;
            default -> 1.0D;
        };
        return (long) Math.floor(recovery * mult);
    }

    /** Flat melee damage the player's golden core adds. */
    public static int meleeDamageBonus(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return 0;
        return DarkDaoRoutes.melee(data.getRace(), FoundationDao.NONE, data.getGoldenCoreDao());
    }
}
