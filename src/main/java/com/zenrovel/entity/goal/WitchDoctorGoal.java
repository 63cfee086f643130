package com.zenrovel.entity.goal;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.WitchDoctorZombie;
import com.zenrovel.horde.Fallen;
import com.zenrovel.registry.ModTags;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * The doctor picks a hurt zombie ally to heal, otherwise a nearby player, and throws a potion
 * at it after a short windup. {@link KeepRange} keeps her at range from her target and
 * {@link Raise} raises fallen bodies.
 */
public class WitchDoctorGoal extends Goal
{
	/** Ticks spent looking at the mark before throwing. */
	public static final int WINDUP = 10;

	/** Ticks between searches for a mark. */
	public static final int LOOK_EVERY = 10;

	private final WitchDoctorZombie doctor;
	@Nullable
	private LivingEntity mark;
	private boolean heal;
	private int windup;
	private long nextLook;

	public WitchDoctorGoal(WitchDoctorZombie doctor)
	{
		this.doctor = doctor;
		m_7021_(EnumSet.of(Flag.LOOK));
	}

	@Override
	public boolean m_8036_()
	{
		long now = doctor.m_9236_().m_46467_();
		// nextLook is pushed back only when the time and lying checks pass, so a failed search
		// still waits LOOK_EVERY ticks before the next one.
		if (now < doctor.nextThrow || now < nextLook || Fallen.lying(doctor)) return false;
		nextLook = now + LOOK_EVERY;
		mark = hurtZombie();
		// heal is fixed at selection time: a zombie mark gets a healing throw, a player mark a
		// harmful one.
		heal = mark != null;
		if (mark == null) mark = player();
		return mark != null;
	}

	@Override
	public boolean m_8045_()
	{
		// The 12-block leash is wider than the 10-block search radius, so a mark that steps a
		// little away keeps the windup running; windup reaching zero ends the goal after one throw
		// attempt.
		return mark != null && mark.m_6084_() && windup > 0 && doctor.m_20280_(mark) <= 12.0 * 12.0;
	}

	@Override
	public boolean m_183429_()
	{
		return true;
	}

	@Override
	public void m_8056_()
	{
		windup = WINDUP;
	}

	@Override
	public void m_8041_()
	{
		mark = null;
		windup = 0;
	}

	@Override
	public void m_8037_()
	{
		if (mark == null) return;
		doctor.m_21563_().m_24960_(mark, 30.0F, 30.0F);
		// Pre-decrement: with WINDUP at 10 the throw happens on the tenth tick of looking.
		if (--windup > 0) return;
		if (doctor.m_21574_().m_148306_(mark)) doctor.throwPotion(mark, heal);
		// Without line of sight she throws nothing and picks again.
		mark = null;
	}

	/** The most hurt zombie ally in sight within range, else none. */
	@Nullable
	private LivingEntity hurtZombie()
	{
		double r = WitchDoctorZombie.REACH;
		List<Mob> hurt = doctor.m_9236_().m_6443_(Mob.class,
				doctor.m_20191_().m_82377_(r, 4.0, r),
				m -> m != doctor && m.m_6084_() && m.m_6095_().m_204039_(ModTags.ZOMBIE_KIND)
						&& m.m_21223_() < m.m_21233_() * 0.7F && !Fallen.lying(m)
						&& doctor.m_20280_(m) <= r * r);
		// Sorted by health fraction, most hurt first; a zombie at 3 of 20 (0.15) comes before one
		// at 10 of 20 (0.5).
		hurt.sort(Comparator.comparingDouble(m -> m.m_21223_() / m.m_21233_()));
		// Only the four most hurt are checked for line of sight, which bounds the sight checks per
		// search.
		for (int i = 0; i < Math.min(4, hurt.size()); i++)
			if (doctor.m_21574_().m_148306_(hurt.get(i))) return hurt.get(i);
		return null;
	}

