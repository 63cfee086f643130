/*
 * Runs the Man-at-Arms combat skills (a delayed riposte after a blocked melee hit, a shield bash,
 * a dodge hop out of a ring of foes, and a one-off second wind heal), plus the check for blocking
 * hits from the side. The mercenary code calls blocked and hurt from damage handling, fight from
 * combat, and tick every server tick, which carries out the queued riposte and the healing. All
 * timing lives in each mercenary's State as game-time tick stamps. The static counters only tally
 * uses and are cleared by reset.
 */
package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.effect.StunnedEffect;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.warrior.CaptainDefence;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

/** Man-at-Arms specific skills. */
public final class ArmsSkills {
	public static final double RIPOSTE_REACH = 3.0D, BASH_NEAR = 3.0D, BASH_PUSH = 0.45D, BASH_HOP = 0.25D,
			DODGE_PUSH = 0.42D, DODGE_HOP = 0.28D, POST_LAND = 3.0D;
	public static final float RIPOSTE = 1.5F, WIND_AT = 0.30F, WIND_HEAL = 20F;
	public static final int RIPOSTE_EVERY = 10, BASH_EVERY = 120, RING = 3, RING_LOOK = 5, BASH_RETRY = 10, BASH_STUN = 20, BASH_FLAG = 6,
			DODGE_EVERY = 80, HOP_TICKS = 8, WIND_TICKS = 100, SHOUT_TICKS = 20, CALM = 600;
	public static final double RING_NEAR = 2.5D, BACK = -0.707D;

	public static int ripostes;
	public static int bashes;
	public static int dodges;
	public static int winds;
	public static int windTold;

	private ArmsSkills() {
	}

	/**
	 * Per-mercenary skill timers. Cooldown stamps start at Long.MIN_VALUE / 4, so now minus the
	 * stamp is huge without overflowing, and every cooldown is ready at once.
	 */
	public static final class State {
		/** Foe to riposte once riposteTime is reached. */
		@Nullable LivingEntity riposteAt;
		long riposteTime;
		long riposteDone = Long.MIN_VALUE / 4;
		public long bashAt = Long.MIN_VALUE / 4;
		public long dodgeAt = Long.MIN_VALUE / 4;
		public long hopUntil;
		public long bashFlagUntil;
		public long shoutFlagUntil;
		public long bashRetry;
		public boolean windUsed;
		public int windTicks;
		public long activeAt = Long.MIN_VALUE / 4;
	}

	public static boolean on(Mercenary merc) {
		return merc.kind() == MercKind.MAN_AT_ARMS && SZConfig.mercsManAtArmsSkills();
	}

	/** Flag timers, the delayed riposte, second wind. Flag timers run even when disabled. */
	static void tick(Mercenary merc, ServerLevel level) {
		if (merc.kind() != MercKind.MAN_AT_ARMS) {
			return;
		}
		State st = merc.arms;
		// Flag timers are cleared before the config check, so a bash or shout flag can't stay set
		// after the skills are switched off.
		long now = level.m_46467_();
		if (st.bashFlagUntil != 0 && now >= st.bashFlagUntil) {
			st.bashFlagUntil = 0;
			merc.setFlag(Mercenary.FLAG_BASH, false);
		}
		if (st.shoutFlagUntil != 0 && now >= st.shoutFlagUntil) {
			st.shoutFlagUntil = 0;
			merc.setFlag(Mercenary.FLAG_SHOUT, false);
		}
		// Turning the skills off drops a queued riposte and stops any healing in progress.
		// windUsed is left as it is.
		if (!SZConfig.mercsManAtArmsSkills()) {
			st.riposteAt = null;
			st.windTicks = 0;
			return;
		}
		if (st.riposteAt != null && now >= st.riposteTime) {
			LivingEntity foe = st.riposteAt;
			st.riposteAt = null;
			riposte(level, merc, foe);
		}
		// A living target keeps the mercenary in combat. Second wind can only re-arm after CALM
		// (600) ticks with no target, no hurt, no block and no skill use, and only once its
		// healing has finished.
		LivingEntity target = merc.m_5448_();
		if (target != null && target.m_6084_()) {
			st.activeAt = now;
		}
		if (st.windUsed && st.windTicks <= 0 && now - st.activeAt >= CALM) {
			st.windUsed = false;
		}
		// Healing is 0.2 per tick for WIND_TICKS (100) ticks, 20 health in all. It can start once
		// health is at or below 30% of max, for example 6 of 20.
		if (st.windTicks > 0) {
			st.windTicks--;
			merc.m_5634_(0.2F);
		} else if (!st.windUsed && merc.canAct() && !merc.m_5803_()
				&& merc.m_21223_() <= merc.m_21233_() * WIND_AT) {
			secondWind(level, merc, now);
		}
	}

