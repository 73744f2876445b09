/*
 * Runs a whole-bag sort on the client by feeding the storage bag's mirrored contents into IPN's
 * sorter through reflection, then sending the resulting layout to the server. request records the
 * target menu, rule and post-action, and subscribes to the mirror if needed. tick then waits for
 * the mirror, builds the plan once and streams it out in chunks of up to 1024 cells. reply or fail
 * ends the attempt, and clear resets the shared static state so a new request can start. Only one
 * request runs at a time, matched by menu instance and an increasing request number.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.client.screen.StorageBagScreen;
import com.teldavo.cultivation.inventory.BagSortPlan;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StorageBagSearchPacket;
import com.teldavo.cultivation.network.StorageBagSortPacket;
import com.teldavo.cultivation.network.StorageBagSortReplyPacket;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only API adapter and whole-container request state. IPN classes are only reached by reflection. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class IpnBagSorting {
	/**
	 * The menu being sorted; null means idle, and the other fields only matter while it is set.
	 */
	private static StorageBagMenu pending;
	private static Object rule;
	private static Object post;
	private static List<BagSortPlan.Cell> plan;
	/**
	 * Incremented for each accepted request, so reply can drop a late answer to an earlier one.
	 */
	private static int sequence;
	private static int request;
	/**
	 * While waiting this holds the mirror index count; once the plan is built it holds the mirror
	 * revision that goes with every chunk.
	 */
	private static int revision;
	/**
	 * Number of plan cells already sent, which is also where the next chunk starts.
	 */
	private static int sent;
	private static int idleTicks;
	private static boolean awaiting;

	private IpnBagSorting() {
	}

	/**
	 * Returns true for any storage bag, even when nothing starts, so the caller treats the action
	 * as handled; returns false only for other containers.
	 */
	public static boolean request(AbstractContainerMenu container, Object selectedRule, Object selectedPost) {
		if (!(container instanceof StorageBagMenu menu))
			return false;
		// A second request while one is running is absorbed rather than replacing it.
		if (pending != null)
			return true;
		// Sorting waits while the cursor holds a stack or a scroll or filter update is
		// outstanding, because the mirror may not match the server then.
		if (!menu.m_142621_().m_41619_() || menu.clientScrollPending() || menu.clientFilterPending()) {
			tell("message.teldavo_cultivation.bag_sort.wait");
			return true;
		}
		pending = menu;
		rule = selectedRule;
		post = selectedPost;
		plan = null;
		request = ++sequence;
		idleTicks = 0;
		sent = 0;
		awaiting = false;
		// The whole-container request needs the neutral mirror before IPN starts.
		if (menu.markClientSubscribed())
			ModNetwork.CHANNEL.sendToServer(new StorageBagSearchPacket(menu.f_38840_,
					StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0]));
		tell("message.teldavo_cultivation.bag_sort.working");
		return true;
	}

	public static boolean busy(StorageBagMenu menu) {
		return pending == menu;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Acts once per client tick, in the END phase, and only while a request is pending.
		if (event.phase != TickEvent.Phase.END || pending == null)
			return;
		Minecraft mc = Minecraft.m_91087_();
		// Closing the bag or switching menus drops the request without a message.
		if (mc.f_91074_ == null || mc.f_91074_.f_36096_ != pending) {
			clear();
			return;
		}
		if (!pending.clientMirrorReady()) {
			// Any change in the number of mirrored indices counts as progress and resets the idle
			// count, so the 1200-tick limit only trips when the mirror stalls.
			if (revision != pending.clientMirrorIndices().size()) {
				revision = pending.clientMirrorIndices().size();
				idleTicks = 0;
			}
			if (++idleTicks > 1200)
				fail();
			return;
		}
		try {
			// The plan is built once per request; later ticks only send chunks.
			if (plan == null) {
				revision = pending.clientMirrorRevision();
				plan = build(pending, rule, post);
				idleTicks = 0;
			}
			if (awaiting) {
				// After the final chunk the server has 400 ticks to reply before the attempt is
				// reported as changed.
				if (++idleTicks > 400)
					fail();
				return;
			}
			// Example: a 2500-cell plan goes out as cells 0–1024, then 1024–2048, then 2048–2500
			// with the last flag set, one chunk per tick.
			int end = Math.min(plan.size(), sent + 1024);
			ModNetwork.CHANNEL.sendToServer(new StorageBagSortPacket(pending.f_38840_, request, revision, sent,
					end == plan.size(), plan.subList(sent, end)));
			sent = end;
			awaiting = sent == plan.size();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
			TeldavoCultivationMod.LOGGER.warn("IPN whole-bag sort rejected", ex);
			fail();
		}
	}

	public static void reply(StorageBagSortReplyPacket reply) {
		// Replies for another container or an older request number are ignored.
		if (pending == null || reply.containerId() != pending.f_38840_ || reply.request() != request)
			return;
		if (reply.success() && Minecraft.m_91087_().f_91080_ instanceof StorageBagScreen screen)
			screen.clearSearchAfterSort();
		tell(reply.success() ? "message.teldavo_cultivation.bag_sort.done"
				: "message.teldavo_cultivation.bag_sort.changed");
		clear();
	}

	private static void fail() {
		tell("message.teldavo_cultivation.bag_sort.changed");
		clear();
	}

	private static void clear() {
		pending = null;
		post = null;
		rule = null;
		plan = null;
		awaiting = false;
	}

	private static void tell(String key) {
		if (Minecraft.m_91087_().f_91074_ != null)
			Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237115_(key), true);
	}

	private static Class<?> ipn(String name) throws ClassNotFoundException {
		return Class.forName("org.anti_ad.mc.ipnext." + name);
	}

	/**
	 * Implements a Kotlin function interface with a dynamic proxy: invoke runs body, hashCode and
	 * equals use identity, and any other method returns a fixed label.
	 */
	private static Object function(Class<?> iface, Function<Object[], Object> body) {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			if (method.getName().equals("invoke"))
				return body.apply(args);
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			if (method.getName().equals("equals"))
				return proxy == args[0];
			return "whole-bag";
		});
	}

	/**
	 * Requires a ready mirror. Each mirrored stack becomes an IPN item type and mutable stack; IPN
	 * sorts the padded list in place, and each occupied slot becomes a cell of position, source
	 * mirror index and count.
	 */
	public static List<BagSortPlan.Cell> build(StorageBagMenu menu, Object rule, Object post)
			throws ReflectiveOperationException {
		Class<?> type = ipn("item.ItemType");
		Class<?> mutable = ipn("item.MutableItemStack");
		Class<?> function0 = Class.forName("kotlin.jvm.functions.Function0");
		Class<?> function2 = Class.forName("kotlin.jvm.functions.Function2");
		Constructor<?> typedCtor = null;
		try {
			typedCtor = type.getConstructor(Item.class, CompoundTag.class, function0,
					boolean.class, boolean.class, ItemStack.class, function2);
		} catch (NoSuchMethodException ignored) {
			// Older IPN versions lack this constructor; the legacy one below is used instead.
		}
		Class<?> function1 = Class.forName("kotlin.jvm.functions.Function1");
		Constructor<?> legacyType = typedCtor == null ? type.getConstructor(Item.class,
				CompoundTag.class, function0, boolean.class, boolean.class, function1) : null;
		Constructor<?> slotCtor = mutable.getConstructor(type, int.class, Slot.class);
		Object companion = mutable.getField("Companion").get(null);
		Method empty = ipn("item.ItemStackExtensionsKt").getMethod("empty", companion.getClass());
		List<Object> slots = new ArrayList<>();
		Map<Object, Integer> sources = new HashMap<>();
		// Keyed by object identity so each copied stack maps to its own sort identity even when
		// stacks look alike.
		Map<ItemStack, UUID> identities = new IdentityHashMap<>();
		for (int index : menu.clientMirrorIndices()) {
			ItemStack stack = menu.clientMirrorStack(index).m_41777_();
			identities.put(stack, menu.clientSortIdentity(index));
			Object item;
			if (typedCtor != null) {
				// The comparator treats two stacks as the same only when their sort identities
				// match and the stack comparison also holds, so stacks with different identities
				// are never merged.
				item = typedCtor.newInstance(stack.m_41720_(), stack.m_41783_(),
						function(function0, args -> stack.m_41763_()), false, stack.m_41763_(), stack,
						function(function2,
								args -> Objects.equals(identities.get(args[0]),
										identities.get(args[1])) && ItemStack.m_150942_((ItemStack) args[0], (ItemStack) args[1])));
			} else {
				// Legacy item types compare by NBT, so the sort identity goes into a detached tag.
				CompoundTag detached = stack.m_41784_().m_6426_();
				// Stacks with different identities therefore carry different tags and are not
				// treated as one type.
				detached.m_128362_("XiaoxiangSortIdentity179", menu.clientSortIdentity(index));
				item = legacyType.newInstance(stack.m_41720_(), detached, function(function0, args -> stack.m_41763_()), false,
						stack.m_41763_(), function(function1, args -> {
							try {
								// The function builds a mutable stack of the given item type with
								// this source stack's count.
								return slotCtor.newInstance(args[0], stack.m_41613_(), null);
							} catch (ReflectiveOperationException ex) {
								throw new IllegalStateException(ex);
							}
						}));
			}
			// Item types that compare equal share one source, the first mirror index seen.
			sources.putIfAbsent(item, index);
			slots.add(slotCtor.newInstance(item, stack.m_41613_(), null));
		}
		// Pad the slot list with empty stacks up to the sortable capacity.
		int capacity = menu.sortCapacity(slots.size());
		// Empty stacks fill the list up to the capacity IPN sorts over.
		while (slots.size() < capacity)
			slots.add(empty.invoke(null, companion));
		Class<?> tracker = ipn("inventory.data.MutableItemTracker");
		Class<?> bucket = ipn("inventory.data.MutableItemBucket");
		Object trackerInstance = tracker
				.getConstructor(mutable, List.class, bucket, int.class,
						Class.forName("kotlin.jvm.internal.DefaultConstructorMarker"))
				.newInstance(empty.invoke(null, companion), slots, null, 4, null);
		Object sub = tracker.getMethod("subTracker").invoke(trackerInstance);
		ipn("inventory.action.SubTrackerActionsKt")
				.getMethod("sort", ipn("inventory.data.MutableSubTracker"), ipn("item.rule.Rule"),
						ipn("config.PostAction"), boolean.class, int.class, int.class)
				.invoke(null, sub, rule, post, true, menu.gridCols(), capacity / menu.gridCols());
		Method getType = mutable.getMethod("getItemType");
		Method getCount = mutable.getMethod("getCount");
		List<BagSortPlan.Cell> result = new ArrayList<>();
		for (int i = 0; i < slots.size(); i++) {
			Object stack = slots.get(i);
			int count = (Integer) getCount.invoke(stack);
			// Empty slots produce no cell, so the plan lists only occupied positions.
			if (count <= 0)
				continue;
			Integer source = sources.get(getType.invoke(stack));
			// An item type not among the sources aborts the plan, and tick reports it as a
			// failure.
			if (source == null)
				throw new IllegalStateException("IPN produced unknown item");
			result.add(new BagSortPlan.Cell(i, source, count));
		}
		return result;
	}
}
