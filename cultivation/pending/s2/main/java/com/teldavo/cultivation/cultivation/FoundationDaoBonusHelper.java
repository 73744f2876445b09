package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import net.minecraft.server.level.ServerPlayer;

/**
 * Combat effects of the foundation dao. Each route raises spell damage and lowers spell Qi cost
 * a little (Blood favours blood spells); demons take these from the beast routes instead
 * (BeastDaoBonuses), except on the dark routes (stages 5 and 6).
 */
public final class FoundationDaoBonusHelper {
    private FoundationDaoBonusHelper() {
    }

    private static boolean beastRoute(FoundationDao dao, Race race) {
        return race == Race.DEMON && !DarkDaoRoutes.special(dao.ordinal());
    }

    public static double spellDamageMultiplier(FoundationDao dao, Spell spell, Race race) {
        if (dao == null || dao == FoundationDao.NONE) return 1.0D;
        if (beastRoute(dao, race)) return BeastDaoBonuses.damage(dao.ordinal(), false, spell);
        return switch (dao) {
            case HUMAN -> 1.05D;
            case BLOOD -> spell != null && spell.isBloodSpell() ? 1.3D : 1.05D;
            case EARTH -> 1.15D;
            case HEAVEN -> 1.25D;
            case DEMONIC, SOUL -> 1.1D;
            default -> 1.0D;
        };
    }

    public static double spellQiCostMultiplier(FoundationDao dao, Spell spell, Race race) {
        if (dao == null || dao == FoundationDao.NONE) return 1.0D;
        if (beastRoute(dao, race)) return BeastDaoBonuses.cost(dao.ordinal(), spell);
        return switch (dao) {
            case BLOOD -> spell != null && spell.isBloodSpell() ? 0.8D : 1.0D;
            case EARTH -> 0.95D;
            case HEAVEN -> 0.9D;
            default -> 1.0D;
        };
    }

    /** Flat melee damage the player's foundation dao adds. */
    public static int meleeDamageBonus(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return 0;
        return DarkDaoRoutes.melee(data.getRace(), data.getFoundationDao(), GoldenCoreDao.NONE);
    }
}
