package com.zenrovel.warrior;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.RaidCart;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.ResidentKind;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.Stamps;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.forge.ForgePlanner;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.plan.RoomType;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.secret.Chronicle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The nest's warband: its banner design, the single captain, veteran counts and the banners hung on the gate.
 */
public final class Warband {
    /** Drop chance given to the captain's banner when it is put in the chest slot. */
    public static final float BANNER_DROP = 2.0F;
    /** Persistent-data key marking a banner hung on the gate. */
    public static final String GATE_MARK = "zenrovel_gate_banner";
    /** Days to wait before hanging the gate banners again after one was taken. */
    public static final int GATE_REHANG_DAYS = 3;

    private Warband() {}

    /** The warband data saved with the nest. */
    public static final class State {
        private static final java.util.Set<String> KEYS = java.util.Set.of
                ("Banner", "Named", "Died", "GateTaken");
        /** The nest's banner design; empty until first made. */
        CompoundTag banner = new CompoundTag();
        /** Day the captain was named. -1: never. */
        public long named = -1;
        /** Day the last captain fell; starts the naming cooldown. -1: never. */
        public long died = -1;
        /** Day a gate banner was last taken. -1: never. */
        public long gateTaken = -1;

        /** Tags not known here, kept as they were on save. */
        private CompoundTag unknown = new CompoundTag();

        public void load(CompoundTag tag) {
            // Only a compound tag counts as a banner design; it is copied, so later edits to the
            // loaded tag don't reach the nest.
            this.banner = tag.m_128425_("Banner", 10)
                    ? tag.m_128469_("Banner").m_6426_() : new CompoundTag();
            this.named = tag.m_128441_("Named") ? tag.m_128454_("Named") : -1;
            this.died = tag.m_128441_("Died") ? tag.m_128454_("Died") : -1;
            this.gateTaken = tag.m_128441_("GateTaken") ? tag.m_128454_("GateTaken") : -1;
            // Keeps every tag not listed in KEYS so that save() can write it back unchanged.
            this.unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            CompoundTag tag = NestNbt.withUnknown(unknown);
            // An empty design is left out, and load() turns a missing one back into an empty tag.
            if (!this.banner.m_128456_()) tag.m_128365_("Banner", this.banner.m_6426_());
            tag.m_128356_("Named", this.named);
            tag.m_128356_("Died", this.died);
            tag.m_128356_("GateTaken", this.gateTaken);
            return tag;
        }

        /** Whether there is anything beyond the day stamps worth saving. */
        public boolean saved() {
            // The day stamps alone never make the state worth saving, even when set.
            return (!this.banner.m_128456_()) || !this.unknown.m_128456_();
        }

        /** Moves the stored days back by the given amount, leaving unset ones alone. */
        public void shift(int days) {
            // -1 means "never" and is left as it is, so an unset day can't turn into a real one
            // after the shift.
            if (this.named != -1) this.named -= (long) days;
            if (this.died != -1) this.died -= (long) days;
            if (this.gateTaken != -1) this.gateTaken -= (long) days;
        }
    }

    /** The nest's banner design, made on first use; returns a copy. */
    public static CompoundTag design(Nest n) {
        // The design is built from the nest id and plan seed, so one nest always gets the same
        // banner.
        if (n.warband.banner.m_128456_()) n.warband.banner = NestBanner.forNest(n.id, n.plan.seed());
        return n.warband.banner.m_6426_();
    }

    /** Whether a design exists, without making one. */
    public static boolean hasDesign(Nest n) {
        return !n.warband.banner.m_128456_();
    }

    /** The command's "warband" line: swordsmen, shieldbearers and whether there is a captain. */
    public static Component infoLine(Nest n, NestBank bank) {
        ForgePlanner.Census c = NestForge.census(n, bank);
        Component captain = Component.m_237115_(captains(n, bank) > 0
                ? "zenrovel.command.nest.captain.yes" : "zenrovel.command.nest.captain.none");
        return Component.m_237110_("zenrovel.command.nest.warband",
                Math.max(0, c.swords() - c.shieldbearers() - c.captains()), c.shieldbearers(), captain);
    }

    /**
     * Once a day: makes sure the banner exists and names a captain when there is none, the nest is at
     * least stage 2, the cooldown since the last one fell is over and there are enough warriors.
     */
    public static void daily(Nest n, NestBank bank, long d) {
        if (!SZConfig.warriors() || n.state != NestState.ACTIVE || n.dissolved) return;
        design(n);
        // onlyOne runs before the stage check, so extra captains are trimmed even when no new one
        // may be named.
        if (!SZConfig.warriorCaptain() || onlyOne(n, bank) > 0 || n.stage < 2) return;
        // Cooldown: with Died at 10 and a 5-day wait, no captain is named before day 15.
        if (n.warband.died != -1 && d < n.warband.died + SZConfig.warriorCaptainDays()) return;
        if (warriors(n, bank) >= SZConfig.warriorCaptainMin()) name(n, bank, d);
    }