	/** Her current target if it is a valid player in sight and range, else the nearest such player. */
	@Nullable
	private Player player()
	{
		double r = WitchDoctorZombie.REACH;
		if (doctor.m_5448_() instanceof Player p
				&& valid(p) && doctor.m_20280_(p) <= r * r
				&& doctor.m_21574_().m_148306_(p)) return p;
		Player best = null;
		// Starting bestD at r squared both caps the range at 10 blocks and lets each nearer valid
		// player replace the last.
		double bestD = r * r;
		for (var p : doctor.m_9236_().m_6907_())
		{
			double d = doctor.m_20280_(p);
			if (d <= bestD && valid(p) && doctor.m_21574_().m_148306_(p))
			{
				best = p;
				bestD = d;
			}
		}
		return best;
	}

	private static boolean valid(Player p)
	{
		return p.m_6084_() && EntitySelector.f_20406_.test(p);
	}

	/** Keeps the doctor at range from her target, backing off when it comes too close. */
	public static class KeepRange extends Goal
	{
		private static final int BACK_OFF_EVERY = 20;
		/** Ticks she holds her ground when no way back was found. */
		private static final int HOLD_GROUND_TICKS = 60;
		private static final int[] BACK_OFF_RADII = {10, 8, 6};

		private final WitchDoctorZombie doctor;
		@Nullable
		private LivingEntity prey;
		private int repathIn;
		private long nextBackOff;
		private boolean backingOff;

