/*
 * Has the player use the low binding demon rope against a zombie eight blocks ahead. It checks
 * that a BindingRopeEntity appears and that the zombie loses health within 40 ticks. Cultivation
 * data, position, facing and the held item are saved first and put back in finally, and any ropes
 * still in the level are removed.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The binding demon rope, used by the player: the rope flies at the foe in front and strikes it. */
class BindingRopeEntityTest {
    @Test
    void theRopeFliesAtTheFoeAheadAndStrikesIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_(), pitch = host.player.m_146909_();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            // Identity, realm and full qi are set, and one tick passes, before the rope is used.
            data.setIdentityId("farmer");
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(data.getMaxQi());
            host.tick(1);
            // Yaw -90 faces +x, the axis on which the foe stands at x 34558.5, eight blocks
            // further on.
            host.player.m_7678_(34_550.5, 80, 300.5, -90F, 0F);
            // The foe's height is the player's y plus m_20192_() less one block, which keeps it in
            // line ahead of the player.
            foe.m_7678_(34_558.5, 80 + host.player.m_20192_() - 1.0, 300.5, 90F, 0F);
            foe.m_21557_(true);
            foe.m_20242_(true);
            host.level.m_7967_(foe);
            float health = foe.m_21223_();
            host.use("teldavo_cultivation:binding_demon_rope_low");
            boolean flying = false;
            // Any rope entity in the level counts, and the failure message carries the host
            // output.
            for (Entity entity : host.level.entities()) flying |= entity instanceof BindingRopeEntity;
            assertTrue(flying, TestHost.output());
            // Ticking stops early once the foe's health drops.
            for (int i = 0; i < 40 && foe.m_21223_() >= health; i++) host.tick(1);
            assertTrue(foe.m_21223_() < health, "the rope strikes the foe");
        } finally {
            // The entity list is copied before removal so the loop does not walk the collection it
            // changes.
            for (Entity entity : java.util.List.copyOf(host.level.entities())) if (entity instanceof BindingRopeEntity) entity.m_146870_();
            foe.m_146870_();
            host.player.m_36335_().m_41527_(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
