/*
 * Picks the static icon for a custom spell or a glyph preview, pairing a preferred texture with a
 * fallback that a caller-supplied existence check chooses between. resolve(TalismanPlan) uses the
 * first manifestation glyph, else the first trigger glyph, else the first glyph known to
 * TalismanGlyphCatalog. choiceFor turns that glyph into an IconChoice: a linked source spell's
 * icon if one exists, otherwise a 32x32 file named from the glyph id. resolveCatalog reuses
 * choiceFor for drawing-catalog previews, and every fallback is the glyph's legacy card built from
 * its visualKey.
 */
package com.teldavo.cultivation.cultivation.spell.custom;

import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * 自定义法术的静态图标解析。若刻符关联了源法术，使用源法术的图标；否则使用
 * 32px 的自定义刻符图标，并以旧版刻符卡图作为回退。
 *
 * 刻符 id 直接映射为资源文件名，只接受本模组命名空间下的安全文件名，
 * 因此无需另一套 id 到贴图的登记表。
 */
public final class CustomSpellIconResolver {
    /**
     * registryFilename accepts only glyph paths starting with this prefix, and strips it to get
     * the texture file name.
     */
    private static final String GLYPH_ID_PREFIX = "talisman/glyph/";
    private static final String CUSTOM_ICON_PREFIX = "textures/gui/custom_spell_glyphs/";
    private static final String LEGACY_GLYPH_PREFIX = "textures/gui/talisman/glyph/";

    private CustomSpellIconResolver() {}

    /**
     * Tells callers which route produced an icon: a linked source spell, a manifestation glyph's
     * own icon, or a trigger or first-known glyph when the plan has no manifestation.
     */
    public enum BaseKind {
        SAME_SOURCE_SPELL,
        INDEPENDENT_GLYPH,
        PASSIVE_TRIGGER_FALLBACK
    }

    /**
     * Rejects a null texture or a non-positive size, so every asset handed out has usable
     * dimensions.
     */
    public record TextureAsset(ResourceLocation texture, int width, int height) {
        public TextureAsset {
            if (texture == null || width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Custom spell texture asset is incomplete");
            }
        }
    }

    public record IconChoice(
            ResourceLocation glyphId,
            BaseKind kind,
            TextureAsset preferred,
            TextureAsset fallback
    ) {
        public IconChoice {
            if (glyphId == null || kind == null || preferred == null || fallback == null) {
                throw new IllegalArgumentException("Custom spell icon choice is incomplete");
            }
        }

        /**
         * The preferred texture wins only when the predicate confirms it exists; a null predicate
         * always yields the fallback.
         */
        public TextureAsset resolve(Predicate<ResourceLocation> resourceExists) {
            return resourceExists != null && resourceExists.test(preferred.texture())
                    ? preferred : fallback;
        }
    }

    public record CatalogIconChoice(
            TalismanDrawingContext context,
            ResourceLocation glyphId,
            TextureAsset preferred,
            TextureAsset fallback
    ) {
        public CatalogIconChoice {
            if (context == null || glyphId == null || preferred == null || fallback == null) {
                throw new IllegalArgumentException("Drawing catalog icon choice is incomplete");
            }
        }

        /**
         * Same rule as IconChoice.resolve: the card fallback is used when resourceExists is null
         * or rejects the preferred texture.
         */
        public TextureAsset resolve(Predicate<ResourceLocation> resourceExists) {
            return resourceExists != null && resourceExists.test(preferred.texture())
                    ? preferred : fallback;
        }
    }

    /** 仅依据法术的 plan 推导图标。 */
    public static Optional<IconChoice> resolve(CustomSpellDefinition definition) {
        return definition == null ? Optional.empty() : resolve(definition.plan());
    }

    /**
     * 解析某一绘制上下文中刻符的预览图标。TALISMAN 上下文直接使用刻符卡图；
     * 其他上下文优先使用法术图标，以卡图作回退。
     */
    public static Optional<CatalogIconChoice> resolveCatalog(
            TalismanDrawingContext context,
            TalismanGlyphDefinition definition) {
        // Returns empty when the context does not allow this glyph, so no preview is offered for
        // it there.
        if (context == null || definition == null || !context.allowsDefinition(definition)) {
            return Optional.empty();
        }
        TextureAsset card = legacyCard(definition);
        // In the TALISMAN context both assets are the card, so resolve returns the card whatever
        // the predicate says.
        if (context == TalismanDrawingContext.TALISMAN) {
            return Optional.of(new CatalogIconChoice(
                    context,
                    definition.id(),
                    card,
                    card));
        }
        // Only the spell choice's preferred texture is kept, and its kind is dropped; choiceFor
        // can throw IllegalArgumentException from registryFilename when the glyph has no linked
        // source spell and its id fails the filename rules.
        CustomSpellIconResolver.IconChoice spellChoice =
                choiceFor(definition, CustomSpellIconResolver.BaseKind.INDEPENDENT_GLYPH);
        return Optional.of(new CatalogIconChoice(
                context,
                definition.id(),
                spellChoice.preferred(),
                card));
    }

