/*
 * Tracks which of five refining knowledge sets a player can use, drawing on the player's own
 * cultivation data and the sect's saved data. Known sets are given either as booleans or as a
 * bitmask whose bit positions follow ORDERED_KNOWLEDGE, and maskAllows tests recipes against that
 * mask. Personal study unlocks a set from a scroll, and sect study goes through a teacher into the
 * sect data. Both paths first require a loaded recipe for the set. Recipe lookups rescan every
 * recipe of the level on each call.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks which refining knowledge sets players and their sects know.
 */
public final class RefiningKnowledgeService {
    public static final ResourceLocation WUSHUANG = id("wushuang");
    public static final ResourceLocation DUOLING = id("duoling");
    public static final ResourceLocation GUIYUAN = id("guiyuan");
    public static final ResourceLocation BUMIE = id("bumie");
    public static final ResourceLocation SIXIANG = id("sixiang");

    /**
     * The list order sets the bit values: WUSHUANG 1, DUOLING 2, GUIYUAN 4, BUMIE 8 and SIXIANG
     * 16. Reordering it changes what any existing mask means.
     */
    public static final List<ResourceLocation> ORDERED_KNOWLEDGE = List.of(
            WUSHUANG, DUOLING, GUIYUAN, BUMIE, SIXIANG);

    private RefiningKnowledgeService() {
    }

    private static ResourceLocation id(String name) {
        // For example, "duoling" gives teldavo_cultivation:refining_set/duoling.
        return new ResourceLocation("teldavo_cultivation", "refining_set/" + name);
    }

    public static boolean isSupported(@Nullable ResourceLocation knowledgeId) {
        return knowledgeId != null && ORDERED_KNOWLEDGE.contains(knowledgeId);
    }

    public static List<ResourceLocation> canonicalIds() {
        return ORDERED_KNOWLEDGE;
    }

    /**
     * An unknown id gives 0, which maskAllows treats as not allowed.
     */
    public static int bit(ResourceLocation knowledgeId) {
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        return index < 0 ? 0 : 1 << index;
    }

    public static int knownMask(@Nullable ServerPlayer player) {
        if (player == null) return 0;
        // The sect mask and the personal mask are ORed, so a set counts as known if either source
        // has it.
        return SectSavedData.get(player.m_284548_()).refiningKnowledgeMask(player)
                | personalMask(player);
    }

    public static int personalMask(@Nullable ServerPlayer player) {
        if (player == null) return 0;
        // A player with no cultivation capability gives 0.
        return CultivationCapability.get(player).map(data -> {
            int mask = 0;
            for (int i = 0; i < ORDERED_KNOWLEDGE.size(); i++) {
                if (data.hasRefiningKnowledge(ORDERED_KNOWLEDGE.get(i))) mask |= 1 << i;
            }
            return mask;
        }).orElse(0);
    }

    public static boolean playerKnows(@Nullable ServerPlayer player,
                                      @Nullable ResourceLocation knowledgeId) {
        if (player == null || !isSupported(knowledgeId)) return false;
        return CultivationCapability.get(player).map(data -> data.hasRefiningKnowledge(knowledgeId))
                .orElse(false);
    }

    public static boolean sectKnows(@Nullable ServerPlayer player,
                                    @Nullable ResourceLocation knowledgeId) {
        return player != null && isSupported(knowledgeId)
                && SectSavedData.get(player.m_284548_()).hasRefiningKnowledge(player, knowledgeId);
    }

    public static boolean knows(@Nullable ServerPlayer player,
                                @Nullable ResourceLocation knowledgeId) {
        return playerKnows(player, knowledgeId) || sectKnows(player, knowledgeId);
    }

    public static boolean maskAllows(int mask, @Nullable RefiningRecipe recipe) {
        // A null recipe is never allowed. A recipe that needs no knowledge is allowed under any
        // mask. Example: a mask of 4 allows GUIYUAN recipes and nothing else that needs knowledge.
        if (recipe == null || !recipe.requiresKnowledge()) return recipe != null;
        int bit = bit(recipe.knowledgeId());
        return bit != 0 && (mask & bit) != 0;
    }

