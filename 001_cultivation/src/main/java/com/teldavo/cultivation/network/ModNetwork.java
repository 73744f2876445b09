/*
 * Declares the single Forge SimpleChannel the mod uses and binds each message class to a numeric
 * discriminator, an encoder, a decoder and a handler. The channel's version supplier and both
 * acceptance predicates use the same constant, so a client and server only connect when both
 * report it. register assigns ids by counting up from zero in statement order, so a message's wire
 * id depends solely on its position in the method. Both sides must run the identical sequence, or
 * an incoming packet would be decoded as a different class. Most entries accept either direction;
 * the final eight pin one with NetworkDirection.
 */
package com.teldavo.cultivation.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Static holder only: the channel and its registrations live at class level, so there is one
 * channel shared by all code that reads ModNetwork.CHANNEL.
 */
public final class ModNetwork {
    /**
     * Both acceptance predicates below compare this string exactly. Changing it makes peers that
     * still carry the old value fail the connection, which keeps mismatched id orders or packet
     * layouts from ever talking.
     */
    private static final String PROTOCOL_VERSION = "4";
    /**
     * Forge calls the supplier to advertise this side's version and the two predicates to test the
     * remote client's and the remote server's version. With String::equals on both, no range of
     * versions is tolerated, only the same string. The channel is built during class
     * initialisation, which completes before register, a static method of this class, can run.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("teldavo_cultivation", "main"),
        () -> PROTOCOL_VERSION,
        PROTOCOL_VERSION::equals,
        PROTOCOL_VERSION::equals
    );

    /**
     * Private and empty so the class cannot be instantiated; everything is reached statically.
     */
    private ModNetwork() {
    }

