/*
 * Pins the contract for treasure-ability visuals in two game tests. The first checks each visual
 * spec against a fixed table of wire id, duration, three colors and geometry budget, and checks
 * that lookups by ability and by wire id agree. It also checks that retired ids and enum ordinals
 * stay reserved, and it tests the client rules for duration and near-plane culling. The second
 * round-trips every spec and outcome pair through the packet codec. It then feeds hand-written
 * malformed streams to the decoder. writeRaw produces those streams, and expectInvalidDecode
 * passes only when decoding throws. The UUID and vector constants are shared by the packet factory
 * and writeRaw, so both write identical field values.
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
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TreasureAbilityVisualContractGameTests {
	/**
	 * Both tests run in this empty structure and do all their work synchronously.
	 */
	private static final String TEMPLATE = "sect_cleanup_empty";
	/**
	 * The fixed UUIDs are written into every packet. TOKEN's high bits are reused with a per-entry
	 * sequence in the round-trip test.
	 */
	private static final UUID TOKEN = UUID.fromString("3b3e931f-4f55-4c4a-a00f-d44cf5413404");
	private static final UUID OWNER = UUID.fromString("5f8f477b-2b58-4b90-a8bb-0a73df2b3404");
	private static final UUID TARGET = UUID.fromString("0aa0bc84-5c7d-4bd4-a557-8757bfae3404");
	/**
	 * START to END spans dx 6, dy 1, dz 4, about 7.28 blocks, well inside the geometry bound that
	 * the malformed 64.0001-block case exceeds.
	 */
	private static final Vec3 START = new Vec3(10.5, 64.0, -8.5);
	private static final Vec3 END = new Vec3(16.5, 65.0, -4.5);

	/**
	 * The class only holds static tests and is never instantiated.
	 */
	private TreasureAbilityVisualContractGameTests() {
	}

	@GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, timeoutTicks = 40)
	public static void visualSpecsHaveExhaustiveStableBoundedMappings(GameTestHelper helper) {
		// Pin the authoritative timing and palette beside its stable wire ids.
		List<ExpectedSpec> expected = List.of(
				new ExpectedSpec(TreasureAbility.AZURE_DRAGON_GALE_DASH, 2, 26, 0x68DDBA, 0x8BD8FF, 0xE9FFF5, 112),
				new ExpectedSpec(TreasureAbility.AZURE_DRAGON_REND, 3, 24, 0x58BDA0, 0xC94F5C, 0xFFE6D2, 64),
				new ExpectedSpec(TreasureAbility.UNBREAKABLE_SHIELD_BASTION, 4, 80, 0xD7C29A, 0x7F6944, 0xFFF1BE, 128),
				new ExpectedSpec(TreasureAbility.UNBREAKABLE_SHIELD_BASH, 5, 24, 0xC7AA72, 0x8E7046, 0xFFE2A3, 64));
		// These sets catch duplicate wire ids or abilities across rows. The ability set is reused
		// later for the reverse check over all abilities.
		Set<Integer> wires = new HashSet<>();
		Set<TreasureAbility> abilities = EnumSet.noneOf(TreasureAbility.class);
		// Matching the enum size to the table row count, together with the per-row lookups, means
		// every spec is covered and none is unaccounted for.
		helper.assertTrue(TreasureAbilityVisualSpec.values().length == expected.size(),
				"The fifth-batch visual contract must contain exactly four surviving specs");
		for (ExpectedSpec row : expected) {
			// The row passes only if the ability lookup returns the spec and the wire-id lookup
			// returns the same spec, so the two maps must stay inverse to each other.
			TreasureAbilityVisualSpec spec = TreasureAbilityVisualSpec.byAbility(row.ability);
			helper.assertTrue(spec != null
					&& spec.ability() == row.ability
					&& spec.wireId() == row.wireId
					&& spec.durationTicks() == row.durationTicks
					&& spec.primaryRgb() == row.primaryRgb
					&& spec.secondaryRgb() == row.secondaryRgb
					&& spec.accentRgb() == row.accentRgb
					&& spec.geometryBudget() == row.geometryBudget
					&& TreasureAbilityVisualSpec.byWireId(row.wireId) == spec,
					"Visual spec drifted for " + row.ability);
			// Set.add returns false for a value already present, which fails the assertion on a
			// repeated id.
			helper.assertTrue(wires.add(row.wireId), "Visual wire ids must be unique: " + row.wireId);
			helper.assertTrue(abilities.add(row.ability),
					"Every fifth-batch ability must map exactly once: " + row.ability);
			helper.assertTrue(validRgb(row.primaryRgb)
							&& validRgb(row.secondaryRgb)
							&& validRgb(row.accentRgb)
							&& row.primaryRgb != row.secondaryRgb
							&& row.primaryRgb != row.accentRgb
							&& row.secondaryRgb != row.accentRgb,
					"Every visual spec must expose three distinct bounded RGB colors");
			// Bastion's budget of 128 sits exactly on the upper bound.
			helper.assertTrue(row.geometryBudget > 0 && row.geometryBudget <= 128,
					"Every visual geometry budget must remain bounded");
			// Only Bastion runs the full 80-tick presentation; the others stay within 28 ticks.
			helper.assertTrue(row.durationTicks > 0
							&& row.durationTicks <= 80
							&& (row.ability == TreasureAbility.UNBREAKABLE_SHIELD_BASTION
							? row.durationTicks == 80 : row.durationTicks <= 28),
					"Only Bastion may use its authoritative 80-tick presentation");
		}
		// The expression parses as (byAbility != null) == contains. Any ability missing from the
		// table must map to null, and any ability in the table must map to a spec. For example, a
		// retired ability with a leftover spec would fail.
		for (TreasureAbility ability : TreasureAbility.values()) {
			helper.assertTrue(TreasureAbilityVisualSpec.byAbility(ability) != null == abilities.contains(ability),
					"Visual mapping must reject every non-fifth-batch ability: " + ability);
		}
		// The ids 2/3/4/5 remain stable, while unknown and retired ids fail closed.
		helper.assertTrue(TreasureAbilityVisualSpec.byWireId(-1) == null
						&& TreasureAbilityVisualSpec.byWireId(0) == null
						&& TreasureAbilityVisualSpec.byWireId(1) == null
						&& TreasureAbilityVisualSpec.byWireId(6) == null
						&& TreasureAbilityVisualSpec.byWireId(Integer.MAX_VALUE) == null,
				"Unknown and retired visual wire ids must fail closed without shifting 2/3/4/5");
		// Each retired id must be recognized as retired and must still resolve to no ability.
		for (String retiredId : List.of(
				"mystic_water_mirror", "hunyuan_umbrella", "void_step_shuttle",
				"heaven_pivot_starfall", "heaven_pivot_cleave")) {
			helper.assertTrue(TreasureAbility.isRetiredId(retiredId)
							&& TreasureAbility.byId(retiredId) == null,
					"Retired treasure ability id must stay reserved and fail closed: " + retiredId);
		}
		// Retired styles keep their ordinals as tombstones so live styles do not shift.
		helper.assertTrue(EquipmentProcVisualPacket.VisualStyle.UMBRELLA.ordinal() == 10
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
						&& EquipmentProcVisualPacket.VisualStyle.BASTION.isRetired(),
				"Retired ordinal visual styles must remain ABI tombstones without shifting live styles");
		// Bastion's guard hit is a short flash, not a second summon.
		helper.assertTrue(TreasureAbilityVisualClientRules.visualDuration(
						TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION,
						TreasureAbilityVisualPacket.Outcome.GUARD_HIT) == 10,
				"Bastion guard-hit reaction must remain a bounded ten-tick flash");
		// Activation must not draw the legacy summoning shield.
		helper.assertTrue(TreasureAbilityVisualClientRules.visualDuration(
						TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION,
						TreasureAbilityVisualPacket.Outcome.ACTIVATED) == 0,
				"Raising shields must not admit the legacy summoning visual");
		// Every spec except Bastion must give a zero guard-hit duration, meaning nothing is drawn.
		for (TreasureAbilityVisualSpec spec : TreasureAbilityVisualSpec.values()) {
			if (spec != TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION) {
				// Only Bastion renders a guard-hit outcome.
				helper.assertTrue(TreasureAbilityVisualClientRules.visualDuration(
								spec, TreasureAbilityVisualPacket.Outcome.GUARD_HIT) == 0,
						"Only Bastion may render the guard-hit presentation: " + spec);
			}
		}
		// Only the local first-person owner may cull geometry very close to the camera.
		Vec3 camera = new Vec3(0.0, 1.62, 0.0);
		// The cases vary the boolean flag and whether the two entity ids match. With true and
		// matching ids, a point 3 blocks ahead is visible.
		helper.assertTrue(TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 7, camera, camera.add(0.0, 0.0, 3.0)),
				"First-person abilities aimed through the crosshair must stay visible");
		// The same setup culls a point 0.69 blocks ahead, so the near cutoff lies between 0.69 and
		// 3.0.
		helper.assertTrue(!TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 7, camera, camera.add(0.0, 0.0, 0.69)),
				"Only near-plane geometry may be culled for the local first-person owner");
		// With the flag false, or with ids 7 and 8, even a point at the camera itself stays
		// visible.
		helper.assertTrue(TreasureAbilityVisualClientRules.worldPointVisible(
						false, 7, 7, camera, camera)
						&& TreasureAbilityVisualClientRules.worldPointVisible(
						true, 7, 8, camera, camera),
				"Third-person and remote-owner observers must never use local near clipping");
		helper.succeed();
	}

	@GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, timeoutTicks = 40)
	public static void visualPacketCodecRoundTripsEveryWireAndRejectsInvalidInput(GameTestHelper helper) {
		ResourceLocation dimension = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "visual_contract_test");
		// Round-trip every spec/outcome pair. A deterministic per-entry token keeps the
		// records distinct without weakening their equality check.
		int sequence = 0;
		// sequence increases once per pair, starting at 1. Each packet therefore gets a distinct
		// token, int and long, and a mismatch shows up as inequality.
		for (TreasureAbilityVisualSpec spec : TreasureAbilityVisualSpec.values()) {
			for (TreasureAbilityVisualPacket.Outcome outcome : TreasureAbilityVisualPacket.Outcome.values()) {
				// Activation carries no target; every other outcome carries one.
				boolean targetPresent = outcome != TreasureAbilityVisualPacket.Outcome.ACTIVATED;
				TreasureAbilityVisualPacket original = TreasureAbilityVisualPacket.createForGameTest(dimension,
						new UUID(TOKEN.getMostSignificantBits(), ++sequence), OWNER, 41,
						targetPresent ? TARGET : null, targetPresent ? 73 : -1,
						spec, outcome, START, END, 0x34040000 + sequence, 1234567L + sequence);
				// The Netty buffer is released in finally even when encode or decode throws.
				FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
				try {
					TreasureAbilityVisualPacket.encode(original, buffer);
					TreasureAbilityVisualPacket decoded = TreasureAbilityVisualPacket.decode(buffer);
					// Zero readable bytes left proves decode consumed exactly what encode wrote,
					// with no trailing or missing fields.
					helper.assertTrue(original.equals(decoded) && buffer.readableBytes() == 0,
							"Visual packet round-trip drifted for " + spec.ability() + "/" + outcome);
				} finally {
					buffer.release();
				}
			}
		}
		// Each malformed stream must be rejected by the decoder.
		expectInvalidDecode(helper, "malformed dimension",
				buffer -> writeRaw(buffer, "INVALID DIMENSION", true, 73, 2, 1, START, END, 41, 1, 10L));
		// The presence flag is false while a live target id of 73 is still written.
		expectInvalidDecode(helper, "missing target UUID with live id",
				buffer -> writeRaw(buffer, "minecraft:overworld", false, 73, 2, 0, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "target UUID paired with absent id",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, -1, 2, 1, START, END, 41, 1, 10L));
		// Retired spec ids 0 and 1 must not decode into renderable ability specs.
		expectInvalidDecode(helper, "retired spec wire zero",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 0, 1, START, END, 41, 1, 10L));
		// Wire id 1 must decode to nothing, like wire id 0 in the case above.
		expectInvalidDecode(helper, "retired spec wire one",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 1, 1, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "unknown spec wire",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 99, 1, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "unknown outcome wire",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 99, START, END, 41, 1, 10L));
		expectInvalidDecode(helper, "non-finite start",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 1, new Vec3(Double.NaN, 64.0, 0.0), END, 41, 1, 10L));
		// The segment from the origin is 64.0001 blocks long, just past 64.
		expectInvalidDecode(helper, "over-64-block geometry",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 1, Vec3.ZERO, new Vec3(64.0001, 0.0, 0.0), 41, 1, 10L));
		// An owner id of -1 is rejected, while -1 is the valid marker for an absent target.
		expectInvalidDecode(helper, "negative owner id",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 1, START, END, -1, 1, 10L));
		// A seed of 0 is invalid, so every valid case above uses a nonzero seed.
		expectInvalidDecode(helper, "zero seed",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 1, START, END, 41, 0, 10L));
		// A negative start game time must be refused.
		expectInvalidDecode(helper, "negative game time",
				buffer -> writeRaw(buffer, "minecraft:overworld", true, 73, 2, 1, START, END, 41, 1, -1L));
		helper.succeed();
	}

	/**
	 * Only IllegalArgumentException counts as rejection. Any other exception propagates after the
	 * buffer is released and fails the test directly. A normal return leaves rejected false, which
	 * the assertion reports with the label.
	 */
	private static void expectInvalidDecode(GameTestHelper helper, String label, Consumer<FriendlyByteBuf> writer) {
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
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
		helper.assertTrue(rejected, "Decoder accepted invalid payload: " + label);
	}

	/**
	 * The target entity id is always written. The boolean gates only the target UUID, which lets
	 * the invalid cases pair a missing UUID with a live id and the reverse. The dimension string
	 * is capped at 256 characters.
	 */
	private static void writeRaw(FriendlyByteBuf buffer, String dimension, boolean targetPresent,
			int targetEntityId, int specWire, int outcomeWire, Vec3 start, Vec3 end,
			int ownerEntityId, int seed, long startGameTime) {
		// Writes the fields in the packet's wire order without any validation.
		buffer.writeUtf(dimension, 256);
		buffer.writeUUID(TOKEN);
		buffer.writeUUID(OWNER);
		buffer.writeVarInt(ownerEntityId);
		buffer.writeBoolean(targetPresent);
		if (targetPresent) {
			buffer.writeUUID(TARGET);
		}
		buffer.writeVarInt(targetEntityId);
		buffer.writeVarInt(specWire);
		buffer.writeVarInt(outcomeWire);
		writeVec3(buffer, start);
		writeVec3(buffer, end);
		buffer.writeInt(seed);
		buffer.writeLong(startGameTime);
	}

	/**
	 * Components are written as raw doubles, so NaN or out-of-range coordinates reach the decoder
	 * unchanged.
	 */
	private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
		buffer.writeDouble(value.x);
		buffer.writeDouble(value.y);
		buffer.writeDouble(value.z);
	}

	/**
	 * Accepts only 24-bit colors. For example, 0xFFE6D2 passes, while a negative value or
	 * 0x1000000 fails.
	 */
	private static boolean validRgb(int rgb) {
		return rgb >= 0 && rgb <= 0xFFFFFF;
	}

	/**
	 * Each field mirrors an accessor on TreasureAbilityVisualSpec, so one row checks one spec
	 * completely.
	 */
	private record ExpectedSpec(TreasureAbility ability, int wireId, int durationTicks, int primaryRgb,
			int secondaryRgb, int accentRgb, int geometryBudget) {
	}
}
