package com.zenrovel.nest.hq;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.farm.TrophyRoom;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;
import com.zenrovel.reward.ModAdvancements;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The HQ extra's interior: captain and scribe spots, banners, signs, item frames and the dossier
 * lectern, all placed relative to the room's local frame.
 */
public final class Hq {
    /** Persistent-data key marking the displays this room placed. */
    public static final String MARK = "zenrovel_hq";
    /** Displays are not placed while a player is within this distance. */
    public static final double NEAR = 8;
    /** Room flag: the daily dispatch is due. */
    static final String DUE = "Due";
    /** The revision last written; absent means never written. */
    static final String WROTE = "Wrote";
    /** The dossier revision. */
    static final String REV = "Rev";
    /** Game time the lectern was first seen missing. */
    static final String LECTERN_GONE = "LecternGone";
    /** Sign mark flag: the nameplate carries the plans text. */
    static final String PLANS = "Plans";
    /** Day a marked display was taken. */
    public static final String TAKEN = "Taken";
    /** Ticks a missing lectern stays missing before it is put back. */
    public static final long LECTERN_BACK = 24000;

    /** Mark spot base for the weapon frames. */
    public static final int MARK_WEAPON = 16;
    /** Mark spot base for the raid frames. */
    public static final int MARK_RAID_FRAME = 20;
    /** Running total of displays set. */
    public static int testSet;

    private Hq() {}

    /** The built room, or null when the nest is missing or the HQ is disabled. */
    @Nullable
    public static Extra room(@Nullable Nest n) {
        return n != null && SZConfig.hqEnabled() ? done(n) : null;
    }

    /** The built room only, with a full spot list, a face and at least one cell. */
    @Nullable
    public static Extra done(Nest n) {
        Extra e = NestExtras.of(n, "hq");
        // A room is usable only once built (state 2) with every HQ spot, a face and a cell, so
        // spot(i) and frame() can index without checks.
        return e != null && e.state == 2 && e.spots.length >= ExtraKit.HQ_SPOTS.size()
                && e.face != null && e.cells.length > 0 ? e : null;
    }

    /** The room's frame, anchored at its first cell and turned to its face. */
    public static LocalFrame frame(Extra e) {
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
    }

    /** The local x of the captain's spot in the room's frame. */
    public static int shift(Extra e) {
        return frame(e).toLocal(e.spot(ExtraKit.SPOT_CAPTAIN)).m_123341_();
    }

    /** A local HQ offset turned into a world position for this room. */
    public static BlockPos cell(Extra e, BlockPos local) {
        return frame(e).toWorld(ExtraKit.hqAt(local, shift(e)));
    }

    /** The captain's spot. */
    @Nullable
    public static BlockPos captainSpot(Nest n) {
        Extra e = room(n);
        return e != null ? e.spot(ExtraKit.SPOT_CAPTAIN) : null;
    }

    /** The scribe's seat. */
    @Nullable
    public static BlockPos scribeSeat(Nest n) {
        Extra e = room(n);
        return e != null ? e.spot(ExtraKit.SPOT_SCRIBE) : null;
    }

    /**
     * Where the captain stands, or null when there is no spot, no standable place, or a living
     * non-spectator already occupies it.
     */
    @Nullable
    public static Vec3 captainStand(ServerLevel level, Nest n) {
        BlockPos spot = captainSpot(n);
        Vec3 at = spot != null ? NestPopulation.standSpot(level, spot) : null;
        // The box is raised by one block upward to cover a standing body; spectators and dead
        // entities do not block the spot.
        return at != null && level.m_6443_(LivingEntity.class,
                new AABB(spot).m_82363_(0, 1, 0), m -> m.m_6084_() && !m.m_5833_()).isEmpty()
                ? at : null;
    }

    /** The direction opposite the room's face. */
    public static Direction tableward(Extra e) {
        return e.face.m_122424_();
    }

    /** Whether the daily dispatch is due. */
    public static boolean due(Nest n) {
        Extra e = room(n);
        return e != null && e.room.m_128471_(DUE);
    }

    /** Marks the daily dispatch due, once. */
    public static void setDue(ServerLevel level, Nest n) {
        Extra e = done(n);
        if (e != null && !e.room.m_128471_(DUE)) {
            e.room.m_128379_(DUE, true);
            NestManager.data(level).m_77762_();
        }
    }

    /** The revision last written; -1 = never written. */
    public static long wrote(Extra e) {
        // Tag type 4 is a long; a missing or differently typed value reads as never written.
        return e.room.m_128425_(WROTE, 4) ? e.room.m_128454_(WROTE) : -1;
    }

