/*
 * Translates form-independent actions and spells into per-lineage animation track ids, and looks
 * up a track's duration, looping flag and name from such an id. Callers usually pick a FormTrack
 * with locomotion, turn it or a spell or heavy move into an int id with trackId, spellTrackId,
 * heavyTrackId or basicLeapTrack, then pass that id back with the same lineage to durationTicks,
 * looping or trackName, because an id only has meaning within its own lineage. Lineages backed by
 * an entity AnimationTrack enum go through the private mapper methods and networkId(); the rest
 * use literal ids or helper classes. Everything is static and stateless, and a null lineage gives
 * a fixed default instead of throwing.
 */
package com.teldavo.cultivation.cultivation.race;

import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiSpecies;
import com.teldavo.cultivation.cultivation.beast.MaoyaoAnimations;
import com.teldavo.cultivation.cultivation.beast.MowuPlayerArts;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.cultivation.beast.ShiyuanAnimations;
import com.teldavo.cultivation.cultivation.beast.TaotieAnimations;
import com.teldavo.cultivation.cultivation.beast.WeaselAnimations;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.qinglong.QinglongAnimation;

import org.jetbrains.annotations.Nullable;

/**
 * 妖兽形态动作轨的映射（纯逻辑）。
 *
 * <p>把"形态 × 语义动作"翻译成各形态的动画轨 id，并按 id 反查时长、循环性与名称。
 */
public final class BeastFormAnimationRules {
    /** 基础跃击的持续 tick 数。 */
    public static final int BASIC_LEAP_TICKS = 24;
    /** 跃击轨 id 相对形态原生轨 id 的偏移，用以与普通轨区分。 */
    public static final int BASIC_LEAP_OFFSET = 100;

    /** 跨形态的统一动作语义。各形态把它映射到各自的动画轨 id。 */
    public enum FormTrack { IDLE, WALK, RUN, REVEAL, MELEE, POUNCE, HEAVY, SWIM }

    /**
     * Returns the native POUNCE track shifted by BASIC_LEAP_OFFSET, so the leap can be told apart
     * from the form's plain tracks. The shift only keeps them apart while every native id stays
     * below 100; the highest literal id in this class is 41. A null lineage makes trackId return
     * 0, which gives 100.
     */
    public static int basicLeapTrack(BeastLineage lineage) {
        // 霜牙用扑咬轨作为跃击，其余形态取各自的 POUNCE 轨。
        int nativeTrack = lineage == BeastLineage.SHUANG_YA
                ? ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE.networkId()
                : trackId(lineage, FormTrack.POUNCE);
        // Example: a Jiangshi-family lineage has a native POUNCE id of 6, so this returns 106. A
        // fox has 8, which gives 108.
        return BASIC_LEAP_OFFSET + nativeTrack;
    }

    /**
     * Holds only static lookups and is never instantiated.
     */
    private BeastFormAnimationRules() {}

