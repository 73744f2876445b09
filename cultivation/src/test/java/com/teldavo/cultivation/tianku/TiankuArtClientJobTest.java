package com.teldavo.cultivation.tianku;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.TestHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ArmorItem;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** Tianku and a Yinluo disciple are drawn from the body and member rigs, the soul banner item from the body rig, and each registered outfit piece worn and as an icon. */
class TiankuArtClientJobTest {
    @Test
    void tiankuTheDiscipleTheBannerAndTheArmourAreDrawn() {
        assertNotNull(TestHost.get());
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        for (TiankuEntity body : new TiankuEntity[] {TiankuContent.BOSS.get().m_20615_(mc.f_91073_),
                TiankuContent.DISCIPLE.get().m_20615_(mc.f_91073_)}) {
            // The renderer as its registration builds it.
            new TiankuClient.Body(new EntityRendererProvider.Context(new EntityModelSet()))
                    .m_7392_(body, 0F, 0F, new PoseStack(), buffers, 15728880);
        }
        new BannerItemRenderer().m_108829_(new ItemStack(TiankuContent.BANNER.get()), ItemDisplayContext.GUI,
                new PoseStack(), buffers, 15728880, 0);
        PlayerModel<?> original = new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64).m_171564_(), false);
        // The registered outfit pieces (leader: Tianku, else Yinluo), each worn by the player and drawn through the
        // client extension its item installs, as Forge's armour layer and item renderer take it.
        for (boolean leader : new boolean[] {true, false}) for (RegistryObject<Item> piece : TiankuContent.outfit(leader)) {
            EquipmentSlot slot = ((ArmorItem) piece.get()).m_40402_();
            mc.f_91074_.m_8061_(slot, new ItemStack(piece.get()));
            ItemStack worn = mc.f_91074_.m_6844_(slot);
            IClientItemExtensions[] outfit = new IClientItemExtensions[1];
            worn.m_41720_().initializeClient(extension -> outfit[0] = extension);
            assertInstanceOf(TiankuArmorExtension.class, outfit[0], piece.getId().toString());
            outfit[0].getGenericArmorModel(mc.f_91074_, worn, slot, original)
                    .m_7695_(new PoseStack(), buffers.m_6299_(RenderType.m_110458_(TiankuClient.BODY)), 15728880, 0, 1F, 1F, 1F, 1F);
            outfit[0].getCustomRenderer().m_108829_(worn, ItemDisplayContext.GUI, new PoseStack(), buffers, 15728880, 0);
            mc.f_91074_.m_8061_(slot, ItemStack.f_41583_);
        }
        buffers.m_109911_();
    }
}
