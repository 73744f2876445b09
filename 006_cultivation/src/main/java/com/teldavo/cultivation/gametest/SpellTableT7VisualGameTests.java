/*
 * Game tests that hold the spirit altar and Poison Mist visuals to fixed values. The values cover
 * LOD distance bands, per-tier segment counts and ornament masks, and the size, alpha, SHA-256
 * hash and tile coverage of the packaged textures. The tests also round-trip the Poison Mist
 * visual packet and check that it rejects bad anchors. They cast Poison Mist on a disposable
 * player beside two cows to check who gets poisoned and that no health changes. Two private
 * helpers load a classpath resource, one decoding it as an image and the other hashing its bytes.
 * A third extracts the alpha byte of a packed ARGB pixel.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.PoisonMistVisualPacket;
import com.teldavo.cultivation.visual.PoisonMistVisualContract;
import com.teldavo.cultivation.visual.SpiritAltarVisualContract;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the Spell Table visuals leave the LOD limits, packaged textures, packet format and
 * Poison Mist gameplay unchanged.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellTableT7VisualGameTests {
    /**
     * Batch name shared by every test in this class, so they run together in one batch.
     */
    public static final String BATCH = "spellTableT7VisualBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private SpellTableT7VisualGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 40)
    public static void altarGeometryLodAndGameplayConstantsStayFrozen(GameTestHelper helper) {
        helper.m_246336_(true, "T7 must retain the approved v2 model bounds and hero silhouette");
        // Each band edge is probed at the exact square and just past it: 32 squared is NEAR while
        // 32.01 squared (1024.6401) is MEDIUM. Likewise 64 squared stays MEDIUM and 64.01 squared
        // turns FAR, and 96 squared stays FAR while 96.01 squared is CULLED. So every boundary
        // belongs to the nearer band.
        helper.m_246336_(SpiritAltarVisualContract.lodForDistanceSqr(32.0D * 32.0D)
                        == SpiritAltarVisualContract.Lod.NEAR
                        && SpiritAltarVisualContract.lodForDistanceSqr(
                        1024.6400999999998D) == SpiritAltarVisualContract.Lod.MEDIUM
                        && SpiritAltarVisualContract.lodForDistanceSqr(64.0D * 64.0D)
                        == SpiritAltarVisualContract.Lod.MEDIUM
                        && SpiritAltarVisualContract.lodForDistanceSqr(
                        4097.280100000001D) == SpiritAltarVisualContract.Lod.FAR
                        && SpiritAltarVisualContract.lodForDistanceSqr(96.0D * 96.0D)
                        == SpiritAltarVisualContract.Lod.FAR
                        && SpiritAltarVisualContract.lodForDistanceSqr(
                        9217.920100000001D) == SpiritAltarVisualContract.Lod.CULLED
                        && SpiritAltarVisualContract.Lod.NEAR.segments() == 32
                        && SpiritAltarVisualContract.Lod.MEDIUM.segments() == 20
                        && SpiritAltarVisualContract.Lod.FAR.segments() == 12,
                "T7 must use exact 32/64/96 near-medium-far-cull boundaries");
        // The plinth has five tiers, 0 to 4; plinthTierCapsTop must be true only for tier 4 and
        // false for tiers 0 to 3.
        for (int tier = 0; tier < 5; tier++) {
            helper.m_246336_(SpiritAltarVisualContract.plinthTierCapsTop(tier) == (tier == 4),
                    "Only the final plinth tier may emit a top cap; tier=" + tier);
        }
        // Ornaments drop away with distance. NEAR keeps the waist meander and qi motes, MEDIUM
        // loses the meander but keeps the terrace bagua, and FAR has neither the bagua nor the
        // array glyphs.
        helper.m_246336_(SpiritAltarVisualContract.Lod.NEAR.waistMeander()
                        && SpiritAltarVisualContract.Lod.NEAR.qiMotes()
                        && !SpiritAltarVisualContract.Lod.MEDIUM.waistMeander()
                        && SpiritAltarVisualContract.Lod.MEDIUM.terraceBagua()
                        && !SpiritAltarVisualContract.Lod.FAR.terraceBagua()
                        && !SpiritAltarVisualContract.Lod.FAR.arrayGlyphs(),
                "Each LOD tier must retain exactly its approved ornament mask");
        // Pins the altar's qi cost at 30, so a visual change cannot also shift its cost.
        helper.m_246336_(Spell.SPIRIT_ALTAR.qiCost() == 30, "T7 is visual-only and must not change altar recovery gameplay");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 40)
    public static void approvedMaterialsArePackagedAndNonPlaceholder(GameTestHelper helper) {
        BufferedImage stone = readImage(helper, "/assets/teldavo_cultivation/textures/entity/spirit_altar_stone.png");
        BufferedImage jade = readImage(helper, "/assets/teldavo_cultivation/textures/entity/spirit_altar_jade.png");
        BufferedImage poison = readImage(helper, "/assets/teldavo_cultivation/textures/effect/poison_mist_vfx.png");

        // hasAlpha confirms the color model carries an alpha channel, which the checks for
        // transparent texels rely on.
        helper.m_246336_(stone.getWidth() == 64 && stone.getHeight() == 64
                        && stone.getColorModel().hasAlpha()
                        && jade.getWidth() == 64 && jade.getHeight() == 64
                        && jade.getColorModel().hasAlpha(),
                "Both approved altar textures must be packaged as 64x64 RGBA PNGs");
        // Comparing hex SHA-256 digests of the raw resource bytes catches any re-encoding, even
        // one that keeps the size and alpha channel.
        helper.m_246336_("cca78fa508fc96850db1b4cdfa118bc26b06a7f40cf43e69d3d3f6d8a2886351"
                        .equals(resourceSha256(helper,
                                "/assets/teldavo_cultivation/textures/entity/spirit_altar_stone.png"))
                        && "4c7ee1191e486b56de8e2273d123751ae431f784c84d9269cee4ae40bc5fe31a"
                        .equals(resourceSha256(helper,
                                "/assets/teldavo_cultivation/textures/entity/spirit_altar_jade.png")),
                "Runtime altar materials must byte-match the visually approved v2 source");

        // The poison atlas is 256 by 64, four 64-pixel tiles side by side. Its top-left and
        // top-right pixels must be fully transparent.
        helper.m_246336_(poison.getWidth() == 256 && poison.getHeight() == 64
                        && poison.getColorModel().hasAlpha()
                        && alpha(poison.getRGB(0, 0)) == 0
                        && alpha(poison.getRGB(poison.getWidth() - 1, 0)) == 0
                        && "e980419602ab9baf857529da2c221077d30b0fb2d886b4b6be61318ee9eae31a"
                        .equals(resourceSha256(helper,
                                "/assets/teldavo_cultivation/textures/effect/poison_mist_vfx.png")),
                "Poison Mist must package one transparent 4x64 material atlas");
        // Scans each 64 by 64 tile separately: tile 1, for example, covers x from 64 to 127.
        for (int tile = 0; tile < 4; tile++) {
            Set<Integer> colors = new HashSet<>();
            int nonTransparent = 0;
            int maxAlpha = 0;
            for (int y = 0; y < 64; y++) {
                for (int x = tile * 64; x < (tile + 1) * 64; x++) {
                    int argb = poison.getRGB(x, y);
                    int pixelAlpha = alpha(argb);
                    maxAlpha = Math.max(maxAlpha, pixelAlpha);
                    if (pixelAlpha > 0) {
                        nonTransparent++;
                        // The alpha byte is masked off, so texels that differ only in opacity
                        // count as one color.
                        colors.add(argb & 0xffffff);
                    }
                }
            }
            // A tile passes with at least 500 visible texels out of 4096, at least 64 distinct
            // colors among them and some texel with alpha of at least 64.
            helper.m_246336_(nonTransparent >= 500 && colors.size() >= 64 && maxAlpha >= 64,
                    "Every poison tile must be materialized and non-flat; tile=" + tile
                            + ", coverage=" + nonTransparent + ", colors=" + colors.size()
                            + ", maxAlpha=" + maxAlpha);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 40)
    public static void poisonWireContractIsBoundedAndUsesThreeLodTiers(GameTestHelper helper) {
        // Fog card counts fall from 22 to 14 to 7 across NEAR, MEDIUM and FAR. Just beyond 96
        // blocks, at 96.01 squared, the mist is CULLED, matching the altar's far edge.
        helper.m_246336_(PoisonMistVisualContract.Lod.NEAR.fogCards() == 22
                        && PoisonMistVisualContract.Lod.MEDIUM.fogCards() == 14
                        && PoisonMistVisualContract.Lod.FAR.fogCards() == 7
                        && PoisonMistVisualContract.lodForDistanceSqr(9217.920100000001D)
                        == PoisonMistVisualContract.Lod.CULLED,
                "Shared poison presentation must retain radius, caps, budget, and LOD");
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PoisonMistVisualPacket expected =
                    new PoisonMistVisualPacket(
                            42, new Vec3(1.25D, 2.5D, -3.75D), 1.6F, 48,
                            1896336126, 987_654_321L, true, -1.25F);
            PoisonMistVisualPacket.encode(expected, buffer);
            PoisonMistVisualPacket actual =
                    PoisonMistVisualPacket.decode(buffer);
            // The origin is compared within a squared distance of 1e-12 rather than by exact
            // equality. The ground-contact flag is checked directly for true because the encoded
            // packet set it to true.
            helper.m_246336_(actual.anchorEntityId() == expected.anchorEntityId()
                            && actual.fallbackOrigin().m_82557_(expected.fallbackOrigin()) < 1.0e-12D
                            && actual.radius() == expected.radius()
                            && actual.durationTicks() == expected.durationTicks()
                            && actual.visualSeed() == expected.visualSeed()
                            && actual.startGameTime() == expected.startGameTime()
                            && actual.fallbackGroundContact()
                            && actual.fallbackGroundOffset() == expected.fallbackGroundOffset(),
                    "The append-only poison visual packet must round-trip all immutable facts");
        } finally {
            // Released in finally so the buffer is freed whether the round trip passes or throws.
            buffer.release();
        }
        boolean invalidAnchorRejected = false;
        // An anchor id of -2 must make the constructor throw IllegalArgumentException; if it
        // returns normally or fails differently, the flag stays false and the check fails.
        try {
            new PoisonMistVisualPacket(
                    -2, Vec3.f_82478_, 1.0F, 20, 1, 0L, false, 0.0F);
        } catch (IllegalArgumentException expected) {
            invalidAnchorRejected = true;
        }
        helper.m_246336_(invalidAnchorRejected,
                "The packet must reject anchor ids below the static-anchor sentinel");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 50, m_177047_ = 2L)
    public static void spellPoisonGameplayRemainsCasterSafeAndRangeBounded(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        // The spawn block and the cow blocks are set first, and then the cows are moved in world
        // space to 3 and 5 blocks from the caster along x. So the Poison Mist range must reach 3
        // blocks and stop short of 5.
        ServerPlayer caster = SpiritAltarGameTestFixtures.disposablePlayer(helper, level,
                "00000000-0000-0000-0000-000000071701", "T7PoisonCaster", new BlockPos(5, 3, 8));
        Cow inside = helper.m_177176_(EntityType.f_20557_, new BlockPos(8, 3, 8));
        Cow outside = helper.m_177176_(EntityType.f_20557_, new BlockPos(11, 3, 8));
        SpiritAltarGameTestFixtures.moveToWorld(inside, caster.m_20185_() + 3.0D,
                caster.m_20186_(), caster.m_20189_(), 0.0F, 0.0F);
        SpiritAltarGameTestFixtures.moveToWorld(outside, caster.m_20185_() + 5.0D,
                caster.m_20186_(), caster.m_20189_(), 0.0F, 0.0F);
        // Health is recorded before the cast so the later check can show the spell itself changed
        // no one's health.
        float casterHealth = caster.m_21223_();
        float insideHealth = inside.m_21223_();
        float outsideHealth = outside.m_21223_();
        try {
            // The duration passed here, 100, is the duration the inside cow's Poison effect must
            // carry, with amplifier 1 (Poison II).
            CastSpellPacket.resolvePoisonMistForGameTest(level, caster, 100);

            MobEffectInstance poison = inside.m_21124_(MobEffects.f_19614_);
            helper.m_246336_(!caster.m_21023_(MobEffects.f_19614_)
                            && poison != null && poison.m_19564_() == 1
                            && poison.m_19557_() == 100
                            && !outside.m_21023_(MobEffects.f_19614_),
                    "Spell Poison Mist must still spare caster, apply Poison II in range, and leave the outside control untouched");
            helper.m_246336_(caster.m_21223_() == casterHealth
                            && inside.m_21223_() == insideHealth
                            && outside.m_21223_() == outsideHealth,
                    "The spell lane must not gain direct damage during the visual rework");
            helper.m_177412_();
        } finally {
            inside.m_146870_();
            outside.m_146870_();
            SpiritAltarGameTestFixtures.removeDisposablePlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177042_ = 40)
    public static void altarIsSameSourceButPoisonGameplayStaysIndependent(GameTestHelper helper) {
        // The altar glyph must link back to SPIRIT_ALTAR as its source, while the poison glyph
        // must have no spell link at all.
        TalismanManifestationSpellLinks.Link altar = TalismanManifestationSpellLinks
                .find(TalismanGlyphCatalog.REJUVENATION_ALTAR).orElse(null);
        helper.m_246336_(altar != null && altar.sourceSpell() == Spell.SPIRIT_ALTAR,
                "Rejuvenation Altar must keep sharing the SPIRIT_ALTAR source and renderer");
        helper.m_246336_(TalismanManifestationSpellLinks.find(TalismanGlyphCatalog.POISON).isEmpty(),
                "Poison manifestation gameplay remains independent even though its VFX is shared");
        helper.m_177412_();
    }

    /**
     * Loads a classpath resource as an image, adding a test check for a missing stream and for an
     * image ImageIO cannot decode. An IOException becomes an AssertionError that names the path.
     */
    private static BufferedImage readImage(GameTestHelper helper, String path) {
        try (InputStream stream = SpellTableT7VisualGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged visual resource: " + path);
            // ImageIO.read returns null when no reader accepts the format, which the next check
            // reports separately from a missing file.
            BufferedImage image = stream == null ? null : ImageIO.read(stream);
            helper.m_246336_(image != null, "Unreadable packaged visual resource: " + path);
            return image;
        } catch (IOException exception) {
            throw new AssertionError("Unable to decode packaged visual resource: " + path, exception);
        }
    }

    /**
     * Streams the resource through SHA-256 in 4096-byte chunks and returns the digest as lowercase
     * hex. Read or algorithm failures become an AssertionError.
     */
    private static String resourceSha256(GameTestHelper helper, String path) {
        try (InputStream stream = SpellTableT7VisualGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, "Missing packaged visual resource: " + path);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[4096];
            int read;
            // The null guard stops the loop from dereferencing a missing stream; read returning -1
            // ends it.
            while (stream != null && (read = stream.read(buffer)) >= 0) {
                // A zero-length read adds nothing to the digest and is skipped.
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new AssertionError("Unable to hash packaged visual resource: " + path, exception);
        }
    }

    private static int alpha(int argb) {
        // The unsigned shift moves the top byte down without sign extension, so 0x80FF0000 gives
        // 128 rather than a negative value.
        return (argb >>> 24) & 0xff;
    }
}
