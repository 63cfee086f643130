package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.merc.EngineerPosts;
import com.zenrovel.merc.Mercenary;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.network.ShakePacket;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The Tsar Mortar: a large mortar worked by a crew of three — a <em>wheel</em> man who
 * cranks the reload, a <em>loader</em> who carries the shell in, and a <em>gunner</em>
 * who aims (a player or a non-player aimer). It fires only when all three are present.
 *
 * <p>Big shells only ({@link #accepts}); it stands on a 2×2 block footprint.</p>
 */
public class TsarMortar extends Mortar {

    /** LOAD progress 0..100; CARRIER id (-1 none). */
    private static final EntityDataAccessor<Integer> LOAD =
            SynchedEntityData.m_135353_(TsarMortar.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CARRIER =
            SynchedEntityData.m_135353_(TsarMortar.class, EntityDataSerializers.f_135028_);
    /** AIMER id (-1 none): the non-player crew member currently aiming. */
    private static final EntityDataAccessor<Integer> AIMER =
            SynchedEntityData.m_135353_(TsarMortar.class, EntityDataSerializers.f_135028_);
    /** SOLID: whether the hull collides, mirrored from the config for the client. */
    private static final EntityDataAccessor<Boolean> SOLID =
            SynchedEntityData.m_135353_(TsarMortar.class, EntityDataSerializers.f_135035_);

    /** Shell speed of the arc. */
    public static final double SPEED = 2.08;
    /** The Tsar's firing arc. */
    public static final Mortar.Arc ARC =
            new Mortar.Arc(SPEED, 45f, 77f, 1.0, 1.0);
    /** Hits needed to break it. */
    public static final int HITS = 10;

    public static final double SPACING = 3.0;

    /** The passenger seat's setback behind the centre. */
    public static final double SEAT_BACK = 0.95;
    public static final double SEAT_Y = 0.5;
    /** Crew spots: distance out from the centre, and sideways offset behind the gun. */
    public static final double SPOT_OUT = 1.55;
    public static final double SPOT_SIDE = 0.55;
    /** Past this much offset along the sideways axis, a click picks a side role. */
    public static final double ROLE_SPLIT = 0.35;

    /** Screen shake sent on firing: strength and duration in ticks. */
    public static final float MUZZLE_SHAKE = 0.3f;
    public static final int MUZZLE_SHAKE_TICKS = 8;

    /** Client wheel spin per tick while reloading. */
    public static final float WHEEL_SPIN = 0.22f;

    /** Test probe: the missing roles named by the last crew report. */
    @Nullable
    public static List<TsarCrew.Role> testMissing = null;

    /** Test probe: loads completed. */
    public static int testCarries = 0;

    public static void clear() {
        testMissing = null;
        testCarries = 0;
    }

    /** The posted crew claims. */
    private final TsarCrew posted = new TsarCrew();

    /** Last admitted carrier/aimer with a stamp; presence reads go through {@link #present}. */
    private int carrierId = -1;
    private int aimerId = -1;
    /**
     * Half of Long.MIN_VALUE keeps the subtraction "now - stamp" from overflowing, and it stays
     * far outside the 20-tick window, so nobody counts as present at the start.
     */
    private long carrierAt = Long.MIN_VALUE / 2;
    private long aimerAt = Long.MIN_VALUE / 2;
    /** Ticks spent carrying toward the current load. */
    private int carried;
    /** The last {@link #m_7111_} click, so {@link #m_6096_} can use its exact hit point. */
    private int clickBy = -1;
    private long clickAt = Long.MIN_VALUE / 2;
    @Nullable
    private Vec3 clickPoint;
    /** Wheel rotation, client cosmetic: spins while reloading. */
    public float wheel;
    public float wheelO;
    /** Client: the synced LOAD this and last tick, for smooth rendering. */
    public float loadNow;
    public float loadO;

    public TsarMortar(EntityType<? extends TsarMortar> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(LOAD, 0);
        this.f_19804_.m_135372_(CARRIER, -1);
        this.f_19804_.m_135372_(AIMER, -1);
        this.f_19804_.m_135372_(SOLID, true);
    }

    // ---- Mortar hooks ---------------------------------------------------------------

    /** The arc, with the test shell speed override if set. */
    @Override
    public Mortar.Arc arc() {
        // A positive test speed replaces the arc's speed. Zero or below keeps the normal arc.
        return SZConfig.testShellSpeed > 0.0 ? ARC.at(SZConfig.testShellSpeed) : ARC;
    }

    @Override
    public float shellSpeed() { return (float) arc().speed(); }

    @Override
    protected double blastRadius() { return SZConfig.huntersTsarRadius(); }

    @Override
    public int rackSize() { return 8; }

    /** Reload cooldown from config, at least one tick. */
    @Override
    public int reloadTicks() { return Math.max(1, SZConfig.huntersTsarReloadTicks()); }

    /** Ticks of carrying needed for a full load, from config, at least one tick. */
    public int loadTicks() { return Math.max(1, SZConfig.huntersTsarLoadTicks()); }

    @Override
    public boolean accepts(ItemStack stack, int side) { return ShellKind.of(stack) == ShellKind.BIG; }

    @Override
    protected String refusal(ItemStack held) { return "zenrovel.tsar.only_big"; }

    @Override
    public int hitsToBreak() { return HITS; }

    @Override
    public Item item() { return ModItems.TSAR_MORTAR.get(); }

    @Override
    protected Component title() { return Component.m_237115_("container.zenrovel.tsar_mortar"); }

    // ---- Crew stations ----------------------------------------------------------------

    /** The facing direction. */
    public Vec3 forward() { return Vec3.m_82498_(0.0f, baseYaw()); }

    /** The sideways axis. */
    public Vec3 right() {
        // This converts degrees to radians, giving the sideways axis as the facing rotated a
        // quarter turn.
        float yaw = baseYaw() * 0.017453292F;
        return new Vec3(-Mth.m_14089_(yaw), 0.0, -Mth.m_14031_(yaw));
    }

    /** The 2×2 block footprint. */
    public List<BlockPos> cells() {
        // Subtracting 0.5 from the centre picks the lower-left cell of a 2×2 footprint that is
        // centred on a block corner.
        int x0 = Mth.m_14107_(m_20185_() - 0.5);
        int z0 = Mth.m_14107_(m_20189_() - 0.5);
        // The 0.01 nudge keeps a hull sitting exactly on a block top in that block's layer, not
        // the one below.
        int y = Mth.m_14107_(m_20186_() + 0.01);
        return List.of(new BlockPos(x0, y, z0), new BlockPos(x0 + 1, y, z0),
                new BlockPos(x0, y, z0 + 1), new BlockPos(x0 + 1, y, z0 + 1));
    }

    /** Where each crew role stands. */
    public Vec3 spot(TsarCrew.Role role) {
        Vec3 f = forward();
        Vec3 r = right();
        Vec3 c = m_20182_();
        return switch (role) {
            case WHEEL -> c.m_82549_(r.m_82490_(-SPOT_OUT));
            case LOADER -> c.m_82549_(f.m_82490_(-SPOT_OUT)).m_82549_(r.m_82490_(SPOT_SIDE));
            case GUNNER -> c.m_82549_(f.m_82490_(-SPOT_OUT)).m_82549_(r.m_82490_(-SPOT_SIDE));
        };
    }

    /** Which side role a position relative to the hull means, or null near the centre line. */
    @Nullable
    public TsarCrew.Role roleAt(Vec3 rel) {
        // Projects the offset onto the sideways axis; only its x and z matter, so height never
        // changes the role.
        double side = rel.f_82479_ * right().f_82479_ + rel.f_82481_ * right().f_82481_;
        // Negative offsets are on the wheel side, which matches spot(WHEEL) lying at minus
        // SPOT_OUT along right().
        if (side < -ROLE_SPLIT) return TsarCrew.Role.WHEEL;
        if (side > ROLE_SPLIT) return TsarCrew.Role.LOADER;
        return null;
    }

    // ---- Footprint --------------------------------------------------------------------

    /** Sturdy footing under at least two of the four cells. */
    @Override
    public boolean supported() {
        int sturdy = 0;
        for (BlockPos cell : cells()) {
            BlockPos below = cell.m_7495_();
            // Unloaded support counts as present.
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel server
                    && NestAccess.loaded(server, below)
                    && !m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP)) {
                continue;
            }
            sturdy++;
        }
        // Two of the four cells with sturdy footing are enough, so the hull may hang over an edge
        // by half.
        return sturdy >= 2;
    }

    @Override
    public List<BlockPos> feedCells() {
        // Each of the four cells adds itself and the block below it: 8 positions.
        List<BlockPos> out = new ArrayList<>(8);
        for (BlockPos cell : cells()) {
            out.add(cell);
            out.add(cell.m_7495_());
        }
        return out;
    }

    @Override
    public boolean standsIn(BlockPos cell) { return cells().contains(cell); }

    /** Neighbour signal updates for all four cells. */
    @Override
    protected void signalChanged() {
        for (BlockPos cell : cells()) m_9236_().m_46717_(cell, Blocks.f_50016_);
    }

    // ---- Hull & passenger -------------------------------------------------------------

    @Override
    public boolean m_5829_() {
        // A hull that has been removed never collides.
        if (m_213877_()) return false;
        // The client cannot read the server config, so it uses the SOLID flag that the server
        // mirrors each tick.
        return m_9236_().f_46443_ ? this.f_19804_.m_135370_(SOLID) : com.zenrovel.SZConfig.fortSolidEngines();
    }

    @Override
    public double m_6048_() { return SEAT_Y; }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!m_20363_(passenger)) return;
        // The rear seat.
        Vec3 back = Vec3.m_82498_(0.0f, m_146908_()).m_82490_(-SEAT_BACK);
        move.m_20372_(passenger, m_20185_() + back.f_82479_,
                m_20186_() + m_6048_() + passenger.m_6049_(),
                m_20189_() + back.f_82481_);
    }

    /** First safe dismount spot behind or beside the hull (checked in order), else the default. */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        Vec3 f = forward();
        Vec3 r = right();
        Vec3 c = m_20182_();
        Vec3[] spots = {
                c.m_82549_(f.m_82490_(-1.6)),
                c.m_82549_(f.m_82490_(-1.6)).m_82549_(r.m_82490_(-0.9)),
                c.m_82549_(f.m_82490_(-1.6)).m_82549_(r.m_82490_(0.9)),
                c.m_82549_(r.m_82490_(-1.6)),
                c.m_82549_(r.m_82490_(1.6))};
        // Spots are tried in order: straight behind, behind-left, behind-right, then the two
        // sides.
        for (Vec3 at : spots) {
            Vec3 safe = DismountHelper.m_38441_(
                    passenger.m_6095_(), m_9236_(), BlockPos.m_274446_(at), true);
            if (safe != null) return safe;
        }
        return super.m_7688_(passenger);
    }

    // ---- Load & cranking ----------------------------------------------------------------

    /** Load progress 0..100 (synced). */
    public int load() { return this.f_19804_.m_135370_(LOAD); }

    public int carrierId() {
        // The client reads the synced value, while the server checks that the carrier is still
        // present, so a stale id gives -1.
        return m_9236_().f_46443_ ? this.f_19804_.m_135370_(CARRIER) : (carrier() != null ? carrierId : -1);
    }

    /** The live aimer's id, or -1. */
    public int aimerId() {
        return m_9236_().f_46443_ ? this.f_19804_.m_135370_(AIMER) : (aimer() != null ? aimerId : -1);
    }

    /** The posted claims. */
    public TsarCrew posted() { return posted; }

    /** Claim or renew a role for a mercenary bonded to this gun; null otherwise or off-server. */
    @Nullable
    public TsarCrew.Role roleOf(Mercenary m) {
        // A claim is made only when the mercenary's engine id is this gun's UUID.
        return m_9236_() instanceof net.minecraft.server.level.ServerLevel server
                && m_20148_().equals(m.engineId())
                ? posted.assign(server, this, m) : null;
    }

    /** Cranking frees the worker from any carrier or aimer post. */
    @Override
    public boolean crank(LivingEntity who) {
        if (!mayCrank(who)) return false;
        if (!m_9236_().f_46443_) {
            // The entity ids are cleared only on the server; on the client the synced CARRIER and
            // AIMER values are what get read.
            if (carrierId == who.m_19879_()) carrierId = -1;
            if (aimerId == who.m_19879_()) aimerId = -1;
        }
        return super.crank(who);
    }

    /** Take (or renew) the carrier post. */
    public boolean carry(LivingEntity who) {
        if (!mayCrank(who)) return false;
        if (!m_9236_().f_46443_) {
            // A worker holds one post at a time: taking the carrier post drops the crank and the
            // aimer post.
            leaveCrank(who);
            if (aimerId == who.m_19879_()) aimerId = -1;
            carrierId = who.m_19879_();
            carrierAt = m_9236_().m_46467_();
        }
        return true;
    }

    /** Take (or renew) the aimer post; players aim as gunners instead. */
    public boolean aimBy(LivingEntity who) {
        // Players never take the aimer post; they count as gunners through the gunner argument to
        // missing().
        if (mayCrank(who) && !(who instanceof Player)) {
            if (!m_9236_().f_46443_) {
                leaveCrank(who);
                if (carrierId == who.m_19879_()) carrierId = -1;
                aimerId = who.m_19879_();
                aimerAt = m_9236_().m_46467_();
            }
            return true;
        }
        return false;
    }

    public boolean carrying(LivingEntity who) {
        long ago = m_9236_().m_46467_() - carrierAt;
        // This uses the same 20-tick window as present(), but it checks only the id and the stamp,
        // not mayCrank.
        return carrierId == who.m_19879_() && ago >= 0L && ago <= 20L;
    }

    @Nullable
    public LivingEntity carrier() { return present(carrierId, carrierAt); }

    @Nullable
    public LivingEntity aimer() { return SZConfig.huntersMortarCrewFires() ? present(aimerId, aimerAt) : null; }

    /** The entity if it was stamped within the last second and may still crank. */
    @Nullable
    private LivingEntity present(int id, long at) {
        long ago = m_9236_().m_46467_() - at;
        // A stamp is good for 20 ticks, about a second, so the carrier and aimer must renew their
        // posts each second or drop out. A stamp ahead of the world clock (ago < 0) is not
        // counted.
        if (id >= 0 && ago >= 0L && ago <= 20L) {
            return m_9236_().m_6815_(id) instanceof LivingEntity who && mayCrank(who) ? who : null;
        }
        return null;
    }

    /** The crew roles not currently filled. */
    public List<TsarCrew.Role> missing(@Nullable Player gunner) {
        List<TsarCrew.Role> out = new ArrayList<>(3);
        if (gunner == null && aimer() == null) out.add(TsarCrew.Role.GUNNER);
        // The WHEEL slot is filled by the one cranking, reported by loader(); LOADER is filled by
        // the carrier.
        if (loader() == null) out.add(TsarCrew.Role.WHEEL);
        if (carrier() == null) out.add(TsarCrew.Role.LOADER);
        return out;
    }

    @Override
    @Nullable
    protected Component crewShort(@Nullable Player gunner) {
        // testMissing is set only when something is missing, so a full crew leaves the last report
        // as it was.
        List<TsarCrew.Role> missing = missing(gunner);
        if (missing.isEmpty()) return null;
        testMissing = missing;
        MutableComponent names = Component.m_237119_();
        for (int i = 0; i < missing.size(); i++) {
            if (i > 0) names.m_130946_(", ");
            names.m_7220_(missing.get(i).title());
        }
        return Component.m_237110_("zenrovel.tsar.crew", new Object[]{names});
    }

    @Override
    protected boolean crewReady() { return missing(null).isEmpty(); }

    @Override
    public boolean charged() { return reload() == 0 && load() >= 100; }

    /**
     * Ticks left are the remaining reload plus any carrying still owed; e.g. reload 5, 40 load
     * ticks and 30 carried gives 15.
     */
    @Override
    public int readyIn() { return reload() + Math.max(0, loadTicks() - carried); }

    /** A wheel sound about once a second while cranking. */
    @Override
    protected void crankSound(int reload, int left) {
        // Both counts are measured up from zero (reloadOf() minus what is left), so they rise as
        // the crank turns.
        int done = reloadOf() - reload;
        int now = reloadOf() - left;
        // The sound plays when the cranked count crosses 11, 31, 51 and so on; e.g. going from 10
        // to 12 done gives floorDiv(21,20)=1 against floorDiv(19,20)=0, so it sounds once.
        if (left > 0 && Math.floorDiv(now + 9, 20) > Math.floorDiv(done + 9, 20)) {
            m_5496_(ModSounds.TSAR_WHEEL.get(), 0.9F, 0.7F + f_19796_.m_188501_() * 0.1F);
        }
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) {
        if (!m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND) {
            clickBy = player.m_19879_();
            clickAt = m_9236_().m_46467_();
            clickPoint = at;
        }
        ItemStack held = player.m_21120_(hand);
        if (loads(held) && player.m_20202_() != this && !player.m_36341_()) {
            if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
            int side = sideAt(at);
            // A shell the rack refuses skips this check and goes straight to load(), which deals
            // with the refusal.
            if (accepts(held, side) && !room(side, held)) {
                // If the clicked rack is full, the shell goes to the other rack when that has
                // room. When both are full, a main-hand click works the role on the clicked side
                // instead.
                if (room(1 - side, held)) {
                    side = 1 - side;
                } else if (hand == InteractionHand.MAIN_HAND) {
                    // Both racks full: the click works the role at that side instead.
                    act(player, roleAt(at));
                    return InteractionResult.CONSUME;
                }
            }
            load(player, side, held);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    private boolean room(int side, ItemStack held) {
        ItemStack rack = rack(side);
        // Stacks only with matching items, and never holds more than rackSize() (8).
        return (rack.m_41619_() || ItemStack.m_150942_(rack, held)) && rack.m_41613_() < rackSize();
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Sneak-click opens the GUI.
        if (player.m_36341_()) {
            if (player instanceof ServerPlayer sp) openMenu(sp);
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        if (hand != InteractionHand.MAIN_HAND || loads(player.m_21205_()) || player.m_20202_() == this) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // A bare-handed click on foot may be an engineer post claim.
        if (!player.m_20159_() && player.m_21205_().m_41619_()
                && player instanceof ServerPlayer sp && EngineerPosts.clicked(sp, this)) {
            return InteractionResult.CONSUME;
        }
        // Keep doing the job already in hand.
        if (cranking(player)) {
            crank(player);
            return InteractionResult.CONSUME;
        }
        if (carrying(player)) {
            carry(player);
            return InteractionResult.CONSUME;
        }
        // Pick the role by the exact hit point when known, else by the player's position.
        boolean noted = clickBy == player.m_19879_() && clickAt == m_9236_().m_46467_() && clickPoint != null;
        // The stored click point and the offset fallback are both relative to the hull centre,
        // which is the frame roleAt expects.
        TsarCrew.Role at = roleAt(noted ? clickPoint : player.m_20182_().m_82546_(m_20182_()));
        if (at != null) {
            return act(player, at) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        // Centre line: take the seat.
        if (m_20160_() || player.m_20159_()) return InteractionResult.PASS;
        return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    private boolean act(LivingEntity who, @Nullable TsarCrew.Role role) {
        return role == TsarCrew.Role.WHEEL ? crank(who) : role == TsarCrew.Role.LOADER && carry(who);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            wheelO = wheel;
            // Spin is cosmetic: the wheel turns while a crew is at the gun and the reload is still
            // running.
            if (crew() >= 0 && reload() > 0) wheel += WHEEL_SPIN;
            loadO = loadNow;
            loadNow = load();
            return;
        }
        if (m_213877_()) return;
        LivingEntity c = carrier();
        LivingEntity g = aimer();
        sync(CARRIER, c != null ? c.m_19879_() : -1);
        sync(AIMER, g != null ? g.m_19879_() : -1);
        // The flag is written only on a change, to avoid resyncing it every tick.
        if (this.f_19804_.m_135370_(SOLID) != SZConfig.fortSolidEngines()) {
            this.f_19804_.m_135381_(SOLID, SZConfig.fortSolidEngines());
        }
        // The carrier fills the load once reloaded and shells are on hand.
        if (reload() == 0 && load() < 100 && c != null && hasShells()) {
            // The start sound plays only on the first carried tick, since carried is zeroed only
            // when the gun fires.
            if (carried == 0) m_5496_(SoundEvents.f_11677_, 1.0F, 0.6F);
            carried++;
            int percent = Math.min(100, carried * 100 / loadTicks());
            this.f_19804_.m_135381_(LOAD, percent);
            if (percent >= 100) {
                testCarries++;
                m_5496_(SoundEvents.f_12055_, 1.0F, 0.6F);
            }
        }
    }

    private void sync(EntityDataAccessor<Integer> key, int value) {
        // The value is written only when it differs, so an unchanged id does not cause a resync.
        if (this.f_19804_.m_135370_(key) != value) this.f_19804_.m_135381_(key, value);
    }

    /** Muzzle blast: smoke, a ring of dust, the firing sound and a screen shake; the load resets. */
    @Override
    protected void fired(ServerLevel server, Mortar.Solution sol) {
        Vec3 muzzle = sol.start();
        server.m_8767_(ParticleTypes.f_123755_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                30, 0.6, 0.3, 0.6, 0.03);
        server.m_8767_(ParticleTypes.f_123759_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                16, 0.4, 0.2, 0.4, 0.06);
        for (int i = 0; i < 24; i++) {
            float a = i * 6.2831855F / 24.0F;
            server.m_8767_(ParticleTypes.f_123777_, muzzle.f_82479_ + Mth.m_14089_(a) * 0.9, muzzle.f_82480_,
                    muzzle.f_82481_ + Mth.m_14031_(a) * 0.9, 0,
                    Mth.m_14089_(a) * 0.12, 0.01, Mth.m_14031_(a) * 0.12, 1.0);
        }
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.TSAR_FIRE.get(),
                SoundSource.PLAYERS, 5.0F, 0.6F + f_19796_.m_188501_() * 0.08F);
        ShakePacket.send(server, muzzle, MUZZLE_SHAKE, MUZZLE_SHAKE_TICKS);
        // The load progress and the carried count are both reset together after each shot.
        this.f_19804_.m_135381_(LOAD, 0);
        carried = 0;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Crew", posted.save());
        tag.m_128405_("Carried", carried);
        tag.m_128405_("Load", load());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        posted.load(tag.m_128469_("Crew"));
        // Saved values are clamped on load: carried to 0 or more, and LOAD to 0..100.
        carried = Math.max(0, tag.m_128451_("Carried"));
        this.f_19804_.m_135381_(LOAD, Mth.m_14045_(tag.m_128451_("Load"), 0, 100));
    }
}
