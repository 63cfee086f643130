/*
 * A projectile fired either by a zombie mortar or by a hunter's mortar, which flies under its own
 * gravity, whistles as it passes its peak, and bursts when it hits a block or an accepted entity
 * or when it outlives LIFE. A burst calls MortarBlast, then either removes the shell or turns it
 * into a still, gravity-free spent shell that stays for a set number of ticks to drive a flame
 * ring and, if a patch burns, MortarBlast's patch effects each tick. The synced KIND and SPENT
 * values let the client choose trail particles, while the remaining state lives only on the server
 * and is kept in saved data so a reloaded shell resumes in the same phase.
 */
package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.ZombieMortar;
import com.zenrovel.horde.WarnRing;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.registry.ModEntities;
import com.zenrovel.registry.ModSounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A mortar shell: bursts on impact or when its life runs out. */
public class MortarShell extends ThrowableProjectile {
    /**
     * Synced so the client, which has none of the private fields, can still pick the trail
     * particle by kind and see the shell as spent.
     */
    private static final EntityDataAccessor<Byte> KIND = SynchedEntityData.m_135353_(MortarShell.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Boolean> SPENT = SynchedEntityData.m_135353_(MortarShell.class, EntityDataSerializers.f_135035_);

    /**
     * Compared with a strict greater-than against the tick count, so a shell that hits nothing
     * bursts on tick 201.
     */
    public static final int LIFE = 200;       // ~10s unspent
    public static final int FLAMES = 60;      // a fire shell's flame ring when no patch burns
    private boolean auto;
    private boolean whistled;
    private boolean patch;     // burns as a fire patch, not just a ring
    /**
     * Counts down by one per spent tick, and the shell is discarded once it reaches zero; a patch
     * or ring lasting 60 ticks therefore gets 60 ticks of effects.
     */
    private int flames;        // after impact: ticks left for the patch/ring

    public MortarShell(EntityType<? extends MortarShell> type, Level level) {
        super(type, level);
    }

    /** A shell leaving a zombie mortar, warning at the landing point of its aimed charge. */
    public static MortarShell zombieShot(Level level, Vec3 at, Vec3 dir, float speed,
                                         Vec3 landing, double radius) {
        // No owner is set here, and the kind is always ROUND; the warn point and radius are kept
        // only for the warning dust while the shell flies.
        MortarShell shell = new MortarShell(ModEntities.MORTAR_SHELL.get(), level);
        shell.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        shell.f_19804_.m_135381_(KIND, ShellKind.ROUND.id());
        shell.zombie = true;
        shell.warnAt = landing;
        shell.warnR = radius;
        shell.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0F);
        return shell;
    }

