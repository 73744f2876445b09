/*
 * Maps five refining knowledge ids to fixed bit positions and answers whether a player may use a
 * refining recipe, combining knowledge stored on the player's capability with knowledge held
 * through SectSavedData. knownMask packs both sources, plus a 0x100 flag for sect construction
 * eligibility, into one int that maskAllows can test later without the player. canUse makes the
 * same decision by querying live data directly. The study methods first require that at least one
 * loaded recipe references the id, then unlock it personally or delegate mentor-based study to the
 * sect data.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.sect.SectConstructionService;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class RefiningKnowledgeService {
    /**
     * Each id lives under refining_set/ in the teldavo_cultivation namespace, e.g. WUSHUANG is
     * teldavo_cultivation:refining_set/wushuang.
     */
    public static final ResourceLocation WUSHUANG = id("wushuang");
    public static final ResourceLocation DUOLING = id("duoling");
    public static final ResourceLocation GUIYUAN = id("guiyuan");
    public static final ResourceLocation BUMIE = id("bumie");
    public static final ResourceLocation SIXIANG = id("sixiang");

    /**
     * List position fixes each id's bit: WUSHUANG at index 0 is bit 1, SIXIANG at index 4 is bit
     * 16; reordering changes the bit every mask built here assigns to an id.
     */
    public static final List<ResourceLocation> ORDERED_KNOWLEDGE = List.of(
            WUSHUANG,
            DUOLING,
            GUIYUAN,
            BUMIE,
            SIXIANG
    );

    private RefiningKnowledgeService() {
    }

    private static ResourceLocation id(String setId) {
        return new ResourceLocation("teldavo_cultivation", "refining_set/" + setId);
    }

    /**
     * The null check must come first, because contains on a List.of list rejects null.
     */
    public static boolean isSupported(ResourceLocation knowledgeId) {
        return knowledgeId != null && ORDERED_KNOWLEDGE.contains(knowledgeId);
    }

    /**
     * Hands out the same unmodifiable list rather than a copy.
     */
    public static List<ResourceLocation> canonicalIds() {
        return ORDERED_KNOWLEDGE;
    }

    /**
     * An id outside ORDERED_KNOWLEDGE gives 0, which maskAllows treats as never granted; e.g.
     * GUIYUAN at index 2 gives 1 << 2 = 4.
     */
    public static int bit(ResourceLocation knowledgeId) {
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        return index < 0 ? 0 : 1 << index;
    }

    /**
     * Example: personal WUSHUANG (1), sect BUMIE (8) and construction eligibility (256) give 1 | 8
     * | 256 = 265.
     */
    public static int knownMask(@Nullable ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        // Bit 0x100 marks access to sect construction core recipes.
        return SectSavedData.get(player.m_284548_()).refiningKnowledgeMask(player) | personalMask(player)
                | (SectSavedData.get(player.m_284548_()).constructionEligible(player)
                ? 256 : 0);
    }

    /**
     * Only the capability side counts here; a player without the capability gets 0.
     */
    public static int personalMask(@Nullable ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return CultivationCapability.get(player).map(data -> {
            int mask = 0;
            for (int index = 0; index < ORDERED_KNOWLEDGE.size(); index++) {
                if (data.hasRefiningKnowledge(ORDERED_KNOWLEDGE.get(index))) {
                    mask |= 1 << index;
                }
            }
            return mask;
        }).orElse(0);
    }

    /**
     * Ids outside the supported list are refused before the capability is read, so they never
     * count as known.
     */
    public static boolean playerKnows(@Nullable ServerPlayer player, @Nullable ResourceLocation knowledgeId) {
        if (player == null || !isSupported(knowledgeId)) {
            return false;
        }
        return CultivationCapability.get(player)
                .map(data -> data.hasRefiningKnowledge(knowledgeId))
                .orElse(false);
    }

    public static boolean sectKnows(@Nullable ServerPlayer player, @Nullable ResourceLocation knowledgeId) {
        return player != null && isSupported(knowledgeId)
                && SectSavedData.get(player.m_284548_()).hasRefiningKnowledge(player, knowledgeId);
    }

    /**
     * Personal knowledge is checked first; the sect data is consulted only when that is false.
     */
    public static boolean knows(@Nullable ServerPlayer player, @Nullable ResourceLocation knowledgeId) {
        return playerKnows(player, knowledgeId) || sectKnows(player, knowledgeId);
    }

    /**
     * Mask form of canUse, for a mask from knownMask: core construction recipes need 0x100
     * whatever else they require, and knowledge recipes need their own bit. Example: mask 265
     * allows a BUMIE recipe (8) but refuses a GUIYUAN one (4); a null recipe is always refused.
     */
    public static boolean maskAllows(int mask, @Nullable RefiningRecipe recipe) {
        if (SectConstructionService.coreRecipe(recipe)
                && (mask & 0x100) == 0) {
            return false;
        }
        if (recipe != null && recipe.requiresKnowledge()) {
            int requiredBit = bit(recipe.knowledgeId());
            return requiredBit != 0 && (mask & requiredBit) != 0;
        }
        return recipe != null;
    }

    /**
     * Core recipes are refused before any knowledge check when the player is null or not
     * construction eligible; a recipe whose id is unsupported ends up false through knows.
     */
    public static boolean canUse(@Nullable ServerPlayer player, @Nullable RefiningRecipe recipe) {
        if (recipe == null) {
            return false;
        }
        if (SectConstructionService.coreRecipe(recipe)
                && (player == null
                || !SectSavedData.get(player.m_284548_()).constructionEligible(player))) {
            return false;
        }
        ResourceLocation knowledgeId = recipe.knowledgeId();
        if (knowledgeId == null) {
            return true;
        }
        return knows(player, knowledgeId);
    }

    /**
     * Counts loaded recipes for the level whose knowledge id equals this one; a null level or
     * unsupported id gives 0.
     */
    public static int recipeCount(@Nullable Level level, @Nullable ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) {
            return 0;
        }
        return (int) RefiningRecipes.all(level).stream()
                .filter(recipe -> knowledgeId.equals(recipe.knowledgeId()))
                .count();
    }

    /**
     * Stream.toList returns an unmodifiable list, like the empty List.of on the guard path.
     */
    public static List<RefiningRecipe> recipesFor(@Nullable Level level, @Nullable ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) {
            return List.of();
        }
        return RefiningRecipes.all(level).stream()
                .filter(recipe -> knowledgeId.equals(recipe.knowledgeId()))
                .toList();
    }

    /**
     * UNKNOWN_SCROLL also covers a null player, an id with no loaded recipe and an unlock that did
     * not add anything.
     */
    public enum PersonalStudyResult {
        SUCCESS,
        ALREADY_KNOWN_PERSONAL,
        ALREADY_KNOWN_SECT,
        UNKNOWN_SCROLL
    }

    /**
     * Order matters: validity, then personal, then sect knowledge, and only then the unlock, so
     * knowledge already held through the sect is never unlocked again personally.
     */
    public static PersonalStudyResult studyPersonal(
            @Nullable ServerPlayer player,
            @Nullable ResourceLocation knowledgeId
    ) {
        if (player == null || !isSupported(knowledgeId)
                || !hasActiveRecipe(player.m_9236_(), knowledgeId)) {
            return PersonalStudyResult.UNKNOWN_SCROLL;
        }
        if (playerKnows(player, knowledgeId)) {
            return PersonalStudyResult.ALREADY_KNOWN_PERSONAL;
        }
        if (sectKnows(player, knowledgeId)) {
            return PersonalStudyResult.ALREADY_KNOWN_SECT;
        }
        boolean added = CultivationCapability.get(player)
                .map(data -> data.unlockRefiningKnowledge(knowledgeId))
                .orElse(false);
        // A missing capability or an unlock returning false also yields UNKNOWN_SCROLL.
        return added ? PersonalStudyResult.SUCCESS : PersonalStudyResult.UNKNOWN_SCROLL;
    }

    /**
     * A supported id that no recipe in the current level's data references cannot be studied.
     */
    public static boolean hasActiveRecipe(Level level, ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) {
            return false;
        }
        return RefiningRecipes.all(level).stream()
                .anyMatch(recipe -> knowledgeId.equals(recipe.knowledgeId()));
    }

    public static SectSavedData.RefiningKnowledgeStudyResult study(
            ServerPlayer player,
            WanderingCultivatorEntity mentor,
            ResourceLocation knowledgeId
    ) {
        // An unsupported id fails here too, since hasActiveRecipe checks isSupported; every other
        // outcome comes from SectSavedData.
        if (player == null || mentor == null || !hasActiveRecipe(player.m_9236_(), knowledgeId)) {
            return SectSavedData.RefiningKnowledgeStudyResult.UNKNOWN_SCROLL;
        }
        return SectSavedData.get(player.m_284548_()).studyRefiningKnowledge(
                player,
                mentor,
                knowledgeId
        );
    }

    /**
     * Takes the text after the last '/' of the path. For example, refining_set/wushuang gives
     * item.teldavo_cultivation.wushuang_refining_scroll.
     */
    public static String scrollTranslationKey(ResourceLocation knowledgeId) {
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        // Rejects unsupported ids before the path is split.
        if (index < 0) {
            return "item.teldavo_cultivation.unknown_refining_scroll";
        }
        String path = knowledgeId.m_135815_();
        String setId = path.substring(path.lastIndexOf('/') + 1);
        return "item.teldavo_cultivation." + setId + "_refining_scroll";
    }
}
