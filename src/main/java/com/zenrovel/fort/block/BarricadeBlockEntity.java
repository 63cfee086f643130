package com.zenrovel.fort.block;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A standing sapper barricade's record: owner and sapper uuid, the day it was raised and a
 * health pool. About once a second the foes pressing on it wear it down; player hits draw
 * on the same pool, and the wear stage follows it down.
 */
public class BarricadeBlockEntity extends BlockEntity {

	/**
	 * Each entity acts on its own tick phase (game time plus the packed position), so barricades
	 * don't all act on the same tick.
	 */
	public static final int PRESS_EVERY = 20; // ticks between presses
	/** Wear dealt per press by an ordinary foe and by a brute. */
	public static final int PRESS = 1;
	public static final int BRUTE = 10;
	public static int testLooks = 0;
	public static final int BLOW = 5;
	public static final double TOUCH = 0.2; // how far around the barricade a foe still presses it

	private int health = 30;
	/** The health the wear stage is measured against. */
	private int maxHealth = 30;
	private long day;
	@Nullable private UUID owner;
	@Nullable private UUID sapper;

	public BarricadeBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SAPPER_BARRICADE.get(), pos, state);
	}

	public int health() { return health; }
	public int maxHealth() { return maxHealth; }
	public long day() { return day; }
	@Nullable public UUID owner() { return owner; }
	@Nullable public UUID sapper() { return sapper; }

	public boolean tall() {
		return m_58900_().m_60734_() instanceof BarricadeBlock && m_58900_().m_61143_(BarricadeBlock.TALL);
	}

	public void setUp(@Nullable UUID owner, @Nullable UUID sapper, long day, int health, int maxHealth) {
		this.owner = owner;
		this.sapper = sapper;
		this.day = day;
		this.maxHealth = Math.max(1, maxHealth);
		this.health = Math.max(1, Math.min(this.maxHealth, health));
		m_6596_();
	}

	public void setDay(long day) {
		this.day = day;
		m_6596_();
	}

	public AABB box() {
		AABB box = new AABB(f_58858_);
		return tall() ? box.m_82363_(0, 1.0, 0) : box;
	}

	public static void serverTick(Level level, BlockPos pos, BlockState state, BarricadeBlockEntity b) {
		// Runs once every PRESS_EVERY ticks; the other ticks return early.
		if (!(level instanceof ServerLevel server) || (level.m_46467_() + pos.m_121878_()) % PRESS_EVERY != 0L) {
			return;
		}
		testLooks++;
		// A barricade raised on an earlier day comes down.
		if (com.zenrovel.event.ModDays.day(server) > b.day) {
			BarricadeBlock.down(server, pos, false);
			return;
		}
		int off = 0;
		// Foes inside the barricade's box grown by TOUCH each add wear; for a tall barricade the
		// box covers both halves.
		for (LivingEntity foe : server.m_6443_(LivingEntity.class, b.box().m_82400_(TOUCH), HunterRules::foe)) {
			// A mutant adds the full remaining health, so any mutant in range brings it down this
			// press.
			off += foe instanceof com.zenrovel.entity.MutantZombie ? b.health
					: foe instanceof com.zenrovel.entity.BruteZombie ? BRUTE : PRESS;
		}
		if (off > 0) b.wearDown(server, off);
	}

	public void wearDown(ServerLevel level, int n) {
		// Health never goes below 0; reaching 0 removes the barricade as broken.
		health = Math.max(0, health - n);
		m_6596_();
		if (health <= 0) {
			BarricadeBlock.down(level, f_58858_, true);
			return;
		}
		// The same stage formula as set. With max 30: health 29 gives stage 0, health 15 gives
		// stage 2, health 1 gives stage 3.
		int stage = Math.min(3, (maxHealth - health) * 4 / maxHealth);
		BlockState state = m_58900_();
		// The block state is rewritten only when the stage changes, to avoid needless updates.
		if (state.m_60734_() instanceof BarricadeBlock && stage != state.m_61143_(BarricadeBlock.WEAR)) {
			level.m_7731_(f_58858_, state.m_61124_(BarricadeBlock.WEAR, stage), 2);
			// A tall barricade's upper half shows the same wear stage.
			BlockPos up = f_58858_.m_7494_();
			BlockState upper = level.m_8055_(up);
			if (state.m_61143_(BarricadeBlock.TALL) && upper.m_60734_() instanceof BarricadeBlock) {
				level.m_7731_(up, upper.m_61124_(BarricadeBlock.WEAR, stage), 2);
			}
		}
		level.m_5594_(null, f_58858_, SoundEvents.f_12634_, SoundSource.BLOCKS, 0.8f, 0.8f + level.f_46441_.m_188501_() * 0.2f);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// A tag without MaxHealth takes the configured value; both values are kept at least 1, so
		// the stage division never divides by zero.
		this.maxHealth = Math.max(1, tag.m_128441_("MaxHealth") ? tag.m_128451_("MaxHealth") : SZConfig.mercsSapperBarricadeHealth());
		this.health = tag.m_128441_("Health") ? Math.max(1, tag.m_128451_("Health")) : this.maxHealth;
		this.day = tag.m_128454_("Day");
		this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
		this.sapper = tag.m_128403_("Sapper") ? tag.m_128342_("Sapper") : null;
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128405_("Health", this.health);
		tag.m_128405_("MaxHealth", this.maxHealth);
		tag.m_128356_("Day", this.day);
		if (this.owner != null) tag.m_128362_("Owner", this.owner);
		if (this.sapper != null) tag.m_128362_("Sapper", this.sapper);
	}
}
