package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.Trophies;
import com.zenrovel.warrior.WarriorKind;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/** Zombies picking up gear: calling others to loot, choosing the slot an item goes to,
 *  and taking it off the ground. */
public final class Scavenging {
	private Scavenging() {
	}

	private static final int FOOD = 4;

	/** Call idle zombies within the configured radius that need gear or want trophies to
	 *  {@code pos}. Returns how many answered. */
	public static int call(Mob caller, Vec3 pos) {
		int radius = SZConfig.GRIEFER_CALL_RADIUS.get();
		// Nothing is called when scavenging is off, the radius is zero or less, or this is not a
		// server level.
		if (!SZConfig.SCAVENGING.get() || radius <= 0 || !(caller.m_9236_() instanceof ServerLevel level))
			return 0;
		long now = level.m_46467_();
		int answered = 0;
		for (Mob other : level.m_6443_(Mob.class,
				caller.m_20191_().m_82377_(radius, radius * 0.5, radius),
				m -> m != caller && m.m_6084_() && !(m instanceof SpecialZombie)
						&& ZombieMind.get(m) != null)) {
			// The box is only half as tall, and this distance check trims its corners to a sphere;
			// busy, targeting or AI-less zombies are skipped.
			if (other.m_5448_() != null || other.m_21525_() || other.m_20270_(caller) > radius)
				continue;
			// A zombie answers only if it has an empty slot or wants a trophy.
			if (!needsGear(other) && !Trophies.wants(other))
				continue;
			ZombieMind worker = ZombieMind.get(other);
			worker.lootCallPos = pos;
			worker.lootCallTime = now;
			answered++;
		}
		// The call sound plays even when nobody answered, unless the caller is silent.
		if (!caller.m_20067_())
			level.m_6263_(null, caller.m_20185_(), caller.m_20186_(), caller.m_20189_(),
					SoundEvents.f_12598_, SoundSource.HOSTILE, 2.0F, 1.5F);
		return answered;
	}

	/** Any empty equipment slot. */
	public static boolean needsGear(Mob mob) {
		for (EquipmentSlot slot : EquipmentSlot.values())
			if (mob.m_6844_(slot).m_41619_())
				return true;
		return false;
	}

	/** The slot this stack would go to: trophy, shield, armour, weapon or tool, or a stackable
	 *  item for the offhand — {@code null} if it stays on the ground. */
	@Nullable
	public static EquipmentSlot slotFor(Mob mob, ItemStack stack) {
		if (stack.m_41619_())
			return null;
		// Trophy slots take precedence over every other rule.
		EquipmentSlot trophy = Trophies.slotFor(mob, stack);
		if (trophy != null)
			return trophy;
		// Only a swordsman with a free offhand, and not berserk, takes a shield.
		if (WarriorKind.isShield(stack) && mob.m_21206_().m_41619_()
				&& WarriorKind.of(mob) == WarriorKind.SWORDSMAN
				&& !Berserk.is(mob))
			return EquipmentSlot.OFFHAND;
		if (stack.m_41720_() instanceof ArmorItem armor) {
			EquipmentSlot slot = armor.m_40402_();
			// zombies that burn in daylight don't take helmets here
			if (slot == EquipmentSlot.HEAD && ZombieBrains.burnsInDaylight(mob))
				return null;
			// Armour never replaces a worn piece; it only fills an empty slot.
			return mob.m_6844_(slot).m_41619_() ? slot : null;
		}
		if (isWeaponOrTool(stack))
			return mob.m_21205_().m_41619_() ? EquipmentSlot.MAINHAND : null;
		if (stack.m_41614_())
			return mob.m_21206_().m_41619_() ? EquipmentSlot.OFFHAND : null;
		return null;
	}

	public static boolean isWeaponOrTool(ItemStack stack) {
		return stack.m_41720_() instanceof SwordItem
				|| stack.m_41720_() instanceof DiggerItem
				|| stack.m_41720_() instanceof TridentItem
				|| stack.canPerformAction(ToolActions.SWORD_DIG)
				|| stack.canPerformAction(ToolActions.PICKAXE_DIG)
				|| stack.canPerformAction(ToolActions.AXE_DIG)
				|| stack.canPerformAction(ToolActions.SHOVEL_DIG);
	}

	/** Pick up the item into the slot it fits, dropping what was there. Returns whether it was taken. */
	public static boolean take(Mob mob, ItemEntity item) {
		return takeInto(mob, item, slotFor(mob, item.m_32055_()));
	}

	/** Same, with the destination already chosen. */
	public static boolean takeInto(Mob mob, ItemEntity item, @Nullable EquipmentSlot slot) {
		ItemStack stack = item.m_32055_();
		if (slot == null || !item.m_6084_() || stack.m_41619_()
				|| KeptBarrels.keptItem(item))
			return false; // items kept for barrels are left alone
		// stackable items for the offhand are taken up to FOOD at a time, everything else singly
		int count = slot == EquipmentSlot.OFFHAND && stack.m_41614_() ? Math.min(FOOD, stack.m_41613_())
				: 1;
		mob.m_7938_(item, count);
		// Works on a copy so the ground entity keeps exactly what was not taken and is discarded
		// when empty.
		ItemStack rest = stack.m_41777_();
		ItemStack taken = rest.m_41620_(count);
		if (rest.m_41619_())
			item.m_146870_();
		else
			item.m_32045_(rest);
		// The old item is copied before equip overwrites the slot, then dropped so it is not lost.
		ItemStack old = mob.m_6844_(slot).m_41777_();
		equip(mob, taken, slot);
		if (!old.m_41619_())
			mob.m_19983_(old);
		return true;
	}

	public static void equip(Mob mob, ItemStack stack, EquipmentSlot slot) {
		mob.m_8061_(slot, stack);
		// Slot drop chance is set for the new item and the mob is made persistent so it does not
		// despawn with picked-up gear.
		mob.m_21508_(slot);
		mob.m_21530_();
		mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
				SoundEvents.f_12019_, SoundSource.HOSTILE, 0.6F, 0.9F);
	}
}
