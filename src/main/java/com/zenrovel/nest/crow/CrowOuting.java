package com.zenrovel.nest.crow;

import com.zenrovel.nest.NestNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** One outing: a nest sends part of its flock on a job and they come home later. */
public final class CrowOuting {
	/**
	 * Keys read by load; every other key in a saved tag is kept as unknown and written back by
	 * save.
	 */
	private static final Set<String> KEYS = Set.of("Id", "Job", "N", "Live", "Since", "Arrive", "Back", "Target",
			"At", "Raid", "Carry", "Done", "Size");

	/** Most carry entries read back from a saved outing. */
	public static final int MAX_CARRY = 12;

	public int id;
	public CrowJob job = CrowJob.HOME;
	/** Crows of the outing not spawned yet; with live, all the outing's crows. */
	public int n;
	public int live;
	public long since;
	/** Tick the crows get there. */
	public long arrive;
	/** Tick they turn home; -1 while still out. */
	public long back = -1;
	/** The target, if any. */
	@Nullable
	public UUID target;
	public long at;
	public int raid;
	/** Items carried home, one entry per crow. */
	public final List<Carry> carry = new ArrayList<>(2);
	public boolean done;
	/** Saved only when above 0. */
	public int size;
	/** Runtime state, not saved. */
	public boolean sent;
	/** Runtime state, not saved. */
	public boolean hollow;
	/** Runtime state, not saved. */
	public int shown;
	/** Runtime state, not saved. */
	public boolean fresh;
	/** Runtime state, not saved. */
	public long outAt = -4611686018427387904L;
	/** Runtime state, not saved. */
	public int hits;

	/** A crow and the item it carries. */
	public record Carry(UUID body, ItemStack item) {}

	public CrowOuting() {
	}

	public CrowOuting(int id, CrowJob job, int n, long since) {
		this.id = id;
		this.job = job;
		this.n = n;
		this.since = since;
		// A new outing arrives the same tick it starts until a later arrive tick is set.
		this.arrive = since;
	}

	/** Total items carried by all crows. */
	public int carrying() {
		int items = 0;
		for (Carry c : carry) items += c.item().m_41613_();
		return items;
	}

	/** One crow's carried item, or null. */
	@Nullable
	public Carry carryOf(UUID uuid) {
		for (Carry c : carry) if (c.body().equals(uuid)) return c;
		return null;
	}

	/** Removes one crow's carried item -- null when it carried nothing. */
	@Nullable
	public ItemStack takeCarry(UUID uuid) {
		for (int i = 0; i < carry.size(); i++) if (carry.get(i).body().equals(uuid)) return carry.remove(i).item();
		return null;
	}

	public static CrowOuting load(CompoundTag tag) {
		CrowOuting o = new CrowOuting();
		o.id = Math.max(0, tag.m_128451_("Id"));
		o.job = tag.m_128425_("Job", Tag.TAG_STRING) ? CrowJob.byKey(tag.m_128461_("Job")) : CrowJob.HOME;
		// Flock counts are clamped to 0..24 on load, so a hand-edited or corrupt tag can't give a
		// negative or huge flock.
		o.n = Math.max(0, Math.min(24, tag.m_128451_("N")));
		o.live = Math.max(0, Math.min(24, tag.m_128451_("Live")));
		o.since = tag.m_128454_("Since");
		o.arrive = tag.m_128454_("Arrive");
		// A missing Back key means still out (-1); save always writes Back, so -1 round-trips as a
		// stored value.
		o.back = tag.m_128441_("Back") ? tag.m_128454_("Back") : -1;
		o.target = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
		o.at = tag.m_128454_("At");
		o.raid = Math.max(0, tag.m_128451_("Raid"));
		for (Tag t : tag.m_128437_("Carry", Tag.TAG_COMPOUND)) {
			CompoundTag e = (CompoundTag) t;
			ItemStack stack = ItemStack.m_41712_(e.m_128469_("Item"));
			// Entries with an empty item or no crow UUID are dropped, and reading stops adding
			// after MAX_CARRY, so a save with 20 entries loads 12.
			if (!stack.m_41619_() && e.m_128403_("U") && o.carry.size() < MAX_CARRY) o.carry.add(new Carry(e.m_128342_("U"), stack));
		}
		o.done = tag.m_128471_("Done");
		// Missing Size reads as 0, matching save, which leaves it out when not above 0.
		o.size = Math.max(0, Math.min(24, tag.m_128451_("Size")));
		// keys this class doesn't know are kept so they survive the next save
		o.unknown = NestNbt.unknown(tag, KEYS);
		return o;
	}

	private CompoundTag unknown = new CompoundTag();

	public CompoundTag save() {
		// Starts from the kept unknown keys so the known keys written below overwrite any clash.
		CompoundTag tag = NestNbt.withUnknown(unknown);
		tag.m_128405_("Id", id);
		tag.m_128359_("Job", job.key());
		tag.m_128405_("N", n);
		tag.m_128405_("Live", live);
		tag.m_128356_("Since", since);
		tag.m_128356_("Arrive", arrive);
		tag.m_128356_("Back", back);
		if (target != null) tag.m_128362_("Target", target);
		tag.m_128356_("At", at);
		tag.m_128405_("Raid", raid);
		ListTag list = new ListTag();
		for (Carry c : carry) {
			CompoundTag e = new CompoundTag();
			e.m_128362_("U", c.body());
			e.m_128365_("Item", c.item().m_41739_(new CompoundTag()));
			list.add(e);
		}
		tag.m_128365_("Carry", list);
		tag.m_128379_("Done", done);
		if (size > 0) tag.m_128405_("Size", size);
		return tag;
	}
}
