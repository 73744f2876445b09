package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.CompanionProfiles;
import com.teldavo.cultivation.client.MentorshipProfiles;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.CultivatorTradePaymentMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.BingyongArts;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.BeastPactActionPacket;
import com.teldavo.cultivation.network.ExecuteCultivatorTradeV2Packet;
import com.teldavo.cultivation.network.ExecuteSundryTradePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSectShopPacket;
import com.teldavo.cultivation.network.RequestCompanionDialogPacket;
import com.teldavo.cultivation.network.RequestSectScreenPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Dealing with a wandering cultivator: the sell slot over the player's inventory, the
 * cultivator's name and how well it regards the player. One buy button per offer row
 * (ExecuteCultivatorTradeV2Packet, paid in items), a sell button for the sell slot
 * (ExecuteSundryTradePacket), the gift picker (CultivatorGiftOverlay), the sect screen of the
 * cultivator's sect (RequestSectScreenPacket, where a non-member may join) and its shop
 * (OpenSectShopPacket), for a pact beast the change of form (BeastPactActionPacket), a talk with
 * the cultivator (RequestCompanionDialogPacket) and the player's own master and pupils
 * ({@link MentorshipProfiles#open}). Below the favour it draws the companion profile the server
 * syncs for the cultivator ({@link CompanionProfiles}) and the player's own mentorship, or for a
 * Bingyong soldier its arts ({@link BingyongArts}).
 */
public class WanderingCultivatorScreen extends AbstractContainerScreen<WanderingCultivatorMenu> {
    private static final String KEY = "screen.teldavo_cultivation.wandering_cultivator.";

    private final CultivatorGiftOverlay giftOverlay;
    /** Each trade click carries a larger nonce than the last. */
    private long tradeNonce;
    /** How many offer rows the buy buttons were laid out for. */
    private int shownOffers = -1;

    public WanderingCultivatorScreen(WanderingCultivatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.giftOverlay = new CultivatorGiftOverlay(menu);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        MerchantOffers offers = f_97732_.getOffers();
        shownOffers = offers.size();
        for (int i = 0; i < offers.size(); i++) {
            int row = i;
            m_142416_(Button.m_253074_(Component.m_237110_(KEY + "buy", offers.get(i).m_45368_().m_41786_()),
                    b -> buy(row)).m_252987_(f_97735_ + f_97726_ + 4, f_97736_ + i * 16, 120, 14).m_253136_());
        }
        int x = f_97735_ - 84;
        m_142416_(button("sell", x, 0, () -> ModNetwork.CHANNEL.sendToServer(new ExecuteSundryTradePacket())));
        m_142416_(button("gift", x, 1, giftOverlay::open));
        CultivatorLike cultivator = f_97732_.getCultivator();
        LivingEntity entity = cultivator == null ? null : cultivator.asEntity();
        if (entity instanceof WanderingCultivatorEntity) {
            m_142416_(button("sect", x, 2,
                    () -> ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(f_97732_.getEntityId()))));
            m_142416_(button("sect_shop", x, 3,
                    () -> ModNetwork.CHANNEL.sendToServer(new OpenSectShopPacket(f_97732_.getEntityId()))));
        } else if (entity != null) {
            m_142416_(button("beast_form", x, 2,
                    () -> ModNetwork.CHANNEL.sendToServer(new BeastPactActionPacket(f_97732_.f_38840_, entity.m_20148_()))));
        }
        if (entity != null) {
            m_142416_(button("talk", x, 4, () -> ModNetwork.TAOTIE_CHANNEL.sendToServer(
                    new RequestCompanionDialogPacket(f_97732_.getEntityId(), entity.m_20148_()))));
        }
        m_142416_(button("master", x, 5, () -> MentorshipProfiles.open(false)));
        m_142416_(button("pupils", x, 6, () -> MentorshipProfiles.open(true)));
    }

    private Button button(String name, int x, int row, Runnable action) {
        return Button.m_253074_(Component.m_237115_(KEY + name), b -> action.run())
                .m_252987_(x, f_97736_ + row * 16, 80, 14).m_253136_();
    }

    /** Buys one of the offer row, paying its item cost, against the offers the client was sent. */
    private void buy(int row) {
        CultivatorLike cultivator = f_97732_.getCultivator();
        long[] fingerprints = f_97732_.getOfferFingerprints();
        if (cultivator == null || row >= fingerprints.length) return;
        ModNetwork.CHANNEL.sendToServer(new ExecuteCultivatorTradeV2Packet(f_97732_.f_38840_, f_97732_.getEntityId(),
                cultivator.asEntity().m_20148_(), row, CultivatorTradePaymentMode.ITEM,
                f_97732_.getOfferRevision(), fingerprints[row], tradeNonce += 1L));
    }

    /** The offers arrive after the screen opens; the buy buttons follow them. */
    @Override
    protected void m_181908_() {
        if (f_97732_.getOffers().size() != shownOffers) {
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        giftOverlay.render(g, f_96547_, f_96543_, f_96544_, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return giftOverlay.mouseClicked(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return giftOverlay.mouseScrolled(delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return giftOverlay.keyPressed(keyCode) || super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MenuPanels.draw(g, f_97735_, f_97736_, f_97726_, f_97727_, f_97732_);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        CultivatorLike cultivator = f_97732_.getCultivator();
        Component name = cultivator != null && cultivator.asEntity() != null
                ? cultivator.asEntity().m_5446_() : f_96539_;
        g.m_280614_(f_96547_, name, 8, 6, 0xFF3A3328, false);
        g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.wandering_cultivator.favorability",
                f_97732_.getViewerFavorability()), 8, 16, 0xFF3A3328, false);
        int y = 26;
        for (Component line : profileLines(cultivator == null ? null : cultivator.asEntity())) {
            g.m_280614_(f_96547_, line, 8, y, 0xFF3A3328, false);
            y += 10;
        }
    }

    /** A soldier's arts; for anyone else its companion profile, its practice and the player's own mentorship. */
    private List<Component> profileLines(LivingEntity entity) {
        List<Component> lines = new ArrayList<>();
        if (entity instanceof BingyongEntity soldier) {
            for (BingyongArts art : BingyongArts.forSoldier(soldier)) lines.addAll(art.tooltip(soldier));
        } else if (entity != null) {
            UUID id = entity.m_20148_();
            lines.addAll(CompanionProfiles.tooltip(id, true));
            lines.addAll(CompanionProfiles.practiceTooltip(id));
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                lines.addAll(MentorshipProfiles.tooltip(f_96541_.f_91074_.m_20148_()));
            }
        }
        return lines;
    }
}
