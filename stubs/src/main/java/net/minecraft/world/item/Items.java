// Stand-in for Minecraft's Items: the vanilla items the mod uses, registered under minecraft:<id>.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Each item is built and registered once, during static initialization, into ForgeRegistries.ITEMS
 * under the minecraft namespace, in declaration order. So f_41852_ is registered before any other
 * item, and the closing static block runs only after every field. Minecraft registers each item
 * under its vanilla name. Here many items use their own field name as the id, so those are the
 * names ItemStack.save writes. The tool and weapon items share the TOOL tier, whose one method
 * returns 0.0F.
 */
public class Items {
    /** AIR: the item of empty stacks */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));

    /** The tool material of the vanilla swords and tools here: the stand-in reads no material values from them. */
    private static final Tier TOOL = () -> 0.0F;

    private Items() {
    }

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    // Added for the big cycle's callers (ids are the field names where the thing can't be told from use).
    public static final Item f_150965_ = register("f_150965_", new Item(new Item.Properties()));
    /**
     * This item and most that follow take their field name as the id; only the ones given a quoted
     * word, such as "wheat" or "diamond", carry a vanilla-style name. Stacks of the rest are saved
     * and read back under these field-name ids.
     */
    public static final Item f_150966_ = register("f_150966_", new Item(new Item.Properties()));
    public static final Item f_150977_ = register("f_150977_", new Item(new Item.Properties()));
    public static final Item f_150978_ = register("f_150978_", new Item(new Item.Properties()));
    public static final Item f_150979_ = register("f_150979_", new Item(new Item.Properties()));
    public static final Item f_150980_ = register("f_150980_", new Item(new Item.Properties()));
    public static final Item f_150996_ = register("f_150996_", new Item(new Item.Properties()));
    public static final Item f_151000_ = register("f_151000_", new Item(new Item.Properties()));
    public static final Item f_151001_ = register("f_151001_", new Item(new Item.Properties()));
    public static final Item f_151002_ = register("f_151002_", new Item(new Item.Properties()));
    public static final Item f_151003_ = register("f_151003_", new Item(new Item.Properties()));
    public static final Item f_151034_ = register("f_151034_", new Item(new Item.Properties()));
    public static final Item f_151035_ = register("f_151035_", new Item(new Item.Properties()));
    public static final Item f_151041_ = register("f_151041_", new Item(new Item.Properties()));
    public static final Item f_151047_ = register("f_151047_", new Item(new Item.Properties()));
    public static final Item f_151048_ = register("f_151048_", new Item(new Item.Properties()));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_151050_ = register("f_151050_", new Item(new Item.Properties()));
    public static final Item f_151051_ = register("f_151051_", new Item(new Item.Properties()));
    public static final Item f_151052_ = register("f_151052_", new Item(new Item.Properties()));
    public static final Item f_151053_ = register("f_151053_", new Item(new Item.Properties()));
    public static final Item f_151064_ = register("f_151064_", new Item(new Item.Properties()));
    public static final Item f_151087_ = register("f_151087_", new Item(new Item.Properties()));
    public static final Item f_220175_ = register("f_220175_", new Item(new Item.Properties()));
    public static final Item f_41830_ = register("f_41830_", new Item(new Item.Properties()));
    public static final Item f_41831_ = register("f_41831_", new Item(new Item.Properties()));
    public static final Item f_41832_ = register("f_41832_", new Item(new Item.Properties()));
    public static final Item f_41837_ = register("f_41837_", new Item(new Item.Properties()));
    public static final Item f_41838_ = register("f_41838_", new Item(new Item.Properties()));
    public static final Item f_41839_ = register("f_41839_", new Item(new Item.Properties()));
    public static final Item f_41842_ = register("f_41842_", new Item(new Item.Properties()));
    public static final Item f_41845_ = register("f_41845_", new Item(new Item.Properties()));
    public static final Item f_41854_ = register("f_41854_", new Item(new Item.Properties()));
    public static final Item f_41867_ = register("f_41867_", new Item(new Item.Properties()));
    public static final Item f_41870_ = register("f_41870_", new Item(new Item.Properties()));
    public static final Item f_41904_ = register("f_41904_", new Item(new Item.Properties()));
    public static final Item f_41905_ = register("f_41905_", new Item(new Item.Properties()));
    public static final Item f_41909_ = register("f_41909_", new Item(new Item.Properties()));
    public static final Item f_41910_ = register("f_41910_", new Item(new Item.Properties()));
    public static final Item f_41912_ = register("f_41912_", new Item(new Item.Properties()));
    public static final Item f_41913_ = register("f_41913_", new Item(new Item.Properties()));
    public static final Item f_41958_ = register("f_41958_", new Item(new Item.Properties()));
    public static final Item f_41959_ = register("f_41959_", new Item(new Item.Properties()));
    public static final Item f_42000_ = register("f_42000_", new Item(new Item.Properties()));
    public static final Item f_42008_ = register("f_42008_", new Item(new Item.Properties()));
    public static final Item f_42038_ = register("f_42038_", new Item(new Item.Properties()));
    public static final Item f_42046_ = register("f_42046_", new Item(new Item.Properties()));
    public static final Item f_42048_ = register("f_42048_", new Item(new Item.Properties()));
    public static final Item f_42054_ = register("f_42054_", new Item(new Item.Properties()));
    public static final Item f_42064_ = register("f_42064_", new Item(new Item.Properties()));
    public static final Item f_42094_ = register("f_42094_", new Item(new Item.Properties()));
    public static final Item f_42104_ = register("f_42104_", new Item(new Item.Properties()));
    public static final Item f_42110_ = register("f_42110_", new Item(new Item.Properties()));
    public static final Item f_42127_ = register("f_42127_", new Item(new Item.Properties()));
    public static final Item f_42129_ = register("f_42129_", new Item(new Item.Properties()));
    public static final Item f_42153_ = register("f_42153_", new Item(new Item.Properties()));
    public static final Item f_42170_ = register("f_42170_", new Item(new Item.Properties()));
    public static final Item f_42206_ = register("f_42206_", new Item(new Item.Properties()));
    public static final Item f_42329_ = register("f_42329_", new Item(new Item.Properties()));
    public static final Item f_42382_ = register("f_42382_", new Item(new Item.Properties()));
    /** a sword (the mod holds it as one) */
    public static final Item f_42383_ = register("f_42383_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    public static final Item f_42384_ = register("f_42384_", new Item(new Item.Properties()));
    public static final Item f_42385_ = register("f_42385_", new Item(new Item.Properties()));
    public static final Item f_42386_ = register("f_42386_", new Item(new Item.Properties()));
    public static final Item f_42387_ = register("f_42387_", new Item(new Item.Properties()));
    /** a sword (the mod holds it as one) */
    public static final Item f_42388_ = register("f_42388_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    /** a pickaxe (the mod holds it as one) */
    public static final Item f_42390_ = register("f_42390_", new PickaxeItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    /** a sword (the mod holds it as one) */
    public static final Item f_42393_ = register("f_42393_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    public static final Item f_42398_ = register("f_42398_", new Item(new Item.Properties()));
    public static final Item f_42399_ = register("f_42399_", new Item(new Item.Properties()));
    public static final Item f_42401_ = register("f_42401_", new Item(new Item.Properties()));
    public static final Item f_42402_ = register("f_42402_", new Item(new Item.Properties()));
    public static final Item f_42403_ = register("f_42403_", new Item(new Item.Properties()));
    public static final Item f_42404_ = register("wheat_seeds", new ItemNameBlockItem(net.minecraft.world.level.block.Blocks.f_50092_, new Item.Properties()));
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    public static final Item f_42406_ = register("f_42406_", new Item(new Item.Properties()));
    public static final Item f_42409_ = register("f_42409_", new Item(new Item.Properties()));
    public static final Item f_42410_ = register("f_42410_", new Item(new Item.Properties()));
    /** BOW: drawn for as long as it is held in use */
    public static final Item f_42411_ = register("f_42411_", new ProjectileWeaponItem(new Item.Properties()) {
        // Only the use duration is overridden, and its 72000 ticks match Minecraft's bow. The
        // properties are left at their defaults, so no durability is set. Minecraft's bow has a
        // durability of 384.
        @Override
        public int m_8105_(ItemStack stack) {
            return 72000;
        }
    });
    public static final Item f_42412_ = register("f_42412_", new Item(new Item.Properties()));
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    public static final Item f_42414_ = register("f_42414_", new Item(new Item.Properties()));
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42418_ = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item f_42419_ = register("f_42419_", new Item(new Item.Properties()));
    /**
     * Swords here get the TOOL tier and an attack bonus of 0. Minecraft's swords take their
     * damage, speed and durability from their real tiers and bonuses.
     */
    public static final Item f_42420_ = register("f_42420_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    public static final Item f_42422_ = register("f_42422_", new Item(new Item.Properties()));
    public static final Item f_42425_ = register("f_42425_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    public static final Item f_42427_ = register("f_42427_", new Item(new Item.Properties()));
    public static final Item f_42428_ = register("f_42428_", new Item(new Item.Properties()));
    public static final Item f_42429_ = register("f_42429_", new Item(new Item.Properties()));
    public static final Item f_42436_ = register("f_42436_", new Item(new Item.Properties()));
    public static final Item f_42437_ = register("f_42437_", new Item(new Item.Properties()));
    public static final Item f_42446_ = register("f_42446_", new Item(new Item.Properties()));
    public static final Item f_42447_ = register("f_42447_", new Item(new Item.Properties()));
    public static final Item f_42451_ = register("f_42451_", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("f_42454_", new Item(new Item.Properties()));
    public static final Item f_42484_ = register("f_42484_", new Item(new Item.Properties()));
    public static final Item f_42499_ = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item f_42500_ = register("f_42500_", new Item(new Item.Properties()));
    public static final Item f_42501_ = register("f_42501_", new Item(new Item.Properties()));
    public static final Item f_42516_ = register("f_42516_", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42521_ = register("f_42521_", new Item(new Item.Properties()));
    public static final Item f_42522_ = register("f_42522_", new Item(new Item.Properties()));
    public static final Item f_42523_ = register("f_42523_", new Item(new Item.Properties()));
    public static final Item f_42524_ = register("f_42524_", new Item(new Item.Properties()));
    public static final Item f_42525_ = register("f_42525_", new Item(new Item.Properties()));
    public static final Item f_42526_ = register("f_42526_", new Item(new Item.Properties()));
    public static final Item f_42527_ = register("f_42527_", new Item(new Item.Properties()));
    public static final Item f_42530_ = register("f_42530_", new Item(new Item.Properties()));
    public static final Item f_42531_ = register("f_42531_", new Item(new Item.Properties()));
    public static final Item f_42534_ = register("f_42534_", new Item(new Item.Properties()));
    public static final Item f_42545_ = register("f_42545_", new Item(new Item.Properties()));
    public static final Item f_42572_ = register("f_42572_", new Item(new Item.Properties()));
    public static final Item f_42574_ = register("f_42574_", new Item(new Item.Properties()));
    public static final Item f_42577_ = register("f_42577_", new Item(new Item.Properties()));
    public static final Item f_42578_ = register("f_42578_", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("f_42579_", new Item(new Item.Properties()));
    public static final Item f_42580_ = register("f_42580_", new Item(new Item.Properties()));
    public static final Item f_42581_ = register("f_42581_", new Item(new Item.Properties()));
    public static final Item f_42583_ = register("f_42583_", new Item(new Item.Properties()));
    public static final Item f_42584_ = register("f_42584_", new Item(new Item.Properties()));
    public static final Item f_42585_ = register("f_42585_", new Item(new Item.Properties()));
    public static final Item f_42586_ = register("f_42586_", new Item(new Item.Properties()));
    public static final Item f_42587_ = register("f_42587_", new Item(new Item.Properties()));
    public static final Item f_42590_ = register("f_42590_", new Item(new Item.Properties()));
    public static final Item f_42593_ = register("f_42593_", new Item(new Item.Properties()));
    public static final Item f_42594_ = register("f_42594_", new Item(new Item.Properties()));
    public static final Item f_42614_ = register("f_42614_", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42619_ = register("f_42619_", new Item(new Item.Properties()));
    public static final Item f_42620_ = register("f_42620_", new Item(new Item.Properties()));
    public static final Item f_42647_ = register("f_42647_", new Item(new Item.Properties()));
    public static final Item f_42648_ = register("f_42648_", new Item(new Item.Properties()));
    public static final Item f_42649_ = register("f_42649_", new Item(new Item.Properties()));
    public static final Item f_42658_ = register("f_42658_", new Item(new Item.Properties()));
    public static final Item f_42674_ = register("f_42674_", new Item(new Item.Properties()));
    public static final Item f_42678_ = register("f_42678_", new Item(new Item.Properties()));
    public static final Item f_42679_ = register("f_42679_", new Item(new Item.Properties()));
    public static final Item f_42686_ = register("f_42686_", new Item(new Item.Properties()));
    public static final Item f_42687_ = register("f_42687_", new Item(new Item.Properties()));
    public static final Item f_42697_ = register("f_42697_", new Item(new Item.Properties()));
    public static final Item f_42714_ = register("f_42714_", new Item(new Item.Properties()));
    public static final Item f_42715_ = register("f_42715_", new Item(new Item.Properties()));
    public static final Item f_42716_ = register("f_42716_", new Item(new Item.Properties()));
    /** CROSSBOW */
    public static final Item f_42717_ = register("f_42717_", new ProjectileWeaponItem(new Item.Properties()) {
    });
    public static final Item f_42730_ = register("f_42730_", new Item(new Item.Properties()));
    public static final Item f_42732_ = register("f_42732_", new Item(new Item.Properties()));
    public static final Item f_42733_ = register("f_42733_", new Item(new Item.Properties()));
    public static final Item f_42735_ = register("f_42735_", new Item(new Item.Properties()));
    /** SHIELD */
    public static final Item f_42740_ = register("f_42740_", new ShieldItem(new Item.Properties()));
    public static final Item f_42747_ = register("f_42747_", new Item(new Item.Properties()));
    public static final Item f_42748_ = register("f_42748_", new Item(new Item.Properties()));
    public static final Item f_42768_ = register("f_42768_", new Item(new Item.Properties()));
    public static final Item f_42780_ = register("f_42780_", new Item(new Item.Properties()));
    public static final Item f_42784_ = register("f_42784_", new Item(new Item.Properties()));
    public static final Item f_42787_ = register("f_42787_", new Item(new Item.Properties()));
    public static final Item f_42791_ = register("f_42791_", new Item(new Item.Properties()));
    public static final Item f_42799_ = register("f_42799_", new Item(new Item.Properties()));
    public static final Item f_42800_ = register("f_42800_", new Item(new Item.Properties()));

    /** AIR (readable name of f_41852_) */
    public static final Item AIR = f_41852_;

    /** COD: the raw fish. */
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    /** IRON_CHESTPLATE: worn on the chest */
    public static final Item f_42469_ = register("f_42469_", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** a helmet worn on the head */
    public static final Item f_42468_ = register("f_42468_", new Item(new Item.Properties()));
    /** an item shown as the icon of the "random" choice in the maid crafting screen */
    public static final Item f_42009_ = register("f_42009_", new Item(new Item.Properties()));
    // Added for the wave-2 game tests (ids are the field names where the thing can't be told from use).
    /** MILK_BUCKET: drinking it cures the drinker's effects (Forge's curePotionEffects); a survival drinker keeps the bucket */
    public static final Item f_42455_ = register("f_42455_", new Item(new Item.Properties().m_41487_(1)) {
        @Override
        public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
            // As in Minecraft, effects are cured only on the server, and the stack shrinks unless
            // the player has instabuild. Unlike Minecraft's milk bucket, no consume-item trigger
            // or use statistic is awarded to a server player here. The item is also built with no
            // crafting remainder, which Minecraft's milk bucket has.
            if (!level.f_46443_) user.curePotionEffects(stack);
            if (user instanceof net.minecraft.world.entity.player.Player player && !player.m_150110_().f_35937_) stack.m_41774_(1);
            return stack.m_41619_() ? new ItemStack(f_42446_) : stack;
        }

        /** drunk over 32 ticks */
        @Override
        public int m_8105_(ItemStack stack) {
            return 32;
        }

        /** using it starts the drink at once */
        @Override
        public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
            player.m_6672_(hand);
            return net.minecraft.world.InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }
    });
    /** a sword (the mod holds it as one) */
    public static final Item f_42430_ = register("f_42430_", new SwordItem(TOOL, 0, 0.0F, new Item.Properties().m_41487_(1)));
    public static final Item f_42396_ = register("f_42396_", new TieredItem(TOOL, new Item.Properties().m_41487_(1)));
    public static final Item f_41829_ = register("f_41829_", new Item(new Item.Properties()));
    public static final Item f_42796_ = register("dark_oak_planks", new Item(new Item.Properties()));
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    public static final Item f_42480_ = register("f_42480_", new Item(new Item.Properties()));
    public static final Item f_42262_ = register("f_42262_", new Item(new Item.Properties()));
    public static final Item f_41919_ = register("dark_oak_slab", new Item(new Item.Properties()));
    /** CAKE */
    public static final Item f_42502_ = register("cake", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_151058_ = register("f_151058_", new Item(new Item.Properties()));
    public static final Item f_42792_ = register("f_42792_", new Item(new Item.Properties()));
    public static final Item f_42749_ = register("f_42749_", new Item(new Item.Properties()));
    public static final Item f_42395_ = register("f_42395_", new Item(new Item.Properties()));
    /** the trident (thrown as a ThrownTrident) */
    public static final Item f_42713_ = register("f_42713_", new TridentItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42615_ = register("f_42615_", new WrittenBookItem(new Item.Properties()));
    public static final Item f_41836_ = register("f_41836_", new Item(new Item.Properties()));
    public static final Item f_42532_ = register("f_42532_", new Item(new Item.Properties()));
    public static final Item f_42431_ = register("f_42431_", new TieredItem(TOOL, new Item.Properties().m_41487_(1)));
    public static final Item f_42363_ = register("f_42363_", new Item(new Item.Properties()));
    public static final Item f_42263_ = register("f_42263_", new Item(new Item.Properties()));
    public static final Item f_41834_ = register("f_41834_", new Item(new Item.Properties()));

    // The item forms of the vanilla blocks that the sect construction plans build (a plan's quote asks each its item).
    static {
        for (net.minecraft.world.level.block.Block block : new net.minecraft.world.level.block.Block[] {
                net.minecraft.world.level.block.Blocks.f_50197_, net.minecraft.world.level.block.Blocks.f_50198_,
                net.minecraft.world.level.block.Blocks.f_50087_, net.minecraft.world.level.block.Blocks.f_152566_,
                net.minecraft.world.level.block.Blocks.f_50684_, net.minecraft.world.level.block.Blocks.f_152504_,
                net.minecraft.world.level.block.Blocks.f_152570_}) {
            // Block items are made only for the listed blocks, and only when a block reports no
            // item, under that block's own registry path. Minecraft declares a BlockItem field in
            // Items for every block that has an item form.
            if (block.m_5456_() == null) register(net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block).m_135815_(),
                    new BlockItem(block, new Item.Properties()));
        }
    }
}
