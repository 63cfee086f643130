package com.zenrovel.merc;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.HomeRegistry;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestManager;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;
import com.zenrovel.reward.ModAdvancements;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Hiring a mercenary into a bed. The eligibility checks live in {@link #check}: the player's own base,
 * a free bed, the base not yet full, the registry under its cap.
 */
public final class Hiring {
    private Hiring() {}

    /** The head half of the bed at {@code pos}. */
    public static BlockPos head(BlockState state, BlockPos pos) {
        return state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD ? pos : pos.m_121945_(BedBlock.m_49557_(state));
    }

    /** The reason we cannot hire here, or null when we can. */
    @Nullable
    public static String check(ServerPlayer player, BlockPos head) {
        ServerLevel level = player.m_284548_();
        if (!SZConfig.mercsEnabled()) return "off";
        if (level.m_46791_() == Difficulty.PEACEFUL) return "peaceful";
        if (level.m_46472_() != Level.f_46428_) return "dimension";
        BlockPos base = NestManager.isRealPlayer(player) ? baseOf(level, player.m_20148_(), head) : null;
        if (base == null) return "not_home";
        MercRegistry reg = MercRegistry.of(level);
        // The bed check runs after this, so a bed freed here by a stale record passes it, and the
        // count below already excludes stale records.
        dropStale(level, reg, base); // stale records should not keep anyone from a fresh hire
        if (!free(level, head, null)) return "bed_taken";
        if (reg.countNear(base, 64.0) >= SZConfig.mercsMaxPerBase()) return "full";
        return reg.size() >= 1024 ? "registry_full" : null;
    }

    /** Removes stale records near the base and releases their beds. */
    private static void dropStale(ServerLevel level, MercRegistry reg, BlockPos base) {
        for (MercRegistry.Record rec : reg.near(base, 64.0)) {
            if (MercRegistry.stale(level, rec)) {
                reg.remove(rec.id);
                releaseBed(level, rec.bed);
                MercRegistry.changed(level);
            }
        }
    }

    /** The closest of this player's bases within 64 blocks of {@code pos}, or null when there is none. */
    @Nullable
    public static BlockPos baseOf(ServerLevel level, UUID player, BlockPos pos) {
        BlockPos best = null;
        // Starts at the 64-block limit, so a base farther than 64 blocks is never chosen; ties
        // keep the later base because the comparison is <=.
        double bestSq = 64.0 * 64.0;
        for (BlockPos b : NestManager.data(level).homes.basesOf(player)) {
            // The distance is horizontal only and measured from the block centre, so height
            // differences never exclude a base.
            double d = HomeRegistry.horizontalSq(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, b);
            if (d <= bestSq) { bestSq = d; best = b; }
        }
        return best;
    }

    /** True when this head is an unoccupied bed held by no merc, no player's respawn point and no claimed home POI. */
    public static boolean free(ServerLevel level, BlockPos head, @Nullable UUID except) {
        if (!NestAccess.loaded(level, head)) return false;
        BlockState state = level.m_8055_(head);
        if (!(state.m_60734_() instanceof BedBlock) || state.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) return false;
        if (state.m_61143_(BedBlock.f_49441_)) return false;
        if (MercRegistry.of(level).bedTaken(head, except)) return false;
        BlockPos foot = head.m_121945_(BedBlock.m_49557_(state));
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // Only players who set their spawn in the overworld are checked, since the bed
            // positions compared are overworld positions.
            if (p.m_8963_() == Level.f_46428_ && near(p.m_8961_(), head, foot)) return false;
        }
        for (HomeRegistry.Entry e : NestManager.data(level).homes.players().values()) {
            if (near(e.respawn, head, foot)) return false;
        }
        // A home POI with no free tickets left is already claimed.
        PoiManager poi = level.m_8904_();
        // A bed with no home POI at all counts as free; one with a POI counts as free only while
        // it still has a ticket left.
        return !poi.m_27091_(head, h -> h.m_203565_(PoiTypes.f_218060_)) || poi.m_148653_(head) > 0;
    }

    /** Chebyshev distance within which a respawn point counts as this bed. */
    public static final int RESPAWN_NEAR = 1;

    private static boolean near(@Nullable BlockPos p, BlockPos head, BlockPos foot) {
        // A respawn point on either half of the bed, or in any cell touching it diagonally, blocks
        // the bed; with RESPAWN_NEAR = 1 that is a 3x3x3 cube around each half.
        return p != null && (chebyshev(p, head) <= RESPAWN_NEAR || chebyshev(p, foot) <= RESPAWN_NEAR);
    }

    private static int chebyshev(BlockPos a, BlockPos b) {
        return Math.max(Math.abs(a.m_123341_() - b.m_123341_()), Math.max(Math.abs(a.m_123342_() - b.m_123342_()), Math.abs(a.m_123343_() - b.m_123343_())));
    }

    /** The closest free bed head within {@code range} of {@code center}, or null. */
    @Nullable
    public static BlockPos freeBedNear(ServerLevel level, BlockPos center, double range, @Nullable UUID except) {
        BlockPos best = null;
        double bestSq = range * range;
        int r = (int) Math.ceil(range);
        // The shift turns block coordinates into chunk coordinates and rounds down for negatives
        // too, so x from -17 to 15 covers chunks -2 to 0.
        for (int cx = (center.m_123341_() - r) >> 4; cx <= (center.m_123341_() + r) >> 4; cx++) {
            for (int cz = (center.m_123343_() - r) >> 4; cz <= (center.m_123343_() + r) >> 4; cz++) {
                // Only chunks that are already loaded are scanned.
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.m_62954_().values()) {
                    if (!(be instanceof BedBlockEntity)) continue;
                    if (be.m_58900_().m_61143_(BedBlock.f_49440_) != BedPart.HEAD) continue;
                    // This is the squared distance, compared with range squared; the cube of
                    // scanned chunks is wider than the sphere, so corner beds are dropped here.
                    double d = be.m_58899_().m_123331_(center);
                    if (d <= bestSq && free(level, be.m_58899_(), except)) {
                        bestSq = d;
                        // The returned position is an immutable copy of the block entity position.
                        best = be.m_58899_().m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /** Takes a free ticket of the bed's home POI, so the bed counts as claimed. */
    static void takeBed(ServerLevel level, BlockPos head) {
        PoiManager poi = level.m_8904_();
        if (NestAccess.loaded(level, head)
                && poi.m_27091_(head, h -> h.m_203565_(PoiTypes.f_218060_))
                && poi.m_148653_(head) > 0) {
            // Takes exactly one ticket, and only from the POI at this exact position.
            poi.m_217946_(h -> h.m_203565_(PoiTypes.f_218060_), (h, p) -> p.equals(head), head, 1);
        }
    }

    /** Releases the bed's home POI ticket. */
    static void releaseBed(ServerLevel level, BlockPos head) {
        PoiManager poi = level.m_8904_();
        // Releasing is skipped in unloaded chunks, so a stale record near an unloaded bed leaves
        // that bed's ticket as it was.
        if (NestAccess.loaded(level, head) && poi.m_27091_(head, h -> h.m_203565_(PoiTypes.f_218060_))) {
            poi.m_27154_(head);
        }
    }

    public record Result(@Nullable Mercenary merc, @Nullable String reason) {}

    /** Hires a mercenary of the given kind into the bed at {@code head}. */
    public static Result hire(ServerPlayer player, BlockPos head, MercKind kind) { return hire(player, head, kind, null); }

    public static Result hire(ServerPlayer player, BlockPos head, MercKind kind, @Nullable MercKind asked) {
        // When mercs are off globally, this check is skipped so that check reports the more
        // general "off" reason instead.
        if (SZConfig.mercsEnabled() && !SZConfig.mercsKindOn(kind)) return new Result(null, "kind_off");
        String why = check(player, head);
        if (why != null) return new Result(null, why);
        ServerLevel level = player.m_284548_();
        kind = Friends.pick(level, player, kind, asked);
        BlockPos base = baseOf(level, player.m_20148_(), head);
        Mercenary merc = ModEntities.MERCENARY.get().m_20615_(level);
        // Both are checked again here because this runs after the kind pick and state may have
        // changed; "off" covers any failure to create the entity or find the base.
        if (merc == null || base == null) return new Result(null, "off");

        BlockState state = level.m_8055_(head);
        BlockPos foot = head.m_121945_(BedBlock.m_49557_(state));

        // Stand it on a nearby cell, facing a random direction.
        Vec3 at = standCell(level, head, foot, merc);
        // Yaw is uniform in 0 to 360 degrees; pitch stays level.
        merc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360F, 0F);
        merc.setup(kind, player, head, base, level.f_46441_.m_188503_(64), ModDays.day(level));

        if (!level.m_7967_(merc)) return new Result(null, "off");
        // The POI ticket is taken only after the entity is in the world, so a failed spawn never
        // leaves a bed claimed with no merc in it.
        takeBed(level, head);
        merc.writeRecord();

        level.m_5594_(null, merc.m_20183_(), ModSounds.MERC_HIRED.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
        level.m_5594_(null, merc.m_20183_(), SoundEvents.f_11699_, SoundSource.NEUTRAL, 0.25F, 1.4F);

        player.m_213846_(Component.m_237110_("zenrovel.merc.hire.hired", merc.m_7755_(), Component.m_237115_("zenrovel.merc.kind." + kind.id()))
                .m_130940_(ChatFormatting.GREEN));
        player.m_213846_(Component.m_237115_("zenrovel.merc.hire.hint." + kind.id())
                .m_130940_(ChatFormatting.GRAY));
        ModAdvancements.grant(player, "mercenary_hired");
        if (kind.secret()) Friends.hired(player, merc);
        return new Result(merc, null);
    }

    /**
     * The cell within two blocks of the foot, closest to it, with sturdy ground and room for the merc;
     * otherwise on top of the foot.
     */
    private static Vec3 standCell(ServerLevel level, BlockPos head, BlockPos foot, Mercenary merc) {
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        // Scans a 5x5 area around the foot on three levels, from one below the foot to one above
        // it, 75 cells in all.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int dy = -1; dy <= 1; dy++) {
            BlockPos cell = foot.m_7918_(dx, dy, dz);
            if (cell.equals(head) || cell.equals(foot) || !NestAccess.loaded(level, cell)) continue;
            // The block below must have a sturdy top face, so slabs or fences with partial tops
            // are skipped.
            if (!level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP)) continue;
            Vec3 at = Vec3.m_82539_(cell);
            if (!level.m_45756_(merc, merc.m_6095_().m_20585_(at.f_82479_, at.f_82480_, at.f_82481_))) continue;
            double d = at.m_82557_(Vec3.m_82539_(foot));
            if (d < bestSq) { bestSq = d; best = at; }
        }
        // The fallback stands the merc 0.5625 above the foot's centre, which is the top surface of
        // a bed 9/16 of a block tall.
        return best != null ? best : Vec3.m_82539_(foot).m_82520_(0, 0.5625, 0);
    }
}
