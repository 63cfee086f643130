package com.zenrovel.defence.dog;

import com.zenrovel.defence.ShepherdDog;
import com.zenrovel.defence.Shepherds;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * After a fight the shepherd's dog collects the arrows lying around its base
 * and carries them to the crossbow chest.
 * <p>
 * The dog carries one stack in its main hand; stacks merge in the mouth, and each
 * trip is pushed into the chest through the hopper API. What does not fit is
 * dropped and marked {@link #DROPPED}, so the dog never fetches it again.
 */
public class DogFetchGoal extends Goal {

    /** Game ticks after the last fight before the dog may go fetching. */
    public static final long AFTER_MIN = 600;
    /** …and after which it no longer starts. */
    public static final long AFTER_MAX = 6000;
    /** No fetching with a foe within this many blocks of the base. */
    public static final double CLEAR = 24.0;
    /** Search radius around the base. */
    public static final double ARROWS_NEAR = 32.0;
    /** Horizontal distance at which the mouth closes on an arrow. */
    public static final double TAKE = 1.6;
    /** Horizontal distance to the chest before the mouth is emptied. */
    public static final double AT_CHEST = 2.2;
    /**
     * Speed modifier passed to every path the dog takes.
     */
    public static final double SPEED = 1.1;
    /** Trips to the chest per fight. */
    public static final int TRIPS = 3;
    /** Ticks between start checks. */
    public static final int EVERY = 40;
    /** Candidates looked at per search. */
    public static final int LOOK_AT = 32;
    /** Ticks spent going after one arrow before skipping it. */
    public static final int REACH_TICKS = 120;
    /** Ticks after which the goal stops. */
    public static final int GIVE_UP = 1200;
    /** Persistent-data flag on a stack the dog dropped because the chest was full. */
    public static final String DROPPED = "SzDogDropped";

    /** Trips finished, all levels. */
    public static int trips;
    /** Items that went into a chest, all levels. */
    public static int arrows;

    /** {@link AbstractArrow}'s in-ground field, looked up by its SRG name. */
    @Nullable private static java.lang.reflect.Field inGround;
    /** {@code AbstractArrow#getPickupItem()}, looked up by its SRG name. */
    @Nullable private static java.lang.reflect.Method pickupItem;
    /** Set once the lookup has run; a failed lookup logs a warning and the
        ground-arrow path does nothing. */
    private static boolean looked;

    private final ShepherdDog dog;
    /** Next start check, game time. */
    private long next;
    /** Game time of the fight being worked, or {@code Long.MIN_VALUE}. */
    private long fight = Long.MIN_VALUE;
    private int tripsThisFight;
    private int ticks;
    /** Consecutive ticks on the current arrow. */
    private int onThis;
    private boolean carrying;
    @Nullable private Entity arrow;
    @Nullable private BlockPos chest;
    /** Arrows given up on in this fight. */
    private final java.util.Set<java.util.UUID> skipped = new java.util.HashSet<>();

    public DogFetchGoal(ShepherdDog dog) {
        this.dog = dog;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /** Resolve {@link #inGround} and {@link #pickupItem} once; quiet degrade. */
    private static void lookUp() {
        if (looked) return;
        // Set before the lookup, so a failed lookup is not retried and its warning is logged once.
        looked = true;
        try {
            inGround = ObfuscationReflectionHelper.findField(
                    net.minecraft.world.entity.projectile.AbstractArrow.class, "f_36703_");
            pickupItem = ObfuscationReflectionHelper.findMethod(
                    net.minecraft.world.entity.projectile.AbstractArrow.class, "m_7941_");
        } catch (RuntimeException ex) {
            inGround = null;
            pickupItem = null;
            com.zenrovel.ZenroVel.LOGGER.warn(
                    "The shepherd's dog fetches no arrow stuck in the ground: {}", ex.toString());
        }
    }

    /** Whether the arrow is stuck in the ground. False when the lookup failed. */
    public static boolean inGround(AbstractArrow arrow) {
        lookUp();
        if (inGround == null) return false;
        try {
            return inGround.getBoolean(arrow);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    /** The item this arrow gives on pickup. Empty when the lookup or the call
        fails. */
    public static net.minecraft.world.item.ItemStack pickupItem(AbstractArrow arrow) {
        lookUp();
        if (pickupItem == null) return net.minecraft.world.item.ItemStack.f_41583_;
        try {
            return pickupItem.invoke(arrow) instanceof net.minecraft.world.item.ItemStack stack
                    ? stack : net.minecraft.world.item.ItemStack.f_41583_;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return net.minecraft.world.item.ItemStack.f_41583_;
        }
    }

    @Override
    public boolean m_8036_() {
        var base = dog.base();
        if (base == null || dog.m_21827_() || dog.m_5448_() != null
                || !Shepherds.on() || !(dog.m_9236_() instanceof ServerLevel level)) return false;
        long now = level.m_46467_();
        if (now < next) return false;
        // Moved forward before the other checks, so start checks run at most every EVERY ticks
        // even when they fail.
        next = now + EVERY;
        // not while a foe is near the base
        if (Shepherds.foeNear(level, base, CLEAR)) return false;
        // a chest to carry to comes first
        chest = Shepherds.crossbowChest(level, dog);
        if (chest == null) return false;
        // Anything already in the mouth goes to the chest first, whatever the fight timing.
        if (!mouth().m_41619_()) {
            carrying = true;
            return true;
        }
        var last = Shepherds.lastFight(level, dog);
        // The dog only starts between AFTER_MIN and AFTER_MAX ticks after the last fight, 600 to
        // 6000, which is 30 s to 5 min at 20 ticks a second.
        if (last == null || now - last < AFTER_MIN || now - last > AFTER_MAX) return false;
        if (last != fight) {
            // a new fight: fresh trip count and skip list
            fight = last;
            tripsThisFight = 0;
            skipped.clear();
        }
        // After TRIPS finished trips nothing more starts until the next fight.
        if (tripsThisFight >= TRIPS) return false;
        // An empty mouth accepts any arrow stack.
        arrow = nearest(level, base, net.minecraft.world.item.ItemStack.f_41583_);
        carrying = false;
        return arrow != null;
    }

    @Override
    public void m_8056_() { ticks = 0; onThis = 0; }

    @Override
    public boolean m_8045_() {
        return chest != null && ticks < GIVE_UP && dog.m_5448_() == null && !dog.m_21827_()
                && (carrying || arrow != null);
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        if (!(dog.m_9236_() instanceof ServerLevel level) || chest == null || dog.base() == null) return;
        ticks++;
        if (carrying) {
            carry(level);
            return;
        }
        Entity target = arrow;
        // A target that is gone, or that no longer offers arrows, is replaced by the next
        // candidate.
        if (target == null || !target.m_6084_() || itemOf(target).m_41619_()) {
            nextArrow(level);
            return;
        }
        dog.m_21563_().m_24960_(target, 30.0F, 30.0F);
        if (reached(target)) {
            take(level, target);
            nextArrow(level);
            return;
        }
        // onThis resets on each new target, so each arrow gets its own REACH_TICKS.
        if (++onThis > REACH_TICKS) {
            // taking too long to reach it: skip it for this fight
            skipped.add(target.m_20148_());
            nextArrow(level);
            return;
        }
        // Repaths on ticks 1, 11, 21 and so on of the chase, or sooner when the path is done.
        if (onThis % 10 == 1 || dog.m_21573_().m_26571_()) {
            dog.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), SPEED);
        }
    }

    @Override
    public void m_8041_() {
        dog.m_21573_().m_26573_();
        arrow = null;
        carrying = false;
    }

    private net.minecraft.world.item.ItemStack mouth() {
        return dog.m_21205_();
    }

    private boolean reached(Entity target) {
        double dx = target.m_20185_() - dog.m_20185_();
        double dz = target.m_20189_() - dog.m_20189_();
        double dy = target.m_20186_() - dog.m_20186_();
        // Takes the arrow only within TAKE horizontally and within 1.5 blocks up or down.
        return dx * dx + dz * dz <= TAKE * TAKE && dy >= -1.5 && dy <= 1.5;
    }

    /** Next arrow for the mouth as it stands, or off to the chest. */
    private void nextArrow(ServerLevel level) {
        onThis = 0;
        var held = mouth();
        // a full mouth ends the search whatever is lying around
        arrow = held.m_41613_() < held.m_41741_() && dog.base() != null
                ? nearest(level, dog.base(), held) : null;
        // With no next arrow, the dog carries only if it holds something; otherwise the continue
        // check ends the goal.
        if (arrow == null) carrying = !held.m_41619_();
    }

    /** Close the mouth on the item, as much as fits. */
    private void take(ServerLevel level, Entity target) {
        var held = mouth();
        var got = itemOf(target);
        // Only a stack that merges with the held one can be taken.
        if (got.m_41619_() || (!held.m_41619_() && !ItemStack.m_150942_(held, got))) return;
        // For example, with 40 of a 64 stack held and 30 lying, room is 24 and n is 24, leaving 6
        // on the ground.
        int room = held.m_41619_() ? got.m_41741_() : held.m_41741_() - held.m_41613_();
        int n = Math.min(room, got.m_41613_());
        if (n <= 0) return;
        if (held.m_41619_()) {
            var put = got.m_41777_();
            put.m_41764_(n);
            dog.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, put);
        } else {
            held.m_41769_(n);
        }
        if (target instanceof ItemEntity item) {
            // Shrinks a copy and sets it back, so a partly taken item stays on the ground with the
            // remainder.
            var left = item.m_32055_().m_41777_();
            left.m_41774_(n);
            if (left.m_41619_()) item.m_146870_();
            else item.m_32045_(left);
        } else {
            // an arrow entity is removed whole
            target.m_146870_();
        }
        dog.m_5496_(SoundEvents.f_12019_, 0.3F, 1.4F);
    }

    /** Haul the mouth to the chest and push its contents in through the hopper API. */
    private void carry(ServerLevel level) {
        var at = chest;
        if (at == null) return;
        double dx = at.m_123341_() + 0.5 - dog.m_20185_();
        double dz = at.m_123343_() + 0.5 - dog.m_20189_();
        // Not yet within AT_CHEST horizontally and 2 blocks vertically: keep walking.
        if (dx * dx + dz * dz > AT_CHEST * AT_CHEST || Math.abs(at.m_123342_() - dog.m_20186_()) > 2) {
            dog.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
            if (ticks % 10 == 1 || dog.m_21573_().m_26571_()) {
                dog.m_21573_().m_26519_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, SPEED);
            }
            return;
        }
        dog.m_21573_().m_26573_();
        var held = mouth();
        // Copied before the hand is emptied, so the hand's new empty stack cannot touch what is
        // inserted.
        var mine = held.m_41777_();
        dog.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                net.minecraft.world.item.ItemStack.f_41583_);
        // insert the way a hopper does; what does not fit comes back and is dropped
        var box = Shepherds.container(level, at);
        // With no container, the whole stack is dropped.
        var left = box == null ? mine : HopperBlockEntity.m_59326_(null, box, mine, null);
        // Counts only what the chest actually took.
        arrows += mine.m_41613_() - left.m_41613_();
        if (!left.m_41619_()) {
            var drop = dog.m_5552_(left, 0.3F);
            // marked so the dog does not fetch it again
            if (drop != null) drop.getPersistentData().m_128379_(DROPPED, true);
        }
        if (box != null) box.m_6596_();
        // A trip counts even when nothing fitted, so a full chest still uses up TRIPS.
        tripsThisFight++;
        trips++;
        carrying = false;
        arrow = null;
    }

    /** The closest item around the base that fits the mouth, or null. */
    @Nullable
    private Entity nearest(ServerLevel level, BlockPos base, net.minecraft.world.item.ItemStack held) {
        // Searches 32 blocks around the base horizontally and 8 vertically.
        AABB box = new AABB(base).m_82377_(ARROWS_NEAR, 8.0, ARROWS_NEAR);
        // An array, because the filter lambda cannot change a local. It stops the filter accepting
        // more than 64 items or arrows.
        int[] seen = {0};
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        // Counts entities that pass the base and ground tests, whether or not their stack fits.
        int checked = 0;
        for (Entity e : level.m_6249_((Entity) null, box,
                candidate -> (candidate instanceof ItemEntity || candidate instanceof AbstractArrow)
                        && seen[0]++ < 64)) {
            // bounded work per search
            if (checked >= LOOK_AT) break;
            if (!e.m_6084_() || skipped.contains(e.m_20148_())) continue;
            // only within the base's reach and on the dog's own ground
            if (!dog.nearBase(e.m_20185_(), e.m_20189_(), ARROWS_NEAR) || !dog.ours(e.m_20183_())) continue;
            var stack = itemOf(e);
            checked++;
            if (stack.m_41619_() || (!held.m_41619_() && !ItemStack.m_150942_(held, stack))) continue;
            // Squared distance is enough for picking the closest.
            var d = e.m_20280_(dog);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * The arrows this entity offers, or EMPTY. The stack must be in
     * {@code #minecraft:arrows}, which keeps every other item lying where it fell.
     */
    static net.minecraft.world.item.ItemStack itemOf(Entity e) {
        if (e instanceof ItemEntity item) {
            var stack = item.m_32055_();
            // Only arrow-tag stacks count, and never one the dog itself dropped as DROPPED.
            return stack.m_204117_(net.minecraft.tags.ItemTags.f_13161_)
                    && !item.m_32063_() && !item.getPersistentData().m_128471_(DROPPED)
                    ? stack : net.minecraft.world.item.ItemStack.f_41583_;
        }
        // Only a pickup-allowed arrow stuck in the ground offers its item.
        if (e instanceof AbstractArrow a
                && a.f_36705_ == AbstractArrow.Pickup.ALLOWED && inGround(a)) {
            // the arrow's own pickup item
            var stack = pickupItem(a);
            return stack.m_204117_(net.minecraft.tags.ItemTags.f_13161_)
                    ? stack : net.minecraft.world.item.ItemStack.f_41583_;
        }
        return net.minecraft.world.item.ItemStack.f_41583_;
    }
}