    public static Optional<TalismanGlyphDefinition> primaryManifestation(CustomSpellDefinition definition) {
        return definition == null ? Optional.empty() : primaryManifestation(definition.plan());
    }

    public static Optional<TalismanGlyphDefinition> primaryManifestation(TalismanPlan plan) {
        if (plan == null) {
            return Optional.empty();
        }
        // Scans glyphs in plan order and returns the first one the catalog knows whose behavior is
        // a Manifestation; ids missing from the catalog are skipped.
        for (ResourceLocation glyphId : plan.glyphs()) {
            TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
            if (definition != null && definition.behavior() instanceof TalismanGlyphBehavior.Manifestation) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }

    public static Optional<IconChoice> resolve(TalismanPlan plan) {
        if (plan == null) {
            return Optional.empty();
        }
        TalismanGlyphDefinition manifestation = primaryManifestation(plan).orElse(null);
        // A manifestation glyph takes priority; only when none exists does the loop below look for
        // a trigger.
        if (manifestation != null) {
            return Optional.of(choiceFor(manifestation, BaseKind.INDEPENDENT_GLYPH));
        }
        // One pass records both the first trigger and the first known glyph: for glyphs [unknown,
        // A non-trigger, B trigger], firstKnown is A and firstTrigger is B, so B is used; with no
        // trigger, A is used.
        TalismanGlyphDefinition firstTrigger = null;
        TalismanGlyphDefinition firstKnown = null;
        for (ResourceLocation glyphId : plan.glyphs()) {
            TalismanGlyphDefinition definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
            if (definition == null) {
                continue;
            }
            if (firstKnown == null) {
                firstKnown = definition;
            }
            if (firstTrigger == null && definition.behavior() instanceof TalismanGlyphBehavior.Trigger) {
                firstTrigger = definition;
            }
        }
        TalismanGlyphDefinition fallback = firstTrigger == null ? firstKnown : firstTrigger;
        // Empty only when no glyph in the plan is in the catalog.
        return fallback == null
                ? Optional.empty()
                : Optional.of(choiceFor(fallback, BaseKind.PASSIVE_TRIGGER_FALLBACK));
    }

    private static IconChoice choiceFor(
            TalismanGlyphDefinition definition,
            BaseKind defaultKind) {
        // Built up front because both branches use the legacy card as fallback.
        TextureAsset catalogFallback = legacyCard(definition);
        TalismanManifestationSpellLinks.Link source =
                TalismanManifestationSpellLinks.find(definition.id()).orElse(null);
        // A linked source spell overrides defaultKind and uses a square icon whose sides are both
        // iconSize.
        if (source != null) {
            return new IconChoice(
                    definition.id(),
                    BaseKind.SAME_SOURCE_SPELL,
                    new TextureAsset(source.iconTexture(), source.iconSize(), source.iconSize()),
                    catalogFallback);
        }

        // For example, teldavo_cultivation:talisman/glyph/fire_bolt maps to
        // textures/gui/custom_spell_glyphs/fire_bolt.png at 32x32.
        String filename = registryFilename(definition.id());
        return new IconChoice(
                definition.id(),
                defaultKind,
                new TextureAsset(texture(CUSTOM_ICON_PREFIX + filename + ".png"), 32, 32),
                catalogFallback);
    }

    /**
     * Card assets are always declared 7 by 6, whatever the glyph.
     */
    private static TextureAsset legacyCard(TalismanGlyphDefinition definition) {
        return new TextureAsset(
                texture(LEGACY_GLYPH_PREFIX + definition.visualKey() + ".png"),
                7, 6);
    }

    /**
     * Throws IllegalArgumentException unless the id is in the teldavo_cultivation namespace, its
     * path starts with talisman/glyph/, and the rest is only lowercase letters, digits and
     * underscores: talisman/glyph/fire_bolt gives fire_bolt, while talisman/glyph/fire/bolt fails
     * on the slash.
     */
    public static String registryFilename(ResourceLocation glyphId) {
        if (glyphId == null
                || !"teldavo_cultivation".equals(glyphId.m_135827_())
                || !glyphId.m_135815_().startsWith(GLYPH_ID_PREFIX)) {
            throw new IllegalArgumentException("Glyph id is outside the custom-spell allow-list");
        }
        String filename = glyphId.m_135815_().substring(GLYPH_ID_PREFIX.length());
        if (filename.isEmpty()
                || filename.indexOf('/') >= 0
                || !filename.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("Glyph id has no safe registry filename");
        }
        return filename;
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
    }
}