		public KeepRange(WitchDoctorZombie doctor)
		{
			this.doctor = doctor;
			m_7021_(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean m_8036_()
		{
			LivingEntity target = doctor.m_5448_();
			if (!valid(target) || doctor.isCornered() || doctor.exposedToSun()) return false;
			prey = target;
			return true;
		}

		@Override
		public boolean m_8045_()
		{
			return prey != null && prey == doctor.m_5448_() && valid(prey) && !doctor.isCornered()
					&& !doctor.exposedToSun();
		}

		private boolean valid(@Nullable LivingEntity target)
		{
			return target != null && target.m_6084_() && target.m_9236_() == doctor.m_9236_()
					&& !(target instanceof Enemy)
					&& (!(target instanceof Player p) || !p.m_7500_() && !p.m_5833_());
		}

		@Override
		public boolean m_183429_()
		{
			return true;
		}

		@Override
		public void m_8056_()
		{
			repathIn = 0;
			backingOff = false;
		}

		@Override
		public void m_8041_()
		{
			doctor.m_21573_().m_26573_();
			prey = null;
			backingOff = false;
		}

		@Override
		public void m_8037_()
		{
			LivingEntity target = prey;
			if (target == null) return;
			long now = doctor.m_9236_().m_46467_();
			double dist = doctor.m_20270_(target);
			boolean sees = doctor.m_21574_().m_148306_(target);

			// While backing off, let the path run until it ends or she is clear.
			if (backingOff)
			{
				// Backing off ends once the path is done or she is 8 blocks clear; until then
				// nothing below runs.
				if (!doctor.m_21573_().m_26571_() && dist < 8.0)
					return; // still moving away and not yet clear
				backingOff = false;
				doctor.m_21573_().m_26573_();
			}
			// Too close: try to back off, else hold ground for a while.
			if (sees && dist < WitchDoctorZombie.KEEP_MIN && now >= doctor.holdGroundUntil && now >= nextBackOff)
			{
				nextBackOff = now + BACK_OFF_EVERY;
				if (backOff(target, dist))
				{
					backingOff = true;
					return;
				}
				// holdGroundUntil lives on the doctor, so every goal reading it sees the same hold
				// window.
				doctor.holdGroundUntil = now + HOLD_GROUND_TICKS;
			}

			if (!sees || dist > WitchDoctorZombie.KEEP_MAX)
			{
				// Out of sight or range: path toward the target.
				if (--repathIn <= 0)
				{
					Path p = doctor.m_21573_().m_6570_(target, 1);
					if (p != null) doctor.m_21573_().m_26536_(p, 1.0);
					// A jitter of 10 to 19 ticks between repaths spreads pathfinding load across
					// many doctors.
					repathIn = 10 + doctor.m_217043_().m_188503_(10);
				}
			}
			else
			{
				repathIn = 0;
				doctor.m_21573_().m_26573_();
				// In sight and range: stand and watch.
				doctor.m_21563_().m_24960_(target, 30.0F, 30.0F);
			}
		}

		/** Tries to path away from the target at shrinking radii; true if such a path was taken. */
		private boolean backOff(LivingEntity target, double here)
		{
			for (int radius : BACK_OFF_RADII)
			{
				Vec3 away = DefaultRandomPos.m_148407_(doctor, radius, 7, target.m_20182_());
				// A spot no farther from the target than she is now would not help, so it is
				// skipped.
				if (away == null || target.m_20238_(away) <= here * here) continue;
				Path path = doctor.m_21573_().m_26524_(away.f_82479_, away.f_82480_, away.f_82481_, 0);
				if (path == null || path.m_77395_() == null) continue;
				// The path must end at least 2 blocks farther from the target than she stands now;
				// from 5 blocks away that means 7 or more.
				if (target.m_20182_().m_82554_(Vec3
						.m_82539_(path.m_77395_().m_77288_())) < here + 2.0)
					continue; // the path does not end far enough from the target
				// Radii are tried from 10 down to 6, taking the first that passes.
				return doctor.m_21573_().m_26536_(path, 1.2);
			}
			return false;
		}
	}

	/** Walks to the nearest fallen body and raises the fallen around it, while she has charges. */
	public static class Raise extends Goal
	{
		/** Radius around the doctor within which the fallen are raised. */
		public static final double REACH = 4.0;

		private final WitchDoctorZombie doctor;
		@Nullable
		private Mob body;
		private int ritual;
		private int repathIn;

		public Raise(WitchDoctorZombie doctor)
		{
			this.doctor = doctor;
			m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
		}

		@Override
		public boolean m_8036_()
		{
			if (doctor.resting() || doctor.charges() <= 0) return false;
			body = Fallen.nearestBody(doctor,
					SZConfig.witchDoctorRaiseRange() + REACH);
			return body != null;
		}

		@Override
		public boolean m_8045_()
		{
			// A ritual in progress keeps the goal alive even if the body stands up or dies
			// mid-ritual.
			return (ritual > 0 || body != null && Fallen.lying(body) && body.m_6084_())
					&& !doctor.resting();
		}

		@Override
		public boolean m_183429_()
		{
			return true;
		}

		@Override
		public void m_8056_()
		{
			ritual = 0;
			repathIn = 0;
		}

		@Override
		public void m_8041_()
		{
			body = null;
			ritual = 0;
			doctor.m_21573_().m_26573_();
		}

		@Override
		public void m_8037_()
		{
			if (ritual > 0)
			{
				doctor.m_21573_().m_26573_();
				if (body != null) doctor.m_21563_().m_24946_(
						body.m_20185_(), body.m_20186_(), body.m_20189_());
				// The ritual lasts 20 ticks from ritual = 1; raiseAround then acts on every fallen
				// within REACH, not only this body.
				if (++ritual >= 20)
				{
					Fallen.raiseAround(doctor, REACH);
					ritual = 0;
					// Picking the next body right away lets her chain rituals without the goal
					// restarting.
					body = Fallen.nearestBody(doctor,
							SZConfig.witchDoctorRaiseRange() + REACH);
				}
				return;
			}
			if (body == null || !Fallen.lying(body)) body = Fallen.nearestBody(doctor,
					SZConfig.witchDoctorRaiseRange() + REACH);
			if (body == null) return;
			// 12.25 is 3.5 squared, so she starts the ritual within 3.5 blocks, inside REACH of 4.
			if (doctor.m_20280_(body) <= 12.25)
			{
				doctor.m_21573_().m_26573_();
				doctor.raiseArms();
				ritual = 1;
			}
			else if (--repathIn <= 0)
			{
				doctor.m_21573_().m_26519_(
						body.m_20185_(), body.m_20186_(), body.m_20189_(), 1.15);
				repathIn = 10;
			}
		}
	}
}
