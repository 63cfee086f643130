package com.zenrovel.hunter;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MutantZombie;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Headshot detection and effects for ranged hits on humanoid mobs.
 */
public final class Headshots {

    /**
     * Where the head's box begins, as a fraction of the body's height;
     * {@link #HEAD_OVER} pads it above the crown.
     */
    public static final double HEAD_FROM = 0.74;
    /**
     * Extra height above the crown, in blocks, so grazing shots over the head still count.
     */
    public static final double HEAD_OVER = 0.05;

    /** The push a headshot kill gives the body: sideways and up. */
    public static final double THROW = 0.8;
    /**
     * Upward velocity set outright, unlike the sideways push which follows the shot.
     */
    public static final double THROW_UP = 0.2;

    private Headshots() {}

    /** Headshots handled so far, for tests. */
    public static int testShots;

    /** Headshot packets sent to clients so far, for tests. */
    public static int testPackets;

    /** Each shooter and the message key shown to them, for tests. */
    public static final List<String> testLines = new ArrayList<>();

    public static void reset() {
        testShots = 0;
        testPackets = 0;
        testLines.clear();
    }

    /** Mobs with a humanoid head that headshots apply to. */
    public static boolean humanoid(Entity e) {
        return e instanceof Zombie
                || e instanceof AbstractSkeleton
                || e instanceof AbstractIllager
                || e instanceof Witch
                || e instanceof AbstractPiglin;
    }

    public static AABB head(LivingEntity e) {
        // The head box is the full body width; only its height is cut to the top 26 percent plus
        // the pad.
        double w = e.m_20205_() / 2;
        double h = e.m_20206_();
        return new AABB(e.m_20185_() - w, e.m_20186_() + HEAD_FROM * h, e.m_20189_() - w,
                e.m_20185_() + w, e.m_20186_() + h + HEAD_OVER, e.m_20189_() + w);
    }

    /** Whether a shot starting inside the head box, or crossing it from {@code from} to {@code to}, hits the head. */
    public static boolean hits(LivingEntity e, Vec3 from, Vec3 to) {
        AABB head = head(e);
        // A shot already inside the box counts even if the segment never enters it.
        return head.m_82390_(from) || head.m_82371_(from, to).isPresent();
    }

    /** Damage multiplier for a headshot; mutants take half of it, never below 1. */
    public static float factor(LivingEntity e) {
        float m = SZConfig.huntersHeadshotMultiplier();
        // Example: multiplier 3 gives mutants 1.5; multiplier 1.5 gives 1, never a heal below 1.
        return e instanceof MutantZombie ? Math.max(1.0F, m / 2.0F) : m;
    }

    /**
     * Plays the headshot spark and sound. On a kill (mutants excepted) it also
     * tells tracking clients, shows the shooting player a message and throws the body.
     */
    public static void struck(LivingEntity e, Vec3 flight, @Nullable Entity shooter, boolean killed) {
        // Only the server plays effects and sends packets; client calls do nothing.
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        testShots++;
        AABB face = head(e);
        Vec3 spark = face.m_82399_();
        level.m_8767_(ParticleTypes.f_123797_, spark.f_82479_, spark.f_82480_, spark.f_82481_,
                12, 0.2, 0.2, 0.2, 0.35);
        level.m_6263_(null, spark.f_82479_, spark.f_82480_, spark.f_82481_,
                ModSounds.SIGHT_HEADSHOT.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        // Mutants and survivors get only spark and sound; no packet, message or throw.
        if (!killed || e instanceof MutantZombie) return;

        // fall back to the mob's facing when the flight has no direction
        Vec3 dir = flight.m_82556_() > 1.0E-8 ? flight.m_82541_() : Vec3.m_82498_(0, e.m_146908_());
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> e),
                new HeadshotPacket(e.m_19879_(), (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
        testPackets++;

        if (shooter instanceof ServerPlayer player) {
            Component line = Component.m_237115_("zenrovel.sight.headshot")
                    .m_130940_(ChatFormatting.GOLD);
            player.m_5661_(line, true);
            testLines.add(player.m_20148_() + " zenrovel.sight.headshot");
        }

        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // A straight-down shot has no sideways part, so the body is only lifted.
        Vec3 push = flat.m_82556_() > 1.0E-6 ? flat.m_82541_().m_82490_(THROW) : Vec3.f_82478_;
        e.m_20334_(push.f_82479_, THROW_UP, push.f_82481_);
        // Marks the velocity changed so clients receive the throw.
        e.f_19864_ = true;

        // bone bits and sparks at the neck
        double neck = e.m_20186_() + HEAD_FROM * e.m_20206_();
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42500_)),
                e.m_20185_(), neck, e.m_20189_(), 12, 0.15, 0.1, 0.15, 0.12);
        level.m_8767_(ParticleTypes.f_123797_, e.m_20185_(), neck, e.m_20189_(), 8, 0.15, 0.1, 0.15, 0.25);
    }
}
