/*
 * Works out where a caster's spell effects start and which way they point. lineageOf and
 * inBeastForm read bloodline and form from a CultivatorLike or, for players, from
 * CultivationCapability data. socket maps that pair, plus an optional Spell, to a Socket offset.
 * castOrigin applies that offset to the caster, and castDirection aims from the resulting origin.
 */
package com.teldavo.cultivation.entity.beastvfx;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class BeastCastGeometry {
    /**
     * forward is the distance along the facing and up is the vertical offset. Pitched sockets
     * start at m_146892_() and step along the full m_20154_() vector; unpitched ones use flatLook
     * at height m_20188_().
     */
    public record Socket(double forward, double up, boolean pitched) {
    }

    public static final Socket HUMAN_FORM = new Socket(0.22d, 0.0d, true);
    public static final Socket XUAN_TING_MOUTH = new Socket(1.3d, -0.35d, false);
    public static final Socket SHUANG_YA_MOUTH = new Socket(0.95d, 0.0d, true);
    public static final Socket TAI_BEI_SPROUT = new Socket(0.35d, 0.12d, true);
    public static final Socket XUAN_WU_BEAK = new Socket(0.6d, 0.0d, true);
    public static final Socket JIN_YU_BEAK = new Socket(1.1d, 0.15d, true);
    public static final Socket XUAN_YUAN_MOUTH = new Socket(2.74d, -0.55d, false);
    public static final Socket JIAO_REN_CHEST = new Socket(0.26d, -0.13d, true);
    public static final Socket QINGXIAO_YULIN_MOUTH = new Socket(2.44d, 0.22d, false);
    public static final Socket QINGXIAO_YULIN_CROWN = new Socket(1.38d, 1.13d, false);
    public static final Socket QINGXIAO_YULIN_HEART = new Socket(1.13d, -0.63d, false);

    private BeastCastGeometry() {
    }

    @Nullable
    public static BeastLineage lineageOf(@Nullable LivingEntity caster) {
        if (caster instanceof CultivatorLike cultivator) {
            return cultivator.bloodline();
        }
        CultivationData data = playerData(caster);
        return data == null ? null : data.getBloodline();
    }

    /**
     * Players also need a non-null bloodline to count as in beast form; a CultivatorLike only
     * needs Race.DEMON and humanForm() false.
     */
    public static boolean inBeastForm(@Nullable LivingEntity caster) {
        if (caster instanceof CultivatorLike cultivator) {
            return cultivator.race() == Race.DEMON && !cultivator.humanForm();
        }
        CultivationData data = playerData(caster);
        return data != null
                && data.getRace() == Race.DEMON
                && !data.isHumanForm()
                && data.getBloodline() != null;
    }

    public static Socket socket(@Nullable BeastLineage lineage, boolean beastForm) {
        // HUMAN_FORM covers any caster with no lineage or not in beast form.
        if (lineage == null || !beastForm) return HUMAN_FORM;
        // The switch has no default, so adding a BeastLineage constant stops this from compiling
        // until a case is added here.
        return switch (lineage) {
            case XUAN_TING -> XUAN_TING_MOUTH;
            case SHUANG_YA -> SHUANG_YA_MOUTH;
            case TAI_BEI -> TAI_BEI_SPROUT;
            case XUAN_WU -> XUAN_WU_BEAK;
            case JIN_YU -> JIN_YU_BEAK;
            case XUAN_YUAN -> XUAN_YUAN_MOUTH;
            case JIAO_REN -> JIAO_REN_CHEST;
            case QINGXIAO_YULIN -> QINGXIAO_YULIN_MOUTH;
            case QINGQIU_FOX -> new Socket(0.60d, 0.55d, false);
            case HUANGSHULANG -> new Socket(0.50d, 0.0d, false);
        };
    }

    public static Socket socket(@Nullable BeastLineage lineage, boolean beastForm, @Nullable Spell spell) {
        // Only QINGXIAO_YULIN in beast form gets a socket per spell; any spell not listed falls
        // back to the mouth.
        if (lineage != BeastLineage.QINGXIAO_YULIN || !beastForm || spell == null) {
            return socket(lineage, beastForm);
        }
        return switch (spell) {
            case QINGXIAO_HOWL -> QINGXIAO_YULIN_MOUTH;
            case YULIN_HALO -> QINGXIAO_YULIN_CROWN;
            case TAYUN_QUAKE -> QINGXIAO_YULIN_HEART;
            default -> QINGXIAO_YULIN_MOUTH;
        };
    }

    public static Socket socketOf(@Nullable LivingEntity caster) {
        return socketOf(caster, null);
    }

    public static Socket socketOf(@Nullable LivingEntity caster, @Nullable Spell spell) {
        return socket(lineageOf(caster), inBeastForm(caster), spell);
    }

    public static Vec3 castOrigin(@Nullable LivingEntity caster, @Nullable Spell spell) {
        // A null caster yields Vec3.f_82478_.
        if (caster == null) return Vec3.f_82478_;
        Socket socket = socketOf(caster, spell);
        if (socket.pitched()) {
            return caster.m_146892_()
                    .m_82549_(caster.m_20154_().m_82490_(socket.forward()))
                    .m_82520_(0.0d, socket.up(), 0.0d);
        }

        // Unpitched example: XUAN_YUAN_MOUTH with a flat heading of (0, 0, 1) gives (x, m_20188_()
        // − 0.55, z + 2.74).
        Vec3 flat = flatLook(caster);
        return new Vec3(
                caster.m_20185_() + flat.f_82479_ * socket.forward(),
                caster.m_20188_() + socket.up(),
                caster.m_20189_() + flat.f_82481_ * socket.forward());
    }

    public static Vec3 flatLook(LivingEntity caster) {
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0d, look.f_82481_);
        // When the horizontal part of m_20154_() has a squared length under 1.0E-6, normalising
        // would be unstable, so +Z is returned instead.
        if (flat.m_82556_() < 1.0E-6d) return new Vec3(0.0d, 0.0d, 1.0d);
        return flat.m_82541_();
    }

    public static Vec3 castDirection(LivingEntity caster, @Nullable LivingEntity target) {
        if (target != null && target.m_6084_()) {
            // Aims from castOrigin(caster, null) to the centre m_82399_() of the target's
            // m_20191_(). Passing null means the per-spell QINGXIAO_YULIN sockets are not used for
            // aiming.
            Vec3 aim = target.m_20191_().m_82399_().m_82546_(castOrigin(caster, null));
            if (aim.m_82556_() > 1.0E-8d) return aim.m_82541_();
        }
        Vec3 look = caster.m_20154_();
        // If the target is missing, not m_6084_(), or sits on the origin, the normalised
        // m_20154_() is used, and +Z is the last fallback.
        return look.m_82556_() < 1.0E-8d ? new Vec3(0.0d, 0.0d, 1.0d) : look.m_82541_();
    }

    @Nullable
    private static CultivationData playerData(@Nullable LivingEntity caster) {
        // An absent capability gives null, just as a non-player does.
        if (caster instanceof Player player) {
            return CultivationCapability.get(player).orElse(null);
        }
        return null;
    }
}
