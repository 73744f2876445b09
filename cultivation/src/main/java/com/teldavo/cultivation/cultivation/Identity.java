package com.teldavo.cultivation.cultivation;

import java.util.List;
import com.teldavo.cultivation.cultivation.race.Race;
import java.util.Locale;

/**
 * Starting origins ("identities") a character is drawn with. The id is the lower-case name and is
 * what CultivationData stores; the translation key is "identity.teldavo_cultivation.&lt;id&gt;".
 */
public enum Identity {
    FARMER("", 0, 60, 80),
    LONE_CULTIVATOR("", 0, 60, 80),
    MERCHANT_SON("", 1, 60, 80),
    EXILED_PRINCESS("", 2, 60, 80),
    ACADEMY_STUDENT("academy", 0, 60, 80),
    QINGYUN_OUTER_DISCIPLE("qingyun", 0, 60, 80),
    TAIXUAN_SWORD_HEIR("", 0, 60, 80),
    HANTIAN_MARTIAL_HEIR("", 0, 60, 80);

    private final String id = name().toLowerCase(Locale.ROOT);
    private final String defaultSectId;
    /** 0 = no default, 1 = male, 2 = female (CultivationData's gender codes). */
    private final int defaultGender;
    private final int minLifespan;
    private final int maxLifespan;

    Identity(String defaultSectId, int defaultGender, int minLifespan, int maxLifespan) {
        this.defaultSectId = defaultSectId;
        this.defaultGender = defaultGender;
        this.minLifespan = minLifespan;
        this.maxLifespan = maxLifespan;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "identity.teldavo_cultivation." + id;
    }

    /** The sect this origin starts in, or "" for an origin without one. */
    public String defaultSectId() {
        return defaultSectId;
    }

    /** Origins without a sect are shown without one. */
    public boolean isSolo() {
        return defaultSectId.isEmpty();
    }

    /** Mortal lifespan range in years, {min, max}. */
    public int[] lifespanRange() {
        return new int[] {minLifespan, maxLifespan};
    }

    /**
     * Whether the origin starts the player in an ancestral homeland rather than the overworld
     * (QingqiuOriginArrival). None of the human origins does.
     */
    public boolean ancestralOrigin() {
        return false;
    }

    /** Writes this origin's default gender (1 male, 2 female); neutral origins leave it as is. */
    public void applyDefaultGender(CultivationData data) {
        if (data != null && defaultGender != 0) data.setGender(defaultGender);
    }

    // Origins a new character of this race may choose: every origin except the two heirs.
    public static List<Identity> selectableOrigins(Race race) {
        return java.util.Arrays.stream(values())
                .filter(identity -> identity != TAIXUAN_SWORD_HEIR && identity != HANTIAN_MARTIAL_HEIR)
                .toList();
    }

    /**
     * The items a new character of this origin starts with: the academy student brings four
     * cinnabar, each heir the book of the family technique (the origin rules take the book away
     * from an heir without the matching body); the other origins start empty-handed.
     */
    public List<net.minecraft.world.item.ItemStack> starterItems() {
        List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        switch (this) {
            case ACADEMY_STUDENT -> items.add(new net.minecraft.world.item.ItemStack(
                    com.teldavo.cultivation.registry.ModItems.CINNABAR.get(), 4));
            case TAIXUAN_SWORD_HEIR -> addBook(items, com.teldavo.cultivation.cultivation.technique.Technique.TAIXUAN_EXTINCTION);
            case HANTIAN_MARTIAL_HEIR -> addBook(items, com.teldavo.cultivation.cultivation.technique.Technique.HANTIAN_MARTIAL_CANON);
            default -> { }
        }
        return items;
    }

    private static void addBook(List<net.minecraft.world.item.ItemStack> items,
                                com.teldavo.cultivation.cultivation.technique.Technique technique) {
        net.minecraft.world.item.Item book = com.teldavo.cultivation.registry.ModItems.techniqueBookItem(technique);
        if (book != null) items.add(new net.minecraft.world.item.ItemStack(book));
    }

    /** Unknown or null ids fall back to FARMER. */
    public static Identity byId(String id) {
        for (Identity identity : values()) {
            if (identity.id.equals(id)) return identity;
        }
        return FARMER;
    }
}