	/** Being hurt counts as fighting. */
	static void hurt(Mercenary merc) {
		if (merc.kind() == MercKind.MAN_AT_ARMS) {
			merc.arms.activeAt = merc.m_9236_().m_46467_();
		}
	}

	/**
	 * A melee foe was blocked: queue a riposte for one tick later, at most
	 * once every RIPOSTE_EVERY ticks.
	 */
	static void blocked(Mercenary merc, DamageSource source) {
		if (!on(merc) || !(merc.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		Entity attacker = source.m_7639_();
		// Only a direct hit counts: the attacker must also be the direct entity, the source must
		// carry neither of the two tags, and the attacker must be a foe within 3 blocks.
		if (!(attacker instanceof LivingEntity foe) || source.m_7640_() != attacker
				|| source.m_269533_(DamageTypeTags.f_268524_) || source.m_269533_(DamageTypeTags.f_268415_)
				|| !MercRules.foe(foe) || merc.m_20280_(foe) > RIPOSTE_REACH * RIPOSTE_REACH) {
			return;
		}
		State st = merc.arms;
		long now = level.m_46467_();
		st.activeAt = now;
		// Cooldown example: with riposteDone = 100, a block at tick 105 is ignored and one at 110
		// queues a riposte. If the clock has gone behind the stamp, the block is accepted.
		if (now - st.riposteDone < RIPOSTE_EVERY && now >= st.riposteDone) {
			return;
		}
		st.riposteDone = now;
		st.riposteAt = foe;
		// The riposte fires from tick on the next tick, not inside the damage event.
		st.riposteTime = now + 1L;
	}

	private static void riposte(ServerLevel level, Mercenary merc, LivingEntity foe) {
		// The reach is a bit looser than RIPOSTE_REACH, so a foe that was knocked back slightly
		// during the delay can still be struck.
		double reach = 3.5D;
		if (!foe.m_6084_() || foe.m_9236_() != level || !merc.canAct()
				|| merc.m_20280_(foe) > reach * reach || !merc.m_142582_(foe) || MercRules.friend(foe)) {
			return;
		}
		// Damage is 1.5 times the attack-damage attribute, for example 6 becomes 9.
		float damage = (float) merc.m_21133_(Attributes.f_22281_) * RIPOSTE;
		merc.m_21563_().m_24960_(foe, 30F, 30F);
		merc.m_6674_(InteractionHand.MAIN_HAND);
		// Wear and the last-hurt record are only applied when the hit lands. The particles and
		// sound play either way.
		if (foe.m_6469_(merc.m_269291_().m_269333_(merc), damage)) {
			merc.m_21335_(foe);
			MercWear.blow(merc);
		}
		level.m_8767_(ParticleTypes.f_123797_, foe.m_20185_(), foe.m_20186_() + foe.m_20206_() * 0.6D, foe.m_20189_(), 10, 0.3D, 0.3D,
				0.3D, 0.2D);
		level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_RIPOSTE.get(), SoundSource.NEUTRAL, 1.0F,
				0.95F + merc.m_217043_().m_188501_() * 0.1F);
		ripostes++;
	}

	/** True while a dodge hop is still under way. */
	public static boolean hopping(Mercenary merc) {
		return merc.m_9236_().m_46467_() < merc.arms.hopUntil;
	}

	/**
	 * Skill activation: while the bash cools down, dodge out of a ring of
	 * foes; otherwise shield bash. Returns true when a skill took the tick.
	 */
	public static boolean fight(Mercenary merc, LivingEntity target, boolean inReach) {
		if (!on(merc) || !(merc.m_9236_() instanceof ServerLevel level)) {
			return false;
		}
		long now = level.m_46467_();
		State st = merc.arms;
		st.activeAt = now;

		// A stamp later than now (the clock moved back) counts as ready, so the skill can't stay
		// locked.
		boolean bashReady = now - st.bashAt >= BASH_EVERY || now < st.bashAt;
		if (!bashReady) {
			if ((now - st.dodgeAt < DODGE_EVERY && now >= st.dodgeAt)
					|| (merc.f_19797_ + merc.m_19879_()) % RING_LOOK != 0) {
				return false;
			}
			if (Standards.holds(merc)) {
				return false;
			}
			List<LivingEntity> ring = foesWithin(level, merc, RING_NEAR);
			if (ring.size() >= RING && dodge(level, merc, ring, now)) {
				return true;
			}
			return false;
		}
		if (inReach && merc.m_21254_() && now >= st.bashRetry) {
			// With three or more foes close by, the bash hits all of them within BASH_NEAR.
			// Otherwise it hits only the target.
			if (bash(level, merc, target, foesWithin(level, merc, RING_NEAR).size() >= RING, now)) {
				return true;
			}
			// A bash that hit nobody waits BASH_RETRY ticks before trying again, without starting
			// the full cooldown.
			st.bashRetry = now + BASH_RETRY;
		}
		return false;
	}

	private static List<LivingEntity> foesWithin(ServerLevel level, Mercenary merc, double r) {
		// The counter is a one-element array so the filter lambda can change it. It keeps at most
		// 8 entities, in whatever order the level search visits them.
		int[] n = {0};
		return level.m_6443_(LivingEntity.class, merc.m_20191_().m_82400_(r),
				e -> {
					if (n[0] < 8 && e != merc && e.m_6084_() && MercRules.foe(e)
							&& merc.m_20280_(e) <= r * r && merc.m_142582_(e)) {
						n[0]++;
						return true;
					}
					return false;
				});
	}

	private static boolean bash(ServerLevel level, Mercenary merc, LivingEntity target, boolean ringed, long now) {
		List<LivingEntity> hit = ringed ? foesWithin(level, merc, BASH_NEAR) : List.of(target);
		boolean any = false;
		for (LivingEntity foe : hit) {
			if (foe instanceof MutantZombie || !foe.m_6084_() || !MercRules.foe(foe) || !merc.m_142582_(foe)) {
				continue;
			}
			// The vector points from the foe to the mercenary, and knockback pushes against it, so
			// the foe is thrown away. If the two stand in the same spot, the push follows the
			// mercenary's look direction.
			double dx = merc.m_20185_() - foe.m_20185_();
			double dz = merc.m_20189_() - foe.m_20189_();
			if (dx * dx + dz * dz < 1.0E-4D) {
				Vec3 look = merc.m_20252_(1.0F);
				dx = -look.f_82479_;
				dz = -look.f_82481_;
			}
			foe.m_147240_(BASH_PUSH, dx, dz);
			Vec3 m = foe.m_20184_();
			// The vertical speed is raised to at least BASH_HOP so the foe leaves the ground. The
			// two flags make the new motion reach clients.
			foe.m_20334_(m.f_82479_, Math.max(m.f_82480_, BASH_HOP), m.f_82481_);
			foe.f_19812_ = true;
			foe.f_19864_ = true;
			StunnedEffect.stun(foe, BASH_STUN);
			any = true;
		}
		// The cooldown, flag and effects only happen if at least one foe was actually bashed.
		if (!any) {
			return false;
		}
		State st = merc.arms;
		st.bashAt = now;
		st.bashFlagUntil = now + BASH_FLAG;
		merc.setFlag(Mercenary.FLAG_BASH, true);
		merc.m_6674_(InteractionHand.OFF_HAND);
		level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_SHIELD_BASH.get(), SoundSource.NEUTRAL,
				1.0F, 0.9F + merc.m_217043_().m_188501_() * 0.2F);
		Vec3 front = merc.m_20182_().m_82549_(merc.m_20252_(1.0F).m_82490_(0.8D));
		level.m_8767_(ParticleTypes.f_123797_, front.f_82479_, merc.m_20186_() + 1.1D, front.f_82481_, 8, 0.3D, 0.3D, 0.3D, 0.15D);
		bashes++;
		return true;
	}

