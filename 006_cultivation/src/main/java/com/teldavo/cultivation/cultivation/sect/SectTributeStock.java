/*
 * Moves spirit stones in and out of a sect's stock, which is spread over several item handlers.
 * `collect` takes stones tier by tier, records each extraction in a list, and breaks one larger
 * stone when needed, paying the change back as low stones. If a step fails, or the call is only a
 * probe, the recorded extractions are reinserted in reverse order. Stones that can be put nowhere
 * are returned to the caller as stranded stacks.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.items.IItemHandler;

/**
 * Withdrawals of spirit stones from the sect's stock: small units first, each stone worth ten of
 * the one below, with change handed back when a larger stone has to be broken.
 */
final class SectTributeStock {
	private SectTributeStock() {
	}

	record Result(long paid, List<ItemStack> stranded, boolean fault) {
	}

	/**
	 * The order runs from lowest to highest, which `collect` relies on when it multiplies its unit
	 * by ten per tier.
	 */
	private static Item[] stones() {
		return new Item[] { ModItems.LOW_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get(),
				ModItems.HIGH_SPIRIT_STONE.get(), ModItems.SUPREME_SPIRIT_STONE.get() };
	}

	private record Taken(IItemHandler handler, int slot, ItemStack stack) {
	}

	private static void warn(String what, Object detail, RuntimeException error) {
		if (error == null) {
			TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] {} {}", what, detail);
			return;
		}
		TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] {} {}", what, detail, error);
	}

	/** Inserts up to {@code count} low spirit stones across the stock and returns how many fit. */
	static long deposit(List<IItemHandler> stock, long count, boolean simulate) {
		long remaining = count;
		for (IItemHandler handler : stock) {
			if (remaining <= 0) {
				break;
			}
			// The offer is clamped to int because an `ItemStack` holds an int count.
			int offered = (int) Math.min(Integer.MAX_VALUE, remaining);
			try {
				ItemStack rest = SectStock.insert(handler, new ItemStack((ItemLike) ModItems.LOW_SPIRIT_STONE.get(), offered), simulate);
				// The remainder returned is what did not fit, so the amount accepted is offered
				// minus that remainder, clamped at zero.
				remaining -= offered - Math.min(offered, rest.m_41613_());
			} catch (RuntimeException error) {
				warn("deposit skipped a handler", handler.getClass().getName(), error);
			}
		}
		return count - remaining;
	}

	static Result collect(List<IItemHandler> stock, long debt) {
		return collect(stock, debt, false, false);
	}

	/**
	 * Takes spirit stones worth {@code debt}. With {@code full} a partial payment counts as a
	 * failure; with {@code probe} everything taken is put back again.
	 */
	static Result collect(List<IItemHandler> stock, long debt, boolean full, boolean probe) {
		List<ItemStack> stranded = new ArrayList<>();
		if (debt <= 0) {
			return new Result(0, stranded, false);
		}
		List<Taken> taken = new ArrayList<>();
		long remaining = debt;
		int change = 0;
		boolean fault = false;
		try {
		// `unit` is the value of the current tier in low stones: 1, 10, 100, then 1000.
		int unit = 1;
		outer:
		for (Item stone : stones()) {
			for (IItemHandler handler : stock) {
				for (int slot : SectStock.slots(handler)) {
					if (!handler.getStackInSlot(slot).m_150930_(stone)) {
						continue;
					}
					// This is the number of whole stones of this tier that fit in the remaining
					// debt without overshooting it.
					int whole = (int) Math.min(Integer.MAX_VALUE, remaining / unit);
					if (whole > 0) {
						ItemStack stack = handler.extractItem(slot, whole, false);
						if (!stack.m_41619_()) {
							taken.add(new Taken(handler, slot, stack));
							// A wrong or oversized stack is still recorded in `taken` before the
							// abort, so the rollback returns it.
							if (!stack.m_150930_(stone) || stack.m_41613_() > whole) {
								fault = true;
								warn("handler returned an unexpected stack", stack, null);
								break outer;
							}
							remaining -= (long) stack.m_41613_() * unit;
						}
					}
					if (remaining == 0) {
						break outer;
					}
					// This can only apply from the second tier on, because at unit 1 a remainder
					// below the unit is zero and the loop has already broken.
					if (remaining < unit && handler.getStackInSlot(slot).m_150930_(stone)) {
						ItemStack one = handler.extractItem(slot, 1, false);
						if (one.m_41619_()) {
							continue;
						}
						Taken split = new Taken(handler, slot, one);
						if (!one.m_150930_(stone) || one.m_41613_() != 1) {
							taken.add(split);
							fault = true;
							warn("handler returned an unexpected stack", one, null);
							break outer;
						}
						// Example: debt 25 with only mid stones. Two are taken, leaving 5; one
						// more is broken and back = 10 − 5 = 5. A simulated deposit checks that 5
						// low stones fit before the split is kept.
						int back = unit - (int) remaining;
						if (deposit(stock, back, true) == back) {
							taken.add(split);
							change = back;
							remaining = 0;
							break outer;
						}
						// If the change would not fit, the broken stone goes back and the search
						// continues with other slots and tiers.
						if (!putBack(split, stock, stranded)) {
							fault = true;
							break outer;
						}
					}
				}
			}
			unit *= 10;
		}
		} catch (RuntimeException error) {
			fault = true;
			warn("withdrawal aborted", "debt=" + debt, error);
		}
		// Without `full`, a partial payment is accepted and reported as `debt - remaining`.
		boolean failed = fault || (full && remaining != 0);
		// The change is deposited only here, after the walk, so a probe or a failed withdrawal
		// never inserts it.
		if (!failed && !probe) {
			if (change > 0) {
				long inserted = deposit(stock, change, false);
				if (inserted != change) {
					// Only the part of the change that actually went in can be pulled back; a
					// complete reclaim lets the whole withdrawal be undone.
					long reclaimed = reclaim(stock, inserted);
					if (reclaimed == inserted) {
						rollback(taken, stock, stranded);
						warn("change refused; payment aborted", "change=" + change
								+ " inserted=" + inserted + " stranded=" + stranded.size(), null);
						return new Result(0, stranded, true);
					}
					// The payment stands; change that did not fit, plus whatever was reclaimed,
					// goes back to the caller as stranded stones and the fault is reported.
					addLow(stranded, change - inserted + reclaimed);
					warn("change refused and not reclaimable; payment kept", "change=" + change
							+ " inserted=" + inserted + " reclaimed=" + reclaimed, null);
					return new Result(debt, stranded, true);
				}
			}
			// Stacks stranded by an earlier `putBack` flag a fault even though the payment stands.
			return new Result(debt - remaining, stranded, !stranded.isEmpty());
		}
		rollback(taken, stock, stranded);
		// A successful probe still reports the amount it could have paid, while every stone taken
		// is reinserted.
		return new Result(failed ? 0 : debt - remaining, stranded, fault || !stranded.isEmpty());
	}

	private static void rollback(List<Taken> taken, List<IItemHandler> stock, List<ItemStack> stranded) {
		// Reinserting in reverse order restores the most recent extraction first.
		for (int i = taken.size() - 1; i >= 0; i--) {
			putBack(taken.get(i), stock, stranded);
		}
	}

	private static boolean putBack(Taken taken, List<IItemHandler> stock, List<ItemStack> stranded) {
		ItemStack rest = taken.stack();
		try {
			// The original slot is tried first; whatever it refuses is offered to every handler,
			// and anything still left over is stranded.
			rest = taken.handler().insertItem(taken.slot(), taken.stack().m_41777_(), false);
		} catch (RuntimeException error) {
			warn("rollback slot threw", taken.stack(), error);
		}
		for (IItemHandler handler : stock) {
			if (rest.m_41619_()) {
				break;
			}
			try {
				rest = SectStock.insert(handler, rest.m_41777_(), false);
			} catch (RuntimeException error) {
				warn("rollback handler threw", handler.getClass().getName(), error);
			}
		}
		if (rest.m_41619_()) {
			return true;
		}
		stranded.add(rest.m_41777_());
		warn("rollback refused; stack kept by caller", rest, null);
		return false;
	}

	/** Takes back up to {@code count} plain low spirit stones from the stock. */
	private static long reclaim(List<IItemHandler> stock, long count) {
		if (count <= 0) {
			return 0;
		}
		ItemStack plain = new ItemStack((ItemLike) ModItems.LOW_SPIRIT_STONE.get());
		long got = 0;
		try {
		for (IItemHandler handler : stock) {
			for (int slot : SectStock.slots(handler)) {
				if (got >= count) {
					return got;
				}
				// Slots are compared against a plain low stone through `ItemStack.m_150942_`, so
				// only matching stacks are drained.
				if (!ItemStack.m_150942_(plain, handler.getStackInSlot(slot))) {
					continue;
				}
				got += handler.extractItem(slot, (int) Math.min(Integer.MAX_VALUE, count - got), false).m_41613_();
			}
		}
		} catch (RuntimeException error) {
			warn("change reclaim threw", "reclaimed=" + got, error);
		}
		return got;
	}

	private static void addLow(List<ItemStack> into, long count) {
		Item low = ModItems.LOW_SPIRIT_STONE.get();
		// The count is split into stacks no larger than the item's limit; with a limit of 64, a
		// count of 130 gives 64, 64 and 2.
		int max = new ItemStack(low).m_41741_();
		for (long left = count; left > 0; left -= max) {
			into.add(new ItemStack(low, (int) Math.min(max, left)));
		}
	}
}
