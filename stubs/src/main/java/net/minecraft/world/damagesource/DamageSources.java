// Stand-in for Minecraft's DamageSources: the level's factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;

public class DamageSources {
    private final Holder<DamageType> lightningBolt = Holder.m_205709_(new DamageType("lightningBolt", 0.1F));

    /** lightningBolt: damage from a lightning strike. */
    public DamageSource m_269548_() {
        return new DamageSource(lightningBolt);
    }

    // Keyed as the game keys them, so a mob's hit answers is(DamageTypes.f_268566_) (mob attack; f_268511_ without aggro).
    private final Holder<DamageType> mobAttack = new Holder.Reference<>(DamageTypes.f_268566_, new DamageType("mob", 0.1F));

    /** mobAttack (readable name): damage dealt by a mob's attack. */
    public DamageSource mobAttack(net.minecraft.world.entity.LivingEntity mob) {
        return new DamageSource(mobAttack, mob);
    }

    private final Holder<DamageType> indirectMagic = new Holder.Reference<>(DamageTypes.f_268530_, new DamageType("indirectMagic", 0.0F));

    /** indirectMagic(direct, causing): magic damage carried by one entity on behalf of another (spells). */
    public DamageSource m_269104_(net.minecraft.world.entity.Entity direct, net.minecraft.world.entity.Entity causing) {
        return new DamageSource(indirectMagic, direct, causing);
    }

    private final Holder<DamageType> magic = new Holder.Reference<>(DamageTypes.f_268515_, new DamageType("magic", 0.0F));
    private final Holder<DamageType> fall = Holder.m_205709_(new DamageType("fall", 0.0F));
    private final Holder<DamageType> generic = Holder.m_205709_(new DamageType("generic", 0.0F));
    private final Holder<DamageType> onFire = Holder.m_205709_(new DamageType("onFire", 0.0F));
    private final Holder<DamageType> drown = Holder.m_205709_(new DamageType("drown", 0.0F));
    private final Holder<DamageType> starve = Holder.m_205709_(new DamageType("starve", 0.0F));
    private final Holder<DamageType> fireball = Holder.m_205709_(new DamageType("fireball", 0.1F));
    private final Holder<DamageType> mobProjectile = Holder.m_205709_(new DamageType("mobProjectile", 0.1F));
    // Keyed as the game keys it, so a player's melee hit answers is(DamageTypes.f_268464_) (player attack).
    private final Holder<DamageType> playerAttack = new Holder.Reference<>(DamageTypes.f_268464_, new DamageType("player", 0.1F));

    /** magic: magic damage with no source entity. */
    public DamageSource m_269425_() {
        return new DamageSource(magic);
    }

    /** mobAttack: damage dealt by a mob's attack. */
    public DamageSource m_269333_(net.minecraft.world.entity.LivingEntity mob) {
        return mobAttack(mob);
    }

    /** (direct, owner): damage carried by one entity (a projectile, a power) for its living owner. */
    public DamageSource m_269390_(net.minecraft.world.entity.Entity direct, net.minecraft.world.entity.LivingEntity owner) {
        return new DamageSource(mobProjectile, direct, owner);
    }

    /** fall: fall damage. */
    public DamageSource m_268989_() {
        return new DamageSource(fall);
    }

    /** generic: damage with no particular cause. */
    public DamageSource m_269264_() {
        return new DamageSource(generic);
    }

    /** onFire: burning (the undead in sunlight). */
    public DamageSource m_269549_() {
        return new DamageSource(onFire);
    }

    /** drown: damage from water. */
    public DamageSource m_269063_() {
        return new DamageSource(drown);
    }

    /** starve: damage from hunger. */
    public DamageSource m_269064_() {
        return new DamageSource(starve);
    }

    /** fireball(fireball, owner): damage from a fireball shot by the owner. */
    public DamageSource m_269453_(net.minecraft.world.entity.Entity fireballEntity, net.minecraft.world.entity.Entity owner) {
        return new DamageSource(fireball, fireballEntity, owner == null ? fireballEntity : owner);
    }

    /** playerAttack: damage dealt by a player's attack. */
    public DamageSource m_269075_(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(playerAttack, player);
    }