    /** 把一个形态动作翻译成该形态的动画轨 id；lineage 或 track 为 null 时返回 0。 */
    public static int trackId(@Nullable BeastLineage lineage, FormTrack track) {
        // Switching on a null enum throws NullPointerException, so null inputs are turned into 0
        // here, before the switch.
        if (lineage == null || track == null) return 0;
        // The switch expression has no default, so it must cover every BeastLineage constant.
        // Adding a lineage will not compile until a branch is added here and in the other lookup
        // switches below.
        return switch (lineage) {
            case TAI_BEI -> taibei(track).networkId();
            case SHUANG_YA -> xuelang(track).networkId();
            case XUAN_TING -> suanni(track).networkId();
            case XUAN_WU -> xuangui(track).networkId();
            case JIN_YU -> xuanhuang(track).networkId();
            case XUAN_YUAN -> longgui(track).networkId();
            case JIAO_REN -> jiaoren(track).networkId();
            case QINGXIAO_YULIN -> yulin(track).networkId();
            // The fox has no entity enum, so its ids come from the literal table in fox().
            case QINGQIU_FOX -> fox(track);
            // 僵尸与魔物家族共用此分支，按 JiangshiRules.family 区分。
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU, MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN -> {
                // Jiangshi lineages get their own REVEAL and POUNCE ids. HEAVY is 36 only for
                // JIANGSHI_BU; every other Jiangshi lineage reuses the melee id 3, so for example
                // JIANGSHI_ZI gives 3 for HEAVY.
                if (JiangshiRules.family(lineage)) yield switch (track) {
                    case IDLE -> 0;
                    case WALK, SWIM -> 1;
                    case RUN -> 2;
                    case REVEAL -> 35;
                    case MELEE -> 3;
                    case POUNCE -> 6;
                    case HEAVY -> lineage == BeastLineage.JIANGSHI_BU ? 36 : 3;
                };
                // Mowu lineages only have separate idle, walk and run tracks. REVEAL, MELEE,
                // POUNCE and HEAVY all fall to 3, the same id spellTrackId gives for MowuRules
                // arts.
                yield switch (track) {
                    case IDLE -> 0;
                    case WALK, SWIM -> 1;
                    case RUN -> 2;
                    default -> 3;
                };
            }
            // Melee and heavy share track 4, and swimming reuses the walk track 1.
            case TAOTIE, TAOTIE_KING -> switch (track) {
                case IDLE -> 0;
                case WALK, SWIM -> 1;
                case RUN -> 2;
                case REVEAL -> 3;
                case MELEE, HEAVY -> 4;
                case POUNCE -> 5;
            };
            // Here the track id is the ordinal of a QinglongAnimation constant, and durationTicks
            // and looping map it back with byId. Reordering those constants changes every id.
            case QINGLONG -> QinglongAnimation.from(track).ordinal();
            case BAISHE -> BaisheAnimations.track(track);
            // Of the literal tables here, only this one gives SWIM its own track (3), so the eight
            // actions use ids 0 to 7.
            case MAOYAO -> switch (track) {
                case IDLE -> 0;
                case WALK -> 1;
                case RUN -> 2;
                case SWIM -> 3;
                case REVEAL -> 4;
                case MELEE -> 5;
                case POUNCE -> 6;
                case HEAVY -> 7;
            };
            case SHIYUAN_GUYAN -> ShiyuanAnimations.form(track);
            // The ids are not contiguous: POUNCE is 12 and nothing maps to 3 or 6.
            // WeaselAnimations answers duration, looping and name for these same ids.
            case HUANGSHULANG -> switch (track) {
                case IDLE -> 0;
                case WALK, SWIM -> 1;
                case RUN -> 2;
                case REVEAL -> 4;
                case MELEE -> 5;
                case POUNCE -> 12;
                case HEAVY -> 7;
            };
        };
    }

    /**
     * 动画轨的播放时长（tick）。lineage 为 null 时返回 0。
     */
    public static int durationTicks(@Nullable BeastLineage lineage, int networkId) {
        // A null lineage means no form, so the duration is 0.
        if (lineage == null) return 0;
        return switch (lineage) {
            // Entity-backed lineages resolve the id through their enum's fromNetworkId. The same
            // number can therefore mean different clips in different lineages.
            case TAI_BEI -> TaibeiLingheEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case SHUANG_YA -> ShuangyaXuelangEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case XUAN_TING -> XuantingSuanniEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case XUAN_WU -> XuanGuiEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case JIN_YU -> JinyuXuanhuangEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case XUAN_YUAN -> XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case JIAO_REN -> JiaorenEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            case QINGXIAO_YULIN -> QingxiaoYulinEntity.AnimationTrack.fromNetworkId(networkId).durationTicks();
            // Fox durations come from QingqiuFoxAnimations, but fox looping is decided inline in
            // looping() below.
            case QINGQIU_FOX -> QingqiuFoxAnimations.duration(9, networkId);
            // Both families look up durations by stage, so the same id can last a different time
            // at a different stage. JiangshiRules.family decides which species table is used.
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU, MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    JiangshiRules.family(lineage)
                            ? JiangshiSpecies.duration(JiangshiRules.stage(lineage), networkId)
                            : MowuSpecies.duration(MowuRules.stage(lineage), networkId);
            case TAOTIE, TAOTIE_KING -> TaotieAnimations.duration(networkId);
            // byId reverses the ordinal-based id produced by trackId for Qinglong.
            case QINGLONG -> QinglongAnimation.byId(networkId).ticks;
            case BAISHE -> BaisheAnimations.duration(networkId);
            case MAOYAO -> MaoyaoAnimations.duration(networkId);
            case SHIYUAN_GUYAN -> ShiyuanAnimations.duration(networkId);
            case HUANGSHULANG -> WeaselAnimations.duration(networkId);
        };
    }

