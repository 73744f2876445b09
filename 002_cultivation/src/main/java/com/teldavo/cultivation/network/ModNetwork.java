/*
 * Builds one Forge SimpleChannel for the messages listed below and gives each message class a
 * numeric index on it. The channel is created once, when the class is first loaded. It refuses any
 * peer whose announced protocol string differs from the local one. register() then binds each
 * class to its encode, decode and handle functions in a fixed order, numbering them upward from 0.
 * The sender writes that number and the receiver looks it up, so both sides must run register()
 * with the same order; some entries also limit which way the message may travel.
 */
package com.teldavo.cultivation.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static members, the shared channel and the registration routine, so there is no
 * per-instance state to read or write.
 */
public final class ModNetwork {
    /**
     * Announced to the peer during the handshake and compared for exact string equality by both
     * predicates below. Adding, removing or reordering a line in register() shifts indexes. A
     * client and server built from different lists therefore need different strings here, so that
     * this check keeps them from connecting.
     */
    private static final String PROTOCOL_VERSION = "34";

    /**
     * Created during static initialization, so the first access to ModNetwork opens the channel
     * under the id teldavo_cultivation:main. The supplier gives the local version, the first
     * predicate decides whether a client accepts the server's version, and the second decides
     * whether a server accepts the client's. Both require exact equality, so any other string
     * fails the check and the connection is refused. Calling equals on the constant rather than on
     * the argument means a null version fails the check instead of throwing.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Private and empty so the class cannot be instantiated; every member is reached statically.
     */
    private ModNetwork() {
    }

