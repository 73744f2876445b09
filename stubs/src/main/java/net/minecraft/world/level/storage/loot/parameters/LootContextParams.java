// Stand-in for Minecraft's LootContextParams: the values a loot roll is given (the entity, where, how it died, the block entity).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

public final class LootContextParams {
    /** THIS_ENTITY: the entity the loot is for */
    public static final LootContextParam<net.minecraft.world.entity.Entity> f_81455_ = create("this_entity");
    /** LAST_DAMAGE_PLAYER: the player who last hurt the entity */
    public static final LootContextParam<net.minecraft.world.entity.player.Player> f_81456_ = create("last_damage_player");
    /** DAMAGE_SOURCE: what killed it */
    public static final LootContextParam<net.minecraft.world.damagesource.DamageSource> f_81457_ = create("damage_source");
    /** ORIGIN: where the loot is rolled */
    public static final LootContextParam<net.minecraft.world.phys.Vec3> f_81460_ = create("origin");
    /** BLOCK_ENTITY: the broken block's block entity */
    public static final LootContextParam<net.minecraft.world.level.block.entity.BlockEntity> f_81462_ = create("block_entity");
    /** BLOCK_STATE: the broken block's state */
    public static final LootContextParam<net.minecraft.world.level.block.state.BlockState> f_81461_ = create("block_state");

    /** KILLER_ENTITY: who is credited with the kill */
    public static final LootContextParam<net.minecraft.world.entity.Entity> f_81458_ = create("killer_entity");
    /** DIRECT_KILLER_ENTITY: what struck the blow (the killer, or its projectile) */
    public static final LootContextParam<net.minecraft.world.entity.Entity> f_81459_ = create("direct_killer_entity");

    private LootContextParams() {
    }

    private static <T> LootContextParam<T> create(String id) {
        return new LootContextParam<>(new ResourceLocation("minecraft", id));
    }
}