    /** 轨是否循环。lineage 为 null 时视为循环。 */
    public static boolean looping(@Nullable BeastLineage lineage, int networkId) {
        // Unlike durationTicks, which returns 0 here, a missing lineage counts as looping.
        if (lineage == null) return true;
        return switch (lineage) {
            case TAI_BEI -> TaibeiLingheEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case SHUANG_YA -> ShuangyaXuelangEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case XUAN_TING -> XuantingSuanniEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case XUAN_WU -> XuanGuiEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case JIN_YU -> JinyuXuanhuangEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case XUAN_YUAN -> XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case JIAO_REN -> JiaorenEntity.AnimationTrack.fromNetworkId(networkId).looping();
            case QINGXIAO_YULIN -> QingxiaoYulinEntity.AnimationTrack.fromNetworkId(networkId).looping();
            // 青丘狐：0–2 号轨及 10、13 号轨循环。
            case QINGQIU_FOX -> networkId <= 2 || networkId == 10 || networkId == 13;
            // Ids 0 to 2, which trackId uses for idle, walk or swim, and run in both families,
            // loop for all of these lineages. Negative ids do not. Only the Jiangshi family adds
            // the extra looping ids 5, 24, 25, 33 and 41, so a Mowu track 3 always plays once.
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU, MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    (networkId >= 0 && networkId < 3)
                            || (JiangshiRules.family(lineage)
                            && (networkId == 5
                            || networkId == 24
                            || networkId == 25
                            || networkId == 33
                            || networkId == 41));
            case TAOTIE, TAOTIE_KING -> TaotieAnimations.looping(networkId);
            case QINGLONG -> QinglongAnimation.byId(networkId).loops;
            case BAISHE -> BaisheAnimations.looping(networkId);
            case MAOYAO -> MaoyaoAnimations.looping(networkId);
            // Shiyuan looping is a fixed id set checked inline rather than asked of
            // ShiyuanAnimations; any other id plays once.
            case SHIYUAN_GUYAN -> networkId == 0
                    || networkId == 2
                    || networkId == 19;
            case HUANGSHULANG -> WeaselAnimations.looping(networkId);
        };
    }

    /** 动画轨名。 */
    public static String trackName(@Nullable BeastLineage lineage, int networkId) {
        // The null-lineage name is the literal "NONE".
        if (lineage == null) return "NONE";
        return switch (lineage) {
            case TAI_BEI -> TaibeiLingheEntity.AnimationTrack.fromNetworkId(networkId).name();
            case SHUANG_YA -> ShuangyaXuelangEntity.AnimationTrack.fromNetworkId(networkId).name();
            case XUAN_TING -> XuantingSuanniEntity.AnimationTrack.fromNetworkId(networkId).name();
            case XUAN_WU -> XuanGuiEntity.AnimationTrack.fromNetworkId(networkId).name();
            case JIN_YU -> JinyuXuanhuangEntity.AnimationTrack.fromNetworkId(networkId).name();
            case XUAN_YUAN -> XuanyuanLongguiEntity.AnimationTrack.fromNetworkId(networkId).name();
            case JIAO_REN -> JiaorenEntity.AnimationTrack.fromNetworkId(networkId).name();
            case QINGXIAO_YULIN -> QingxiaoYulinEntity.AnimationTrack.fromNetworkId(networkId).name();
            case QINGQIU_FOX -> QingqiuFoxAnimations.name(networkId);
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU, MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    JiangshiRules.family(lineage)
                            ? JiangshiSpecies.clip(JiangshiRules.stage(lineage), networkId)
                            : MowuSpecies.clip(MowuRules.stage(lineage), networkId);
            case TAOTIE, TAOTIE_KING -> TaotieAnimations.name(networkId);
            // Qinglong names come from the constant's key field, not from its enum name().
            case QINGLONG -> QinglongAnimation.byId(networkId).key;
            case BAISHE -> BaisheAnimations.name(networkId);
            case MAOYAO -> MaoyaoAnimations.name(networkId);
            case SHIYUAN_GUYAN -> ShiyuanAnimations.name(networkId);
            case HUANGSHULANG -> WeaselAnimations.name(networkId);
        };
    }

