/*
 * Registers the mod's status effects with Forge through a single deferred register, so each effect
 * object is built only when the registry event fires on the mod bus, not when this class loads.
 * The public static fields are handles that other code resolves with get() once registration has
 * run. Startup code must call register with the mod event bus before the registry events fire;
 * without that call none of these effects exist. Entries are either dedicated subclasses, shared
 * classes configured by a constructor argument, or inert markers.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.effect.BindingControlEffect;
import com.teldavo.cultivation.cultivation.effect.BleedingEffect;
import com.teldavo.cultivation.cultivation.effect.DemonHatredEffect;
import com.teldavo.cultivation.cultivation.effect.BloodBerserkEffect;
import com.teldavo.cultivation.cultivation.effect.BloodIgnitionEffect;
import com.teldavo.cultivation.cultivation.effect.BloodMistSlowEffect;
import com.teldavo.cultivation.cultivation.effect.ClearMindEffect;
import com.teldavo.cultivation.cultivation.effect.DaoHeartWoundEffect;
import com.teldavo.cultivation.cultivation.effect.DivineStrideEffect;
import com.teldavo.cultivation.cultivation.effect.FivePeaksSuppressionEffect;
import com.teldavo.cultivation.cultivation.effect.GravitySuppressionEffect;
import com.teldavo.cultivation.cultivation.effect.HungryGhostEffect;
import com.teldavo.cultivation.cultivation.effect.JadeArmorBodyEffect;
import com.teldavo.cultivation.cultivation.effect.KillingIntentEffect;
import com.teldavo.cultivation.cultivation.effect.MeridianFrozenEffect;
import com.teldavo.cultivation.cultivation.effect.MossRootBindEffect;
import com.teldavo.cultivation.cultivation.effect.PalmThunderStunEffect;
import com.teldavo.cultivation.cultivation.effect.PermafrostChillEffect;
import com.teldavo.cultivation.cultivation.effect.ShadowStepEffect;
import com.teldavo.cultivation.cultivation.effect.TimeStasisEffect;
import com.teldavo.cultivation.cultivation.effect.TimeStasisFlowEffect;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's status effects. Effects whose work is done by event handlers (they only mark the
 * entity) are plain {@link Marker} effects; binding effects share {@link BindingControlEffect}.
 */
public final class ModEffects {
    /**
     * Each entry's id is this mod's namespace plus the name string given below. For example,
     * "blood_berserk" becomes the id modid:blood_berserk. Names must be unique within this
     * register. Changing a name changes the id that commands, data files and lookups by id must
     * use.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, TeldavoCultivationMod.MODID);

    /**
     * Method references act as suppliers, so each effect class needs a no-argument constructor.
     * The constructor runs at registry time, not when this field is initialised.
     */
    public static final RegistryObject<MobEffect> BLOOD_BERSERK = MOB_EFFECTS.register("blood_berserk", BloodBerserkEffect::new);
    public static final RegistryObject<MobEffect> BLOOD_IGNITION = MOB_EFFECTS.register("blood_ignition", BloodIgnitionEffect::new);
    public static final RegistryObject<MobEffect> BLOOD_MIST_SLOW = MOB_EFFECTS.register("blood_mist_slow", BloodMistSlowEffect::new);
    public static final RegistryObject<MobEffect> CLEAR_MIND = MOB_EFFECTS.register("clear_mind", ClearMindEffect::new);
    public static final RegistryObject<MobEffect> DAO_HEART_WOUND = MOB_EFFECTS.register("dao_heart_wound", DaoHeartWoundEffect::new);
    public static final RegistryObject<MobEffect> DIVINE_STRIDE = MOB_EFFECTS.register("divine_stride", DivineStrideEffect::new);
    public static final RegistryObject<MobEffect> FIVE_PEAKS_SUPPRESSION = MOB_EFFECTS.register("five_peaks_suppression", FivePeaksSuppressionEffect::new);
    public static final RegistryObject<MobEffect> GRAVITY_SUPPRESSION = MOB_EFFECTS.register("gravity_suppression", GravitySuppressionEffect::new);
    public static final RegistryObject<MobEffect> HUNGRY_GHOST = MOB_EFFECTS.register("hungry_ghost", HungryGhostEffect::new);
    public static final RegistryObject<MobEffect> JADE_ARMOR_BODY = MOB_EFFECTS.register("jade_armor_body", JadeArmorBodyEffect::new);
    public static final RegistryObject<MobEffect> KILLING_INTENT = MOB_EFFECTS.register("killing_intent", KillingIntentEffect::new);
    public static final RegistryObject<MobEffect> MERIDIAN_FROZEN = MOB_EFFECTS.register("meridian_frozen", MeridianFrozenEffect::new);
    public static final RegistryObject<MobEffect> MOSS_ROOT_BIND = MOB_EFFECTS.register("moss_root_bind", MossRootBindEffect::new);
    public static final RegistryObject<MobEffect> PALM_THUNDER_STUN = MOB_EFFECTS.register("palm_thunder_stun", PalmThunderStunEffect::new);
    public static final RegistryObject<MobEffect> PERMAFROST_CHILL = MOB_EFFECTS.register("permafrost_chill", PermafrostChillEffect::new);
    public static final RegistryObject<MobEffect> SHADOW_STEP = MOB_EFFECTS.register("shadow_step", ShadowStepEffect::new);
    public static final RegistryObject<MobEffect> TIME_STASIS = MOB_EFFECTS.register("time_stasis", TimeStasisEffect::new);
    public static final RegistryObject<MobEffect> TIME_STASIS_FLOW = MOB_EFFECTS.register("time_stasis_flow", TimeStasisFlowEffect::new);

