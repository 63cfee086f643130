package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Role;
import com.zenrovel.ai.Scavenging;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.Loot;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestClock;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.NestLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * Sends a resident recruit to the nest treasury at night to take gear for
 * a slot it is missing, trading its old main-hand item back in when it
 * takes a new one.
 *
 * <p>The treasury is locked to the mob while it walks there and takes the
 * item, and a chest's lid is opened for a short moment while it does.
 */
public class ArmFromTreasuryGoal extends Goal {

    /**
     * Ticks between treasury searches; also how long the arming lease on the link lasts after each
     * refresh.
     */
    private static final int CHECK = 40;
    /**
     * Ticks the chest lid stays open before the item changes hands.
     */
    private static final int LID_TICKS = 10;
    /**
     * Horizontal reach to the chest centre, in blocks; compared squared, so 2.5 gives 6.25.
     */
    private static final double REACH = 2.5;

    /** Which slot a treasure piece is taken for, and how to recognise one. */
    private record Want(EquipmentSlot slot, Predicate<ItemStack> test) {}

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;
    private long nextCheck;
    private long startedAt;
    private @Nullable Want want;
    private @Nullable BlockPos chest;
    /**
     * -1 while walking; 0 and up counts ticks with the lid open.
     */
    private int lid = -1;

    public ArmFromTreasuryGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        NestLink link = mind.home;
        if (link == null || !link.admitted || !link.inside) return false;
        if (mob.m_5448_() != null || mob.m_20159_()) return false;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        // Throttle the search, unless a recent arming keeps it open.
        if (now < nextCheck && now >= link.armUntil) return false;
        nextCheck = now + CHECK;
        if (!SZConfig.NEST_ARM_RECRUITS.get() || !NestClock.night(NestClock.tod(level))) return false;
        Nest nest = NestManager.byId(level, link.nestId);
        NestLayout layout = nest == null ? null : NestManager.layoutIfReady(nest);
        if (layout == null || !Treasury.anyChestLoaded(level, nest, layout)) return false;

        for (Want w : wants(level, nest, mob, link)) {
            BlockPos found = Treasury.find(level, nest, layout, w.test());
            if (found == null) continue;
            // The first want with a match decides; if the lock is held by another mob, the search
            // stops here rather than trying other wants.
            if (!Treasury.lock(nest, mob.m_20148_(), now)) return false; // someone else holds the treasury
            want = w;
            chest = found;
            // Opens the next search window so a follow-up want can start without waiting out the
            // throttle.
            link.armUntil = now + CHECK;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        NestLink link = mind.home;
        if (want == null || chest == null || link == null) return false;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        Nest nest = NestManager.byId(level, link.nestId);
        long now = level.m_46467_();
        // With the lid open, finish regardless of targets; on the way, give
        // up on a target or after 200 ticks. Always needs the treasury lock.
        return nest != null && (lid >= 0 || mob.m_5448_() == null
                && now - startedAt < 200L)
                && Treasury.holds(nest, mob.m_20148_(), now);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        startedAt = mob.m_9236_().m_46467_();
        lid = -1;
        trek.reset();
        mind.task = ZombieMind.Activity.ARM;
    }

    @Override
    public void m_8041_() {
        NestLink link = mind.home;
        if (mob.m_9236_() instanceof ServerLevel level) {
            // Only closes a lid this goal opened, tracked by lid being non-negative.
            if (lid >= 0 && chest != null) Treasury.lid(level, chest, false, mob);
            Nest nest = link == null ? null : NestManager.byId(level, link.nestId);
            if (nest != null) Treasury.unlock(nest, mob.m_20148_());
        }
        // Clearing armUntil puts the next search back under the normal throttle.
        if (link != null) link.armUntil = 0L;
        lid = -1;
        want = null;
        chest = null;
        trek.reset();
        mob.m_21573_().m_26573_();
        if (mind.task == ZombieMind.Activity.ARM) mind.task = null;
    }

    @Override
    public void m_8037_() {
        NestLink link = mind.home;
        if (link == null || want == null || chest == null) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        Nest nest = NestManager.byId(level, link.nestId);
        if (nest == null) return;
        long now = level.m_46467_();
        link.armUntil = now + CHECK;

        if (lid >= 0) {
            mob.m_21563_().m_24946_(
                    chest.m_123341_() + .5, chest.m_123342_() + .5, chest.m_123343_() + .5);
            // With LID_TICKS at 10, the item moves on the tenth tick after the lid opens.
            if (++lid < LID_TICKS) return; // the lid takes a moment
            arm(level, nest, link, want, now);
            Treasury.lid(level, chest, false, mob);
            lid = -1;
            // Clearing want makes canContinueToUse fail, so stop() releases the lock and the next
            // want needs a new search.
            want = null; // the next want is picked by a fresh search
            return;
        }

        trek.to(Treasury.front(level, chest));
        trek.tick(1.0, 1.0);
        Vec3 c = Vec3.m_82512_(chest);
        double dx = mob.m_20185_() - c.f_82479_, dz = mob.m_20189_() - c.f_82481_;
        // Needs both the flat distance and the eye within 3 blocks (squared 9), so a mob on
        // another floor does not reach through.
        if (dx * dx + dz * dz <= REACH * REACH && mob.m_146892_().m_82557_(c) <= 9.0) {
            mob.m_21573_().m_26573_();
            Treasury.lid(level, chest, true, mob);
            lid = 0;
        } else if (trek.stuck()) {
            want = null; // do not grind against the wall; a new search picks a new want
        }
    }

