package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.world.item.Item;

/**
 * A Foundation Building preparation material (Zhuji Dan, blood spirit pill, Dao foundation
 * fruit). Taken at Qi Refining it counts toward the foundation route (the matching eaten
 * counter) and gives some cultivation; the Zhuji Dan also raises the breakthrough chance.
 */
public class FoundationMaterialItem extends Item {
    public enum Kind {
        ZHUJI_DAN, BLOOD_PILL, DAO_FRUIT
    }

    private final Kind kind;

    public FoundationMaterialItem(Item.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind == null ? Kind.ZHUJI_DAN : kind;
    }

    public Kind kind() {
        return kind;
    }

    /** Cultivation (Qi) a dose of this kind gives. */
    public static long cultivationGain(Kind kind) {
        if (kind == null) return 0L;
        return switch (kind) {
            case ZHUJI_DAN -> 500L;
            case BLOOD_PILL -> 300L;
            case DAO_FRUIT -> 800L;
        };
    }

    /** The material works only while preparing for Foundation Building (at Qi Refining). */
    public boolean canApply(CultivationData data) {
        return data != null && data.getRealm() == Realm.QI_REFINING;
    }

    /** Whether a dose also raises the next breakthrough's chance. */
    public boolean grantsChance(CultivationData data) {
        return kind == Kind.ZHUJI_DAN && canApply(data);
    }

    /**
     * Counts one dose toward the foundation route. Returns the new count of this kind, or -1
     * (nothing changed) when the material cannot apply.
     */
    public int applyPreparation(CultivationData data) {
        if (!canApply(data)) return -1;
        switch (kind) {
            case ZHUJI_DAN -> data.addZhujiDanEaten(1);
            case BLOOD_PILL -> data.addBloodPillEaten(1);
            case DAO_FRUIT -> data.addDaoFruitEaten(1);
        }
        long count = switch (kind) {
            case ZHUJI_DAN -> data.getZhujiDanEaten();
            case BLOOD_PILL -> data.getBloodPillEaten();
            case DAO_FRUIT -> data.getDaoFruitEaten();
        };
        return (int) Math.min(Integer.MAX_VALUE, count);
    }
}
