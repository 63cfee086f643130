package com.zenrovel.nest.village;

import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Captive marks on live mobs and the tracking of prisoners roped to raid
 * riders.
 *
 * <p>A mark under {@code TAG} in the entity's persistent data names the nest,
 * the raid (0 once held by the nest), the home, the rider and the time taken.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Captives {

    public static final String TAG = "zenrovel_captive";

    /** How far a prisoner may be from its rider's horse to be tied back on;
     * farther and it is freed. */
    public static final double RETIE = 12.0;

    /** How long, in ticks, a roped prisoner may go without a reachable mount
     * before it is freed. */
    public static final long ORPHAN_GRACE = 100L;

    /** Ticks between sweeps of the roped prisoners. */
    public static final int CHECK_EVERY = 20;

    private Captives() {}

    /** The contents of one captive mark. */
    public record Mark(int nest, int raid, long home, @Nullable UUID rider, long at) {}

    /**
     * The prisoners on ropes right now, by uuid, with the time their mount was
     * last seen.
     *
     * <p>{@link #tick} drops uuids that no longer resolve to a living mob.
     */
    private static final Map<UUID, Long> LIVE = new LinkedHashMap<>();

    /** How many villagers one raid sends to the zoo; the rest go to the pen. */
    public static final int ZOO_FIRST = 2;

    public static boolean isCaptive(@Nullable Entity e) {
        // A captive is any entity carrying the TAG compound, whatever that compound holds.
        return e != null && e.getPersistentData().m_128441_(TAG);
    }

    /** The entity's mark, or null if it is not a captive. */
    @Nullable
    public static Mark mark(Entity e) {
        if (!isCaptive(e)) return null;
        CompoundTag t = e.getPersistentData().m_128469_(TAG);
        // Rider is optional: held marks never carry one, so it reads back as null.
        return new Mark(t.m_128451_("Nest"), t.m_128451_("Raid"), t.m_128454_("Home"),
            t.m_128403_("Rider") ? t.m_128342_("Rider") : null, t.m_128454_("At"));
    }

    /** Marks a prisoner roped to a rider. */
    static void mark(Entity e, int nest, int raid, long home, UUID rider, long at) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Nest", nest);
        t.m_128405_("Raid", raid);
        t.m_128356_("Home", home);
        t.m_128362_("Rider", rider);
        t.m_128356_("At", at);
        e.getPersistentData().m_128365_(TAG, t);
    }

    /** A mark for a prisoner held by a nest: raid 0, home 0, no rider. */
    static CompoundTag heldMark(int nest, long at) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Nest", nest);
        t.m_128405_("Raid", 0);
        t.m_128356_("Home", 0);
        t.m_128356_("At", at);
        return t;
    }

    static void markHeld(Entity e, int nest, long at) {
        e.getPersistentData().m_128365_(TAG, heldMark(nest, at));
    }

    /** Test-only live held mark. */
    public static void testHold(Entity e, int nest, long at) {
        markHeld(e, nest, at);
    }

    /** Test-only held mark carrying a home. */
    public static void testHold(Entity e, int nest, long at, long home) {
        CompoundTag t = heldMark(nest, at);
        t.m_128356_("Home", home);
        e.getPersistentData().m_128365_(TAG, t);
    }

    /** Writes a held mark into saved entity data's {@code ForgeData}. */
    static void markHeld(CompoundTag e, int nest, long at) {
        // ForgeData is read, changed and written back, so the mark lands there even if the saved
        // data had no ForgeData yet.
        CompoundTag fd = e.m_128469_("ForgeData");
        fd.m_128365_(TAG, heldMark(nest, at));
        e.m_128365_("ForgeData", fd);
    }

    /** Turns an existing mark in saved entity data into a held one: raid 0, rider cleared. */
    static void markHeld(CompoundTag e) {
        CompoundTag fd = e.m_128469_("ForgeData");
        // Only an existing mark is converted; saved data without one is left unmarked.
        if (fd.m_128441_(TAG)) {
            CompoundTag t = fd.m_128469_(TAG);
            t.m_128405_("Raid", 0);
            t.m_128473_("Rider");
        }
    }

    /** Remove only the prisoner mark from saved entity data's {@code ForgeData}. */
    static void unmark(CompoundTag e) {
        // Only TAG is removed, leaving the other ForgeData entries in place.
        if (e.m_128441_("ForgeData")) e.m_128469_("ForgeData").m_128473_(TAG);
    }

    /** Drop the prisoner mark and stop tracking it. */
    static void unmark(Entity e) {
        e.getPersistentData().m_128473_(TAG);
        // Removing the uuid here keeps the sweep from acting on an entity that is no longer a
        // prisoner.
        LIVE.remove(e.m_20148_());
    }

    /** Begin tracking this prisoner. {@link #tick} holds it to the rope from here on. */
    static void track(Entity e, long now) {
        // The value is the time the mount was last seen, which starts the orphan timer from now.
        LIVE.put(e.m_20148_(), now);
    }

    /** Stop tracking this prisoner. */
    static void untrack(UUID uuid) {
        LIVE.remove(uuid);
    }

    /** Every live prisoner on one rider's rope. */
    static List<Mob> of(ServerLevel level, UUID rider) {
        List<Mob> found = new ArrayList<>();
        for (UUID u : LIVE.keySet()) {
            if (!(level.m_8791_(u) instanceof Mob mob && mob.m_6084_())) continue;
            Mark m = mark(mob);
            if (m == null) continue;
            if (rider.equals(m.rider())) found.add(mob);
        }
        return found;
    }

    /** Live roped prisoners of one nest within range of a point. */
    static List<Mob> liveOnRopes(ServerLevel level, int nest, Vec3 near, double within) {
        List<Mob> found = new ArrayList<>();
        for (UUID u : LIVE.keySet()) {
            if (!(level.m_8791_(u) instanceof Mob mob && mob.m_6084_()
                && mob.m_20182_().m_82554_(near) <= within)) continue;
            Mark m = mark(mob);
            // Raid 0 means held by the nest, so only prisoners still on a raid rope count.
            if (m != null && m.nest() == nest && m.raid() != 0) found.add(mob);
        }
        return found;
    }

    static void hold(Entity e) {
        // Assumes the entity is already marked; an unmarked one would get a mark with only Raid
        // set.
        CompoundTag t = e.getPersistentData().m_128469_(TAG);
        t.m_128405_("Raid", 0);
        t.m_128473_("Rider");
        e.getPersistentData().m_128365_(TAG, t);
        // A held prisoner is off the rope, so the sweep no longer tracks it.
        LIVE.remove(e.m_20148_());
    }

    /**
     * Place a collected captive in the zoo if it is a villager, the raid has
     * sent fewer than {@link #ZOO_FIRST} there and a cell is free; otherwise in
     * the pen.
     */
    public static void place(Nest n, NestBank bank, Captive c, @Nullable VillageRaid r) {
        boolean villager = "minecraft:villager".equals(c.nbt.m_128461_("id"));
        // With no raid, every villager is sent to the zoo while cells are free; a raid caps this
        // at ZOO_FIRST.
        if (villager && (r == null || r.zooed < ZOO_FIRST)
            && Zoo.free(n, bank) > 0) {
            // The cell is left unassigned here; placing it in a cell happens elsewhere.
            c.where = Captive.Where.ZOO; c.cell = -1;
            if (r != null) r.zooed++;
        } else c.where = Captive.Where.PEN;
    }

    /** Live prisoners of one raid. */
    static List<Mob> ofRaid(ServerLevel level, int nest, int raid) {
        List<Mob> found = new ArrayList<>();
        for (UUID u : LIVE.keySet()) {
            if (!(level.m_8791_(u) instanceof Mob mob && mob.m_6084_())) continue;
            Mark m = mark(mob);
            if (m != null && m.nest() == nest && m.raid() == raid) found.add(mob);
        }
        return found;
    }

    static int count(ServerLevel level, int nest, int raid) {
        int n = 0;
        for (UUID u : LIVE.keySet()) {
            if (!(level.m_8791_(u) instanceof Mob mob && mob.m_6084_())) continue;
            Mark m = mark(mob);
            if (m != null && m.nest() == nest && m.raid() == raid) n++;
        }
        return n;
    }

    /**
     * Every {@link #CHECK_EVERY} ticks: forgets prisoners that are gone, frees
     * those whose raid is gone or whose rider's mount has been missing for
     * {@link #ORPHAN_GRACE}, and ties the rest back to the mount.
     */
    public static void tick(ServerLevel level, long t) {
        // Running on remainder 7 spreads the sweep off tick multiples of CHECK_EVERY, for example
        // ticks 7, 27, 47.
        if (t % CHECK_EVERY != 7 || LIVE.isEmpty()) return;
        // A copy of the keys is iterated because entries are removed and updated during the loop.
        for (UUID u : new ArrayList<>(LIVE.keySet())) {
            if (!(level.m_8791_(u) instanceof Mob mob && mob.m_6084_())) { LIVE.remove(u); continue; }
            Mark m = mark(mob);
            if (m == null) { LIVE.remove(u); continue; }
            // Held prisoners stay in LIVE until hold or unmark removes them, but the rope rules do
            // not apply to them.
            if (m.raid() == 0) continue;
            // A mark naming a raid that is no longer the nest's current one frees the prisoner.
            Nest n = NestManager.byId(level, m.nest());
            VillageRaid r = n != null ? NestManager.bank(level, n).village : null;
            if (r == null || r.id != m.raid()) {
                Column.free(level, null, mob);
                continue;
            }
            // The rope ends at the mount of a living cowboy that still has a role in the raid.
            AbstractHorse horse = m.rider() != null && r.roleOf(m.rider()) != null
                && level.m_8791_(m.rider()) instanceof CowboyZombie c && c.m_6084_()
                ? Cowboys.mountOf(c) : null;
            if (horse == null) {
                // Measured from the last time the mount was seen.
                if (t - LIVE.getOrDefault(u, t) >= ORPHAN_GRACE)
                    Column.free(level, r, mob);
                continue;
            }
            // Seeing the mount resets the orphan timer.
            LIVE.put(u, t);
            if (mob.m_21524_() != horse) {
                // Within RETIE blocks a loose prisoner is forced back onto the horse's lead;
                // farther away it is freed.
                if (mob.m_20270_(horse) <= RETIE) mob.m_21463_(horse, true);
                else Column.free(level, r, mob);
            }
        }
    }

    /**
     * Cancels certain item drops at a captive's position; resumes tracking
     * roped captives and settles held ones.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        Entity entity = e.getEntity();
        // This item appearing right at a captive's position is not spawned.
        if (entity instanceof ItemEntity ie) {
            // Only an exact position match, squared distance below 1.0E-4, ties the item to a
            // captive; the 0.5 box only limits the search.
            if (ie.m_32055_().m_150930_(Items.f_42655_)
                && !level.m_6443_(Mob.class, ie.m_20191_().m_82400_(0.5),
                    x -> isCaptive(x) && x.m_20182_().m_82557_(ie.m_20182_()) < 1.0E-4)
                    .isEmpty())
                e.setCanceled(true);
            return;
        }
        if (!(entity instanceof Mob mob) || !isCaptive(mob)) return;
        Mark m = mark(mob);
        // Raid not 0 means the prisoner is still roped and its sweep tracking resumes; raid 0
        // means it is held by a nest.
        if (m != null && m.raid() != 0) {
            // putIfAbsent keeps an existing timer for this uuid.
            Column.joined(level, mob, m);
            // putIfAbsent keeps the existing timer, so a reload does not restart an orphan's grace
            // period.
            LIVE.putIfAbsent(mob.m_20148_(), level.m_46467_());
        } else if (m != null) {
            held(level, mob, m);
        }
    }

    /**
     * A held captive joining the world: its record is marked out, or it is
     * freed if its nest or record is gone.
     */
    private static void held(ServerLevel level, Mob mob, Mark m) {
        Nest n = NestManager.byId(level, m.nest());
        // A dead or dissolved nest counts the same as a missing one, so the captive is freed.
        NestBank bank = n == null || !n.isAlive() || n.dissolved ? null : NestManager.bank(level, n);
        Captive c = null;
        if (bank != null)
            for (Captive x : bank.captives)
                if (x.uuid.equals(mob.m_20148_())) { c = x; break; }
        if (c == null) {
            Freed.free(mob);
            ZenroVel.LOGGER.info("A captive of nest {} joined the world with its nest or record gone: it is free", m.nest());
        } else if (!c.out) {
            c.out = true;
            bank.m_77762_();
        }
    }

    // A dead captive leaves its nest's record, or lowers its raid's taken count.
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof Mob mob) || !(mob.m_9236_() instanceof ServerLevel level) || !isCaptive(mob)) return;
        // Leaves tracking first so the sweep never handles a dead uuid.
        LIVE.remove(mob.m_20148_());
        Mark m = mark(mob);
        // Held captives, raid 0, are removed from their nest's captive list; the bank is saved
        // only if a record was removed.
        Nest home = m != null && m.raid() == 0 ? NestManager.byId(level, m.nest()) : null;
        if (home != null && NestManager.bank(level, home).captives.removeIf(c -> c.uuid.equals(mob.m_20148_())))
            NestManager.bank(level, home).m_77762_();
        Nest n = m != null && m.raid() != 0 ? NestManager.byId(level, m.nest()) : null;
        VillageRaid r = n != null ? NestManager.bank(level, n).village : null;
        // Only the nest's current raid is counted down, and the taken count never goes below zero.
        if (r != null && r.id == m.raid()) { r.taken = Math.max(0, r.taken - 1); NestManager.bank(level, n).m_77762_(); }
    }

    /** Players cannot interact with a captive. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract e) {
        // Cancelling with FAIL stops the interaction from reaching the mob at all.
        if (isCaptive(e.getTarget())) { e.setCanceled(true); e.setCancellationResult(InteractionResult.FAIL); }
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific e) {
        // The position-specific interact event is blocked as well, so no route to interact with a
        // captive is left open.
        if (isCaptive(e.getTarget())) { e.setCanceled(true); e.setCancellationResult(InteractionResult.FAIL); }
    }

    /** Drops live tracking only; marks stay on the entities. */
    public static void clear() { LIVE.clear(); }
}
