package com.zenrovel.fort;

import com.zenrovel.SZConfig;
import com.zenrovel.hunter.HunterRules;
import com.zenrovel.hunter.KeptBarrels;
import com.zenrovel.hunter.Wiring;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.learn.DefenceKind;
import com.zenrovel.nest.learn.Lessons;
import com.zenrovel.registry.ModItems;
import com.zenrovel.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;

/**
 * A placeable pot of pitch: filled with honey (or resin) and coal, it heats up on its own and,
 * once boiling, can be poured by hand or by a rising redstone signal. The pour spills a burning
 * strip ahead of the pot that hurts, ignites and slows foes standing in it.
 */
public class PitchPot extends Entity {

    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("zenrovel", "pitch"));

    /** LOADS = how many pours the stock allows right now: min(honey, coal). HEAT 0–100: how far
     *  through boiling it is — 100 means live. TILT bumps once per pour; clients start the pour
     *  animation when it changes. SOLID mirrors SZConfig.fortSolidEngines() into the synched
     *  data, so the client's collision matches the server's. */
    private static final EntityDataAccessor<Integer> LOADS =
            SynchedEntityData.m_135353_(PitchPot.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HEAT =
            SynchedEntityData.m_135353_(PitchPot.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TILT =
            SynchedEntityData.m_135353_(PitchPot.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> SOLID =
            SynchedEntityData.m_135353_(PitchPot.class, EntityDataSerializers.f_135035_);

    /** Default ticks to reach a boil, handed to the config. */
    public static final int BOIL_TICKS = 100;
    /** Pause between pours, in ticks. */
    public static final int COOLDOWN = 60;
    /** Ticks the tilt-and-pour animation plays for — 24 ticks = 1.2s. */
    public static final int POUR_TICKS = 24;
    /** Ticks the poured pitch keeps burning. */
    public static final int PUDDLE_TICKS = 120;
    /** While the pitch burns, it hurts foes standing in it every this many ticks. */
    public static final int PUDDLE_EVERY = 10;
    /** Ticks between wiring checks; a pour fires only on the rising edge. */
    public static final int SIGNAL_EVERY = 2;
    /** Ticks between boiling sounds. */
    public static final int BOIL_SOUND_EVERY = 40;
    /** Columns to each side of the centre line of the strip. */
    public static final int SIDE = 1;
    /** How many columns ahead of the pot the strip reaches. */
    public static final int OUT = 3;
    /** How far below a column's top a floor is searched. */
    public static final int MAX_DROP = 16;
    /** Direct damage of a pour. */
    public static final float POUR_DAMAGE = 2f;
    /** Items that stand in for honey, one load each. */
    public static final TagKey<Item> RESIN = TagKey.m_203882_(Registries.f_256913_,
            new ResourceLocation("zenrovel", "pitch_resin"));

    /** Ticks between restocks from neighbouring containers. */
    public static final int FEED_EVERY = 20;
    /** Most containers searched per restock. */
    public static final int FEED_CONTAINERS = 8;
    /** Pots with burning pitch, per dimension. */
    private static final Map<ResourceKey<Level>, Set<PitchPot>> BURNING = new HashMap<>();
    /** Slowness given to foes touched by the pitch. */
    public static final int SLOW_TICKS = 120;
    public static final int SLOW_LEVEL = 2;
    /** Short, strong slowness after a pour hurts a foe that has not fully learned pitch. */
    public static final int ROLL_TICKS = 20;

    public static final int ROLL_LEVEL = 6;
    // Test observation. Never branches gameplay on themselves.
    public static int testPours, testHurt, testPoolHurt, testFeeds;

    private int honey, coal, heat;
    private int cooldown;
    private Direction facing = Direction.NORTH;
    @Nullable
    private UUID owner;
    /** Last seen wiring signal: a pour fires only on the rising edge. */
    private boolean powered;
    /** Ticks left of the poured pitch burning. */
    private int puddle;
    /** The current poured strip, rebuilt per pour. The burn reads only this. */
    private final List<AABB> columns = new ArrayList<>();
    /** Ticks of the pour animation played so far. Client-only; starts finished. */
    public int pourAge = POUR_TICKS;

    public PitchPot(EntityType<? extends PitchPot> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(LOADS, 0);
        f_19804_.m_135372_(HEAT, 0);
        f_19804_.m_135372_(TILT, 0);
        f_19804_.m_135372_(SOLID, true);
    }

    public void place(double x, double y, double z, Direction facing, @Nullable UUID owner) {
        // Only horizontal facings are kept; up or down becomes north.
        this.facing = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        this.owner = owner;
        m_7678_(x, y, z, this.facing.m_122435_(), 0f);
        // The current signal is recorded at placement. A pot placed on an already powered wire
        // then waits for the next rising edge instead of pouring at once. Clients keep false.
        this.powered = !m_9236_().f_46443_ && Wiring.signal(this);
    }

    public Direction facing() { return facing; }
    @Nullable
    public UUID owner() { return owner; }

    public int honey() { return honey; }
    public int coal() { return coal; }
    public int loads() {
        // The client reads the synched value; only the server holds the stock.
        return m_9236_().f_46443_
                ? f_19804_.m_135370_(LOADS)
                : Math.min(honey, coal);
    }
    public int heatShare() { return f_19804_.m_135370_(HEAT); }
    /**
     * The client has no raw heat, so it treats a share of 100 as boiling.
     */
    public boolean boiling() { return loads() > 0 && (m_9236_().f_46443_ ? heatShare() >= 100 : heat >= boilTicks()); }
    public int cooldown() { return cooldown; }

    /** Boil time from the config, never below one tick. */
    private static int boilTicks() { return Math.max(1, SZConfig.fortPitchBoil(BOIL_TICKS)); }

    @Override
    public boolean m_5829_() {
        // The client reads solidity from the synched data because the config value exists only on
        // the server.
        return !m_213877_() && (m_9236_().f_46443_ ? f_19804_.m_135370_(SOLID) : SZConfig.fortSolidEngines());
    }

    /** Test/creative hook: stand the pot loaded. */
    public void fill(int honey, int coal) {
        this.honey = honey;
        this.coal = coal;
        this.heat = 0; // a fresh fill starts cold
        sync();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) { clientTick(); return; }

        // Without a solid face below, the pot drops as items.
        if (f_19797_ % 10 == 0 && !supported()) { drop(); return; }

        // Heat up while stocked; cool off slowly when empty.
        if (loads() > 0) {
            // The boil sound plays once, on the tick heat reaches boilTicks(). If the config
            // shrinks the boil time below the current heat, heat stays above it, the pot counts as
            // boiling and no sound plays.
            if (heat < boilTicks() && ++heat == boilTicks()) {
                m_5496_(ModSounds.PITCH_BOIL.get(), 0.8f, 0.8f);
            }
        } else if (heat > 0) {
            // An empty pot cools two points a tick. With the default 100-tick boil, a pot at full
            // heat is cold again after 50 ticks.
            heat = Math.max(0, heat - 2);
        }
        if (boiling() && f_19797_ % BOIL_SOUND_EVERY == 0) {
            m_5496_(ModSounds.PITCH_BOIL.get(), 0.4f, 0.8f + f_19796_.m_188501_() * 0.3f);
        }
        if (cooldown > 0) cooldown--;
        sync();

        // Wiring: checked every few ticks, staggered per pot; only a rising edge pours.
        if ((f_19797_ + m_19879_()) % SIGNAL_EVERY == 0) {
            boolean signal = Wiring.signal(this);
            // A pour from wiring passes no player, so a failed pour sends no status message.
            if (signal && !powered) pour(null);
            powered = signal;
        }

        // Burning pitch hurts foes in it at intervals until it runs out.
        if (puddle > 0) {
            puddle--;
            if (puddle % PUDDLE_EVERY == 0) burn(false);
            // puddle counts down before the check. With 120 pool ticks, burns land at 110, 100 and
            // so on down to 0, which is 12 pool burns, and the last one runs before the strip is
            // cleared.
            if (puddle == 0) { columns.clear(); unindex(); }
        }

        // Restock from neighbouring containers once honey or coal has run out.
        if (SZConfig.fortPitchFeed() && (f_19797_ + m_19879_()) % FEED_EVERY == 0
                && (honey == 0 || coal == 0)) {
            feed();
        }
    }

    /** Pull honey (or resin) and coal from containers beside the pot and beside the block
     *  below it; kept barrels are skipped. Only an empty supply is refilled. */
    private void feed() {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        List<Container> found = new ArrayList<>();
        BlockPos cell = m_20183_();
        for (BlockPos centre : new BlockPos[]{cell, cell.m_7495_()}) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos at = centre.m_121945_(d);
                // Neighbours are the four horizontal cells beside the pot and beside the block
                // below it. Unloaded cells and kept barrels are skipped, and at most
                // FEED_CONTAINERS are searched.
                if (found.size() < FEED_CONTAINERS && NestAccess.loaded(server, at)
                        && server.m_7702_(at) instanceof Container c && !KeptBarrels.kept(server.m_7702_(at)))
                    found.add(c);
            }
        }
        boolean took = false;
        for (Container c : found) {
            // The slot loop ends as soon as both honey and coal are stocked. Nothing is taken from
            // a supply that is not empty.
            for (int slot = 0; slot < c.m_6643_() && (honey == 0 || coal == 0); slot++) {
                ItemStack stack = c.m_8020_(slot);
                if (honey == 0 && (stack.m_150930_(Items.f_42787_) || stack.m_204117_(RESIN))) {
                    // A bottle gives the configured honey loads, resin one; the glass goes back.
                    honey = Math.min(SZConfig.fortPitchLoads(),
                            stack.m_150930_(Items.f_42787_) ? SZConfig.fortPitchHoneyLoads() : 1);
                    // Read before the item is taken out, since taking the last item can leave the
                    // slot empty.
                    boolean bottle = stack.m_150930_(Items.f_42787_);
                    c.m_7407_(slot, 1);
                    if (bottle) putBack(c, new ItemStack(Items.f_42590_));
                    took = true;
                } else if (coal == 0 && stack.m_204117_(ItemTags.f_13160_)) {
                    coal = 1; // any coal-tagged item, charcoal included: one load
                    c.m_7407_(slot, 1);
                    took = true;
                }
            }
            // Every searched container is marked changed, even one nothing was taken from.
            c.m_6596_();
        }
        if (took) {
            testFeeds++;
            m_5496_(net.minecraft.sounds.SoundEvents.f_11769_, 0.6f, 0.8f);
            sync();
        }
    }

    /** Puts the empty bottle into a free slot or onto a stack of bottles; if neither is found
     *  the bottle is lost. */
    private static void putBack(Container c, ItemStack glass) {
        for (int slot = 0; slot < c.m_6643_(); slot++) {
            ItemStack s = c.m_8020_(slot);
            // An empty slot is used only if the container accepts glass there. A stack of bottles
            // below its maximum size grows by one.
            if (s.m_41619_() && c.m_7013_(slot, glass)) { c.m_6836_(slot, glass); return; }
            if (s.m_150930_(Items.f_42590_) && s.m_41613_() < s.m_41741_()) { s.m_41769_(1); return; }
        }
    }

    /** Registers the pot as having burning pitch in its dimension. */
    private void index() {
        BURNING.computeIfAbsent(m_9236_().m_46472_(), k -> new HashSet<>()).add(this);
    }

    private void unindex() {
        Set<PitchPot> set = BURNING.get(m_9236_().m_46472_());
        if (set != null) set.remove(this);
    }

    /** Whether the mob stands in any pot's burning pitch, when the config lets pitch stop breaking. */
    public static boolean inBurningPitch(@Nullable Entity mob) {
        // Cheap exits come first. No burning pots, or the config turned off, answers false without
        // touching the boxes.
        if (mob == null || BURNING.isEmpty() || !SZConfig.fortPitchStopsBreaking()) return false;
        Set<PitchPot> set = BURNING.get(mob.m_9236_().m_46472_());
        if (set == null || set.isEmpty()) return false;
        net.minecraft.world.phys.AABB box = mob.m_20191_();
        for (PitchPot pot : set) {
            // A pot can stay in the set after removal or after its pitch ran out, so both are
            // skipped here.
            if (pot.m_213877_() || pot.puddle <= 0) continue;
            for (net.minecraft.world.phys.AABB c : pot.columns) {
                if (c.m_82381_(box)) return true;
            }
        }
        return false;
    }

    /** Forgets every burning pot. */
    public static void clearStrips() { BURNING.clear(); }

    @Override
    public void m_142687_(RemovalReason reason) {
        // BURNING is only filled on the server, through pour, so only the server unindexes.
        if (!m_9236_().f_46443_) unindex();
        super.m_142687_(reason);
    }

    private void clientTick() {
        // Pitch drips from the spout mid-tilt; a boiling, stocked pot smokes now and then.
        if (pourAge < POUR_TICKS) {
            pourAge++;
            if (pourAge > 6 && pourAge < POUR_TICKS - 6) {
                double x = m_20185_() + facing.m_122429_() * 0.55;
                double z = m_20189_() + facing.m_122431_() * 0.55;
                m_9236_().m_7106_(ParticleTypes.f_123780_, x + (f_19796_.m_188500_() - 0.5) * 0.4,
                        m_20186_() + 0.5, z + (f_19796_.m_188500_() - 0.5) * 0.4, 0.0, -0.1, 0.0);
            }
        }
        if (heatShare() >= 100 && f_19804_.m_135370_(LOADS) > 0 && f_19796_.m_188503_(6) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_() + (f_19796_.m_188500_() - 0.5) * 0.4,
                    m_20186_() + 0.85, m_20189_() + (f_19796_.m_188500_() - 0.5) * 0.4, 0.0, 0.03, 0.0);
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // The tick-count check keeps the first data sync, when the pot appears, from playing a
        // pour animation. Only later TILT changes start it.
        if (TILT.equals(key) && m_9236_().f_46443_ && f_19797_ > 1) pourAge = 0;
    }

    private void sync() {
        // Push solidity, stock and heat share into the synched data when they change.
        if (f_19804_.m_135370_(SOLID) != SZConfig.fortSolidEngines())
            f_19804_.m_135381_(SOLID, SZConfig.fortSolidEngines());
        int loads = Math.min(honey, coal);
        if (f_19804_.m_135370_(LOADS) != loads) f_19804_.m_135381_(LOADS, loads);
        // The share of heat done, from 0 to 100. For example, heat 50 with a 100-tick boil gives
        // 50. The cap holds it at 100 when heat is above a boil time the config has shortened.
        int share = Math.min(100, heat * 100 / boilTicks());
        if (f_19804_.m_135370_(HEAT) != share) f_19804_.m_135381_(HEAT, share);
    }

    public boolean supported() {
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.01, m_20189_());
        return m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP);
    }

    /** Tips one load over the strip ahead if the pot boils and has rested; otherwise tells the
     *  pouring player the pot's state. */
    public boolean pour(@Nullable Player by) {
        if (m_213877_() || !(m_9236_() instanceof ServerLevel server)) return false;
        if (!boiling() || cooldown > 0) {
            if (by != null) status(by);
            return false;
        }
        honey--;
        coal--;
        // Heat resets only when the last full load is used. While both honey and coal remain, the
        // next pour is ready as soon as the cooldown ends.
        if (Math.min(honey, coal) == 0) heat = 0; // the next load boils from cold
        cooldown = COOLDOWN;
        sync();
        // Bumping TILT, rather than setting a flag, lets every pour start the client animation,
        // even two pours in a row.
        f_19804_.m_135381_(TILT, f_19804_.m_135370_(TILT) + 1);
        testPours++;

        columns.clear();
        columns.addAll(strip(server));

        m_5496_(ModSounds.PITCH_POUR.get(), 1.0f, 0.9f);
        m_146852_(GameEvent.f_223708_, by);
        for (net.minecraft.world.phys.AABB c : columns) {
            server.m_8767_(ParticleTypes.f_123780_,
                    (c.f_82288_ + c.f_82291_) / 2.0, (c.f_82289_ + c.f_82292_) / 2.0,
                    (c.f_82290_ + c.f_82293_) / 2.0, 4, 0.3, (c.f_82292_ - c.f_82289_) / 4.0, 0.3, 0.0);
        }
        // The pour burn runs before puddle is set. Later burns come from the tick countdown, and
        // index() makes the strip visible to inBurningPitch.
        burn(true);
        puddle = SZConfig.fortPitchPoolTicks();
        index();
        return true;
    }

    /**
     * The columns the pitch fills: OUT cells ahead and SIDE cells to each side, each reaching
     * from the floor where the pitch lands up to the top of the pot's block. Columns in unloaded
     * chunks or blocked at the top are skipped.
     */
    public List<AABB> strip(ServerLevel level) {
        List<AABB> out = new ArrayList<>();
        BlockPos pot = m_20183_();
        Direction side = facing.m_122427_(); // clockwise of the facing
        for (int k = 1; k <= OUT; k++) {
            for (int s = -SIDE; s <= SIDE; s++) {
                BlockPos top = pot.m_5484_(facing, k).m_5484_(side, s);
                // Columns are offset k cells ahead and s cells to the clockwise side. With OUT 3
                // and SIDE 1 there are at most nine.
                if (!NestAccess.loaded(level, top)) continue; // never walk an unloaded chunk
                BlockPos floor = floor(level, top);
                if (floor == null) continue;
                // A column spans its cell in x and z, from the floor up to the top of the pot's
                // block. For example, a pot at y 64 with the floor at 61 gives a box from 61 to
                // 65, four blocks tall.
                out.add(new AABB(top.m_123341_(), floor.m_123342_(), top.m_123343_(),
                        top.m_123341_() + 1, pot.m_123342_() + 1, top.m_123343_() + 1));
            }
        }
        return out;
    }

    /** The floor cells of the strip. */
    public List<BlockPos> floors(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        // A column's minimum corner is its floor cell.
        for (AABB c : strip(level)) out.add(BlockPos.m_274561_(c.f_82288_, c.f_82289_, c.f_82290_));
        return out;
    }

    /** Where the pitch lands in this column: walking down from the top, it stops in fluid or
     *  on a cell with a colliding block below. Null when the top cell itself collides. */
    @Nullable
    private static BlockPos floor(ServerLevel level, BlockPos top) {
        BlockPos c = top;
        for (int dy = 0; dy <= MAX_DROP; dy++) {
            c = top.m_6625_(dy);
            if (!level.m_8055_(c).m_60812_(level, c).m_83281_())
                return dy == 0 ? null : c.m_7494_();
            BlockPos below = c.m_7495_();
            // The pitch stops in any fluid, or on the cell above a block with a collision shape.
            if (!level.m_6425_(c).m_76178_() || !level.m_8055_(below).m_60812_(level, below).m_83281_())
                return c;
        }
        // If no floor is found within MAX_DROP + 1 cells, the lowest cell checked becomes the
        // floor.
        return c;
    }

    /** Burns the strip: particles on each floor, then foes inside a column are set on fire and
     *  slowed. A pour deals the direct damage; later burns deal the pool damage. */
    private void burn(boolean pour) {
        if (columns.isEmpty() || !(m_9236_() instanceof ServerLevel server)) return;
        // One box covering all columns allows a single entity query; each foe is then tested
        // against the real columns.
        AABB all = columns.get(0);
        for (AABB c : columns) {
            all = all.m_82367_(c);
            BlockPos floor = BlockPos.m_274561_(c.f_82288_, c.f_82289_, c.f_82290_);
            server.m_8767_(ParticleTypes.f_123781_,
                    floor.m_123341_() + 0.5, floor.m_123342_() + 0.05, floor.m_123343_() + 0.5,
                    3, 0.3, 0.0, 0.3, 0.0);
            if (f_19796_.m_188503_(3) == 0)
                server.m_8767_(f_19796_.m_188499_() ? ParticleTypes.f_123744_ : ParticleTypes.f_123762_,
                        floor.m_123341_() + 0.5, floor.m_123342_() + 0.15, floor.m_123343_() + 0.5,
                        1, 0.3, 0.05, 0.3, 0.01);
        }
        int seconds = SZConfig.fortPitchBurnSeconds();
        for (LivingEntity foe : m_9236_().m_6443_(LivingEntity.class, all, HunterRules::foe)) {
            // Only foes inside an actual column count, not just inside the combined box.
            if (columns.stream().noneMatch(c -> c.m_82381_(foe.m_20191_()))) continue;
            // Only the pour itself deals direct damage and teaches the foe about pitch.
            boolean hurt = pour && foe.m_6469_(source(), SZConfig.fortPitchDamage());
            if (hurt) {
                testHurt++;
                Lessons.met(foe, DefenceKind.PITCH);
            }
            float pool = SZConfig.fortPitchPoolDamage();
            if (!pour && pool > 0f) {
                // Clear the invulnerability window so the pool damage lands.
                foe.f_19802_ = 0;
                if (foe.m_6469_(source(), pool)) testPoolHurt++;
            }
            // The lesson factor scales fire and slowness through Lessons.keep, so a foe that has
            // learned more about pitch is affected differently.
            double share = Lessons.factor(DefenceKind.PITCH, foe);
            foe.m_20254_(Lessons.keep(seconds, share));
            foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Lessons.keep(SLOW_TICKS, share), SLOW_LEVEL));
            // A foe hurt by the pour that has not fully learned pitch is briefly slowed hard.
            if (hurt && share < 1.0)
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ROLL_TICKS, ROLL_LEVEL, false, false));
        }
    }

    private DamageSource source() {
        // The damage is credited to the owner only when that player is found in this level.
        // Otherwise the pot alone is the source.
        Player by = owner != null ? m_9236_().m_46003_(owner) : null;
        return new DamageSource(m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DAMAGE), this, by) {
            @Override
            public Component m_6157_(LivingEntity victim) {
                return by != null
                        ? Component.m_237110_("death.attack.zenrovel.pitch.player", victim.m_5446_(), by.m_5446_())
                        : Component.m_237110_("death.attack.zenrovel.pitch", victim.m_5446_());
            }
        };
    }

    /** Sneak-click takes the pot back; honey, resin and coal fill it; an empty main hand pours. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean client = m_9236_().f_46443_;
        if (player.m_36341_()) {
            if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!client) takeBack(player);
            return InteractionResult.m_19078_(client);
        }
        int max = SZConfig.fortPitchLoads();
        if (stack.m_150930_(Items.f_42787_)) {
            if (!client) {
                if (honey < max) {
                    // A bottle is used only while honey is below the limit, and the added loads
                    // are capped at that limit.
                    honey = Math.min(max, honey + SZConfig.fortPitchHoneyLoads());
                    player.m_21008_(hand, ItemUtils.m_41813_(
                            stack, player, new ItemStack(Items.f_42590_)));
                    m_5496_(SoundEvents.f_11769_, 1f, 0.8f);
                    sync();
                }
                status(player);
            }
            return InteractionResult.m_19078_(client);
        }
        if (stack.m_204117_(RESIN)) {
            if (!client) {
                if (honey < max) {
                    honey++;
                    // Creative players keep the item.
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    m_5496_(SoundEvents.f_11967_, 0.8f, 0.8f);
                    sync();
                }
                status(player);
            }
            return InteractionResult.m_19078_(client);
        }
        if (stack.m_204117_(ItemTags.f_13160_)) {
            if (!client) {
                if (coal < max) {
                    coal++;
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                    m_5496_(SoundEvents.f_11874_, 0.5f, 0.6f);
                    sync();
                }
                status(player);
            }
            return InteractionResult.m_19078_(client);
        }
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // An empty main hand tries to pour, and a failed pour already reports its state. Any other
        // item only shows the status.
        if (!client && (!stack.m_41619_() || !pour(player))) status(player);
        return InteractionResult.m_19078_(client);
    }

    public void status(Player player) {
        // The pot counts as empty only when both honey and coal are zero. One alone shows the load
        // count with a cold state.
        if (honey == 0 && coal == 0) {
            player.m_5661_(Component.m_237115_("zenrovel.pitch_pot.empty"), true);
            return;
        }
        Component state = loads() == 0 ? Component.m_237115_("zenrovel.pitch_pot.cold")
                : cooldown > 0 ? Component.m_237110_("zenrovel.pitch_pot.resting", (cooldown + 19) / 20)
                : boiling() ? Component.m_237115_("zenrovel.pitch_pot.boiling")
                : Component.m_237110_("zenrovel.pitch_pot.heating", (boilTicks() - heat + 19) / 20);
        player.m_5661_(Component.m_237110_("zenrovel.pitch_pot.status",
                loads(), SZConfig.fortPitchLoads(), honey, coal, state), true);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only a hit by a creative player removes the pot.
        if (m_6673_(source) || m_213877_()) return false;
        // Removal needs a hit made directly by a creative player, who is both the direct and the
        // causing entity of the damage.
        if (source.m_7640_() instanceof Player player
                && source.m_7639_() == player && player.m_150110_().f_35937_) {
            if (!m_9236_().f_46443_) {
                m_146852_(GameEvent.f_223707_, player);
                m_146870_(); // creative break drops nothing
            }
            return true;
        }
        return false;
    }

    public List<net.minecraft.world.item.ItemStack> contents() {
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        // A floor of one avoids dividing by zero when the config sets honey loads to zero.
        int loads = Math.max(1, SZConfig.fortPitchHoneyLoads());
        // Honey goes back as whole bottles, with one item per leftover load. For example, 7 loads
        // at 3 per bottle return 2 bottles and 1 leftover item.
        int bottles = honey / loads, combs = honey % loads;
        if (bottles > 0) out.add(new ItemStack(Items.f_42787_, bottles));
        if (combs > 0) out.add(new ItemStack(Items.f_42784_, combs));
        // One item is returned per coal load.
        if (coal > 0) out.add(new ItemStack(Items.f_42414_, coal));
        return out;
    }

    /** Gives the pot and its contents to the player; what does not fit is dropped. */
    public void takeBack(Player player) {
        if (m_213877_()) return;
        java.util.List<net.minecraft.world.item.ItemStack> items = contents();
        items.add(0, new ItemStack(ModItems.PITCH_POT.get()));
        for (net.minecraft.world.item.ItemStack item : items) {
            if (!player.m_150109_().m_36054_(item)) player.m_36176_(item, false);
        }
        m_5496_(SoundEvents.f_11677_, 0.8f, 0.8f);
        m_146852_(GameEvent.f_223707_, player);
        m_146870_();
    }

    private void drop() {
        // Items drop only when the game rule for entity drops allows it; the pot is removed either
        // way.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46137_)) {
            m_19983_(new ItemStack(ModItems.PITCH_POT.get()));
            contents().forEach(this::m_19983_);
        }
        m_146870_();
    }

    @Override
    public boolean m_6087_() { return !m_213877_(); }
    public boolean m_271807_() { return false; }
    public boolean m_6094_() { return false; }
    public void m_7334_(Entity other) { }
    public boolean m_6063_() { return false; }
    public boolean m_6128_() { return true; }
    /** Fire does not harm the pot. */
    @Override
    public boolean m_5825_() { return true; }

    @Override
    public ItemStack m_142340_() { return new ItemStack(ModItems.PITCH_POT.get()); }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Honey", honey);
        tag.m_128405_("Coal", coal);
        tag.m_128405_("Heat", heat);
        tag.m_128405_("Cooldown", cooldown);
        // The facing is stored as its byte index and read back with the same index.
        tag.m_128344_("Facing", (byte) facing.m_122416_());
        tag.m_128379_("Powered", powered);
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Negative stored values are clamped to zero.
        honey = Math.max(0, tag.m_128451_("Honey"));
        coal = Math.max(0, tag.m_128451_("Coal"));
        heat = Math.max(0, tag.m_128451_("Heat"));
        cooldown = Math.max(0, tag.m_128451_("Cooldown"));
        facing = Direction.m_122407_(tag.m_128445_("Facing"));
        powered = tag.m_128471_("Powered");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // After loading, the synched data is brought in line with the loaded stock and heat.
        sync();
    }
}
