/*
 * Runtime checks that every armor visual spec is backed by packaged 128x128 atlases, 32x32
 * hard-alpha item icons and a registered family of SetArmorItem tiers whose material, slot, spec,
 * set piece and texture all match it, and that three legacy armor pieces and the blade keep their
 * types and textures without being SetEquipment. Each condition goes to helper.m_246336_ with a
 * message, and each test ends with helper.m_177412_. Images are loaded from this class's classpath
 * through readImage, so assets count only if packaged with the code.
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SetArmorVisualContractGameTests {
    /**
     * Structure template shared by both tests; PrefixGameTestTemplate(false) makes it be used as
     * written rather than prefixed with the class name.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";

    private SetArmorVisualContractGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void allOneHundredEightyArmorItemsShareThirtySixSourceContracts(GameTestHelper helper) {
        // Together with the nine-material, four-slot check at the end, 36 specs means each
        // material-slot pair occurs exactly once.
        helper.m_246336_(SetArmorVisualSpec.all().size() == 36,
                "N10 runtime contract must contain exactly 36 visual pieces");
        Set<String> visualIds = new HashSet<>();
        // Identity-backed set, so items count as distinct only when they are different objects;
        // the final 180 works out to 36 specs times five tiers.
        Set<Item> tierItems = Collections.newSetFromMap(new IdentityHashMap<>());
        // Collects the armor slots seen for each material so the end check can require all four
        // per material.
        Map<String, EnumSet<ArmorItem.Type>> slotsByMaterial = new HashMap<>();
        for (SetArmorVisualSpec spec : SetArmorVisualSpec.all()) {
            // HashSet.add returns false on a repeat, so a duplicate visual id fails here.
            helper.m_246336_(visualIds.add(spec.id()), spec.id() + " visual id must be unique");
            slotsByMaterial.computeIfAbsent(spec.materialId(), ignored -> EnumSet.noneOf(ArmorItem.Type.class))
                    .add(spec.armorType());
            // For example, a spec with a 128x128 atlas, eight custom parts and four motifs passes;
            // seven parts or three motifs fails.
            helper.m_246336_(spec.atlasWidth() == 128 && spec.atlasHeight() == 128
                            && spec.customParts().size() >= 8 && spec.mustHaveMotifs().size() >= 4
                            && SetArmorVisualSpec.packagedResourceExists(spec.texture()),
                    spec.id() + " geometry/texture contract is incomplete");
            assertAtlas(helper, spec);
            assertNativeIcon(helper, spec.id());
            // Map.get returns null when no family was registered under this spec id.
            Map<ItemTier, RegistryObject<Item>> family =
                    ModItems.ARTIFACT_ITEM_FAMILIES.get(spec.id());
            helper.m_246336_(family != null && family.size() == ItemTier.values().length,
                    spec.id() + " must expose five refining tiers");
            // family is dereferenced in the tier loop, so a missing one ends the test here with an
            // AssertionError instead of a NullPointerException.
            if (family == null) {
                throw new AssertionError("Missing armor family " + spec.id());
            }
            for (ItemTier tier : ItemTier.values()) {
                Item raw = family.get(tier).get();
                // add runs first, so the item is recorded even if the type check fails; one object
                // reused for two tiers or specs makes add return false.
                helper.m_246336_(tierItems.add(raw) && raw instanceof SetArmorItem,
                        spec.id() + "/" + tier.id() + " must be a distinct SetArmorItem");
                SetArmorItem item = (SetArmorItem) raw;
                // The expected material is compared with ==, so the item must hold the very
                // instance forSet returns for this material id and tier.
                SetArmorMaterial material = SetArmorMaterial.forSet(spec.materialId(), tier);
                // Registry path, or an empty string if unregistered, used to build the model file
                // name and the failure message.
                String registryId = pathOf(item);
                // getArmorTexture is called with null for the entity and type arguments and with
                // the slot derived from the spec's armor type; the item model must exist at
                // models/item/<registry path>.json.
                helper.m_246336_(item.equipmentTier() == tier
                                && item.m_40401_() == material
                                && item.m_266204_() == spec.armorType()
                                && item.visualSpec() == spec
                                && item.setPiece().id().equals(spec.id())
                                && item.getArmorTexture(new ItemStack(item), null,
                                        spec.armorType().m_266308_(), null).equals(spec.texture().toString())
                                && resourceExists("/assets/teldavo_cultivation"
                                        + "/models/item/" + registryId + ".json"),
                        registryId + " tier/material/slot/model contract mismatch");
            }
        }
        // Nine materials each mapping to the full four-slot set, plus 180 distinct items, close
        // the contract over all specs and tiers.
        EnumSet<ArmorItem.Type> fullArmor = EnumSet.allOf(ArmorItem.Type.class);
        helper.m_246336_(slotsByMaterial.size() == 9
                        && slotsByMaterial.values().stream().allMatch(fullArmor::equals)
                        && tierItems.size() == 180,
                "Nine armor sets must each expose four slots and 20 tier identities");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void obsoleteFourSymbolsItemsRemainLoadableButNeverCountAsSet(GameTestHelper helper) {
        // The blade must keep ActiveTreasureEquipment while not being SetEquipment.
        Item blade = ModItems.AZURE_DRAGON_BLADE.get();
        helper.m_246336_(blade instanceof ActiveTreasureEquipment && !(blade instanceof SetEquipment),
                "Azure Dragon Blade must keep both abilities without a set identity");
        // Map.of iteration order is unspecified, so these are checked in no fixed order; each key
        // doubles as the texture file name.
        Map<String, Item> legacyItems = Map.of(
                "white_tiger_helmet", ModItems.WHITE_TIGER_HELMET.get(),
                "vermilion_bird_armor", ModItems.VERMILION_BIRD_ARMOR.get(),
                "black_tortoise_boots", ModItems.BLACK_TORTOISE_BOOTS.get());
        for (Map.Entry<String, Item> entry : legacyItems.entrySet()) {
            Item raw = entry.getValue();
            helper.m_246336_(raw instanceof LegacySetArmorItem && !(raw instanceof SetEquipment),
                    pathOf(raw) + " must remain save-loadable but contribute no set piece");
            // The pattern match keeps the texture and image checks off an item of the wrong type.
            if (raw instanceof LegacySetArmorItem legacy) {
                // For example, the key white_tiger_helmet yields
                // teldavo_cultivation:textures/models/armor/white_tiger_helmet.png.
                String expectedTexture = "teldavo_cultivation"
                        + ":textures/models/armor/" + entry.getKey() + ".png";
                helper.m_246336_(expectedTexture.equals(legacy.getArmorTexture(
                                new ItemStack(legacy), null, legacy.armorType().m_266308_(), null)),
                        entry.getKey() + " must retain its 128x128 legacy rendering contract");
                BufferedImage image = readImage(helper,
                        "/assets/teldavo_cultivation/textures/models/armor/"
                                + entry.getKey() + ".png",
                        entry.getKey() + " legacy atlas");
                helper.m_246336_(image != null && image.getWidth() == 128 && image.getHeight() == 128,
                        entry.getKey() + " legacy atlas must remain 128x128");
            }
        }
        helper.m_177412_();
    }

    private static void assertAtlas(GameTestHelper helper, SetArmorVisualSpec spec) {
        // Builds a classpath path from the texture location's path only:
        // textures/models/armor/x.png becomes
        // /assets/teldavo_cultivation/textures/models/armor/x.png, with the namespace ignored.
        BufferedImage image = readImage(helper, "/assets/teldavo_cultivation"
                + "/" + spec.texture().m_135815_(), spec.id() + " armor atlas");
        helper.m_246336_(image != null && image.getWidth() == 128 && image.getHeight() == 128,
                spec.id() + " direct-source armor atlas must remain 128x128");
    }

    private static void assertNativeIcon(GameTestHelper helper, String visualId) {
        BufferedImage image = readImage(helper, "/assets/teldavo_cultivation"
                + "/textures/item/" + visualId + ".png", visualId + " item icon");
        helper.m_246336_(image != null && image.getWidth() == 32 && image.getHeight() == 32,
                visualId + " item icon must be native 32x32");
        // With no image the pixel scan cannot run, so the method stops after the failed size
        // check.
        if (image == null) {
            return;
        }
        int opaque = 0;
        Set<Integer> palette = new HashSet<>();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                int argb = image.getRGB(x, y);
                // Alpha is the top byte of the packed ARGB value; only 0 or 255 passes, so any
                // partial transparency fails.
                int alpha = (argb >>> 24) & 0xff;
                helper.m_246336_(alpha == 0 || alpha == 255, visualId + " icon must use hard alpha");
                if (alpha != 0) {
                    opaque++;
                    // Masking off alpha counts distinct RGB colors among visible pixels only.
                    palette.add(argb & 0xffffff);
                    // A visible pixel in row or column 0 or 31 fails, keeping a one-pixel
                    // transparent border.
                    helper.m_246336_(x > 0 && y > 0 && x < 31 && y < 31,
                            visualId + " icon must preserve a transparent safety margin");
                }
            }
        }
        // At least 40 of the 1024 pixels must be visible, in at least six distinct colors.
        helper.m_246336_(opaque >= 40 && palette.size() >= 6,
                visualId + " icon must remain shaped and visually varied");
    }

    private static BufferedImage readImage(GameTestHelper helper, String path, String label) {
        // Try-with-resources closes the stream; a missing resource fails the check and returns
        // null without reading.
        try (InputStream stream = SetArmorVisualContractGameTests.class.getResourceAsStream(path)) {
            helper.m_246336_(stream != null, label + " must be packaged");
            return stream == null ? null : ImageIO.read(stream);
        } catch (IOException error) {
            // A read error is reported through helper.m_177284_ and yields null; ImageIO.read also
            // returns null when no reader recognizes the data, and callers' null checks catch
            // both.
            helper.m_177284_("Cannot read " + label + ": " + error.getMessage());
            return null;
        }
    }

    private static boolean resourceExists(String path) {
        // The leading slash makes getResource resolve from the classpath root rather than this
        // class's package.
        return SetArmorVisualContractGameTests.class.getResource(path) != null;
    }

    private static String pathOf(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Falls back to an empty string for an item without a registry key; the result is used
        // only in messages and the model path.
        return id == null ? "" : id.m_135815_();
    }
}
