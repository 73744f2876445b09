// Stand-in for Minecraft's SoundEvents: the vanilla sound events the mod plays. Their vanilla ids can't be told from
// use, so each event's id is minecraft:<its field name>.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_11700_ = register("f_11700_");
    public static final SoundEvent f_12457_ = register("f_12457_");
    public static final SoundEvent f_11736_ = register("f_11736_");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_12089_ = register("f_12089_");
    public static final SoundEvent f_12090_ = register("f_12090_");
    public static final SoundEvent f_12275_ = register("f_12275_");
    public static final SoundEvent f_12278_ = register("f_12278_");
    public static final SoundEvent f_12313_ = register("f_12313_");
    public static final SoundEvent f_12326_ = register("f_12326_");
    public static final SoundEvent f_144181_ = register("f_144181_");
    public static final SoundEvent f_144243_ = register("f_144243_");
    public static final SoundEvent f_215740_ = register("f_215740_");
    public static final SoundEvent f_215750_ = register("f_215750_");
    public static final SoundEvent f_215762_ = register("f_215762_");
    /** A sound event held by reference. */
    public static final Holder.Reference<SoundEvent> f_12377_ = new Holder.Reference<>(
            ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256840_, new ResourceLocation("minecraft", "f_12377_")),
            SoundEvent.m_262856_(new ResourceLocation("minecraft", "f_12377_"), 16.0F));

    private SoundEvents() {
    }

    /**
     * Each event made here has a fixed range of 16 blocks and the id minecraft:<field name>, and
     * is put in no registry. Vanilla's register instead adds a variable-range event to the sound
     * event registry under the sound's own id, and a variable-range event is heard farther at
     * louder volume, where here every event keeps 16 at any volume.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.m_262856_(new ResourceLocation("minecraft", name), 16.0F);
    }

    // Added for the big cycle's callers (ids are the field names where the thing can't be told from use).
    public static final SoundEvent f_11665_ = register("f_11665_");
    public static final SoundEvent f_11668_ = register("f_11668_");
    public static final SoundEvent f_11669_ = register("f_11669_");
    public static final SoundEvent f_11671_ = register("f_11671_");
    public static final SoundEvent f_11672_ = register("f_11672_");
    public static final SoundEvent f_11677_ = register("f_11677_");
    public static final SoundEvent f_11679_ = register("f_11679_");
    public static final SoundEvent f_11680_ = register("f_11680_");
    public static final SoundEvent f_11687_ = register("f_11687_");
    public static final SoundEvent f_11699_ = register("f_11699_");
    public static final SoundEvent f_11702_ = register("f_11702_");
    public static final SoundEvent f_11703_ = register("f_11703_");
    public static final SoundEvent f_11705_ = register("f_11705_");
    public static final SoundEvent f_11713_ = register("f_11713_");
    public static final SoundEvent f_11726_ = register("f_11726_");
    public static final SoundEvent f_11738_ = register("f_11738_");
    public static final SoundEvent f_11739_ = register("f_11739_");
    public static final SoundEvent f_11745_ = register("f_11745_");
    public static final SoundEvent f_11747_ = register("f_11747_");
    public static final SoundEvent f_11756_ = register("f_11756_");
    public static final SoundEvent f_11765_ = register("f_11765_");
    public static final SoundEvent f_11767_ = register("f_11767_");
    public static final SoundEvent f_11772_ = register("f_11772_");
    public static final SoundEvent f_11773_ = register("f_11773_");
    public static final SoundEvent f_11778_ = register("f_11778_");
    public static final SoundEvent f_11794_ = register("f_11794_");
    public static final SoundEvent f_11800_ = register("f_11800_");
    public static final SoundEvent f_11802_ = register("f_11802_");
    public static final SoundEvent f_11804_ = register("f_11804_");
    public static final SoundEvent f_11822_ = register("f_11822_");
    public static final SoundEvent f_11847_ = register("f_11847_");
    public static final SoundEvent f_11852_ = register("f_11852_");
    public static final SoundEvent f_11868_ = register("f_11868_");
    public static final SoundEvent f_11871_ = register("f_11871_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11886_ = register("f_11886_");
    public static final SoundEvent f_11887_ = register("f_11887_");
    public static final SoundEvent f_11893_ = register("f_11893_");
    public static final SoundEvent f_11898_ = register("f_11898_");
    public static final SoundEvent f_11911_ = register("f_11911_");
    public static final SoundEvent f_11912_ = register("f_11912_");
    public static final SoundEvent f_11913_ = register("f_11913_");
    public static final SoundEvent f_11917_ = register("f_11917_");
    public static final SoundEvent f_11922_ = register("f_11922_");
    public static final SoundEvent f_11923_ = register("f_11923_");
    public static final SoundEvent f_11928_ = register("f_11928_");
    public static final SoundEvent f_11932_ = register("f_11932_");
    public static final SoundEvent f_11936_ = register("f_11936_");
    public static final SoundEvent f_11937_ = register("f_11937_");
    public static final SoundEvent f_11942_ = register("f_11942_");
    public static final SoundEvent f_11944_ = register("f_11944_");
    public static final SoundEvent f_11945_ = register("f_11945_");
    public static final SoundEvent f_11946_ = register("f_11946_");
    public static final SoundEvent f_11947_ = register("f_11947_");
    public static final SoundEvent f_11948_ = register("f_11948_");
    public static final SoundEvent f_11949_ = register("f_11949_");
    public static final SoundEvent f_11951_ = register("f_11951_");
    public static final SoundEvent f_11953_ = register("f_11953_");
    public static final SoundEvent f_11971_ = register("f_11971_");
    public static final SoundEvent f_11972_ = register("f_11972_");
    public static final SoundEvent f_11975_ = register("f_11975_");
    public static final SoundEvent f_11978_ = register("f_11978_");
    public static final SoundEvent f_11985_ = register("f_11985_");
    public static final SoundEvent f_11986_ = register("f_11986_");
    public static final SoundEvent f_11988_ = register("f_11988_");
    public static final SoundEvent f_11991_ = register("f_11991_");
    public static final SoundEvent f_11992_ = register("f_11992_");
    public static final SoundEvent f_12009_ = register("f_12009_");
    public static final SoundEvent f_12018_ = register("f_12018_");
    public static final SoundEvent f_12019_ = register("f_12019_");
    public static final SoundEvent f_12033_ = register("f_12033_");
    public static final SoundEvent f_12035_ = register("f_12035_");
    public static final SoundEvent f_12036_ = register("f_12036_");
    public static final SoundEvent f_12057_ = register("f_12057_");
    public static final SoundEvent f_12087_ = register("f_12087_");
    public static final SoundEvent f_12188_ = register("f_12188_");
    public static final SoundEvent f_12189_ = register("f_12189_");
    public static final SoundEvent f_12192_ = register("f_12192_");
    public static final SoundEvent f_12208_ = register("f_12208_");
    public static final SoundEvent f_12209_ = register("f_12209_");
    public static final SoundEvent f_12211_ = register("f_12211_");
    public static final SoundEvent f_12230_ = register("f_12230_");
    public static final SoundEvent f_12277_ = register("f_12277_");
    public static final SoundEvent f_12287_ = register("f_12287_");
    public static final SoundEvent f_12314_ = register("f_12314_");
    public static final SoundEvent f_12315_ = register("f_12315_");
    public static final SoundEvent f_12316_ = register("f_12316_");
    public static final SoundEvent f_12317_ = register("f_12317_");
    public static final SoundEvent f_12323_ = register("f_12323_");
    public static final SoundEvent f_12331_ = register("f_12331_");
    public static final SoundEvent f_12333_ = register("f_12333_");
    public static final SoundEvent f_12346_ = register("f_12346_");
    public static final SoundEvent f_12347_ = register("f_12347_");
    /** A sound event held by reference (its callers take the value from the holder). */
    public static final Holder.Reference<SoundEvent> f_12355_ = new Holder.Reference<>(
            ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256840_, new ResourceLocation("minecraft", "f_12355_")),
            register("f_12355_"));
    public static final SoundEvent f_12356_ = register("f_12356_");
    public static final SoundEvent f_12357_ = register("f_12357_");
    public static final SoundEvent f_12359_ = register("f_12359_");
    public static final SoundEvent f_12360_ = register("f_12360_");
    public static final SoundEvent f_12361_ = register("f_12361_");
    public static final SoundEvent f_12363_ = register("f_12363_");
    public static final SoundEvent f_12374_ = register("f_12374_");
    public static final SoundEvent f_12376_ = register("f_12376_");
    public static final SoundEvent f_12388_ = register("f_12388_");
    public static final SoundEvent f_12391_ = register("f_12391_");
    public static final SoundEvent f_12404_ = register("f_12404_");
    public static final SoundEvent f_12442_ = register("f_12442_");
    public static final SoundEvent f_12456_ = register("f_12456_");
    public static final SoundEvent f_12473_ = register("f_12473_");
    public static final SoundEvent f_12487_ = register("f_12487_");
    public static final SoundEvent f_12489_ = register("f_12489_");
    public static final SoundEvent f_12493_ = register("f_12493_");
    public static final SoundEvent f_12507_ = register("f_12507_");
    public static final SoundEvent f_12508_ = register("f_12508_");
    public static final SoundEvent f_12509_ = register("f_12509_");
    public static final SoundEvent f_12513_ = register("f_12513_");
    public static final SoundEvent f_12516_ = register("f_12516_");
    public static final SoundEvent f_12517_ = register("f_12517_");
    public static final SoundEvent f_12518_ = register("f_12518_");
    public static final SoundEvent f_12520_ = register("f_12520_");
    public static final SoundEvent f_12521_ = register("f_12521_");
    public static final SoundEvent f_12530_ = register("f_12530_");
    public static final SoundEvent f_12531_ = register("f_12531_");
    public static final SoundEvent f_12536_ = register("f_12536_");
    public static final SoundEvent f_12537_ = register("f_12537_");
    public static final SoundEvent f_12540_ = register("f_12540_");
    public static final SoundEvent f_12554_ = register("f_12554_");
    public static final SoundEvent f_12555_ = register("f_12555_");
    public static final SoundEvent f_12557_ = register("f_12557_");
    public static final SoundEvent f_12558_ = register("f_12558_");
    public static final SoundEvent f_12563_ = register("f_12563_");
    public static final SoundEvent f_12617_ = register("f_12617_");
    public static final SoundEvent f_12618_ = register("f_12618_");
    public static final SoundEvent f_12619_ = register("f_12619_");
    public static final SoundEvent f_12620_ = register("f_12620_");
    public static final SoundEvent f_12621_ = register("f_12621_");
    public static final SoundEvent f_12624_ = register("f_12624_");
    public static final SoundEvent f_12630_ = register("f_12630_");
    public static final SoundEvent f_12634_ = register("f_12634_");
    public static final SoundEvent f_12635_ = register("f_12635_");
    public static final SoundEvent f_144050_ = register("f_144050_");
    public static final SoundEvent f_144052_ = register("f_144052_");
    public static final SoundEvent f_144053_ = register("f_144053_");
    public static final SoundEvent f_144071_ = register("f_144071_");
    public static final SoundEvent f_144073_ = register("f_144073_");
    public static final SoundEvent f_144103_ = register("f_144103_");
    public static final SoundEvent f_144111_ = register("f_144111_");
    public static final SoundEvent f_144190_ = register("f_144190_");
    public static final SoundEvent f_144200_ = register("f_144200_");
    public static final SoundEvent f_144203_ = register("f_144203_");
    public static final SoundEvent f_144205_ = register("f_144205_");
    public static final SoundEvent f_144238_ = register("f_144238_");
    public static final SoundEvent f_144240_ = register("f_144240_");
    public static final SoundEvent f_144241_ = register("f_144241_");
    public static final SoundEvent f_144242_ = register("f_144242_");
    public static final SoundEvent f_144245_ = register("f_144245_");
    public static final SoundEvent f_215771_ = register("f_215771_");
    public static final SoundEvent f_276532_ = register("f_276532_");
    public static final SoundEvent f_12381_ = register("f_12381_");
    public static final SoundEvent f_11708_ = register("f_11708_");
    /** BOTTLE_FILL (readable name): a bottle being filled. */
    public static final SoundEvent BOTTLE_FILL = register("bottle_fill");
    public static final SoundEvent f_144130_ = register("f_144130_");
    public static final SoundEvent f_12514_ = register("f_12514_");
    /** a UI click/confirm sound the mod's screens play on a button press */
    public static final SoundEvent f_12490_ = register("f_12490_");
    /** a watery splash sound (played when water ward triggers) */
    public static final SoundEvent f_11775_ = register("f_11775_");
    /** ENDERMAN_TELEPORT (readable name) */
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    /** ENDER_DRAGON_GROWL (readable name) */
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
}
