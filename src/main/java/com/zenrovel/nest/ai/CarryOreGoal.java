/*
 * Lets a nest worker collect mined ore in its offhand and later unload it at a drop spot. take()
 * fills the offhand up to CARRY_MAX and stamps the start time under ORE_KEY in the persistent
 * data, which carrying() and m_8036_ read. When the load is due, m_8036_ starts the goal, but if
 * there is no drop spot it unloads at once. The load is due when it is full, has been held long
 * enough, the nest is not HOT, the phase is not WORK, or no work is available. m_8037_ walks to
 * the ore store spot or the forge smith spot and stands STAND ticks facing the barrel or forge
 * cell 3. unload() then deposits into the ore store or the treasury, and done() clears the key and
 * restores the offhand drop chance.
 */
package com.zenrovel.nest.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestJobs;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.OreStore;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.NestFurniture;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A worker carries mined ore in its offhand and, once the load is full, has been
 * held too long, or work is over, walks it to the ore store barrel (or the forge)
 * and unloads it there. The carry start time lives in the mob's persistent data.
 */
public class CarryOreGoal extends Goal {

    /**
     * Holds the game time the current carry began. The key being present together with a non-empty
     * offhand is what carrying() tests.
     */
    public static final String ORE_KEY = "zenrovel_ore";
    /**
     * Due thresholds: 4 items, or 600 ticks since the carry started. CARRY_MAX caps the offhand
     * stack at 16.
     */
    public static final int CARRY_FULL = 4;
    public static final int CARRY_TICKS = 600; //30s
    public static final int CARRY_MAX = 16;

    private static final double AT_FORGE = 1.5;
    private static final int STAND = 12; //ticks at the spot before unloading
    private static final int GIVE_UP = 600; //ticks of walking before unloading where it stands
    private static final int CHECK = 20;
    /**
     * Offhand drop chance while carrying, and the value done() restores afterwards.
     */
    private static final float CARRY_DROP = 2.0f;
    private static final float DEFAULT_DROP = 0.085f;

    private final PathfinderMob mob;
    private final ZombieMind mind;
    private final Trek trek;

    /**
     * stood counts ticks at the drop spot, ticks counts ticks since start, and check is the
     * m_8036_ countdown.
     */
    private int stood;
    private int ticks;
    private int check;

