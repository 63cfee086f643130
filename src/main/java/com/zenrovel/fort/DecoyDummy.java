package com.zenrovel.fort;

import com.zenrovel.hunter.SightMarks;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * A placeable decoy that can wear four armor pieces. Players put armor on by right-clicking with
 * it and take pieces off by sneaking with an empty main hand. A player's hit makes it wobble; a
 * quick second hit (or any hit in creative) takes it back.
 */
public class DecoyDummy extends LivingEntity {
    public static final float HEALTH = 40.0f;
    /** Minimum ticks between two player hits that only make the dummy wobble. */
    public static final int QUICK = 10;
    /** Items dropped when the dummy is destroyed. */
    public static final int WHEAT = 2;
    public static final int STICKS = 2;
    /**
     * Sent as an entity event to clients, where it sets wobbleStart instead of reaching the
     * default handling.
     */
    public static final byte WOBBLE_EVENT = 32;

    /**
     * Indexed by the armor slot's index, so any armor slot maps to one of these four entries;
     * empty entries hold the empty stack, never null.
     */
    private final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /**
     * Hand items are never stored here: m_8061_ only writes armor slots and m_6844_ returns empty
     * for hands.
     */
    private final NonNullList<ItemStack> hands = NonNullList.m_122780_(2, ItemStack.f_41583_);

    /** The player who placed this dummy, if any. */
    @Nullable
    private UUID owner;
    /**
     * Half of Long.MIN_VALUE keeps "now - lastPlayerHit" from overflowing, so the first player hit
     * always exceeds QUICK and only wobbles.
     */
    private long lastPlayerHit = Long.MIN_VALUE / 2;
    /** Game time of the last wobble event; the client animates the wobble from it. */
    public long wobbleStart = Long.MIN_VALUE / 2;

    public DecoyDummy(EntityType<? extends DecoyDummy> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, HEALTH)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    /** Positions the dummy facing the given yaw and records its owner. */
    public void place(double x, double y, double z, float yaw, @Nullable UUID owner) {
        this.owner = owner;
        m_7678_(x, y, z, yaw, 0.0f);
        // All four rotation fields get the yaw so body and head face the same way from the first
        // tick.
        f_20883_ = yaw;
        f_20884_ = yaw;
        f_20885_ = yaw;
        f_20886_ = yaw;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    // ----- equipment ------

    @Override
    public Iterable<ItemStack> m_6168_() {
        return armor;
    }

    @Override
    public Iterable<ItemStack> m_6167_() {
        return hands;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        // Non-armor slots always read as empty, so the dummy never reports a held item.
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? armor.get(slot.m_20749_()) : ItemStack.f_41583_;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        this.m_181122_(stack);
        if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
            // Passes the previously worn stack so the equip change sees both the old and the new
            // piece.
            this.m_238392_(slot, armor.set(slot.m_20749_(), stack), stack);
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // ----- interaction: dress with a click, undress with a sneaking empty-handed click ---

    /** The armor slot a piece belongs in, or null if the stack is empty or not armor. */
    @Nullable
    public static EquipmentSlot slotFor(ItemStack stack) {
        if (stack.m_41619_()) return null;
        // Every stack resolves to some slot, so non-armor items are filtered out here by slot
        // type.
        EquipmentSlot slot = Mob.m_147233_(stack);
        return slot.m_20743_() == EquipmentSlot.Type.ARMOR ? slot : null;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        EquipmentSlot pieceSlot = slotFor(held);
        if (pieceSlot == null) {
            // Sneaking with an empty main hand takes off the first worn piece, from the head down.
            if (held.m_41619_() && player.m_36341_() && hand == InteractionHand.MAIN_HAND) {
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    ItemStack worn = m_6844_(slot);
                    if (worn.m_41619_()) continue;
                    // Only the server changes equipment; the client just reports success so the
                    // hand swings.
                    if (!m_9236_().f_46443_) {
                        m_8061_(slot, ItemStack.f_41583_);
                        player.m_21008_(hand, worn);
                        m_146852_(GameEvent.f_157811_, player);
                    }
                    // Only the first worn piece found is removed per click.
                    return InteractionResult.m_19078_(m_9236_().f_46443_);
                }
            }
            return InteractionResult.PASS;
        }
        if (!m_9236_().f_46443_) {
            ItemStack displaced = m_6844_(pieceSlot);
            // Creative keeps the held stack; survival takes one piece from it.
            ItemStack worn = player.m_150110_().f_35937_ ? held.m_255036_(1) : held.m_41620_(1);
            m_8061_(pieceSlot, worn);
            if (!displaced.m_41619_()) {
                // With the hand emptied by the split, the displaced piece goes straight into it;
                // otherwise inventory, else dropped at the player.
                if (held.m_41619_()) player.m_21008_(hand, displaced);
                else if (!player.m_150109_().m_36054_(displaced)) player.m_36176_(displaced, false);
            }
            m_146852_(GameEvent.f_157811_, player);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    // ----- damage semantics ------

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || !m_6084_()) return false;
        // Damage of this tag type bypasses every rule below, including the player and player-side
        // checks.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        if (source.m_7639_() instanceof Player player) {
            // Indirect hits by a player, such as projectiles, are ignored.
            if (source.m_7640_() != player) return false;
            // A hit wobbles the dummy; a second hit within QUICK ticks, or a creative hit, takes it back.
            long now = m_9236_().m_46467_();
            // Creative hits always take the dummy back; in survival only a hit within QUICK ticks
            // of the last wobble does.
            if (!player.m_150110_().f_35937_ && now - lastPlayerHit > QUICK) {
                lastPlayerHit = now;
                m_9236_().m_7605_(this, WOBBLE_EVENT);
                m_5496_(ModSounds.DUMMY_HIT.get(), 1.0f, 1.0f);
                m_146852_(GameEvent.f_223706_, player);
                return false;
            }
            // Returning false keeps the take-back from also applying health damage.
            takeBack(player);
            return false;
        }
        // Damage that SightMarks attributes to the player's side is ignored.
        if (SightMarks.playersSide(source)) return false;
        return super.m_6469_(source, amount);
    }

