/*
 * Reads a block position and, on the server thread, hands the sender and that position to
 * SectCoreService.open; all checks and the opening itself happen there.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectCoreService;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** 请求打开指定位置的宗门核心。 */
public record RequestSectCorePacket(BlockPos pos){public static void encode(RequestSectCorePacket p,FriendlyByteBuf b){b.m_130064_(p.pos);}
public static RequestSectCorePacket decode(FriendlyByteBuf b){return new RequestSectCorePacket(b.m_130135_());}
/**
 * The position is passed as decoded. The sender is passed straight to SectCoreService.open, with
 * no null check here.
 */
public static void handle(RequestSectCorePacket p,Supplier<NetworkEvent.Context> ctx){var c=ctx.get();c.enqueueWork(()->SectCoreService.open(c.getSender(),p.pos));c.setPacketHandled(true);}}
