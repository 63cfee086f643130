package com.zenrovel.defence;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.merc.Sappers;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * A wooden brace put up against a wall. It stands in the cell in front of the wall and
 * covers the wall block and the cells around it. It wears down from strikes and comes
 * down when its footing or the wall behind it is gone. {@link WallGuard} keeps count of
 * the loaded ones.
 */
public class WallBrace extends Entity {

	public static final byte PLAYER = 0;
	public static final byte MASON = 1;

	private static final EntityDataAccessor<Byte> FACING = SynchedEntityData.m_135353_(WallBrace.class, EntityDataSerializers.f_135027_);
	private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(WallBrace.class, EntityDataSerializers.f_135027_);
	/** Hits taken since it was last mended. */
	private static final EntityDataAccessor<Integer> WEAR = SynchedEntityData.m_135353_(WallBrace.class, EntityDataSerializers.f_135028_);

	/** How often it checks it still has somewhere to stand. */
	public static final int CHECK_EVERY = 20;
	/** How often it checks whether it should come down. */
	public static final int MORNING_CHECK = 100;

	/** How far off the wall's face a brace stands. */
	public static final double FROM_WALL = 0.55;

	/** Tag for the wear a brace keeps in its item. */
	public static final String WEAR_TAG = "Wear";

	@Nullable
	private UUID owner;
	/** The base it was put up near, if any. */
	@Nullable
	private BlockPos base;
	/** The wall block it stands against; its cell is in front of it, one block down. */
	private BlockPos wall = BlockPos.f_121853_;
	/** The day from which a mason's brace comes down in the morning. */
	private long day;
	/**
	 * Starts far in the past so the first strike is never ignored; a quarter of the minimum leaves
	 * room to subtract without overflow.
	 */
	private long lastStruck = Long.MIN_VALUE / 4;
	/**
	 * Set only when WallGuard accepted this brace on being added, so removal is reported to it at
	 * most once and only for braces it counted.
	 */
	private boolean counted;

	public WallBrace(EntityType<? extends WallBrace> type, Level level) {
		super(type, level);
		// Blocks its own spot, and gravity is off so it hangs where it was put, off the wall's
		// face.
		f_19850_ = true;
		m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		f_19804_.m_135372_(FACING, (byte) Direction.NORTH.m_122411_());
		f_19804_.m_135372_(KIND, PLAYER);
		f_19804_.m_135372_(WEAR, 0);
	}