    /** Whether the given cell key is one of the room's display spots. */
    public static boolean isDisplayCell(Nest n, long key) {
        // The empty check avoids a lookup for nests with no extras at all.
        Extra e = n.extras.isEmpty() ? null : done(n);
        if (e == null) {
            return false;
        }
        for (int i = 4; i < ExtraKit.HQ_SPOTS.size(); i++) {
            // Spot indices 4 and 8 and up hold displays (lectern, dossier signs, nameplate,
            // banners); 5 to 7 are skipped.
            if ((i < 5 || i >= 8) && e.spots[i] == key) { // spots 5 to 7 are not displays
                return true;
            }
        }
        return false;
    }

    static CompoundTag markTag(int nest, int spot) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Nest", nest);
        tag.m_128405_("Spot", spot);
        return tag;
    }

    /** Whether the data carries this room's mark for both the nest and the spot. */
    static boolean marked(CompoundTag data, int nest, int spot) {
        // Tag type 10 is a compound; data without a compound mark never counts as ours.
        if (!data.m_128425_(MARK, 10)) {
            return false;
        }
        var mark = data.m_128469_(MARK);
        return mark.m_128451_("Nest") == nest && mark.m_128451_("Spot") == spot;
    }

    /** The living item frame on this cell that carries the nest's mark for this spot, if any. */
    @Nullable
    public static ItemFrame frameAt(ServerLevel level, Nest n, BlockPos cell, int spot) {
        // The box grows by 0.1 so frames hanging on the cell's faces are found; only the first
        // match is returned.
        for (ItemFrame f : level.m_6443_(ItemFrame.class, new AABB(cell).m_82400_(0.1),
                x -> x.m_6084_() && marked(x.getPersistentData(), n.id, spot))) {
            return f;
        }
        return null;
    }

    /** Whether the block entity at the cell carries the nest's mark for this spot. */
    public static boolean shows(ServerLevel level, Nest n, BlockPos cell, int spot) {
        BlockEntity be = NestAccess.blockEntity(level, cell);
        return be != null && marked(be.getPersistentData(), n.id, spot);
    }

    /** The nest tick's HQ hook; displays are only placed where griefing is allowed. */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        Extra e = room(n);
        if (e != null) {
            ModAdvancements.hq(level, e);
        }
        // Advancements run for any built room, while placing needs griefing allowed.
        if (e != null && NestManager.griefing(level, n)) {
            HqDecor.pass(level, n, e);
            displays(level, n, e);
        }
    }

    /**
     * Places every display that is missing and returns how many were set. Oriented pieces are
     * turned by the room's frame.
     */
    public static int displays(ServerLevel level, Nest n, Extra e) {
        LocalFrame f = frame(e);
        Direction back = f.toWorld(Direction.NORTH);
        Direction side = f.toWorld(Direction.EAST);
        CompoundTag design = Warband.design(n);
        Mob phantom = NestManager.phantom(level);
        // Only new placements wait out the taken delay; rewrites of existing marked signs, the
        // lectern and the frames still run, so a room keeps its shown pieces current while it
        // waits.
        boolean hang = !waiting(level, e);
        int set = 0;
        // Wall banners on spots 11 and 12, standing banners on 13 and 14.
        for (int i = 0; hang && i < ExtraKit.HQ_WALL_BANNERS; i++) {
            set += banner(level, n, e.spot(ExtraKit.SPOT_BANNER_WALL + i), ExtraKit.SPOT_BANNER_WALL + i, design, back, true, phantom) ? 1 : 0;
        }
        for (int i = 0; hang && i < ExtraKit.HQ_DOOR_BANNERS; i++) {
            set += banner(level, n, e.spot(ExtraKit.SPOT_BANNER_DOOR + i), ExtraKit.SPOT_BANNER_DOOR + i, design, back, false, phantom) ? 1 : 0;
        }
        // The nameplate: hanging is gated, re-inking an already hung sign is not.
        set += hang && sign(level, n, e.spot(ExtraKit.SPOT_RAID_SIGN), ExtraKit.SPOT_RAID_SIGN, side, phantom) ? 1 : 0;
        // Runs even while waiting, since it only rewrites a sign that already carries the mark;
        // sign() above returns false for such a sign, so the two never both count it.
        set += resign(level, n, e.spot(ExtraKit.SPOT_RAID_SIGN), ExtraKit.SPOT_RAID_SIGN) ? 1 : 0;
        for (int i = 0; i < ExtraKit.HQ_FRAMES.size(); i++) {
            set += frame(level, n, cell(e, ExtraKit.HQ_FRAMES.get(i)), MARK_WEAPON + i, back,
                    weapon(n, i)) ? 1 : 0;
        }
        // Raid frames: a village sheet where one is shown, otherwise the spot is cleared and an empty frame hung.
        int[] villages = VillageMaps.shown(level, n, e);
        for (int i = 0; i < ExtraKit.HQ_RAID_FRAMES.size(); i++) {
            BlockPos cell = cell(e, ExtraKit.HQ_RAID_FRAMES.get(i));
            if (i < villages.length && villages[i] != 0) {
                set += VillageMaps.sheet(level, n, cell, i, side, villages[i]);
            } else {
                int cleared = VillageMaps.clearSpot(level, n, e, cell, i);
                // clearSpot returns a negative count when it left the cell untouched; only then is
                // the empty frame skipped, so a cleared cell (0 or more removals) gets its frame
                // in the same pass.
                set += Math.max(0, cleared); // negative: nothing changed
                if (cleared >= 0) {
                    set += frame(level, n, cell, MARK_RAID_FRAME + i, side, ItemStack.f_41583_) ? 1 : 0;
                }
            }
        }
        set += HqDecor.displays(level, n, e, design);
        if (WarMaps.on()) {
            set += WarMaps.place(level, n, e);
        }
        if (Dossiers.on()) {
            long day = Chronicle.day(level);
            set += lectern(level, n, e, level.m_46467_(), day, phantom) ? 1 : 0;
            List<Dossiers.Entry> top = Dossiers.mostDangerous(n, day, ExtraKit.HQ_SIGNS);
            for (int i = 0; i < top.size(); i++) {
                // The two most dangerous players get signs on spots 8 and 9.
                set += playerSign(level, n, e, ExtraKit.SPOT_SIGN + i, f.toWorld(Direction.WEST), top.get(i), day,
                        hang, phantom) ? 1 : 0;
            }
        }
        // The nest data is marked dirty once per pass, only when something changed.
        if (set > 0) {
            testSet += set;
            NestManager.data(level).m_77762_();
        }
        return set;
    }

    /** A marked display was taken: records today's day on the owning nest's room. */
    public static void taken(ServerLevel level, @Nullable BlockEntity be) {
        CompoundTag data = be != null ? be.getPersistentData() : null;
        if (data == null || !data.m_128425_(MARK, 10)) {
            return;
        }
        Nest n = NestManager.byId(level, data.m_128469_(MARK).m_128451_("Nest"));
        // A dissolved or dead owning nest gets no stamp.
        Extra e = n != null && n.isAlive() && !n.dissolved ? NestExtras.of(n, "hq") : null;
        if (e != null) {
            e.room.m_128356_(TAKEN, Warband.today(level));
            NestManager.data(level).m_77762_();
        }
    }

    /** Whether fewer than three days have passed since a display was taken. */
    static boolean waiting(ServerLevel level, Extra e) {
        // A display taken on day D keeps banners, the nameplate and new dossier signs from being
        // hung through day D+2; on day D+3 hanging resumes. Tag type 4 is long, so a missing stamp
        // never waits.
        return e.room.m_128425_(TAKEN, 4) && Warband.today(level) < e.room.m_128454_(TAKEN) + 3;
    }

    /** The item for weapon frame i; frame 2 gets a shield with the warband's design. */
    static ItemStack weapon(Nest n, int i) {
        return switch (i) {
            case 0 -> new ItemStack(Items.f_42425_);
            case 1 -> new ItemStack(Items.f_42428_);
            case 2 -> NestBanner.onShield(new ItemStack(Items.f_42740_), Warband.design(n));
            default -> new ItemStack(Items.f_42411_);
        };
    }

    /** Loaded around the position, and no player within NEAR of it. */
    static boolean settable(ServerLevel level, BlockPos p) {
        return NestAccess.loadedAround(level, p)
                && !NestManager.playerWithin(level, Vec3.m_82512_(p), NEAR, true);
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState at = NestAccess.state(level, pos);
        return at != null && at.m_60795_() && at.m_60819_().m_76178_() && NestAccess.blockEntity(level, pos) == null;
    }

    /** Places one marked banner, wall or standing, in the warband's design on a free spot. */
    static boolean banner(ServerLevel level, Nest n, BlockPos p, int spot, CompoundTag design,
                          Direction facing, boolean wall, Mob phantom) {
        if (p == null || !settable(level, p) || shows(level, n, p, spot) || !free(level, p)) {
            return false;
        }
        DyeColor colour = NestBanner.base(design);
        BlockState state = wall
                ? TrophyRoom.wallBanner(colour).m_49966_().m_61124_(WallBannerBlock.f_57916_, facing)
                : BannerBlock.m_49014_(colour).m_49966_()
                        .m_61124_(BannerBlock.f_49007_, facing.m_122416_() * 4);
        if (!state.m_60710_(level, p)) {
            return false;
        }
        phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (!OpSafety.placeWithEvent(level, p, state, phantom)
                || !(level.m_7702_(p) instanceof BannerBlockEntity be)) {
            return false;
        }
        be.m_58489_(NestBanner.banner(design, n.id), colour);
        be.getPersistentData().m_128365_(MARK, markTag(n.id, spot));
        be.m_6596_();
        // Flag 3 updates neighbours and sends the block to clients, so the pattern set after
        // placement is seen.
        level.m_7260_(p, state, state, 3);
        return true;
    }

    /** The nameplate's text: the villages line, then the plans or the soon line. */
    static SignText raidSignText(boolean plans) {
        return new SignText()
                .m_276913_(1, Component.m_237115_("zenrovel.hq.sign.villages"))
                .m_276913_(2, Component.m_237115_(plans
                        ? "zenrovel.hq.sign.plans" : "zenrovel.hq.sign.soon"));
    }

    /** Re-inks the already hung nameplate when the plans setting changed. */
    static boolean resign(ServerLevel level, Nest n, BlockPos p, int spot) {
        if (p == null || !NestAccess.loaded(level, p) || !shows(level, n, p, spot)) {
            return false;
        }
        if (!(NestAccess.blockEntity(level, p) instanceof SignBlockEntity be)) {
            return false;
        }
        boolean plans = VillageMaps.on();
        CompoundTag mark = be.getPersistentData().m_128469_(MARK);
        // The PLANS flag records the text last written; a sign is re-inked only when the setting
        // differs, and only while no player is near.
        if (mark.m_128471_(PLANS) == plans || !settable(level, p)) {
            return false;
        }
        be.m_276956_(raidSignText(plans), true);
        be.m_277031_(true);
        mark.m_128379_(PLANS, plans);
        be.m_6596_();
        BlockState state = be.m_58900_();
        level.m_7260_(p, state, state, 3);
        return true;
    }

    /** Places the marked nameplate wall sign on a free spot. */
    static boolean sign(ServerLevel level, Nest n, BlockPos p, int spot, Direction facing, Mob phantom) {
        if (p == null || !settable(level, p) || shows(level, n, p, spot) || !free(level, p)) {
            return false;
        }
        BlockState state = Blocks.f_50163_.m_49966_().m_61124_(WallSignBlock.f_58064_, facing);
        if (!state.m_60710_(level, p)) {
            return false;
        }
        phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (!OpSafety.placeWithEvent(level, p, state, phantom)
                || !(level.m_7702_(p) instanceof SignBlockEntity be)) {
            return false;
        }
        boolean plans = VillageMaps.on();
        be.m_276956_(raidSignText(plans), true);
        be.m_277031_(true);
        CompoundTag mark = markTag(n.id, spot);
        // PLANS is stored only when true; an absent flag reads as false, matching the soon text.
        if (plans) {
            mark.m_128379_(PLANS, true);
        }
        be.getPersistentData().m_128365_(MARK, mark);
        be.m_6596_();
        level.m_7260_(p, state, state, 3);
        return true;
    }

    /**
     * Hangs one marked, fixed, invulnerable item frame holding the given item. The fixed flag is set
     * through a save and load of the frame's tag.
     */
    static boolean frame(ServerLevel level, Nest n, BlockPos p, int spot, Direction facing, ItemStack item) {
        // No frame is hung into an unloaded entity section, and a frame already marked for this
        // spot blocks a duplicate.
        if (!settable(level, p) || !NestAccess.entitiesHere(level, p) || frameAt(level, n, p, spot) != null) {
            return false;
        }
        BlockState at = NestAccess.state(level, p);
        if (at == null || !OpSafety.airLike(at)) {
            return false;
        }
        ItemFrame frame = new ItemFrame(level, p, facing);
        // A frame that would not survive on this wall is dropped before it is spawned.
        if (!frame.m_7088_()) {
            return false;
        }
        if (!item.m_41619_()) {
            frame.m_31789_(item, false);
        }
        CompoundTag tag = new CompoundTag();
        // The frame is written to a tag, given Fixed, and read back so the fixed flag is set
        // without a direct setter; the mark is added after the load so the reload cannot drop it.
        frame.m_7380_(tag);
        tag.m_128379_("Fixed", true);
        // Invulnerable is set after the load, because the load would otherwise overwrite it with
        // the saved value.
        frame.m_7378_(tag);
        frame.m_20331_(true);
        frame.getPersistentData().m_128365_(MARK, markTag(n.id, spot));
        return level.m_7967_(frame);
    }

    /** The room's dossier revision; 0 when never set. */
    public static int rev(Extra e) {
        return e.room.m_128451_(REV);
    }

    /**
     * The dossier lectern on spot 4. A lectern with our book is rewritten when its revision is out of
     * date; an empty one gets the book. When the spot is empty, the time is recorded, and after
     * LECTERN_BACK ticks the room's fill block is placed back.
     */
    static boolean lectern(ServerLevel level, Nest n, Extra e, long t, long day, Mob phantom) {
        BlockPos p = e.spot(ExtraKit.SPOT_LECTERN);
        if (!settable(level, p)) {
            return false;
        }
        BlockState state = NestAccess.state(level, p);
        BlockEntity be = NestAccess.blockEntity(level, p);
        if (state == null) {
            return false;
        }
        if (state.m_60734_() instanceof LecternBlock && be instanceof LecternBlockEntity lectern) {
            e.room.m_128473_(LECTERN_GONE);
            int rev = rev(e);
            if (lectern.m_59567_()) {
                int has = Dossiers.revOf(lectern.m_59566_(), n);
                // A negative revision means the book is not the nest's dossier; a player's own
                // book is left in place.
                if (has < 0 || has == rev) {
                    return false; // not our book, or already current
                }
                lectern.m_59536_(Dossiers.book(level, n, day, rev));
                lectern.m_6596_();
                return true;
            }
            lectern.m_59536_(Dossiers.book(level, n, day, rev));
            // Marks the lectern block as holding a book so it shows and can be read; a lectern
            // that already had the dossier only swaps the book.
            LecternBlock.m_269306_(null, level, p, state, true);
            lectern.m_6596_();
            return true;
        }
        // Anything else on the spot resets the missing timer, so the LECTERN_BACK wait only counts
        // time the spot has been continuously empty.
        if (!OpSafety.airLike(state) || be != null) {
            e.room.m_128473_(LECTERN_GONE);
            return false;
        }
        // The spot is empty: note when, and restore it once enough time has passed.
        if (!e.room.m_128425_(LECTERN_GONE, 4)) {
            e.room.m_128356_(LECTERN_GONE, t);
            return false;
        }
        BlockState want = e.fillAt(p.m_121878_());
        // Without a fill block for this cell the timer keeps running and the spot stays empty.
        if (t - e.room.m_128454_(LECTERN_GONE) < LECTERN_BACK || want == null) {
            return false;
        }
        phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (OpSafety.placeWithEvent(level, p, want, phantom)) {
            // The stamp is cleared only after a successful placement, so a refused placement is
            // retried on later ticks.
            e.room.m_128473_(LECTERN_GONE);
            return true;
        }
        return false;
    }

    /** A player dossier sign: rewritten in place when the revision or player changed, else hung on a free spot. */
    static boolean playerSign(ServerLevel level, Nest n, Extra e, int spot, Direction facing,
                              Dossiers.Entry who, long day, boolean hang, Mob phantom) {
        BlockPos p = e.spot(spot);
        if (p == null || !settable(level, p)) {
            return false;
        }
        int rev = rev(e);
        if (shows(level, n, p, spot) && NestAccess.blockEntity(level, p) instanceof SignBlockEntity be) {
            CompoundTag mark = be.getPersistentData().m_128469_(MARK);
            // The sign is current only when both its revision and its player match; a new top
            // player or a newer dossier rewrites it in place.
            if (mark.m_128451_(REV) == rev && mark.m_128403_("Who") && mark.m_128342_("Who").equals(who.who)) {
                return false; // already current
            }
            be.m_276956_(Dossiers.sign(n, who, day), true);
            mark.m_128405_(REV, rev);
            mark.m_128362_("Who", who.who);
            be.m_6596_();
            BlockState state = be.m_58900_();
            level.m_7260_(p, state, state, 3);
            return true;
        }
        // Hanging a fresh sign respects the taken delay, unlike the rewrite above.
        if (!hang || !free(level, p)) {
            return false;
        }
        BlockState state = Blocks.f_50163_.m_49966_().m_61124_(WallSignBlock.f_58064_, facing);
        if (!state.m_60710_(level, p)) {
            return false;
        }
        phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
        if (!OpSafety.placeWithEvent(level, p, state, phantom)
                || !(level.m_7702_(p) instanceof SignBlockEntity be)) {
            return false;
        }
        be.m_276956_(Dossiers.sign(n, who, day), true);
        be.m_277031_(true);
        CompoundTag mark = markTag(n.id, spot);
        mark.m_128405_(REV, rev);
        mark.m_128362_("Who", who.who);
        be.getPersistentData().m_128365_(MARK, mark);
        be.m_6596_();
        level.m_7260_(p, state, state, 3);
        return true;
    }

    /**
     * Releases the room's displays: removes the mark from block entities in loaded chunks, and
     * unfixes and unmarks the marked item frames on the frame and sword cells.
     */
    public static void abandon(ServerLevel level, Nest n) {
        Extra e = done(n);
        if (e == null) {
            return;
        }
        for (int i = 4; i < ExtraKit.HQ_SPOTS.size(); i++) {
            BlockPos p = e.spot(i);
            // Unloaded chunks are skipped, so their block entities keep the mark.
            BlockEntity be = NestAccess.loaded(level, p) ? NestAccess.blockEntity(level, p) : null;
            if (be != null && be.getPersistentData().m_128441_(MARK)) {
                be.getPersistentData().m_128473_(MARK);
                be.m_6596_();
            }
        }
        List<BlockPos> cells = new ArrayList<>();
        for (int k = 0; k < ExtraKit.HQ_FRAMES.size() + ExtraKit.HQ_RAID_FRAMES.size(); k++) {
            cells.add(cell(e, k < ExtraKit.HQ_FRAMES.size() ? ExtraKit.HQ_FRAMES.get(k)
                    : ExtraKit.HQ_RAID_FRAMES.get(k - ExtraKit.HQ_FRAMES.size())));
        }
        // The sword cells are collected before HqDecor.abandon runs, so they are still read from
        // the marked room state.
        cells.addAll(HqDecor.swordCells(e));
        HqDecor.abandon(level, n, e);
        for (BlockPos p : cells) {
            if (!NestAccess.loaded(level, p)) {
                continue;
            }
            for (Entity x : level.m_6249_(null, new AABB(p).m_82400_(0.1),
                    x -> x instanceof ItemFrame && x.getPersistentData().m_128441_(MARK))) {
                ItemFrame frame = (ItemFrame) x;
                CompoundTag tag = new CompoundTag();
                // Same save and load round trip as when hanging, in reverse: Fixed off, then
                // vulnerability restored and the mark removed so the frame is an ordinary one.
                frame.m_7380_(tag);
                tag.m_128379_("Fixed", false);
                frame.m_7378_(tag);
                frame.m_20331_(false);
                frame.getPersistentData().m_128473_(MARK);
            }
        }
    }

    /**
     * {shown, all} over the banner and nameplate spots, the weapon frames and the raid frames, plus
     * the decor's own counts. Spots in unloaded chunks count as not shown.
     */
    public static int[] standing(ServerLevel level, Nest n, Extra e) {
        int shown = 0, all = 0;
        for (int spot : new int[]{11, 12, 13, 14, 10}) {
            all++;
            // The loaded check keeps unloaded spots counted as not shown.
            shown += NestAccess.loaded(level, e.spot(spot)) && shows(level, n, e.spot(spot), spot) ? 1 : 0;
        }
        for (int i = 0; i < ExtraKit.HQ_FRAMES.size(); i++) {
            all++;
            shown += frameAt(level, n, cell(e, ExtraKit.HQ_FRAMES.get(i)), MARK_WEAPON + i) != null ? 1 : 0;
        }
        for (int i = 0; i < ExtraKit.HQ_RAID_FRAMES.size(); i++) {
            all++;
            // A raid cell counts when it holds either the marked frame or a war map sheet.
            BlockPos p = cell(e, ExtraKit.HQ_RAID_FRAMES.get(i));
            shown += frameAt(level, n, p, MARK_RAID_FRAME + i) != null
                    || WarMaps.sheetAt(level, n, p, MARK_RAID_FRAME + i) != null ? 1 : 0;
        }
        int[] decor = HqDecor.standing(level, n, e);
        return new int[]{shown + decor[0], all + decor[1]};
    }
}
