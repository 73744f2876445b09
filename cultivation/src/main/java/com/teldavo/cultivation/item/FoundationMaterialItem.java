package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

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

    /** Whether a dose also raises the next breakthrough's chance: the Zhuji Dan up to layer 13. */
    public boolean grantsChance(CultivationData data) {
        return kind == Kind.ZHUJI_DAN && canApply(data) && data.getQiLayer() <= 13;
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

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    /** Eaten by a player: the route credit, and a breakthrough pill where the dose grants chance. */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        boolean chance = grantsChance(data);
        if (applyPreparation(data) < 0) return stack;
        if (chance) data.progression().addPill();
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        CapabilityEvents.syncToClient(player);
        return stack;
    }
}