    /** 常规移动选轨：游泳优先，其次原地待机/步行/跑动。 */
    public static FormTrack locomotion(boolean moving, boolean sprinting) {
        // Treats the player as not swimming, so this overload never returns SWIM.
        return locomotion(moving, sprinting, false);
    }

    public static FormTrack locomotion(boolean moving, boolean sprinting, boolean swimming) {
        // Swimming is checked first and overrides the other flags. Example: moving=true,
        // sprinting=true, swimming=true gives SWIM. With moving=false and swimming=false, the
        // result is IDLE even if sprinting is true.
        if (swimming) return FormTrack.SWIM;
        if (!moving) return FormTrack.IDLE;
        return sprinting ? FormTrack.RUN : FormTrack.WALK;
    }

    /** 技能 → 本形态的施法轨。返回 -1 表示当前形态无对应动作。 */
    public static int spellTrackId(@Nullable BeastLineage lineage, @Nullable Spell spell) {
        // -1 means the form has no cast action. It is distinct from 0, which is the idle track in
        // most lineages. A null spell must be caught here, because switching on it would throw.
        if (lineage == null || spell == null) return -1;
        return switch (lineage) {
            // Only the three listed spells have a cast track; any other spell gives -1.
            case TAI_BEI -> switch (spell) {
                case MOSS_SEED_ENTANGLE -> TaibeiLingheEntity.AnimationTrack.CAST_SEED.networkId();
                case MOSS_JADE_GUARD -> TaibeiLingheEntity.AnimationTrack.GUARD.networkId();
                case AMBER_EYE_SEEK -> TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE.networkId();
                default -> -1;
            };
            // HOWL is also this form's REVEAL track, so the frost howl cast plays the same clip as
            // the reveal.
            case SHUANG_YA -> spell == Spell.FROST_HOWL
                    ? ShuangyaXuelangEntity.AnimationTrack.HOWL.networkId() : -1;
            case XUAN_TING -> switch (spell) {
                case QUAKE_ROAR -> XuantingSuanniEntity.AnimationTrack.ROAR.networkId();
                case XUANYU_THUNDER_CALL -> XuantingSuanniEntity.AnimationTrack.THUNDER_CALL.networkId();
                case XUANYU_JADE_ARMOR -> XuantingSuanniEntity.AnimationTrack.JADE_ARMOR.networkId();
                case RIVING_PEAK -> XuantingSuanniEntity.AnimationTrack.RIVING_PEAK.networkId();
                // THUNDER_POUNCE reuses the track that suanni() gives for both POUNCE and HEAVY.
                case THUNDER_POUNCE -> XuantingSuanniEntity.AnimationTrack.POUNCE.networkId();
                default -> -1;
            };
            case XUAN_WU -> switch (spell) {
                // These share tracks with form actions: EMERGE is also REVEAL, and SLAM is also
                // HEAVY in xuangui().
                case MYSTIC_SHELL_GUARD -> XuanGuiEntity.AnimationTrack.RETRACT.networkId();
                case DEMON_BLOOD_SURGE -> XuanGuiEntity.AnimationTrack.EMERGE.networkId();
                case TIDAL_SHOCKWAVE -> XuanGuiEntity.AnimationTrack.SLAM.networkId();
                default -> -1;
            };
            case JIN_YU -> switch (spell) {
                case EMBER_BURST -> JinyuXuanhuangEntity.AnimationTrack.FLAME_BURST.networkId();
                case FIRE_RAIN -> JinyuXuanhuangEntity.AnimationTrack.FIRE_RAIN_CAST.networkId();
                case NIRVANA_PLUME -> JinyuXuanhuangEntity.AnimationTrack.TAKEOFF.networkId();
                default -> -1;
            };
            case XUAN_YUAN -> switch (spell) {
                case TIDAL_BURST -> XuanyuanLongguiEntity.AnimationTrack.CAST_TIDAL_BURST.networkId();
                case MOUNTAIN_SEAL -> XuanyuanLongguiEntity.AnimationTrack.CAST_MOUNTAIN_SEAL.networkId();
                case JADE_LANCES -> XuanyuanLongguiEntity.AnimationTrack.CAST_JADE_LANCES.networkId();
                default -> -1;
            };
            case JIAO_REN -> switch (spell) {
                // All three water spells play the single TIDAL_CAST track.
                case CANGLAN_TORRENT, MOONTIDE_VEIL, JIAOZHU_TEARS ->
                        JiaorenEntity.AnimationTrack.TIDAL_CAST.networkId();
                default -> -1;
            };
            case QINGXIAO_YULIN -> switch (spell) {
                case QINGXIAO_HOWL, YULIN_HALO, TAYUN_QUAKE ->
                        QingxiaoYulinEntity.AnimationTrack.QI_CAST.networkId();
                default -> -1;
            };
            // Every non-null spell maps to fox track 5, the same id fox() uses for REVEAL.
            case QINGQIU_FOX -> 5;
            case JIANGSHI_ZI, JIANGSHI_BAI, JIANGSHI_LV, JIANGSHI_MAO, JIANGSHI_FEI, JIANGSHI_YOU,
                 JIANGSHI_FU, JIANGSHI_BU, MOWU_NIE_NANG_RUSHOU, MOWU_JIE_LIEZHUA,
                 MOWU_YANYI_LIAOMO, MOWU_FUE_JITAI, MOWU_SHIXUE_HUANCHONG,
                 MOWU_YUANHAI_JUMO, MOWU_XUGUAN_YANMU, MOWU_MINGZHONG_FUHAI,
                 MOWU_LIEJI_FUYUE, MOWU_CHUILU_CHAOYAN ->
                    MowuPlayerArts.isArt(spell)
                            ? MowuPlayerArts.track(lineage, spell)
                            : MowuRules.isArt(spell) ? 3 : -1;
            case QINGLONG -> QinglongAnimation.spellTrack(spell);
            case BAISHE -> BaisheAnimations.spell(spell);
            // Taotie forms have no cast tracks, so every spell gives -1.
            case TAOTIE, TAOTIE_KING -> -1;
            // Ghostfire uses id 8, just past the 0 to 7 range that trackId uses for Maoyao
            // actions.
            case MAOYAO -> spell == Spell.MAOYAO_GHOSTFIRE ? 8 : -1;
            // Shiyuan spell tracks are literal ids. SHIYUAN_GRASP uses 3, and unlisted spells give
            // -1.
            case SHIYUAN_GUYAN -> switch (spell) {
                case SHIYUAN_GRASP -> 3;
                case SHIYUAN_WHIP -> 16;
                case SHIYUAN_BREACH -> 17;
                case SHIYUAN_BEAM -> 13;
                default -> -1;
            };
            // Only WEASEL_PETITION has a cast track (11); other spells give -1.
            case HUANGSHULANG -> spell == Spell.WEASEL_PETITION ? 11 : -1;
        };
    }