    public static MortarShell shot(Level level, @Nullable LivingEntity shooter, ShellKind kind,
                                   Vec3 at, Vec3 dir, float speed, boolean auto) {
        MortarShell shell = new MortarShell(ModEntities.MORTAR_SHELL.get(), level);
        shell.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        if (shooter != null) shell.m_5602_(shooter);
        shell.f_19804_.m_135381_(KIND, kind.id());
        shell.auto = auto;
        shell.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0F);
        return shell;
    }

    public boolean zombie() {
        return zombie;
    }

    public ShellKind kind() {
        return ShellKind.byId(f_19804_.m_135370_(KIND));
    }

    public boolean spent() {
        return f_19804_.m_135370_(SPENT);
    }

    public boolean auto() {
        return auto;
    }

    @Override
    protected float m_7139_() {
        // Per-tick drop in vertical speed applied by the base projectile motion.
        return 0.05F;   // heavier than a plain throwable's pull
    }

    private boolean zombie;
    @Nullable private Vec3 warnAt;
    private double warnR;
    /**
     * At 5 ticks apart, a zombie shell that lives its full LIFE shows the red warning ring about
     * 40 times.
     */
    public static final int WARN_EVERY = 5;

    @Override
    public void m_8119_() {
        // A spent shell has zero motion and no gravity and only runs the entity's base tick, so it
        // neither flies nor checks for hits again.
        if (spent()) {
            m_20256_(Vec3.f_82478_);
            m_6075_();               // base tick only: sit where it burst
            if (m_9236_() instanceof ServerLevel level) {
                flameRing(level);     // the flame ring wheels around the spot
                if (patch && zombie) MortarBlast.zombiePatch(level, m_20182_(), this, flames);
                else if (patch) MortarBlast.patch(level, m_20182_(), this, flames);
                // Pre-decrement: with flames at 1 the shell is removed on that tick, after this
                // tick's ring and patch have been drawn.
                if (--flames <= 0) m_146870_();
            }
            return;
        }
        if (m_9236_() instanceof ServerLevel level) {
            // Don't fly forever: heading into unloaded chunks it is discarded, no matter the range.
            Vec3 next = m_20182_().m_82549_(m_20184_());
            // Checked before any movement, so the shell never steps into a chunk that is not
            // loaded.
            if (!NestAccess.loaded(level, BlockPos.m_274446_(next))) {
                m_146870_();
                return;
            }
            if (f_19797_ > LIFE) { burst(m_20182_()); return; }
            if (zombie && warnAt != null && f_19797_ % WARN_EVERY == 0) WarnRing.dust(level, warnAt, warnR, WarnRing.RED);
        }
        // Vertical speed is captured before the move so the whistle check below can see the climb
        // turn into a fall.
        double wasY = m_20184_().f_82480_;
        super.m_8119_();
        // The move can end in a hit that bursts the shell, discarding it or leaving it spent, so
        // nothing else runs on that tick.
        if (m_213877_() || spent()) return;

        // The whistle as the shell tips over into its fall.
        if (!m_9236_().f_46443_ && !whistled && wasY >= 0 && m_20184_().f_82480_ < 0) {
            whistled = true;
            boolean big = kind() == ShellKind.BIG;
            // Big shells are louder and deeper: volume 4 with pitch 0.5 to 0.7, others volume 2
            // with pitch 0.8 to 1.0.
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), ModSounds.MORTAR_WHISTLE.get(),
                SoundSource.PLAYERS, big ? 4F : 2F, (big ? 0.5F : 0.8F) + f_19796_.m_188501_() * 0.2F);
        }
        if (m_9236_().f_46443_) {
            m_9236_().m_7106_(kind() == ShellKind.FIRE ? ParticleTypes.f_123744_
                : kind() == ShellKind.BIG ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                m_20185_(), m_20186_() + 0.2, m_20189_(), 0, 0, 0);
        }
    }

    /**
     * Both conditions must hold: the base projectile rules and the side-specific target test.
     */
    @Override
    protected boolean m_5603_(Entity e) {
        // Zombie shells hit their victims; hunters' shells only their targets.
        return super.m_5603_(e) && (zombie ? ZombieMortar.victim(e) : Mortar.target(e));
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (!m_9236_().f_46443_) burst(m_20182_());
    }

    protected void m_8060_(BlockHitResult result) {
        if (!m_9236_().f_46443_) burst(result.m_82450_());
    }

    /**
     * The removed and spent checks make a second call a no-op, so a hit and the life timeout can
     * never burst one shell twice.
     */
    void burst(Vec3 at) {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_() || spent()) return;
        if (zombie) {
            MortarBlast.zombie(level, at, this, m_20184_());
            int burns = SZConfig.zombieMortarPatchTicks();
            // A zero or negative config setting means zombie shells leave no patch and vanish on
            // burst.
            if (burns <= 0) { m_146870_(); return; }
            // Unlike the fire shell below, the zombie patch is dropped onto the surface under the
            // impact point instead of staying exactly where it struck.
            Vec3 ground = ground(level, at);
            m_6034_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            f_19804_.m_135381_(SPENT, true);
            patch = true;
            flames = burns;
            return;
        }
        Vec3 hole = at;
        MortarBlast.at(level, hole, this);
        if (kind() == ShellKind.FIRE) {
            // The fire shell burns where it lies.
            m_6034_(hole.f_82479_, hole.f_82480_, hole.f_82481_);
            m_20256_(Vec3.f_82478_);
            m_20242_(true);
            f_19804_.m_135381_(SPENT, true);
            int burns = SZConfig.huntersFirePatchTicks();
            // With the patch setting off, a fire shell still shows a plain ring for FLAMES ticks
            // and only skips the patch effects.
            patch = burns > 0;
            flames = patch ? burns : FLAMES;
        } else {
            m_146870_();
        }
    }

    /** Seats the burn on the surface below the given point. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scan up to four blocks down; unloaded ground or no surface keeps the point as it is.
        for (int dy = 0; dy <= 4; dy++) {
            p.m_122178_(Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82480_ - 0.01) - dy, Mth.m_14107_(at.f_82481_));
            BlockState state = NestAccess.state(level, p);
            // A null state here means the ground is unreadable (the lookup returns nothing), and
            // the point is returned as it is.
            if (state == null) return at;
            VoxelShape shape = state.m_60812_(level, p);
            if (!shape.m_83281_()) return new Vec3(at.f_82479_, Math.min(at.f_82480_, p.m_123342_() + shape.m_83297_(Direction.Axis.Y)), at.f_82481_);
        }
        return at;
    }

    /** A flame ring around the shell, filled in while a patch burns. */
    private void flameRing(ServerLevel level) {
        // Only every fourth value of flames draws, which thins the particle traffic to a quarter.
        if ((flames % 4) != 0) return;
        double r = patch ? 2.5 : SZConfig.huntersMortarRadius() * 0.8;
        int n = patch ? 18 : 14;
        // Measured in radians and shrinking as flames counts down; at 60 flames the ring starts at
        // 12 radians, and each drawn step turns it back by 0.8.
        float turn = flames * 0.2f;     // the whole ring wheels as it burns down
        for (int i = 0; i < n; i++) {
            // Spreads the points evenly around the circle: 20 degrees apart for 18 points, about
            // 25.7 for 14.
            float a = turn + i * 6.2831855F / n;
            level.m_8767_(ParticleTypes.f_123744_, m_20185_() + Mth.m_14089_(a) * r, m_20186_() + 0.1, m_20189_() + Mth.m_14031_(a) * r,
                1, 0.05, 0.05, 0.05, 0.01);
        }
        level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.2, m_20189_(), 2, 0.3, 0.1, 0.3, 0.01);
        if (patch) level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 0.1, m_20189_(),
            6, r * 0.45, 0.05, r * 0.45, 0.01);
    }

    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        // The distance given is squared, so this renders the shell within 160 blocks.
        return distance < 160.0 * 160.0;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("Kind", kind().id());
        tag.m_128379_("Auto", auto);
        tag.m_128379_("Whistled", whistled);
        // A flying shell saves zero, and the loader takes any positive flames as proof the shell
        // was spent, so SPENT itself is never written.
        tag.m_128405_("Flames", spent() ? flames : 0);
        tag.m_128379_("Patch", patch);
        if (zombie) {
            tag.m_128379_("Zombie", true);
            if (warnAt != null) { tag.m_128347_("WarnX", warnAt.f_82479_); tag.m_128347_("WarnY", warnAt.f_82480_); tag.m_128347_("WarnZ", warnAt.f_82481_); }
            tag.m_128347_("WarnR", warnR);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(KIND, tag.m_128445_("Kind"));
        auto = tag.m_128471_("Auto");
        whistled = tag.m_128471_("Whistled");
        flames = tag.m_128451_("Flames");
        patch = tag.m_128471_("Patch");
        zombie = tag.m_128471_("Zombie");
        // The warn point comes back only for a zombie shell that saved one; otherwise it stays
        // null and no warning dust is shown.
        warnAt = zombie && tag.m_128441_("WarnX") ? new Vec3(tag.m_128459_("WarnX"), tag.m_128459_("WarnY"), tag.m_128459_("WarnZ")) : null;
        warnR = tag.m_128459_("WarnR");
        // Restores the frozen spent state, since the synced SPENT flag and no-gravity flag are not
        // read from the tag directly.
        if (flames > 0) { f_19804_.m_135381_(SPENT, true); m_20242_(true); }
    }

    @Override
    protected void m_8097_() {
        // Kind 0 is only a placeholder until a factory or the loader sets the real kind.
        f_19804_.m_135372_(KIND, (byte) 0);
        f_19804_.m_135372_(SPENT, false);
    }
}
