package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.hq.Hq;
import com.zenrovel.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A nest's war map. Three placements:
 *  - WALL (hung on a wall),
 *  - TABLE (laid flat on a table),
 *  - SMALL (a compact standing map).
 * The map removes itself once its nest's headquarters no longer wants it.
 */
public class WarMapEntity extends Entity {

    public static final int WALL = 0;
    public static final int TABLE = 1;
    public static final int SMALL = 2;

    private static final EntityDataAccessor<Integer> NEST =
            SynchedEntityData.m_135353_(WarMapEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MAP =
            SynchedEntityData.m_135353_(WarMapEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> VARIANT =
            SynchedEntityData.m_135353_(WarMapEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> FACING =
            SynchedEntityData.m_135353_(WarMapEntity.class, EntityDataSerializers.f_135027_);

    /** Half the thickness of the map's bounding box. */
    private static final double THIN = 0.03125D;

    private int spot; // spot index; 20 and above belong to villages
    private int shape;
    private int face;

    public WarMapEntity(EntityType<? extends WarMapEntity> type, Level level) {
        super(type, level);
        // Gravity is switched off, so a map only moves when it moves itself.
        m_20242_(true); // maps hang in place and never fall
    }

    /** Creates the map for the given nest and spot, shaped as {@code variant} facing {@code facing}, at {@code at}. */
    public static WarMapEntity create(Level level, int nestId, int mapId, int spot,
                                      int variant, Direction facing, Vec3 at) {
        WarMapEntity e = new WarMapEntity(ModEntities.WAR_MAP.get(), level);
        e.spot = spot;
        e.f_19804_.m_135381_(NEST, nestId);
        e.f_19804_.m_135381_(MAP, mapId);
        e.setShape(variant, facing);
        e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        return e;
    }

    /**
     * Where to place the map in {@code cell}: shifted against {@code facing} toward the cell's edge,
     * at the top of the cell for {@link #WALL}, just above the cell's floor for {@link #TABLE},
     * and at the cell's centre height otherwise.
     */
    public static Vec3 placeAt(BlockPos cell, int variant, Direction facing) {
        Vec3 c = Vec3.m_82512_(cell);
        Vec3 p;
        switch (variant) {
            // A wall map sits 0.46875 toward the cell's edge, against the facing, and its centre
            // sits one block above the cell's floor, which is the top of the cell.
            case WALL -> p = new Vec3(c.f_82479_ - facing.m_122429_() * 0.46875D, cell.m_123342_() + 1D,
                    c.f_82481_ - facing.m_122431_() * 0.46875D);
            // A table map is shifted a full half block to the cell's edge and raised by THIN, so
            // the thin box rests on the cell's floor.
            case TABLE -> p = new Vec3(c.f_82479_ - facing.m_122429_() * 0.5D, cell.m_123342_() + THIN,
                    c.f_82481_ - facing.m_122431_() * 0.5D);
            default -> p = new Vec3(c.f_82479_ - facing.m_122429_() * 0.46875D, c.f_82480_,
                    c.f_82481_ - facing.m_122431_() * 0.46875D);
        }
        return p;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(NEST, 0);
        f_19804_.m_135372_(MAP, 0);
        f_19804_.m_135372_(VARIANT, (byte) 0);
        // SOUTH is the default facing until setShape or a synced value replaces it.
        f_19804_.m_135372_(FACING, (byte) Direction.SOUTH.m_122416_());
    }

    public int nestId() { return f_19804_.m_135370_(NEST); }

    public int mapId() { return f_19804_.m_135370_(MAP); }

    public void setMap(int mapId) { f_19804_.m_135381_(MAP, mapId); }

    public int spot() { return spot; }

    public int variant() { return shape; }

    public Direction facing() { return Direction.m_122407_(face); }

    private void setShape(int variant, Direction facing) {
        // The variant is clamped into WALL..SMALL, so an out-of-range saved or passed value
        // becomes the nearest valid shape, for example 7 becomes SMALL.
        this.shape = Math.max(WALL, Math.min(SMALL, variant));
        this.face = facing.m_122416_();
        f_19804_.m_135381_(VARIANT, (byte) shape);
        f_19804_.m_135381_(FACING, (byte) face);
        // The box depends on shape and facing, so it must be recomputed after both change; the
        // position does not move.
        m_20011_(m_142242_());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Clients learn the shape only through synced data, so when either byte arrives the cached
        // fields and the bounding box are rebuilt from it; without this a client box would keep
        // the default shape.
        if (VARIANT.equals(key) || FACING.equals(key)) {
            shape = f_19804_.m_135370_(VARIANT);
            face = f_19804_.m_135370_(FACING);
            m_20011_(m_142242_());
        }
    }

    /** The painted face's width in blocks. */
    public double width() {
        return shape == WALL ? 3D : (shape == TABLE ? 2D : 1D);
    }

    /** The painted face's height in blocks. */
    public double height() {
        return shape == WALL ? 2D : (shape == TABLE ? 2D : 1D);
    }

    @Override
    protected AABB m_142242_() {
        Vec3 p = m_20182_();
        final Direction d = facing();
        final double w = width() / 2D;
        final double h = height() / 2D;
        // A table map lies flat, so its width runs along x, its height along z, and only the
        // vertical extent is thin.
        if (shape == TABLE) {
            return new AABB(p.f_82479_ - w, p.f_82480_ - THIN, p.f_82481_ - h,
                    p.f_82479_ + w, p.f_82480_ + THIN, p.f_82481_ + h);
        }
        // Upright maps are thin along the facing axis and span the width along the other
        // horizontal axis; for a WALL map facing north, the box is 3 wide in x, 0.0625 deep in z
        // and 2 tall.
        final double hx = d.m_122434_() == Direction.Axis.X ? THIN : w;
        final double hz = d.m_122434_() == Direction.Axis.Z ? THIN : w;
        return new AABB(p.f_82479_ - hx, p.f_82480_ - h, p.f_82481_ - hz,
                p.f_82479_ + hx, p.f_82480_ + h, p.f_82481_ + hz);
    }

    @Override
    public void m_8119_() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // Every 100 ticks, remove the map once it is no longer wanted.
        if ((f_19797_ + m_19879_()) % 100 == 0 && !wanted(level)) m_146870_();
    }

    /** Does this map still earn its place? */
    private boolean wanted(ServerLevel level) {
        // Spot indices of 20 and above are village spots, so their maps are kept only while
        // village headquarters are enabled, while lower spots follow the plain map setting.
        final boolean village = spot >= 20;
        if (!SZConfig.hqEnabled() || !(village ? SZConfig.hqVillages() : SZConfig.hqMap())) return false;
        // With no server available, the map counts as unwanted and is removed.
        if (level.m_7654_() == null) return false;
        final Nest n = NestManager.byId(level.m_7654_().m_129783_(), nestId());
        // The map is kept only while its nest exists, is alive, has not dissolved and its
        // headquarters reports a result.
        return n != null && n.isAlive() && !n.dissolved && Hq.done(n) != null;
    }

    // === inert: cannot be hurt, pushed or moved by anything but itself ===
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_7313_(Entity attacker) { return true; }
    @Override public boolean m_6128_() { return true; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6063_() { return false; }
    @Override public void m_5997_(double x, double y, double z) {}
    /**
     * Only self-driven movement goes through; pistons, shulkers and other outside movers are
     * ignored.
     */
    @Override public void m_6478_(MoverType type, Vec3 movement) { if (type == MoverType.SELF) super.m_6478_(type, movement); }
    @Override public boolean m_6072_() { return false; }
    @Override public boolean m_6051_() { return false; }
    @Override public void m_8038_(ServerLevel level, LightningBolt bolt) {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(NEST, tag.m_128451_("Nest"));
        f_19804_.m_135381_(MAP, tag.m_128451_("Map"));
        this.spot = tag.m_128451_("Spot");
        // The shape goes through setShape, so loaded values are clamped, synced and given a
        // matching bounding box.
        setShape(tag.m_128445_("Variant"), Direction.m_122407_(tag.m_128445_("Facing")));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Nest", f_19804_.m_135370_(NEST));
        tag.m_128405_("Map", f_19804_.m_135370_(MAP));
        tag.m_128405_("Spot", spot);
        // Both values are saved as bytes; readAdditional reads them back with the same byte calls.
        tag.m_128344_("Variant", (byte) shape);
        tag.m_128344_("Facing", (byte) face);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
