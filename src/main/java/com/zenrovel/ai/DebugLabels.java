package com.zenrovel.ai;

import com.zenrovel.entity.BruteZombie;
import com.zenrovel.entity.ButcherZombie;
import com.zenrovel.entity.SapperZombie;
import com.zenrovel.entity.ScreamerZombie;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.entity.WaterCarrierZombie;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.NestLink;
import com.zenrovel.warrior.WarriorKind;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug nameplates showing what each zombie's mind is doing.
 *
 * While enabled, every zombie without a name of its own gets a visible label; when disabled
 * the labels we set are removed again. It is switched off when the server stops.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class DebugLabels {

    /** Marks that the current custom name is our label. */
    public static final String NBT_KEY = "zenrovel_debug_label";

    /**
     * Global for the whole server, not per player or per level.
     */
    public static boolean enabled;

    private DebugLabels() {}

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        enabled = false;
    }

    /** Sets or clears the debug label of the mob. */
    public static void update(Mob mob, ZombieMind mind) {
        if (!enabled) {
            // take our label off again; names we did not set are left alone
            if (mind.debugNamed) {
                // Clearing the name also drops any name given after the label was set, since
                // debugNamed stays true.
                mob.m_6593_(null);
                mob.m_20340_(false);
                mind.debugNamed = false;
                // The flag is removed with the name, so later names are not taken for ours.
                mob.getPersistentData().m_128473_(NBT_KEY);
            }
            return;
        }
        // A name already present before labels were enabled is never overwritten.
        if (mob.m_8077_() && !mind.debugNamed) {
            return; // named by someone else; keep that name
        }
        MutableComponent label = Component.m_237115_("zenrovel.state." + activity(mob, mind).name().toLowerCase(Locale.ROOT));
        if (mind.home != null && mind.home.phase == NestLink.Phase.RAID) {
            var role = Component.m_237115_("zenrovel.raid.role." + mind.home.raidRole.name().toLowerCase(Locale.ROOT));
            // Raid role goes before nest job, which goes before special type and plain role.
            label = Component.m_237110_("zenrovel.debug.raid", role).m_130946_(": ")
                .m_7220_(label);
        } else if (mind.home != null) {
            // the nest job; ordinary workers show their role instead
            var job = mind.home.job == Job.WORKER && !(mob instanceof SpecialZombie)
                ? Component.m_237115_(roleKey(mob))
                : Component.m_237115_("zenrovel.job." + mind.home.job.key());
            label = Component.m_237110_("zenrovel.debug.nest", job).m_130946_(": ")
                .m_7220_(label);
        } else if (mob instanceof SpecialZombie) {
            // special zombies show their entity type name
            label = mob.m_6095_().m_20676_().m_6881_().m_130946_(": ").m_7220_(label);
        } else if (Roles.enabled()) {
            // warrior kind or role
            label = Component.m_237115_(roleKey(mob)).m_130946_(": ").m_7220_(label);
        }
        // The label is rebuilt and set on every call while enabled.
        mob.m_6593_(label);
        mob.m_20340_(true);      // always show the name
        if (!mind.debugNamed) {
            // The flag in persistent data lets the label be recognised as ours after the mob is
            // loaded again.
            mind.debugNamed = true;
            // remember that the name is ours
            mob.getPersistentData().m_128379_(NBT_KEY, true);
        }
    }

    /** Lang key of the warrior kind if it has one, else of its role. */
    private static String roleKey(Mob mob) {
        WarriorKind warrior = WarriorKind.of(mob);
        // A warrior kind takes precedence over the plain role.
        return warrior != null ? warrior.langKey() : "zenrovel.role." + Role.of(mob).key();
    }

    /** What the mob is doing, in order of precedence. */
    public static ZombieMind.Activity activity(Mob mob, ZombieMind mind) {
        // special zombies' own actions come first
        if (mob instanceof BruteZombie brute) {
            // Other brute states fall through to the general checks below.
            switch (brute.getState()) {
                case WINDUP, CHARGING:
                    return ZombieMind.Activity.RAM;
                case STUNNED:
                    return ZombieMind.Activity.STUNNED;
                case THROWING:
                    return ZombieMind.Activity.THROW;
                default:
            }
        }
        if (mob instanceof ScreamerZombie screamer && screamer.getState() != ScreamerZombie.State.IDLE) {
            return ZombieMind.Activity.SCREAM;
        }
        if (mob instanceof SapperZombie sapper && sapper.isFuseLit()) {
            return ZombieMind.Activity.FUSE;
        }
        if (mob instanceof WaterCarrierZombie carrier && carrier.getThrowState() != 0) {
            // Throw state 1 maps to THROW_BUCKET; any other non-zero state maps to THROWN.
            return carrier.getThrowState() == 1
                ? ZombieMind.Activity.THROW_BUCKET : ZombieMind.Activity.THROWN;
        }
        // Rage is checked before berserk, so a mob with both shows RAGE.
        if (mind.warrior != null && mind.warrior.rage != null) {
            return ZombieMind.Activity.RAGE;
        }
        if (mind.warrior != null && mind.warrior.berserk) {
            return ZombieMind.Activity.BERSERK;
        }
        // A task outranks everything below, including the current target.
        if (mind.task != null) {
            return mind.task;
        }
        // a butcher going for livestock, below any task
        if (mob instanceof ButcherZombie && mob.m_5448_() != null && ButcherZombie.isLivestock(mob.m_5448_())) {
            return ZombieMind.Activity.BUTCHER;
        }
        if (mind.siegeActivity != null) {
            return mind.siegeActivity;
        }
        if (mind.flanking) {
            return ZombieMind.Activity.FLANK;
        }
        if (mob.m_5448_() != null) {
            return ZombieMind.Activity.CHASING;
        }
        if (mind.investigating != null) {
            // Searching overrides the reason for investigating.
            return mind.searching ? ZombieMind.Activity.SEARCH : switch (mind.investigating) {
                case NOISE -> ZombieMind.Activity.NOISE;
                case HORDE_CALL -> ZombieMind.Activity.CALL;
                case HELP -> ZombieMind.Activity.HELP;
                case LAST_SEEN -> ZombieMind.Activity.HUNT;
            };
        }
        return ZombieMind.Activity.IDLE;
    }
}