    private void arm(ServerLevel level, Nest nest, NestLink link, Want w, long now) {
        // Trading for the main hand: the old item goes back in first.
        if (w.slot() == EquipmentSlot.MAINHAND && !mob.m_21205_().m_41619_()) {
            ItemStack old = mob.m_21205_().m_41777_();
            ItemStack left = Treasury.deposit(level, nest, old, now);
            mob.m_8061_(EquipmentSlot.MAINHAND, left);
            // Whatever the deposit could not place is put back in the hand; a non-empty remainder
            // means the trade is off.
            if (!left.m_41619_()) return; // no room – keep the old one
        }
        // Recheck: the slot may have filled since the search, and nothing is taken for an occupied
        // slot.
        if (!mob.m_6844_(w.slot()).m_41619_()) return;
        ItemStack got = Treasury.take(level, nest, w.test());
        if (got.m_41619_()) return;
        Scavenging.equip(mob, got, w.slot());
        Nest.LiveEntry entry = NestPopulation.liveEntry(nest, mob.m_20148_());
        if (entry != null) {
            // The resident kind follows the new gear, which can change how the roster counts this
            // mob.
            entry.kind = ResidentKind.of(mob, entry.job);
        }
        NestJobs.assign(level, nest); // the roster may have to move
    }

    /**
     * Whether the treasury holds something this goal would arm the mob with
     * right now, under the same conditions it starts with, and no one else
     * holds the treasury lock.
     */
    public static boolean worthArming(ServerLevel level, Nest nest, NestLayout layout, Mob mob,
            NestLink link, long now) {
        if (!link.admitted || !link.inside || mob.m_5448_() != null || mob.m_20159_()) return false;
        if (!SZConfig.NEST_ARM_RECRUITS.get() || !NestClock.night(NestClock.tod(level))) return false;
        // Only a lock held by another mob blocks; this mob's own lock still counts as free.
        if (Treasury.lockedByOther(nest, mob.m_20148_(), now)) return false;
        if (!Treasury.anyChestLoaded(level, nest, layout)) return false;
        for (Want w : wants(level, nest, mob, link)) {
            if (Treasury.find(level, nest, layout, w.test()) != null) return true;
        }
        return false;
    }

    /**
     * Everything worth reaching for, in the order it is tried.
     */
    private static List<Want> wants(ServerLevel level, Nest nest, Mob mob, NestLink link) {
        List<Want> wants = new ArrayList<>(6);

        // - Main hand - //
        ItemStack hand = mob.m_21205_();
        // A mob with a non-NORMAL role keeps its main-hand item unless the hand is empty.
        if (hand.m_41619_() || Role.of(mob) == Role.NORMAL) {
            int miners = 0;
            int diggers = 0;
            for (String kind : kinds(level, nest, mob)) {
                Role role = ResidentKind.parse(kind).roleOrNull();
                if (role == Role.MINER) {
                    miners++;
                } else if (role == Role.DIGGER) {
                    diggers++;
                }
            }
            // -1 lets any item pass the no-trade-down test when the hand is empty.
            int held = hand.m_41619_() ? -1 : Loot.value(hand);
            // Up to half the workers may be miners; never trade down.
            if (miners < (SZConfig.NEST_WORKERS.get() + 1) / 2) {
                wants.add(new Want(EquipmentSlot.MAINHAND,
                        s -> s.canPerformAction(ToolActions.PICKAXE_DIG) && Loot.value(s) >= held));
            }
            if (diggers == 0) {
                wants.add(new Want(EquipmentSlot.MAINHAND,
                        s -> s.canPerformAction(ToolActions.SHOVEL_DIG) && Loot.value(s) >= held));
            }
            if (link.job == Job.GUARD) {
                wants.add(new Want(EquipmentSlot.MAINHAND, s -> (s.m_41720_() instanceof SwordItem
                        || s.canPerformAction(ToolActions.SWORD_DIG)) && Loot.value(s) >= held));
            }
            // Without a weapon or tool, any one worth no less will do.
            if (!Scavenging.isWeaponOrTool(hand)) {
                wants.add(new Want(EquipmentSlot.MAINHAND, s -> Scavenging.isWeaponOrTool(s)
                        && Loot.value(s) >= held));
            }
        }

        // - Worn gear: only into genuinely empty slots, and only the right piece - //
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.HEAD}) {
            if (!mob.m_6844_(slot).m_41619_()) continue;
            // The armour must both claim this slot and be placed there by Scavenging, so no piece
            // ends up in the wrong slot.
            wants.add(new Want(slot, s -> s.m_41720_() instanceof ArmorItem armor
                    && armor.m_40402_() == slot && Scavenging.slotFor(mob, s) == slot));
        }

        if (mob.m_21206_().m_41619_()) {
            // Any stackable item qualifies for an empty off hand.
            wants.add(new Want(EquipmentSlot.OFFHAND, ItemStack::m_41614_));
        }
        return wants;
    }

    /** Every resident of the nest, the arming mob excluded. */
    private static List<String> kinds(ServerLevel level, Nest nest, Mob mob) {
        List<String> kinds = new ArrayList<>();
        for (Nest.LiveEntry entry : nest.live) {
            // The arming mob is left out so its own kind does not count against the miner and
            // digger limits.
            if (!entry.uuid.equals(mob.m_20148_())) kinds.add(entry.kind);
        }
        for (NestBank.Sleeper sleeper : NestManager.bank(level, nest).sleepers) {
            kinds.add(sleeper.kind);
        }
        for (var kind : nest.virtual.object2IntEntrySet()) {
            // Each virtual kind is added once per count, so it weighs like that many live
            // residents.
            for (int i = 0; i < kind.getIntValue(); i++) kinds.add(kind.getKey());
        }
        return kinds;
    }
}
