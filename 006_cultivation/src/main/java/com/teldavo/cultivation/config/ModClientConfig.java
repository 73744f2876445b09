package com.teldavo.cultivation.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModClientConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.EnumValue<HudPosition> HUD_POSITION;
    public static final ForgeConfigSpec.IntValue KEY_LAYOUT_SCHEMA;
    /** Speed feel for Blood Shadow Dash: FOV stretch + edge-only radial motion blur. */
    public static final ForgeConfigSpec.BooleanValue BLOOD_SHADOW_DASH_SPEED_FX;
    /** Roofed lit campfires inside a city, far from the camera, emit smoke less often. */
    public static final ForgeConfigSpec.BooleanValue CITY_SMOKE_LOD;

    private ModClientConfig() {}

    public enum HudPosition {
        TOP_LEFT,
        TOP_RIGHT;

        public HudPosition next() {
            return this == TOP_LEFT ? TOP_RIGHT : TOP_LEFT;
        }

        public boolean isRightAligned() {
            return this == TOP_RIGHT;
        }
    }

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("hud");
        HUD_POSITION = builder
                .comment(
                        "Where the compact cultivation HUD is anchored on the client screen.",
                        "TOP_LEFT keeps the original layout. TOP_RIGHT moves the same HUD to the upper-right corner.")
                .translation("config.teldavo_cultivation.hud_position")
                .defineEnum("hudPosition", HudPosition.TOP_LEFT);
        builder.pop();

        builder.push("controls");
        KEY_LAYOUT_SCHEMA = builder
                .comment("Internal one-time key-layout migration marker. Do not edit manually.")
                .defineInRange("keyLayoutSchema", 0, 0, 1);
        builder.pop();

        builder.push("effects");
        BLOOD_SHADOW_DASH_SPEED_FX = builder
                .comment(
                        "Blood Shadow Dash speed feel: subtle FOV stretch plus an edge-only radial motion blur while dashing.",
                        "Also scales with the vanilla accessibility option 'Distortion Effects'. Set false to disable entirely.")
                .translation("config.teldavo_cultivation.blood_shadow_dash_speed_fx")
                .define("bloodShadowDashSpeedFx", true);
        builder.pop();

        builder.push("performance");
        CITY_SMOKE_LOD = builder.comment(
                        "Roofed lit campfires inside a city, farther than 48 blocks from the camera, emit smoke on one tick in eight.",
                        "Open-sky, nearby and non-city campfires keep vanilla smoke. Set false for vanilla smoke everywhere.")
                .define("citySmokeLod", true);
        builder.pop();
        SPEC = builder.build();
    }

    public static HudPosition hudPosition() {
        return HUD_POSITION.get();
    }

    public static void setHudPosition(HudPosition position) {
        HUD_POSITION.set(position);
        HUD_POSITION.save();
    }

    public static boolean bloodShadowDashSpeedFx() {
        return BLOOD_SHADOW_DASH_SPEED_FX.get();
    }

    public static boolean citySmokeLod() {
        return CITY_SMOKE_LOD.get();
    }

    /** Current persisted client key-layout schema. */
    public static int keyLayoutSchema() {
        return KEY_LAYOUT_SCHEMA.get();
    }

    public static void setKeyLayoutSchema(int schema) {
        KEY_LAYOUT_SCHEMA.set(Math.max(0, Math.min(1, schema)));
        KEY_LAYOUT_SCHEMA.save();
    }
}