    private final Holder<DamageType> genericKill = new Holder.Reference<>(DamageTypes.f_286979_, new DamageType("genericKill", 0.0F));
    private final Holder<DamageType> arrow = Holder.m_205709_(new DamageType("arrow", 0.1F));
    private final Holder<DamageType> outOfWorld = new Holder.Reference<>(DamageTypes.f_268724_, new DamageType("outOfWorld", 0.0F));
    private final Holder<DamageType> inFire = Holder.m_205709_(new DamageType("inFire", 0.1F));
    private final Holder<DamageType> noAggroMob = new Holder.Reference<>(DamageTypes.f_268511_, new DamageType("mob", 0.1F)) {
        // The game's no_anger damage-type tag holds this type (its value equals the mob attack's here, so by holder).
        @Override
        public boolean m_203656_(net.minecraft.tags.TagKey<DamageType> tag) {
            return net.minecraft.tags.DamageTypeTags.f_268718_.equals(tag) || super.m_203656_(tag);
        }
    };
    private final Holder<DamageType> fallingBlock = Holder.m_205709_(new DamageType("fallingBlock", 0.1F));
    private final Holder<DamageType> freeze = new Holder.Reference<>(DamageTypes.f_268444_, new DamageType("freeze", 0.0F));
    private final Holder<DamageType> lava = Holder.m_205709_(new DamageType("m_269233_", 0.0F));
    private final Holder<DamageType> inWall = Holder.m_205709_(new DamageType("m_269318_", 0.0F));

    /** genericKill: damage that kills outright, with no particular cause. */
    public DamageSource m_287172_() {
        return new DamageSource(genericKill);
    }

    /** arrow(arrow, owner): damage from an arrow shot by the owner. */
    public DamageSource m_269418_(net.minecraft.world.entity.projectile.AbstractArrow arrowEntity, net.minecraft.world.entity.Entity owner) {
        return new DamageSource(arrow, arrowEntity, owner);
    }

    /** fellOutOfWorld: damage in the void below the world. */
    public DamageSource m_269341_() {
        return new DamageSource(outOfWorld);
    }

    /** inFire: damage from standing in fire. */
    public DamageSource m_269387_() {
        return new DamageSource(inFire);
    }

    /** noAggroMobAttack: damage by a mob's attack that does not make the victim angry. */
    public DamageSource m_269364_(net.minecraft.world.entity.LivingEntity mob) {
        return new DamageSource(noAggroMob, mob);
    }

    /** fallingBlock: damage from a falling block entity. */
    public DamageSource m_269564_(net.minecraft.world.entity.Entity block) {
        return new DamageSource(fallingBlock, block);
    }

    /** freeze: damage from freezing. */
    public DamageSource m_269109_() {
        return new DamageSource(freeze);
    }

    /** lava: damage from touching lava. */
    public DamageSource m_269233_() {
        return new DamageSource(lava);
    }

    /** inWall: damage from being stuck inside a block. */
    public DamageSource m_269318_() {
        return new DamageSource(inWall);
    }

    /** genericKill (readable name of m_287172_) */
    public DamageSource genericKill() {
        return m_287172_();
    }

    private final Holder<DamageType> trident = Holder.m_205709_(new DamageType("trident", 0.1F));

    /** trident(trident, owner): damage from a thrown trident */
    public DamageSource m_269525_(net.minecraft.world.entity.Entity tridentEntity, net.minecraft.world.entity.Entity owner) {
        return new DamageSource(trident, tridentEntity, owner);
    }

    // The game's is_fire damage-type tag: in fire, on fire, lava (m_269233_) and fireballs.
    {
        net.minecraft.tags.DamageTypeTags.f_268745_.bind(inFire.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268745_.bind(onFire.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268745_.bind(lava.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268745_.bind(fireball.m_203334_());
        // and its is_projectile tag: arrows, tridents, mob projectiles and fireballs
        net.minecraft.tags.DamageTypeTags.f_268524_.bind(arrow.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268524_.bind(trident.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268524_.bind(mobProjectile.m_203334_());
        net.minecraft.tags.DamageTypeTags.f_268524_.bind(fireball.m_203334_());
    }
}