	private static boolean dodge(ServerLevel level, Mercenary merc, List<LivingEntity> ring, long now) {
		double cx = 0;
		double cz = 0;
		for (LivingEntity e : ring) {
			cx += e.m_20185_();
			cz += e.m_20189_();
		}
		// Escape direction is away from the centre of the ring. Example: foes centred at (0,0) and
		// mercenary at (1,0) give (1,0), and the diagonals (0.707, 0.707) and (0.707, -0.707).
		double ax = merc.m_20185_() - cx / ring.size();
		double az = merc.m_20189_() - cz / ring.size();
		double len = Math.sqrt(ax * ax + az * az);
		// Standing almost on the centre gives no useful direction, so it hops backward from the
		// look direction instead. If that is flat too, there is no dodge.
		if (len < 0.2D) {
			Vec3 look = merc.m_20252_(1.0F);
			ax = -look.f_82479_;
			az = -look.f_82481_;
			len = Math.sqrt(ax * ax + az * az);
			if (len < 0.001D) {
				return false;
			}
		}
		ax /= len;
		az /= len;
		double c = Math.cos(Math.PI / 4D);
		double s = Math.sin(Math.PI / 4D);
		double[][] ways = {{ax, az}, {ax * c - az * s, ax * s + az * c}, {ax * c + az * s, -ax * s + az * c}};
		// A coin flip picks which diagonal is tried second, so dodges don't always lean the same
		// way.
		if (merc.m_217043_().m_188499_()) {
			double[] t = ways[1];
			ways[1] = ways[2];
			ways[2] = t;
		}
		BlockPos post = merc.mode() == MercMode.STAND ? merc.post() : null;
		for (double[] w : ways) {
			// While standing guard, a direction is skipped if its landing point 2 blocks away
			// would be more than POST_LAND blocks from the post, measured flat.
			if (post != null) {
				Vec3 land = merc.m_20182_().m_82520_(w[0] * 2.0D, 0.0D, w[1] * 2.0D);
				Vec3 p = Vec3.m_82539_(post);
				if ((land.f_82479_ - p.f_82479_) * (land.f_82479_ - p.f_82479_)
						+ (land.f_82481_ - p.f_82481_) * (land.f_82481_ - p.f_82481_) > POST_LAND * POST_LAND) {
					continue;
				}
			}
			if (!CaptainDefence.safeStep(level, merc, w[0], w[1])) {
				continue;
			}
			// Navigation is stopped so the path doesn't pull against the hop. hopUntil marks the
			// hop as under way for HOP_TICKS ticks.
			merc.m_21573_().m_26573_();
			Vec3 m = merc.m_20184_();
			merc.m_20334_(w[0] * DODGE_PUSH, Math.max(m.f_82480_, DODGE_HOP), w[1] * DODGE_PUSH);
			merc.f_19812_ = true;
			merc.f_19864_ = true;
			State st = merc.arms;
			st.dodgeAt = now;
			st.hopUntil = now + HOP_TICKS;
			level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), SoundEvents.f_12317_, SoundSource.NEUTRAL, 0.6F,
					1.4F);
			level.m_8767_(ParticleTypes.f_123796_, merc.m_20185_(), merc.m_20186_() + 0.1D, merc.m_20189_(), 4, 0.25D, 0.02D,
					0.25D, 0.02D);
			dodges++;
			return true;
		}
		return false;
	}

	private static void secondWind(ServerLevel level, Mercenary merc, long now) {
		State st = merc.arms;
		// windUsed stops a second trigger until tick re-arms it after CALM ticks of quiet.
		st.windUsed = true;
		st.windTicks = WIND_TICKS;
		st.activeAt = now;
		st.shoutFlagUntil = now + SHOUT_TICKS;
		merc.setFlag(Mercenary.FLAG_SHOUT, true);
		level.m_6263_(null, merc.m_20185_(), merc.m_20186_(), merc.m_20189_(), ModSounds.MERC_SECOND_WIND.get(), SoundSource.NEUTRAL,
				1.2F, 1.0F);
		level.m_8767_(ParticleTypes.f_123750_, merc.m_20185_(), merc.m_20186_() + merc.m_20206_() + 0.2D, merc.m_20189_(), 6, 0.4D,
				0.2D, 0.4D, 0.0D);
		winds++;
		ServerPlayer owner = merc.owner();
		// The owner gets the message on the action bar only when on the same level and within 64
		// blocks.
		if (owner != null && owner.m_9236_() == level && owner.m_20280_(merc) <= 64.0D * 64.0D) {
			owner.m_5661_(Component.m_237110_("zenrovel.merc.second_wind", merc.m_7755_()).m_130940_(ChatFormatting.GOLD), true);
			windTold++;
		}
	}

	/** True while standing guard with the shield raised. */
	static boolean coversSides(Mercenary merc) {
		return merc.mode() == MercMode.STAND && on(merc) && merc.m_21254_();
	}

	/**
	 * Whether a hit from the side is blocked: only with the shield raised,
	 * never for piercing arrows or damage that bypasses shields, and never
	 * from behind.
	 */
	static boolean blocksFromSides(Mercenary merc, DamageSource source) {
		if (source.m_7640_() instanceof AbstractArrow arrow && arrow.m_36796_() > 0
				|| source.m_269533_(DamageTypeTags.f_276146_) || !merc.m_21254_()) {
			return false;
		}
		Vec3 from = source.m_7270_();
		if (from == null) {
			return false;
		}
		Vec3 view = merc.m_20252_(1.0F);
		double vx = view.f_82479_;
		double vz = view.f_82481_;
		double vl = Math.sqrt(vx * vx + vz * vz);
		double tx = from.f_82479_ - merc.m_20185_();
		double tz = from.f_82481_ - merc.m_20189_();
		double tl = Math.sqrt(tx * tx + tz * tz);
		// If the look or the hit direction has no horizontal length, the hit is treated as
		// blocked.
		if (vl < 1.0E-4D || tl < 1.0E-4D) {
			return true;
		}
		// The cosine between look and source must be above -0.707. Only sources within about 45
		// degrees of straight behind get through. A source directly behind gives -1 and a side
		// source gives 0, which is blocked.
		return (tx * vx + tz * vz) / (vl * tl) > BACK;
	}

	public static void reset() {
		ripostes = 0;
		bashes = 0;
		dodges = 0;
		winds = 0;
		windTold = 0;
	}
}
