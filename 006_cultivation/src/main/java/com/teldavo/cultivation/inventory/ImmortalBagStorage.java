/*
 * Moves an immortal-tier bag's items out of the stack's own NBT into a world data entry named
 * after a random UUID, leaving only a small reference compound under KEY on the stack.
 * openOrMigrate is the entry point: a bag that already has a reference is resolved, and otherwise
 * its inline BagItems list goes to create, which writes the data file before it changes the stack.
 * Lookups and creation run only when serverThread returns a server. Both constructors register a
 * listener that calls m_77762_ whenever the 108-slot contents change.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ImmortalBagStorage extends AsyncSavedData {
    public static final String KEY = "ImmortalBag115";
    /**
     * unknown is non-null exactly when supported is false.
     */
    private final GrowingBagContainer contents; private final boolean supported; private final CompoundTag unknown;
    private ImmortalBagStorage(){contents=new GrowingBagContainer(108,true);supported=true;unknown=null;contents.m_19164_(c->m_77762_());}
    /**
     * A tag whose Schema is not 1 leaves contents empty, and resolve then refuses to return the
     * store.
     */
    private ImmortalBagStorage(CompoundTag tag){supported=tag.m_128451_("Schema")==1;unknown=supported?null:tag.m_6426_();contents=new GrowingBagContainer(108,true);
        if(supported)contents.m_7797_(tag.m_128437_("Items",10));contents.m_19164_(c->m_77762_());}
    /**
     * An unsupported store writes its retained tag back instead of an empty schema-1 bag, so data
     * in an unrecognised schema is not overwritten.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){if(!supported)return unknown.m_6426_();tag.m_128405_("Schema",1);tag.m_128365_("Items",contents.m_7927_());return tag;}
    /**
     * The tag is built when the snapshot is taken, from the contents as they are at that moment.
     */
    @Override protected AsyncSavedData.Snapshot captureSaveSnapshot(){var owned=m_7176_(new CompoundTag());return new AsyncSavedData.Snapshot(()->owned,()->{});}
    public GrowingBagContainer contents(){return contents;}
    public static boolean eligible(ItemStack bag){return bag.m_41720_() instanceof StorageBagItem item&&item.tier()==ItemTier.IMMORTAL&&!StorageBagLink.marked(bag);}
    public static boolean referenced(ItemStack bag){return bag.m_41782_()&&bag.m_41783_().m_128441_(KEY);}
    /**
     * Returns null unless m_18695_ holds for the current server.
     */
    public static MinecraftServer serverThread(){MinecraftServer server=ServerLifecycleHooks.getCurrentServer();return server!=null&&server.m_18695_()?server:null;}
    private static String name(UUID id){return "teldavo_immortal_bag_"+id;}
    /**
     * Loads through m_164858_ with a loader and no factory, so a reference whose data is not found
     * gives null rather than a new empty store.
     */
    public static ImmortalBagStorage resolve(ItemStack bag){MinecraftServer server=serverThread();if(server==null||!eligible(bag)||!referenced(bag))return null;CompoundTag ref=bag.m_41783_().m_128469_(KEY);if(ref.m_128451_("Schema")!=1||!ref.m_128403_("Id"))return null;var store=server.m_129783_().m_8895_().m_164858_(ImmortalBagStorage::new,name(ref.m_128342_("Id")));return store!=null&&store.supported?store:null;}
    /**
     * A bag with no reference keeps its items inline and counts as available.
     */
    public static boolean available(ItemStack bag){return !referenced(bag)||resolve(bag)!=null;}
    /**
     * BagItems that is present but not a list, or is a non-empty list whose elements are not type
     * 10, stops migration and leaves the bag untouched; an absent tag or an empty list migrates as
     * an empty bag.
     */
    public static ImmortalBagStorage openOrMigrate(ItemStack bag){if(!eligible(bag)||serverThread()==null)return null;if(referenced(bag))return resolve(bag);if(bag.m_41782_()&&bag.m_41783_().m_128441_("BagItems")&&(!(bag.m_41783_().m_128423_("BagItems") instanceof ListTag list)||!list.isEmpty()&&list.m_7264_()!=10))return null;ListTag old=bag.m_41782_()?bag.m_41783_().m_128437_("BagItems",10):new ListTag();GrowingBagContainer initial=new GrowingBagContainer(108,true);initial.m_7797_(old);return create(bag,initial);}
    /**
     * The file is committed before the stack changes, so on failure no reference is added and
     * BagItems stay inline; a bag that is already referenced resolves instead of getting a second
     * store.
     */
    public static ImmortalBagStorage create(ItemStack bag,SimpleContainer initial){MinecraftServer server=serverThread();if(server==null||!eligible(bag))return null;if(referenced(bag))return resolve(bag);UUID id=UUID.randomUUID();var store=server.m_129783_().m_8895_().m_164861_(ImmortalBagStorage::new,ImmortalBagStorage::new,name(id));store.copyFrom(initial);try{store.commitInitial(server,id);}catch(IOException error){TeldavoCultivationMod.LOGGER.error("Cannot migrate immortal bag; inline contents retained",error);return null;}CompoundTag ref=new CompoundTag();ref.m_128405_("Schema",1);ref.m_128362_("Id",id);bag.m_41784_().m_128365_(KEY,ref);bag.m_41783_().m_128473_("BagItems");bag.m_41783_().m_128473_("BagBytes");store.updateHints(bag);return store;}
    /**
     * Writes a root tag holding data and DataVersion to a .initial.tmp file, forces it to disk,
     * then renames it onto the .dat name, atomically where the file system allows.
     */
    private void commitInitial(MinecraftServer server,UUID id) throws IOException{Path directory=server.m_129843_(LevelResource.f_78182_).resolve("data");Files.createDirectories(directory);Path target=directory.resolve(name(id)+".dat");Path temporary=directory.resolve(name(id)+".initial.tmp");CompoundTag root=new CompoundTag();root.m_128365_("data",m_7176_(new CompoundTag()));root.m_128405_("DataVersion",SharedConstants.m_183709_().m_183476_().m_193006_());NbtIo.m_128944_(root,temporary.toFile());try(FileChannel channel=FileChannel.open(temporary,StandardOpenOption.WRITE)){channel.force(true);}try{Files.move(temporary,target,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException error){Files.move(temporary,target);}m_77762_();}
    /**
     * A GrowingBagContainer source is copied through its list tag; any other source is cleared and
     * then filled index by index, skipping empty stacks.
     */
    public void copyFrom(SimpleContainer from){if(from==contents){m_77762_();return;}if(from instanceof GrowingBagContainer sparse)contents.m_7797_(sparse.m_7927_());else{contents.m_6211_();for(int i=0;i<from.m_6643_();i++)if(!from.m_8020_(i).m_41619_())contents.m_6836_(i,from.m_8020_(i).m_41777_());}m_77762_();}
    /**
     * Kept on the stack so hintedRows needs no store lookup; with 108 slots, Rows is 108 / 9 = 12.
     */
    public void updateHints(ItemStack bag){if(!referenced(bag))return;CompoundTag ref=bag.m_41783_().m_128469_(KEY);ref.m_128405_("Rows",contents.m_6643_()/9);ref.m_128405_("Entries",contents.occupiedCount());}
    // Upper bound keeps rows * 9 within int range.
    public static int hintedRows(ItemStack bag){if(!referenced(bag))return 12;return Math.max(12,Math.min(238609292,bag.m_41783_().m_128469_(KEY).m_128451_("Rows")));}
}