    /** Names a captain right away if the nest has none; the new kind key, or null when nobody was named. */
    @Nullable
    public static String nameNow(Nest n, NestBank bank, long d) {
        if (!SZConfig.warriorCaptain() || n.dissolved || onlyOne(n, bank) > 0) return null;
        design(n);
        return name(n, bank, d);
    }

    /**
     * Promotes one ordinary sleeping warrior at home to captain by giving him the nest's banner; if none
     * fits, a virtual warrior is turned into a captain instead. Returns the captain's kind key, or null.
     */
    @Nullable
    static String name(Nest n, NestBank bank, long d) {
        List<NestBank.Sleeper> candidates = new ArrayList<>();
        for (NestBank.Sleeper s : bank.sleepers) {
            WarriorKind kind = ResidentKind.parse(s.kind).warriorKind();
            // Sleepers out on a raid, non-warriors, captains and anyone not ordinary for their job
            // are never promoted.
            if (s.raid == 0 && kind != null && kind != WarriorKind.CAPTAIN && ForgePlanner.ordinary(s.kind, s.job)) candidates.add(s);
        }
        // Most veteran first, then best gear, then by UUID for a stable order.
        candidates.sort(java.util.Comparator.<NestBank.Sleeper>comparingInt(s -> -veteran(s.nbt))
                .thenComparingInt(s -> -gearRank(s.nbt))
                .thenComparing(s -> s.uuid.toString()));
        String named = null;
        for (NestBank.Sleeper s : candidates) {
            ItemStack chest = SleeperGear.get(s.nbt, EquipmentSlot.CHEST);
            if (!chest.m_41619_()) {
                // Only a chest piece of this nest's forge or a tunic may be put aside, and only into a rack with room.
                if (Forged.nestOf(chest) != n.id && !Warriors.isTunic(chest)) continue;
                // The rack holds at most 27 pieces; when it is full, sleepers with a chest piece
                // are skipped.
                if (bank.forge.rack.size() >= 27) continue;
                bank.forge.rack.add(chest);
            }
            SleeperGear.set(s.nbt, EquipmentSlot.CHEST, NestBanner.banner(design(n), n.id), BANNER_DROP);
            s.nbt.m_128379_("CanPickUpLoot", false);
            SleeperGear.setHealth(s.nbt, SleeperGear.maxHealth(s.nbt));
            // The kind key is read again from the changed gear, so it now ends in the captain
            // suffix.
            s.kind = ResidentKind.ofSaved(s.nbt, s.job);
            named = s.kind;
            break;
        }
        // With no sleeper fit to promote, one virtual non-captain warrior is moved to the captain
        // key instead.
        if (named == null) {
            String key = null;
            for (var e : n.virtual.object2IntEntrySet()) {
                WarriorKind kind = ResidentKind.parse(e.getKey()).warriorKind();
                if (e.getIntValue() > 0 && kind != null && kind != WarriorKind.CAPTAIN) {
                    key = e.getKey();
                    break;
                }
            }
            if (key == null) return null;
            take(n, key);
            named = ResidentKind.withWarrior(key, WarriorKind.CAPTAIN);
            n.virtual.addTo(named, 1);
        }
        n.warband.named = d;
        n.jobsDirty = true;
        bank.m_77762_();
        Chronicle.note(n, d, "captain_named", 0, 0, "");
        return named;
    }

    /**
     * Keeps at most one captain: captains out in the world or on a raid count first, extra ones at home are
     * demoted and extra virtual ones become swordsmen. Returns the number of captains kept.
     */
    static int onlyOne(Nest n, NestBank bank) {
        int kept = 0;
        // Captains away from home (live, out on a raid, or reserved for one) count first and are
        // never demoted here.
        for (Nest.LiveEntry e : n.live) kept += captain(e.kind) ? 1 : 0;
        for (NestBank.Sleeper s : bank.sleepers) kept += s.raid != 0 && captain(s.kind) ? 1 : 0;
        if (bank.raid != null) for (Raid.Reserved r : bank.raid.reserve) kept += captain(r.kind()) ? 1 : 0;
        for (NestBank.Sleeper s : bank.sleepers) {
            if (s.raid != 0 || !captain(s.kind)) continue;
            // With none counted outside, the first captain at home is kept and the rest are
            // demoted.
            if (kept == 0) {
                kept = 1;
                continue;
            }
            // Clearing the chest slot takes the banner away, so the sleeper is no longer a
            // captain.
            SleeperGear.set(s.nbt, EquipmentSlot.CHEST, ItemStack.f_41583_, 0.085f);
            s.nbt.m_128473_("CanPickUpLoot");
            s.kind = ResidentKind.ofSaved(s.nbt, s.job);
            bank.m_77762_();
        }
        // The keys are copied because take and addTo change the map while it is walked.
        for (String key : new ArrayList<>(n.virtual.keySet())) {
            int count = n.virtual.getInt(key);
            if (count > 0 && captain(key)) {
                // If a captain is already kept, every virtual captain is turned back; otherwise
                // one stays.
                int extra = kept == 0 ? count - 1 : count;
                kept = Math.max(kept, 1);
                for (int i = 0; i < extra; i++) {
                    take(n, key);
                    n.virtual.addTo(ResidentKind.withWarrior(key, WarriorKind.SWORDSMAN), 1);
                }
            }
        }
        return kept;
    }