    /**
     * Each call passes the message class, a reference that writes an instance to a buffer, one
     * that reads an instance back, and one that runs on receipt, all tied together by the
     * discriminator. The method has no guard of its own, so callers decide when and how often it
     * runs, and it must have run before any of these messages is sent or received.
     */
    public static void register() {
        // Local counter used with post-increment: each call receives the current value and leaves
        // it one higher, so the first message gets 0, the second 1, and so on. Because the counter
        // lives only in this method, ids follow purely from call order.
        int id = 0;
        // Takes id 0. Whatever encode writes, decode must read back in the same order and types,
        // since decode receives the buffer positioned just after the discriminator.
        CHANNEL.registerMessage(id++, SyncCultivationDataPacket.class, SyncCultivationDataPacket::encode, SyncCultivationDataPacket::decode, SyncCultivationDataPacket::handle);
        // Id 1. The method references are checked at compile time, so a packet class lacking an
        // encode, decode or handle of a fitting shape fails the build rather than failing at
        // runtime.
        CHANNEL.registerMessage(id++, QiAbsorbedPacket.class, QiAbsorbedPacket::encode, QiAbsorbedPacket::decode, QiAbsorbedPacket::handle);
        // Id 2. No direction argument is given, so the channel itself does not restrict which side
        // may send or receive this message; any such check has to live in its handler.
        CHANNEL.registerMessage(id++, SetMeditatingPacket.class, SetMeditatingPacket::encode, SetMeditatingPacket::decode, SetMeditatingPacket::handle);
        CHANNEL.registerMessage(id++, SetTimeAccelerationPacket.class, SetTimeAccelerationPacket::encode, SetTimeAccelerationPacket::decode, SetTimeAccelerationPacket::handle);
        // Id 4. Moving this line up or down changes the id of this message and of every message it
        // passes, which breaks connections with a peer built from the earlier order unless
        // PROTOCOL_VERSION also changes.
        CHANNEL.registerMessage(id++, RequestBreakthroughPacket.class, RequestBreakthroughPacket::encode, RequestBreakthroughPacket::decode, RequestBreakthroughPacket::handle);
        CHANNEL.registerMessage(id++, ToggleSpellPacket.class, ToggleSpellPacket::encode, ToggleSpellPacket::decode, ToggleSpellPacket::handle);
        CHANNEL.registerMessage(id++, SetSpellTerrainDestructionPacket.class, SetSpellTerrainDestructionPacket::encode, SetSpellTerrainDestructionPacket::decode, SetSpellTerrainDestructionPacket::handle);
        CHANNEL.registerMessage(id++, EquipSpellPacket.class, EquipSpellPacket::encode, EquipSpellPacket::decode, EquipSpellPacket::handle);
        CHANNEL.registerMessage(id++, SelectSpellSlotPacket.class, SelectSpellSlotPacket::encode, SelectSpellSlotPacket::decode, SelectSpellSlotPacket::handle);
        CHANNEL.registerMessage(id++, CastSpellPacket.class, CastSpellPacket::encode, CastSpellPacket::decode, CastSpellPacket::handle);
        // Id 10, the last of the eleven opening registrations that carry no group comment; the
        // next message starts at 11.
        CHANNEL.registerMessage(id++, EquipTechniquePacket.class, EquipTechniquePacket::encode, EquipTechniquePacket::decode, EquipTechniquePacket::handle);
        // BEGIN / END charge spell packets.
        CHANNEL.registerMessage(id++, BeginChargeSpellPacket.class, BeginChargeSpellPacket::encode, BeginChargeSpellPacket::decode, BeginChargeSpellPacket::handle);
        // Id 12, directly after the begin message at 11. The two only need the same relative order
        // on both sides; adjacency is not required by the channel.
        CHANNEL.registerMessage(id++, EndChargeSpellPacket.class, EndChargeSpellPacket::encode, EndChargeSpellPacket::decode, EndChargeSpellPacket::handle);
        // Qi Shield hit cue.
        CHANNEL.registerMessage(id++, QiShieldHitPacket.class, QiShieldHitPacket::encode, QiShieldHitPacket::decode, QiShieldHitPacket::handle);
        // Personal Spirit Shield toggle.
        CHANNEL.registerMessage(id++, PersonalSpiritShieldPacket.class, PersonalSpiritShieldPacket::encode, PersonalSpiritShieldPacket::decode, PersonalSpiritShieldPacket::handle);
        // Personal Spirit Shield status.
        CHANNEL.registerMessage(id++, PersonalSpiritShieldStatusPacket.class, PersonalSpiritShieldStatusPacket::encode, PersonalSpiritShieldStatusPacket::decode, PersonalSpiritShieldStatusPacket::handle);
        // Fire sword aura.
        CHANNEL.registerMessage(id++, FireSwordAuraPacket.class, FireSwordAuraPacket::encode, FireSwordAuraPacket::decode, FireSwordAuraPacket::handle);
        // Cultivator trading packets.
        CHANNEL.registerMessage(id++, ExecuteCultivatorTradePacket.class, ExecuteCultivatorTradePacket::encode, ExecuteCultivatorTradePacket::decode, ExecuteCultivatorTradePacket::handle);
        // Id 18. The trade group spans ids 17 to 19; inserting a new trade message inside the
        // group instead of at the end of the method renumbers everything from that point on.
        CHANNEL.registerMessage(id++, SyncCultivatorOffersPacket.class, SyncCultivatorOffersPacket::encode, SyncCultivatorOffersPacket::decode, SyncCultivatorOffersPacket::handle);
        // Id 19, the last of the three trade-group entries; the inventory sync that follows takes
        // 20.
        CHANNEL.registerMessage(id++, SelectCultivatorOfferPacket.class, SelectCultivatorOfferPacket::encode, SelectCultivatorOfferPacket::decode, SelectCultivatorOfferPacket::handle);
        // Cultivator inventory list.
        CHANNEL.registerMessage(id++, SyncCultivatorInventoryPacket.class, SyncCultivatorInventoryPacket::encode, SyncCultivatorInventoryPacket::decode, SyncCultivatorInventoryPacket::handle);
        // Sundry trading.
        CHANNEL.registerMessage(id++, ExecuteSundryTradePacket.class, ExecuteSundryTradePacket::encode, ExecuteSundryTradePacket::decode, ExecuteSundryTradePacket::handle);
        // Alchemy ghost-button toggle.
        CHANNEL.registerMessage(id++, ToggleAlchemyGhostPacket.class, ToggleAlchemyGhostPacket::encode, ToggleAlchemyGhostPacket::decode, ToggleAlchemyGhostPacket::handle);
        // Alchemy craft execute.
        CHANNEL.registerMessage(id++, ExecuteAlchemyPacket.class, ExecuteAlchemyPacket::encode, ExecuteAlchemyPacket::decode, ExecuteAlchemyPacket::handle);
        // Alchemy recipe-card auto-fill.
        CHANNEL.registerMessage(id++, AutoFillRecipePacket.class, AutoFillRecipePacket::encode, AutoFillRecipePacket::decode, AutoFillRecipePacket::handle);
        // Air jump.
        CHANNEL.registerMessage(id++, AirJumpPacket.class, AirJumpPacket::encode, AirJumpPacket::decode, AirJumpPacket::handle);
        // Shadow step.
        CHANNEL.registerMessage(id++, ShadowStepPacket.class, ShadowStepPacket::encode, ShadowStepPacket::decode, ShadowStepPacket::handle);
        // Refining ghost-button toggle.
        CHANNEL.registerMessage(id++, ToggleRefiningGhostPacket.class, ToggleRefiningGhostPacket::encode, ToggleRefiningGhostPacket::decode, ToggleRefiningGhostPacket::handle);
        // Refining craft execute.
        CHANNEL.registerMessage(id++, ExecuteRefiningPacket.class, ExecuteRefiningPacket::encode, ExecuteRefiningPacket::decode, ExecuteRefiningPacket::handle);
        // Refining recipe-card auto-fill.
        CHANNEL.registerMessage(id++, AutoFillRefiningRecipePacket.class, AutoFillRefiningRecipePacket::encode, AutoFillRefiningRecipePacket::decode, AutoFillRefiningRecipePacket::handle);
        // Refining auto-retry toggle.
        CHANNEL.registerMessage(id++, SetRefiningAutoRetryPacket.class, SetRefiningAutoRetryPacket::encode, SetRefiningAutoRetryPacket::decode, SetRefiningAutoRetryPacket::handle);
        // Formation flag toggle.
        CHANNEL.registerMessage(id++, ToggleFormationPacket.class, ToggleFormationPacket::encode, ToggleFormationPacket::decode, ToggleFormationPacket::handle);
        // Identity-draw GUI open / reveal / confirm flow.
        CHANNEL.registerMessage(id++, OpenIdentityDrawPacket.class, OpenIdentityDrawPacket::encode, OpenIdentityDrawPacket::decode, OpenIdentityDrawPacket::handle);
        // Id 33, between the open message at 32 and the confirm message at 34. The order of these
        // three registrations fixes their ids but imposes no order on when they are sent.
        CHANNEL.registerMessage(id++, RevealNextCardPacket.class, RevealNextCardPacket::encode, RevealNextCardPacket::decode, RevealNextCardPacket::handle);
        // Id 34. Any sequencing of the open, reveal and confirm steps is up to their handlers; the
        // channel delivers each message on its own.
        CHANNEL.registerMessage(id++, ConfirmIdentityDrawPacket.class, ConfirmIdentityDrawPacket::encode, ConfirmIdentityDrawPacket::decode, ConfirmIdentityDrawPacket::handle);
        // Zhenyuan spending.
        CHANNEL.registerMessage(id++, SpendZhenyuanPacket.class, SpendZhenyuanPacket::encode, SpendZhenyuanPacket::decode, SpendZhenyuanPacket::handle);
        // Formation flag rename.
        CHANNEL.registerMessage(id++, SetFormationNamePacket.class, SetFormationNamePacket::encode, SetFormationNamePacket::decode, SetFormationNamePacket::handle);
        // Formation flag sync.
        CHANNEL.registerMessage(id++, SyncFormationFlagsPacket.class, SyncFormationFlagsPacket::encode, SyncFormationFlagsPacket::decode, SyncFormationFlagsPacket::handle);
        // Formation flag radius + preview toggle.
        CHANNEL.registerMessage(id++, SetFormationFlagRadiusPacket.class, SetFormationFlagRadiusPacket::encode, SetFormationFlagRadiusPacket::decode, SetFormationFlagRadiusPacket::handle);
        // Id 39, paired with the radius message at 38 under one group comment.
        CHANNEL.registerMessage(id++, SetFormationFlagPreviewPacket.class, SetFormationFlagPreviewPacket::encode, SetFormationFlagPreviewPacket::decode, SetFormationFlagPreviewPacket::handle);
        // Formation preview snapshot.
        CHANNEL.registerMessage(id++, SyncFormationPreviewPacket.class, SyncFormationPreviewPacket::encode, SyncFormationPreviewPacket::decode, SyncFormationPreviewPacket::handle);
        // Dome snapshot.
        CHANNEL.registerMessage(id++, SyncDomePacket.class, SyncDomePacket::encode, SyncDomePacket::decode, SyncDomePacket::handle);
        // Sect-shield ripple.
        CHANNEL.registerMessage(id++, SectShieldRipplePacket.class, SectShieldRipplePacket::encode, SectShieldRipplePacket::decode, SectShieldRipplePacket::handle);
        // Time-stasis domain visual.
        CHANNEL.registerMessage(id++, TimeStasisDomainPacket.class, TimeStasisDomainPacket::encode, TimeStasisDomainPacket::decode, TimeStasisDomainPacket::handle);
        // Time-stasis target visual.
        CHANNEL.registerMessage(id++, TimeStasisTargetPacket.class, TimeStasisTargetPacket::encode, TimeStasisTargetPacket::decode, TimeStasisTargetPacket::handle);
        // Spirit-lock visual.
        CHANNEL.registerMessage(id++, SpiritLockVisualPacket.class, SpiritLockVisualPacket::encode, SpiritLockVisualPacket::decode, SpiritLockVisualPacket::handle);
        // Life-balance visual.
        CHANNEL.registerMessage(id++, LifeBalanceVisualPacket.class, LifeBalanceVisualPacket::encode, LifeBalanceVisualPacket::decode, LifeBalanceVisualPacket::handle);
        // Wither-touch visual.
        CHANNEL.registerMessage(id++, WitherTouchVisualPacket.class, WitherTouchVisualPacket::encode, WitherTouchVisualPacket::decode, WitherTouchVisualPacket::handle);
        // Sun-flare visual.
        CHANNEL.registerMessage(id++, SunFlareVisualPacket.class, SunFlareVisualPacket::encode, SunFlareVisualPacket::decode, SunFlareVisualPacket::handle);
        // Realm-pressure visual.
        CHANNEL.registerMessage(id++, RealmPressureVisualPacket.class, RealmPressureVisualPacket::encode, RealmPressureVisualPacket::decode, RealmPressureVisualPacket::handle);
        // Buddha fire lotus flash.
        CHANNEL.registerMessage(id++, BuddhaFireLotusFlashPacket.class, BuddhaFireLotusFlashPacket::encode,
            BuddhaFireLotusFlashPacket::decode, BuddhaFireLotusFlashPacket::handle);
        // Id 51, registered straight after the lotus-flash message at 50 with no group comment of
        // its own.
        CHANNEL.registerMessage(id++, TribulationCloudPacket.class, TribulationCloudPacket::encode,
            TribulationCloudPacket::decode, TribulationCloudPacket::handle);
        // Immortal dark-vision sync.
        CHANNEL.registerMessage(id++, SyncImmortalDarkVisionPacket.class, SyncImmortalDarkVisionPacket::encode,
            SyncImmortalDarkVisionPacket::decode, SyncImmortalDarkVisionPacket::handle);
        // Nascent soul body visual.
        CHANNEL.registerMessage(id++, NascentSoulBodyPacket.class, NascentSoulBodyPacket::encode,
            NascentSoulBodyPacket::decode, NascentSoulBodyPacket::handle);
        // Divine sense scan.
        CHANNEL.registerMessage(id++, DivineSenseScanPacket.class, DivineSenseScanPacket::encode,
            DivineSenseScanPacket::decode, DivineSenseScanPacket::handle);
        // Client-only glowing outline.
        CHANNEL.registerMessage(id++, ClientOnlyGlowPacket.class, ClientOnlyGlowPacket::encode,
            ClientOnlyGlowPacket::decode, ClientOnlyGlowPacket::handle);
        // Dharma body manifestation visual.
        CHANNEL.registerMessage(id++, DharmaBodyManifestationPacket.class, DharmaBodyManifestationPacket::encode,
            DharmaBodyManifestationPacket::decode, DharmaBodyManifestationPacket::handle);
        // Void-escape entry visual.
        CHANNEL.registerMessage(id++, VoidEscapeEntryEffectPacket.class, VoidEscapeEntryEffectPacket::encode,
            VoidEscapeEntryEffectPacket::decode, VoidEscapeEntryEffectPacket::handle);
        // Origin selection + randomize result.
        CHANNEL.registerMessage(id++, ChooseOriginPacket.class, ChooseOriginPacket::encode,
            ChooseOriginPacket::decode, ChooseOriginPacket::handle);
        // Id 59, following the choose message at 58 in the origin group.
        CHANNEL.registerMessage(id++, OriginRandomizedPacket.class, OriginRandomizedPacket::encode,
            OriginRandomizedPacket::decode, OriginRandomizedPacket::handle);
        // Void step.
        CHANNEL.registerMessage(id++, VoidStepPacket.class, VoidStepPacket::encode,
            VoidStepPacket::decode, VoidStepPacket::handle);
        // Body defense toggle.
        CHANNEL.registerMessage(id++, ToggleBodyDefensePacket.class, ToggleBodyDefensePacket::encode,
            ToggleBodyDefensePacket::decode, ToggleBodyDefensePacket::handle);
        // Bonus category toggle.
        CHANNEL.registerMessage(id++, ToggleBonusCategoryPacket.class, ToggleBonusCategoryPacket::encode,
            ToggleBonusCategoryPacket::decode, ToggleBonusCategoryPacket::handle);
        // Soul state sync.
        CHANNEL.registerMessage(id++, SoulStatePacket.class, SoulStatePacket::encode,
            SoulStatePacket::decode, SoulStatePacket::handle);
        // Reincarnation GUI flow.
        CHANNEL.registerMessage(id++, OpenReincarnationPacket.class, OpenReincarnationPacket::encode,
            OpenReincarnationPacket::decode, OpenReincarnationPacket::handle);
        // Id 65. The reincarnation group runs from 64 to 67, ending with the RequestGoDifuPacket
        // entry.
        CHANNEL.registerMessage(id++, ReincarnationChoicePacket.class, ReincarnationChoicePacket::encode,
            ReincarnationChoicePacket::decode, ReincarnationChoicePacket::handle);
        // Id 66, a request registered after the choice message at 65; ids are fixed by position,
        // not by which side sends first.
        CHANNEL.registerMessage(id++, RequestReincarnationScreenPacket.class, RequestReincarnationScreenPacket::encode,
            RequestReincarnationScreenPacket::decode, RequestReincarnationScreenPacket::handle);
        // Id 67, the last registration in the reincarnation group.
        CHANNEL.registerMessage(id++, RequestGoDifuPacket.class, RequestGoDifuPacket::encode,
            RequestGoDifuPacket::decode, RequestGoDifuPacket::handle);
        // Cultivation identity rename.
        CHANNEL.registerMessage(id++, SetCultivationNamePacket.class, SetCultivationNamePacket::encode,
            SetCultivationNamePacket::decode, SetCultivationNamePacket::handle);
        // Id 69, following the rename message at 68 under the same group comment.
        CHANNEL.registerMessage(id++, CycleGenderPacket.class, CycleGenderPacket::encode,
            CycleGenderPacket::decode, CycleGenderPacket::handle);
        // Soul hook visual.
        CHANNEL.registerMessage(id++, SoulHookVisualPacket.class, SoulHookVisualPacket::encode,
            SoulHookVisualPacket::decode, SoulHookVisualPacket::handle);
        // Soul hook progress.
        CHANNEL.registerMessage(id++, SoulHookProgressPacket.class, SoulHookProgressPacket::encode,
            SoulHookProgressPacket::decode, SoulHookProgressPacket::handle);
        // Player-stat editor.
        CHANNEL.registerMessage(id++, EditPlayerStatsPacket.class, EditPlayerStatsPacket::encode,
            EditPlayerStatsPacket::decode, EditPlayerStatsPacket::handle);
        // Loose immortal choice GUI open + player choice.
        CHANNEL.registerMessage(id++, OpenLooseImmortalChoicePacket.class, OpenLooseImmortalChoicePacket::encode,
            OpenLooseImmortalChoicePacket::decode, OpenLooseImmortalChoicePacket::handle);
        // Id 74, after the matching open message at 73.
        CHANNEL.registerMessage(id++, LooseImmortalChoicePacket.class, LooseImmortalChoicePacket::encode,
            LooseImmortalChoicePacket::decode, LooseImmortalChoicePacket::handle);
        // Palm-thunder visual.
        CHANNEL.registerMessage(id++, PalmThunderVisualPacket.class, PalmThunderVisualPacket::encode,
            PalmThunderVisualPacket::decode, PalmThunderVisualPacket::handle);
        // Sect screen request / open.
        CHANNEL.registerMessage(id++, RequestSectScreenPacket.class, RequestSectScreenPacket::encode,
            RequestSectScreenPacket::decode, RequestSectScreenPacket::handle);
        // Id 77, after its request message at 76.
        CHANNEL.registerMessage(id++, OpenSectScreenPacket.class, OpenSectScreenPacket::encode,
            OpenSectScreenPacket::decode, OpenSectScreenPacket::handle);
        // Sect join dialogue request / open.
        CHANNEL.registerMessage(id++, RequestSectJoinDialoguePacket.class, RequestSectJoinDialoguePacket::encode,
            RequestSectJoinDialoguePacket::decode, RequestSectJoinDialoguePacket::handle);
        // Id 79, after its request message at 78.
        CHANNEL.registerMessage(id++, OpenSectJoinDialoguePacket.class, OpenSectJoinDialoguePacket::encode,
            OpenSectJoinDialoguePacket::decode, OpenSectJoinDialoguePacket::handle);
        // Sect friendly fire toggle.
        CHANNEL.registerMessage(id++, SetSectFriendlyFirePacket.class, SetSectFriendlyFirePacket::encode,
            SetSectFriendlyFirePacket::decode, SetSectFriendlyFirePacket::handle);
        // Sect join action.
        CHANNEL.registerMessage(id++, JoinSectPacket.class, JoinSectPacket::encode,
            JoinSectPacket::decode, JoinSectPacket::handle);
        // Id 82, registered after the join message at 81 with no group comment of its own; the
        // issuer-tracking message follows at 83.
        CHANNEL.registerMessage(id++, SectTaskActionPacket.class, SectTaskActionPacket::encode,
            SectTaskActionPacket::decode, SectTaskActionPacket::handle);
        // Id 83, the last entry before the personal-task message at 84.
        CHANNEL.registerMessage(id++, TrackSectTaskIssuerPacket.class, TrackSectTaskIssuerPacket::encode,
            TrackSectTaskIssuerPacket::decode, TrackSectTaskIssuerPacket::handle);
        // Sect personal task.
        CHANNEL.registerMessage(id++, SectPlayerTaskPacket.class, SectPlayerTaskPacket::encode,
            SectPlayerTaskPacket::decode, SectPlayerTaskPacket::handle);
        // Id 85, the first of four consecutive registrations, 85 through 88, that carry no group
        // comment.
        CHANNEL.registerMessage(id++, SectWarehouseActionPacket.class, SectWarehouseActionPacket::encode,
            SectWarehouseActionPacket::decode, SectWarehouseActionPacket::handle);
        CHANNEL.registerMessage(id++, ToggleBagAutoPickupPacket.class, ToggleBagAutoPickupPacket::encode,
            ToggleBagAutoPickupPacket::decode, ToggleBagAutoPickupPacket::handle);
        CHANNEL.registerMessage(id++, SectTokenGuidePacket.class, SectTokenGuidePacket::encode,
            SectTokenGuidePacket::decode, SectTokenGuidePacket::handle);
        // Id 88, the last of those four, immediately followed by the surging-wave visual at 89.
        CHANNEL.registerMessage(id++, ScrollStorageBagPacket.class, ScrollStorageBagPacket::encode,
            ScrollStorageBagPacket::decode, ScrollStorageBagPacket::handle);
        // Surging wave cast visual.
        CHANNEL.registerMessage(id++, SurgingWaveCastVisualPacket.class, SurgingWaveCastVisualPacket::encode,
            SurgingWaveCastVisualPacket::decode, SurgingWaveCastVisualPacket::handle);
        // Lightning-arc visual.
        CHANNEL.registerMessage(id++, LightningArcVisualPacket.class, LightningArcVisualPacket::encode,
            LightningArcVisualPacket::decode, LightningArcVisualPacket::handle);
        // Flame dash visual.
        CHANNEL.registerMessage(id++, FlameDashVisualPacket.class, FlameDashVisualPacket::encode,
            FlameDashVisualPacket::decode, FlameDashVisualPacket::handle);
        // Verdant bind cast visual.
        CHANNEL.registerMessage(id++, VerdantBindCastVisualPacket.class, VerdantBindCastVisualPacket::encode,
            VerdantBindCastVisualPacket::decode, VerdantBindCastVisualPacket::handle);
        // Thunder blink visual.
        CHANNEL.registerMessage(id++, ThunderBlinkVisualPacket.class, ThunderBlinkVisualPacket::encode,
            ThunderBlinkVisualPacket::decode, ThunderBlinkVisualPacket::handle);
        // Mirror water clone visual.
        CHANNEL.registerMessage(id++, MirrorWaterCloneVisualPacket.class, MirrorWaterCloneVisualPacket::encode,
            MirrorWaterCloneVisualPacket::decode, MirrorWaterCloneVisualPacket::handle);
        // Bloodthirst blade feedback.
        CHANNEL.registerMessage(id++, BloodthirstBladeFeedbackPacket.class, BloodthirstBladeFeedbackPacket::encode,
            BloodthirstBladeFeedbackPacket::decode, BloodthirstBladeFeedbackPacket::handle);
        // Sect overhead combat visibility.
        CHANNEL.registerMessage(id++, SectOverheadCombatVisibilityPacket.class, SectOverheadCombatVisibilityPacket::encode,
            SectOverheadCombatVisibilityPacket::decode, SectOverheadCombatVisibilityPacket::handle);
        // Leave-sect request.
        CHANNEL.registerMessage(id++, LeaveSectPacket.class, LeaveSectPacket::encode,
            LeaveSectPacket::decode, LeaveSectPacket::handle);
        // Sect shop open.
        CHANNEL.registerMessage(id++, OpenSectShopPacket.class, OpenSectShopPacket::encode,
            OpenSectShopPacket::decode, OpenSectShopPacket::handle);
        // Deceased card removal.
        CHANNEL.registerMessage(id++, RemoveDeceasedCardPacket.class, RemoveDeceasedCardPacket::encode,
            RemoveDeceasedCardPacket::decode, RemoveDeceasedCardPacket::handle);
        // Sword-flight state sync.
        CHANNEL.registerMessage(id++, SwordFlightStatePacket.class, SwordFlightStatePacket::encode,
            SwordFlightStatePacket::decode, SwordFlightStatePacket::handle);
        // Sect shop exact-quantity buy.
        CHANNEL.registerMessage(id++, SectShopExactQuantityPacket.class, SectShopExactQuantityPacket::encode,
            SectShopExactQuantityPacket::decode, SectShopExactQuantityPacket::handle);
        // Overhead vitals (S→C).
        CHANNEL.registerMessage(id++, PlayerOverheadVitalsPacket.class, PlayerOverheadVitalsPacket::encode,
            PlayerOverheadVitalsPacket::decode, PlayerOverheadVitalsPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Domain bleeding level (S→C).
        CHANNEL.registerMessage(id++, DomainBleedingLevelPacket.class, DomainBleedingLevelPacket::encode,
            DomainBleedingLevelPacket::decode, DomainBleedingLevelPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Blood shadow dash hold (C→S).
        CHANNEL.registerMessage(id++, BloodShadowDashHoldPacket.class, BloodShadowDashHoldPacket::encode,
            BloodShadowDashHoldPacket::decode, BloodShadowDashHoldPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Escape technique equip / input / wheel slot (C→S).
        CHANNEL.registerMessage(id++, EquipEscapeTechniquePacket.class, EquipEscapeTechniquePacket::encode,
            EquipEscapeTechniquePacket::decode, EquipEscapeTechniquePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 106. Like the equip message at 105, it is pinned to PLAY_TO_SERVER, so Forge drops it
        // rather than handling it if it arrives on a client.
        CHANNEL.registerMessage(id++, EscapeTechniqueInputPacket.class, EscapeTechniqueInputPacket::encode,
            EscapeTechniqueInputPacket::decode, EscapeTechniqueInputPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 107, the third server-bound entry of the escape-technique group.
        CHANNEL.registerMessage(id++, SetEscapeWheelSlotPacket.class, SetEscapeWheelSlotPacket::encode,
            SetEscapeWheelSlotPacket::decode, SetEscapeWheelSlotPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Id 108. Unlike the three entries just above, this one is bound PLAY_TO_CLIENT, so only a
        // server-to-client delivery reaches its handler.
        CHANNEL.registerMessage(id++, ThunderCruiseStatePacket.class, ThunderCruiseStatePacket::encode,
            ThunderCruiseStatePacket::decode, ThunderCruiseStatePacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Id 109, the highest id assigned, also client-bound. Appending new messages after this
        // call leaves every existing id unchanged, so only peers lacking the new message are
        // affected.
        CHANNEL.registerMessage(id++, ItemShieldPassthroughPacket.class, ItemShieldPassthroughPacket::encode,
            ItemShieldPassthroughPacket::decode, ItemShieldPassthroughPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
