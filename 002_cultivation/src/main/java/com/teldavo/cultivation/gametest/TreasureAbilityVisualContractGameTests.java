/*
 * Game tests pin down the treasure ability visual contract, covering both the spec table and the
 * packet codec. The first test compares every visual spec against a fixed table of wire id,
 * duration, three colors and geometry budget. It also checks that abilities, wire ids, retired
 * ability ids and retired style ordinals map or fail as pinned, and probes the client rules for
 * guard-hit duration and near-plane visibility. The second test encodes and decodes a packet for
 * every spec and outcome pair, then hand-writes malformed payloads through writeRaw and requires
 * the decoder to throw IllegalArgumentException for each.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.client.TreasureAbilityVisualClientRules;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityVisualSpec;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;

import io.netty.buffer.Unpooled;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureAbilityVisualContractGameTests {
	private static final String TEMPLATE = "sect_cleanup_empty";
	/**
	 * writeRaw writes TOKEN as the packet token. The round-trip test keeps its most significant
	 * bits and puts a running sequence in the low bits, so each packet gets a distinct token.
	 */
	private static final UUID TOKEN = UUID.fromString("3b3e931f-4f55-4c4a-a00f-d44cf5413404");
	private static final UUID OWNER = UUID.fromString("5f8f477b-2b58-4b90-a8bb-0a73df2b3404");
	private static final UUID TARGET = UUID.fromString("0aa0bc84-5c7d-4bd4-a557-8757bfae3404");
	/**
	 * Both tests share these endpoints, so an invalid payload is rejected only because of the
	 * single field it changes.
	 */
	private static final Vec3 START = new Vec3(10.5D, 64.0D, -8.5D);
	private static final Vec3 END = new Vec3(16.5D, 65.0D, -4.5D);

	private TreasureAbilityVisualContractGameTests() {
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
	public static void visualSpecsHaveExhaustiveStableBoundedMappings(GameTestHelper helper) {
		// This table is the single expected source, and the spec count is compared against its
		// size below.
		List<ExpectedSpec> expected = List.of(
				new ExpectedSpec(TreasureAbility.AZURE_DRAGON_GALE_DASH, 2, 26, 0x68ddba,
						0x8bd8ff, 0xe9fff5, 112),
				new ExpectedSpec(TreasureAbility.AZURE_DRAGON_REND, 3, 24, 0x58bda0,
						0xc94f5c, 0xffe6d2, 64),
				new ExpectedSpec(TreasureAbility.UNBREAKABLE_SHIELD_BASTION, 4, 80, 0xd7c29a,
						0x7f6944, 0xfff1be, 128),
				new ExpectedSpec(TreasureAbility.UNBREAKABLE_SHIELD_BASH, 5, 24, 0xc7aa72,
						0x8e7046, 0xffe2a3, 64));
		// Both sets detect duplicates because add returns false on a repeat, which fails the
		// matching check.
		Set<Integer> wires = new HashSet<>();
		Set<TreasureAbility> abilities = EnumSet.noneOf(TreasureAbility.class);
		// The count check catches a spec added beyond the table, even when all four listed rows
		// still match.
		helper.m_246336_(TreasureAbilityVisualSpec.values().length == expected.size(),
				"The fifth-batch visual contract must contain exactly four surviving specs");
		for (ExpectedSpec row : expected) {
			// byAbility and byWireId must return the same constant, so the two lookup directions
			// cannot drift apart.
			TreasureAbilityVisualSpec spec = TreasureAbilityVisualSpec.byAbility(row.ability);
			helper.m_246336_(spec != null
							&& spec.ability() == row.ability
							&& spec.wireId() == row.wireId
							&& spec.durationTicks() == row.durationTicks
							&& spec.primaryRgb() == row.primaryRgb
							&& spec.secondaryRgb() == row.secondaryRgb
							&& spec.accentRgb() == row.accentRgb
							&& spec.geometryBudget() == row.geometryBudget
							&& TreasureAbilityVisualSpec.byWireId(row.wireId) == spec,
					"Visual spec drifted for " + row.ability);
			helper.m_246336_(wires.add(row.wireId),
					"Visual wire ids must be unique: " + row.wireId);
			helper.m_246336_(abilities.add(row.ability),
					"Every fifth-batch ability must map exactly once: " + row.ability);
			// Each color must fit in 24 bits, and no two of the three may be equal.
			helper.m_246336_(validRgb(row.primaryRgb)
							&& validRgb(row.secondaryRgb)
							&& validRgb(row.accentRgb)
							&& row.primaryRgb != row.secondaryRgb
							&& row.primaryRgb != row.accentRgb
							&& row.secondaryRgb != row.accentRgb,
					"Every visual spec must expose three distinct bounded RGB colors");
			helper.m_246336_(row.geometryBudget > 0 && row.geometryBudget <= 128,
					"Every visual geometry budget must remain bounded");
			// Bastion must be exactly 80 ticks and every other spec must be 1 to 28 ticks. For
			// example, Gale Dash at 26 passes, but 30 would fail.
			helper.m_246336_(row.durationTicks > 0
							&& row.durationTicks <= 80
							&& (row.ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
							? row.durationTicks == 80
							: row.durationTicks <= 28),
					"Only Bastion may use its authoritative 80-tick presentation");
		}
		// Every ability outside the table must get null from byAbility, because the table is the
		// only place abilities are added.
		for (TreasureAbility ability : TreasureAbility.values()) {
			helper.m_246336_((TreasureAbilityVisualSpec.byAbility(ability) != null)
							== abilities.contains(ability),
					"Visual mapping must reject every non-fifth-batch ability: " + ability);
		}
		// The probes cover negative, 0 and 1 below the live range, 6 just above it, and the int
		// maximum, so only wire ids 2 through 5 resolve.
		helper.m_246336_(TreasureAbilityVisualSpec.byWireId(-1) == null
						&& TreasureAbilityVisualSpec.byWireId(0) == null
						&& TreasureAbilityVisualSpec.byWireId(1) == null
						&& TreasureAbilityVisualSpec.byWireId(6) == null
						&& TreasureAbilityVisualSpec.byWireId(Integer.MAX_VALUE) == null,
				"Unknown and retired visual wire ids must fail closed without shifting 2/3/4/5");
		// A retired id must still be recognised by isRetiredId while byId returns null for it.
		for (String retiredId : List.of("mystic_water_mirror", "hunyuan_umbrella",
				"void_step_shuttle", "heaven_pivot_starfall", "heaven_pivot_cleave")) {
			helper.m_246336_(TreasureAbility.isRetiredId(retiredId)
							&& TreasureAbility.byId(retiredId) == null,
					"Retired treasure ability id must stay reserved and fail closed: " + retiredId);
		}
		// 退役 ordinal 必须是永久 ABI 墓碑，存活样式 ordinal 不得随退役项位移。
		// 若有人只删枚举项，这里的断言会立即失败。
		helper.m_246336_(EquipmentProcVisualPacket.VisualStyle.UMBRELLA.ordinal() == 10
						&& EquipmentProcVisualPacket.VisualStyle.SHUTTLE.ordinal() == 11
						&& EquipmentProcVisualPacket.VisualStyle.UNDYING.ordinal() == 16
						&& EquipmentProcVisualPacket.VisualStyle.THREE_TALENTS.ordinal() == 17
						&& EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS.ordinal() == 18
						&& EquipmentProcVisualPacket.VisualStyle.BASTION.ordinal() == 19
						&& EquipmentProcVisualPacket.VisualStyle.UMBRELLA.isRetired()
						&& EquipmentProcVisualPacket.VisualStyle.SHUTTLE.isRetired()
						&& EquipmentProcVisualPacket.VisualStyle.UNDYING.isRetired()
						&& EquipmentProcVisualPacket.VisualStyle.THREE_TALENTS.isRetired()
						&& !EquipmentProcVisualPacket.VisualStyle.FOUR_SYMBOLS.isRetired()
						&& !EquipmentProcVisualPacket.VisualStyle.BASTION.isRetired(),
				"Retired ordinal visual styles must remain ABI tombstones without shifting live styles");
		// Bastion 的命中反馈为有界 ten-tick 反馈，其他招式不得借统一视觉包渲染该分支。
		helper.m_246336_(TreasureAbilityVisualClientRules.visualDuration(
						TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION,
						TreasureAbilityVisualPacket.Outcome.GUARD_HIT) == 10,
				"Bastion guard-hit reaction must remain a bounded ten-tick flash");
		// Every spec other than Bastion must report a guard-hit duration of 0, while Bastion
		// reports 10.
		for (TreasureAbilityVisualSpec spec : TreasureAbilityVisualSpec.values()) {
			if (spec != TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION) {
				helper.m_246336_(TreasureAbilityVisualClientRules.visualDuration(
								spec,
								TreasureAbilityVisualPacket.Outcome.GUARD_HIT) == 0,
						"Only Bastion may render the guard-hit presentation: " + spec);
			}
		}
		// 极近平面只裁掉第一人称“穿过玩家同体”的误差；第三人称与远方观察者完整可见。
		Vec3 camera = new Vec3(0.0D, 1.62D, 0.0D);
		// With the flag set and both ids 7, the camera offset by (0, 0, 3.0) stays visible while
		// the offset (0, 0, 0.69) is culled. With the flag cleared, or with ids 7 and 8, even the
		// camera position itself stays visible.
		helper.m_246336_(TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 7, camera, camera.m_82520_(0.0D, 0.0D, 3.0D)),
				"First-person abilities aimed through the crosshair must stay visible");
		helper.m_246336_(!TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 7, camera, camera.m_82520_(0.0D, 0.0D, 0.69D)),
				"Only near-plane geometry may be culled for the local first-person owner");
		helper.m_246336_(TreasureAbilityVisualClientRules.worldPointVisible(
						false, 7, 7, camera, camera)
						&& TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 8, camera, camera),
				"Third-person and remote-owner observers must never use local near clipping");
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 40)
	public static void visualPacketCodecRoundTripsEveryWireAndRejectsInvalidInput(GameTestHelper helper) {
		ResourceLocation dimension = ResourceLocation.fromNamespaceAndPath(
				"teldavo_cultivation", "visual_contract_test");
		// The sequence is incremented before use, so the first packet gets 1 and every token, seed
		// and game time differs.
		int sequence = 0;
		for (TreasureAbilityVisualSpec spec : TreasureAbilityVisualSpec.values()) {
			for (TreasureAbilityVisualPacket.Outcome outcome
					: TreasureAbilityVisualPacket.Outcome.values()) {
				// Only ACTIVATED packets carry no target. They pass null and -1 together, matching
				// the pairing rule that the invalid cases below enforce.
				boolean targetPresent = outcome != TreasureAbilityVisualPacket.Outcome.ACTIVATED;
				TreasureAbilityVisualPacket original = TreasureAbilityVisualPacket.createForGameTest(
						dimension,
						new UUID(TOKEN.getMostSignificantBits(), ++sequence),
						OWNER,
						41,
						targetPresent ? TARGET : null,
						targetPresent ? 73 : -1,
						spec,
						outcome,
						START,
						END,
						0x34040000 + sequence,
						1_234_567L + sequence);
				net.minecraft.network.FriendlyByteBuf buffer =
						new net.minecraft.network.FriendlyByteBuf(Unpooled.buffer());
				// The finally block releases the Netty buffer even when encode or decode throws.
				try {
					TreasureAbilityVisualPacket.encode(original, buffer);
					TreasureAbilityVisualPacket decoded = TreasureAbilityVisualPacket.decode(buffer);
					// The zero readable-bytes check proves the decoder consumed exactly what the
					// encoder wrote, with no trailing or missing fields.
					helper.m_246336_(original.equals(decoded) && buffer.readableBytes() == 0,
							"Visual packet round-trip drifted for " + spec.ability() + "/" + outcome);
				} finally {
					buffer.release();
				}
			}
		}
		// Each case changes one field from this baseline: overworld, target present with id 73,
		// spec wire 2, outcome wire 1, START to END, owner id 41, seed 1 and game time 10.
		expectInvalidDecode(helper, "malformed dimension", buffer -> writeRaw(buffer,
				"INVALID DIMENSION", true, 73, 2,
				1, START, END, 41, 1, 10L));
		// These two cases break the pairing between the target UUID flag and the target entity id,
		// in each direction.
		expectInvalidDecode(helper, "missing target UUID with live id", buffer -> writeRaw(buffer,
				"minecraft:overworld", false, 73,
				2,
				0, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "target UUID paired with absent id", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, -1,
				2,
				1, START, END, 41, 1, 10L));
		// Wires 0 and 1 belong to retired specs and must not decode, just as unknown wire 99 must
		// not.
		expectInvalidDecode(helper, "retired spec wire zero", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 0,
				1, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "retired spec wire one", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 1,
				1, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "unknown spec wire", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 99,
				1, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "unknown outcome wire", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				99, START, END, 41, 1, 10L));
		// NaN in one coordinate must be rejected even though the other values are ordinary.
		expectInvalidDecode(helper, "non-finite start", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				1,
				new Vec3(Double.NaN, 64.0D, 0.0D), END, 41, 1, 10L));
		// The end point sits 64.0001 along x, just past the geometry limit named in the label.
		expectInvalidDecode(helper, "over-64-block geometry", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				1, Vec3.f_82478_,
				new Vec3(64.0001D, 0.0D, 0.0D), 41, 1, 10L));
		// These last three cases reject a negative owner id, a zero seed and a negative game time.
		expectInvalidDecode(helper, "negative owner id", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				1, START, END, -1, 1, 10L));
		expectInvalidDecode(helper, "zero seed", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				1, START, END, 41, 0, 10L));
		expectInvalidDecode(helper, "negative game time", buffer -> writeRaw(buffer,
				"minecraft:overworld", true, 73, 2,
				1, START, END, 41, 1, -1L));
		helper.m_177412_();
	}

	/**
	 * Only IllegalArgumentException counts as a rejection. A normal return leaves rejected false
	 * and fails the check, while any other exception escapes after the buffer is released.
	 */
	private static void expectInvalidDecode(
			GameTestHelper helper,
			String label,
			java.util.function.Consumer<net.minecraft.network.FriendlyByteBuf> writer) {
		net.minecraft.network.FriendlyByteBuf buffer =
				new net.minecraft.network.FriendlyByteBuf(Unpooled.buffer());
		boolean rejected = false;
		try {
			writer.accept(buffer);
			try {
				TreasureAbilityVisualPacket.decode(buffer);
			} catch (IllegalArgumentException expected) {
				rejected = true;
			}
		} finally {
			buffer.release();
		}
		helper.m_246336_(rejected, "Decoder accepted invalid payload: " + label);
	}

	/**
	 * The write order must match the decoder field for field: dimension (capped at 256), token,
	 * owner UUID, owner id, presence flag, optional target UUID, target id, spec wire, outcome
	 * wire, two vectors, int seed and long game time.
	 */
	private static void writeRaw(
			net.minecraft.network.FriendlyByteBuf buffer,
			String dimension,
			boolean targetPresent,
			int targetEntityId,
			int specWire,
			int outcomeWire,
			Vec3 start,
			Vec3 end,
			int ownerEntityId,
			int seed,
			long startGameTime) {
		buffer.m_130072_(dimension, 256);
		buffer.m_130077_(TOKEN);
		buffer.m_130077_(OWNER);
		buffer.m_130130_(ownerEntityId);
		buffer.writeBoolean(targetPresent);
		// The target UUID follows only when the flag is true, but the target id is written either
		// way. This lets a payload pair a missing UUID with a live id, or a present UUID with -1.
		if (targetPresent) {
			buffer.m_130077_(TARGET);
		}
		buffer.m_130130_(targetEntityId);
		buffer.m_130130_(specWire);
		buffer.m_130130_(outcomeWire);
		writeVec3(buffer, start);
		writeVec3(buffer, end);
		buffer.writeInt(seed);
		buffer.writeLong(startGameTime);
	}

	/**
	 * The three coordinates are written as raw doubles, so NaN and out-of-range values reach the
	 * decoder unchanged.
	 */
	private static void writeVec3(net.minecraft.network.FriendlyByteBuf buffer, Vec3 value) {
		buffer.writeDouble(value.f_82479_);
		buffer.writeDouble(value.f_82480_);
		buffer.writeDouble(value.f_82481_);
	}

	private static boolean validRgb(int rgb) {
		// For example, 0xffe6d2 passes, while a negative value or 0x1000000 fails.
		return rgb >= 0 && rgb <= 0xFFFFFF;
	}

	/**
	 * Each record holds one surviving ability's expected fields, in the same order as the spec
	 * accessors compared above.
	 */
	private record ExpectedSpec(
			TreasureAbility ability,
			int wireId,
			int durationTicks,
			int primaryRgb,
			int secondaryRgb,
			int accentRgb,
			int geometryBudget) {
	}
}