    /**
     * Bleeding has its own class like the entries above, unlike the shared-class groups that
     * follow.
     */
    public static final RegistryObject<MobEffect> BLEEDING = MOB_EFFECTS.register("bleeding", BleedingEffect::new);
    // Demon hatred: the harmful kind marks a player hunted by demon beasts; the tianhu (flesh) kind
    // is the neutral mark whose inventory row DemonHatredClient draws.
    public static final RegistryObject<MobEffect> DEMON_HATRED = MOB_EFFECTS.register("demon_hatred", () -> new DemonHatredEffect(false));
    /**
     * The same class backs both entries, and the boolean picks the kind: false above for the
     * harmful hunted mark, true here for the tianhu kind. They are separate registry entries, so
     * checking an entity for one never matches the other.
     */
    public static final RegistryObject<MobEffect> TIANHU_HATRED = MOB_EFFECTS.register("tianhu_hatred", () -> new DemonHatredEffect(true));
    /**
     * A nested class of WeaselGratitude, registered like the dedicated effect classes above.
     */
    public static final RegistryObject<MobEffect> WEASEL_GRATITUDE = MOB_EFFECTS.register("weasel_gratitude", WeaselGratitude.Effect::new);

    // Binding effects (released through BindingControlStatus): harmful, no behaviour of their own.
    public static final RegistryObject<MobEffect> INK_SEAL = MOB_EFFECTS.register("ink_seal", () -> new BindingControlEffect(0x1A1A2E));
    /**
     * The four binding entries differ only in the colour passed in, packed as 0xRRGGBB. For
     * example, 0x6B4A2B splits into red 107, green 74, blue 43. Each is still a distinct effect,
     * so code must check for the specific one it applied.
     */
    public static final RegistryObject<MobEffect> ROOTED = MOB_EFFECTS.register("rooted", () -> new BindingControlEffect(0x6B4A2B));
    public static final RegistryObject<MobEffect> VERDANT_BIND = MOB_EFFECTS.register("verdant_bind", () -> new BindingControlEffect(0x3FA34D));
    public static final RegistryObject<MobEffect> WATER_PRISON = MOB_EFFECTS.register("water_prison", () -> new BindingControlEffect(0x3A7BD5));

    // Marker effects: the handlers that check for them do their work.
    public static final RegistryObject<MobEffect> BLOOD_BURN = MOB_EFFECTS.register("blood_burn", () -> new Marker(MobEffectCategory.HARMFUL, 0x8B0000));
    /**
     * Each marker sets its own category and colour here because Marker itself adds nothing to
     * MobEffect.
     */
    public static final RegistryObject<MobEffect> FROZEN = MOB_EFFECTS.register("frozen", () -> new Marker(MobEffectCategory.HARMFUL, 0xA5F2F3));
    public static final RegistryObject<MobEffect> JIANGSHI_DRAIN = MOB_EFFECTS.register("jiangshi_drain", () -> new Marker(MobEffectCategory.HARMFUL, 0x4B5D3A));
    public static final RegistryObject<MobEffect> REFINEMENT_BURNING = MOB_EFFECTS.register("refinement_burning", () -> new Marker(MobEffectCategory.HARMFUL, 0xFF6A00));
    public static final RegistryObject<MobEffect> SENLUO_HEARTBANE = MOB_EFFECTS.register("senluo_heartbane", () -> new Marker(MobEffectCategory.HARMFUL, 0x5A2D82));
    public static final RegistryObject<MobEffect> SHATTER_ARMOR = MOB_EFFECTS.register("shatter_armor", () -> new Marker(MobEffectCategory.HARMFUL, 0x9E9E9E));
    /**
     * These four markers differ from the harmful markers above only by the BENEFICIAL category and
     * their colours; their behaviour lives in whatever handlers check for them.
     */
    public static final RegistryObject<MobEffect> YULING_AEGIS = MOB_EFFECTS.register("yuling_aegis", () -> new Marker(MobEffectCategory.BENEFICIAL, 0x7FD4FF));
    public static final RegistryObject<MobEffect> YULING_COMMUNION = MOB_EFFECTS.register("yuling_communion", () -> new Marker(MobEffectCategory.BENEFICIAL, 0x9CE6B0));
    public static final RegistryObject<MobEffect> YULING_MERGE = MOB_EFFECTS.register("yuling_merge", () -> new Marker(MobEffectCategory.BENEFICIAL, 0xB39DDB));
    public static final RegistryObject<MobEffect> YULING_REST = MOB_EFFECTS.register("yuling_rest", () -> new Marker(MobEffectCategory.BENEFICIAL, 0xFFF59D));
    /**
     * Referenced by fully qualified name rather than an import, but registered through the same
     * supplier path as the other dedicated classes.
     */
    public static final RegistryObject<MobEffect> INVERSE_FIVE_ELEMENTS = MOB_EFFECTS.register("inverse_five_elements", com.teldavo.cultivation.cultivation.effect.InverseFiveElementsEffect::new);

    /**
     * Private so the class serves only as a holder of static registry handles.
     */
    private ModEffects() {
    }

    /**
     * Must be called exactly once, during mod construction, with the mod event bus rather than the
     * game event bus. The register hooks its registry listener onto that bus.
     */
    public static void register(IEventBus modBus) {
        // Attaches the deferred register to the bus so that its suppliers run when the effect
        // registry event fires.
        MOB_EFFECTS.register(modBus);
    }

    /** An effect that does nothing itself; the mod's handlers look for it on the entity. */
    static final class Marker extends MobEffect {
        /**
         * Package-private and used only through the suppliers above, so each marker instance
         * exists solely as a registry entry.
         */
        Marker(MobEffectCategory category, int color) {
            super(category, color);
        }
    }
}
