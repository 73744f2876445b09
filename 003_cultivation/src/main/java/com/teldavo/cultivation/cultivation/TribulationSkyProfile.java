/*
 * Describes a tribulation sky as a palette code plus a size scale, picked from a cultivation realm
 * and breakthrough flags. From those two values it derives the sky centre above a position, a
 * lightning start point above that centre, and two RGB colours.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.world.phys.Vec3;

public record TribulationSkyProfile(int palette, float scale) {
    public static final int GOLD = 0;
    public static final int STORM = 1;
    public static final int DEMON = 2;

    public TribulationSkyProfile {
        // Out-of-range palette codes are pinned to GOLD or DEMON.
        palette = Math.max(GOLD, Math.min(DEMON, palette));
        // NaN or infinite scales become 1, and other scales are clamped to 0.25..1, so 3 becomes
        // 1.
        scale = Float.isFinite(scale) ? Math.max(0.25F, Math.min(1F, scale)) : 1F;
    }

    /**
     * 按当前境界生成雷劫天穹：散修、散仙或渡劫及以上的大境界突破用满规模金色；
     * 其余按境界缩放，化形用心魔配色，否则用雷暴配色。
     */
    public static TribulationSkyProfile of(Realm realm, boolean metamorphosis, boolean loose) {
        return of(realm, metamorphosis, loose, true);
    }

    public static TribulationSkyProfile of(Realm realm, boolean metamorphosis, boolean loose, boolean majorAscension) {
        // This full-size gold case is checked first, so it overrides metamorphosis.
        if (loose || realm == Realm.LOOSE_IMMORTAL
                || (majorAscension && realm.majorRank() >= Realm.TRIBULATION_TRANSCENDENCE.majorRank())) {
            return new TribulationSkyProfile(GOLD, 1F);
        }
        float scale = switch (realm) {
            case MORTAL, QI_REFINING -> 0.30F;
            case FOUNDATION_BUILDING -> 0.38F;
            case GOLDEN_CORE -> 0.46F;
            case NASCENT_SOUL -> 0.55F;
            case SOUL_FORMATION -> 0.65F;
            case VOID_REFINING -> 0.75F;
            case BODY_INTEGRATION -> 0.85F;
            case MAHAYANA -> 0.93F;
            // Any realm not listed above gets full scale.
            default -> 1F;
        };
        return new TribulationSkyProfile(metamorphosis ? DEMON : STORM, scale);
    }

    public Vec3 center(Vec3 feet) {
        // Scale 0.30 puts the centre 52.8 above the feet, and scale 1 puts it 78 above.
        return feet.m_82520_(0D, 42F + 36F * scale, 0D);
    }

    public Vec3 lightningOrigin(Vec3 feet) {
        // At scale 1 this is 96 above the feet.
        return center(feet).m_82520_(0D, 18F * scale, 0D);
    }

    public int coreRgb() {
        // Any palette other than DEMON or GOLD gets the storm colour.
        return palette == DEMON ? 0xFFF0D8 : palette == GOLD ? 0xFFF8DE : 0xEAF1FF;
    }

    public int glowRgb() {
        return palette == DEMON ? 0xD71936 : palette == GOLD ? 0xE7BD6A : 0x9DABDD;
    }
}