    /**
     * Binds each message class to an index, a codec and a handler. It must run on both the client
     * and the server, and it must finish before the first message is sent, since a class not yet
     * registered has no index to be written under. Each registerMessage call takes the current id
     * and then increments it, so a line's position alone fixes its index.
     */
    public static void register() {
        // Starts at 0, so the n-th registration below gets index n minus 1. For example, the
        // twelfth line, BeginChargeSpellPacket, is registered with index 11.
        int id = 0;
        // For each message the channel calls encode to write an outgoing instance into the buffer,
        // decode to build a new instance from an incoming buffer, and handle to act on it on the
        // receiving side. A class's encode and decode must write and read the same fields in the
        // same order; otherwise every later field of that message is read from the wrong bytes.
        // Entries with no direction argument, like this one, are accepted whichever way they
        // travel.
        CHANNEL.registerMessage(id++, SyncCultivationDataPacket.class, SyncCultivationDataPacket::encode, SyncCultivationDataPacket::decode, SyncCultivationDataPacket::handle);
        CHANNEL.registerMessage(id++, QiAbsorbedPacket.class, QiAbsorbedPacket::encode, QiAbsorbedPacket::decode, QiAbsorbedPacket::handle);
        CHANNEL.registerMessage(id++, SetMeditatingPacket.class, SetMeditatingPacket::encode, SetMeditatingPacket::decode, SetMeditatingPacket::handle);
        CHANNEL.registerMessage(id++, SetTimeAccelerationPacket.class, SetTimeAccelerationPacket::encode, SetTimeAccelerationPacket::decode, SetTimeAccelerationPacket::handle);
        // Index 4. Server-bound and client-bound messages draw from one shared sequence, so the
        // direction of a message has no effect on its number.
        CHANNEL.registerMessage(id++, RequestBreakthroughPacket.class, RequestBreakthroughPacket::encode, RequestBreakthroughPacket::decode, RequestBreakthroughPacket::handle);
        CHANNEL.registerMessage(id++, ToggleSpellPacket.class, ToggleSpellPacket::encode, ToggleSpellPacket::decode, ToggleSpellPacket::handle);
        CHANNEL.registerMessage(id++, SetSpellTerrainDestructionPacket.class, SetSpellTerrainDestructionPacket::encode, SetSpellTerrainDestructionPacket::decode, SetSpellTerrainDestructionPacket::handle);
        // The trailing Optional of a NetworkDirection limits this message to one way.
        // PLAY_TO_SERVER means the client sends it and the server handles it, and the channel does
        // not hand it to the handler if it arrives the other way. This is the eighth registration,
        // so it gets index 7.
        CHANNEL.registerMessage(id++, EquipSpellPacket.class, EquipSpellPacket::encode, EquipSpellPacket::decode, EquipSpellPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SelectSpellSlotPacket.class, SelectSpellSlotPacket::encode, SelectSpellSlotPacket::decode, SelectSpellSlotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 9. Each line simply takes the next number. Inserting or removing a registration
        // above any line moves every later line by one, which is why both sides need the identical
        // order.
        CHANNEL.registerMessage(id++, CastSpellPacket.class, CastSpellPacket::encode, CastSpellPacket::decode, CastSpellPacket::handle);
        CHANNEL.registerMessage(id++, EquipTechniquePacket.class, EquipTechniquePacket::encode, EquipTechniquePacket::decode, EquipTechniquePacket::handle);
        CHANNEL.registerMessage(id++, BeginChargeSpellPacket.class, BeginChargeSpellPacket::encode, BeginChargeSpellPacket::decode, BeginChargeSpellPacket::handle);
        CHANNEL.registerMessage(id++, EndChargeSpellPacket.class, EndChargeSpellPacket::encode, EndChargeSpellPacket::decode, EndChargeSpellPacket::handle);
        CHANNEL.registerMessage(id++, QiShieldHitPacket.class, QiShieldHitPacket::encode, QiShieldHitPacket::decode, QiShieldHitPacket::handle);
        CHANNEL.registerMessage(id++, PersonalSpiritShieldPacket.class, PersonalSpiritShieldPacket::encode, PersonalSpiritShieldPacket::decode, PersonalSpiritShieldPacket::handle);
        // Index 15, directly after index 14 on the line above. Two messages never share an index,
        // because id is incremented once per call and never reset within register().
        CHANNEL.registerMessage(id++, PersonalSpiritShieldStatusPacket.class, PersonalSpiritShieldStatusPacket::encode, PersonalSpiritShieldStatusPacket::decode, PersonalSpiritShieldStatusPacket::handle);
        CHANNEL.registerMessage(id++, FireSwordAuraPacket.class, FireSwordAuraPacket::encode, FireSwordAuraPacket::decode, FireSwordAuraPacket::handle);
        // Index 17, restricted to client-to-server traffic. Its neighbours on either side pass no
        // direction and stay accepted both ways.
        CHANNEL.registerMessage(id++, ExecuteCultivatorTradePacket.class, ExecuteCultivatorTradePacket::encode, ExecuteCultivatorTradePacket::decode, ExecuteCultivatorTradePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncCultivatorOffersPacket.class, SyncCultivatorOffersPacket::encode, SyncCultivatorOffersPacket::decode, SyncCultivatorOffersPacket::handle);
        CHANNEL.registerMessage(id++, SelectCultivatorOfferPacket.class, SelectCultivatorOfferPacket::encode, SelectCultivatorOfferPacket::decode, SelectCultivatorOfferPacket::handle);
        CHANNEL.registerMessage(id++, SyncCultivatorInventoryPacket.class, SyncCultivatorInventoryPacket::encode, SyncCultivatorInventoryPacket::decode, SyncCultivatorInventoryPacket::handle);
        // Index 21. A peer whose list differed at or before this point would decode index 21 as a
        // different class. That mismatch is only kept out when the two sides carry different
        // protocol strings.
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
        // Index 32. Sender and receiver agree on this number only because both ran register() with
        // this same list. No class name travels with the message, only the index and the encoded
        // fields.
        CHANNEL.registerMessage(id++, OpenIdentityDrawPacket.class, OpenIdentityDrawPacket::encode, OpenIdentityDrawPacket::decode, OpenIdentityDrawPacket::handle);
        CHANNEL.registerMessage(id++, RevealNextCardPacket.class, RevealNextCardPacket::encode, RevealNextCardPacket::decode, RevealNextCardPacket::handle);
        CHANNEL.registerMessage(id++, ConfirmIdentityDrawPacket.class, ConfirmIdentityDrawPacket::encode, ConfirmIdentityDrawPacket::decode, ConfirmIdentityDrawPacket::handle);
        // Index 35. The channel picks the decoder and handler by the index read from the buffer,
        // so each class's handle runs only for messages decoded under that class's own index.
        CHANNEL.registerMessage(id++, SpendZhenyuanPacket.class, SpendZhenyuanPacket::encode, SpendZhenyuanPacket::decode, SpendZhenyuanPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationNamePacket.class, SetFormationNamePacket::encode, SetFormationNamePacket::decode, SetFormationNamePacket::handle);
        CHANNEL.registerMessage(id++, SyncFormationFlagsPacket.class, SyncFormationFlagsPacket::encode, SyncFormationFlagsPacket::decode, SyncFormationFlagsPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationFlagRadiusPacket.class, SetFormationFlagRadiusPacket::encode, SetFormationFlagRadiusPacket::decode, SetFormationFlagRadiusPacket::handle);
        CHANNEL.registerMessage(id++, SetFormationFlagPreviewPacket.class, SetFormationFlagPreviewPacket::encode, SetFormationFlagPreviewPacket::decode, SetFormationFlagPreviewPacket::handle);
        CHANNEL.registerMessage(id++, SyncFormationPreviewPacket.class, SyncFormationPreviewPacket::encode, SyncFormationPreviewPacket::decode, SyncFormationPreviewPacket::handle);
        // Index 41. Direction-free entries such as this one can be received by either side,
        // because the channel applies no direction check to them.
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
        // Index 56, and the first PLAY_TO_CLIENT entry in the list. The server sends it and the
        // client handles it, so it is not handled if it reaches the server.
        CHANNEL.registerMessage(id++, DharmaBodyManifestationPacket.class, DharmaBodyManifestationPacket::encode, DharmaBodyManifestationPacket::decode, DharmaBodyManifestationPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, VoidEscapeEntryEffectPacket.class, VoidEscapeEntryEffectPacket::encode, VoidEscapeEntryEffectPacket::decode, VoidEscapeEntryEffectPacket::handle);
        CHANNEL.registerMessage(id++, ChooseOriginPacket.class, ChooseOriginPacket::encode, ChooseOriginPacket::decode, ChooseOriginPacket::handle);
        CHANNEL.registerMessage(id++, OriginRandomizedPacket.class, OriginRandomizedPacket::encode, OriginRandomizedPacket::decode, OriginRandomizedPacket::handle);
        CHANNEL.registerMessage(id++, VoidStepPacket.class, VoidStepPacket::encode, VoidStepPacket::decode, VoidStepPacket::handle);
        CHANNEL.registerMessage(id++, ToggleBodyDefensePacket.class, ToggleBodyDefensePacket::encode, ToggleBodyDefensePacket::decode, ToggleBodyDefensePacket::handle);
        CHANNEL.registerMessage(id++, ToggleBonusCategoryPacket.class, ToggleBonusCategoryPacket::encode, ToggleBonusCategoryPacket::decode, ToggleBonusCategoryPacket::handle);
        // Index 63. The method references spell out the fully qualified class name. It names the
        // same class as the simple name in the class literal, since both resolve to this package.
        CHANNEL.registerMessage(id++, SoulStatePacket.class, com.teldavo.cultivation.network.SoulStatePacket::encode, com.teldavo.cultivation.network.SoulStatePacket::decode, com.teldavo.cultivation.network.SoulStatePacket::handle);
        CHANNEL.registerMessage(id++, OpenReincarnationPacket.class, OpenReincarnationPacket::encode, OpenReincarnationPacket::decode, OpenReincarnationPacket::handle);
        CHANNEL.registerMessage(id++, ReincarnationChoicePacket.class, ReincarnationChoicePacket::encode, ReincarnationChoicePacket::decode, ReincarnationChoicePacket::handle);
        CHANNEL.registerMessage(id++, RequestReincarnationScreenPacket.class, RequestReincarnationScreenPacket::encode, RequestReincarnationScreenPacket::decode, RequestReincarnationScreenPacket::handle);
        CHANNEL.registerMessage(id++, RequestGoDifuPacket.class, RequestGoDifuPacket::encode, RequestGoDifuPacket::decode, RequestGoDifuPacket::handle);
        CHANNEL.registerMessage(id++, SetCultivationNamePacket.class, SetCultivationNamePacket::encode, SetCultivationNamePacket::decode, SetCultivationNamePacket::handle);
        CHANNEL.registerMessage(id++, CycleGenderPacket.class, CycleGenderPacket::encode, CycleGenderPacket::decode, CycleGenderPacket::handle);
        CHANNEL.registerMessage(id++, SoulHookVisualPacket.class, SoulHookVisualPacket::encode, SoulHookVisualPacket::decode, SoulHookVisualPacket::handle);
        CHANNEL.registerMessage(id++, SoulHookProgressPacket.class, SoulHookProgressPacket::encode, SoulHookProgressPacket::decode, SoulHookProgressPacket::handle);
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
        // Index 86. This line and every line through index 101 pass no direction, so each of them
        // stays accepted from either side.
        CHANNEL.registerMessage(id++, ToggleBagAutoPickupPacket.class, ToggleBagAutoPickupPacket::encode, ToggleBagAutoPickupPacket::decode, ToggleBagAutoPickupPacket::handle);
        CHANNEL.registerMessage(id++, SectTokenGuidePacket.class, SectTokenGuidePacket::encode, SectTokenGuidePacket::decode, SectTokenGuidePacket::handle);
        CHANNEL.registerMessage(id++, ScrollStorageBagPacket.class, ScrollStorageBagPacket::encode, ScrollStorageBagPacket::decode, ScrollStorageBagPacket::handle);
        CHANNEL.registerMessage(id++, SurgingWaveCastVisualPacket.class, SurgingWaveCastVisualPacket::encode, SurgingWaveCastVisualPacket::decode, SurgingWaveCastVisualPacket::handle);
        CHANNEL.registerMessage(id++, LightningArcVisualPacket.class, LightningArcVisualPacket::encode, LightningArcVisualPacket::decode, LightningArcVisualPacket::handle);
        CHANNEL.registerMessage(id++, FlameDashVisualPacket.class, FlameDashVisualPacket::encode, FlameDashVisualPacket::decode, FlameDashVisualPacket::handle);
        CHANNEL.registerMessage(id++, VerdantBindCastVisualPacket.class, VerdantBindCastVisualPacket::encode, VerdantBindCastVisualPacket::decode, VerdantBindCastVisualPacket::handle);
        CHANNEL.registerMessage(id++, ThunderBlinkVisualPacket.class, ThunderBlinkVisualPacket::encode, ThunderBlinkVisualPacket::decode, ThunderBlinkVisualPacket::handle);
        CHANNEL.registerMessage(id++, MirrorWaterCloneVisualPacket.class, MirrorWaterCloneVisualPacket::encode, MirrorWaterCloneVisualPacket::decode, MirrorWaterCloneVisualPacket::handle);
        CHANNEL.registerMessage(id++, BloodthirstBladeFeedbackPacket.class, BloodthirstBladeFeedbackPacket::encode, BloodthirstBladeFeedbackPacket::decode, BloodthirstBladeFeedbackPacket::handle);
        CHANNEL.registerMessage(id++, SectOverheadCombatVisibilityPacket.class, SectOverheadCombatVisibilityPacket::encode, SectOverheadCombatVisibilityPacket::decode, SectOverheadCombatVisibilityPacket::handle);
        CHANNEL.registerMessage(id++, LeaveSectPacket.class, LeaveSectPacket::encode, LeaveSectPacket::decode, LeaveSectPacket::handle);
        CHANNEL.registerMessage(id++, OpenSectShopPacket.class, OpenSectShopPacket::encode, OpenSectShopPacket::decode, OpenSectShopPacket::handle);
        CHANNEL.registerMessage(id++, RemoveDeceasedCardPacket.class, RemoveDeceasedCardPacket::encode, RemoveDeceasedCardPacket::decode, RemoveDeceasedCardPacket::handle);
        CHANNEL.registerMessage(id++, SwordFlightStatePacket.class, SwordFlightStatePacket::encode, SwordFlightStatePacket::decode, SwordFlightStatePacket::handle);
        CHANNEL.registerMessage(id++, SectShopExactQuantityPacket.class, SectShopExactQuantityPacket::encode, SectShopExactQuantityPacket::decode, SectShopExactQuantityPacket::handle);
        // Index 102. From this line to the end of the list, every registration passes an explicit
        // direction, either PLAY_TO_CLIENT or PLAY_TO_SERVER depending on which side sends the
        // message.
        CHANNEL.registerMessage(id++, PlayerOverheadVitalsPacket.class, PlayerOverheadVitalsPacket::encode, PlayerOverheadVitalsPacket::decode, PlayerOverheadVitalsPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, DomainBleedingLevelPacket.class, DomainBleedingLevelPacket::encode, DomainBleedingLevelPacket::decode, DomainBleedingLevelPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, BloodShadowDashHoldPacket.class, BloodShadowDashHoldPacket::encode, BloodShadowDashHoldPacket::decode, BloodShadowDashHoldPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipEscapeTechniquePacket.class, EquipEscapeTechniquePacket::encode, EquipEscapeTechniquePacket::decode, EquipEscapeTechniquePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EscapeTechniqueInputPacket.class, EscapeTechniqueInputPacket::encode, EscapeTechniqueInputPacket::decode, EscapeTechniqueInputPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SetEscapeWheelSlotPacket.class, SetEscapeWheelSlotPacket::encode, SetEscapeWheelSlotPacket::decode, SetEscapeWheelSlotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ThunderCruiseStatePacket.class, ThunderCruiseStatePacket::encode, ThunderCruiseStatePacket::decode, ThunderCruiseStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, ItemShieldPassthroughPacket.class, ItemShieldPassthroughPacket::encode, ItemShieldPassthroughPacket::decode, ItemShieldPassthroughPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 110, PLAY_TO_SERVER. Only a client sends it, and it is handled only when it
        // reaches the server.
        CHANNEL.registerMessage(id++, OpenCultivationEquipPacket.class, OpenCultivationEquipPacket::encode, OpenCultivationEquipPacket::decode, OpenCultivationEquipPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ScrollStorageNetworkPacket.class, ScrollStorageNetworkPacket::encode, ScrollStorageNetworkPacket::decode, ScrollStorageNetworkPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, KunlunRootStrikePacket.class, KunlunRootStrikePacket::encode, KunlunRootStrikePacket::decode, KunlunRootStrikePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncKunlunRootStrikeReadyPacket.class, SyncKunlunRootStrikeReadyPacket::encode, SyncKunlunRootStrikeReadyPacket::decode, SyncKunlunRootStrikeReadyPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SyncKunlunRootTargetMarkerPacket.class, SyncKunlunRootTargetMarkerPacket::encode, SyncKunlunRootTargetMarkerPacket::decode, SyncKunlunRootTargetMarkerPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TechniqueSlotActionPacket.class, TechniqueSlotActionPacket::encode, TechniqueSlotActionPacket::decode, TechniqueSlotActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipmentSlotActionPacket.class, EquipmentSlotActionPacket::encode, EquipmentSlotActionPacket::decode, EquipmentSlotActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 117, PLAY_TO_CLIENT. Only the server sends it, and the channel does not hand it to
        // a handler if it reaches the server.
        CHANNEL.registerMessage(id++, SyncStorageNetworkSnapshotPacket.class, SyncStorageNetworkSnapshotPacket::encode, SyncStorageNetworkSnapshotPacket::decode, SyncStorageNetworkSnapshotPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, TransferStorageNetworkRecipePacket.class, TransferStorageNetworkRecipePacket::encode, TransferStorageNetworkRecipePacket::decode, TransferStorageNetworkRecipePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SetStorageNetworkSearchPacket.class, SetStorageNetworkSearchPacket::encode, SetStorageNetworkSearchPacket::decode, SetStorageNetworkSearchPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncStorageNetworkSearchAckPacket.class, SyncStorageNetworkSearchAckPacket::encode, SyncStorageNetworkSearchAckPacket::decode, SyncStorageNetworkSearchAckPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StorageNetworkSlotActionPacket.class, StorageNetworkSlotActionPacket::encode, StorageNetworkSlotActionPacket::decode, StorageNetworkSlotActionPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TreasureWheelSwapPacket.class, TreasureWheelSwapPacket::encode, TreasureWheelSwapPacket::decode, TreasureWheelSwapPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, EquipmentProcVisualPacket.class, EquipmentProcVisualPacket::encode, EquipmentProcVisualPacket::decode, EquipmentProcVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Index 124, PLAY_TO_SERVER. It is handled only on the server side of the connection.
        CHANNEL.registerMessage(id++, ActivateTreasureLeftClickPacket.class, ActivateTreasureLeftClickPacket::encode, ActivateTreasureLeftClickPacket::decode, ActivateTreasureLeftClickPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, TreasureAbilityVisualPacket.class, TreasureAbilityVisualPacket::encode, TreasureAbilityVisualPacket::decode, TreasureAbilityVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SetProcCooldownSyncPacket.class, SetProcCooldownSyncPacket::encode, SetProcCooldownSyncPacket::decode, SetProcCooldownSyncPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, StormRiftVisualPacket.class, StormRiftVisualPacket::encode, StormRiftVisualPacket::decode, StormRiftVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, CompleteTalismanPacket.class, CompleteTalismanPacket::encode, CompleteTalismanPacket::decode, CompleteTalismanPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, UpdateTalismanDraftPacket.class, UpdateTalismanDraftPacket::encode, UpdateTalismanDraftPacket::decode, UpdateTalismanDraftPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SetRealmLearningRestrictionsPacket.class, SetRealmLearningRestrictionsPacket::encode, SetRealmLearningRestrictionsPacket::decode, SetRealmLearningRestrictionsPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, CastCustomSpellPacket.class, CastCustomSpellPacket::encode, CastCustomSpellPacket::decode, CastCustomSpellPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, ForgetCustomSpellPacket.class, ForgetCustomSpellPacket::encode, ForgetCustomSpellPacket::decode, ForgetCustomSpellPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, PoisonMistVisualPacket.class, PoisonMistVisualPacket::encode, PoisonMistVisualPacket::decode, PoisonMistVisualPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, GiftCultivatorItemPacket.class, GiftCultivatorItemPacket::encode, GiftCultivatorItemPacket::decode, GiftCultivatorItemPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Index 135. This class is registered separately from ExecuteCultivatorTradePacket at
        // index 17, with its own codec and handler. The channel tells the two apart only by their
        // index.
        CHANNEL.registerMessage(id++, ExecuteCultivatorTradeV2Packet.class, ExecuteCultivatorTradeV2Packet::encode, ExecuteCultivatorTradeV2Packet::decode, ExecuteCultivatorTradeV2Packet::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncCultivatorInteractionStatePacket.class, SyncCultivatorInteractionStatePacket::encode, SyncCultivatorInteractionStatePacket::decode, SyncCultivatorInteractionStatePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, RequestCultivatorGiftQuotePacket.class, RequestCultivatorGiftQuotePacket::encode, RequestCultivatorGiftQuotePacket::decode, RequestCultivatorGiftQuotePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, SyncCultivatorGiftQuotePacket.class, SyncCultivatorGiftQuotePacket::encode, SyncCultivatorGiftQuotePacket::decode, SyncCultivatorGiftQuotePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, SelectSpellWheelPagePacket.class, SelectSpellWheelPagePacket::encode, SelectSpellWheelPagePacket::decode, SelectSpellWheelPagePacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, OrbitShieldSyncPacket.class, OrbitShieldSyncPacket::encode, OrbitShieldSyncPacket::decode, OrbitShieldSyncPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Last registration, index 141, so 142 messages are registered in all. Forge writes the
        // index as a single unsigned byte, which allows indexes up to 255, so the list has room
        // for 114 more entries.
        CHANNEL.registerMessage(id++, SetBonusCategoryIntensityPacket.class, SetBonusCategoryIntensityPacket::encode, SetBonusCategoryIntensityPacket::decode, SetBonusCategoryIntensityPacket::handle, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }
}
