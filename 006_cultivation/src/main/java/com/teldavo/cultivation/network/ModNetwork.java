/*
 * Builds the mod's two Forge SimpleChannel message tables and accepts a peer only when it reports
 * the same version string. register() numbers the main channel's messages by position through a
 * running counter, so the order of its calls is part of the wire format. The second channel takes
 * explicit numbers instead. After both tables are filled, a capacity check reads the main counter,
 * and only if it passes is StorageBagMenu handed StorageBagMirrorPacket's transport object. Every
 * packet class named here without an import resolves in this package; only the Tianji, Qinglong
 * and StorageBagMenu types come from elsewhere.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongSpells;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiSnapshotPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络通道注册。所有修仙相关的同步、施法、交互包都走这里。
 */
public final class ModNetwork {
    /**
     * Version string shared by both channels. The supplier advertises it and each acceptance
     * predicate compares with equals, so a peer is accepted only if it reports exactly this value.
     * The main channel's discriminators come from call order, so a change to either table that
     * keeps this value lets a peer with the other table connect and then decode messages under the
     * wrong class. Changing the value makes that mismatch fail at the handshake instead, and one
     * edit here affects both channels at once.
     */
    private static final String PROTOCOL_VERSION = "280";
    /**
     * Main channel, named teldavo_cultivation:main. The client and server predicates both
     * require the exact version string. A peer that reports any other value, including the markers
     * Forge uses when the channel is absent, is refused instead of connecting with a partial
     * table.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version));
    /**
     * Second channel, with its own name and its own discriminator space, so its numbers never
     * collide with the main channel's 0 to 255. It reuses the same version supplier and the same
     * two equals predicates, so it accepts and refuses peers under exactly the same rule as the
     * main channel: a peer that matches one matches the other. A message registered only here has
     * no entry in the main channel's table, so it has to be sent through this field.
     */
    public static final SimpleChannel TAOTIE_CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "taotie"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version));

    /**
     * Holder of static members only; the private constructor keeps it from being instantiated.
     */
    private ModNetwork() {
    }

    /**
     * Runs in three phases: it fills the main table from the counter, fills the second table from
     * literals, and then checks the counter and installs the storage bag search transport. Each
     * peer must build the same tables. On the wire a message is identified only by its
     * discriminator, and the receiver maps that number back to a class through its own table, so a
     * peer running a different list decodes bytes with the wrong decoder.
     */
    public static void register() {
        // Next discriminator for the main channel. Each registerMessage call uses the current
        // value and then increments it, so a message's number equals the count of main
        // registrations before it. The first entry gets 0 and, as the list stands, the last gets
        // 255, leaving id at 256. Inserting, removing or reordering an entry shifts the number of
        // every entry after it.
        int id = 0;
        // Discriminator 0. Registrations written in this five-argument form pass no direction, so
        // the channel accepts the message whichever way it travels and runs handle on the
        // receiving side. Among the first 102 main entries, only four add a direction.
        CHANNEL.registerMessage(id++, SyncCultivationDataPacket.class, SyncCultivationDataPacket::encode, SyncCultivationDataPacket::decode, SyncCultivationDataPacket::handle);
        CHANNEL.registerMessage(id++, QiAbsorbedPacket.class, QiAbsorbedPacket::encode, QiAbsorbedPacket::decode, QiAbsorbedPacket::handle);
        CHANNEL.registerMessage(id++, SetMeditatingPacket.class, SetMeditatingPacket::encode, SetMeditatingPacket::decode, SetMeditatingPacket::handle);
        CHANNEL.registerMessage(id++, SetTimeAccelerationPacket.class, SetTimeAccelerationPacket::encode, SetTimeAccelerationPacket::decode, SetTimeAccelerationPacket::handle);
        CHANNEL.registerMessage(id++, RequestBreakthroughPacket.class, RequestBreakthroughPacket::encode, RequestBreakthroughPacket::decode, RequestBreakthroughPacket::handle);
        CHANNEL.registerMessage(id++, ToggleSpellPacket.class, ToggleSpellPacket::encode, ToggleSpellPacket::decode, ToggleSpellPacket::handle);
        CHANNEL.registerMessage(id++, SetSpellTerrainDestructionPacket.class, SetSpellTerrainDestructionPacket::encode, SetSpellTerrainDestructionPacket::decode, SetSpellTerrainDestructionPacket::handle);
        // Discriminator 7, and the first main entry with a direction. With
        // Optional.of(PLAY_TO_SERVER), Forge checks the direction of each incoming copy and
        // discards one that arrives at the client instead of calling handle. Its neighbours leave
        // out the Optional argument, which is why they carry no such restriction.
        CHANNEL.registerMessage(id++, EquipSpellPacket.class, EquipSpellPacket::encode, EquipSpellPacket::decode, EquipSpellPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 8, also limited to travel from client to server.
        CHANNEL.registerMessage(id++, SelectSpellSlotPacket.class, SelectSpellSlotPacket::encode, SelectSpellSlotPacket::decode, SelectSpellSlotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 9; no direction again, so the channel accepts it on either side.
        CHANNEL.registerMessage(id++, CastSpellPacket.class, CastSpellPacket::encode, CastSpellPacket::decode, CastSpellPacket::handle);
        CHANNEL.registerMessage(id++, EquipTechniquePacket.class, EquipTechniquePacket::encode, EquipTechniquePacket::decode, EquipTechniquePacket::handle);
        CHANNEL.registerMessage(id++, BeginChargeSpellPacket.class, BeginChargeSpellPacket::encode, BeginChargeSpellPacket::decode, BeginChargeSpellPacket::handle);
        CHANNEL.registerMessage(id++, EndChargeSpellPacket.class, EndChargeSpellPacket::encode, EndChargeSpellPacket::decode, EndChargeSpellPacket::handle);
        CHANNEL.registerMessage(id++, QiShieldHitPacket.class, QiShieldHitPacket::encode, QiShieldHitPacket::decode, QiShieldHitPacket::handle);
        CHANNEL.registerMessage(id++, PersonalSpiritShieldPacket.class, PersonalSpiritShieldPacket::encode, PersonalSpiritShieldPacket::decode, PersonalSpiritShieldPacket::handle);
        CHANNEL.registerMessage(id++, PersonalSpiritShieldStatusPacket.class, PersonalSpiritShieldStatusPacket::encode, PersonalSpiritShieldStatusPacket::decode, PersonalSpiritShieldStatusPacket::handle);
        CHANNEL.registerMessage(id++, FireSwordAuraPacket.class, FireSwordAuraPacket::encode, FireSwordAuraPacket::decode, FireSwordAuraPacket::handle);
        // Discriminator 17, the third main entry restricted to the server side. The next
        // restricted entry comes 39 registrations later and points the other way.
        CHANNEL.registerMessage(id++, ExecuteCultivatorTradePacket.class, ExecuteCultivatorTradePacket::encode, ExecuteCultivatorTradePacket::decode, ExecuteCultivatorTradePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 18. Every entry from here up to discriminator 55 is registered without a
        // direction.
        CHANNEL.registerMessage(id++, SyncCultivatorOffersPacket.class, SyncCultivatorOffersPacket::encode, SyncCultivatorOffersPacket::decode, SyncCultivatorOffersPacket::handle);
        CHANNEL.registerMessage(id++, SelectCultivatorOfferPacket.class, SelectCultivatorOfferPacket::encode, SelectCultivatorOfferPacket::decode, SelectCultivatorOfferPacket::handle);
        CHANNEL.registerMessage(id++, SyncCultivatorInventoryPacket.class, SyncCultivatorInventoryPacket::encode, SyncCultivatorInventoryPacket::decode, SyncCultivatorInventoryPacket::handle);
        CHANNEL.registerMessage(id++, ExecuteSundryTradePacket.class, ExecuteSundryTradePacket::encode, ExecuteSundryTradePacket::decode, ExecuteSundryTradePacket::handle);
        CHANNEL.registerMessage(id++, ToggleAlchemyGhostPacket.class, ToggleAlchemyGhostPacket::encode, ToggleAlchemyGhostPacket::decode, ToggleAlchemyGhostPacket::handle);
        CHANNEL.registerMessage(id++, ExecuteAlchemyPacket.class, ExecuteAlchemyPacket::encode, ExecuteAlchemyPacket::decode, ExecuteAlchemyPacket::handle);
        CHANNEL.registerMessage(id++, AutoFillRecipePacket.class, AutoFillRecipePacket::encode, AutoFillRecipePacket::decode, AutoFillRecipePacket::handle);
        CHANNEL.registerMessage(id++, AirJumpPacket.class, AirJumpPacket::encode, AirJumpPacket::decode, AirJumpPacket::handle);
        CHANNEL.registerMessage(id++, ShadowStepPacket.class, ShadowStepPacket::encode, ShadowStepPacket::decode, ShadowStepPacket::handle);
        CHANNEL.registerMessage(id++, ToggleRefiningGhostPacket.class, ToggleRefiningGhostPacket::encode, ToggleRefiningGhostPacket::decode, ToggleRefiningGhostPacket::handle);
        CHANNEL.registerMessage(id++, ExecuteRefiningPacket.class, ExecuteRefiningPacket::encode, ExecuteRefiningPacket::decode, ExecuteRefiningPacket::handle);
        CHANNEL.registerMessage(id++, AutoFillRefiningRecipePacket.class, AutoFillRefiningRecipePacket::encode, AutoFillRefiningRecipePacket::decode, AutoFillRefiningRecipePacket::handle);
        CHANNEL.registerMessage(id++, SetRefiningAutoRetryPacket.class, SetRefiningAutoRetryPacket::encode, SetRefiningAutoRetryPacket::decode, SetRefiningAutoRetryPacket::handle);
        CHANNEL.registerMessage(id++, ToggleFormationPacket.class, ToggleFormationPacket::encode, ToggleFormationPacket::decode, ToggleFormationPacket::handle);
        CHANNEL.registerMessage(id++, OpenIdentityDrawPacket.class, OpenIdentityDrawPacket::encode, OpenIdentityDrawPacket::decode, OpenIdentityDrawPacket::handle);
        CHANNEL.registerMessage(id++, RevealNextCardPacket.class, RevealNextCardPacket::encode, RevealNextCardPacket::decode, RevealNextCardPacket::handle);
        CHANNEL.registerMessage(id++, ConfirmIdentityDrawPacket.class, ConfirmIdentityDrawPacket::encode, ConfirmIdentityDrawPacket::decode, ConfirmIdentityDrawPacket::handle);
        // Discriminator 35; unrestricted, like the entries around it.
        CHANNEL.registerMessage(id++, SpendZhenyuanPacket.class, SpendZhenyuanPacket::encode, SpendZhenyuanPacket::decode, SpendZhenyuanPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationNamePacket.class, SetFormationNamePacket::encode, SetFormationNamePacket::decode, SetFormationNamePacket::handle);
        CHANNEL.registerMessage(id++, SyncFormationFlagsPacket.class, SyncFormationFlagsPacket::encode, SyncFormationFlagsPacket::decode, SyncFormationFlagsPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationFlagRadiusPacket.class, SetFormationFlagRadiusPacket::encode, SetFormationFlagRadiusPacket::decode, SetFormationFlagRadiusPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationFlagPreviewPacket.class, SetFormationFlagPreviewPacket::encode, SetFormationFlagPreviewPacket::decode, SetFormationFlagPreviewPacket::handle);
        CHANNEL.registerMessage(id++, SyncFormationPreviewPacket.class, SyncFormationPreviewPacket::encode, SyncFormationPreviewPacket::decode, SyncFormationPreviewPacket::handle);
        CHANNEL.registerMessage(id++, SyncDomePacket.class, SyncDomePacket::encode, SyncDomePacket::decode, SyncDomePacket::handle);
        CHANNEL.registerMessage(id++, SectShieldRipplePacket.class, SectShieldRipplePacket::encode, SectShieldRipplePacket::decode, SectShieldRipplePacket::handle);
        CHANNEL.registerMessage(id++, TimeStasisDomainPacket.class, TimeStasisDomainPacket::encode, TimeStasisDomainPacket::decode, TimeStasisDomainPacket::handle);
        CHANNEL.registerMessage(id++, TimeStasisTargetPacket.class, TimeStasisTargetPacket::encode, TimeStasisTargetPacket::decode, TimeStasisTargetPacket::handle);
        CHANNEL.registerMessage(id++, SpiritLockVisualPacket.class, SpiritLockVisualPacket::encode, SpiritLockVisualPacket::decode, SpiritLockVisualPacket::handle);
        CHANNEL.registerMessage(id++, LifeBalanceVisualPacket.class, LifeBalanceVisualPacket::encode, LifeBalanceVisualPacket::decode, LifeBalanceVisualPacket::handle);
        CHANNEL.registerMessage(id++, WitherTouchVisualPacket.class, WitherTouchVisualPacket::encode, WitherTouchVisualPacket::decode, WitherTouchVisualPacket::handle);
        CHANNEL.registerMessage(id++, SunFlareVisualPacket.class, SunFlareVisualPacket::encode, SunFlareVisualPacket::decode, SunFlareVisualPacket::handle);
        CHANNEL.registerMessage(id++, RealmPressureVisualPacket.class, RealmPressureVisualPacket::encode, RealmPressureVisualPacket::decode, RealmPressureVisualPacket::handle);
        CHANNEL.registerMessage(id++, BuddhaFireLotusFlashPacket.class, BuddhaFireLotusFlashPacket::encode, BuddhaFireLotusFlashPacket::decode, BuddhaFireLotusFlashPacket::handle);
        CHANNEL.registerMessage(id++, TribulationCloudPacket.class, TribulationCloudPacket::encode, TribulationCloudPacket::decode, TribulationCloudPacket::handle);
        CHANNEL.registerMessage(id++, SyncImmortalDarkVisionPacket.class, SyncImmortalDarkVisionPacket::encode, SyncImmortalDarkVisionPacket::decode, SyncImmortalDarkVisionPacket::handle);
        CHANNEL.registerMessage(id++, NascentSoulBodyPacket.class, NascentSoulBodyPacket::encode, NascentSoulBodyPacket::decode, NascentSoulBodyPacket::handle);
        CHANNEL.registerMessage(id++, DivineSenseScanPacket.class, DivineSenseScanPacket::encode, DivineSenseScanPacket::decode, DivineSenseScanPacket::handle);
        CHANNEL.registerMessage(id++, ClientOnlyGlowPacket.class, ClientOnlyGlowPacket::encode, ClientOnlyGlowPacket::decode, ClientOnlyGlowPacket::handle);
        // Discriminator 56, and the first PLAY_TO_CLIENT entry. Forge discards a copy that reaches
        // the server, so this handler only ever runs on the client side.
        CHANNEL.registerMessage(id++, DharmaBodyManifestationPacket.class, DharmaBodyManifestationPacket::encode, DharmaBodyManifestationPacket::decode, DharmaBodyManifestationPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 57. From here the main list goes back to unrestricted entries until
        // discriminator 102.
        CHANNEL.registerMessage(id++, VoidEscapeEntryEffectPacket.class, VoidEscapeEntryEffectPacket::encode, VoidEscapeEntryEffectPacket::decode, VoidEscapeEntryEffectPacket::handle);
        CHANNEL.registerMessage(id++, ChooseOriginPacket.class, ChooseOriginPacket::encode, ChooseOriginPacket::decode, ChooseOriginPacket::handle);
        CHANNEL.registerMessage(id++, OriginRandomizedPacket.class, OriginRandomizedPacket::encode, OriginRandomizedPacket::decode, OriginRandomizedPacket::handle);
        CHANNEL.registerMessage(id++, VoidStepPacket.class, VoidStepPacket::encode, VoidStepPacket::decode, VoidStepPacket::handle);
        CHANNEL.registerMessage(id++, ToggleBodyDefensePacket.class, ToggleBodyDefensePacket::encode, ToggleBodyDefensePacket::decode, ToggleBodyDefensePacket::handle);
        CHANNEL.registerMessage(id++, ToggleBonusCategoryPacket.class, ToggleBonusCategoryPacket::encode, ToggleBonusCategoryPacket::decode, ToggleBonusCategoryPacket::handle);
        CHANNEL.registerMessage(id++, SoulStatePacket.class, SoulStatePacket::encode, SoulStatePacket::decode, SoulStatePacket::handle);
        CHANNEL.registerMessage(id++, OpenReincarnationPacket.class, OpenReincarnationPacket::encode, OpenReincarnationPacket::decode, OpenReincarnationPacket::handle);
        CHANNEL.registerMessage(id++, ReincarnationChoicePacket.class, ReincarnationChoicePacket::encode, ReincarnationChoicePacket::decode, ReincarnationChoicePacket::handle);
        CHANNEL.registerMessage(id++, RequestReincarnationScreenPacket.class, RequestReincarnationScreenPacket::encode, RequestReincarnationScreenPacket::decode, RequestReincarnationScreenPacket::handle);
        CHANNEL.registerMessage(id++, RequestGoDifuPacket.class, RequestGoDifuPacket::encode, RequestGoDifuPacket::decode, RequestGoDifuPacket::handle);
        CHANNEL.registerMessage(id++, SetCultivationNamePacket.class, SetCultivationNamePacket::encode, SetCultivationNamePacket::decode, SetCultivationNamePacket::handle);
        CHANNEL.registerMessage(id++, CycleGenderPacket.class, CycleGenderPacket::encode, CycleGenderPacket::decode, CycleGenderPacket::handle);
        CHANNEL.registerMessage(id++, SoulHookVisualPacket.class, SoulHookVisualPacket::encode, SoulHookVisualPacket::decode, SoulHookVisualPacket::handle);
        CHANNEL.registerMessage(id++, SoulHookProgressPacket.class, SoulHookProgressPacket::encode, SoulHookProgressPacket::decode, SoulHookProgressPacket::handle);
        // Discriminator 72, registered without a direction.
        CHANNEL.registerMessage(id++, EditPlayerStatsPacket.class, EditPlayerStatsPacket::encode, EditPlayerStatsPacket::decode, EditPlayerStatsPacket::handle);
        CHANNEL.registerMessage(id++, OpenLooseImmortalChoicePacket.class, OpenLooseImmortalChoicePacket::encode, OpenLooseImmortalChoicePacket::decode, OpenLooseImmortalChoicePacket::handle);
        CHANNEL.registerMessage(id++, LooseImmortalChoicePacket.class, LooseImmortalChoicePacket::encode, LooseImmortalChoicePacket::decode, LooseImmortalChoicePacket::handle);
        CHANNEL.registerMessage(id++, PalmThunderVisualPacket.class, PalmThunderVisualPacket::encode, PalmThunderVisualPacket::decode, PalmThunderVisualPacket::handle);
        CHANNEL.registerMessage(id++, RequestSectScreenPacket.class, RequestSectScreenPacket::encode, RequestSectScreenPacket::decode, RequestSectScreenPacket::handle);
        CHANNEL.registerMessage(id++, OpenSectScreenPacket.class, OpenSectScreenPacket::encode, OpenSectScreenPacket::decode, OpenSectScreenPacket::handle);
        CHANNEL.registerMessage(id++, RequestSectJoinDialoguePacket.class, RequestSectJoinDialoguePacket::encode, RequestSectJoinDialoguePacket::decode, RequestSectJoinDialoguePacket::handle);
        CHANNEL.registerMessage(id++, OpenSectJoinDialoguePacket.class, OpenSectJoinDialoguePacket::encode, OpenSectJoinDialoguePacket::decode, OpenSectJoinDialoguePacket::handle);
        CHANNEL.registerMessage(id++, SetSectFriendlyFirePacket.class, SetSectFriendlyFirePacket::encode, SetSectFriendlyFirePacket::decode, SetSectFriendlyFirePacket::handle);
        CHANNEL.registerMessage(id++, JoinSectPacket.class, JoinSectPacket::encode, JoinSectPacket::decode, JoinSectPacket::handle);
        CHANNEL.registerMessage(id++, SectTaskActionPacket.class, SectTaskActionPacket::encode, SectTaskActionPacket::decode, SectTaskActionPacket::handle);
        CHANNEL.registerMessage(id++, TrackSectTaskIssuerPacket.class, TrackSectTaskIssuerPacket::encode, TrackSectTaskIssuerPacket::decode, TrackSectTaskIssuerPacket::handle);
        CHANNEL.registerMessage(id++, SectPlayerTaskPacket.class, SectPlayerTaskPacket::encode, SectPlayerTaskPacket::decode, SectPlayerTaskPacket::handle);
        CHANNEL.registerMessage(id++, SectWarehouseActionPacket.class, SectWarehouseActionPacket::encode, SectWarehouseActionPacket::decode, SectWarehouseActionPacket::handle);
        CHANNEL.registerMessage(id++, ToggleBagAutoPickupPacket.class, ToggleBagAutoPickupPacket::encode, ToggleBagAutoPickupPacket::decode, ToggleBagAutoPickupPacket::handle);
        CHANNEL.registerMessage(id++, SectTokenGuidePacket.class, SectTokenGuidePacket::encode, SectTokenGuidePacket::decode, SectTokenGuidePacket::handle);
        CHANNEL.registerMessage(id++, ScrollStorageBagPacket.class, ScrollStorageBagPacket::encode, ScrollStorageBagPacket::decode, ScrollStorageBagPacket::handle);
        CHANNEL.registerMessage(id++, SurgingWaveCastVisualPacket.class, SurgingWaveCastVisualPacket::encode, SurgingWaveCastVisualPacket::decode, SurgingWaveCastVisualPacket::handle);
        CHANNEL.registerMessage(id++, LightningArcVisualPacket.class, LightningArcVisualPacket::encode, LightningArcVisualPacket::decode, LightningArcVisualPacket::handle);
        CHANNEL.registerMessage(id++, FlameDashVisualPacket.class, FlameDashVisualPacket::encode, FlameDashVisualPacket::decode, FlameDashVisualPacket::handle);
        CHANNEL.registerMessage(id++, VerdantBindCastVisualPacket.class, VerdantBindCastVisualPacket::encode, VerdantBindCastVisualPacket::decode, VerdantBindCastVisualPacket::handle);
        CHANNEL.registerMessage(id++, ThunderBlinkVisualPacket.class, ThunderBlinkVisualPacket::encode, ThunderBlinkVisualPacket::decode, ThunderBlinkVisualPacket::handle);
        CHANNEL.registerMessage(id++, MirrorWaterCloneVisualPacket.class, MirrorWaterCloneVisualPacket::encode, MirrorWaterCloneVisualPacket::decode, MirrorWaterCloneVisualPacket::handle);
        // Discriminator 95.
        CHANNEL.registerMessage(id++, BloodthirstBladeFeedbackPacket.class, BloodthirstBladeFeedbackPacket::encode, BloodthirstBladeFeedbackPacket::decode, BloodthirstBladeFeedbackPacket::handle);
        // Discriminator 96. The call is wrapped over two lines but is still a single
        // registerMessage, so it uses exactly one value of id; the counter follows calls, not
        // lines.
        CHANNEL.registerMessage(id++, SectOverheadCombatVisibilityPacket.class, SectOverheadCombatVisibilityPacket::encode,
                SectOverheadCombatVisibilityPacket::decode, SectOverheadCombatVisibilityPacket::handle);
        CHANNEL.registerMessage(id++, LeaveSectPacket.class, LeaveSectPacket::encode, LeaveSectPacket::decode, LeaveSectPacket::handle);
        CHANNEL.registerMessage(id++, OpenSectShopPacket.class, OpenSectShopPacket::encode, OpenSectShopPacket::decode, OpenSectShopPacket::handle);
        CHANNEL.registerMessage(id++, RemoveDeceasedCardPacket.class, RemoveDeceasedCardPacket::encode, RemoveDeceasedCardPacket::decode, RemoveDeceasedCardPacket::handle);
        CHANNEL.registerMessage(id++, SwordFlightStatePacket.class, SwordFlightStatePacket::encode, SwordFlightStatePacket::decode, SwordFlightStatePacket::handle);
        // Discriminator 101, the last main entry without a direction.
        CHANNEL.registerMessage(id++, SectShopExactQuantityPacket.class, SectShopExactQuantityPacket::encode, SectShopExactQuantityPacket::decode, SectShopExactQuantityPacket::handle);
        // Discriminator 102. From this entry to the end of the main list, and for every entry on
        // the second channel, a direction is passed, so each of these handlers runs on one side
        // only. A new entry in this style needs the right direction: a message sent the opposite
        // way is discarded on arrival rather than handled.
        CHANNEL.registerMessage(id++, PlayerOverheadVitalsPacket.class, PlayerOverheadVitalsPacket::encode,
                PlayerOverheadVitalsPacket::decode, PlayerOverheadVitalsPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DomainBleedingLevelPacket.class, DomainBleedingLevelPacket::encode,
                DomainBleedingLevelPacket::decode, DomainBleedingLevelPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BloodShadowDashHoldPacket.class, BloodShadowDashHoldPacket::encode,
                BloodShadowDashHoldPacket::decode, BloodShadowDashHoldPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipEscapeTechniquePacket.class, EquipEscapeTechniquePacket::encode,
                EquipEscapeTechniquePacket::decode, EquipEscapeTechniquePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EscapeTechniqueInputPacket.class, EscapeTechniqueInputPacket::encode,
                EscapeTechniqueInputPacket::decode, EscapeTechniqueInputPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SetEscapeWheelSlotPacket.class, SetEscapeWheelSlotPacket::encode,
                SetEscapeWheelSlotPacket::decode, SetEscapeWheelSlotPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ThunderCruiseStatePacket.class, ThunderCruiseStatePacket::encode,
                ThunderCruiseStatePacket::decode, ThunderCruiseStatePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 109; a single-line call that takes one counter step, the same as the
        // wrapped calls around it.
        CHANNEL.registerMessage(id++, ItemShieldPassthroughPacket.class, ItemShieldPassthroughPacket::encode, ItemShieldPassthroughPacket::decode, ItemShieldPassthroughPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 110. Entries from here to discriminator 142 are each wrapped over three
        // lines, and each still counts once.
        CHANNEL.registerMessage(id++, OpenCultivationEquipPacket.class, OpenCultivationEquipPacket::encode,
                OpenCultivationEquipPacket::decode, OpenCultivationEquipPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ScrollStorageNetworkPacket.class, ScrollStorageNetworkPacket::encode,
                ScrollStorageNetworkPacket::decode, ScrollStorageNetworkPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, KunlunRootStrikePacket.class, KunlunRootStrikePacket::encode,
                KunlunRootStrikePacket::decode, KunlunRootStrikePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncKunlunRootStrikeReadyPacket.class, SyncKunlunRootStrikeReadyPacket::encode,
                SyncKunlunRootStrikeReadyPacket::decode, SyncKunlunRootStrikeReadyPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SyncKunlunRootTargetMarkerPacket.class, SyncKunlunRootTargetMarkerPacket::encode,
                SyncKunlunRootTargetMarkerPacket::decode, SyncKunlunRootTargetMarkerPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TechniqueSlotActionPacket.class, TechniqueSlotActionPacket::encode,
                TechniqueSlotActionPacket::decode, TechniqueSlotActionPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipmentSlotActionPacket.class, EquipmentSlotActionPacket::encode,
                EquipmentSlotActionPacket::decode, EquipmentSlotActionPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 117. This entry and the four after it take 117 to 121 in the order
        // written, so moving any one of them swaps numbers with its neighbours.
        CHANNEL.registerMessage(id++, SyncStorageNetworkSnapshotPacket.class, SyncStorageNetworkSnapshotPacket::encode,
                SyncStorageNetworkSnapshotPacket::decode, SyncStorageNetworkSnapshotPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TransferStorageNetworkRecipePacket.class, TransferStorageNetworkRecipePacket::encode,
                TransferStorageNetworkRecipePacket::decode, TransferStorageNetworkRecipePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 119, server-bound. The entry after it takes 120 and is client-bound, so
        // these two travel in opposite directions on the same channel.
        CHANNEL.registerMessage(id++, SetStorageNetworkSearchPacket.class, SetStorageNetworkSearchPacket::encode,
                SetStorageNetworkSearchPacket::decode, SetStorageNetworkSearchPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncStorageNetworkSearchAckPacket.class, SyncStorageNetworkSearchAckPacket::encode,
                SyncStorageNetworkSearchAckPacket::decode, SyncStorageNetworkSearchAckPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StorageNetworkSlotActionPacket.class, StorageNetworkSlotActionPacket::encode,
                StorageNetworkSlotActionPacket::decode, StorageNetworkSlotActionPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TreasureWheelSwapPacket.class, TreasureWheelSwapPacket::encode,
                TreasureWheelSwapPacket::decode, TreasureWheelSwapPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipmentProcVisualPacket.class, EquipmentProcVisualPacket::encode,
                EquipmentProcVisualPacket::decode, EquipmentProcVisualPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ActivateTreasureLeftClickPacket.class, ActivateTreasureLeftClickPacket::encode,
                ActivateTreasureLeftClickPacket::decode, ActivateTreasureLeftClickPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TreasureAbilityVisualPacket.class, TreasureAbilityVisualPacket::encode,
                TreasureAbilityVisualPacket::decode, TreasureAbilityVisualPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetProcCooldownSyncPacket.class, SetProcCooldownSyncPacket::encode,
                SetProcCooldownSyncPacket::decode, SetProcCooldownSyncPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StormRiftVisualPacket.class, StormRiftVisualPacket::encode,
                StormRiftVisualPacket::decode, StormRiftVisualPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CompleteTalismanPacket.class, CompleteTalismanPacket::encode,
                CompleteTalismanPacket::decode, CompleteTalismanPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, UpdateTalismanDraftPacket.class, UpdateTalismanDraftPacket::encode,
                UpdateTalismanDraftPacket::decode, UpdateTalismanDraftPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SetRealmLearningRestrictionsPacket.class, SetRealmLearningRestrictionsPacket::encode,
                SetRealmLearningRestrictionsPacket::decode, SetRealmLearningRestrictionsPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, CastCustomSpellPacket.class, CastCustomSpellPacket::encode,
                CastCustomSpellPacket::decode, CastCustomSpellPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ForgetCustomSpellPacket.class, ForgetCustomSpellPacket::encode,
                ForgetCustomSpellPacket::decode, ForgetCustomSpellPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PoisonMistVisualPacket.class, PoisonMistVisualPacket::encode,
                PoisonMistVisualPacket::decode, PoisonMistVisualPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, GiftCultivatorItemPacket.class, GiftCultivatorItemPacket::encode,
                GiftCultivatorItemPacket::decode, GiftCultivatorItemPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 135. ExecuteCultivatorTradeV2Packet is a separate class from
        // ExecuteCultivatorTradePacket, which holds discriminator 17. Each keeps its own number,
        // and both stay in the table.
        CHANNEL.registerMessage(id++, ExecuteCultivatorTradeV2Packet.class, ExecuteCultivatorTradeV2Packet::encode,
                ExecuteCultivatorTradeV2Packet::decode, ExecuteCultivatorTradeV2Packet::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncCultivatorInteractionStatePacket.class, SyncCultivatorInteractionStatePacket::encode,
                SyncCultivatorInteractionStatePacket::decode, SyncCultivatorInteractionStatePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, RequestCultivatorGiftQuotePacket.class, RequestCultivatorGiftQuotePacket::encode,
                RequestCultivatorGiftQuotePacket::decode, RequestCultivatorGiftQuotePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncCultivatorGiftQuotePacket.class, SyncCultivatorGiftQuotePacket::encode,
                SyncCultivatorGiftQuotePacket::decode, SyncCultivatorGiftQuotePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SelectSpellWheelPagePacket.class, SelectSpellWheelPagePacket::encode,
                SelectSpellWheelPagePacket::decode, SelectSpellWheelPagePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, OrbitShieldSyncPacket.class, OrbitShieldSyncPacket::encode,
                OrbitShieldSyncPacket::decode, OrbitShieldSyncPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetBonusCategoryIntensityPacket.class, SetBonusCategoryIntensityPacket::encode,
                SetBonusCategoryIntensityPacket::decode, SetBonusCategoryIntensityPacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 142, the last of the three-line run.
        CHANNEL.registerMessage(id++, XuantingRoarWavePacket.class, XuantingRoarWavePacket::encode,
                XuantingRoarWavePacket::decode, XuantingRoarWavePacket::handle,
                java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 143. Single-line entries resume here, each still one counter step.
        CHANNEL.registerMessage(id++, FrostHowlVisualPacket.class, FrostHowlVisualPacket::encode, FrostHowlVisualPacket::decode, FrostHowlVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BeastFormStatePacket.class, BeastFormStatePacket::encode, BeastFormStatePacket::decode, BeastFormStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BeastPouncePacket.class, BeastPouncePacket::encode, BeastPouncePacket::decode, BeastPouncePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BeastMeleePacket.class, BeastMeleePacket::encode, BeastMeleePacket::decode, BeastMeleePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BeastSpellVfxPacket.class, BeastSpellVfxPacket::encode, BeastSpellVfxPacket::decode, BeastSpellVfxPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BeastHeavyAttackPacket.class, BeastHeavyAttackPacket::encode, BeastHeavyAttackPacket::decode, BeastHeavyAttackPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 149. Optional here is the imported java.util.Optional, the same type the
        // fully qualified spelling above names, so the two spellings register identically.
        CHANNEL.registerMessage(id++, TransportActionPacket.class, TransportActionPacket::encode, TransportActionPacket::decode, TransportActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TransportScreenPacket.class, TransportScreenPacket::encode, TransportScreenPacket::decode, TransportScreenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TransportLiftPacket.class, TransportLiftPacket::encode, TransportLiftPacket::decode, TransportLiftPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TransportVisualPacket.class, TransportVisualPacket::encode, TransportVisualPacket::decode, TransportVisualPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StallActionPacket.class, StallActionPacket::encode, StallActionPacket::decode, StallActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, StallSnapshotPacket.class, StallSnapshotPacket::encode, StallSnapshotPacket::decode, StallSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StallBuyPacket.class, StallBuyPacket::encode, StallBuyPacket::decode, StallBuyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BannerEditPacket.class, BannerEditPacket::encode, BannerEditPacket::decode, BannerEditPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BannerOpenPacket.class, BannerOpenPacket::encode, BannerOpenPacket::decode, BannerOpenPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, QingqiuTailPacket.class, QingqiuTailPacket::encode, QingqiuTailPacket::decode, QingqiuTailPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SelectBreakthroughRoutePacket.class, SelectBreakthroughRoutePacket::encode, SelectBreakthroughRoutePacket::decode, SelectBreakthroughRoutePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, AscensionEffectPacket.class, AscensionEffectPacket::encode, AscensionEffectPacket::decode, AscensionEffectPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetCultivationDifficultyPacket.class, SetCultivationDifficultyPacket::encode, SetCultivationDifficultyPacket::decode, SetCultivationDifficultyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BeastHitMarkPacket.class, BeastHitMarkPacket::encode, BeastHitMarkPacket::decode, BeastHitMarkPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CorpseDecayPacket.class, CorpseDecayPacket::encode, CorpseDecayPacket::decode, CorpseDecayPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, WeaselDialogPacket.class, WeaselDialogPacket::encode, WeaselDialogPacket::decode, WeaselDialogPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, WeaselAnswerPacket.class, WeaselAnswerPacket::encode, WeaselAnswerPacket::decode, WeaselAnswerPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, LotusVisualPacket.class, LotusVisualPacket::encode, LotusVisualPacket::decode, LotusVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, LotusJumpPacket.class, LotusJumpPacket::encode, LotusJumpPacket::decode, LotusJumpPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BingyongCommandPacket.class, BingyongCommandPacket::encode, BingyongCommandPacket::decode, BingyongCommandPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 169. TianjiSnapshotPacket and TianjiActionPacket come from another package
        // through the imports. The channel needs only that their encode, decode and handle
        // references fit registerMessage's parameter types.
        CHANNEL.registerMessage(id++, TianjiSnapshotPacket.class, TianjiSnapshotPacket::encode, TianjiSnapshotPacket::decode, TianjiSnapshotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 170, server-bound, while the entry before it is client-bound.
        CHANNEL.registerMessage(id++, TianjiActionPacket.class, TianjiActionPacket::encode, TianjiActionPacket::decode, TianjiActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, DunGuangStatePacket.class, DunGuangStatePacket::encode, DunGuangStatePacket::decode, DunGuangStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, OpenCorpseChoicePacket.class, OpenCorpseChoicePacket::encode, OpenCorpseChoicePacket::decode, OpenCorpseChoicePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CorpseChoicePacket.class, CorpseChoicePacket::encode, CorpseChoicePacket::decode, CorpseChoicePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, OpenSpiritRootWashPacket.class, OpenSpiritRootWashPacket::encode, OpenSpiritRootWashPacket::decode, OpenSpiritRootWashPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SpiritRootWashPacket.class, SpiritRootWashPacket::encode, SpiritRootWashPacket::decode, SpiritRootWashPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 176, server-bound.
        CHANNEL.registerMessage(id++, StorageBagSearchPacket.class, StorageBagSearchPacket::encode, StorageBagSearchPacket::decode, StorageBagSearchPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 177. This class also supplies the NETWORK_TRANSPORT object handed to
        // StorageBagMenu at the end of this method, and this registration is made before that
        // hand-off.
        CHANNEL.registerMessage(id++, StorageBagMirrorPacket.class, StorageBagMirrorPacket::encode, StorageBagMirrorPacket::decode, StorageBagMirrorPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StorageBagFilterAckPacket.class, StorageBagFilterAckPacket::encode, StorageBagFilterAckPacket::decode, StorageBagFilterAckPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, OpenEquippedStorageBagPacket.class, OpenEquippedStorageBagPacket::encode, OpenEquippedStorageBagPacket::decode, OpenEquippedStorageBagPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, NatalSwordStatePacket.class, NatalSwordStatePacket::encode, NatalSwordStatePacket::decode, NatalSwordStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, NatalSwordActionPacket.class, NatalSwordActionPacket::encode, NatalSwordActionPacket::decode, NatalSwordActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, NatalSwordCommandPacket.class, NatalSwordCommandPacket::encode, NatalSwordCommandPacket::decode, NatalSwordCommandPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, NatalSwordCommandSyncPacket.class, NatalSwordCommandSyncPacket::encode, NatalSwordCommandSyncPacket::decode, NatalSwordCommandSyncPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, InsertSpellWheelSlotPacket.class, InsertSpellWheelSlotPacket::encode, InsertSpellWheelSlotPacket::decode, InsertSpellWheelSlotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, NatalSwordStagePacket.class, NatalSwordStagePacket::encode, NatalSwordStagePacket::decode, NatalSwordStagePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, NatalSwordSortiePacket.class, NatalSwordSortiePacket::encode, NatalSwordSortiePacket::decode, NatalSwordSortiePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, NatalSwordImpactPacket.class, NatalSwordImpactPacket::encode, NatalSwordImpactPacket::decode, NatalSwordImpactPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DharmaSwarmPacket.class, DharmaSwarmPacket::encode, DharmaSwarmPacket::decode, DharmaSwarmPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DharmaImpactPacket.class, DharmaImpactPacket::encode, DharmaImpactPacket::decode, DharmaImpactPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TakeMengPoSoupPacket.class, TakeMengPoSoupPacket::encode, TakeMengPoSoupPacket::decode, TakeMengPoSoupPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, RequestMengPoDialoguePacket.class, RequestMengPoDialoguePacket::encode, RequestMengPoDialoguePacket::decode, RequestMengPoDialoguePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, OpenMengPoReincarnationPacket.class, OpenMengPoReincarnationPacket::encode, OpenMengPoReincarnationPacket::decode, OpenMengPoReincarnationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MengPoReincarnationChoicePacket.class, MengPoReincarnationChoicePacket::encode, MengPoReincarnationChoicePacket::decode, MengPoReincarnationChoicePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 194.
        CHANNEL.registerMessage(id++, MengPoMapPacket.class, MengPoMapPacket::encode, MengPoMapPacket::decode, MengPoMapPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 195; one call over two lines.
        CHANNEL.registerMessage(id++, MengPoMapChoicePacket.class, MengPoMapChoicePacket::encode, MengPoMapChoicePacket::decode,
                MengPoMapChoicePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MengPoDebrisPacket.class, MengPoDebrisPacket::encode, MengPoDebrisPacket::decode, MengPoDebrisPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DemonHatredNamesPacket.class, DemonHatredNamesPacket::encode, DemonHatredNamesPacket::decode, DemonHatredNamesPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MengPoForceStatePacket.class, MengPoForceStatePacket::encode, MengPoForceStatePacket::decode, MengPoForceStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TimeStasisPlayerStatePacket.class, TimeStasisPlayerStatePacket::encode, TimeStasisPlayerStatePacket::decode, TimeStasisPlayerStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, VoidEscapeStatePacket.class, VoidEscapeStatePacket::encode, VoidEscapeStatePacket::decode, VoidEscapeStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DharmaSoundPacket.class, DharmaSoundPacket::encode, DharmaSoundPacket::decode, DharmaSoundPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidArtVisualPacket.class, MaidArtVisualPacket::encode, MaidArtVisualPacket::decode, MaidArtVisualPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidPanelActionPacket.class, MaidPanelActionPacket::encode, MaidPanelActionPacket::decode,
                MaidPanelActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MaidPanelSnapshotPacket.class, MaidPanelSnapshotPacket::encode, MaidPanelSnapshotPacket::decode,
                MaidPanelSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidAppearancePromptPacket.class, MaidAppearancePromptPacket::encode,
                MaidAppearancePromptPacket::decode, MaidAppearancePromptPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidBookActionPacket.class, MaidBookActionPacket::encode,
                MaidBookActionPacket::decode, MaidBookActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MaidCommandPacket.class, MaidCommandPacket::encode,
                MaidCommandPacket::decode, MaidCommandPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MaidCommandSnapshotPacket.class, MaidCommandSnapshotPacket::encode,
                MaidCommandSnapshotPacket::decode, MaidCommandSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 209.
        CHANNEL.registerMessage(id++, MengPoStaffAttackPacket.class, MengPoStaffAttackPacket::encode, MengPoStaffAttackPacket::decode, MengPoStaffAttackPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MengPoStaffStatePacket.class, MengPoStaffStatePacket::encode, MengPoStaffStatePacket::decode, MengPoStaffStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetDeathRealmLossPacket.class, SetDeathRealmLossPacket::encode, SetDeathRealmLossPacket::decode, SetDeathRealmLossPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, GulpIntentPacket.class, GulpIntentPacket::encode, GulpIntentPacket::decode, GulpIntentPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, GulpStopPacket.class, GulpStopPacket::encode, GulpStopPacket::decode, GulpStopPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, MaidFeedPacket.class, MaidFeedPacket::encode, MaidFeedPacket::decode, MaidFeedPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, DongtianGrantPromptPacket.class, DongtianGrantPromptPacket::encode, DongtianGrantPromptPacket::decode, DongtianGrantPromptPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DongtianGrantActionPacket.class, DongtianGrantActionPacket::encode, DongtianGrantActionPacket::decode, DongtianGrantActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, DongtianBoundsPacket.class, DongtianBoundsPacket::encode, DongtianBoundsPacket::decode, DongtianBoundsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DivineSenseInspectionPacket.class, DivineSenseInspectionPacket::encode, DivineSenseInspectionPacket::decode, DivineSenseInspectionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectCoreSnapshotPacket.class, SectCoreSnapshotPacket::encode, SectCoreSnapshotPacket::decode, SectCoreSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, RequestSectCorePacket.class, RequestSectCorePacket::encode, RequestSectCorePacket::decode, RequestSectCorePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EditSectTerritoryPacket.class, EditSectTerritoryPacket::encode, EditSectTerritoryPacket::decode, EditSectTerritoryPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectGovernanceActionPacket.class, SectGovernanceActionPacket::encode, SectGovernanceActionPacket::decode, SectGovernanceActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectGovernanceSnapshotPacket.class, SectGovernanceSnapshotPacket::encode, SectGovernanceSnapshotPacket::decode, SectGovernanceSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectDiplomacyActionPacket.class, SectDiplomacyActionPacket::encode, SectDiplomacyActionPacket::decode, SectDiplomacyActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectDiplomacySnapshotPacket.class, SectDiplomacySnapshotPacket::encode, SectDiplomacySnapshotPacket::decode, SectDiplomacySnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectLaborActionPacket.class, SectLaborActionPacket::encode, SectLaborActionPacket::decode, SectLaborActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectMemberCommandPacket.class, SectMemberCommandPacket::encode, SectMemberCommandPacket::decode, SectMemberCommandPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectLaborSnapshotPacket.class, SectLaborSnapshotPacket::encode, SectLaborSnapshotPacket::decode, SectLaborSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectTradeActionPacket.class, SectTradeActionPacket::encode, SectTradeActionPacket::decode, SectTradeActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectTradeSnapshotPacket.class, SectTradeSnapshotPacket::encode, SectTradeSnapshotPacket::decode, SectTradeSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectDashboardActionPacket.class, SectDashboardActionPacket::encode, SectDashboardActionPacket::decode, SectDashboardActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectDashboardSnapshotPacket.class, SectDashboardSnapshotPacket::encode, SectDashboardSnapshotPacket::decode, SectDashboardSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectConstructionActionPacket.class, SectConstructionActionPacket::encode, SectConstructionActionPacket::decode, SectConstructionActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectConstructionSnapshotPacket.class, SectConstructionSnapshotPacket::encode, SectConstructionSnapshotPacket::decode, SectConstructionSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SectFacilitiesActionPacket.class, SectFacilitiesActionPacket::encode, SectFacilitiesActionPacket::decode, SectFacilitiesActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectWorkshopOrderPacket.class, SectWorkshopOrderPacket::encode, SectWorkshopOrderPacket::decode, SectWorkshopOrderPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SectTreasuryExchangePacket.class, SectTreasuryExchangePacket::encode, SectTreasuryExchangePacket::decode, SectTreasuryExchangePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TowerActionPacket.class, TowerActionPacket::encode, TowerActionPacket::decode, TowerActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TowerSnapshotPacket.class, TowerSnapshotPacket::encode, TowerSnapshotPacket::decode, TowerSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 240.
        CHANNEL.registerMessage(id++, DuanchenAttackPacket.class, DuanchenAttackPacket::encode, DuanchenAttackPacket::decode, DuanchenAttackPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, MoyuanHoldPacket.class, MoyuanHoldPacket::encode, MoyuanHoldPacket::decode,
                MoyuanHoldPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 242.
        CHANNEL.registerMessage(id++, StorageBagWindowPacket.class, StorageBagWindowPacket::encode, StorageBagWindowPacket::decode,
                StorageBagWindowPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BagPassageQueryPacket.class, BagPassageQueryPacket::encode, BagPassageQueryPacket::decode,
                BagPassageQueryPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, BagPassageReplyPacket.class, BagPassageReplyPacket::encode, BagPassageReplyPacket::decode,
                BagPassageReplyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StorageBagSortPacket.class, StorageBagSortPacket::encode,
                StorageBagSortPacket::decode, StorageBagSortPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, StorageBagSortReplyPacket.class, StorageBagSortReplyPacket::encode,
                StorageBagSortReplyPacket::decode, StorageBagSortReplyPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 247.
        CHANNEL.registerMessage(id++, DummyDamagePacket.class, DummyDamagePacket::encode, DummyDamagePacket::decode,
                DummyDamagePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DummyDpsPacket.class, DummyDpsPacket::encode, DummyDpsPacket::decode,
                DummyDpsPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ShiyuanBurrowStatePacket.class, ShiyuanBurrowStatePacket::encode,
                ShiyuanBurrowStatePacket::decode, ShiyuanBurrowStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SiegeFirePacket.class, SiegeFirePacket::encode, SiegeFirePacket::decode,
                SiegeFirePacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SiegeSnapshotPacket.class, SiegeSnapshotPacket::encode, SiegeSnapshotPacket::decode,
                SiegeSnapshotPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TiankuPunchPacket.class, TiankuPunchPacket::encode, TiankuPunchPacket::decode,
                TiankuPunchPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SiegeImpactPacket.class, SiegeImpactPacket::encode, SiegeImpactPacket::decode,
                SiegeImpactPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Discriminator 254.
        CHANNEL.registerMessage(id++, CondenseBookPacket.class, CondenseBookPacket::encode, CondenseBookPacket::decode,
                CondenseBookPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Discriminator 255, the highest value a one-byte discriminator can carry; after this call
        // id is 256. Any further main entry would receive 256 and push id to 257, which the check
        // at the end turns into an IllegalStateException.
        CHANNEL.registerMessage(id++, StorageNetworkCountsPacket.class, StorageNetworkCountsPacket::encode,
                StorageNetworkCountsPacket::decode, StorageNetworkCountsPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // 饕餮通道使用固定编号，注册顺序与编号不必一致
        TAOTIE_CHANNEL.registerMessage(0, TaotieCommandOpenPacket.class, TaotieCommandOpenPacket::encode, TaotieCommandOpenPacket::decode, TaotieCommandOpenPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 1. Numbers here are literals, so id is neither read nor advanced,
        // and the capacity check below says nothing about this table. What both peers must share
        // is the pairing of each number with its class, and a literal used twice would give two
        // classes one number.
        TAOTIE_CHANNEL.registerMessage(1, TaotieCommandChoicePacket.class, TaotieCommandChoicePacket::encode, TaotieCommandChoicePacket::decode, TaotieCommandChoicePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 2.
        TAOTIE_CHANNEL.registerMessage(2, MowuCommandOpenPacket.class, MowuCommandOpenPacket::encode, MowuCommandOpenPacket::decode, MowuCommandOpenPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(3, MowuCommandChoicePacket.class, MowuCommandChoicePacket::encode, MowuCommandChoicePacket::decode, MowuCommandChoicePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(4, MowuRitualPacket.class, MowuRitualPacket::encode, MowuRitualPacket::decode, MowuRitualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(5, JiangshiCommandOpenPacket.class, JiangshiCommandOpenPacket::encode, JiangshiCommandOpenPacket::decode, JiangshiCommandOpenPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(6, JiangshiCommandChoicePacket.class, JiangshiCommandChoicePacket::encode, JiangshiCommandChoicePacket::decode, JiangshiCommandChoicePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(7, JiangshiStatePacket.class, JiangshiStatePacket::encode, JiangshiStatePacket::decode, JiangshiStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Numbers 11, 10, 9 and 8 are filled in descending order here. Together with 0 to 7 and 12
        // onward, each number from 0 to 39 is still used exactly once.
        TAOTIE_CHANNEL.registerMessage(11, BeastLeapMotionPacket.class, BeastLeapMotionPacket::encode, BeastLeapMotionPacket::decode, BeastLeapMotionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(10, CoffinInfoPacket.class, CoffinInfoPacket::encode, CoffinInfoPacket::decode, CoffinInfoPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(9, CoffinUsePacket.class, CoffinUsePacket::encode, CoffinUsePacket::decode, CoffinUsePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(8, QingyuanHoldPacket.class, QingyuanHoldPacket::encode, QingyuanHoldPacket::decode, QingyuanHoldPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 12; from here to 24 the numbers run in order.
        TAOTIE_CHANNEL.registerMessage(12, DongtianClimatePacket.class, DongtianClimatePacket::encode, DongtianClimatePacket::decode, DongtianClimatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(13, DongtianClimateActionPacket.class, DongtianClimateActionPacket::encode, DongtianClimateActionPacket::decode, DongtianClimateActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(14, HantianInputPacket.class, HantianInputPacket::encode, HantianInputPacket::decode, HantianInputPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(15, HantianStatePacket.class, HantianStatePacket::encode, HantianStatePacket::decode, HantianStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(16, BannerStoragePacket.class, BannerStoragePacket::encode, BannerStoragePacket::decode, BannerStoragePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(17, BannerStorageActionPacket.class, BannerStorageActionPacket::encode, BannerStorageActionPacket::decode, BannerStorageActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(18, BannerWheelPacket.class, BannerWheelPacket::encode, BannerWheelPacket::decode, BannerWheelPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(19, BannerWheelActionPacket.class, BannerWheelActionPacket::encode, BannerWheelActionPacket::decode, BannerWheelActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(20, BannerNatalPacket.class, BannerNatalPacket::encode, BannerNatalPacket::decode, BannerNatalPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(21, LifeCreationPillStatusPacket.class, LifeCreationPillStatusPacket::encode, LifeCreationPillStatusPacket::decode, LifeCreationPillStatusPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(22, AgilityDodgePacket.class, AgilityDodgePacket::encode, AgilityDodgePacket::decode, AgilityDodgePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(23, SiegeAimPacket.class, SiegeAimPacket::encode, SiegeAimPacket::decode, SiegeAimPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(24, SedimentationPacket.class, SedimentationPacket::encode, SedimentationPacket::decode, SedimentationPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 30, right after 24. Numbers 25 to 29 are assigned further down, in
        // reverse order, after 31, 33 and 32.
        TAOTIE_CHANNEL.registerMessage(30, CompanionDialogPacket.class, CompanionDialogPacket::encode, CompanionDialogPacket::decode, CompanionDialogPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(31, CompanionAnswerPacket.class, CompanionAnswerPacket::encode, CompanionAnswerPacket::decode, CompanionAnswerPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(33, CompanionPracticePacket.class, CompanionPracticePacket::encode, CompanionPracticePacket::decode, CompanionPracticePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(32, RequestCompanionDialogPacket.class, RequestCompanionDialogPacket::encode, RequestCompanionDialogPacket::decode, RequestCompanionDialogPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 29, which starts a descending run ending at 25 and closes the gap
        // left after 24.
        TAOTIE_CHANNEL.registerMessage(29, CompanionProfilePacket.class, CompanionProfilePacket::encode, CompanionProfilePacket::decode, CompanionProfilePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(28, BeastRideAnimationPacket.class, BeastRideAnimationPacket::encode, BeastRideAnimationPacket::decode, BeastRideAnimationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(27, BeastRideInputPacket.class, BeastRideInputPacket::encode, BeastRideInputPacket::decode, BeastRideInputPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(26, BeastPactActionPacket.class, BeastPactActionPacket::encode, BeastPactActionPacket::decode, BeastPactActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(25, NaturalSedimentationPacket.class, NaturalSedimentationPacket::encode, NaturalSedimentationPacket::decode, NaturalSedimentationPacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 34; from here to 39 the numbers run in order.
        TAOTIE_CHANNEL.registerMessage(34, HoverUsePacket.class, HoverUsePacket::encode, HoverUsePacket::decode, HoverUsePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(35, SealedTowerViewPacket.class, SealedTowerViewPacket::encode, SealedTowerViewPacket::decode, SealedTowerViewPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(36, SealedTowerConfirmPacket.class, SealedTowerConfirmPacket::encode, SealedTowerConfirmPacket::decode, SealedTowerConfirmPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(37, SectTaskBoardPacket.class, SectTaskBoardPacket::encode, SectTaskBoardPacket::decode, SectTaskBoardPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(38, BaisheActionStatePacket.class, BaisheActionStatePacket::encode, BaisheActionStatePacket::decode, BaisheActionStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(39, BaisheActionPacket.class, BaisheActionPacket::encode, BaisheActionPacket::decode, BaisheActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 41, right after 39; no entry in this table takes 40.
        TAOTIE_CHANNEL.registerMessage(41, BaisheSpellStatePacket.class, BaisheSpellStatePacket::encode, BaisheSpellStatePacket::decode, BaisheSpellStatePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(42, BeastKnowledgePacket.class, BeastKnowledgePacket::encode, BeastKnowledgePacket::decode, BeastKnowledgePacket::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 43. The class is a nested type whose serializers are named write
        // and read rather than encode and decode. registerMessage depends only on the shape of the
        // encoder, decoder and handler references, not on their names.
        TAOTIE_CHANNEL.registerMessage(43, QinglongActions.Snapshot.class, QinglongActions.Snapshot::write, QinglongActions.Snapshot::read, QinglongActions.Snapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 44, another nested type using write and read.
        TAOTIE_CHANNEL.registerMessage(44, QinglongSpells.Frame.class, QinglongSpells.Frame::write, QinglongSpells.Frame::read, QinglongSpells.Frame::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 45, server-bound. It also uses write and read, and since it has no
        // import it resolves in this package.
        TAOTIE_CHANNEL.registerMessage(45, QinglongActionPacket.class, QinglongActionPacket::write, QinglongActionPacket::read, QinglongActionPacket::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(46, FactionFortunePacket.class, FactionFortunePacket::encode, FactionFortunePacket::decode, FactionFortunePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 48, registered before 47.
        TAOTIE_CHANNEL.registerMessage(48, FortuneBoardPacket.class, FortuneBoardPacket::encode, FortuneBoardPacket::decode, FortuneBoardPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(47, MowuFusionProgressPacket.class, MowuFusionProgressPacket::encode, MowuFusionProgressPacket::decode, MowuFusionProgressPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        TAOTIE_CHANNEL.registerMessage(49, SyncLifespanPacket.class, SyncLifespanPacket::encode, SyncLifespanPacket::decode, SyncLifespanPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel numbers 51 and 52 come before 50, which is registered two entries later.
        TAOTIE_CHANNEL.registerMessage(51, DiscipleTrainingActionPacket.class, DiscipleTrainingActionPacket::encode, DiscipleTrainingActionPacket::decode, DiscipleTrainingActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(52, DiscipleTrainingSnapshotPacket.class, DiscipleTrainingSnapshotPacket::encode, DiscipleTrainingSnapshotPacket::decode, DiscipleTrainingSnapshotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Second-channel number 50, another class whose serializers are named write and read.
        TAOTIE_CHANNEL.registerMessage(50, LongBeastInteractPacket.class, LongBeastInteractPacket::write, LongBeastInteractPacket::read, LongBeastInteractPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        TAOTIE_CHANNEL.registerMessage(53, ToggleAutoSedimentationPacket.class, ToggleAutoSedimentationPacket::encode, ToggleAutoSedimentationPacket::decode, ToggleAutoSedimentationPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Second-channel number 54, the highest in this table. With 40 also unassigned, a new
        // entry here can take 40 or any number from 55 up.
        TAOTIE_CHANNEL.registerMessage(54, JiangshiRemovePaperPacket.class, JiangshiRemovePaperPacket::encode, JiangshiRemovePaperPacket::decode, JiangshiRemovePaperPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Runs only after every registration on both channels has been made. id counts main
        // registrations, so id > 256 means a discriminator of 256 or more was handed out; the
        // second channel's literal numbers are not covered. When it throws, register() exits
        // before the storage bag transport below is installed.
        if (id > 256) {
            // The message carries the final counter, which equals the number of main
            // registrations. With the list as it stands that is 256, which passes.
            throw new IllegalStateException("Main network channel exceeds Forge byte discriminator capacity: " + id);
        }
        // Reached only when the capacity check passes, so the transport is installed after every
        // message, including StorageBagSearchPacket (176) and StorageBagMirrorPacket (177), is
        // already in the main table. It passes StorageBagMirrorPacket's static NETWORK_TRANSPORT
        // to StorageBagMenu.
        StorageBagMenu.installSearchTransport(StorageBagMirrorPacket.NETWORK_TRANSPORT);
    }
}
