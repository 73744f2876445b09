/*
 * Works out where on a caster a spell's visuals start and which way they head. lineageOf and
 * inBeastForm read a caster's bloodline and form, from the entity itself when it is a
 * CultivatorLike or from a player's cultivation capability. socket maps that pair, plus an
 * optional spell, to a Socket offset. castOrigin turns the offset into a world point, and
 * castDirection aims from that point toward a target. The class holds no mutable state.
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
     * Offset from the caster: forward along the facing and up along world Y. When pitched, the
     * offset starts at the eye and follows the full look vector, so it tilts with the head.
     * Otherwise it uses only the horizontal facing, from the entity's X and Z at eye height.
     */
    public record Socket(double forward, double up, boolean pitched) {}

    public static final Socket HUMAN_FORM = new Socket(0.22, 0.00, true);
    public static final Socket XUAN_TING_MOUTH = new Socket(1.30, -0.35, false);
    public static final Socket SHUANG_YA_MOUTH = new Socket(0.95, 0.00, true);
    public static final Socket TAI_BEI_SPROUT = new Socket(0.35, 0.12, true);
    public static final Socket XUAN_WU_BEAK = new Socket(0.60, 0.00, true);
    public static final Socket JIN_YU_BEAK = new Socket(1.10, 0.15, true);
    public static final Socket XUAN_YUAN_MOUTH = new Socket(2.74, -0.55, false);
    public static final Socket JIAO_REN_CHEST = new Socket(0.26, -0.13, true);
    public static final Socket QINGXIAO_YULIN_MOUTH = new Socket(2.44, 0.22, false);
    public static final Socket QINGXIAO_YULIN_CROWN = new Socket(1.38, 1.13, false);
    public static final Socket QINGXIAO_YULIN_HEART = new Socket(1.13, -0.63, false);

    private BeastCastGeometry() {
    }

    /**
     * Entities that are neither CultivatorLike nor players give null, and so does a null caster;
     * socket treats a null lineage as human form.
     */
    public static @Nullable BeastLineage lineageOf(@Nullable LivingEntity caster) {
        if (caster instanceof CultivatorLike cultivator) {
            return cultivator.bloodline();
        }
        var data = playerData(caster);
        return data == null ? null : data.getBloodline();
    }

    /**
     * Unlike the player branch, the CultivatorLike branch does not require a bloodline. A demon
     * NPC with none still reaches socket with a null lineage and gets HUMAN_FORM.
     */
    public static boolean inBeastForm(@Nullable LivingEntity caster) {
        if (caster instanceof CultivatorLike cultivator) {
            return cultivator.race() == Race.DEMON && !cultivator.humanForm();
        }
        var data = playerData(caster);
        return data != null
                && data.getRace() == Race.DEMON
                && !data.isHumanForm()
                && data.getBloodline() != null;
    }

    /**
     * Human form or an unknown lineage gives HUMAN_FORM. A switch expression must cover every
     * BeastLineage constant, so adding a lineage requires adding a case here. Some cases build a
     * new Socket on each call instead of using a shared constant.
     */
    public static Socket socket(@Nullable BeastLineage lineage, boolean beastForm) {
        if (lineage == null || !beastForm) return HUMAN_FORM;
        return switch (lineage) {
            case QINGLONG -> new Socket(1.60, 1.30, true);
            case BAISHE -> new Socket(0.75, 2.95, false);
            case XUAN_TING -> XUAN_TING_MOUTH;
            case SHUANG_YA -> SHUANG_YA_MOUTH;
            case TAI_BEI -> TAI_BEI_SPROUT;
            case XUAN_WU -> XUAN_WU_BEAK;
            case JIN_YU -> JIN_YU_BEAK;
            case XUAN_YUAN -> XUAN_YUAN_MOUTH;
            case JIAO_REN -> JIAO_REN_CHEST;
            case QINGXIAO_YULIN -> QINGXIAO_YULIN_MOUTH;
            case QINGQIU_FOX -> new Socket(0.60, 0.55, false);
            case TAOTIE, TAOTIE_KING -> new Socket(0.60, 1.25, false);
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO,
                    JIANGSHI_FEI, JIANGSHI_YOU, JIANGSHI_FU, JIANGSHI_BU,
                    MOWU_NIE_NANG_RUSHOU,
                    MOWU_JIE_LIEZHUA, MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI,
                    MOWU_SHIXUE_HUANCHONG, MOWU_YUANHAI_JUMO,
                    MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                    MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN,
                    SHIYUAN_GUYAN, MAOYAO, HUANGSHULANG -> new Socket(0.50, 0.00, false);
        };
    }

    /** QingXiao Yulin in beast form casts from a different socket depending on the spell. */
    public static Socket socket(@Nullable BeastLineage lineage, boolean beastForm, @Nullable Spell spell) {
        // Only QingXiao Yulin in beast form with a known spell takes the spell-specific branch;
        // every other case falls back to the two-argument overload.
        if (lineage != BeastLineage.QINGXIAO_YULIN || !beastForm || spell == null) {
            return socket(lineage, beastForm);
        }
        return switch (spell) {
            case QINGXIAO_HOWL -> QINGXIAO_YULIN_MOUTH;
            case YULIN_HALO -> QINGXIAO_YULIN_CROWN;
            case TAYUN_QUAKE -> QINGXIAO_YULIN_HEART;
            // Any other spell casts from the mouth, the same as the howl.
            default -> QINGXIAO_YULIN_MOUTH;
        };
    }

    public static Socket socketOf(@Nullable LivingEntity caster) {
        return socketOf(caster, null);
    }

    public static Socket socketOf(@Nullable LivingEntity caster, @Nullable Spell spell) {
        // A null caster passes a null lineage and false form into socket, giving HUMAN_FORM.
        return socket(lineageOf(caster), inBeastForm(caster), spell);
    }

    /** World-space point a spell is cast from. */
    public static Vec3 castOrigin(@Nullable LivingEntity caster, @Nullable Spell spell) {
        // With no caster there is no position, so the world origin is returned.
        if (caster == null) return Vec3.f_82478_;
        var socket = socketOf(caster, spell);
        // Example: HUMAN_FORM is pitched with forward 0.22, so the point is the eye position plus
        // the look vector scaled by 0.22.
        if (socket.pitched()) {
            var eye = caster.m_146892_();
            return eye.m_82549_(caster.m_20154_().m_82490_(socket.forward()))
                    .m_82520_(0.0, socket.up(), 0.0);
        }
        // Example: XUAN_TING_MOUTH (1.30, -0.35, unpitched) for a caster facing along +X gives (x
        // + 1.30, eyeY - 0.35, z), whatever the pitch.
        var flat = flatLook(caster);
        return new Vec3(caster.m_20185_() + flat.f_82479_ * socket.forward(),
                caster.m_20188_() + socket.up(),
                caster.m_20189_() + flat.f_82481_ * socket.forward());
    }

    public static Vec3 flatLook(LivingEntity caster) {
        var look = caster.m_20154_();
        var flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Drops the vertical part of the look vector and renormalises it, so forward distances
        // stay horizontal. Looking straight up or down leaves almost nothing (squared length under
        // 1.0E-6), so +Z is used instead. Example: look (0.6, 0.8, 0) becomes (1, 0, 0).
        return flat.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    /** Direction toward the target's center, otherwise the current look direction. */
    public static Vec3 castDirection(LivingEntity caster, @Nullable LivingEntity target) {
        // Dead or missing targets fall through to the look direction. The origin is computed with
        // no spell, so a QingXiao Yulin caster aims from its mouth socket even for crown or heart
        // spells.
        if (target != null && target.m_6084_()) {
            var toTarget = target.m_20191_().m_82399_()
                    .m_82546_(castOrigin(caster, null));
            // Avoids normalising a near-zero vector when the origin sits on the target's center.
            if (toTarget.m_82556_() > 1.0E-8) return toTarget.m_82541_();
        }
        var look = caster.m_20154_();
        // A zero look vector falls back to +Z, so the result is always a unit vector.
        return look.m_82556_() < 1.0E-8 ? new Vec3(0.0, 0.0, 1.0) : look.m_82541_();
    }

    /**
     * Only players are read through the cultivation capability here; an absent capability becomes
     * null.
     */
    private static @Nullable CultivationData playerData(@Nullable LivingEntity caster) {
        return caster instanceof Player player
                ? CultivationCapability.get(player).orElse(null)
                : null;
    }
}
