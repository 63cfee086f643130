package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.ai.goal.EatGoal;
import com.zenrovel.ai.goal.FlankGoal;
import com.zenrovel.ai.goal.InvestigateGoal;
import com.zenrovel.ai.goal.PackGoal;
import com.zenrovel.ai.goal.PileGoal;
import com.zenrovel.ai.goal.PortalGuardGoal;
import com.zenrovel.ai.goal.ScavengeGoal;
import com.zenrovel.ai.goal.SensesGoal;
import com.zenrovel.ai.goal.SiegeGoal;
import com.zenrovel.ai.goal.VehicleGoal;
import com.zenrovel.ai.path.SmartNavigation;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.goal.MortarCrewGoal;
import com.zenrovel.entity.goal.MortarHaulGoal;
import com.zenrovel.merc.goal.MarkHealerGoal;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ai.ArmFromTreasuryGoal;
import com.zenrovel.nest.ai.CaptainHqGoal;
import com.zenrovel.nest.ai.CarryHomeGoal;
import com.zenrovel.nest.ai.CarryOreGoal;
import com.zenrovel.nest.ai.FellGoal;
import com.zenrovel.nest.ai.KeeperSleepGoal;
import com.zenrovel.nest.ai.NestRoamGoal;
import com.zenrovel.nest.ai.NestWorkGoal;
import com.zenrovel.nest.ai.PatientGoal;
import com.zenrovel.nest.ai.PostGoal;
import com.zenrovel.nest.ai.RaidGoal;
import com.zenrovel.nest.ai.ResidencyGoal;
import com.zenrovel.nest.ai.ReturnHomeGoal;
import com.zenrovel.nest.ai.ScatterGoal;
import com.zenrovel.nest.ai.TendGoal;
import com.zenrovel.nest.ai.TradeGoal;
import com.zenrovel.nest.ai.VillageRaidGoal;
import com.zenrovel.nest.learn.LessonGoals;
import com.zenrovel.warrior.Warriors;
import com.zenrovel.warrior.goal.CaptainDashGoal;
import com.zenrovel.warrior.goal.CaptainGoal;
import com.zenrovel.warrior.goal.CaptainLeapGoal;
import com.zenrovel.warrior.goal.FormationGoal;
import com.zenrovel.warrior.goal.RageGoal;
import com.zenrovel.warrior.goal.ShieldGoal;
import com.zenrovel.warrior.goal.SwordGoal;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * Makes zombies smart: a smart mob (one the config names, or a special zombie) joining a server
 * level gets its {@link ZombieMind}, the smart navigation, its rolled role and the goals that
 * read the mind, once; and every join hands it to its nest, which drops stray links.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class ZombieBrains {

    /** Zombie.isSunSensitive, which is protected. */
    @Nullable
    private static final Method SUN_SENSITIVE = findSunSensitive();

    private ZombieBrains() {
    }

    @SubscribeEvent
    public static void onJoinLevel(EntityJoinLevelEvent event) {
        // Client levels are skipped, and so is any mob that can't path; only special zombies and
        // the types the config names get brains.
        if (SZConfig.testNoBrains || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof PathfinderMob mob)
                || !(mob instanceof SpecialZombie || SZConfig.isSmartMob(mob.m_6095_()))) {
            return;
        }
        ZombieMind mind = ZombieMind.get(mob);
        // A mob joining again keeps the mind and goals it has; a second set would run twice.
        if (mind == null) {
            mind = ZombieMind.attach(mob);
            // A mob saved while wearing our debug label gets it recognised as ours again.
            mind.debugNamed = mob.getPersistentData().m_128471_(DebugLabels.NBT_KEY);
            SmartNavigation.install(mob);
            // Special zombies have no role to roll.
            if (!(mob instanceof SpecialZombie)) {
                Roles.maybeAssign(mob, level);
            }
            Warriors.onBrains(mob, mind);
            addGoals(mob, mind);
            LessonGoals.install(mob);
        }
        // This runs on every join, first or not, so the nest sees reloaded mobs too.
        NestPopulation.onJoin(level, mob, mind, event.loadedFromDisk());
    }

    /**
     * Vanilla zombies attack at 2, move through villages at 6, stroll at 7 and look around at 8;
     * the special zombies keep their own goals between 1 and 5. Goals at 0 and 1 therefore cut
     * into a fight, those from 3 on wait for it to end.
     */
    private static void addGoals(PathfinderMob mob, ZombieMind mind) {
        // A lower number runs first, and a running goal gives way only to a lower number whose
        // flags clash with its own; goals of equal number never displace each other.
        GoalSelector goals = mob.f_21345_;
        // 0: upkeep without flags, and a scatter, which overrides everything
        goals.m_25352_(0, new SensesGoal(mob, mind));
        goals.m_25352_(0, new ResidencyGoal(mob, mind));
        goals.m_25352_(0, new ScatterGoal(mob, mind));
        // 1: working the terrain, going round, clearing vehicles, and going home with the foe far off
        goals.m_25352_(1, new SiegeGoal(mob, mind));
        goals.m_25352_(1, new FlankGoal(mob, mind));
        goals.m_25352_(1, new VehicleGoal(mob, mind));
        goals.m_25352_(1, new ReturnHomeGoal(mob, mind));
        goals.m_25352_(1, new CarryHomeGoal(mob, mind));
        goals.m_25352_(1, new PatientGoal(mob, mind));
        // 3: what it heard, a meal, and a full load of ore, which must break into the nest's work;
        // a special zombie's own goals (1 to 5) come before what it heard
        goals.m_25352_(mob instanceof SpecialZombie ? 5 : 3, new InvestigateGoal(mob, mind));
        goals.m_25352_(3, new EatGoal(mob, mind));
        goals.m_25352_(3, new CarryOreGoal(mob, mind));
        // 4: loot, raids and the nest's jobs
        goals.m_25352_(4, new ScavengeGoal(mob, mind));
        goals.m_25352_(4, new PileGoal(mob, mind));
        goals.m_25352_(4, new RaidGoal(mob, mind));
        goals.m_25352_(4, new VillageRaidGoal(mob, mind));
        goals.m_25352_(4, new PostGoal(mob, mind));
        goals.m_25352_(4, new KeeperSleepGoal(mob, mind));
        goals.m_25352_(4, new CaptainHqGoal(mob, mind));
        goals.m_25352_(4, new NestWorkGoal(mob, mind));
        goals.m_25352_(4, new TradeGoal(mob, mind));
        goals.m_25352_(4, new FellGoal(mob, mind));
        goals.m_25352_(4, new TendGoal(mob, mind));
        // 5: idling, ahead of the vanilla stroll
        goals.m_25352_(5, new PackGoal(mob, mind));
        goals.m_25352_(5, new NestRoamGoal(mob, mind));
        // Everything below is for plain zombies only.
        if (mob instanceof SpecialZombie) {
            return;
        }
        // Only plain zombies guard portals, crew mortars, arm from the treasury and become warriors.
        goals.m_25352_(1, new PortalGuardGoal(mob, mind));
        goals.m_25352_(1, new MortarHaulGoal(mob, mind));
        goals.m_25352_(1, new MortarCrewGoal(mob, mind));
        goals.m_25352_(3, new ArmFromTreasuryGoal(mob, mind));
        // The captain's orders and rage take no flags; his moves, leaps and dashes come first.
        CaptainGoal captain = new CaptainGoal(mob, mind);
        RageGoal rage = new RageGoal(mob, mind);
        // The same captain instance is handed to the leap and the keep-back goals, so they all
        // read one captain state; a fresh instance would not share it.
        goals.m_25352_(0, captain);
        goals.m_25352_(0, rage);
        // The rage's act is a separate goal and must be added as well as the rage itself.
        goals.m_25352_(0, rage.act());
        goals.m_25352_(0, new CaptainLeapGoal(mob, mind, captain));
        goals.m_25352_(0, new CaptainDashGoal(mob, mind));
        goals.m_25352_(0, new MarkHealerGoal(mob, mind));
        // Stances, lunges and formation slots take over from the plain attack.
        goals.m_25352_(1, captain.keepBack());
        goals.m_25352_(1, new ShieldGoal(mob, mind));
        goals.m_25352_(1, new SwordGoal(mob, mind));
        goals.m_25352_(1, new FormationGoal(mob, mind));
    }

    /** Whether the sun sets this mob alight. A zombie is asked; husks and zombified piglins never burn. */
    public static boolean burnsInDaylight(Mob mob) {
        // Anything that isn't a zombie never burns by this test.
        if (!(mob instanceof Zombie zombie)) {
            return false;
        }
        // Null when the lookup failed once at class load; the fallback then decides every time.
        if (SUN_SENSITIVE != null) {
            try {
                return (Boolean) SUN_SENSITIVE.invoke(zombie);
            } catch (ReflectiveOperationException e) {
                // falls back on the kind below
            }
        }
        // Without the method, every zombie but husks and zombified piglins counts as burning.
        return !(mob instanceof Husk) && !(mob instanceof ZombifiedPiglin);
    }

    @Nullable
    private static Method findSunSensitive() {
        try {
            // Looked up once, as the class loads; a failure is logged then and not retried.
            return ObfuscationReflectionHelper.findMethod(Zombie.class, "m_5884_");
        } catch (RuntimeException e) {
            ZenroVel.LOGGER.warn("Smart Zombies: can't ask zombies whether the sun burns them, only husks and zombified piglins will count as safe", e);
            return null;
        }
    }
}