    public static boolean canUse(@Nullable ServerPlayer player, @Nullable RefiningRecipe recipe) {
        if (recipe == null) return false;
        ResourceLocation id = recipe.knowledgeId();
        // Only a recipe with no knowledge id is open without a player. An unsupported id fails,
        // because knows checks support.
        if (id == null) return true;
        return knows(player, id);
    }

    public static int recipeCount(@Nullable Level level, @Nullable ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) return 0;
        return (int) RefiningRecipes.all(level).stream()
                .filter(recipe -> knowledgeId.equals(recipe.knowledgeId()))
                .count();
    }

    public static List<RefiningRecipe> recipesFor(@Nullable Level level,
                                                  @Nullable ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) return List.of();
        return RefiningRecipes.all(level).stream()
                .filter(recipe -> knowledgeId.equals(recipe.knowledgeId()))
                .toList();
    }

    public enum PersonalStudyResult {
        SUCCESS,
        ALREADY_KNOWN_PERSONAL,
        ALREADY_KNOWN_SECT,
        UNKNOWN_SCROLL
    }

    /** Unlocks the knowledge set in the player's own cultivation data. */
    public static PersonalStudyResult studyPersonal(@Nullable ServerPlayer player,
                                                    @Nullable ResourceLocation knowledgeId) {
        // Unsupported sets and sets with no loaded recipe both report UNKNOWN_SCROLL. Personal
        // knowledge is checked before sect knowledge, so a set known both ways reports
        // ALREADY_KNOWN_PERSONAL.
        if (player == null || !isSupported(knowledgeId)
                || !hasActiveRecipe(player.m_9236_(), knowledgeId)) {
            return PersonalStudyResult.UNKNOWN_SCROLL;
        }
        if (playerKnows(player, knowledgeId)) return PersonalStudyResult.ALREADY_KNOWN_PERSONAL;
        if (sectKnows(player, knowledgeId)) return PersonalStudyResult.ALREADY_KNOWN_SECT;
        // A missing capability, or an unlock that returns false, also ends as UNKNOWN_SCROLL.
        boolean added = CultivationCapability.get(player)
                .map(data -> data.unlockRefiningKnowledge(knowledgeId))
                .orElse(false);
        return added ? PersonalStudyResult.SUCCESS : PersonalStudyResult.UNKNOWN_SCROLL;
    }

    /** True when a loaded refining recipe belongs to the knowledge set. */
    public static boolean hasActiveRecipe(Level level, ResourceLocation knowledgeId) {
        if (level == null || !isSupported(knowledgeId)) return false;
        return RefiningRecipes.all(level).stream()
                .anyMatch(recipe -> knowledgeId.equals(recipe.knowledgeId()));
    }

    /** Studies the knowledge set for the player's sect under the given teacher. */
    public static SectSavedData.RefiningKnowledgeStudyResult study(ServerPlayer player,
                                                                   WanderingCultivatorEntity teacher,
                                                                   ResourceLocation knowledgeId) {
        // Support is checked inside hasActiveRecipe. Every other outcome, including the teacher's
        // part, comes from the sect data.
        if (player == null || teacher == null || !hasActiveRecipe(player.m_9236_(), knowledgeId)) {
            return SectSavedData.RefiningKnowledgeStudyResult.UNKNOWN_SCROLL;
        }
        return SectSavedData.get(player.m_284548_()).studyRefiningKnowledge(player, teacher, knowledgeId);
    }

    /** Translation keys for the five supported scroll registry/model names. */
    public static String scrollTranslationKey(ResourceLocation knowledgeId) {
        // Ids outside the five supported sets fall back to the generic unknown-scroll key.
        int index = ORDERED_KNOWLEDGE.indexOf(knowledgeId);
        if (index < 0) {
            return "item.teldavo_cultivation.unknown_refining_scroll";
        }
        String path = knowledgeId.m_135815_();
        // Uses the last path segment. For example, refining_set/bumie gives
        // "item.teldavo_cultivation.bumie_refining_scroll".
        String name = path.substring(path.lastIndexOf('/') + 1);
        return "item.teldavo_cultivation." + name + "_refining_scroll";
    }
}
