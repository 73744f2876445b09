/*
 * A variant of EternalQiPillItem that lifts a mortal into qi refining and then raises the qi
 * layer, using the myriad_qi_pill text stem for its texts.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;

import net.minecraft.world.item.Item;

public final class MyriadQiPillItem extends EternalQiPillItem {
    public MyriadQiPillItem(Properties properties) { super(properties); }
    @Override protected String textStem() { return "myriad_qi_pill"; }
    /* 92233720368547758L 为炼气层数上限。 */
    @Override public boolean canApplyDose(CultivationData data) {
        // The dose is allowed only for mortals, or for qi refiners below the layer cap. Soul
        // state, tribulation and a pending breakthrough animation block it.
        return data != null
                && (data.getRealm() == Realm.MORTAL
                || (data.getRealm() == Realm.QI_REFINING && data.getQiLayer() < 92233720368547758L))
                && !data.isSoulState() && !data.isInTribulation() && !BreakthroughAnimationHandler.pending(data);
    }
    @Override public boolean applyDose(CultivationData data) {
        if (!canApplyDose(data)) { return false; }
        if (data.getRealm() == Realm.MORTAL) { data.advanceOnSuccess(); }
        long before = data.getQiLayer();
        // Below layer 13 the target is 13; otherwise it is ten more, clamped at the cap. For
        // example, 5 gives 8 advances and 20 gives 10. Because before is below the cap, before +
        // 10 cannot overflow.
        long target = before < 13 ? 13 : Math.min(92233720368547758L, before + 10);
        for (long layer = before; layer < target; layer++) { data.advanceQiLayer(); }
        return true;
    }
}