    /**
     * Literal fox track table. SWIM reuses walk track 1, and REVEAL uses 5, the same id every fox
     * spell uses.
     */
    private static int fox(FormTrack track) {
        return switch (track) {
            case IDLE -> 0;
            case WALK, SWIM -> 1;
            case RUN -> 2;
            case REVEAL -> 5;
            case MELEE -> 3;
            case POUNCE -> 8;
            case HEAVY -> 4;
        };
    }

    /**
     * 玩家重击的动作轨。特定形态的专属重击使用各自的轨，其余回到本形态 HEAVY 轨。
     */
    public static int heavyTrackId(@Nullable BeastLineage lineage, @Nullable BeastPlayerAttackRules.HeavyMove move) {
        // A special heavy move applies only when both the lineage and the move match. A mismatched
        // pair, such as XUAN_WU with LONGGUI_TAIL_SWEEP, falls through to the form's HEAVY track.
        // A null move or lineage cannot match, because these are plain == comparisons.
        if (lineage == BeastLineage.XUAN_WU && move == BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE) {
            return XuanGuiEntity.AnimationTrack.CHARGE_IMPACT.networkId();
        }
        if (lineage == BeastLineage.XUAN_YUAN && move == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP) {
            return XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.networkId();
        }
        if (lineage == BeastLineage.JIAO_REN && move == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE) {
            // The Jiaoren heavy strike plays STRIKE, the same clip as its MELEE action, while its
            // generic HEAVY action is TAIL_SWEEP.
            return JiaorenEntity.AnimationTrack.STRIKE.networkId();
        }
        if (lineage == BeastLineage.QINGXIAO_YULIN && move == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP) {
            return QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.networkId();
        }
        // Fallback for every other pair. A null lineage yields 0 from trackId.
        return trackId(lineage, FormTrack.HEAVY);
    }