    /**
     * Wears down every worn armor piece by a quarter of the damage, at least one point.
     */
    @Override
    protected void m_6472_(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        // Truncated to whole points: 10 damage wears 2, while 3 damage rounds up to 1.
        int wear = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS,
                EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            ItemStack piece = m_6844_(slot);
            if (!(piece.m_41720_() instanceof ArmorItem)) continue;
            // Fire-resistant pieces take no wear from fire.
            if (source.m_269533_(DamageTypeTags.f_268745_) && piece.m_41720_().m_41475_()) continue;
            // A piece that breaks triggers the slot's break animation on this dummy.
            piece.m_41622_(wear, this, e -> e.m_21166_(slot));
        }
    }

    /** Drops the armor and, outside creative, the dummy item, then removes the entity. */
    private void takeBack(Player player) {
        dropArmor();
        if (!player.m_150110_().f_35937_) {
            m_19983_(new ItemStack(ModItems.DECOY_DUMMY.get()));
        }
        breakEffects();
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    /** Drops every worn piece and clears its slot. */
    private void dropArmor() {
        for (int i = 0; i < armor.size(); i++) {
            ItemStack piece = armor.get(i);
            if (!piece.m_41619_()) {
                // Drops a copy, then clears the slot, so the same stack is never dropped twice.
                m_5552_(piece.m_41777_(), 1.0f);
                armor.set(i, ItemStack.f_41583_);
            }
        }
    }

    private void breakEffects() {
        m_5496_(ModSounds.DUMMY_BREAK.get(), 1.0f, 1.0f);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(
                new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50335_.m_49966_()),
                m_20185_(), m_20227_(0.6), m_20189_(), 20, m_20205_() / 3.0, m_20206_() / 4.0, m_20205_() / 3.0, 0.05);
        }
    }

    // ----- death & removal ----

    @Override
    protected void m_5907_() {
        // Armor drops on death through this path; the dummy item itself never drops on death, only
        // wheat and sticks.
        dropArmor();
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        m_19983_(new ItemStack(Items.f_42405_, WHEAT));
        m_19983_(new ItemStack(Items.f_42398_, STICKS));
    }

    @Override
    protected void m_6153_() {
        // Removes the body at once instead of playing the usual death animation; the removal check
        // avoids repeating effects.
        if (!m_9236_().f_46443_ && !m_213877_()) {
            breakEffects();
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7822_(byte id) {
        // Client records the tick the wobble started; other event ids keep the default handling.
        if (id == WOBBLE_EVENT) wobbleStart = m_9236_().m_46467_();
        else super.m_7822_(id);
    }

    // ----- life support ----

    @Override protected SoundEvent m_7975_(DamageSource s) { return ModSounds.DUMMY_HIT.get(); }
    @Override protected SoundEvent m_5592_() { return ModSounds.DUMMY_BREAK.get(); }
    /**
     * Cannot be pushed, knocked back, or collided with, so it stays where it was placed.
     */
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(Entity entity) {}
    @Override protected void m_6138_() {}
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public boolean m_5801_() { return false; }
    @Override public void m_8038_(ServerLevel level, LightningBolt bolt) {}
    @Override public boolean m_6063_() { return false; }
    @Override public ItemStack m_142340_() { return new ItemStack(ModItems.DECOY_DUMMY.get()); }
    /**
     * The name shows only when a custom name is set and the name is marked visible.
     */
    @Override public boolean m_6052_() { return m_8077_() && m_20151_(); }

    // ----- save/load: armor and owner ---------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag worn = new ListTag();
        // Always writes four entries, including empty slots, so indices line up with slots on
        // load.
        for (ItemStack piece : armor) worn.add(piece.m_41739_(new CompoundTag()));
        tag.m_128365_("ArmorItems", worn);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Type 9 is a list and 10 a compound; a missing or wrong-typed tag leaves the armor
        // unchanged.
        if (tag.m_128425_("ArmorItems", 9)) {
            ListTag worn = tag.m_128437_("ArmorItems", 10);
            // Bounded by both sizes, so a shorter or longer saved list neither fails nor overruns.
            for (int i = 0; i < armor.size() && i < worn.size(); i++) {
                armor.set(i, ItemStack.m_41712_(worn.m_128728_(i)));
            }
        }
        // Absent owner on load resets the field to null rather than keeping a previous value.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    // ----- lifecycle: server-side registration with Dummies ---------------------

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Dummies only tracks server-side instances; join and leave pair up with add and removal.
        if (!m_9236_().f_46443_) Dummies.join(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) Dummies.leave(this);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Dead dummies stop being ticked by Dummies while their body is still around.
        if (!m_9236_().f_46443_ && m_6084_()) Dummies.tick(this);
    }
}
