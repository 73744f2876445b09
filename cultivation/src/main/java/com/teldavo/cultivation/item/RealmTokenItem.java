package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The realm token: a key item whose grade is shown at a fixed tier. Used, it puts its holder at the
 * early stage of its realm (a loose-immortal token with its tribulations): every attribute goes back
 * to that stage's baseline and the points pills granted are free again. The token is kept (chosen).
 */
public class RealmTokenItem extends Item {
    /** The tier its grade is displayed with. */
    public static final ItemTier DISPLAY_TIER = ItemTier.LOW;

    private final Realm realm;
    private final int tribulations;

    public RealmTokenItem(Item.Properties properties, Realm realm, int tribulations) {
        super(properties);
        this.realm = realm;
        this.tribulations = tribulations;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CultivationData data = player instanceof ServerPlayer ? CultivationCapability.get(player).orElse(null) : null;
        if (data == null) return InteractionResultHolder.m_19098_(stack);
        data.setRealm(realm);
        if (realm == Realm.LOOSE_IMMORTAL) data.setLooseImmortalTribulations(tribulations);
        data.setSubStage(SubStage.EARLY);
        int baseline = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, SubStage.EARLY);
        data.setAttrConstitution(baseline);
        data.setAttrPhysique(baseline);
        data.setAttrAgility(baseline);
        data.setAttrSpellPower(baseline);
        data.setAttrQiSea(baseline);
        data.setUnallocatedZhenyuan(data.getPillGrantedZhenyuan());
        CapabilityEvents.syncToClient(player);
        return InteractionResultHolder.m_19090_(stack);
    }
}