    /**
     * Only JIAO_REN has sex-specific durations; every other lineage, including null, ignores male
     * and uses the two-argument lookup.
     */
    public static int durationTicks(@Nullable BeastLineage lineage, int networkId, boolean male) {
        return lineage == BeastLineage.JIAO_REN
                ? JiaorenEntity.AnimationTrack.fromNetworkId(networkId).durationTicks(male)
                : durationTicks(lineage, networkId);
    }

    /**
     * Resolves the action to an id first and then times it. A null lineage gives id 0 and then
     * duration 0.
     */
    public static int durationTicks(@Nullable BeastLineage lineage, FormTrack track, boolean male) {
        return durationTicks(lineage, trackId(lineage, track), male);
    }

    /**
     * QingxiaoYulin has no swim track, so SWIM reuses WALK.
     */
    private static QingxiaoYulinEntity.AnimationTrack yulin(FormTrack track) {
        return switch (track) {
            case IDLE -> QingxiaoYulinEntity.AnimationTrack.IDLE;
            case WALK -> QingxiaoYulinEntity.AnimationTrack.WALK;
            case SWIM -> QingxiaoYulinEntity.AnimationTrack.WALK;
            case RUN -> QingxiaoYulinEntity.AnimationTrack.RUN;
            case REVEAL -> QingxiaoYulinEntity.AnimationTrack.ROAR;
            case MELEE -> QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE;
            case POUNCE -> QingxiaoYulinEntity.AnimationTrack.LONG_LEAP;
            case HEAVY -> QingxiaoYulinEntity.AnimationTrack.REAR_STOMP;
        };
    }

    /**
     * WALK and RUN both play GLIDE, so moving faster does not change the clip. SWIM has its own
     * track.
     */
    private static JiaorenEntity.AnimationTrack jiaoren(FormTrack track) {
        return switch (track) {
            case IDLE -> JiaorenEntity.AnimationTrack.IDLE;
            case WALK, RUN -> JiaorenEntity.AnimationTrack.GLIDE;
            case SWIM -> JiaorenEntity.AnimationTrack.SWIM;
            case REVEAL -> JiaorenEntity.AnimationTrack.GREET;
            case MELEE -> JiaorenEntity.AnimationTrack.STRIKE;
            case POUNCE -> JiaorenEntity.AnimationTrack.DASH;
            case HEAVY -> JiaorenEntity.AnimationTrack.TAIL_SWEEP;
        };
    }

    /**
     * All three attack actions play BITE, so a Taibei heavy attack looks the same as a melee.
     */
    private static TaibeiLingheEntity.AnimationTrack taibei(FormTrack track) {
        return switch (track) {
            case IDLE -> TaibeiLingheEntity.AnimationTrack.IDLE;
            case WALK -> TaibeiLingheEntity.AnimationTrack.WALK;
            case SWIM -> TaibeiLingheEntity.AnimationTrack.WALK; // 无独立游泳轨，沿用步行
            case RUN -> TaibeiLingheEntity.AnimationTrack.RUN;
            case REVEAL -> TaibeiLingheEntity.AnimationTrack.GUARD;
            case MELEE, POUNCE, HEAVY -> TaibeiLingheEntity.AnimationTrack.BITE;
        };
    }