    public CarryOreGoal(PathfinderMob mob, ZombieMind mind) {
        this.mob = mob;
        this.mind = mind;
        this.trek = new Trek(mob);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean carrying(Mob mob) {
        return mob.getPersistentData().m_128441_(ORE_KEY) && !mob.m_21206_().m_41619_();
    }

    /**
     * Moves mined ore into the offhand of a living worker of this nest while the
     * nest is HOT and has a drop spot. Returns whatever could not be taken.
     */
    public static ItemStack take(ServerLevel level, Nest nest, @Nullable Entity actor, ItemStack ore) {
        // Each rejection returns the ore unchanged, so the caller keeps the whole stack.
        if (!(actor instanceof Mob mob) || !mob.m_6084_()
                || nest.temp != NestTemp.HOT || !SZConfig.minesDigWhileWatched()
                || dropSpot(nest) == null) return ore;
        ZombieMind mind = ZombieMind.get(mob);
        NestLink home = mind != null ? mind.home : null;
        if (home == null || home.nestId != nest.id
                || home.job != Job.WORKER || home.raid != 0) return ore;
        ItemStack hand = mob.m_21206_();
        boolean held = mob.getPersistentData().m_128441_(ORE_KEY);
        // A non-empty offhand is only topped up if it is already a carry and m_150942_ matches it
        // with the ore.
        if (!hand.m_41619_() && (!held || !ItemStack.m_150942_(hand, ore))) return ore;

        // Worked example: an offhand of 10 and ore of 8 give room 6 and n 6. The offhand becomes
        // 16 and the returned rest holds 2.
        int room = CARRY_MAX - hand.m_41613_();
        int n = Math.min(room, ore.m_41613_());
        if (n <= 0) return ore;
        mob.m_8061_(EquipmentSlot.OFFHAND, hand.m_41619_() ? ore.m_255036_(n) : hand.m_255036_(hand.m_41613_() + n));
        mob.m_21409_(EquipmentSlot.OFFHAND, CARRY_DROP);
        // The start time is only stamped for a new carry, so topping up does not restart the
        // 600-tick timer.
        if (!held) mob.getPersistentData().m_128356_(ORE_KEY, level.m_46467_());
        ItemStack rest = ore.m_41777_();
        rest.m_41774_(n);
        return rest;
    }

    /** Deposits the carried ore into the ore store or the treasury and clears the carry. */
    public static void unload(ServerLevel level, Nest nest, Mob mob, long now) {
        // Without the key nothing is unloaded, even if the offhand holds items.
        if (!mob.getPersistentData().m_128441_(ORE_KEY)) return;
        ItemStack hand = mob.m_21206_();
        if (!hand.m_41619_()) {
            // OreStore.on() decides whether the ore goes to the ore store or the treasury.
            if (OreStore.on()) OreStore.put(level, nest, hand.m_41777_());
            else Treasury.deposit(level, nest, hand.m_41777_(), now);
        }
        // The offhand is emptied and the key cleared even when the offhand was already empty.
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        done(mob);
    }

    private static void done(Mob mob) {
        mob.getPersistentData().m_128473_(ORE_KEY);
        mob.m_21409_(EquipmentSlot.OFFHAND, DEFAULT_DROP);
    }

    //The ore store spot if there is one, else the forge's smith spot.
    static @Nullable BlockPos dropSpot(Nest nest) {
        BlockPos sort = OreStore.spot(nest);
        return sort != null ? sort : forgeSpot(nest);
    }

    @Nullable
    static BlockPos forgeSpot(Nest nest) {
        NestLayout layout = NestManager.layoutIfReady(nest);
        if (layout == null) return null;
        // The forge spot needs the bit masked by 8 set, NestForge.ready to pass, and the smith
        // spot to be built.
        if ((nest.forge.furniture & 8) == 0
                || !NestForge.ready(nest, layout)) return null;
        BlockPos spot = layout.anchors().smithSpot;
        return spot != null && NestPopulation.built(nest, layout.anchors(), spot) ? spot : null;
    }

    private @Nullable Nest nest() {
        NestLink h = mind.home;
        if (h == null || h.raid != 0 || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        return NestManager.byId(level, h.nestId);
    }

    @Override
    public boolean m_8036_() {
        // Once check reaches zero, the remaining tests run on every call until they pass, and only
        // then is check reset to CHECK.
        if (--check > 0 || !carrying(mob) || mob.m_5448_() != null || mob.m_20159_()
                || !(mob.m_9236_() instanceof ServerLevel level)) return false;
        check = CHECK;
        Nest nest = nest();
        if (nest == null) return false;
        CompoundTag tag = mob.getPersistentData();
        // mind.home is non-null here because nest() returned a nest. For example, 3 ore held for
        // 700 ticks during WORK in a HOT nest is due on time alone.
        boolean due = mob.m_21206_().m_41613_() >= CARRY_FULL
                || level.m_46467_() - tag.m_128454_(ORE_KEY) >= CARRY_TICKS
                || nest.temp != NestTemp.HOT
                || mind.home.phase != NestLink.Phase.WORK
                || !NestJobs.workAvailable(nest);
        if (!due) return false;
        //Nowhere to take it: deposit it right away.
        if (dropSpot(nest) == null) {
            // After unloading, carrying() is false, so there is nothing to walk and the goal does
            // not start.
            unload(level, nest, mob, level.m_46467_());
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        return carrying(mob) && mob.m_5448_() == null && !mob.m_20159_() && nest() != null;
    }

    @Override
    public void m_8056_() {
        stood = 0;
        ticks = 0;
        trek.reset();
    }

    @Override
    public void m_8041_() {
        trek.reset();
        mob.m_21573_().m_26573_();
        // Re-arms the countdown, so m_8036_ waits CHECK ticks after the goal stops.
        check = CHECK;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        Nest nest = nest();
        // The drop spot is resolved again on every tick, so it can change or disappear mid-walk.
        BlockPos pit = nest != null ? dropSpot(nest) : null;
        if (!(mob.m_9236_() instanceof ServerLevel level) || nest == null) return;
        // The ore is unloaded where the mob stands if the spot is gone, after 600 ticks in total,
        // or when trek reports stuck.
        if (pit == null || ++ticks > GIVE_UP || trek.stuck()) {
            unload(level, nest, mob, level.m_46467_());
            return;
        }

        trek.to(pit);
        // The mob keeps walking until trek.tick returns true with AT_FORGE as the tolerance.
        if (!trek.tick(1.0, AT_FORGE)) return;

        //Face the ore store barrel, or else forge cell 3.
        NestLayout layout = NestManager.layoutIfReady(nest);
        Anchors.Furniture sort = OreStore.first(nest);
        BlockPos tray = sort != null ? sort.pos()
                : layout != null ? NestFurniture.forgeCell(layout, 3) : null;
        if (tray != null) {
            Vec3 at = Vec3.m_82512_(tray);
            mob.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 30.0f, 30.0f);
        }

        // A first sound plays on the first tick at the spot, and it differs for the barrel and the
        // forge.
        if (stood++ == 0 && tray != null) {
            level.m_5594_(null, tray, sort != null ? SoundEvents.f_11749_
                    : SoundEvents.f_11725_,
                    SoundSource.BLOCKS, 0.6f, 0.9f);
        }
        // After STAND ticks the mob swings its offhand, unloads and plays a closing sound.
        // carrying() is then false, so m_8045_ ends the goal.
        if (stood >= STAND) {
            mob.m_6674_(InteractionHand.OFF_HAND);
            unload(level, nest, mob, level.m_46467_());
            if (tray != null) level.m_5594_(null, tray, sort != null
                    ? SoundEvents.f_11747_
                    : SoundEvents.f_11724_,
                    SoundSource.BLOCKS, 0.6f, 0.9f);
        }
    }
}
