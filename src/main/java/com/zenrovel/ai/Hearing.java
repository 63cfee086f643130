package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.hunter.HunterArrow;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestManager;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.GameEventTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zombie hearing: game events and loud sounds caused by prey are turned into noise interests for
 * idle zombies in range. Walls between the listener and the noise halve the range.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Hearing
{
	/** Game event -> audible radius. */
	private static final Map<GameEvent, Double> LOUDNESS = new IdentityHashMap<>();

	/** Last heard step per entity, for rate limiting footsteps. */
	private static final Map<Entity, Long> LAST_STEP = new WeakHashMap<>();

	private static final int MAX_NOISES_PER_TICK = 64;

	private static long budgetTick = -1;
	private static int budgetUsed;

	/** >0: hearing suppressed; a counter so nested suppression works. */
	public static int muted;

	static
	{
		loudness(64, GameEvent.f_223696_);
		loudness(48, GameEvent.f_157812_);
		loudness(32, GameEvent.f_157772_);
		loudness(24, GameEvent.f_238690_, GameEvent.f_223701_);
		loudness(16, GameEvent.f_157794_, GameEvent.f_223699_);
		loudness(14, GameEvent.f_223706_, GameEvent.f_223707_);
		loudness(12, GameEvent.f_157797_, GameEvent.f_157796_, GameEvent.f_157793_, GameEvent.f_157778_,
				GameEvent.f_157777_, GameEvent.f_157776_);
		loudness(10, GameEvent.f_157785_, GameEvent.f_157786_, GameEvent.f_157784_);
		loudness(8, GameEvent.f_157770_, GameEvent.f_157803_, GameEvent.f_157802_, GameEvent.f_223702_,
				GameEvent.f_223703_, GameEvent.f_238175_);
		loudness(6, GameEvent.f_157806_, GameEvent.f_223704_, GameEvent.f_157792_, GameEvent.f_157769_,
				GameEvent.f_157816_, GameEvent.f_157810_, GameEvent.f_157781_);
	}

	private static void loudness(double radius, GameEvent... events)
	{
		for (GameEvent event : events)
			LOUDNESS.put(event, radius);
	}

	private Hearing()
	{
	}

	@SubscribeEvent
	public static void onGameEvent(VanillaGameEvent event)
	{
		if (!(event.getLevel() instanceof ServerLevel level) || !SZConfig.HEARING.get() || muted > 0)
			return;
		final GameEvent type = event.getVanillaEvent();
		final Double loudness = LOUDNESS.get(type);

		if (loudness == null)	// not an audible event
			return;

		double radius = loudness;
		final Entity cause = event.getCause();

		// These two events are heard no matter who causes them.
		final boolean alwaysHeard = type == GameEvent.f_157812_
				|| type == GameEvent.f_157772_;

		if (!alwaysHeard && !isPrey(cause))
			return;

		if (cause != null)
		{
			// Careful movement and vibration-dampening causes stay unheard.
			if (cause.m_20161_() && type.m_204528_(GameEventTags.f_144303_)
					|| cause.m_213854_())
				return;

			if (type == GameEvent.f_157785_ || type == GameEvent.f_157786_ || type == GameEvent.f_157784_)
			{
				// At most one of these per entity every 10 ticks; sprinting makes them louder.
				final long now = level.m_46467_();
				final Long last = LAST_STEP.get(cause);

				// Ten ticks between heard steps per entity; entries drop when the entity is
				// collected by the weak map.
				if (last != null && now - last < 10)
					return;
				LAST_STEP.put(cause, now);

				// Sprinting raises the radius by half, e.g. 10 to 15.
				if (cause.m_20142_())
					radius *= 1.5;
			}
		}

		// Events whose affected block is in this tag are not heard.
		final BlockState affected = event.getContext().f_223712_();

		if (affected != null && affected.m_204336_(BlockTags.f_215836_))
			return;
		emit(level, event.getEventPosition(), radius, cause);
	}

	/** Loud sounds played at a position. */
	@SubscribeEvent
	public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event)
	{
		onSound(event, event.getPosition(), null);
	}

	/** Loud sounds played at an entity. */
	@SubscribeEvent
	public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event)
	{
		final Entity entity = event.getEntity();

		if (entity != null)
			onSound(event, entity.m_20182_(), entity);
	}

	private static void onSound(PlayLevelSoundEvent event, Vec3 pos, @Nullable Entity source)
	{
		if (!(event.getLevel() instanceof ServerLevel level) || !SZConfig.HEARING.get()
				|| !SZConfig.LOUD_SOUNDS.get() || muted > 0)
			return;
		final float volume = event.getNewVolume();
		final SoundSource category = event.getSource();

		// Only loud sounds (volume 2 and above) count.
		if (volume < 2 || category == null)
			return;

		if (category != SoundSource.BLOCKS && category != SoundSource.PLAYERS
				&& category != SoundSource.NEUTRAL && category != SoundSource.MASTER)
			return;

		if (isPrey(source))
			emit(level, pos, Math.min(16.0 * volume, 64.0), source);
	}

	/**
	 * Reports the noise to {@link NestManager} and offers it as a noise interest to every idle zombie
	 * within hearing range.
	 *
	 * @param source entity or projectile making the noise, null for environment sounds
	 * @return the number of zombies that took the interest
	 */
	public static int emit(ServerLevel level, Vec3 pos, double radius, @Nullable Entity source)
	{
		// The configured multiplier applies before the cutoff, so a small multiplier can silence
		// quiet events entirely.
		radius *= SZConfig.HEARING_RANGE.get();

		if (radius < 1)
			return 0;
		// The nest is told about every noise, even ones dropped by the per-tick budget below.
		NestManager.onNoise(level, pos, radius, source);
		final long now = level.m_46467_();

		if (now != budgetTick)
		{
			budgetTick = now;
			budgetUsed = 0;
		}
		// Counted per call across all levels; noises beyond 64 in a tick reach no zombies.
		if (++budgetUsed > MAX_NOISES_PER_TICK)
			return 0;

		// Survival and adventure players, directly, through a projectile or riding a vehicle.
		final boolean fromPlayer = isSurvivalPlayer(source)
				|| source instanceof Projectile projectile && isSurvivalPlayer(projectile.m_19749_())
				|| source != null && isSurvivalPlayer(source.m_6688_());

		final AABB area = new AABB(pos.f_82479_ - radius, pos.f_82480_ - radius, pos.f_82481_ - radius,
				pos.f_82479_ + radius, pos.f_82480_ + radius, pos.f_82481_ + radius);

		int reacted = 0;

		for (Mob mob : level.m_6443_(Mob.class, area, m -> m.m_6084_() && ZombieMind.get(m) != null))
		{
			if (mob == source)
				continue;
			// Zombies with a target or without AI don't react; mutants ignore hunter arrows.
			if (mob.m_5448_() != null || mob.m_21525_() || source instanceof HunterArrow && mob instanceof MutantZombie)
				continue;

			final double dist = Math.sqrt(mob.m_20238_(pos));
			final ZombieMind mind = ZombieMind.get(mob);

			// Cheap checks before the ray cast.
			if (dist > radius || mind == null
					|| !mind.wouldTake(ZombieMind.Interest.NOISE, pos, (float)(radius - dist), now))
				continue;

			// Walls muffle: a blocked line halves the effective range.
			double heardFrom = radius;

			// The ray cast runs only for listeners in the outer half, since a muffled noise still
			// reaches the inner half.
			if (dist > radius * 0.5 && isMuffled(level, mob, pos))
				heardFrom = radius * 0.5;

			if (dist > heardFrom)
				continue;

			// Strength is the remaining range, so closer and louder noises weigh more.
			if (mind.offerInterest(ZombieMind.Interest.NOISE, pos, (float)(heardFrom - dist), fromPlayer, now))
				reacted++;
		}
		return reacted;
	}

	/** Whether noise from this source draws zombies: players, villagers, golems, mercenaries and non-living sources. */
	private static boolean isPrey(@Nullable Entity source)
	{
		if (source == null)	// environment sounds (no entity)
			return true;

		if (source instanceof Projectile projectile)
		{
			final Entity owner = projectile.m_19749_();

			// A projectile fired by a projectile is not prey; an ownerless one is.
			return owner == null || !(owner instanceof Projectile) && isPrey(owner);
		}

		if (source instanceof Player player)
			return !player.m_5833_();
		if (source.m_6688_() instanceof Player)	// vehicles controlled by a player
			return true;

		if (source instanceof LivingEntity)
			return source instanceof AbstractVillager || source instanceof IronGolem || source instanceof Mercenary;
		return true;
	}

	/** A player in survival or adventure mode. */
	private static boolean isSurvivalPlayer(@Nullable Entity entity)
	{
		return entity instanceof Player player && !player.m_7500_() && !player.m_5833_();
	}

	/** One ray cast from the listener's eyes: a hit more than 1.5 blocks short of the noise means a wall between. */
	private static boolean isMuffled(ServerLevel level, Mob listener, Vec3 pos)
	{
		final BlockHitResult hit = level.m_45547_(new ClipContext(listener.m_146892_(), pos,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, listener));

		// Hits within 1.5 blocks of the noise count as the noise's own block, not a wall.
		return hit.m_6662_() != HitResult.Type.MISS && hit.m_82450_().m_82557_(pos) > 1.5 * 1.5;
	}
}
