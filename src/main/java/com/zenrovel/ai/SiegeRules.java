package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidRole;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

/** The hunt-and-break rules: what a zombie chases and whether it may break blocks. */
public final class SiegeRules {
	private SiegeRules() {
	}

	/** The point this zombie should pursue: its target's live position, or —
	 *  if sieging while investigating is on — its recent point of interest. {@code null}
	 *  means nothing to hunt. */
	@Nullable
	public static Vec3 pursuitPoint(Mob mob, @Nullable ZombieMind mind, long now) {
		LivingEntity target = mob.m_5448_();
		if (target != null) {
			// A dead target, or a player in creative or spectator mode, ends pursuit outright
			// rather than falling back to interest.
			if (!target.m_6084_())
				return null;
			if (target instanceof Player player && (player.m_7500_() || player.m_5833_()))
				return null;
			if (!(target instanceof Player) && SZConfig.siegeOnlyPlayers())
				return null;
			return target.m_20182_();
		}
		if (mind == null || !SZConfig.SIEGE_WHEN_INVESTIGATING.get()
				|| !mind.hasInterest(now) || now - mind.interestTime() > 400)
			return null;
		if (SZConfig.siegeOnlyPlayers() && !mind.interestFromPlayer())
			return null;
		return mind.interestPos();
	}

	/** Where a raid breaker drills: the raid's breach point, during the assault and only
	 *  while no breach has been made yet. */
	@Nullable
	public static BlockPos focus(Mob mob, @Nullable ZombieMind mind) {
		if (mind == null || mind.home == null || mind.home.raid == 0
				|| mind.home.raidRole != RaidRole.BREAKER)
			return null;
		RaidView view = RaidDirector.view(mind.home.nestId, mind.home.raid);
		// Drilling stops once a breach exists, and happens only during the assault stage.
		return view != null && view.stage == RaidStage.ASSAULT && !view.breach
				? view.breachAt : null;
	}

	/** The per-tick permission gate: on the ground, not riding, not in water or lava, and
	 *  allowed to grief. */
	public static boolean mayGrief(Mob mob, @Nullable ZombieMind mind) {
		// Being airborne, riding, or in water or lava blocks griefing even where it is otherwise
		// allowed.
		return mob.m_20096_() && !mob.m_20159_() && !mob.m_20069_() && !mob.m_20077_()
				&& griefAllowed(mob, mind);
	}

	public static boolean griefAllowed(Mob mob, @Nullable ZombieMind mind) {
		if (!baseGriefAllowed(mob, mind))
			return false;
		// zombies in a raid also answer to the raid's rules
		if (mind != null && mind.home != null && mind.home.raid != 0
				&& !RaidRules.griefAllowed(mob, mind.home))
			return false;
		return true;
	}

	/** Named zombies (unless debug-named), spawner zombies when disabled in the config, and a
	 *  denied mob griefing event all forbid breaking. */
	public static boolean baseGriefAllowed(Mob mob, @Nullable ZombieMind mind) {
		// A named zombie never griefs unless its name was set for debugging.
		if (mob.m_8077_() && (mind == null || !mind.debugNamed))
			return false;
		if (!SZConfig.SPAWNER_ZOMBIES_SIEGE.get()
				&& mob.getSpawnType() == MobSpawnType.SPAWNER)
			return false;
		// The mob griefing event decides last, after every config check.
		return ForgeEventFactory.getMobGriefingEvent(mob.m_9236_(), mob);
	}
}
