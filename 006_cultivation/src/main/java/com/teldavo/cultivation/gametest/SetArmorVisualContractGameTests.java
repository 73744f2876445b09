/*
 * Game tests that check, against packaged resources and the item registry, that each set-armor
 * visual spec has full geometry, textures, icons and a tiered item family. The first test walks
 * all specs, passing each to assertAtlas and assertNativeIcon and checking every tier item against
 * its spec and material. The second checks the four lingyun pieces that route to an external
 * jianxian model, and the third checks that obsolete items keep their classes and textures.
 * readImage loads packaged images for all three, recording a failure and returning null when one
 * is missing or unreadable. Each test calls the helper's success method after its assertions.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorMaterial;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.registry.ModItems;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Real-resource coverage for all 14 armor families and 280 tier identities. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SetArmorVisualContractGameTests {
    /**
     * Every test uses this structure template; the tests act only on specs, registries and
     * resources.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private SetArmorVisualContractGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void allOneHundredEightyArmorItemsShareThirtySixSourceContracts(GameTestHelper helper) {
        helper.m_246336_(SetArmorVisualSpec.all().size() == 56,
                "runtime contract must contain exactly 56 visual pieces including Yaobai");
        Set<String> visualIds = new HashSet<>();
        // Identity-based set: add returns false when two tiers or specs resolve to the same Item
        // object, which fails the distinctness assertion.
        Set<Item> tierItems = Collections.newSetFromMap(new IdentityHashMap<>());
        // Collects the slots seen per material; at the end every material must cover all four
        // ArmorItem types.
        Map<String, EnumSet<ArmorItem.Type>> slotsByMaterial = new HashMap<>();
        for (SetArmorVisualSpec spec : SetArmorVisualSpec.all()) {
            helper.m_246336_(visualIds.add(spec.id()), spec.id() + " visual id must be unique");
            slotsByMaterial.computeIfAbsent(spec.materialId(), ignored -> EnumSet.noneOf(ArmorItem.Type.class))
                    .add(spec.armorType());
            // The declared atlas size must be 128×128. External-model specs must have no custom or
            // base parts, while the rest need at least eight custom parts. Every spec needs at
            // least four required motifs and a packaged texture.
            helper.m_246336_(spec.atlasWidth() == 128 && spec.atlasHeight() == 128
                            && (spec.isExternalModel()
                            ? spec.customParts().isEmpty() && spec.baseParts().isEmpty()
                            : spec.customParts().size() >= 8)
                            && spec.mustHaveMotifs().size() >= 4
                            && SetArmorVisualSpec.packagedResourceExists(spec.texture()),
                    spec.id() + " geometry/texture contract is incomplete");
            // Checks the real image separately, which may be any square multiple of 128, so the
            // 256×256 jianxian textures pass here.
            assertAtlas(helper, spec);
            assertNativeIcon(helper, spec.id());

            Map<ItemTier, RegistryObject<Item>> family = ModItems.ARTIFACT_ITEM_FAMILIES.get(spec.id());
            helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                    spec.id() + " must expose five refining tiers");
            // The explicit throw keeps the loop below from reading a missing family.
            if (family == null) throw new AssertionError("Missing armor family " + spec.id());
            for (ItemTier tier : ItemTier.values()) {
                Item raw = family.get(tier).get();
                // Checked before the cast on the next line, which assumes raw is a SetArmorItem.
                helper.m_246336_(tierItems.add(raw) && raw instanceof SetArmorItem,
                        spec.id() + "/" + tier.id() + " must be a distinct SetArmorItem");
                SetArmorItem item = (SetArmorItem) raw;
                // Material is compared by identity, so forSet must return the same instance the
                // item holds for this material id and tier.
                SetArmorMaterial material = SetArmorMaterial.forSet(spec.materialId(), tier);
                String registryId = pathOf(item);
                // The texture is compared with the spec's ResourceLocation in string form. The
                // model check looks for assets/teldavo_cultivation/models/item/ followed by the
                // registry path and .json.
                helper.m_246336_(item.equipmentTier() == tier
                                && item.m_40401_() == material
                                && item.m_266204_() == spec.armorType()
                                && item.visualSpec() == spec
                                && item.setPiece().id().equals(spec.id())
                                && item.getArmorTexture(new ItemStack(item), null, spec.armorType().m_266308_(), null)
                                .equals(spec.texture().toString())
                                && resourceExists("/assets/teldavo_cultivation"
                                + "/models/item/" + registryId + ".json"),
                        registryId + " tier/material/slot/model contract mismatch");
            }
        }
        EnumSet<ArmorItem.Type> fullArmor = EnumSet.allOf(ArmorItem.Type.class);
        // Fourteen materials, each with all four slot types, plus 280 distinct tier items overall.
        helper.m_246336_(slotsByMaterial.size() == 14
                        && slotsByMaterial.values().stream().allMatch(fullArmor::equals)
                        && tierItems.size() == 280,
                "Fourteen armor sets must each expose four slots and 20 tier identities");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void lingyunWearsTheExternalJianxianLayer(GameTestHelper helper) {
        // Maps spec id to layer name for the externally modelled pieces; any spec missing from
        // this map must keep its own contract geometry.
        Map<String, String> layers = Map.of(
                "lingyun_cap", "jianxian_crown",
                "lingyun_robe", "jianxian_robe",
                "lingyun_leggings", "jianxian_leggings",
                "lingyun_boots", "jianxian_boots");
        int external = 0;
        for (SetArmorVisualSpec spec : SetArmorVisualSpec.all()) {
            String layer = layers.get(spec.id());
            if (layer == null) {
                helper.m_246336_(!spec.isExternalModel(),
                        spec.id() + " must keep its integer contract geometry");
                continue;
            }
            ++external;
            // Each mapped spec must name the jianxian model, belong to lingyun and point to the
            // mapped layer in the teldavo_cultivation namespace on its main layer. It must also
            // need no hidden leg anchors and use the texture path built from its own id.
            helper.m_246336_("jianxian".equals(spec.externalModel())
                            && "lingyun".equals(spec.materialId())
                            && spec.modelLayerId().equals(new net.minecraft.resources.ResourceLocation(
                                    "teldavo_cultivation", layer))
                            && "main".equals(spec.modelLayer())
                            && !spec.requiresHiddenLegAnchors()
                            && spec.texture().m_135815_().equals(
                                    "textures/models/armor/" + spec.id() + ".png"),
                    spec.id() + " must route to the " + layer + " layer");
            BufferedImage atlas = readImage(helper, "/assets/teldavo_cultivation/" + spec.texture().m_135815_(),
                    spec.id() + " jianxian atlas");
            // Width and height must both be exactly 256 here, stricter than assertAtlas, which
            // accepts any square multiple of 128.
            helper.m_246336_(atlas != null && atlas.getWidth() == 256 && atlas.getHeight() == 256,
                    spec.id() + " must use the 256x256 jianxian wearable texture");
            for (ItemTier tier : ItemTier.values()) {
                // Each tier from ModItems.armorItem must point back to this spec instance and the
                // lingyun set.
                Item raw = ModItems.armorItem(spec.id(), tier).get();
                helper.m_246336_(raw instanceof SetArmorItem armor
                                && armor.visualSpec() == spec
                                && "lingyun".equals(armor.setPiece().set().id()),
                        spec.id() + "/" + tier.id() + " must keep its registry identity");
            }
        }
        // The counter catches map ids that match no spec: fewer than four matches fails here.
        helper.m_246336_(external == 4, "exactly four lingyun pieces use the jianxian layer");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void obsoleteFourSymbolsItemsRemainLoadableButNeverCountAsSet(GameTestHelper helper) {
        // The blade must be an ActiveTreasureEquipment but not a SetEquipment.
        Item blade = ModItems.AZURE_DRAGON_BLADE.get();
        helper.m_246336_(blade instanceof ActiveTreasureEquipment && !(blade instanceof SetEquipment),
                "Azure Dragon Blade must keep both abilities without a set identity");
        Map<String, Item> legacyItems = Map.of(
                "white_tiger_helmet", ModItems.WHITE_TIGER_HELMET.get(),
                "vermilion_bird_armor", ModItems.VERMILION_BIRD_ARMOR.get(),
                "black_tortoise_boots", ModItems.BLACK_TORTOISE_BOOTS.get());
        for (Map.Entry<String, Item> entry : legacyItems.entrySet()) {
            Item raw = entry.getValue();
            helper.m_246336_(raw instanceof LegacySetArmorItem && !(raw instanceof SetEquipment),
                    pathOf(raw) + " must remain save-loadable but contribute no set piece");
            // Texture checks run only when the type check passed, so the pattern binding never
            // sees a non-legacy item.
            if (raw instanceof LegacySetArmorItem legacy) {
                // The expected texture is built from the map key, e.g. white_tiger_helmet gives
                // teldavo_cultivation:textures/models/armor/white_tiger_helmet.png. The packaged
                // image at that path must be 128×128.
                String expectedTexture = "teldavo_cultivation:textures/models/armor/"
                        + entry.getKey() + ".png";
                helper.m_246336_(expectedTexture.equals(legacy.getArmorTexture(new ItemStack(legacy),
                                null, legacy.armorType().m_266308_(), null)),
                        entry.getKey() + " must retain its 128x128 legacy rendering contract");
                BufferedImage image = readImage(helper,
                        "/assets/teldavo_cultivation/textures/models/armor/" + entry.getKey() + ".png",
                        entry.getKey() + " legacy atlas");
                helper.m_246336_(image != null && image.getWidth() == 128 && image.getHeight() == 128,
                        entry.getKey() + " legacy atlas must remain 128x128");
            }
        }
        helper.m_177412_();
    }

    /**
     * Reads the texture at the spec's path under the mod assets and requires equal width and
     * height divisible by 128: 128×128 and 256×256 pass, while 192×192 or 128×256 fail. The
     * message shows the actual size, or null.
     */
    private static void assertAtlas(GameTestHelper helper, SetArmorVisualSpec spec) {
        BufferedImage image = readImage(helper,
                "/assets/teldavo_cultivation/" + spec.texture().m_135815_(),
                spec.id() + " armor atlas");
        helper.m_246336_(image != null && image.getWidth() == image.getHeight() && image.getWidth() % 128 == 0,
                spec.id() + " direct-source armor atlas must be a square multiple of 128, got "
                        + (image == null ? "null" : image.getWidth() + "x" + image.getHeight()));
    }

    /**
     * Requires a 32×32 icon whose pixels are each fully clear or fully opaque, with no opaque
     * pixel on the outer one-pixel border, at least 40 opaque pixels and at least six distinct
     * opaque colours. It returns early on a missing image so the pixel loop never reads null.
     */
    private static void assertNativeIcon(GameTestHelper helper, String visualId) {
        BufferedImage image = readImage(helper,
                "/assets/teldavo_cultivation/textures/item/" + visualId + ".png",
                visualId + " item icon");
        helper.m_246336_(image != null && image.getWidth() == 32 && image.getHeight() == 32,
                visualId + " item icon must be native 32x32");
        if (image == null) return;
        int opaque = 0;
        Set<Integer> palette = new HashSet<>();
        for (int y = 0; y < 32; ++y) {
            for (int x = 0; x < 32; ++x) {
                int argb = image.getRGB(x, y);
                // Alpha is the top byte; e.g. 0xFF3366AA gives alpha 255, and the palette mask
                // leaves colour 0x3366AA.
                int alpha = argb >>> 24 & 0xff;
                helper.m_246336_(alpha == 0 || alpha == 255, visualId + " icon must use hard alpha");
                if (alpha == 0) continue;
                ++opaque;
                palette.add(argb & 0x00ff_ffff);
                // Opaque pixels must lie at coordinates 1 to 30 on each axis, leaving rows and
                // columns 0 and 31 clear.
                helper.m_246336_(x > 0 && y > 0 && x < 31 && y < 31,
                        visualId + " icon must preserve a transparent safety margin");
            }
        }
        helper.m_246336_(opaque >= 40 && palette.size() >= 6,
                visualId + " icon must remain shaped and visually varied");
    }

    /**
     * Loads a classpath image and asserts that it is packaged. It returns null for a missing
     * stream, and on IOException it fails the test with the error message and returns null.
     * ImageIO.read also returns null for data no registered reader understands, so callers check
     * for null.
     */
    private static BufferedImage readImage(GameTestHelper helper, String path, String label) {
        try (InputStream stream = SetArmorVisualContractGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, label + " must be packaged");
            return stream == null ? null : ImageIO.read(stream);
        } catch (IOException error) {
            helper.m_177284_("Cannot read " + label + ": " + error.getMessage());
            return null;
        }
    }

    private static boolean resourceExists(String path) {
        // The absolute path, starting with a slash, resolves from the classpath root rather than
        // this class's package.
        return SetArmorVisualContractGameTests.class.getResource(path) != null;
    }

    private static String pathOf(Item item) {
        // Returns the registry path without its namespace, or an empty string when the item has no
        // registry key.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.m_135815_();
    }
}
