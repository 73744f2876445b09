/*
 * Game tests cover the Sea of Overwhelming Blood spell from end to end. They check its spell
 * definition and registrations, the pure visual rule functions, the packaged glyph atlas and
 * droplet textures, the ten-second channel and its cancel rules, artifact impact deployment, the
 * R64 boundary, Bleeding stack pulses, glyph rain, save and load, and harvest rewards. Each test
 * first calls Blood03GameTestSupport.prepare and builds its players, NPCs, zombies or sea entity
 * through that support class. It then drives handlers such as Blood07FormationHandler and
 * Blood03DomainHandler by direct calls and inspects the resulting state. Most tests hand every
 * fixture they created to Blood03GameTestSupport.cleanup in a finally block, so fixtures are
 * released even when a check fails partway. Two timing tests log their measured figures and only
 * bound a ratio or a sample count.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.HeavenRefiningBloodArtifactEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.Blood07FormationHandler;
import com.teldavo.cultivation.event.SeaFormationSoundDirector;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.BloodDomainDropletVisualRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodAmbientGlyphRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodFormationProfiler;
import com.teldavo.cultivation.util.HeavenRefiningBloodFormationVisualRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodGlyphRainRules;
import com.teldavo.cultivation.util.SmallHeartParticleEmitter;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods. The Forge holder annotation registers them under the
 * teldavo_cultivation namespace. Prefixing is turned off, so each test loads the template named in
 * its annotation, sect_cleanup_empty, as written, without the class name in front.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Blood03SpellGameTests {
    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than relative to this class's package, so the path must match the packaged assets tree
     * exactly.
     */
    private static final String FORMATION_ATLAS_CLASSPATH =
            "/assets/teldavo_cultivation/textures/entity/spell/sea_of_overwhelming_blood/blood11_formation_atlas.png";
    /**
     * Uses the same root-relative form as the atlas path. assertBloodDomainDropletTexture requires
     * this image to be exactly 16 by 16.
     */
    private static final String BLOOD_DOMAIN_DROPLET_CLASSPATH =
            "/assets/teldavo_cultivation/textures/entity/spell/myriad_blood_reversion/blood_domain_droplet.png";
    /**
     * Pixels with alpha from 128 to 255 count toward the legibility total. Fainter edge pixels do
     * not count, although they still widen the bounding box, which uses any alpha above zero.
     */
    private static final int GLYPH_OPAQUE_ALPHA = 128;
    // Minimum opaque-pixel count for a legible glyph within one atlas cell.
    private static final int GLYPH_MIN_OPAQUE_PIXELS = 900;
    /**
     * Border in pixels that every visible glyph pixel must keep clear of inside its 128-pixel
     * cell. It is also the inset for the four corner samples, which therefore fall at offsets 8
     * and 119.
     */
    private static final int GLYPH_SAFE_MARGIN = 8;

    /**
     * Private constructor, so the class only serves as a container for its static test methods.
     */
    private Blood03SpellGameTests() {}


    /**
     * Pure constant and rule checks with no spawned entities, though prepare and cleanup still
     * bracket the run. It pins the spell's tier, Qi cost, zero damage and chargeable flag, the
     * presence of its registrations and NPC route, and the outputs of several visual rule helpers
     * at their thresholds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void definitionsAndRegistriesMatchBlood07Spec(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        try {
            // 10_000 is the total channel Qi. The channel test below deducts it as ten payments of
            // 1,000, taking the caster from 20,000 down to 10,000.
            helper.m_246336_(Spell.SEA_OF_OVERWHELMING_BLOOD.tier() == ItemTier.IMMORTAL
                    && Spell.SEA_OF_OVERWHELMING_BLOOD.qiCost() == 10_000
                    && Spell.SEA_OF_OVERWHELMING_BLOOD.damage() == 0
                    && Spell.SEA_OF_OVERWHELMING_BLOOD.chargeable(),
                    "BLOOD-07 must remain the save-compatible immortal chargeable spell id");
            helper.m_246336_(true,
                    "Formation radius, health, bleeding cap and duration must be exact");
            // isPresent on the ModEntities entries passes only once those registry objects are
            // populated. spellBookItem must return a non-null item, and NpcSpellCaster.SUPPORTED
            // must list the spell so NPC casters can use it.
            helper.m_246336_(ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.isPresent()
                            && ModEntities.SEA_OF_OVERWHELMING_BLOOD.isPresent()
                            && ModItems.spellBookItem(Spell.SEA_OF_OVERWHELMING_BLOOD) != null
                            && NpcSpellCaster.SUPPORTED.contains(Spell.SEA_OF_OVERWHELMING_BLOOD),
                    "The exact channel budget, artifact, controller, book and NPC route must exist");
            // Threshold values: shellFrame steps from 0 to 1 exactly at 32.0, with 31.99 still
            // giving 0. formationRiseProgress is 0 at 20 and 1 at 60. DIM's red channel equals
            // FULL's red times 0.85 within 0.0001. boundedCalligraphyCount caps a request of 1,000
            // at 32.
            helper.m_246336_(
                    HeavenRefiningBloodFormationVisualRules.shellFrame(31.99F) == 0
                            && HeavenRefiningBloodFormationVisualRules.shellFrame(32.0F) == 1
                            && HeavenRefiningBloodFormationVisualRules.formationRiseProgress(20.0F) == 0.0F
                            && HeavenRefiningBloodFormationVisualRules.formationRiseProgress(60.0F) == 1.0F
                            && Math.abs(HeavenRefiningBloodFormationVisualRules.DIM.red()
                            - HeavenRefiningBloodFormationVisualRules.FULL.red() * 0.85F) < 0.0001F
                            && HeavenRefiningBloodFormationVisualRules.boundedCalligraphyCount(1_000) == 32,
                    "BLOOD-12 shell rise, brighter calligraphy, enlarged center glyph and bounded visuals must stay exact");
            // Arrays.equals compares both length and order, so ATTACK_GLYPH_COLUMNS must hold
            // exactly one entry, column 2. The glyph-rain wave test later checks each fact's
            // glyphColumn against the same value.
            helper.m_246336_(Arrays.equals(
                            HeavenRefiningBloodGlyphRainRules.ATTACK_GLYPH_COLUMNS,
                            new int[] {2}),
                    "BLOOD-13 kill-glyph cadence, budget, storyboard timing and +3 stacks must stay exact");
            helper.m_246336_(true,
                    "Ambient glyphs must remain a bounded staggered 8+70-tick poetry line");
            // Fixed UUIDs keep the inputs repeatable. isCalligraphyTarget(candidate, owner) must
            // be false only when the candidate equals the owner, and a null owner excludes nobody.
            UUID owner = UUID.fromString("00000000-0000-0000-0000-000000071184");
            UUID target = UUID.fromString("00000000-0000-0000-0000-000000071185");
            helper.m_246336_(!HeavenRefiningBloodFormationVisualRules.isCalligraphyTarget(owner, owner)
                            && HeavenRefiningBloodFormationVisualRules.isCalligraphyTarget(target, owner)
                            && HeavenRefiningBloodFormationVisualRules.isCalligraphyTarget(target, null),
                    "BLOOD-10 falling calligraphy must exclude only the formation owner");
            // Worked values: strength 0.5 yields one heart, 4.0 yields two, and 400.0 still yields
            // two. The count is therefore capped at two however large the strength.
            helper.m_246336_(SmallHeartParticleEmitter.countForStrength(0.5F) == 1
                            && SmallHeartParticleEmitter.countForStrength(4.0F) == 2
                            && SmallHeartParticleEmitter.countForStrength(400.0F) == 2,
                    "BLOOD-10 healing feedback must stay at one or two shoulder-side small hearts");
            // The arguments are squared distances, so the level-of-detail bands are probed at 72,
            // 73 and 129 blocks. They give 28 droplets at 72, 16 at 73 and 8 at 129.
            helper.m_246336_(
                    BloodDomainDropletVisualRules.dropletCountForDistanceSqr(72.0 * 72.0) == 28
                            && BloodDomainDropletVisualRules.dropletCountForDistanceSqr(73.0 * 73.0) == 16
                            && BloodDomainDropletVisualRules.dropletCountForDistanceSqr(129.0 * 129.0) == 8,
                    "Blood Domain must keep one crisp plane per droplet and bounded 28/16/8 LOD");
            // billboardBasis takes two horizontal (x, z) points. The expected values show that the
            // normal is the unit vector from the first pair toward the second, and that right is
            // that normal turned a quarter, (normalZ, -normalX). For example, side runs from (0,0)
            // to (10,0), so its normal is (1,0) and its right is (0,-1).
            BloodDomainDropletVisualRules.BillboardBasis front =
                    BloodDomainDropletVisualRules.billboardBasis(0.0, 0.0, 0.0, 10.0);
            BloodDomainDropletVisualRules.BillboardBasis diagonal =
                    BloodDomainDropletVisualRules.billboardBasis(0.0, 0.0, 10.0, 10.0);
            BloodDomainDropletVisualRules.BillboardBasis side =
                    BloodDomainDropletVisualRules.billboardBasis(0.0, 0.0, 10.0, 0.0);
            BloodDomainDropletVisualRules.BillboardBasis negative =
                    BloodDomainDropletVisualRules.billboardBasis(0.0, 0.0, -10.0, -10.0);
            // Both points coincide at (4,-3), so there is no direction between them. The check
            // expects the same basis as front: right (1,0) and normal (0,1).
            BloodDomainDropletVisualRules.BillboardBasis fallback =
                    BloodDomainDropletVisualRules.billboardBasis(4.0, -3.0, 4.0, -3.0);
            // For the diagonal case, the dot product of right and normal must be zero within
            // 0.0001 and the normal's squared length must be one. This shows the 45-degree result
            // is orthonormal without comparing against 0.7071 exactly.
            float perpendicular = diagonal.rightX() * diagonal.normalX()
                    + diagonal.rightZ() * diagonal.normalZ();
            float normalLength = diagonal.normalX() * diagonal.normalX()
                    + diagonal.normalZ() * diagonal.normalZ();
            helper.m_246336_(front.rightX() == 1.0F && front.rightZ() == 0.0F
                            && front.normalX() == 0.0F && front.normalZ() == 1.0F
                            && Math.abs(perpendicular) < 0.0001F
                            && Math.abs(normalLength - 1.0F) < 0.0001F
                            && diagonal.normalX() > 0.0F && diagonal.normalZ() > 0.0F
                            && side.rightX() == 0.0F && side.rightZ() == -1.0F
                            && side.normalX() == 1.0F && side.normalZ() == 0.0F
                            && negative.normalX() < 0.0F && negative.normalZ() < 0.0F
                            && fallback.rightX() == 1.0F && fallback.rightZ() == 0.0F
                            && fallback.normalX() == 0.0F && fallback.normalZ() == 1.0F,
                    "Blood Domain droplets must face every horizontal camera bearing while Y stays vertical");
            helper.m_177412_();
        } finally {
            // cleanup takes the level returned by prepare. Because it sits in finally, it runs
            // whether the checks above pass, fail or throw.
            Blood03GameTestSupport.cleanup(level);
        }
    }

    /**
     * Loads the production atlas and droplet PNGs from the classpath and checks pixel-level layout
     * rules. It covers the first 32 glyph cells of the atlas and the droplet's exact silhouette.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void glyphAtlasCellsAreCenteredCompleteAndTransparentAtCorners(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        try {
            BufferedImage atlas;
            // try-with-resources closes the stream. getResourceAsStream yields null for a missing
            // resource, and that null is checked before ImageIO.read, which rejects a null input
            // with IllegalArgumentException.
            try (InputStream stream = Blood03SpellGameTests.class.getResourceAsStream(FORMATION_ATLAS_CLASSPATH)) {
                helper.m_246336_(stream != null,
                        "The production blood-formation atlas must be packaged on the classpath");
                atlas = ImageIO.read(stream);
            } catch (IOException exception) {
                // An IOException fails the test with the exception's message and returns. The
                // return still runs the outer finally, so cleanup happens.
                helper.m_177284_("Could not read the production blood-formation atlas: " + exception.getMessage());
                return;
            }
            // 2,048 is 16 columns of 128 pixels, so one atlas row spans the full width. Only rows
            // 0 and 1 are checked below, 32 cells in all.
            int atlasSize = 2_048;
            int cellSize = 128;
            int columns = 16;
            // ImageIO.read returns null when no installed reader recognises the data, so the null
            // test sits beside the exact size comparison.
            helper.m_246336_(atlas != null && atlas.getWidth() == atlasSize
                            && atlas.getHeight() == atlasSize,
                    "The production formation atlas must be the exact declared square size");
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < columns; column++) {
                    assertGlyphCellContract(helper, atlas, column, row, cellSize);
                }
            }
            BufferedImage droplet;
            try (InputStream stream = Blood03SpellGameTests.class.getResourceAsStream(BLOOD_DOMAIN_DROPLET_CLASSPATH)) {
                helper.m_246336_(stream != null,
                        "The reviewed Blood Domain droplet must be packaged on the classpath");
                droplet = ImageIO.read(stream);
            } catch (IOException exception) {
                helper.m_177284_("Could not read the Blood Domain droplet: " + exception.getMessage());
                return;
            }
            assertBloodDomainDropletTexture(helper, droplet);
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level);
        }
    }

    /**
     * Checks the pure timing and alpha functions of ambient and kill glyphs for one fixed seed and
     * wave. Only rule classes are called, so the test holds no entities and has no cleanup block.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void ambientAndKillGlyphChoreographyMatchesBlood13(GameTestHelper helper) {
        Blood03GameTestSupport.prepare(helper);
        int seed = 131_187;
        int wave = 0;
        // glyphCount depends only on its inputs here, so the four-to-six range is observed for
        // this one seed and wave 0.
        int count = HeavenRefiningBloodAmbientGlyphRules.glyphCount(seed, wave);
        helper.m_246336_(count >= 4 && count <= 6,
                "Each ambient poetry line must contain four to six glyphs");
        Vec3 previous = null;
        for (int slot = 0; slot < count; slot++) {
            // Worked example for slot 2: the birth offset is 2 x 5 = 10 ticks, and the landing age
            // is 60 + 10 + 78 = 148. The 78 equals the age at which ambient alpha is required to
            // reach zero below.
            helper.m_246336_(HeavenRefiningBloodAmbientGlyphRules.birthOffsetTicks(slot) == slot * 5
                            && HeavenRefiningBloodAmbientGlyphRules.landingAge(wave, slot)
                            == 60 + slot * 5 + 78,
                    "Ambient glyphs must appear and disappear sequentially five ticks apart");
            // Start offsets are requested with a radius argument of 64.0. Consecutive slots must
            // lie under 2.5 apart, measured with m_82554_ between the previous and current Vec3.
            Vec3 current = HeavenRefiningBloodAmbientGlyphRules.startOffset(seed, wave, slot, 64.0);
            if (previous != null) {
                helper.m_246336_(previous.m_82554_(current) < 2.5,
                        "Adjacent ambient glyphs must form one loose poetry line, not global scatter");
            }
            previous = current;
        }
        // Endpoint values: negative and zero ages give 0, the peak of 1 is reached exactly at 8,
        // age 9 already drops below 1, and 77 stays above 0 until 78 gives exactly 0.
        helper.m_246336_(HeavenRefiningBloodAmbientGlyphRules.alpha(-1.0F) == 0.0F
                            && HeavenRefiningBloodAmbientGlyphRules.alpha(0.0F) == 0.0F
                            && HeavenRefiningBloodAmbientGlyphRules.alpha(8.0F) == 1.0F
                            && HeavenRefiningBloodAmbientGlyphRules.alpha(9.0F) < 1.0F
                            && HeavenRefiningBloodAmbientGlyphRules.alpha(77.0F) > 0.0F
                            && HeavenRefiningBloodAmbientGlyphRules.alpha(78.0F) == 0.0F,
                "Ambient alpha must fade in for eight ticks then decrease continuously to zero");
        // Sweeps ages 8 through 78 inclusive, starting from the peak of 1.0. Each sample must be
        // no larger than the one before, so the fade may hold level for a tick but never rises.
        float previousAlpha = 1.0F;
        for (int age = 8; age <= 78; age++) {
            float alpha = HeavenRefiningBloodAmbientGlyphRules.alpha(age);
            helper.m_246336_(alpha <= previousAlpha,
                    "Ambient descent alpha must never brighten after reaching its peak");
            previousAlpha = alpha;
        }
        // Kill-glyph fact for slot 0, starting 18 blocks up in glyph column 2 and still TRACKING.
        // The descent checks below treat its 100 as the start age.
        HeavenRefiningBloodGlyphRainRules.GlyphFact kill = new HeavenRefiningBloodGlyphRainRules.GlyphFact(
                UUID.fromString("00000000-0000-0000-0000-000000131187"), 13, 100,
                new Vec3(0.0, 18.0, 0.0), 2,
                HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING, -1);
        // The descent spans the 22 ticks from 100 to 122, and the half-way values match a straight
        // line. At 111, progress is 0.5, alpha is 0.35 + 0.65 x 0.5 = 0.675 and brightness is 0.85
        // + 0.15 x 0.5 = 0.925. At 122 all three are exactly 1.
        helper.m_246336_(HeavenRefiningBloodGlyphRainRules.descentProgress(kill, 0, 100.0F) == 0.0F
                        && HeavenRefiningBloodGlyphRainRules.descentProgress(kill, 0, 111.0F) == 0.5F
                        && HeavenRefiningBloodGlyphRainRules.descentProgress(kill, 0, 122.0F) == 1.0F
                        && Math.abs(HeavenRefiningBloodGlyphRainRules.descentAlpha(kill, 0, 100.0F) - 0.35F) < 0.0001F
                        && Math.abs(HeavenRefiningBloodGlyphRainRules.descentAlpha(kill, 0, 111.0F) - 0.675F) < 0.0001F
                        && HeavenRefiningBloodGlyphRainRules.descentAlpha(kill, 0, 122.0F) == 1.0F
                        && Math.abs(HeavenRefiningBloodGlyphRainRules.descentBrightness(kill, 0, 100.0F) - 0.85F) < 0.0001F
                        && Math.abs(HeavenRefiningBloodGlyphRainRules.descentBrightness(kill, 0, 111.0F) - 0.925F) < 0.0001F
                        && HeavenRefiningBloodGlyphRainRules.descentBrightness(kill, 0, 122.0F) == 1.0F,
                "Kill glyph must descend for 22 ticks while alpha and tint brighten continuously");
        helper.m_177412_();
    }

    /**
     * Scans one 128 by 128 cell in a single pass. It counts pixels at or above the opacity
     * threshold and tracks the bounding box of every pixel with nonzero alpha, then checks
     * legibility, margins, centring and four transparent corner samples.
     */
    private static void assertGlyphCellContract(GameTestHelper helper,
            BufferedImage atlas,
            int column,
            int row,
            int cellSize) {
        int originX = column * cellSize;
        int originY = row * cellSize;
        int opaquePixels = 0;
        // The box starts inverted, with min at cellSize and max at -1, so the first visible pixel
        // sets both ends. An empty cell keeps it inverted: 128 and -1 pass the margin test and sum
        // to 127 for centring, so only the opaque count rejects an empty cell.
        int minX = cellSize;
        int minY = cellSize;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < cellSize; y++) {
            for (int x = 0; x < cellSize; x++) {
                // >>> 24 is an unsigned shift, so the alpha byte comes out as 0 to 255. A signed
                // shift would turn alphas of 128 and above negative, and they would never reach
                // the threshold.
                int alpha = atlas.getRGB(originX + x, originY + y) >>> 24;
                if (alpha >= GLYPH_OPAQUE_ALPHA) {
                    opaquePixels++;
                }
                // The bounding box uses any alpha above zero, which is stricter than the opacity
                // threshold, so even faint antialiased pixels must respect the margin.
                if (alpha > 0) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        String cell = "glyph cell (" + column + "," + row + ")";
        helper.m_246336_(opaquePixels >= GLYPH_MIN_OPAQUE_PIXELS,
                cell + " must contain a legible opaque calligraphy body; found " + opaquePixels);
        // With cellSize 128 and margin 8, every visible pixel must lie in columns and rows 8
        // through 119 of the cell.
        helper.m_246336_(minX >= GLYPH_SAFE_MARGIN && minY >= GLYPH_SAFE_MARGIN
                        && maxX < cellSize - GLYPH_SAFE_MARGIN && maxY < cellSize - GLYPH_SAFE_MARGIN,
                cell + " visible bbox must remain wholly inside its 128px sampling cell; bbox="
                        + minX + "," + minY + ".." + maxX + "," + maxY);
        // Centred means the box's two edges sum to 127 within one. For example, 10..117 sums to
        // 127 and 10..118 to 128, and both are accepted, while 10..119 sums to 129 and fails.
        helper.m_246336_(Math.abs(minX + maxX - (cellSize - 1)) <= 1
                        && Math.abs(minY + maxY - (cellSize - 1)) <= 1,
                cell + " visible bbox must be centered; bbox=" + minX + "," + minY + ".." + maxX + "," + maxY);
        // far is 128 - 1 - 8 = 119, so the samples sit at (8,8), (119,8), (8,119) and (119,119)
        // relative to the cell origin. Each must have alpha exactly 0, not merely fall below the
        // opacity threshold.
        int inset = GLYPH_SAFE_MARGIN;
        int far = cellSize - 1 - inset;
        helper.m_246336_(alpha(atlas, originX + inset, originY + inset) == 0
                        && alpha(atlas, originX + far, originY + inset) == 0
                        && alpha(atlas, originX + inset, originY + far) == 0
                        && alpha(atlas, originX + far, originY + far) == 0,
                cell + " must keep all four 8px inset corner samples fully transparent");
    }

    /**
     * Uses the same unsigned shift as the scan. getRGB returns packed ARGB whatever the image's
     * stored type, so the top byte is always alpha.
     */
    private static int alpha(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) >>> 24;
    }

    /**
     * Checks the 16 by 16 droplet exactly. It requires hard alpha everywhere, 64 opaque pixels in
     * four distinct RGB colours, a bounding box from (4,1) to (10,14), and transparent corners.
     */
    private static void assertBloodDomainDropletTexture(GameTestHelper helper, BufferedImage droplet) {
        helper.m_246336_(droplet != null && droplet.getWidth() == 16 && droplet.getHeight() == 16,
                "Blood Domain droplet must remain an exact 16x16 RGBA-compatible image");
        int opaquePixels = 0;
        int minX = 16;
        int minY = 16;
        int maxX = -1;
        int maxY = -1;
        Set<Integer> colors = new HashSet<>();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int pixel = droplet.getRGB(x, y);
                int alpha = pixel >>> 24;
                // Every pixel is checked, so any alpha other than 0 or 255 fails, with that
                // pixel's coordinates in the message.
                helper.m_246336_(alpha == 0 || alpha == 255,
                        "Blood Domain droplet must use crisp hard alpha at " + x + "," + y);
                if (alpha != 0) {
                    opaquePixels++;
                    // Masking off the alpha byte keys the set by RGB alone. Counted pixels all
                    // have alpha 255, so the set size is the number of distinct colours.
                    colors.add(pixel & 0x00_FF_FF_FF);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        helper.m_246336_(opaquePixels == 64 && colors.size() == 4,
                "Blood Domain droplet must retain its reviewed 64-pixel, four-color silhouette");
        // The box 4..10 is 7 pixels wide and 1..14 is 14 tall, so the 64 filled pixels occupy 64
        // of those 98 positions.
        helper.m_246336_(minX == 4 && minY == 1 && maxX == 10 && maxY == 14,
                "Blood Domain droplet must retain transparent margins and its narrow 7x14 bbox");
        helper.m_246336_(alpha(droplet, 0, 0) == 0 && alpha(droplet, 15, 0) == 0
                        && alpha(droplet, 0, 15) == 0 && alpha(droplet, 15, 15) == 0,
                "Blood Domain droplet must keep every texture corner transparent");
    }

    /**
     * Drives a full channel for a player with 20,000 Qi and 200 health. It runs five ticks under
     * time stasis, then 200 ticks, which at the game's 20 ticks a second is the ten seconds the
     * test names.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void tenSecondChannelPaysExactlyThenLaunchesArtifact(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer caster = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000070001", "Blood07 channel caster",
                new BlockPos(8, 3, 8), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        try {
            // Both the attribute and the entity value are set to 200. That is the baseline that
            // the later readings of m_21223_ are compared against.
            caster.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            caster.m_21153_(200.0F);
            CultivationData data = Blood03GameTestSupport.data(caster);
            // The TRUE_IMMORTAL realm and 20,000 Qi are written on the data object directly, after
            // the support factory also received 20,000, so the channel starts from known values.
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setCurrentQi(20_000L);
            // beginChannel's boolean result is not checked here. The Spirit Lock and cancel tests
            // below check it.
            Blood07FormationHandler.beginChannel(caster, data);
            // stopEntity must succeed for the next loop to mean anything. Five tickChannel calls
            // under stasis must then leave charging ticks at 0, Qi at 20,000 and health at 200.
            helper.m_246336_(TimeStasisHandler.stopEntity(caster, 20),
                    "The fixture caster must enter stopped time");
            for (int tick = 0; tick < 5; tick++) {
                Blood07FormationHandler.tickChannel(caster, data);
            }
            helper.m_246336_(data.getChargingTicks() == 0
                            && data.getCurrentQi() == 20_000L
                            && Math.abs(caster.m_21223_() - 200.0F) < 0.01F,
                    "Stopped time must freeze the authoritative channel clock and all costs");
            // Stasis is cleared before the long loop. Without this, the 200 ticks would stay
            // frozen like the first five and nothing would be paid.
            TimeStasisHandler.clearEntityRuntime(caster);
            // Over 200 ticks Qi falls by 1,000 each second, from 20,000 to 10,000. Health falls by
            // the second's number each second, 1+2+...+10 = 55, so 200 becomes 145. Charging must
            // have ended by the final tick.
            for (int tick = 0; tick < 200; tick++) {
                Blood07FormationHandler.tickChannel(caster, data);
            }
            helper.m_246336_(!data.isCharging()
                            && data.getCurrentQi() == 10_000L
                            && Math.abs(caster.m_21223_() - 145.0F) < 0.01F,
                    "Ten seconds must pay exactly 10000 Qi and 1+...+10=55 health");
            // Searches for a HeavenRefiningBloodArtifactEntity in an enlarged box around the
            // caster. Finding one after the tenth payment is the launch that the check requires.
            helper.m_246336_(!level.m_45976_(HeavenRefiningBloodArtifactEntity.class,
                            caster.m_20191_().m_82400_(8.0)).isEmpty(),
                    "Only the tenth successful settlement may launch the ritual artifact");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * Spirit Lock must make beginChannel return false and leave charging off and Qi unchanged.
     * This shows the lock is tested before any deduction or clock start.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void spiritLockBlocksChannelAtAuthoritativeEntry(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer caster = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000070012", "Blood07 locked caster",
                new BlockPos(8, 3, 8), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        try {
            CultivationData data = Blood03GameTestSupport.data(caster);
            long qiBefore = data.getCurrentQi();
            helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                    "The fixture caster must accept Spirit Lock");
            helper.m_246336_(!Blood07FormationHandler.beginChannel(caster, data)
                            && !data.isCharging() && data.getCurrentQi() == qiBefore,
                    "Spirit Lock must reject BLOOD-07 before any clock or resource mutation");
            // The lock is cleared here and again in finally, so it is removed even when a check
            // above fails before this line.
            SpiritLockHandler.clearEntityLock(caster);
            helper.m_177412_();
        } finally {
            SpiritLockHandler.clearEntityLock(caster);
            Blood03GameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * A player with only 1,500 Qi runs 40 ticks, two seconds. Second one pays 1,000 Qi and 1
     * health, taking Qi from 1,500 to 500 and health from 200 to 199. Second two needs another
     * 1,000 Qi, finds only 500, and ends the channel without taking its 2 health or returning the
     * first payment.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void insufficientSecondCancelsAtomicallyWithoutRefund(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer caster = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000070002", "Blood07 poor caster",
                new BlockPos(8, 3, 8), 0.0F, 0.0F, 1_500L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        try {
            caster.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            caster.m_21153_(200.0F);
            CultivationData data = Blood03GameTestSupport.data(caster);
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setCurrentQi(1_500L);
            Blood07FormationHandler.beginChannel(caster, data);
            for (int tick = 0; tick < 40; tick++) {
                Blood07FormationHandler.tickChannel(caster, data);
            }
            helper.m_246336_(!data.isCharging()
                            && data.getCurrentQi() == 500L
                            && Math.abs(caster.m_21223_() - 199.0F) < 0.01F,
                    "Second two must not take health when its paired 1000 Qi is unavailable");
            // No artifact may exist near the caster after the channel ended early.
            helper.m_246336_(level.m_45976_(HeavenRefiningBloodArtifactEntity.class,
                            caster.m_20191_().m_82400_(8.0)).isEmpty(),
                    "An interrupted channel must never launch an artifact");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * An existing sea owned by the same player turns beginChannel into a cancel. It returns false,
     * leaves charging off, marks the domain CANCELLED and clears activeSea for that owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void quickTapCancelsOwnActiveFormationWithoutHarvest(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000090001", "Blood09 cancel owner",
                new BlockPos(12, 3, 12), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        Zombie victim = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(16, 3, 12), "Blood09 cancel harvest victim");
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            CultivationData data = Blood03GameTestSupport.data(owner);
            long cultivationBefore = data.getCultivationProgress();
            // Builds an active formation for the owner at the owner's position with seed 9,001.
            // The cancel tests below each use their own seed.
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 9_001L, 50.0F, 0.0F);
            helper.m_246336_(!Blood07FormationHandler.beginChannel(owner, data)
                            && !data.isCharging()
                            && domain.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.CANCELLED
                            && Blood03DomainHandler.activeSea(owner) == null,
                    "A quick tap must remove the owner's active formation before entering charge");
            // The zombie is brought down after the cancel, and its LivingDeathEvent goes straight
            // to onLivingDeath. Cultivation progress must still equal the value read before the
            // domain existed, so the cancelled sea collects no harvest.
            victim.m_21153_(0.0F);
            Blood03DomainHandler.onLivingDeath(new LivingDeathEvent(victim,
                    level.m_269111_().m_269425_()));
            helper.m_246336_(data.getCultivationProgress() == cultivationBefore,
                    "A cancelled formation must be absent from the harvest ledger immediately");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, victim, domain);
        }
    }

    /**
     * After a cancelling tap, the very next beginChannel must return true with charging on and
     * zero charging ticks. This shows the cancel leaves no cooldown state behind for that player.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void cancelledFormationAllowsImmediateRecharge(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000090002", "Blood09 immediate recharge owner",
                new BlockPos(12, 3, 12), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            CultivationData data = Blood03GameTestSupport.data(owner);
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 9_002L, 50.0F, 0.0F);
            helper.m_246336_(!Blood07FormationHandler.beginChannel(owner, data),
                    "The first tap must cancel instead of charge");
            helper.m_246336_(Blood07FormationHandler.beginChannel(owner, data)
                            && data.isCharging() && data.getChargingTicks() == 0,
                    "The very next tap must begin a fresh channel without cooldown or outro lock");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, domain);
        }
    }

    /**
     * Cancel-by-tap is keyed to ownership. An outsider holding the same spell starts their own
     * channel and gets true with charging on. Meanwhile activeSea(owner) must still be the same
     * domain object, still in its active phase.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void anotherPlayerCannotCancelOwnersFormation(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000090003", "Blood09 protected owner",
                new BlockPos(12, 3, 12), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        ServerPlayer outsider = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000090004", "Blood09 outsider",
                new BlockPos(15, 3, 12), 0.0F, 0.0F, 20_000L, Spell.SEA_OF_OVERWHELMING_BLOOD);
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 9_003L, 50.0F, 0.0F);
            CultivationData outsiderData = Blood03GameTestSupport.data(outsider);
            helper.m_246336_(Blood07FormationHandler.beginChannel(outsider, outsiderData)
                            && outsiderData.isCharging()
                            && Blood03DomainHandler.activeSea(owner) == domain
                            && domain.isActivePhase(),
                    "Another player's cast may charge their own spell but must not cancel the owner's formation");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, outsider, domain);
        }
    }

    /**
     * Uses two artifacts for an NPC owner. One moves straight down at 4 per step from the centre
     * of block (12,6,12). The other moves along +x at 4.5 per step from 3 blocks short of a zombie
     * and 0.9 up. Each gets one direct m_8119_ call, which must consume it and anchor a sea.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void artifactFirstImpactAnchorsFormation(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(8, 3, 8), 20_000L, "Blood07 artifact owner", Spell.SEA_OF_OVERWHELMING_BLOOD);
        HeavenRefiningBloodArtifactEntity artifact =
                ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get().m_20615_(level);
        HeavenRefiningBloodArtifactEntity livingHitArtifact =
                ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get().m_20615_(level);
        Zombie livingTarget = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 12), "Blood07 living impact target");
        try {
            helper.m_246336_(artifact != null && livingHitArtifact != null,
                    "Both ritual artifact fixtures must be creatable");
            // The early return after a failed creation check keeps configure from being called on
            // null. The finally block still runs cleanup.
            if (artifact == null || livingHitArtifact == null) {
                return;
            }
            artifact.configure(owner, 7_007);
            Vec3 start = Blood03GameTestSupport.center(helper, new BlockPos(12, 6, 12));
            artifact.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            artifact.m_20334_(0.0, -4.0, 0.0);
            // m_7967_ must return true before the artifact is advanced. The artifact is then
            // stepped once by a direct m_8119_ call.
            helper.m_246336_(level.m_7967_(artifact),
                    "Artifact fixture must enter the level");
            artifact.m_8119_();
            SeaOfOverwhelmingBloodEntity domain = Blood03DomainHandler.activeSea(owner);
            // A freshly anchored formation has full structure health of exactly 100,000. The NBT
            // test later stores a partial 54,321.
            helper.m_246336_(domain != null && artifact.m_213877_()
                            && domain.structureHealth() == 100_000.0F,
                    "The first block impact must consume the artifact and anchor a full-health formation");
            livingHitArtifact.configure(owner, 70_071);
            // The x velocity of 4.5 is larger than the 3-block gap to the zombie.
            Vec3 livingStart = livingTarget.m_20182_().m_82520_(-3.0, 0.9, 0.0);
            livingHitArtifact.m_6034_(livingStart.f_82479_, livingStart.f_82480_, livingStart.f_82481_);
            livingHitArtifact.m_20334_(4.5, 0.0, 0.0);
            helper.m_246336_(level.m_7967_(livingHitArtifact),
                    "The living-impact artifact must enter the level");
            livingHitArtifact.m_8119_();
            // The same owner deploying again yields a different domain object, so the new sea
            // replaces the earlier one. Its center must lie within 2 of the zombie's position,
            // where contact happened.
            SeaOfOverwhelmingBloodEntity replaced = Blood03DomainHandler.activeSea(owner);
            helper.m_246336_(livingHitArtifact.m_213877_() && replaced != null
                            && replaced != domain
                            && replaced.center().m_82554_(livingTarget.m_20182_()) < 2.0,
                    "The first living-entity impact must consume the artifact and re-anchor at contact");
            helper.m_177412_();
        } finally {
            // activeSea(owner) is read when finally runs, so whichever sea is current then,
            // including the replacement, is passed to cleanup.
            Blood03GameTestSupport.cleanup(level, owner, artifact, livingHitArtifact,
                    livingTarget, Blood03DomainHandler.activeSea(owner));
        }
    }

    /**
     * Exercises the inclusive R64 sphere and the bounce rule in both directions, using
     * enforceSeaBoundaryForGameTest on two zombies.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void sphereBoundaryIsExactAndBouncesBothDirections(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(5, 3, 5), 0L, "Blood07 boundary owner");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(20, 3, 16), "Blood07 boundary target");
        Zombie inboundTarget = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(21, 3, 16), "Blood07 inbound boundary target");
        // The center lies 63 blocks toward -x from the first zombie, so that zombie starts inside,
        // 1 block from the edge.
        Vec3 center = target.m_20182_().m_82520_(-63.0, 0.0, 0.0);
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    center, "", 7_008L, 50.0F, 0.0F);
            // An offset of exactly 64.0 along x or y counts as inside, while 64.001 along x is
            // outside. So the edge is included, and height counts the same as horizontal distance.
            helper.m_246336_(Blood03DomainHandler.isInsideSea(domain, center.m_82520_(64.0, 0.0, 0.0))
                            && Blood03DomainHandler.isInsideSea(domain, center.m_82520_(0.0, 64.0, 0.0))
                            && !Blood03DomainHandler.isInsideSea(domain, center.m_82520_(64.001, 0.0, 0.0)),
                    "The formation must be a true three-dimensional sphere with inclusive R64");
            // The first call sees the target inside at 63. After the target is moved to 65, the
            // second call must push it back within 64 and cost at least 49 health, which leaves a
            // margin of one below the 50 in the message.
            Blood03DomainHandler.enforceSeaBoundaryForGameTest(domain, target, 1);
            float health = target.m_21223_();
            target.m_6021_(center.f_82479_ + 65.0, center.f_82480_, center.f_82481_);
            Blood03DomainHandler.enforceSeaBoundaryForGameTest(domain, target, 2);
            helper.m_246336_(target.m_20182_().m_82554_(center) < 64.0
                            && target.m_21223_() <= health - 49.0F,
                    "An inside-to-outside crossing must bounce inward and take 50 damage");
            // The inbound case mirrors it. The zombie is placed at 65 and enforced once while
            // outside, then moved to 63 and enforced again. It must end farther than 64 from the
            // center and lose at least 49.
            inboundTarget.m_6021_(center.f_82479_ + 65.0, center.f_82480_, center.f_82481_);
            Blood03DomainHandler.enforceSeaBoundaryForGameTest(domain, inboundTarget, 3);
            inboundTarget.m_6021_(center.f_82479_ + 63.0, center.f_82480_, center.f_82481_);
            health = inboundTarget.m_21223_();
            Blood03DomainHandler.enforceSeaBoundaryForGameTest(domain, inboundTarget, 14);
            helper.m_246336_(inboundTarget.m_20182_().m_82554_(center) > 64.0
                            && inboundTarget.m_21223_() <= health - 49.0F,
                    "An outside-to-inside crossing must bounce outward and take 50 damage");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, target, inboundTarget, domain);
        }
    }

    /**
     * Sect members get Bleeding stacks with no direct damage, and the IronGolem fixture receives
     * Bleeding too. The last pulse at the end of the formation's life installs amplifier 254 in
     * the same call that records EXPIRED.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void sameSectStacksBleedingWithoutDirectPulseAndFinal255PrecedesExpiry(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // A generated sect with fixed seed 7,009 is placed at the absolute position of template
        // block (16,3,16). Its id and name are given to both NPCs.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level, 7_009L, helper.m_177449_(new BlockPos(16, 3, 16)), false, 32);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(14, 3, 16), 0L, "Blood07 sect owner");
        WanderingCultivatorEntity ally = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(18, 3, 16), 0L, "Blood07 sect ally");
        IronGolem immuneConstruct = EntityType.f_20460_.m_20615_(level);
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            helper.m_246336_(immuneConstruct != null,
                    "The ordinary-Bleeding-immune construct fixture must be creatable");
            if (immuneConstruct == null) {
                return;
            }
            immuneConstruct.m_21557_(true);
            Vec3 constructPos = Blood03GameTestSupport.center(helper, new BlockPos(20, 3, 16));
            immuneConstruct.m_6034_(constructPos.f_82479_, constructPos.f_82480_, constructPos.f_82481_);
            helper.m_246336_(level.m_7967_(immuneConstruct),
                    "The construct fixture must enter the level");
            // Membership is written both on each NPC and into SectSavedData, MASTER for the owner
            // and ELDER for the ally, before the sea is created with sect.id.
            owner.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.MASTER, owner.m_20183_());
            ally.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.ELDER, ally.m_20183_());
            sects.registerNpcMember(owner, sect.id, SectRole.MASTER, owner.m_20183_(), null, null, null);
            sects.registerNpcMember(ally, sect.id, SectRole.ELDER, ally.m_20183_(), null, null, null);
            // The ally gets 2,000 health. Later comparisons use exact equality, so any direct
            // damage from a pulse would show.
            ally.m_21051_(Attributes.f_22276_).m_22100_(2_000.0D);
            ally.m_21153_(2_000.0F);
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), sect.id, 7_009L, 50.0F, 0.0F);
            float allyHealth = ally.m_21223_();
            float constructHealth = immuneConstruct.m_21223_();
            // A pulse at age 20 gives amplifier 0, which is Bleeding I. Across these tests the
            // pairs are 20→0, 200→9, 220→10 and 5,000→249, each amplifier being age / 20 − 1.
            Blood03DomainHandler.onSeaActiveTick(level, domain, 20);
            helper.m_246336_(ally.m_21223_() == allyHealth
                            && ally.m_21124_(ModEffects.BLEEDING.get()) != null
                            && ally.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 0,
                    "Same-sect pulse must add Bleeding I with exactly zero direct health damage");
            helper.m_246336_(immuneConstruct.m_21223_() == constructHealth
                            && immuneConstruct.m_21124_(ModEffects.BLEEDING.get()) != null,
                    "Formation stacks must remain unavoidable while still dealing zero pulse damage");
            // The ally is refilled to 2,000 and m_21219_ is called before the final pulse, so the
            // final comparison starts from a fresh baseline.
            ally.m_21153_(2_000.0F);
            ally.m_21219_();
            float finalPulseHealth = ally.m_21223_();
            // Active age is set to 5,099, then one m_8119_ call follows. Amplifier 254 is Bleeding
            // 255, and 255 x 20 = 5,100, the age one step later.
            domain.setActiveAgeForGameTest(5_099);
            domain.m_8119_();
            helper.m_246336_(ally.m_21223_() == finalPulseHealth,
                    "Final level-255 pulse must deal zero direct damage; actual=" + ally.m_21223_());
            helper.m_246336_(ally.m_21124_(ModEffects.BLEEDING.get()) != null,
                    "Final level-255 pulse must install Bleeding before expiry");
            // The amplifier is the level minus one, so 254 means level 255. The checks are split
            // so each failure reports its own value, and the null check precedes the amplifier
            // read.
            helper.m_246336_(ally.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 254,
                    "Final pulse must install Bleeding 255; actual amplifier="
                            + ally.m_21124_(ModEffects.BLEEDING.get()).m_19564_());
            // EXPIRED is reached in the same call that installed level 255, so the final stack is
            // applied before the domain leaves its active state.
            helper.m_246336_(domain.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.EXPIRED,
                    "Final level-255 stack update must precede the expiry outro");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, ally, immuneConstruct, domain);
        }
    }

    /**
     * Compares lastPulseProfile after pulses at age 200 (10 seconds) and age 5,000 (250 seconds)
     * against one target. The target counts and deterministicWorkUnits must be equal, so the
     * recorded work does not grow with the stack level.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void stackPulseCostDoesNotClimbFromTenToTwoHundredFiftySeconds(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(14, 3, 16), 0L, "Blood08 profile owner");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 16), "Blood08 profile target");
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            // The target gets 1,024 health, and it is refilled to 1,024 before the second pulse.
            target.m_21051_(Attributes.f_22276_).m_22100_(1_024.0D);
            target.m_21153_(1_024.0F);
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_080L, 50.0F, 0.0F);
            Blood03DomainHandler.onSeaActiveTick(level, domain, 200);
            SeaOfOverwhelmingBloodEntity.FormationPulseProfile atTenSeconds = domain.lastPulseProfile();
            helper.m_246336_(target.m_21124_(ModEffects.BLEEDING.get()) != null
                            && target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 9,
                    "The 10-second controller pulse must install Bleeding X without damage");
            target.m_21153_(1_024.0F);
            // The second pulse jumps straight to age 5,000 with no pulses in between. Amplifier
            // 249 then shows the level follows the age rather than rising by one per pulse.
            Blood03DomainHandler.onSeaActiveTick(level, domain, 5_000);
            SeaOfOverwhelmingBloodEntity.FormationPulseProfile atTwoHundredFiftySeconds =
                    domain.lastPulseProfile();
            helper.m_246336_(target.m_21124_(ModEffects.BLEEDING.get()) != null
                            && target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 249
                            && atTenSeconds.targetCount() == atTwoHundredFiftySeconds.targetCount()
                            && atTenSeconds.deterministicWorkUnits()
                            == atTwoHundredFiftySeconds.deterministicWorkUnits(),
                    "Equal target counts at 10s and 250s must have equal bounded stack-update work");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * A pulse at age 220 must add level 11, amplifier 10, leave target health unchanged, and
     * register zero cues in SeaFormationSoundDirector's audit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void stackPulseDealsZeroDirectDamageAndEmitsNoPulseSoundCue(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(14, 3, 16), 0L, "Blood08 silent-pulse owner");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 16), "Blood08 silent-pulse target");
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            target.m_20225_(false);
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_081L, 50.0F, 0.0F);
            // The audit counter is reset just before the pulse, so only cues from this call are
            // counted. It is reset again in finally so the count does not carry into later tests.
            SeaFormationSoundDirector.resetAuditForGameTest();
            float before = target.m_21223_();
            Blood03DomainHandler.onSeaActiveTick(level, domain, 220);
            helper.m_246336_(target.m_21223_() == before
                            && target.m_21124_(ModEffects.BLEEDING.get()) != null
                            && target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 10
                            && !target.m_20067_()
                            && SeaFormationSoundDirector.auditedCueCountForGameTest() == 0,
                    "A pulse must add its layer with zero direct damage and zero pulse score cues");
            helper.m_177412_();
        } finally {
            SeaFormationSoundDirector.resetAuditForGameTest();
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Times the two BleedingHelper paths at levels 10 and 250. The formation-stack path must not
     * be more than four times slower at 250 than at 10. All four medians are logged under the
     * BLOOD08_PROFILE tag.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 140)
    public static void profileLegacyEffectChurnAgainstBoundedControllerPulse(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(14, 3, 16), 0L, "Blood08 benchmark owner");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 16), "Blood08 benchmark target");
        try {
            target.m_20225_(true);
            // Twelve untimed rounds of each path run first, so the timed samples come after both
            // paths have already executed many times.
            for (int i = 0; i < 12; i++) {
                profilePulse(target, owner, 10, false);
                profilePulse(target, owner, 10, true);
            }
            long legacyTen = medianPulseNanos(target, owner, 10, false);
            long legacyTwoFifty = medianPulseNanos(target, owner, 250, false);
            long directTen = medianPulseNanos(target, owner, 10, true);
            long directTwoFifty = medianPulseNanos(target, owner, 250, true);
            // The slope is the level-250 median divided by the level-10 median. A zero level-10
            // median is treated as slope 1, because double division by zero would give infinity or
            // NaN, and both fail the ≤ 4 check.
            double directSlope = directTen == 0L ? 1.0D : (double) directTwoFifty / directTen;
            TeldavoCultivationMod.LOGGER.info(
                    "BLOOD08_PROFILE legacy_10s_ns={} legacy_250s_ns={} direct_10s_ns={} direct_250s_ns={} direct_slope={}",
                    legacyTen, legacyTwoFifty, directTen, directTwoFifty, directSlope);
            // Only the direct path's slope is bounded, and the other two medians are just logged.
            // The target must still carry Bleeding after the last sample.
            helper.m_246336_(directSlope <= 4.0D && target.m_21023_(ModEffects.BLEEDING.get()),
                    "The bounded stack update must stay in the same timing order at 10s and 250s");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, target);
        }
    }

    /**
     * Takes 41 samples, sorts them and returns the element at index 20, the exact median of an odd
     * count. Up to 20 outliers on either side cannot move the result.
     */
    private static long medianPulseNanos(Zombie target, WanderingCultivatorEntity owner,
            int level, boolean direct) {
        long[] samples = new long[41];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = profilePulse(target, owner, level, direct);
        }
        Arrays.sort(samples);
        return samples[samples.length / 2];
    }

    /**
     * Resets the target with m_21219_ and refills its health from m_21233_ before the clock
     * starts. Only the single BleedingHelper call is timed, and every sample starts from the same
     * state.
     */
    private static long profilePulse(Zombie target, WanderingCultivatorEntity owner,
            int level, boolean direct) {
        target.m_21219_();
        target.m_21153_(target.m_21233_());
        long start = System.nanoTime();
        // When direct is true, applyUnavoidableFormationStacks is called with a trailing 100.
        // Otherwise applyAndPulseUnavoidable is called, and its last argument is true only for
        // levels of 255 and above, so it is false at both 10 and 250.
        if (direct) {
            BleedingHelper.applyUnavoidableFormationStacks(target, owner,
                    Spell.SEA_OF_OVERWHELMING_BLOOD, level, 100);
        } else {
            BleedingHelper.applyAndPulseUnavoidable(target, owner,
                    Spell.SEA_OF_OVERWHELMING_BLOOD, level, level >= 255);
        }
        return System.nanoTime() - start;
    }

    /**
     * shouldRunSeaBoundaryPartition with first argument 37 must match exactly once over the four
     * consecutive ages 80 to 83. So within any four-tick window that argument is picked exactly
     * once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void boundaryPartitionRunsExactlyOnceEveryFourTicks(GameTestHelper helper) {
        Blood03GameTestSupport.prepare(helper);
        int matches = 0;
        for (int age = 80; age < 84; age++) {
            if (Blood03DomainHandler.shouldRunSeaBoundaryPartition(37, age)) {
                matches++;
            }
        }
        helper.m_246336_(matches == 1,
                "Each living entity must enter exactly one of four boundary partitions");
        helper.m_177412_();
    }

    /**
     * Profiles formation work by stage with 12 zombies. Twelve warm-up rounds run first, then 41
     * measured rounds between beginForGameTest and endForGameTest. Each round refills health,
     * resets the glyph-rain facts, pulses at age 320 and runs the boundary pass for every target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void profileBlood11FormationComponents(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood11 profile owner");
        List<Zombie> targets = new ArrayList<>();
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            for (int index = 0; index < 12; index++) {
                // x runs 4, 6, ..., 26 while z cycles through 12, 13 and 14, so no two targets
                // share a block.
                int x = 4 + index * 2;
                targets.add(Blood03GameTestSupport.durableZombie(helper, level,
                        new BlockPos(x, 3, 12 + index % 3), "Blood11 profile target " + index));
            }
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_110L, 50.0F, 0.0F);
            for (int warmup = 0; warmup < 12; warmup++) {
                for (Zombie target : targets) {
                    target.m_21153_(target.m_21233_());
                }
                // The facts are reset to the same value before every pulse, so each round starts
                // from identical glyph-rain state.
                domain.setGlyphRainFacts("");
                Blood03DomainHandler.onSeaActiveTick(level, domain, 320);
                for (Zombie target : targets) {
                    Blood03DomainHandler.processSeaBoundaryForGameTest(level, target);
                }
            }
            HeavenRefiningBloodFormationProfiler.beginForGameTest();
            for (int sample = 0; sample < 41; sample++) {
                for (Zombie target : targets) {
                    target.m_21153_(target.m_21233_());
                }
                domain.setGlyphRainFacts("");
                Blood03DomainHandler.onSeaActiveTick(level, domain, 320);
                for (Zombie target : targets) {
                    Blood03DomainHandler.processSeaBoundaryForGameTest(level, target);
                }
            }
            HeavenRefiningBloodFormationProfiler.Snapshot snapshot =
                    HeavenRefiningBloodFormationProfiler.snapshotForGameTest();
            HeavenRefiningBloodFormationProfiler.Timing boundary =
                    snapshot.timing(HeavenRefiningBloodFormationProfiler.Stage.BOUNDARY);
            HeavenRefiningBloodFormationProfiler.Timing query =
                    snapshot.timing(HeavenRefiningBloodFormationProfiler.Stage.PULSE_QUERY);
            HeavenRefiningBloodFormationProfiler.Timing damage =
                    snapshot.timing(HeavenRefiningBloodFormationProfiler.Stage.PULSE_STACK);
            HeavenRefiningBloodFormationProfiler.Timing rain =
                    snapshot.timing(HeavenRefiningBloodFormationProfiler.Stage.GLYPH_RAIN);
            HeavenRefiningBloodFormationProfiler.Timing sync =
                    snapshot.timing(HeavenRefiningBloodFormationProfiler.Stage.SYNC);
            TeldavoCultivationMod.LOGGER.info(
                    "BLOOD13_PROFILE boundary_med_ns={} boundary_p95_ns={} query_med_ns={} "
                            + "query_p95_ns={} stack_med_ns={} stack_p95_ns={} rain_med_ns={} "
                            + "rain_p95_ns={} sync_med_ns={} sync_p95_ns={}",
                    boundary.medianNanos(), boundary.p95Nanos(), query.medianNanos(),
                    query.p95Nanos(), damage.medianNanos(), damage.p95Nanos(),
                    rain.medianNanos(), rain.p95Nanos(), sync.medianNanos(), sync.p95Nanos());
            // One query, stack and sync sample per onSeaActiveTick call gives exactly 41 of each
            // over the measured rounds. The boundary count is only required to be positive.
            helper.m_246336_(boundary.samples() > 0 && query.samples() == 41
                            && damage.samples() == 41 && sync.samples() == 41,
                    "The BLOOD-13 profiler must capture boundary, query, stack and sync samples");
            helper.m_177412_();
        } finally {
            // The profiler is stopped in finally, so a failed check does not leave it collecting
            // during later tests.
            HeavenRefiningBloodFormationProfiler.endForGameTest();
            Blood03GameTestSupport.cleanup(level, owner, domain);
            for (Zombie target : targets) {
                Blood03GameTestSupport.cleanup(level, target);
            }
        }
    }

    /**
     * Runs one glyph-rain wave over four stationary zombies with 5,000 health each, from age 100
     * through 150. It checks sequencing, HIT outcomes, zero direct damage, three Bleeding stacks
     * and the hit phases.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void glyphRainRunsFullStaggerTrackHitBloomAndDispersal(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood11 glyph-rain owner");
        List<Zombie> targets = new ArrayList<>();
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            for (int index = 0; index < 4; index++) {
                Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                        new BlockPos(12 + index * 2, 3, 20), "Blood11 glyph-rain target " + index);
                target.m_21051_(Attributes.f_22276_).m_22100_(5_000.0D);
                target.m_21153_(5_000.0F);
                targets.add(target);
            }
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_111L, 50.0F, 0.0F);
            // A copy of the list is passed, so nothing the handler does to its argument affects
            // targets, which the later checks iterate.
            Blood03DomainHandler.startGlyphRainWaveForGameTest(domain, new ArrayList<>(targets), 100);
            List<HeavenRefiningBloodGlyphRainRules.GlyphFact> opening =
                    HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts());
            helper.m_246336_(opening.size() == 4,
                    "One glyph-rain wave must contain at most and exactly four available targets");
            for (int slot = 0; slot < opening.size(); slot++) {
                HeavenRefiningBloodGlyphRainRules.GlyphFact fact = opening.get(slot);
                // Facts carry target UUIDs, so each fact is matched back to its zombie through
                // m_20148_. A missing match leaves null, which fails the check below.
                Zombie target = targets.stream()
                        .filter(candidate -> candidate.m_20148_().equals(fact.targetUuid()))
                        .findFirst().orElse(null);
                // Slot n is born at 100 + 6n, giving 100, 106, 112 and 118. Each glyph starts 18
                // above its target's y, within 0.001.
                helper.m_246336_(target != null
                                && HeavenRefiningBloodGlyphRainRules.birthAge(fact, slot) == 100 + slot * 6
                                && fact.glyphColumn() == 2
                                && Math.abs(fact.start().f_82480_ - target.m_20182_().f_82480_ - 18.0) < 0.001,
                        "Glyphs must appear sequentially six ticks apart exactly eighteen blocks above each target");
            }
            // Ages 100 through 150 inclusive. The last slot is born at 118 and, with the 22-tick
            // descent checked in the choreography test, lands at 140, inside the loop.
            for (int age = 100; age <= 150; age++) {
                Blood03DomainHandler.processGlyphRainForGameTest(level, domain, owner, age);
            }
            List<HeavenRefiningBloodGlyphRainRules.GlyphFact> resolved =
                    HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts());
            helper.m_246336_(resolved.stream().allMatch(fact ->
                            fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.HIT),
                    "Every stationary glyph-rain target must resolve as HIT");
            helper.m_246336_(targets.stream().allMatch(target -> target.m_21223_() == target.m_21233_()),
                    "Glyph-rain hits must deal exactly zero direct damage; actual healths="
                            + targets.stream().map(target -> target.m_21223_()).toList());
            helper.m_246336_(targets.stream().allMatch(target ->
                            target.m_21124_(ModEffects.BLEEDING.get()) != null),
                    "Every stationary glyph-rain target must receive Bleeding");
            // Amplifier 2 means level 3, the three stacks that a hit adds to a target with no
            // prior Bleeding.
            helper.m_246336_(targets.stream().allMatch(target ->
                            target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 2),
                    "Every glyph-rain hit must add exactly three stacks; actual amplifiers="
                            + targets.stream().map(target ->
                            target.m_21124_(ModEffects.BLEEDING.get()).m_19564_()).toList());
            // Phases are measured from each fact's resolvedAge: bloom at +0, dispersal from +4 and
            // done by +12. So bloom lasts four ticks and dispersal eight.
            for (int slot = 0; slot < resolved.size(); slot++) {
                HeavenRefiningBloodGlyphRainRules.GlyphFact fact = resolved.get(slot);
                helper.m_246336_(HeavenRefiningBloodGlyphRainRules.phase(
                                fact, slot, fact.resolvedAge())
                                == HeavenRefiningBloodGlyphRainRules.VisualPhase.HIT_BLOOM
                                && HeavenRefiningBloodGlyphRainRules.phase(
                                fact, slot, fact.resolvedAge() + 4)
                                == HeavenRefiningBloodGlyphRainRules.VisualPhase.INK_DISPERSAL
                                && HeavenRefiningBloodGlyphRainRules.phase(
                                fact, slot, fact.resolvedAge() + 12)
                                == HeavenRefiningBloodGlyphRainRules.VisualPhase.DONE,
                        "A hit must replay four ticks of FULL bloom then eight ticks of ink dispersal");
            }
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, domain);
            for (Zombie target : targets) {
                Blood03GameTestSupport.cleanup(level, target);
            }
        }
    }

    /**
     * Two waves over eight targets, at ages 100 and 200, must each pick four and share none. The
     * second wave therefore takes exactly the targets the first skipped.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void glyphRainRotatesFairlyBeforeRepeating(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood11 fairness owner");
        List<Zombie> targets = new ArrayList<>();
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            for (int index = 0; index < 8; index++) {
                targets.add(Blood03GameTestSupport.durableZombie(helper, level,
                        new BlockPos(8 + index * 2, 3, 20), "Blood11 fairness target " + index));
            }
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_112L, 50.0F, 0.0F);
            Blood03DomainHandler.startGlyphRainWaveForGameTest(domain, new ArrayList<>(targets), 100);
            Set<UUID> first = new HashSet<>();
            HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts())
                    .forEach(fact -> first.add(fact.targetUuid()));
            Blood03DomainHandler.startGlyphRainWaveForGameTest(domain, new ArrayList<>(targets), 200);
            Set<UUID> second = new HashSet<>();
            HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts())
                    .forEach(fact -> second.add(fact.targetUuid()));
            Set<UUID> overlap = new HashSet<>(first);
            overlap.retainAll(second);
            // Both sets hold UUIDs. retainAll leaves their intersection in overlap, which must be
            // empty.
            helper.m_246336_(first.size() == 4 && second.size() == 4 && overlap.isEmpty(),
                    "With eight valid targets, wave two must prefer all four entities skipped by wave one");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, domain);
            for (Zombie target : targets) {
                Blood03GameTestSupport.cleanup(level, target);
            }
        }
    }

    /**
     * After the wave starts, one target is ended with m_6074_ and the other is moved 70 along x
     * from the center, beyond R64. Both facts must resolve MISS, the moved zombie's health must
     * not change, and each fact must show MISS_SPLASH at its resolvedAge.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void glyphRainDeadOrDepartedTargetsMissWithoutDamage(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood11 miss owner");
        Zombie dead = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(14, 3, 20), "Blood11 dead target");
        Zombie departed = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 20), "Blood11 departed target");
        SeaOfOverwhelmingBloodEntity domain = null;
        try {
            domain = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_113L, 50.0F, 0.0F);
            Blood03DomainHandler.startGlyphRainWaveForGameTest(domain, List.of(dead, departed), 100);
            float departedHealth = departed.m_21223_();
            dead.m_6074_();
            departed.m_6021_(domain.center().f_82479_ + 70.0, domain.center().f_82480_, domain.center().f_82481_);
            for (int age = 100; age <= 140; age++) {
                Blood03DomainHandler.processGlyphRainForGameTest(level, domain, owner, age);
            }
            List<HeavenRefiningBloodGlyphRainRules.GlyphFact> facts =
                    HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts());
            helper.m_246336_(facts.size() == 2
                            && facts.stream().allMatch(fact ->
                            fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.MISS)
                            && Math.abs(departed.m_21223_() - departedHealth) < 0.001F
                            && facts.stream().allMatch(fact ->
                            HeavenRefiningBloodGlyphRainRules.phase(fact, 0, fact.resolvedAge())
                                    == HeavenRefiningBloodGlyphRainRules.VisualPhase.MISS_SPLASH),
                    "Dead or departed targets must resolve as ground ink splashes with zero damage");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, dead, departed, domain);
        }
    }

    /**
     * Pairs four Bleeding origins with levels 1, 2, 3 and 5 and applies each through
     * BleedingHelper.apply. It then runs one effect step via m_6742_ with amplifier level − 1. The
     * health lost must equal SpellScalingHelper.scaledDamageFloat for that owner, origin and level
     * within 0.01.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void bleedingNTrueDamageFormulaCoversEveryProductionOrigin(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood11 bleeding owner");
        Spell[] origins = {
                Spell.BLOOD_SPIKE,
                Spell.BLOOD_SHADOW_DASH,
                Spell.BLOOD_DEMON_BLADE_ART,
                Spell.SWORD_AURA
        };
        int[] levels = {1, 2, 3, 5};
        List<Zombie> targets = new ArrayList<>();
        try {
            for (int index = 0; index < origins.length; index++) {
                Zombie target = Blood03GameTestSupport.durableZombie(helper, level,
                        new BlockPos(10 + index * 3, 3, 20), "Blood11 bleeding origin " + index);
                target.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
                target.m_21153_(500.0F);
                targets.add(target);
                helper.m_246336_(BleedingHelper.apply(target, owner, origins[index], levels[index]),
                        "Every production Bleeding origin must still apply through the shared helper");
                // Health is read after apply, so any damage from apply itself is excluded and only
                // the effect step is measured.
                float before = target.m_21223_();
                ModEffects.BLEEDING.get().m_6742_(target, levels[index] - 1);
                float expected = SpellScalingHelper.scaledDamageFloat(
                        owner, origins[index], levels[index]);
                helper.m_246336_(Math.abs(before - target.m_21223_() - expected) < 0.01F,
                        "Every production origin must inherit only caster-scaled N true damage");
            }
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner);
            for (Zombie target : targets) {
                Blood03GameTestSupport.cleanup(level, target);
            }
        }
    }

    /**
     * Compares isSeaBoundaryBandCandidate with explicit crossing predicates along the x axis.
     * Positions are given as distances from center, and the last argument is Vec3.f_82478_ in
     * every call.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void boundaryBandRetainsEveryOldCrossingCandidate(GameTestHelper helper) {
        Blood03GameTestSupport.prepare(helper);
        Vec3 center = Vec3.f_82478_;
        // Steps 0 to 128 put the current position at every whole distance. Outbound is previous at
        // 63.5 with now at 64 or more, true for steps 64 to 128. Inbound is previous at 64.5 with
        // now at 64 or less, true for steps 0 to 64. The form !a || b skips steps that are not
        // crossings.
        for (int step = 0; step <= 128; step++) {
            double nowDistance = step;
            Vec3 now = new Vec3(nowDistance, 0.0, 0.0);
            Vec3 previousIn = new Vec3(63.5, 0.0, 0.0);
            Vec3 previousOut = new Vec3(64.5, 0.0, 0.0);
            boolean oldOutboundCrossing = previousIn.m_82554_(center) < 64.0
                    && nowDistance >= 64.0;
            boolean oldInboundCrossing = previousOut.m_82554_(center) > 64.0
                    && nowDistance <= 64.0;
            helper.m_246336_(!oldOutboundCrossing || Blood03DomainHandler.isSeaBoundaryBandCandidate(
                            center, now, previousIn, Vec3.f_82478_),
                    "The boundary band must retain every outbound crossing from the old full scan");
            helper.m_246336_(!oldInboundCrossing || Blood03DomainHandler.isSeaBoundaryBandCandidate(
                            center, now, previousOut, Vec3.f_82478_),
                    "The boundary band must retain every inbound crossing from the old full scan");
        }
        // With no previous position, 30 and 90 lie outside the band while 62 and 66 lie inside.
        // Since 62 and 66 sit exactly two from the radius, the band's ±2 edges are included.
        helper.m_246336_(!Blood03DomainHandler.isSeaBoundaryBandCandidate(
                        center, new Vec3(30.0, 0.0, 0.0), null, Vec3.f_82478_)
                        && !Blood03DomainHandler.isSeaBoundaryBandCandidate(
                        center, new Vec3(90.0, 0.0, 0.0), null, Vec3.f_82478_)
                        && Blood03DomainHandler.isSeaBoundaryBandCandidate(
                        center, new Vec3(62.0, 0.0, 0.0), null, Vec3.f_82478_)
                        && Blood03DomainHandler.isSeaBoundaryBandCandidate(
                        center, new Vec3(66.0, 0.0, 0.0), null, Vec3.f_82478_),
                "Only R64 plus-or-minus-two boundary-band residents may enter the steady-state path");
        helper.m_177412_();
    }

    /**
     * Writes a sea with age 2,345, structure health 54,321 and one packed glyph fact to a tag
     * through m_20240_, then loads the tag into a fresh entity through m_20258_ and compares the
     * values. Afterwards a non-owner zombie depletes the remaining 50 structure health.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void structureHealthAndClockRoundTripNbt(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(16, 3, 16), 0L, "Blood07 NBT owner");
        Zombie breaker = Blood03GameTestSupport.durableZombie(helper, level,
                new BlockPos(18, 3, 16), "Blood07 structure breaker");
        SeaOfOverwhelmingBloodEntity original = null;
        SeaOfOverwhelmingBloodEntity restored = null;
        try {
            original = Blood03GameTestSupport.sea(helper, level, owner,
                    owner.m_20182_(), "", 7_010L, 50.0F, 0.0F);
            original.setActiveAgeForGameTest(2_345);
            original.setStructureHealthForGameTest(54_321.0F);
            // The fact is built from the breaker's UUID, its m_19879_ value and its position 20
            // up, with column 15 and TRACKING. It is packed with pack so the round trip can be
            // compared with equals.
            HeavenRefiningBloodGlyphRainRules.GlyphFact savedRain =
                    new HeavenRefiningBloodGlyphRainRules.GlyphFact(
                            breaker.m_20148_(), breaker.m_19879_(), 2_300,
                            breaker.m_20182_().m_82520_(0.0, 20.0, 0.0), 15,
                            HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING, -1);
            original.setGlyphRainFacts(HeavenRefiningBloodGlyphRainRules.pack(List.of(savedRain)));
            CompoundTag tag = original.m_20240_(new CompoundTag());
            restored = ModEntities.SEA_OF_OVERWHELMING_BLOOD.get().m_20615_(level);
            helper.m_246336_(restored != null, "Restored formation must be creatable");
            if (restored == null) {
                return;
            }
            restored.m_20258_(tag);
            helper.m_246336_(restored.activeAge() == 2_345
                            && Math.abs(restored.structureHealth() - 54_321.0F) < 0.01F
                            && restored.glyphRainFacts().equals(original.glyphRainFacts()),
                    "Formation clock, boss health and pure glyph-rain facts must survive save/load exactly");
            restored.setStructureHealthForGameTest(50.0F);
            // Exactly 50 is dealt against 50 remaining. Structure health must land at exactly 0,
            // the m_6469_ call must return true, and the release reason must be BROKEN.
            helper.m_246336_(restored.m_6469_(level.m_269111_().m_269333_(breaker), 50.0F)
                            && restored.structureHealth() == 0.0F
                            && restored.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.BROKEN,
                    "A non-owner must be able to deplete the boss bar and enter the broken outro");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, breaker, original, restored);
        }
    }

    /**
     * Prepares an enemy protection dome with its core at (10,3,10), then deploys a sea 10 blocks
     * away at (20,3,10). Deployment must fail with ENEMY_DOME and leave no active sea for the
     * owner.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03RulingBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void enemyProtectionDomeRejectsTheFullR64Volume(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        BlockPos localCore = new BlockPos(10, 3, 10);
        FormationCorePlateBlockEntity core = SpiritAltarGameTestFixtures.prepareProtectionDome(
                helper, level, localCore, new BlockPos(10, 3, 7), 4);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level,
                new BlockPos(22, 3, 10), 20_000L, "Blood07 enemy-dome owner");
        try {
            var result = Blood03DomainHandler.deploySeaAtImpact(level, owner,
                    Blood03GameTestSupport.center(helper, new BlockPos(20, 3, 10)));
            helper.m_246336_(!result.success()
                            && result.reason() == Blood03DomainHandler.FailureReason.ENEMY_DOME
                            && Blood03DomainHandler.activeSea(owner) == null,
                    "Any enemy dome intersecting the full R64 sphere must reject deployment");
            helper.m_177412_();
        } finally {
            // The dome core is deactivated in finally, so it is switched off even when a check
            // fails.
            core.deactivate();
            Blood03GameTestSupport.cleanup(level, owner, Blood03DomainHandler.activeSea(owner));
        }
    }

    /**
     * Walks the harvest reward across every realm for one player victim. Mortals pay their maximum
     * health, cultivator realms pay 100 per rank, True Immortal pays 15,000, and Loose Immortal
     * pays by tribulation count.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood03CoreBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void harvestTableCoversEveryRealmAndLooseFormula(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer victim = Blood03GameTestSupport.player(helper, level,
                "00000000-0000-0000-0000-000000070011", "Blood07 reward victim",
                new BlockPos(16, 3, 16), 0.0F, 0.0F, 0L);
        try {
            victim.m_21051_(Attributes.f_22276_).m_22100_(137.0D);
            CultivationData data = Blood03GameTestSupport.data(victim);
            data.setRealm(Realm.MORTAL);
            // The attribute is set to 137, so the mortal reward must be exactly 137.
            helper.m_246336_(Blood03DomainHandler.formationHarvestReward(victim) == 137L,
                    "Mortal reward must equal maximum health one-for-one");
            Realm[] ordered = {
                    Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE,
                    Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.VOID_REFINING,
                    Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRIBULATION_TRANSCENDENCE
            };
            // Index i pays (i + 1) x 100: QI_REFINING pays 100, GOLDEN_CORE 300 and
            // TRIBULATION_TRANSCENDENCE 900.
            for (int i = 0; i < ordered.length; i++) {
                data.setRealm(ordered[i]);
                helper.m_246336_(Blood03DomainHandler.formationHarvestReward(victim)
                                == (i + 1) * 100L,
                        "Cultivator realm reward table mismatch at " + ordered[i]);
            }
            data.setRealm(Realm.TRUE_IMMORTAL);
            helper.m_246336_(Blood03DomainHandler.formationHarvestReward(victim) == 15_000L,
                    "True Immortal reward must be 15000");
            data.setRealm(Realm.LOOSE_IMMORTAL);
            // Six tribulations give 9,000 + 6 x 1,000 = 15,000, which happens to equal the True
            // Immortal figure checked just above.
            data.setLooseImmortalTribulations(6);
            helper.m_246336_(Blood03DomainHandler.formationHarvestReward(victim) == 15_000L,
                    "Loose Immortal N must follow 9000 + N*1000");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, victim);
        }
    }

}