	/**
	 * Puts it up.
	 *
	 * @param cell   the empty cell it stands in
	 * @param facing the direction from the cell towards the wall
	 */
	public void setUp(BlockPos cell, Direction facing, byte kind, @Nullable UUID owner,
			@Nullable BlockPos base, int wear, long day) {
		f_19804_.m_135381_(FACING, (byte) facing.m_122411_());
		f_19804_.m_135381_(KIND, kind);
		f_19804_.m_135381_(WEAR, Math.max(0, wear));
		this.owner = owner;
		this.base = base == null ? null : base.m_7949_();
		// The wall block is one step towards the wall and one up from the cell; cell() reverses
		// exactly this, so the two must change together.
		this.wall = cell.m_121945_(facing).m_7494_().m_7949_();
		this.day = day;
		// Shifts the centre of the cell towards the wall by FROM_WALL minus a half; with 0.55 that
		// is 0.05 of a block, bringing it up against the face.
		Vec3 pos = Vec3.m_82539_(cell).m_82492_(facing.m_122429_() * (FROM_WALL - 0.5), 0,
				facing.m_122431_() * (FROM_WALL - 0.5));
		m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, facing.m_122435_(), 0);
	}

	/** The day number counted from half a day later than the level's time. */
	public static long goneDay(Level level) {
		// Adding half a day moves each day's boundary to mid-day; for example time 11999 gives day
		// 0 and time 12000 gives day 1.
		return Math.floorDiv(ModDays.time(level) + 12000L, 24000L);
	}

	/** The direction from its cell towards the wall; NORTH if the stored value isn't horizontal. */
	public Direction facing() {
		// The synced byte can hold any value after loading; a vertical direction would break
		// covers() and covered(), so it is replaced with NORTH.
		Direction d = Direction.m_122376_(f_19804_.m_135370_(FACING));
		return d.m_122434_().m_122479_() ? d : Direction.NORTH;
	}

	public byte kind() {
		return f_19804_.m_135370_(KIND);
	}

	public boolean mason() {
		return kind() == MASON;
	}

	public int wear() {
		return f_19804_.m_135370_(WEAR);
	}

	@Nullable
	public UUID owner() {
		return owner;
	}

	@Nullable
	public BlockPos base() {
		return base;
	}

	public long day() {
		return day;
	}

	/** The wall block it covers. */
	public BlockPos wall() {
		return wall;
	}

	/** The cell it stands in. */
	public BlockPos cell() {
		return wall.m_121945_(facing().m_122424_()).m_7495_();
	}

	/** Whether {@code pos} lies in the cells it covers: two deep from the wall, three wide, three high. */
	public boolean covers(BlockPos pos) {
		Direction f = facing();
		int rx = pos.m_123341_() - wall.m_123341_();
		int ry = pos.m_123342_() - wall.m_123342_();
		int rz = pos.m_123343_() - wall.m_123343_();
		// Depth counts blocks from the wall towards the wall's far side: 0 is the wall block and 1
		// the one behind it, so the covered cells run into the wall, not out towards the cell.
		int depth = rx * f.m_122429_() + rz * f.m_122431_();
		// For a horizontal facing exactly one of x and z steps sideways, the other being the
		// facing axis.
		int side = f.m_122429_() != 0 ? rz : rx;
		return depth >= 0 && depth <= 1 && Math.abs(side) <= 1 && Math.abs(ry) <= 1;
	}

	/** The eighteen cells it covers. */
	public List<BlockPos> covered() {
		Direction f = facing();
		Direction across = f.m_122427_();
		List<BlockPos> out = new ArrayList<>(18);
		for (int d = 0; d <= 1; d++) {
			for (int s = -1; s <= 1; s++) {
				for (int y = -1; y <= 1; y++) {
					// Walks the same 2 by 3 by 3 block that covers() accepts, giving 18 cells.
					out.add(wall.m_5484_(f, d).m_5484_(across, s).m_6630_(y));
				}
			}
		}
		return out;
	}

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		if (!m_9236_().f_46443_) {
			// Counting happens only on the server; on the client nothing is kept.
			counted = WallGuard.added(this);
		}
	}

	@Override
	public void onRemovedFromWorld() {
		// Reports removal before the entity finishes leaving, and only if it was counted.
		if (!m_9236_().f_46443_ && counted) {
			WallGuard.removed(this);
			counted = false;
		}
		super.onRemovedFromWorld();
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Keeps it from drifting even though gravity is off.
		m_20256_(Vec3.f_82478_);
		if (!(m_9236_() instanceof ServerLevel server)) {
			return;
		}
		// Adding the entity id spreads the periodic checks of many braces over different ticks.
		int t = f_19797_ + m_19879_();
		if (t % CHECK_EVERY == 0 && !standing(server)) {
			knockDown();
			return;
		}
		// Only in the first half of a day, by the level's own time, does a mason's brace come
		// down.
		if (mason() && t % MORNING_CHECK == 0 && ModDays.day(server) >= day
				&& Math.floorMod(server.m_46468_(), 24000L) < 12000L) {
			// A mason's brace comes down in the daytime once its day has come.
			sound(ModSounds.BRACE_THUD.get(), 0.8F);
			m_146870_();
		} else if (t % MORNING_CHECK == 0 && Sappers.ownExpired(this)) {
			m_146870_();   // a sappers' brace whose time is up
		}
	}

	/**
	 * Whether there is still somewhere for it to stand: solid ground under its cell and
	 * the wall still standing behind it. Counts as standing while either is unloaded.
	 */
	private boolean standing(ServerLevel level) {
		BlockPos floor = cell().m_7495_();
		// An unloaded wall or floor is not treated as gone, so braces at chunk edges don't fall on
		// load.
		if (!NestAccess.loaded(level, wall) || !NestAccess.loaded(level, floor)) {
			return true;   // not here to say
		}
		// Needs a sturdy top face below and any collision shape at all in the wall block.
		return level.m_8055_(floor).m_60783_(level, floor, Direction.UP)
				&& !level.m_8055_(wall).m_60812_(level, wall).m_83281_();
	}

	/**
	 * Hit. Each strike adds to {@link #WEAR}; too many and it comes down.
	 *
	 * @param now the server time; strikes less than 15 ticks after the last one are ignored
	 */
	void struck(long now) {
		// Removed braces and strikes under 15 ticks after the last counted one are skipped, so one
		// burst of hits counts once.
		if (m_213877_() || now - lastStruck < WallGuard.WEAR_EVERY) {
			return;
		}
		lastStruck = now;
		f_19804_.m_135381_(WEAR, wear() + 1);
		sound(ModSounds.BRACE_THUD.get(), 1.0F);
		chips(6);
		// Compared after the increment, so the configured hit count itself brings it down.
		if (wear() >= SZConfig.defenceBraceHits()) {
			sound(ModSounds.BRACE_KNOCKED.get(), 1.0F);
			chips(20);
			m_146870_();
		}
	}

	/** Knocks it down; a player's brace drops its item if the game rule allows. */
	public void knockDown() {
		if (m_213877_()) {
			return;
		}
		sound(ModSounds.BRACE_KNOCKED.get(), 1.0F);
		chips(14);
		// Mason and sappers' braces never drop an item; a player's one follows the entity-drop
		// game rule.
		if (!mason() && !Sappers.own(this)
				&& m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
			m_5552_(item(), 0.5F);
		}
		m_146870_();
	}

	/** Clears its wear, if it has any. */
	public void mend() {
		if (wear() > 0) {
			f_19804_.m_135381_(WEAR, 0);
			m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), SoundEvents.f_12635_, SoundSource.BLOCKS, 0.8F, 0.9F);
		}
	}

	/** Sets its wear, never below zero. */
	public void setWear(int wear) {
		f_19804_.m_135381_(WEAR, Math.max(0, wear));
	}

	public ItemStack item() {
		ItemStack stack = new ItemStack(ModItems.WALL_BRACE.get());
		if (wear() > 0) {
			stack.m_41784_().m_128405_(WEAR_TAG, wear());
		}
		return stack;
	}

	private void sound(SoundEvent sound, float volume) {
		m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), sound, SoundSource.BLOCKS, volume,
				0.9F + f_19796_.m_188501_() * 0.2F);
	}

	private void chips(int n) {
		if (m_9236_() instanceof ServerLevel server) {
			server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
							Blocks.f_49999_.m_49966_()),
					m_20185_(), m_20186_() + 1, m_20189_(), n, 0.25, 0.5, 0.25, 0.05);
		}
	}

	// --- interaction ---

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		// Only a sneaking main-hand use takes it down; anything else passes through to other
		// handling.
		if (!player.m_36341_() || hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		// The client reports success at once, while the server does the real check.
		if (m_9236_().f_46443_) {
			return InteractionResult.SUCCESS;
		}
		if (!mayTake(player)) {
			player.m_5661_(Component.m_237115_("zenrovel.brace.not_yours"), true);
			return InteractionResult.FAIL;
		}
		takeDown(player);
		return InteractionResult.CONSUME;
	}

	/** Its owner, or in the overworld an owner of the home it stands on. */
	public boolean mayTake(Player player) {
		if (player.m_20148_().equals(owner)) {
			return true;
		}
		// Home ownership is looked up only in the overworld, by the brace's own block position.
		return m_9236_() instanceof ServerLevel server
				&& server.m_46472_() == Level.f_46428_
				&& NestManager.data(server).homes.ownersOf(m_20183_()).contains(player.m_20148_());
	}

	/** Pulls it down: a player's brace goes back to the player, and it is discarded. */
	public void takeDown(Player player) {
		if (m_213877_()) {
			return;
		}
		if (!mason() && !Sappers.own(this)) {
			ItemStack stack = item();
			// If the inventory can't take it, the item is dropped at the player.
			if (!player.m_150109_().m_36054_(stack)) {
				player.m_36176_(stack, false);
			}
		}
		m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), SoundEvents.f_12630_, SoundSource.BLOCKS, 1.0F, 1.0F);
		m_146852_(GameEvent.f_223707_, player);
		m_146870_();
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Damage is never applied; a player's hit only makes a sound.
		if (!m_9236_().f_46443_ && !m_213877_() && source.m_7639_() instanceof Player) {
			m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1, m_20189_(), SoundEvents.f_12634_, SoundSource.BLOCKS, 1.0F, 0.8F);
		}
		// Strikes count through struck(), not through damage.
		return false;
	}

	/** Targetable until removed. */
	@Override
	public boolean m_6087_() {
		return !m_213877_();
	}

	public boolean m_271807_() {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public void m_7334_(Entity other) {
	}

	public boolean m_6063_() {
		return false;
	}

	public boolean m_6128_() {
		return true;
	}

	@Override
	public ItemStack m_142340_() {
		return new ItemStack(ModItems.WALL_BRACE.get());
	}

	// --- persistence ---

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128344_("Kind", kind());
		if (owner != null) {
			tag.m_128362_("Owner", owner);
		}
		if (base != null) {
			tag.m_128356_("Base", base.m_121878_());
		}
		tag.m_128344_("Facing", (byte) facing().m_122411_());
		tag.m_128356_("Wall", wall.m_121878_());
		tag.m_128405_(WEAR_TAG, wear());
		tag.m_128356_("Day", day);
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// Any stored kind other than MASON loads as PLAYER.
		f_19804_.m_135381_(KIND, tag.m_128445_("Kind") == MASON ? MASON : PLAYER);
		owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
		base = tag.m_128441_("Base") ? BlockPos.m_122022_(tag.m_128454_("Base")) : null;
		f_19804_.m_135381_(FACING, tag.m_128445_("Facing"));
		wall = BlockPos.m_122022_(tag.m_128454_("Wall"));
		// Negative stored wear is raised to zero.
		f_19804_.m_135381_(WEAR, Math.max(0, tag.m_128451_(WEAR_TAG)));
		day = tag.m_128454_("Day");
	}
}
