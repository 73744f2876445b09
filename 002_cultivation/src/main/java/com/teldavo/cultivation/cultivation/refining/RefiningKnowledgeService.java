/*
 * Defines the five refining knowledge ids, turns them into bits of a knowledge mask, and checks
 * whether a recipe may be used, either from a mask or from a player's stored knowledge. Stored
 * masks, learning and per-player checks are delegated to SectSavedData. This class adds the id
 * list, the bit layout, and the rule that study is only offered for knowledge some current recipe
 * needs. It also maps an id to the translation key of its scroll.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 炼器知识 id、学习、判定与卷轴翻译键的唯一服务。
 */
public final class RefiningKnowledgeService {
    public static final ResourceLocation WUSHUANG = id("wushuang");
    public static final ResourceLocation DUOLING = id("duoling");
    public static final ResourceLocation GUIYUAN = id("guiyuan");
    public static final ResourceLocation BUMIE = id("bumie");
    public static final ResourceLocation SIXIANG = id("sixiang");
    /**
     * Position in this list is the knowledge's bit index, so reordering it changes what stored
     * masks mean.
     */
    public static final List<ResourceLocation> ORDERED_KNOWLEDGE = List.of(
            WUSHUANG, DUOLING, GUIYUAN, BUMIE, SIXIANG);

    private RefiningKnowledgeService() {
    }

    private static ResourceLocation id(String setId) {
        return new ResourceLocation("teldavo_cultivation",
                "refining_set/" + setId);
    }

    public static boolean isSupported(@Nullable ResourceLocation knowledgeId) {
        return knowledgeId != null && ORDERED_KNOWLEDGE.contains(knowledgeId);
    }

    /**
     * 五套规范 id，顺序固定，依次对应知识掩码的 bit 0-4。
     */
    public static List<ResourceLocation> canonicalIds() {
        return ORDERED_KNOWLEDGE;
    }

    public static int bit(@Nullable ResourceLocation knowledgeId) {
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        // Example: GUIYUAN sits at index 2 and gets bit 4. An id outside the list gets 0, which
        // matches no mask.
        return index < 0 ? 0 : 1 << index;
    }

    public static int knownMask(@Nullable ServerPlayer player) {
        // 没有玩家时视为未掌握任何知识。
        if (player == null) {
            return 0;
        }
        // The mask is read from SectSavedData rather than from the player object.
        return SectSavedData.get(player.m_284548_()).refiningKnowledgeMask(player);
    }

    /**
     * 仅根据给定的知识掩码判定配方是否可用；无需知识的配方总是允许。
     */
    public static boolean maskAllows(int mask, @Nullable RefiningRecipe recipe) {
        if (recipe == null) {
            return false;
        }
        if (!recipe.requiresKnowledge()) {
            return true;
        }
        // Example: mask 5 (WUSHUANG and GUIYUAN) against a GUIYUAN recipe gives 5 & 4 = 4, so it
        // is allowed. A recipe whose knowledge id is outside the list gets bit 0 and is refused.
        int required = bit(recipe.knowledgeId());
        return required != 0 && (mask & required) != 0;
    }

    /**
     * 服务端判定。没有知识字段的配方公开可用；指定了知识的配方要求该知识受支持且玩家已学会。
     */
    public static boolean canUse(@Nullable ServerPlayer player, @Nullable RefiningRecipe recipe) {
        if (recipe == null) {
            return false;
        }
        ResourceLocation requiredId = recipe.knowledgeId();
        if (requiredId == null) {
            return true;
        }
        // An id outside the five-entry list is refused even if the saved data records it as
        // learned.
        return player != null && isSupported(requiredId)
                && SectSavedData.get(player.m_284548_())
                .hasRefiningKnowledge(player, requiredId);
    }

    /** 当前是否存在需要该知识的配方。 */
    public static boolean hasActiveRecipe(Level level,
                                          ResourceLocation knowledgeId) {
        // Scans every recipe of the level on each call. isSupported is checked first, so unknown
        // ids skip the scan.
        return level != null && isSupported(knowledgeId) && RefiningRecipes.all(level).stream()
                .anyMatch(recipe -> knowledgeId.equals(recipe.knowledgeId()));
    }

    /** 仅当存在需要该知识的配方时才可向游方修士学习。 */
    public static SectSavedData.RefiningKnowledgeStudyResult study(ServerPlayer player,
                                                                   WanderingCultivatorEntity mentor,
                                                                   ResourceLocation knowledgeId) {
        if (player == null || mentor == null
                || !hasActiveRecipe(player.m_9236_(), knowledgeId)) {
            // A null player or mentor, or knowledge that no current recipe needs, returns
            // UNKNOWN_SCROLL without touching the saved data.
            return SectSavedData.RefiningKnowledgeStudyResult.UNKNOWN_SCROLL;
        }
        return SectSavedData.get(player.m_284548_())
                .studyRefiningKnowledge(player, mentor, knowledgeId);
    }

    public static String scrollTranslationKey(ResourceLocation knowledgeId) {
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        if (index < 0) {
            // Ids outside the list all share one generic scroll key.
            return "item.teldavo_cultivation.unknown_refining_scroll";
        }
        String path = knowledgeId.m_135815_();
        // Example: "refining_set/guiyuan" yields "guiyuan", giving
        // "item.teldavo_cultivation.guiyuan_refining_scroll".
        String setId = path.substring(path.lastIndexOf('/') + 1);
        return "item.teldavo_cultivation." + setId + "_refining_scroll";
    }
}
