package com.zenrovel.entity;

import com.zenrovel.ZenroVel;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModTags;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/** Inventory stuff. */
public final class Loot {
	/** Picking something up makes this much difference, and it is worth stealing. */
	public static final int WORTH_STEALING = 10;
	
    /**
     * A rough, but objective guide to shininess. Zero for empty or
     * unremarkable stacks.
     */
	public static int value(ItemStack it) {
		if (it.m_41619_()) {
			return 0;
		}
		
		int value = 0;
		
		ResourceLocation name;
		
		// Treasure-tagged items start 100 ahead, enough to outrank any untagged stack.
		if (it.m_204117_(ModTags.TREASURE)) {
			value += 100;
		}
		
		value += rarityValue(it.m_41791_());
		
		int enchantment = it.getAllEnchantments()
			.values().stream().mapToInt(Integer::intValue).sum();
		// Each enchantment level adds 8, capped at 60: Sharpness V plus Unbreaking III is 8
		// levels, giving 60, not 64.
		value += Math.min(60, enchantment * 8);
		
		// special stuff. the order of matches matters
		name = ForgeRegistries.ITEMS.getKey(it.m_41720_());
        String n = name == null? "" : name.m_135815_();
		
		if (n.contains("netherite")) {
			value += 70;
		} else if (n.contains("diamond")) {
			value += 50;
		} else if (n.contains("emerald")) {
			value += 30;
		} else if (n.contains("gold")) {
			value += 15;
		} else if (n.contains("iron")) {
			value += 10;
		}
		
		// gear counts for a little extra
		if (it.m_41720_() instanceof ArmorItem || it.m_41720_() instanceof TieredItem
			|| it.m_41720_() instanceof TridentItem || it.m_41720_() instanceof ProjectileWeaponItem)
		{
			value += 5;
		}
		
		// valuable stackables are worth a bit more in bulk
		if (value > 0 && it.m_41741_() > 1) {
			value += Math.min(it.m_41613_(), 64) / 8;
		}
		
		return value;
	}
	
	public static int rarityValue(@Nullable Rarity rarity) {
		// Any rarity other than common, uncommon or epic, including rare, scores 50.
		if (rarity == null || rarity == Rarity.COMMON) {
			return 0;
		} else if (rarity == Rarity.UNCOMMON) {
			return 25;
		} else if (rarity == Rarity.EPIC) {
			return 80;
		} else {
			return 50;
		}
	}
	
	/** Does the container, or the other half of a double chest, still have an unrolled loot table? */
	public static boolean hasUnrolledLoot(Level level, BlockPos at) {
		if (unrolled(level.m_7702_(at))) {
			return true;
		} else {
			BlockState state = level.m_8055_(at);
			// The chest half-type property is checked before it is read, so chest-like blocks
			// without it just count as single.
			if (state.m_60734_() instanceof ChestBlock
				&& state.m_61138_(ChestBlock.f_51479_)
				&& state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE)
			{
				// that may be the other chest, then
				return unrolled(level.m_7702_(at.m_121945_(ChestBlock.m_51584_(state))));
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Does it have a loot table that hasn't been rolled?
	 * @return {@code true} or {@code false} presuming that ready data is
	 * available, {@code null} otherwise.
	 */
	@Nullable
	public static Boolean hasUnrolledLootLoaded(ServerLevel level, BlockPos at) {
		// Null state means the chunk isn't ready, so the answer is unknown rather than false.
		BlockState state = NestAccess.state(level, at);
		if (state == null) {
			return null;
		} else if (unrolled(NestAccess.blockEntity(level, at))) {
			return true;
		} else {
			if (state.m_60734_() instanceof ChestBlock
				&& state.m_61138_(ChestBlock.f_51479_)
				&& state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE)
			{
				BlockPos other = at.m_121945_(ChestBlock.m_51584_(state));
				// The other half of a double chest may sit in an unloaded chunk; then the answer
				// is unknown, not false.
				if (NestAccess.loaded(level, other)) {
					return unrolled(NestAccess.blockEntity(level, other));
				} else {
					return null;
				}
			} else {
				return false;
			}
		}
	}
	
	private static boolean unrolled(@Nullable BlockEntity be) {
		// Without the reflected field no container is treated as unrolled, which is what the
		// warning below reports.
		if (LOOT_TABLE != null && be instanceof RandomizableContainerBlockEntity) {
			try {
				return LOOT_TABLE.get(be) != null;
			} catch (IllegalAccessException e) {
				// If the field can't be read, the loot is assumed still unrolled, so such chests
				// are avoided rather than raided.
				return true;
			}
		} else {
			return false;
		}
	}

	@Nullable
	private static final Field LOOT_TABLE = findLootTable();
	
	@Nullable
	private static Field findLootTable() {
		try {
			return ObfuscationReflectionHelper.findField
				(RandomizableContainerBlockEntity.class, "f_59605_");
		} catch (RuntimeException e) {
			ZenroVel.LOGGER.warn("Smart Zombies: can't tell unexplored structure chests apart,"
				+ " Griefers will skip none", e);
			return null;
		}
	}
	
	/**
	 * Gets the item handler capability of the block entity, or supplies a
	 * wrapper if it's a vanilla container.
	 */
	@Nullable
	public static IItemHandler inventory(@Nullable BlockEntity container) {
		if (container == null) {
			return null;
		}
		
		// A capability takes precedence over the vanilla wrapper, so modded handlers keep their
		// own slot rules.
		IItemHandler cap = container.getCapability(ForgeCapabilities.ITEM_HANDLER, null)
			.resolve().orElse(null);
		
		if (cap == null && container instanceof Container vanilla) {
			cap = new InvWrapper(vanilla);
		}
		
		return cap;
	}

	/** Is here nothing there for zombies? */
	public static boolean isEmpty(@Nullable IItemHandler it) {
		// A null handler counts as empty, so callers needn't check for it.
		if (it != null) {
			for (int slot = 0; slot < it.getSlots(); slot++) {
				if (!it.getStackInSlot(slot).m_41619_()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Finds the stack with the most seemingly important loot.
	 *
	 * @return The index of the best stack, or {@literal -1} if there isn't one.
	 */
	public static int bestSlot(IItemHandler it) {
		int bestSlot = -1;
		// Starts below zero so even a stack worth 0 becomes the best; ties keep the earliest slot.
		int bestValue = -1;
		for (int slot = 0; slot < it.getSlots(); slot++) {
			ItemStack stack = it.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				int value = Loot.value(stack);
				if (value > bestValue) {
					bestSlot = slot;
					bestValue = value;
				}
			}
		}
		
		return bestSlot;
	}
	
	/** @see #bestSlot(IItemHandler) */
	public static int firstFull(IItemHandler it) {
		for (int slot = 0; slot < it.getSlots(); slot++) {
			if (!it.getStackInSlot(slot).m_41619_()) {
				return slot;
			}
		}
		
		return -1;
	}

	private Loot() { }
}