    /** Warriors of the nest: live, sleeping, virtual and reserved for a raid. */
    public static int warriors(Nest n, NestBank bank) {
        int count = 0;
        for (Nest.LiveEntry e : n.live) count += warrior(e.kind) ? 1 : 0;
        for (NestBank.Sleeper s : bank.sleepers) count += warrior(s.kind) ? 1 : 0;
        for (var e : n.virtual.object2IntEntrySet()) count += warrior(e.getKey()) ? Math.max(0, e.getIntValue()) : 0;
        if (bank.raid != null) for (Raid.Reserved r : bank.raid.reserve) count += warrior(r.kind()) ? 1 : 0;
        return count;
    }

    /** Captains of the nest, counted the same way. */
    public static int captains(Nest n, NestBank bank) {
        int count = 0;
        for (Nest.LiveEntry e : n.live) count += captain(e.kind) ? 1 : 0;
        for (NestBank.Sleeper s : bank.sleepers) count += captain(s.kind) ? 1 : 0;
        for (var e : n.virtual.object2IntEntrySet()) count += captain(e.getKey()) ? Math.max(0, e.getIntValue()) : 0;
        if (bank.raid != null) for (Raid.Reserved r : bank.raid.reserve) count += captain(r.kind()) ? 1 : 0;
        return count;
    }

    private static boolean warrior(String kindKey) {
        return ResidentKind.parse(kindKey).warriorKind() != null;
    }

    private static boolean captain(String kindKey) {
        return ResidentKind.parse(kindKey).warriorKind() == WarriorKind.CAPTAIN;
    }

    private static void take(Nest n, String key) {
        int left = n.virtual.getInt(key) - 1;
        // The entry is removed at 0 or below, so no key is left with a count of zero.
        if (left > 0) n.virtual.put(key, left);
        else n.virtual.removeInt(key);
    }

    /** Forge-data key counting how often a warrior came home. */
    public static final String VETERAN = "zenrovel_veteran";

