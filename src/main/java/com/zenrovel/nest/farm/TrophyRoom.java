package com.zenrovel.nest.farm;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestMaterializer;
import com.zenrovel.nest.NestPopulation;
import com.zenrovel.nest.OpSafety;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.LocalFrame;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.build.kits.ExtraKit;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.nest.secret.Extra;
import com.zenrovel.nest.secret.NestExtras;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The trophy room off the treasury: the nest shows its loot there, one display a step and only
 * while nobody watches. First the two armour stands and the four item frames go up, then the
 * trophies come out of the treasury chests: armour onto the stands, rare and named things into
 * the frames, a bed and a patterned banner.
 *
 * <p>Every display carries the nest's mark, so zombies leave it alone and the nest finds it again;
 * a dissolved nest's marks are taken off and its displays stay behind as ordinary ones. A stand or
 * frame a player broke stays gone. Taking a trophy from its frame calls the nest, at most once in
 * {@link #ALARM_TICKS}.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class TrophyRoom {

    private TrophyRoom() {}

    /** Persistent-data key of a display's mark: the nest and the spot. */
    public static final String MARK = "zenrovel_trophy";
    /** Ticks after an alarm before a taken trophy raises the next. */
    public static final long ALARM_TICKS = 600L;

    private static final int STANDS = ExtraKit.TROPHY_STANDS;
    private static final int FRAMES = ExtraKit.TROPHY_FRAMES;
    private static final int BANNERS = ExtraKit.TROPHY_BANNERS;

    /** Tests only: alarms raised by taken trophies. */
    public static int alarms;

    private static Map<DyeColor, Block> wallBanners;

    /** The dug trophy room, or null when it is off or missing. */
    @Nullable
    public static Extra room(Nest n) {
        return SZConfig.farmTrophy() ? dug(n) : null;
    }

    /** The dug room whatever the switch, with all its spots. */
    @Nullable
    private static Extra dug(Nest n) {
        Extra e = NestExtras.of(n, Extra.TROPHY);
        // Every index in TROPHY_SPOTS must resolve, so a room with fewer spots counts as not dug.
        return e != null && e.state == 2 && e.face != null && e.cells.length > 0
                && e.spots.length >= ExtraKit.TROPHY_SPOTS.size() ? e : null;
    }

    private static LocalFrame frame(Extra e) {
        return ExtraKit.frame(BlockPos.m_122022_(e.cells[0]), e.face);
    }

    /** Placed stands, as bits. */
    public static int stands(Extra e) {
        return e.room.m_128451_("Stands");
    }

    /** Hung frames, as bits. */
    public static int frames(Extra e) {
        return e.room.m_128451_("Frames");
    }

    /** Stands (bits 0 and 1) and frames (bits 2 to 5) a player broke; they are not put back. */
    public static int gone(Extra e) {
        return e.room.m_128451_("Gone");
    }

    // ------------------------------------------------------------------ marks

    private static CompoundTag markTag(int nest, int spot) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Nest", nest);
        tag.m_128405_("Spot", spot);
        return tag;
    }

    private static boolean marked(CompoundTag data, int nest, int spot) {
        // Type 10 is a compound tag in NBT, so a mark stored with any other type is ignored.
        if (!data.m_128425_(MARK, 10)) return false;
        CompoundTag mark = data.m_128469_(MARK);
        return mark.m_128451_("Nest") == nest && mark.m_128451_("Spot") == spot;
    }

    /** Stand i of the room, marked for the nest, or null. */
    @Nullable
    public static ArmorStand stand(ServerLevel level, Nest n, Extra e, int i) {
        int spot = ExtraKit.SPOT_STAND + i;
        BlockPos p = e.spot(spot);
        if (p == null) return null;
        // The box is the spot's block grown by 0.1. The first living entity carrying this nest's
        // mark for this spot is returned.
        for (ArmorStand s : level.m_6443_(ArmorStand.class, new AABB(p).m_82400_(0.1),
                x -> x.m_6084_() && marked(x.getPersistentData(), n.id, spot))) {
            return s;
        }
        return null;
    }

    /** Frame i of the room, marked for the nest, or null. */
    @Nullable
    public static ItemFrame frame(ServerLevel level, Nest n, Extra e, int i) {
        int spot = ExtraKit.SPOT_FRAME + i;
        BlockPos p = e.spot(spot);
        if (p == null) return null;
        for (ItemFrame f : level.m_6443_(ItemFrame.class, new AABB(p).m_82400_(0.1),
                x -> x.m_6084_() && marked(x.getPersistentData(), n.id, spot))) {
            return f;
        }
        return null;
    }

    /** Whether the cell is one of the room's block displays: the bed and the banners. */
    public static boolean isDisplayCell(Nest n, long key) {
        // Spots before SPOT_STAND count as block displays, and so do the banner spots.
        Extra e = n.extras.isEmpty() ? null : room(n);
        if (e == null) return false;
        for (int i = 0; i < ExtraKit.SPOT_STAND; i++) if (e.spots[i] == key) return true;
        for (int i = 0; i < BANNERS; i++) if (e.spots[ExtraKit.SPOT_BANNER + i] == key) return true;
        return false;
    }

    /** Whether the block there is a display marked by a living nest. */
    public static boolean markedDisplay(ServerLevel level, BlockPos pos) {
        BlockEntity be = NestAccess.loaded(level, pos) ? NestAccess.blockEntity(level, pos) : null;
        if (be == null || !be.getPersistentData().m_128425_(MARK, 10)) return false;
        Nest n = NestManager.byId(level, be.getPersistentData().m_128469_(MARK).m_128451_("Nest"));
        return n != null && n.isAlive() && !n.dissolved;
    }

    /** Whether a stand at this spot rests on its pedestal. */
    public static boolean pedestal(ServerLevel level, BlockPos pos) {
        BlockState s = NestAccess.state(level, pos);
        return s != null && s.m_60713_(ExtraKit.PEDESTAL);
    }

    /** The wall banner block of a colour. */
    public static Block wallBanner(DyeColor colour) {
        // The map is built once from the block registry. putIfAbsent keeps the first wall banner
        // found for each colour, and a colour with none falls back to the default block.
        if (wallBanners == null) {
            Map<DyeColor, Block> map = new EnumMap<>(DyeColor.class);
            for (Block b : BuiltInRegistries.f_256975_) {
                if (b instanceof WallBannerBlock w) map.putIfAbsent(w.m_48674_(), b);
            }
            wallBanners = map;
        }
        return wallBanners.getOrDefault(colour, Blocks.f_50430_);
    }

    // ------------------------------------------------------------------ the step

    /**
     * One display a step, and none while a player watches the room: a missing stand or frame
     * first, then a trophy from the chests onto a stand, into a frame, the bed or a banner.
     */
    public static void tick(ServerLevel level, Nest n, NestLayout layout, long t) {
        Extra e = room(n);
        if (e == null || !n.isAlive() || n.dissolved || !NestManager.griefing(level, n)) return;
        if (NestMaterializer.watched(NestManager.watchers(level, n), box(e))) return;
        // The non-short-circuit | runs both steps every tick. With ||, a step that noted a loss
        // would skip showing a display.
        if (noteGone(level, n, e) | display(level, n, e, t)) NestManager.data(level).m_77762_();
    }

    /** Stands and frames no longer there are gone for good. */
    private static boolean noteGone(ServerLevel level, Nest n, Extra e) {
        int stands = stands(e), frames = frames(e), gone = gone(e);
        for (int i = 0; i < STANDS; i++) {
            BlockPos p = e.spot(ExtraKit.SPOT_STAND + i);
            // A stand only counts as gone when entities at its spot are loaded. Otherwise a stand
            // in an unloaded chunk would be written off.
            if ((stands & (1 << i)) != 0 && NestAccess.entitiesHere(level, p) && stand(level, n, e, i) == null) {
                stands &= ~(1 << i);
                gone |= 1 << i;
            }
        }
        for (int i = 0; i < FRAMES; i++) {
            BlockPos p = e.spot(ExtraKit.SPOT_FRAME + i);
            if ((frames & (1 << i)) != 0 && NestAccess.entitiesHere(level, p) && frame(level, n, e, i) == null) {
                frames &= ~(1 << i);
                gone |= 1 << (STANDS + i);
            }
        }
        // When nothing new is gone, nothing is written and the data is not marked dirty.
        if (gone == gone(e)) return false;
        e.room.m_128405_("Stands", stands);
        e.room.m_128405_("Frames", frames);
        e.room.m_128405_("Gone", gone);
        return true;
    }

    private static boolean display(ServerLevel level, Nest n, Extra e, long t) {
        int gone = gone(e);
        for (int i = 0; i < STANDS; i++) {
            // Gone bits 0 and 1 are the stands.
            if (((stands(e) | gone) & (1 << i)) == 0 && placeStand(level, n, e, i)) return true;
        }
        for (int i = 0; i < FRAMES; i++) {
            // Frame gone bits sit above the stand bits. With STANDS = 2, frame 3 is gone bit 5,
            // shifted down to bit 3 here.
            if (((frames(e) | gone >> STANDS) & (1 << i)) == 0 && hangFrame(level, n, e, i)) return true;
        }
        // Short-circuit order: the first display that goes up ends the step.
        return armour(level, n, e) || framed(level, n, e) || bed(level, n, e, t) || banner(level, n, e, t);
    }

    private static boolean free(ServerLevel level, BlockPos p) {
        BlockState s = NestAccess.state(level, p);
        return s != null && OpSafety.airLike(s) && NestAccess.blockEntity(level, p) == null;
    }

    /** A stand on spot i, on its pedestal when the room has one, looking at the door. */
    private static boolean placeStand(ServerLevel level, Nest n, Extra e, int i) {
        int spot = ExtraKit.SPOT_STAND + i;
        BlockPos p = e.spot(spot);
        if (!NestAccess.entitiesHere(level, p) || !(free(level, p) || pedestal(level, p))) return false;
        // On a pedestal the stand stands half a block higher.
        double y = p.m_123342_() + (pedestal(level, p) ? 0.5 : 0.0);
        ArmorStand s = new ArmorStand(level, p.m_123341_() + 0.5, y, p.m_123343_() + 0.5);
        float yaw = frame(e).toWorld(Direction.NORTH).m_122435_();
        s.m_7678_(p.m_123341_() + 0.5, y, p.m_123343_() + 0.5, yaw, 0.0F);
        s.m_5616_(yaw);
        s.m_5618_(yaw);
        s.getPersistentData().m_128365_(MARK, markTag(n.id, spot));
        // If the spawn fails, the bit stays clear and the stand is tried on a later step.
        if (!level.m_7967_(s)) return false;
        e.room.m_128405_("Stands", stands(e) | 1 << i);
        return true;
    }

    /** The way a frame on spot i faces: off the side walls, or off the back wall. */
    private static Direction facing(Extra e, int spot) {
        int x = ExtraKit.TROPHY_SPOTS.get(spot).m_123341_();
        // A spot's local x of 2 or more is on one side wall, -2 or less on the other, and anything
        // else is on the back wall. The frame faces away from its wall.
        return frame(e).toWorld(x >= 2 ? Direction.WEST : x <= -2 ? Direction.EAST : Direction.NORTH);
    }

    /** An empty marked frame on spot i. */
    private static boolean hangFrame(ServerLevel level, Nest n, Extra e, int i) {
        int spot = ExtraKit.SPOT_FRAME + i;
        BlockPos p = e.spot(spot);
        if (!NestAccess.entitiesHere(level, p) || !free(level, p)) return false;
        ItemFrame f = new ItemFrame(level, p, facing(e, spot));
        // A frame that cannot hang there is never spawned.
        if (!f.m_7088_()) return false;
        f.getPersistentData().m_128365_(MARK, markTag(n.id, spot));
        if (!level.m_7967_(f)) return false;
        e.room.m_128405_("Frames", frames(e) | 1 << i);
        return true;
    }

    /** The best armour piece for a stand slot still bare. */
    private static boolean armour(ServerLevel level, Nest n, Extra e) {
        ArmorStand[] stands = new ArmorStand[STANDS];
        boolean any = false;
        for (int i = 0; i < STANDS; i++) {
            stands[i] = stand(level, n, e, i);
            any |= stands[i] != null;
        }
        if (!any) return false;
        // Only a piece that fits a bare slot on some present stand is taken from the chests.
        ItemStack piece = Treasury.take(level, n, s -> {
            EquipmentSlot slot = TrophyRules.armour(s);
            if (slot == null) return false;
            for (ArmorStand st : stands) if (st != null && st.m_6844_(slot).m_41619_()) return true;
            return false;
        });
        if (piece.m_41619_()) return false;
        EquipmentSlot slot = TrophyRules.armour(piece);
        for (ArmorStand st : stands) {
            if (st != null && st.m_6844_(slot).m_41619_()) {
                st.m_8061_(slot, piece);
                return true;
            }
        }
        // A piece no stand can wear goes back to the inbox rather than being lost.
        Treasury.intoInbox(level, n, piece, level.m_46467_());
        return false;
    }

    /** A rare or named thing into an empty frame. */
    private static boolean framed(ServerLevel level, Nest n, Extra e) {
        for (int i = 0; i < FRAMES; i++) {
            ItemFrame f = frame(level, n, e, i);
            if (f == null || !f.m_31822_().m_41619_()) continue;
            // The chests are only drawn from once an empty frame is found, and only one frame is
            // filled per step.
            ItemStack thing = Treasury.take(level, n, TrophyRules::framed);
            if (thing.m_41619_()) return false;
            f.m_31789_(thing, false);
            return true;
        }
        return false;
    }

    /** A bed from the chests on the bed spots, foot first. */
    private static boolean bed(ServerLevel level, Nest n, Extra e, long t) {
        BlockPos foot = e.spot(ExtraKit.SPOT_BED_FOOT), head = e.spot(ExtraKit.SPOT_BED_HEAD);
        if (!free(level, foot) || !free(level, head) || !NestAccess.loadedAround(level, foot)) return false;
        ItemStack bed = Treasury.take(level, n, s -> TrophyRules.bed(s) && s.m_41720_() instanceof BlockItem);
        if (bed.m_41619_()) return false;
        // This is the unit step from foot to head. It is null when the spots are not side by side,
        // and then the room's face is used.
        Direction toHead = Direction.m_122378_(head.m_123341_() - foot.m_123341_(), 0, head.m_123343_() - foot.m_123343_());
        BlockState footState = ((BlockItem) bed.m_41720_()).m_40614_().m_49966_()
                .m_61124_(BedBlock.f_54117_, toHead != null ? toHead : e.face)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        Mob phantom = NestManager.phantom(level);
        phantom.m_6027_(foot.m_123341_() + 0.5, foot.m_123342_(), foot.m_123343_() + 0.5);
        if (!OpSafety.placeWithEvent(level, foot, footState, phantom)) {
            // On a failed placement the bed goes back to the inbox.
            Treasury.intoInbox(level, n, bed, t);
            return false;
        }
        if (!OpSafety.placeWithEvent(level, head, footState.m_61124_(BedBlock.f_49440_, BedPart.HEAD), phantom)) {
            // No half bed is left behind.
            NestAccess.setBlock(level, foot, Blocks.f_50016_.m_49966_(), 3);
            Treasury.intoInbox(level, n, bed, t);
            return false;
        }
        mark(level, foot, n.id, ExtraKit.SPOT_BED_FOOT);
        mark(level, head, n.id, ExtraKit.SPOT_BED_HEAD);
        return true;
    }

    /** A patterned banner on the first free banner spot of the back wall. */
    private static boolean banner(ServerLevel level, Nest n, Extra e, long t) {
        Direction facing = frame(e).toWorld(Direction.NORTH);
        for (int i = 0; i < BANNERS; i++) {
            int spot = ExtraKit.SPOT_BANNER + i;
            BlockPos p = e.spot(spot);
            if (!free(level, p) || !NestAccess.loadedAround(level, p)) continue;
            ItemStack flag = Treasury.take(level, n, TrophyRules::banner);
            if (flag.m_41619_()) return false;
            DyeColor colour = ((BannerItem) flag.m_41720_()).m_40545_();
            BlockState state = wallBanner(colour).m_49966_().m_61124_(WallBannerBlock.f_57916_, facing);
            Mob phantom = NestManager.phantom(level);
            phantom.m_6027_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            // The banner must be able to stay on its spot. If it cannot, the placement fails, or
            // no banner block entity appears, the item goes back to the inbox.
            if (!state.m_60710_(level, p) || !OpSafety.placeWithEvent(level, p, state, phantom)
                    || !(level.m_7702_(p) instanceof BannerBlockEntity be)) {
                Treasury.intoInbox(level, n, flag, t);
                return false;
            }
            be.m_58489_(flag, colour);
            be.getPersistentData().m_128365_(MARK, markTag(n.id, spot));
            be.m_6596_();
            // The block entity changed after placement, so the update is sent again to show the
            // banner's new contents.
            level.m_7260_(p, state, state, 3);
            return true;
        }
        return false;
    }

    private static void mark(ServerLevel level, BlockPos p, int nest, int spot) {
        BlockEntity be = level.m_7702_(p);
        if (be != null) {
            be.getPersistentData().m_128365_(MARK, markTag(nest, spot));
            be.m_6596_();
        }
    }

    /** The room's cells as a box. */
    private static BoundingBox box(Extra e) {
        // dug() requires at least one cell, so the MAX/MIN starting values never reach the box.
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long c : e.cells) {
            int x = BlockPos.m_121983_(c), y = BlockPos.m_122008_(c), z = BlockPos.m_122015_(c);
            x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
            x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }

    // ------------------------------------------------------------------ taken, dissolved

    /** A survival player taking a trophy from its frame calls the nest. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getTarget() instanceof ItemFrame f) || f.m_31822_().m_41619_()
                || !(event.getEntity() instanceof ServerPlayer player) || !NestManager.isRealPlayer(player)
                || player.m_7500_() || !f.getPersistentData().m_128425_(MARK, 10)
                || !(f.m_9236_() instanceof ServerLevel level)) return;
        // Nests are looked up in the overworld, whatever the frame's own level.
        ServerLevel overworld = level.m_7654_() != null ? level.m_7654_().m_129783_() : level;
        Nest n = NestManager.byId(overworld, f.getPersistentData().m_128469_(MARK).m_128451_("Nest"));
        Extra e = n != null && n.isAlive() && !n.dissolved ? dug(n) : null;
        if (e == null) return;
        long now = overworld.m_46467_();
        // With an alarm at tick 1000, a taken trophy raises nothing until tick 1600. A stored time
        // later than now does not block.
        if (e.room.m_128441_("Alarm") && now >= e.room.m_128454_("Alarm")
                && now - e.room.m_128454_("Alarm") < ALARM_TICKS) return;
        e.room.m_128356_("Alarm", now);
        alarms++;
        Chronicle.note(overworld, n, "trophy_taken", 0, 0, player.m_36316_().getName());
        NestPopulation.alarm(overworld, n, NestPopulation.Alarm.TREASURY, f.m_20182_(), player);
        NestManager.data(overworld).m_77762_();
    }

    /** The nest is gone: its displays stay as ordinary ones, without its mark. */
    public static void abandon(ServerLevel level, Nest n) {
        // dug() ignores the switch, so marks are removed even with the trophy room turned off.
        // Spots in unloaded chunks keep their marks.
        Extra e = dug(n);
        if (e == null) return;
        for (int spot = 0; spot < ExtraKit.TROPHY_SPOTS.size(); spot++) {
            BlockPos p = e.spot(spot);
            BlockEntity be = NestAccess.loaded(level, p) ? NestAccess.blockEntity(level, p) : null;
            if (be != null && be.getPersistentData().m_128441_(MARK)) {
                be.getPersistentData().m_128473_(MARK);
                be.m_6596_();
            }
            if (!NestAccess.loaded(level, p)) continue;
            for (Entity x : level.m_6249_(null, new AABB(p).m_82400_(0.1),
                    x -> x.getPersistentData().m_128441_(MARK))) {
                x.getPersistentData().m_128473_(MARK);
            }
        }
    }

    /** The room's line for nest secrets: stands and frames up, trophies shown. */
    public static Component line(ServerLevel level, Nest n, Extra e) {
        int shown = 0;
        for (int i = 0; i < STANDS; i++) {
            ArmorStand s = stand(level, n, e, i);
            if (s != null) for (ItemStack x : s.m_6168_()) shown += x.m_41619_() ? 0 : 1;
        }
        for (int i = 0; i < FRAMES; i++) {
            ItemFrame f = frame(level, n, e, i);
            shown += f != null && !f.m_31822_().m_41619_() ? 1 : 0;
        }
        // The bed is counted once, by its foot.
        for (int spot : new int[]{ExtraKit.SPOT_BED_FOOT, ExtraKit.SPOT_BANNER, ExtraKit.SPOT_BANNER + 1,
                ExtraKit.SPOT_BANNER + 2}) {
            shown += markedDisplay(level, e.spot(spot)) ? 1 : 0;
        }
        return Component.m_237110_("zenrovel.command.secrets.trophies", Integer.bitCount(stands(e)),
                Integer.bitCount(frames(e)), shown, Integer.bitCount(gone(e)));
    }

    public static void clear() {
        alarms = 0;
    }
}
