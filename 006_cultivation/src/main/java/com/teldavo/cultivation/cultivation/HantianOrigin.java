/*
 * Tracks the Hantian martial body, which only a human with the HANTIAN_MARTIAL_BODY physique has.
 * Its growth is kept as progression credit under fixed keys. Once a baseline is recorded, each new
 * highest step inside a realm stores that step and awards one growth point, and a point is only
 * given when advanced sees a position change. The growth points, plus a flat 8 for the body
 * itself, go to constitution, physique and agility, and the body also adds defense and damage
 * outside soul state. Heirs get the canon taught and keep its starter book only while they have
 * the body.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Shared rules for the growing Hantian martial body. */
public final class HantianOrigin {
    /**
     * Credit keys: READY marks that the baseline was set, GROWTH counts growth points, and REACHED
     * plus a realm id holds the highest step reached in that realm.
     */
    private static final String READY = "hantian_body_ready226";
    private static final String GROWTH = "hantian_body_growth226";
    private static final String REACHED = "hantian_body_reached226_";

    private HantianOrigin() {}

    public static boolean body(CultivationData data) {
        return data != null && data.getRace() == Race.HUMAN
                && data.getPhysique() == Physique.HANTIAN_MARTIAL_BODY;
    }

    /** Teaches the Hantian canon if missing and equips it when nothing is equipped. */
    public static void ensure(CultivationData data) {
        if (data == null) {
            return;
        }
        // Growth is initialized before the identity check, so a body holder gets a baseline even
        // when the canon is already known.
        ensureGrowth(data);
        // A Hantian heir without the body is still taught the canon here.
        if (!body(data) && !data.getIdentityId().equals(Identity.HANTIAN_MARTIAL_HEIR.id())) {
            return;
        }
        String root = Technique.HANTIAN_MARTIAL_CANON.id();
        if (data.getLearnedTechniques().contains(root)) {
            return;
        }
        data.learnTechnique(root);
        // Equipping is skipped in soul state or when a technique is already equipped, so an
        // existing choice is never replaced.
        if (!data.isSoulState() && !data.hasEquippedTechnique()) {
            data.equipTechnique(root);
        }
    }

    public static List<ItemStack> starterItems(Identity identity, CultivationData data) {
        // The Taixuan list is copied, so removing the canon book for a body-less heir leaves the
        // source list unchanged.
        List<ItemStack> items = new ArrayList<>(TaixuanOrigin.starterItems(identity, data));
        if (identity == Identity.HANTIAN_MARTIAL_HEIR && !body(data)) {
            items.removeIf(stack -> stack.m_150930_(
                    ModItems.techniqueBookItem(Technique.HANTIAN_MARTIAL_CANON)));
        }
        return items;
    }

    public static int earned(ProgressionState progression) {
        return (int) Math.min(Integer.MAX_VALUE, progression.credit(GROWTH));
    }

    public static int attributeBonus(CultivationData data,
                                     CultivationData.ZhenyuanAttr attribute) {
        // Only constitution, physique and agility gain anything; soul state gets no bonus.
        if (data == null || data.isSoulState()
                || (attribute != CultivationData.ZhenyuanAttr.CONSTITUTION
                && attribute != CultivationData.ZhenyuanAttr.PHYSIQUE
                && attribute != CultivationData.ZhenyuanAttr.AGILITY)) {
            return 0;
        }
        // Adds in long before clamping, e.g. 3 growth points with the body give 11.
        return (int) Math.min(Integer.MAX_VALUE,
                (long) earned(data.progression()) + (body(data) ? 8 : 0));
    }

    public static int defense(CultivationData data) {
        return body(data) && !data.isSoulState() ? 4 : 0;
    }

    public static double damageMultiplier(CultivationData data) {
        return body(data) && !data.isSoulState() ? 1.20D : 1.0D;
    }

    /**
     * In qi refining the step is the qi layer, in loose immortal it is the tribulation count, and
     * elsewhere it is the substage ordinal plus one.
     */
    private static long step(Realm realm, SubStage substage, long layer, int trib) {
        return realm == Realm.QI_REFINING ? layer
                : realm == Realm.LOOSE_IMMORTAL ? trib : substage.ordinal() + 1;
    }

    public static String position(Realm realm, SubStage substage, long layer, int trib) {
        return realm.id() + ':' + step(realm, substage, layer, trib);
    }

    public static String position(CultivationData data) {
        return position(data.getRealm(), data.getSubStage(), data.getQiLayer(), data.getLooseImmortalTribulations());
    }

    /** Records the current position once, without awarding growth. */
    public static void initialize(ProgressionState progression, Realm realm,
                                  SubStage substage, long layer, int trib) {
        // Runs only once; recording without an award makes the current position the baseline
        // instead of counting it as growth.
        if (progression.credit(READY) > 0) {
            return;
        }
        progression.addCredit(READY, 1);
        record(progression, realm, substage, layer, trib, false);
    }

    public static void ensureGrowth(CultivationData data) {
        if (body(data)) {
            initialize(data.progression(), data.getRealm(), data.getSubStage(),
                    data.getQiLayer(), data.getLooseImmortalTribulations());
        }
    }

    /** Stores a higher step reached within the realm and, if awarded, one growth point. */
    public static void record(ProgressionState progression, Realm realm, SubStage substage,
                              long layer, int trib, boolean award) {
        // Steps are kept per realm and are at least 1, and the credit is raised by the difference
        // so it ends equal to the step. For example, going from stored 3 to step 5 adds 2 and
        // awards one point, not two.
        String key = REACHED + realm.id();
        long at = Math.max(1L, step(realm, substage, layer, trib));
        long old = progression.credit(key);
        if (at <= old) {
            return;
        }
        progression.addCredit(key, at - old);
        if (award && earned(progression) < Integer.MAX_VALUE) {
            progression.addCredit(GROWTH, 1);
        }
    }

    public static void advanced(CultivationData data, String before) {
        // Records only when the position string differs from the one captured before; a changed
        // position at or below the stored step awards nothing.
        if (body(data) && !data.isSoulState() && !position(data).equals(before)) {
            record(data.progression(), data.getRealm(), data.getSubStage(),
                    data.getQiLayer(), data.getLooseImmortalTribulations(), true);
        }
    }
}