    /** Sum of the forge ranks of a saved body's gear, banners not counted. */
    private static int gearRank(CompoundTag entityNbt) {
        int sum = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack piece = SleeperGear.get(entityNbt, slot);
            if (!piece.m_41619_() && !WarriorKind.isBanner(piece)) sum += ForgePlanner.rank(piece);
        }
        return sum;
    }

    /** How often a saved body came home. */
    public static int veteran(CompoundTag entityNbt) {
        // 0 when there is no ForgeData or no count yet.
        return entityNbt.m_128469_("ForgeData").m_128451_(VETERAN);
    }

    /** A live warrior came home: one more return on his count. */
    public static void cameHome(Mob mob) {
        if (WarriorKind.of(mob) == null) return;
        CompoundTag data = mob.getPersistentData();
        data.m_128405_(VETERAN, data.m_128451_(VETERAN) + 1);
    }

    /** The same for a saved body and its kind key. */
    public static void cameHome(CompoundTag entityNbt, String kindKey) {
        if (!SZConfig.warriors()) return;
        if (!warrior(kindKey)) return;
        CompoundTag data = entityNbt.m_128469_("ForgeData");
        data.m_128405_(VETERAN, data.m_128451_(VETERAN) + 1);
        // The tag is put back, since the ForgeData compound may be new when it was missing.
        entityNbt.m_128365_("ForgeData", data);
    }

    /** Facade-local cells for the gate banners, one on each side. */
    public static final List<BlockPos> GATE_CELLS = List.of(gateCell(-1), gateCell(1));

    public static long today(ServerLevel level) {
        return ModDays.day(level);
    }

    /** First facade cell on the given side with a wall block behind it and no 'A' below; tried by height, then column. */
    static BlockPos gateCell(int side) {
        // Heights are tried in the order 4, 3, 5 and columns in the order 3, 2, 4, so the middle
        // cell wins when it fits.
        for (int y : new int[]{4, 3, 5})
            for (int ax : new int[]{3, 2, 4}) {
                int x = side * ax;
                if ("MKLCPTH".indexOf(Stamps.FACADE.get(x, y)) >= 0
                        && Stamps.FACADE.get(x, y - 1) != 'A') return new BlockPos(x, y, -1);
            }
        // Thrown while GATE_CELLS is set up if the facade has no fitting cell.
        throw new IllegalStateException("No cell for a gate banner on the facade's side " + side);
    }

    /** Whether the packed world position is one of the gate banner cells of this layout. */
    public static boolean isGateBannerCell(NestLayout layout, long key) {
        for (BlockPos local : GATE_CELLS)
            if (layout.frame.toWorld(local).m_121878_() == key) return true;
        return false;
    }

    /** Puts the nest's banner on a raid cart, or clears it when banners are off. */
    public static void dressCart(RaidCart cart, Nest n) {
        cart.setBanner(SZConfig.warriorBanners() ? NestBanner.banner(design(n), n.id) : ItemStack.f_41583_);
    }

    /**
     * Hangs the nest's banner in the free gate cells once the gate is built and the wait after a taken banner
     * is over, only while the cells are loaded and no player is watching. Returns how many were hung.
     */
    public static int gateStep(ServerLevel level, Nest n, NestLayout layout, long day) {
        if (!SZConfig.warriorBanners() || n.dissolved || !n.isAlive()) return 0;
        if (!gateDone(n, layout)) return 0;
        if (n.warband.gateTaken != -1 && day < n.warband.gateTaken + GATE_REHANG_DAYS) return 0;

        BlockPos[] cells = new BlockPos[GATE_CELLS.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = layout.frame.toWorld(GATE_CELLS.get(i));
            // Every cell must be loaded and unwatched before anything is placed; one failing cell
            // stops the whole step.
            if (!NestAccess.loadedAround(level, cells[i])) return 0;
            if (NestManager.playerWithin(level, Vec3.m_82512_(cells[i]), NestManager.watchRadius(), true)) return 0;
        }
        boolean free = false;
        for (BlockPos p : cells) {
            BlockState at = NestAccess.state(level, p);
            // The step goes on if at least one cell is air.
            free |= at != null && at.m_60795_();
        }
        if (!free) return 0;
        if (!NestManager.griefing(level, n)) return 0;

        Direction facing = layout.frame.toWorld(Direction.NORTH);
        CompoundTag design = design(n);
        net.minecraft.world.item.DyeColor colour = NestBanner.base(design);
        BlockState state = TrophyRoom.wallBanner(colour).m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
        Mob phantom = NestManager.phantom(level);
        int hung = 0;
        for (BlockPos p : cells) {
            BlockState at = NestAccess.state(level, p);
            // This is checked again per cell, since the placement below may only fill some of
            // them.
            if (at == null || !at.m_60795_() || !state.m_60710_(level, p)) continue;
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // The placement is done as the phantom mob, moved to the cell, so event handlers see a
            // cause.
            if (!OpSafety.placeWithEvent(level, p, state, phantom)) continue;
            // Placement may have been cancelled or changed, so the block entity is checked before
            // it is written.
            if (!(level.m_7702_(p) instanceof BannerBlockEntity be)) continue;
            be.m_58489_(NestBanner.banner(design, n.id), colour);
            CompoundTag mark = new CompoundTag();
            mark.m_128405_("Nest", n.id);
            // The mark links the banner to its nest, so that taking it starts the rehang wait.
            be.getPersistentData().m_128365_(GATE_MARK, mark);
            be.m_6596_();
            level.m_7260_(p, state, state, 3); // send the new banner data to clients
            hung++;
        }
        if (hung > 0) NestManager.data(level).m_77762_();
        return hung;
    }

    /** Whether the nest's gate room is built. */
    static boolean gateDone(Nest n, NestLayout layout) {
        int unit = layout.roomUnit(RoomType.GATE);
        // The gate counts as built only when its unit exists and its state is 2.
        return unit >= 0 && unit < n.unitState.length && n.unitState[unit] == 2;
    }

    /** A marked gate banner was removed: its living nest starts the wait before hanging again. */
    public static void gateBannerTaken(ServerLevel level, @Nullable BlockEntity be) {
        CompoundTag data = be != null ? be.getPersistentData() : null;
        if (data == null || !data.m_128425_(GATE_MARK, 10)) return;
        Nest n = NestManager.byId(level, data.m_128469_(GATE_MARK).m_128451_("Nest"));
        // A banner whose nest is gone, dead or dissolved starts no wait.
        if (n != null && n.isAlive() && !n.dissolved) {
            n.warband.gateTaken = today(level);
            NestManager.data(level).m_77762_();
        }
    }
}
