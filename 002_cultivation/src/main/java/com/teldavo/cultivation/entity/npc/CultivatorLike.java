package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * 「修仙者」统一接口 — 使交易菜单等只消费本接口，不感知具体实体类型.
 * 默认实现提供最简语义，具体实体按需覆写.
 */
public interface CultivatorLike {

    /** 将自身转换为 LivingEntity — 任何修仙者实体必须能转为 LivingEntity. */
    LivingEntity asEntity();

    // ================================================================
    //                         身份 / 不可变
    // ================================================================

    /** 是否支持交易. 默认 false. */
    default boolean supportsTrade() { return false; }

    /** 是否为妖修. 默认 false. */
    default boolean isBeastCultivator() { return false; }

    /** 修仙者名字. 默认回退到 LivingEntity 显示名. */
    default Component getCultivatorName() {
        // Every default that reaches the entity goes through asEntity(), so implementations must
        // never return null from it.
        return asEntity().m_5446_();
    }

    /** 大境界. */
    Realm getRealm();

    /** 当前小阶. */
    SubStage getSubStage();

    /** 大境界显示名. */
    default Component realmDisplayName() {
        // getRealm() must be non-null here, or this default throws.
        return getRealm().displayName();
    }

    /** 散修累计渡劫次数. 默认 0. */
    default int getLooseImmortalTribulations() { return 0; }

    /** 性别. */
    boolean isGenderMale();

    // ================================================================
    //                         灵气 / 资源
    // ================================================================

    /** 当前灵气. */
    long currentQi();

    /** 最大灵气. */
    long maxQi();

    /** 当前修为 — 默认等同 currentQi. */
    default long currentCultivation() { return currentQi(); }

    /** 最大修为 — 默认等同 maxQi. */
    default long maxCultivation() { return maxQi(); }

    /** 当前血量 — 转发给 LivingEntity. */
    default float m_21223_() { return asEntity().m_21223_(); }

    /** 最大血量 — 有效值. */
    float effectiveMaxHealth();

    /** 属性访问 — 转发给 LivingEntity. */
    default double m_21133_(Attribute attr) { return asEntity().m_21133_(attr); }

    /** 自然灵气恢复速率 (每秒). 默认 0. */
    default long getNaturalQiRecoveryPerSecond() { return 0L; }

    // ================================================================
    //                         道德 / 好感度 / 宗门
    // ================================================================

    /** 道德值（0 中立）. 默认 0. */
    default int getMorality() { return 0; }

    /** 对查看者的好感度. 默认 0. */
    default int getViewerFavorability() { return 0; }

    /** 是否有宗门身份. 默认 false. */
    default boolean hasSectMembership() { return false; }

    /** 宗门展示名. 默认空. */
    default Component getSectNameComponent() { return Component.m_237119_(); }

    /** 宗门身份展示. 默认空. */
    default Component getSectIdentityComponent() { return Component.m_237119_(); }

    /** 宗门角色. 默认 NONE. */
    default SectRole getSectRole() { return SectRole.NONE; }

    /** 所属宗门厅. 默认 null. */
    @Nullable
    default SectHall getSectHall() { return null; }

    /** 灵根. 默认 null. */
    @Nullable
    default SpiritRoot getSpiritRoot() { return null; }

    /** 体质. 默认 null. */
    @Nullable
    default Physique getPhysique() { return null; }

    /** 炼器师阶位. 默认返回 APPRENTICE. */
    default RefiningRank getRefiningRank() { return RefiningRank.APPRENTICE; }

    /** 炼丹师阶位. 默认返回 APPRENTICE. */
    default AlchemyRank getAlchemyRank() { return AlchemyRank.APPRENTICE; }

    // ================================================================
    //                         战力
    // ================================================================

    /** 5 维真元属性. */
    default int[] getZhenyuanAttrs() { return new int[5]; }

    /** 有效属性. 默认等同基础属性. */
    default int[] getEffectiveZhenyuanAttrs() { return getZhenyuanAttrs(); }

    /** 详情面板用近战伤害: 第 4 维属性 × 5，不低于 0. */
    default int detailBodyAttack() {
        // By default this is the base array, and the default base is a fresh zeroed five-element
        // array, so the default attack is 0.
        int[] attrs = getEffectiveZhenyuanAttrs();
        // The length guard makes arrays shorter than four give 0 instead of throwing. Negative
        // values clamp to 0. Example: attrs[3] = 7 gives 35.
        return attrs.length > 3 ? Math.max(0, attrs[3] * 5) : 0;
    }

    /** 主功法 ID. 默认 "". */
    default String getTechniqueId() { return ""; }

    /** 功法 ID 列表. */
    default List<String> getTechniqueIds() { return List.of(); }

    /** 运行中生效功法. 默认仅包含主功法（若有）. */
    default List<String> getEquippedTechniqueIds() {
        // getTechniqueId() may be overridden to return null, so null is handled alongside blank.
        String primary = getTechniqueId();
        // A null or whitespace-only primary ID yields an empty list, so callers never receive a
        // blank entry.
        return primary == null || primary.isBlank() ? List.of() : List.of(primary);
    }

    /** 功法加成聚合. 默认取主功法加成，无功法时为 NONE. */
    default Technique.Bonus getAggregatedTechniqueBonus() {
        // A blank or unknown ID is expected to resolve to null here, which falls back to NONE.
        Technique t = Technique.byId(getTechniqueId());
        return t == null ? Technique.Bonus.NONE : t.bonus();
    }

    /** 已习法术 ID 列表. */
    default List<String> getSpellIds() { return List.of(); }

    /** 体修防御. */
    int getBodyDefense();

    // ================================================================
    //                         物品 / 装备
    // ================================================================

    /** 持有物容器. 默认共享空容器. */
    default net.minecraft.world.SimpleContainer m_35311_() { return EMPTY_INVENTORY; }

    /** 共享的零格空容器. */
    static final net.minecraft.world.SimpleContainer EMPTY_INVENTORY =
            new net.minecraft.world.SimpleContainer(0);

    /** 喜好物品列表. */
    default List<Item> getFavoriteItems() { return List.of(); }

    /** 妖修血脉（{@link #isBeastCultivator()} 为 true 时可用）. 默认 null. */
    @Nullable
    default BeastLineage beastLineage() { return null; }
}
