// Stand-in for Minecraft's ParticleTypes: the vanilla particle types (SRG field names as the mod uses them).
package net.minecraft.core.particles;

public class ParticleTypes {
    /** SMOKE */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
    /** CLOUD */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);

    /** BLOCK: block-break fragments of a block state. */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false) {
    };

    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);

    /** a glowing spark particle (MossSeedClientEffects' sprout sparkle) */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    /** an electric spark particle (lightning arcs) */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false);

    /** an ambient particle (InnerWorldAmbientHandler's drifting motes) */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);

    /** a plain particle the mod shows at lightning-struck wood and around binding vines */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);

    // Added for the big cycle's callers (ids are the field names where the thing can't be told from use).
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123746_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123749_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123750_ = new SimpleParticleType(false);
    /** the item particle: bits of an item stack (used with ItemParticleOption) */
    public static final ParticleType<ItemParticleOption> f_123752_ = new ParticleType<>(false) {
    };
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123765_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123766_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123772_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123783_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123784_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123795_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123797_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123798_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123799_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123804_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123808_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false);
    /** A block-state particle (callers make it with a block state, as BLOCK). */
    public static final ParticleType<BlockParticleOption> f_123814_ = new ParticleType<>(false) {
    };
    public static final SimpleParticleType f_123815_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175833_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175834_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_235898_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_235902_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_276452_ = new SimpleParticleType(false);

    /** a simple particle type the mod names by field (used for a glacial wall's frost puffs) */
    public static final SimpleParticleType f_123803_ = new SimpleParticleType(false);

    /** SOUL (readable name) */
    public static final SimpleParticleType SOUL = new SimpleParticleType(false);

    /** HEART (readable name) */
    public static final SimpleParticleType HEART = new SimpleParticleType(false);

    /** PORTAL (readable name) */
    public static final SimpleParticleType PORTAL = new SimpleParticleType(false);

    // As the game's particle registry holds them: the vanilla types whose id is known here under minecraft:<id> (the
    // readable fields' names, and f_123749_, the composter's, which a caller names).
    static {
        for (java.lang.reflect.Field field : ParticleTypes.class.getFields()) {
            try {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof ParticleType<?> type
                        && (type == f_123749_ || !field.getName().startsWith("f_"))) {
                    String id = type == f_123749_ ? "composter" : field.getName().toLowerCase(java.util.Locale.ROOT);
                    net.minecraftforge.registries.ForgeRegistry.of(net.minecraft.core.registries.Registries.f_256890_)
                            .register(new net.minecraft.resources.ResourceLocation("minecraft", id), type);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
