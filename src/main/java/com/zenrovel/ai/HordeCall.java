package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.world.LavaScan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Horde calls: a zombie alerts nearby idle zombies through their {@link ZombieMind}, either to a
 * target ({@link #call}) or to ask specialists for help ({@link #callForHelp}).
 */
public final class HordeCall
{
	/** Radius of the lava check before water carriers answer a help call. */
	public static final int LAVA_NEAR = 6;

	private HordeCall()
	{
	}

	/**
	 * Alerts every idle zombie within {@link SZConfig#HORDE_RADIUS} of the caller to the target's
	 * position.
	 *
	 * @return number of zombies that accepted the interest
	 */
	public static int call(Mob caller, LivingEntity target)
	{
		if (!(caller.m_9236_() instanceof ServerLevel level) || RaidRules.quiet(caller))
			return 0;
		NestManager.onCall(level, caller.m_20182_());

		final double radius = SZConfig.HORDE_RADIUS.get();
		final long now = level.m_46467_();
		final Vec3 where = target.m_20182_();
		final boolean fromPlayer = target instanceof Player;

		// The search box is half as tall as it is wide; the distance check below trims its
		// corners.
		final AABB area = caller.m_20191_().m_82377_(radius, radius * 0.5, radius);
		int answered = 0;

		for (Mob mob : level.m_6443_(Mob.class, area, m -> m != caller && m.m_6084_() && ZombieMind.get(m) != null))
		{
			if (mob.m_5448_() != null || mob.m_21525_())
				continue;
			final double dist = mob.m_20270_(caller);

			// Strength is radius minus distance from the caller, not from the target.
			if (dist <= radius && ZombieMind.get(mob)
								   .offerInterest(ZombieMind.Interest.HORDE_CALL, where, (float)(radius - dist), fromPlayer, now))
				answered++;
		}

		// The sound only plays when somebody answered, and never for a silent caller.
		if (answered > 0 && !caller.m_20067_())
			level.m_6263_(null, caller.m_20185_(), caller.m_20186_(), caller.m_20189_(), SoundEvents.f_12598_,
					SoundSource.HOSTILE, 2f, 0.55f + caller.m_217043_().m_188501_() * 0.15f);
		return answered;
	}

	/**
	 * Asks idle helpers within {@link SZConfig#HELP_RADIUS} to come to {@code where}: brutes, sappers,
	 * specialists when roles are enabled, and water carriers that can quench when lava is near the
	 * caller.
	 *
	 * @return number of zombies that accepted the interest
	 */
	public static int callForHelp(Mob caller, Vec3 where, boolean fromPlayer)
	{
		if (!(caller.m_9236_() instanceof ServerLevel level) || RaidRules.quiet(caller))
			return 0;
		NestManager.onCall(level, caller.m_20182_());

		final double radius = SZConfig.HELP_RADIUS.get();
		final long now = level.m_46467_();

		final AABB area = caller.m_20191_().m_82377_(radius, radius * 0.5, radius);
		int answered = 0;
		// Null means lava not yet checked, so the scan runs at most once and only if a ready water
		// carrier is found.
		Boolean lavaNear = null;

		for (Mob mob : level.m_6443_(Mob.class, area, m -> m != caller && m.m_6084_() && ZombieMind.get(m) != null))
		{
			boolean helper = mob instanceof BruteZombie || mob instanceof SapperZombie
					|| Roles.enabled() && Role.of(mob).isSpecialist();

			// Water carriers only help when there is lava near the caller; checked once per call.
			if (mob instanceof WaterCarrierZombie quencher && quencher.canQuench() && mob.m_5448_() == null)
			{
				if (lavaNear == null)
					lavaNear = LavaScan.anyLavaNear(level, caller.m_20183_(), LAVA_NEAR);
				// A ready water carrier with no target helps only when lava is near, regardless of
				// its other role.
				helper = lavaNear;
			}
			// Checked after the carrier branch, so helpers that already have a target or have no
			// AI are skipped.
			if (!helper || mob.m_5448_() != null || mob.m_21525_())
				continue;
			final double dist = mob.m_20270_(caller);

			if (dist <= radius && ZombieMind.get(mob)
								   .offerInterest(ZombieMind.Interest.HELP, where, (float)(radius - dist), fromPlayer, now))
				answered++;
		}
		if (answered > 0 && !caller.m_20067_())
			level.m_6263_(null, caller.m_20185_(), caller.m_20186_(), caller.m_20189_(), SoundEvents.f_12598_,
					SoundSource.HOSTILE, 1.5f, 0.8f + caller.m_217043_().m_188501_() * 0.1f);
		return answered;
	}
}