    /**
     * MELEE and POUNCE share BITE. HEAVY's LUNGE_BITE is also the native track basicLeapTrack uses
     * for this lineage.
     */
    private static ShuangyaXuelangEntity.AnimationTrack xuelang(FormTrack track) {
        return switch (track) {
            case IDLE -> ShuangyaXuelangEntity.AnimationTrack.IDLE;
            case WALK -> ShuangyaXuelangEntity.AnimationTrack.WALK;
            case SWIM -> ShuangyaXuelangEntity.AnimationTrack.WALK; // 无独立游泳轨，沿用步行
            case RUN -> ShuangyaXuelangEntity.AnimationTrack.RUN;
            case REVEAL -> ShuangyaXuelangEntity.AnimationTrack.HOWL;
            case MELEE, POUNCE -> ShuangyaXuelangEntity.AnimationTrack.BITE;
            case HEAVY -> ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE;
        };
    }

    /**
     * MELEE plays RIVING_PEAK, the same track as the RIVING_PEAK spell in spellTrackId.
     */
    private static XuantingSuanniEntity.AnimationTrack suanni(FormTrack track) {
        return switch (track) {
            case IDLE -> XuantingSuanniEntity.AnimationTrack.IDLE;
            case WALK -> XuantingSuanniEntity.AnimationTrack.WALK;
            case SWIM -> XuantingSuanniEntity.AnimationTrack.WALK; // 无独立游泳轨，沿用步行
            case RUN -> XuantingSuanniEntity.AnimationTrack.RUN;
            case REVEAL -> XuantingSuanniEntity.AnimationTrack.ROAR;
            case MELEE -> XuantingSuanniEntity.AnimationTrack.RIVING_PEAK;
            case POUNCE, HEAVY -> XuantingSuanniEntity.AnimationTrack.POUNCE;
        };
    }

    /**
     * RUN and SWIM both play FLY. REVEAL's TAKEOFF is also the cast track for NIRVANA_PLUME.
     */
    private static JinyuXuanhuangEntity.AnimationTrack xuanhuang(FormTrack track) {
        return switch (track) {
            case IDLE -> JinyuXuanhuangEntity.AnimationTrack.IDLE;
            case WALK -> JinyuXuanhuangEntity.AnimationTrack.WALK;
            case SWIM -> JinyuXuanhuangEntity.AnimationTrack.FLY; // 无游泳轨，沿用飞行
            case RUN -> JinyuXuanhuangEntity.AnimationTrack.FLY;
            case REVEAL -> JinyuXuanhuangEntity.AnimationTrack.TAKEOFF;
            case MELEE -> JinyuXuanhuangEntity.AnimationTrack.TALON_DIVE;
            case POUNCE, HEAVY -> JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM;
        };
    }

    /**
     * WALK and RUN share the WALK track, so sprinting does not change the clip. SWIM has its own
     * track.
     */
    private static XuanyuanLongguiEntity.AnimationTrack longgui(FormTrack track) {
        return switch (track) {
            case IDLE -> XuanyuanLongguiEntity.AnimationTrack.IDLE;
            case WALK, RUN -> XuanyuanLongguiEntity.AnimationTrack.WALK;
            case SWIM -> XuanyuanLongguiEntity.AnimationTrack.SWIM;
            case REVEAL -> XuanyuanLongguiEntity.AnimationTrack.TIDAL_ROAR;
            case MELEE -> XuanyuanLongguiEntity.AnimationTrack.BITE;
            case POUNCE -> XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP;
            case HEAVY -> XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP;
        };
    }

    /**
     * RUN maps to SPRINT, and SWIM has its own track. MELEE and POUNCE share BITE, while SLAM is
     * both HEAVY and the TIDAL_SHOCKWAVE cast.
     */
    private static XuanGuiEntity.AnimationTrack xuangui(FormTrack track) {
        return switch (track) {
            case IDLE -> XuanGuiEntity.AnimationTrack.IDLE;
            case WALK -> XuanGuiEntity.AnimationTrack.WALK;
            case SWIM -> XuanGuiEntity.AnimationTrack.SWIM;
            case RUN -> XuanGuiEntity.AnimationTrack.SPRINT;
            case REVEAL -> XuanGuiEntity.AnimationTrack.EMERGE;
            case MELEE, POUNCE -> XuanGuiEntity.AnimationTrack.BITE;
            case HEAVY -> XuanGuiEntity.AnimationTrack.SLAM;
        };
    }
}
