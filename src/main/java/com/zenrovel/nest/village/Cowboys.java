package com.zenrovel.nest.village;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.CowboyZombie;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestAccess;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestNbt;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.network.ModNetwork;
import com.zenrovel.warrior.CaptainDash;
import com.zenrovel.warrior.CaptainLeap;
import com.zenrovel.warrior.NestBanner;
import com.zenrovel.warrior.Warband;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Cowboys of a nest's village: their count, the nest's stable of horses, their mounts
 * and the whip.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class Cowboys {
    /** the cowboy's kind; variants share the prefix up to the '#'. */
    public static final String KIND = "zenrovel:cowboy#-";

    private static final String TYPE = "zenrovel:cowboy";

    /** the mount's mark: which Nest it belongs to and which cowboy rides it. */
    public static final String MOUNT_TAG = "zenrovel_mount";

    /** marks an item the whip knocked out of a player's hand. */
    public static final String WHIPPED_TAG = "zenrovel_whipped";

    /** max and starting health of a cowboy's horse. */
    public static final float HORSE_HEALTH = 30.0f;

    /** the most horses the stable holds. */
    public static final int MAX_HORSES = 5;

    /** days before a lost horse is replaced. */
    public static final int HORSE_DAYS = 2;

    public static final int EARLY = 2;

    /** damage of one lash. */
    public static final float WHIP_DAMAGE = 2.0f;

    /** radius around the cowboy in which ridden horses are whipped out from under their
        riders. */
    public static final double HORSE_THROW = 6.0;

    /** ticks between two disarms of the same player. */
    public static final long DISARM_EVERY = 300L;

    /** ticks a whipped item stays reserved for its owner. */
    public static final long WHIPPED_LOOT = 1200L;

    /** ticks before the disarmed item can be picked up. */
    public static final int PICKUP_DELAY = 30;

    /** the owner must be within this many blocks to keep a whipped item reserved. */
    public static final double LOOT_PLAYER = 32.0;

    /** speed of a rider thrown off a whipped horse. */
    public static final double FLING_FLAT = 0.3, FLING_UP = 0.35;

    /** clear run a side needs before a rider is thrown to it. */
    public static final double THROW_RUN = 3.0;

    /** how long a whipped camel remembers the cowboy. */
    public static final long BOLT_TICKS = 100L;

    /** cloth colour of a mount whose nest is unknown. */
    public static final DyeColor CLOTH_DEFAULT = DyeColor.RED;

    /** the mount mark's cloth entry. */
    public static final String CLOTH = "Cloth";

    /** counters for tests. */
    public static int testThrows;
    public static int testHits;
    public static int testClothSends;

    /**
     * directions tried for a disarmed item, in half turns off the line from the cowboy to
     * the player.
     */
    private static final double[] THROW_TURNS = {
            0.0, 0.25, -0.25, 0.5, -0.5, 0.75, -0.75, 1.0 };

    /* distances tried in each direction. */
    private static final double[] THROW_DISTANCES = { 2.5, 2.0, 3.0 };

    /** player uuid -> game time of the last disarm. */
    private static final Map<UUID, Long> WHIPPED = new HashMap<>();

    private Cowboys() {}

    public static int count(Nest n, NestBank bank) {
        int c = 0;
        for (Nest.LiveEntry e : n.live) c += isCowboy(e.kind) ? 1 : 0;
        for (NestBank.Sleeper s : bank.sleepers) c += isCowboy(s.kind) ? 1 : 0;
        for (var en : n.virtual.object2IntEntrySet())
            c += isCowboy(en.getKey()) ? Math.max(0, en.getIntValue()) : 0;
        if (bank.village != null)
            for (VillageRaid.Reserved r : bank.village.reserve) c += isCowboy(r.kind()) ? 1 : 0;
        return c;
    }

    /** cowboys the nest wants; at most two before stage 4. */
    public static int wanted(Nest n) {
        int most = SZConfig.villagesCowboys();
        return n.stage >= 4 ? most : Math.min(2, most);
    }

    /** whether the nest takes cowboys at all. */
    public static boolean ready(Nest n) {
        return SZConfig.cowboyArrivals() && n.state == NestState.ACTIVE && !n.dissolved
                && n.stage >= 3 && VillageRaids.pensReady(n);
    }

    public static int held(Nest n, NestBank bank) {
        if (!ready(n)) return 0;
        return Math.max(0, wanted(n) - count(n, bank));
    }

    public static boolean due(Nest n, long day) {
        long died = n.village.cowboyDied;
        return died == -1 || day - died >= SZConfig.villagesCowboyReturnDays();
    }

    public static void arrived(Nest n, NestBank bank, long day) {
        if (SZConfig.rewards())
            Chronicle.note(n, day, "cowboy_new", 0, 0, "");
        if (bank.horses.size() < MAX_HORSES) {
            bank.horses.add(freshHorse());
            bank.m_77762_();
        }
        ZenroVel.LOGGER.info("Nest {}: a Cowboy arrived ({} horses in the stable)",
                n.id, bank.horses.size());
    }

    /**
     * when a horse is due, adds at most one to the stable if cowboys still lack one, and
     * schedules the next while the count stays short.
     */
    public static void horses(Nest n, NestBank bank, long day) {
        // A negative horseDue means no horse is scheduled.
        if (bank.horseDue < 0 || day < bank.horseDue) return;
        int owned = bank.horses.size();
        // A horse counts as owned when it sits in the stable, is carried by a cowboy sleeper under
        // "Horse", or belongs to a live cowboy that is raiding or riding a mount.
        for (NestBank.Sleeper s : bank.sleepers) owned += (isCowboy(s.kind) && s.nbt.m_128441_("Horse")) ? 1 : 0;
        for (Nest.LiveEntry e : n.live) owned += (isCowboy(e.kind) && (e.job == Job.RAIDER || riding(e.uuid))) ? 1 : 0;
        // At most one horse per due day, and never past MAX_HORSES; for example 4 cowboys, 2 owned
        // adds one, leaves 3 owned, and the next is due HORSE_DAYS later.
        if (owned < count(n, bank) && bank.horses.size() < MAX_HORSES) {
            bank.horses.add(freshHorse());
            owned++;
        }
        // -1 stops the schedule; it only runs again when horseLost or another path sets horseDue.
        bank.horseDue = owned < count(n, bank) ? day + HORSE_DAYS : -1;
        bank.m_77762_();
    }

    /** whether the live entity of this uuid sits on one of the mounts. */
    private static boolean riding(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Entity e = server != null ? server.m_129783_().m_8791_(uuid) : null;
        return e != null && e.m_6084_() && isMount(e.m_20202_());
    }

    /** a new stable horse at full health. */
    private static CompoundTag freshHorse() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("Health", HORSE_HEALTH);
        return tag;
    }

    public static void died(ServerLevel level, Nest n, @Nullable Player killer) {
        n.village.cowboyDied = ModDays.day(level);
        if (SZConfig.rewards() && Chronicle.on())
            Chronicle.note(level, n, "cowboy_died", 0, 0, killer != null ? killer.m_6302_() : "");
    }

    /** a mount was lost: schedules a replacement unless one is already due. */
    static void horseLost(ServerLevel level, int nestId) {
        // Nest id 0 is treated as no nest, so nothing is scheduled for it.
        Nest n = nestId != 0 ? NestManager.byId(level, nestId) : null;
        if (n == null) return;
        NestBank bank = NestManager.bank(level, n);
        // A replacement already due keeps its earlier day; a second loss does not push it back.
        if (bank.horseDue < 0) {
            bank.horseDue = ModDays.day(level) + HORSE_DAYS;
            bank.m_77762_();
        }
    }

    // ---- mount lifecycle ----

    /** puts the cowboy on the horse it carries, else on the stable's first. */
    public static boolean mount(ServerLevel level, Nest n, CowboyZombie cowboy) {
        if (cowboy.m_20159_()) return false;
        NestBank bank = NestManager.bank(level, n);
        CompoundTag own = cowboy.takeHorse();
        // The cowboy's own horse wins over the stable; the stable's first entry is only read here
        // and is removed further down, once the cowboy is really seated.
        CompoundTag tag = own != null ? own : (bank.horses.isEmpty() ? null : bank.horses.get(0));
        if (tag == null) return false;
        ZombieHorse horse = EntityType.f_20502_.m_20615_(level);
        boolean on = false;
        if (horse != null) {
            horse.m_7678_(cowboy.m_20185_(), cowboy.m_20186_(), cowboy.m_20189_(), cowboy.m_146908_(), 0f);
            dress(horse, tag, n.id, cowboy.m_20148_());
            // The horse must fit without collision and be added to the level before the cowboy can
            // ride it; if either fails, no entity exists and the cowboy stays on foot.
            if (level.m_45786_(horse) && level.m_7967_(horse)) {
                on = cowboy.m_7998_(horse, true);
                // Spawned but not ridden: the horse is discarded so no unmarked, unridden mount is
                // left in the world.
                if (!on) horse.m_146870_();
            }
        }
        if (!on) {
            // A horse taken from the cowboy must go back to it on every failed path, or it would
            // be gone from both the cowboy and the stable.
            if (own != null) cowboy.giveHorse(own);   // don't lose our own
            return false;
        }
        // Only a stable horse leaves the stable; a horse the cowboy carried was never in the list,
        // so removing index 0 then would drop another horse.
        if (own == null) {     // the stable's horse is now in use
            bank.horses.remove(0);
            bank.m_77762_();
        }
        cowboy.mountId = horse.m_20148_();
        sendCloth(horse);
        return true;
    }

    /** sets a horse up as a nest mount: health, tameness, saddle, persistence and mark. */
    public static void dress(AbstractHorse horse, CompoundTag tag, int nestId, UUID rider) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                horse.m_21051_(Attributes.f_22276_);
        if (hp != null) hp.m_22100_(HORSE_HEALTH);
        float have = tag.m_128441_("Health") ? tag.m_128457_("Health") : HORSE_HEALTH;
        // Stored health is kept within 1 to HORSE_HEALTH, so a saved health of 0 never spawns a
        // dead horse; a tag without "Health" gives a full 30.
        horse.m_21153_(Math.max(1, Math.min(HORSE_HEALTH, have)));
        horse.m_146762_(0);
        horse.m_30651_(true);
        horse.m_5853_(null);
        horse.m_21530_();
        CompoundTag mark = new CompoundTag();
        mark.m_128405_("Nest", nestId);
        mark.m_128362_("Rider", rider);
        // The cloth colour is fixed when the horse is dressed; a later change of the nest's banner
        // does not reach horses already out.
        mark.m_128405_(CLOTH, clothOf(horse.m_9236_(), nestId).m_41060_());
        horse.getPersistentData().m_128365_(MOUNT_TAG, mark);
    }

    /** the nest's banner colour, or the default when there is no nest to ask. */
    public static DyeColor clothOf(Level level, int nestId) {
        // Only a ServerLevel can look up the nest; a client level or nest id 0 falls back to
        // CLOTH_DEFAULT.
        Nest n = nestId != 0 && level instanceof ServerLevel sl ? NestManager.byId(sl, nestId) : null;
        return n != null ? NestBanner.base(Warband.design(n)) : CLOTH_DEFAULT;
    }

    /** a mount's cloth colour id, or -1 for anything that isn't a mount or has no cloth. */
    public static int cloth(Entity horse) {
        if (!isMount(horse)) return -1;
        CompoundTag mark = horse.getPersistentData().m_128469_(MOUNT_TAG);
        // A mark saved without a cloth entry reports -1, the same as a horse that is no mount, so
        // nothing is sent for it.
        return mark.m_128441_(CLOTH) ? mark.m_128451_(CLOTH) : -1;
    }

    /** tells the clients the horse's cloth. */
    static void sendCloth(AbstractHorse horse) {
        testClothSends++;
        ModNetwork.sendMountCloth(horse, cloth(horse));
    }

    /** sends a mount's cloth to a player who starts tracking it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof AbstractHorse horse) {
            // Only dressed mounts are sent; for ordinary horses cloth gives -1.
            int dye = cloth(horse);
            if (dye >= 0) {
                testClothSends++;
                ModNetwork.sendMountCloth(player, horse, dye);
            }
        }
    }

    /** the mount the cowboy rides if it is marked for this cowboy, else null. */
    @Nullable
    public static AbstractHorse mountOf(CowboyZombie cowboy) {
        if (cowboy.m_20202_() instanceof AbstractHorse horse
                && horse.getPersistentData().m_128441_(MOUNT_TAG)) {
            CompoundTag mark = horse.getPersistentData().m_128469_(MOUNT_TAG);
            // The horse must be marked with this cowboy's uuid; a mount of another cowboy, or one
            // without a Rider, gives null.
            if (mark.m_128403_("Rider") && mark.m_128342_("Rider").equals(cowboy.m_20148_()))
                return horse;
        }
        return null;
    }

    public static boolean isMount(@Nullable Entity entity) {
        return entity instanceof AbstractHorse h && h.getPersistentData().m_128441_(MOUNT_TAG);
    }

    /**
     * 0 when the mark or its Nest entry is absent, which horseLost treats as no nest.
     */
    private static int nestOf(AbstractHorse horse) {
        return horse.getPersistentData().m_128469_(MOUNT_TAG).m_128451_("Nest");
    }

    /** takes the cowboy off its mount and keeps the horse's health with the cowboy. */
    public static void stow(CowboyZombie cowboy) {
        // Only the cowboy's own marked mount is stowed; any other vehicle keeps its rider.
        AbstractHorse horse = mountOf(cowboy);
        if (horse == null) return;
        cowboy.m_8127_();
        CompoundTag tag = new CompoundTag();
        // Only the horse's current health is kept; the entity is removed and a later mount builds
        // a fresh one from this tag.
        tag.m_128350_("Health", horse.m_21223_());
        cowboy.giveHorse(tag);
        horse.m_146870_();
    }

    /** moves a home cowboy sleeper's horse into the stable while there is room. */
    public static void stable(NestBank bank, NestBank.Sleeper s) {
        // Only home sleepers are stabled: raid 0, a cowboy, with a horse, and room left; otherwise
        // the sleeper keeps its horse.
        if (s.raid != 0 || !isCowboy(s.kind) || !s.nbt.m_128441_("Horse")
                || bank.horses.size() >= MAX_HORSES) return;
        // A copy goes into the stable before the sleeper's own entry is removed.
        bank.horses.add(s.nbt.m_128469_("Horse").m_6426_());
        s.nbt.m_128473_("Horse");
        bank.m_77762_();
    }

    // ---- deaths and protection ----

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof CowboyZombie cowboy) {
            // The column is cut whether or not the cowboy rode.
            Column.cut(level, cowboy.nestId(), cowboy.m_20148_(), cowboy.m_20182_(), killer(event));
            // a dead cowboy's horse goes wild
            AbstractHorse horse = mountOf(cowboy);
            if (horse != null) {
                // The nest is read before wild() strips the mark, which would make nestOf return
                // 0.
                int nest = nestOf(horse);
                cowboy.m_8127_();
                wild(horse);
                horseLost(level, nest);
            } else if (cowboy.takeHorse() != null)
                horseLost(level, cowboy.nestId());
        } else if (event.getEntity() instanceof AbstractHorse horse && isMount(horse)) {
            CompoundTag mark = horse.getPersistentData().m_128469_(MOUNT_TAG);
            // The rider id comes from the mark, so the column is cut even when the cowboy is no
            // longer on the horse.
            if (mark.m_128403_("Rider"))      // cut by the rider's id, not by its presence
                Column.cut(level, nestOf(horse), mark.m_128342_("Rider"), horse.m_20182_(), killer(event));
            horseLost(level, nestOf(horse));
            // The mark is removed so the dead horse no longer counts as a mount.
            horse.getPersistentData().m_128473_(MOUNT_TAG);
            horse.m_20153_();
        }
    }

    @Nullable
    private static ServerPlayer killer(LivingDeathEvent event) {
        return event.getSource().m_7639_() instanceof ServerPlayer p ? p : null;
    }

    /** turns a mount back into an ordinary, untamed horse. */
    private static void wild(AbstractHorse horse) {
        // Read before the mark is removed, as cloth() needs the mark; the clients are only told
        // when a cloth was shown.
        boolean dressed = cloth(horse) >= 0;
        horse.getPersistentData().m_128473_(MOUNT_TAG);
        horse.m_30651_(false);
        if (dressed) sendCloth(horse);
    }

    /** a riding cowboy without captives or a live target turns on whoever hurts its mount,
        except creative and spectating players. */
    @SubscribeEvent
    public static void onHorseHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse horse) || !isMount(horse)) return;
        // The cowboy leaves the attacker alone when it holds captives, when the hit has no living
        // source, when it hurt itself, or when a creative or spectating player struck.
        if (!(horse.m_146895_() instanceof CowboyZombie cowboy) || cowboy.hasCaptives()
                || !(event.getSource().m_7639_() instanceof LivingEntity by) || by == cowboy
                || by instanceof Player p && (p.m_7500_() || p.m_5833_()))
            return;
        // A live target is kept; only a missing or dead one is replaced by the attacker.
        if (cowboy.m_5448_() == null || !cowboy.m_5448_().m_6084_())
            cowboy.m_6710_(by);
    }

    /** players can't interact with the mounts. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Both interact events are cancelled so no kind of right click can ride, saddle or open a
        // mount.
        if (isMount(event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isMount(event.getTarget())) event.setCanceled(true);
    }

    // ---- the whip ----

    /**
     * one crack: lashes the target if it is in reach and unhorses riding players nearby.
     */
    public static boolean crack(CowboyZombie cowboy, LivingEntity target, double reach) {
        if (!(cowboy.m_9236_() instanceof ServerLevel level)) return false;
        level.m_6263_(null, cowboy.m_20185_(), cowboy.m_20188_(), cowboy.m_20189_(),
                SoundEvents.f_11928_, SoundSource.HOSTILE, 1.0f,
                1.7f + cowboy.m_217043_().m_188501_() * 0.2f);
        // The crack always sounds and always reaches horses around the cowboy; only the lash
        // depends on the target being alive and in reach.
        boolean hit = target.m_6084_() && reach(cowboy, target) <= reach;
        if (hit) {
            testHits++;
            lash(level, cowboy, target);
        }
        for (AbstractHorse horse : level.m_6443_(AbstractHorse.class,
                cowboy.m_20191_().m_82400_(HORSE_THROW),
                h -> h.m_6084_() && h.m_146895_() instanceof Player
                        && h.m_20270_(cowboy) <= HORSE_THROW))
            unhorse(level, cowboy, horse);
        return hit;
    }

    /** damages the target; a player either catches it on the shield or may be disarmed. */
    private static void lash(ServerLevel level, CowboyZombie cowboy, LivingEntity target) {
        net.minecraft.world.damagesource.DamageSource source =
                level.m_269111_().m_269333_(cowboy);
        // Blocking is tested before the damage is dealt, since the hit may change the shield's
        // state.
        boolean blocked = target.m_21275_(source);
        target.m_6469_(source, WHIP_DAMAGE);
        if (target instanceof Player p && !p.m_7500_() && !p.m_5833_()) {
            if (blocked) {
                ItemStack shield = p.m_21211_();
                if (shield.canPerformAction(net.minecraftforge.common.ToolActions.SHIELD_BLOCK)) {
                    InteractionHand hand = p.m_7655_();
                    // The shield takes 1 durability; when it breaks, the break event goes to the
                    // hand it was raised in.
                    shield.m_41622_(1, p, pl -> pl.m_21190_(hand));
                }
                p.m_5661_(Component.m_237115_("zenrovel.whip.caught"), true);
            } else if (SZConfig.villagesWhipDisarms()) {
                disarm(level, cowboy, p, level.m_46467_());
            }
        }
    }

    /** distance to the target, or to the box of what it rides. */
    public static double reach(CowboyZombie cowboy, LivingEntity target) {
        Entity root = target.m_20201_();
        // For a rider, the distance is taken to the nearest point of the vehicle's box, so a
        // mounted target on a wide horse can be reached.
        return root == target ? cowboy.m_20270_(target)
                : Math.sqrt(root.m_20191_().m_272282_(cowboy.m_20182_()));
    }

    /** stops a ridden horse and, if the config allows, throws its players off to a clear
        side and makes the horse flee. */
    static void unhorse(ServerLevel level, CowboyZombie cowboy, AbstractHorse horse) {
        if (!SZConfig.villagesWhipThrowsRider()) {
            horse.m_20153_();
            horse.m_7564_();
            return;
        }
        double[] way = throwWay(level, cowboy, horse);
        // The passenger list is copied because dismounting changes it during the loop.
        for (Entity e : List.copyOf(horse.m_20197_())) {
            if (e instanceof Player rider) {
                // The seat is taken before dismounting, which moves the rider; the rider is put
                // back there and flung from the seat.
                Vec3 seat = rider.m_20182_();       // where the rider sat
                rider.m_8127_();
                // With no clear side the rider is only dismounted, not flung.
                if (way != null) {
                    rider.m_7678_(seat.f_82479_, seat.f_82480_, seat.f_82481_,
                            rider.m_146908_(), rider.m_146909_());
                    rider.m_20334_(way[0] * FLING_FLAT, FLING_UP, way[1] * FLING_FLAT);
                    // Marks the velocity as changed so it reaches the player's client.
                    rider.f_19864_ = true;
                    // Clears fall distance so the throw itself does not add fall damage.
                    rider.m_183634_();
                    testThrows++;
                }
                rider.m_5661_(Component.m_237115_("zenrovel.whip.thrown"), true);
            }
        }
        horse.m_20153_();
        horse.m_7564_();
        bolt(level, cowboy, horse);
    }

    /** the horse's side away from the cowboy, else the other side, whichever has a clear
        run; null if neither. */
    @Nullable
    static double[] throwWay(ServerLevel level, CowboyZombie cowboy, AbstractHorse horse) {
        double yaw = Math.toRadians(horse.m_146908_());
        // The horse's side axis, at a right angle to its facing: for yaw 0 this is (-1, 0).
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        double ax = horse.m_20185_() - cowboy.m_20185_(), az = horse.m_20189_() - cowboy.m_20189_();
        // The side whose direction points away from the cowboy is tried first, the opposite one
        // second.
        double[] first = rx * ax + rz * az >= 0 ? new double[] {rx, rz} : new double[] {-rx, -rz};
        CaptainLeap.Cells cells = new CaptainLeap.Cells(level);
        for (double[] way : new double[][] {first, {-first[0], -first[1]}})
            if (CaptainDash.run(cells, horse.m_20185_(), horse.m_20186_(), horse.m_20189_(),
                    way[0], way[1], THROW_RUN))
                return way;
        return null;
    }

    private static void bolt(ServerLevel level, CowboyZombie cowboy, AbstractHorse horse) {
        // Horses remember the cowboy as their last attacker; camels also store it as hurt-by
        // memory for BOLT_TICKS.
        horse.m_6703_(cowboy);
        if (horse instanceof Camel camel)
            camel.m_6274_().m_21882_(MemoryModuleType.f_26381_,
                    level.m_269111_().m_269333_(cowboy), BOLT_TICKS);
    }

    /** knocks the held item to the ground, at most once per DISARM_EVERY ticks per player. */
    static boolean disarm(ServerLevel level, CowboyZombie cowboy, Player player, long now) {
        ItemStack held = player.m_21205_();
        Long last = WHIPPED.get(player.m_20148_());
        // Nothing is knocked from an empty hand, and a player disarmed less than DISARM_EVERY
        // ticks ago keeps the item: for example disarmed at 1000, again at 1300 earliest.
        if (held.m_41619_() || last != null && now - last < DISARM_EVERY) return false;
        // The landing spot is found before the hand is emptied.
        Vec3 at = landing(level, cowboy, player);
        ItemStack stack = held.m_41777_();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        ItemEntity item = new ItemEntity(level, at.f_82479_, at.f_82480_, at.f_82481_, stack,
                0, 0.15, 0);
        item.m_32010_(PICKUP_DELAY);
        CompoundTag mark = new CompoundTag();
        mark.m_128362_("Player", player.m_20148_());
        mark.m_128356_("At", now);
        item.getPersistentData().m_128365_(WHIPPED_TAG, mark);
        if (!level.m_7967_(item)) {
            // The stack that was copied out goes back, so a failed spawn never loses the item.
            player.m_21008_(InteractionHand.MAIN_HAND, stack);    // not spawned: give it back
            return false;
        }
        // The cooldown only starts once an item really dropped.
        WHIPPED.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237110_("zenrovel.whip.disarmed", stack.m_41786_()), false);
        return true;
    }

    /**
     * where a disarmed item lands: on open ground beyond the player, away from the cowboy
     * first, that the player's chest can see; else just above the player's feet.
     */
    static Vec3 landing(ServerLevel level, Entity from, Player player) {
        double ax = player.m_20185_() - from.m_20185_(), az = player.m_20189_() - from.m_20189_();
        // Under 0.01 blocks apart there is no usable direction; facing + 90 degrees is used since
        // yaw 0 points along +z.
        double base = ax * ax + az * az < 1.0e-4
                ? Math.toRadians(player.m_146908_() + 90)   // no direction: the player's facing
                : Math.atan2(az, ax);
        Vec3 chest = player.m_20182_().m_82520_(0, player.m_20206_() * 0.5, 0);
        for (double turn : THROW_TURNS) {
            // Each turn is in half turns, so 0.5 is a quarter circle and 1.0 the side facing the
            // cowboy; each direction tries 2.5, then 2.0, then 3.0 blocks.
            double a = base + turn * Math.PI;
            for (double d : THROW_DISTANCES) {
                double x = player.m_20185_() + Math.cos(a) * d;
                double z = player.m_20189_() + Math.sin(a) * d;
                BlockPos cell = BlockPos.m_274561_(x, player.m_20186_() + 0.1, z);
                if (!open(level, cell)) continue;
                BlockPos ground = cell;
                // The item may drop at most two open blocks below the player's level, and needs
                // solid ground below.
                for (int k = 0; k < 2 && open(level, ground.m_7495_()); k++)
                    ground = ground.m_7495_();
                if (!solid(level, ground.m_7495_())) continue;
                Vec3 to = new Vec3(x, ground.m_123342_() + 0.1, z);
                // Only a spot the player's chest can see is used, checked 0.3 above it; any
                // blocked line moves on to the next try.
                if (level.m_45547_(new net.minecraft.world.level.ClipContext(chest,
                        to.m_82520_(0, 0.3, 0), net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, player)).m_6662_()
                        == net.minecraft.world.phys.HitResult.Type.MISS)
                    return to;
            }
        }
        // When nothing fits, the item lands on the player.
        return player.m_20182_().m_82520_(0, 0.1, 0);
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && state.m_60812_(level, pos).m_83281_()
                && !state.m_60819_().m_205070_(net.minecraft.tags.FluidTags.f_13132_)
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13076_);
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        BlockState state = NestAccess.state(level, pos);
        return state != null && !state.m_60812_(level, pos).m_83281_()
                && !state.m_204336_(net.minecraft.tags.BlockTags.f_13076_)
                && !state.m_60713_(Blocks.f_50450_);
    }

    /** whether a whipped item is still reserved: within WHIPPED_LOOT ticks, with its owner
        alive and within LOOT_PLAYER blocks. */
    public static boolean whippedLoot(ServerLevel level, ItemEntity item) {
        if (!item.getPersistentData().m_128441_(WHIPPED_TAG)) return false;
        CompoundTag mark = item.getPersistentData().m_128469_(WHIPPED_TAG);
        // Reservation lapses after WHIPPED_LOOT ticks: an item marked at 1000 is free after 2200.
        if (level.m_46467_() - mark.m_128454_("At") > WHIPPED_LOOT || !mark.m_128403_("Player"))
            return false;
        Player player = level.m_46003_(mark.m_128342_("Player"));
        // Squared distance against 32 squared, 1024, spares a square root.
        return player != null && player.m_6084_() && player.m_20280_(item) <= LOOT_PLAYER * LOOT_PLAYER;
    }

    public static void clear() {
        // Also forgets every disarm cooldown, so each player may be disarmed again at once.
        WHIPPED.clear();
        testThrows = 0;
        testHits = 0;
        testClothSends = 0;
    }

    /**
     * the exact kind or one of its '#' variants.
     */
    public static boolean isCowboy(String kind) {
        // Matches KIND itself or anything sharing its text up to and including the '#', so
        // "zenrovel:cowboy#-" and every "zenrovel:cowboy#..." variant count; TYPE has no
        // '#' and does not match.
        return kind.equals(KIND) || kind.startsWith(KIND.substring(0, KIND.length() - 1));
    }

    /** the cowboys' saved village state; unknown keys are kept as they were. */
    public static final class State {
        public long cowboyDied = -1;
        public long wardenDied = -1;
        public long gateLost = -1;
        public long zooFed = -1;
        public int cellsOpen;
        public long openDay = -1;
        public long zooOpen = -1;
        public int gatesHeld;
        public long homeDay = -1;
        public int converted;
        public final List<Hands.Entry> hands = new ArrayList<>();
        private CompoundTag unknown = new CompoundTag();
        /**
         * Keys read and written here; every other key goes into unknown and is saved back
         * unchanged.
         */
        private static final Set<String> KEYS = Set.of("CowboyDied",
                "WardenDied", "GateLost", "ZooFed", "CellsOpen", "OpenDay", "ZooOpen",
                "GatesHeld", "PensUnit", "HomeDay", "Converted", "Hands");

        public void load(CompoundTag tag) {
            // Missing time entries load as -1, the unset value, which save does not write.
            cowboyDied = tag.m_128441_("CowboyDied") ? tag.m_128454_("CowboyDied") : -1;
            wardenDied = tag.m_128441_("WardenDied") ? tag.m_128454_("WardenDied") : -1;
            gateLost = tag.m_128441_("GateLost") ? tag.m_128454_("GateLost") : -1;
            zooFed = tag.m_128441_("ZooFed") ? tag.m_128454_("ZooFed") : -1;
            cellsOpen = tag.m_128451_("CellsOpen");
            openDay = tag.m_128441_("OpenDay") ? tag.m_128454_("OpenDay") : -1;
            zooOpen = tag.m_128441_("ZooOpen") ? tag.m_128454_("ZooOpen") : -1;
            gatesHeld = tag.m_128451_("GatesHeld");
            pensUnit = tag.m_128441_("PensUnit") ? tag.m_128451_("PensUnit") : -1;
            homeDay = tag.m_128441_("HomeDay") ? tag.m_128454_("HomeDay") : -1;
            // A negative saved count loads as 0.
            converted = Math.max(0, tag.m_128451_("Converted"));
            Hands.load(hands, tag.m_128437_("Hands", net.minecraft.nbt.Tag.TAG_COMPOUND));
            unknown = NestNbt.unknown(tag, KEYS);
        }

        public CompoundTag save() {
            // Unknown keys are written first, so known fields saved after them take their place.
            CompoundTag tag = NestNbt.withUnknown(unknown);
            put(tag, "CowboyDied", cowboyDied);
            put(tag, "WardenDied", wardenDied);
            put(tag, "GateLost", gateLost);
            put(tag, "ZooFed", zooFed);
            if (cellsOpen != 0) tag.m_128405_("CellsOpen", cellsOpen);
            put(tag, "OpenDay", openDay);
            put(tag, "ZooOpen", zooOpen);
            if (gatesHeld != 0) tag.m_128405_("GatesHeld", gatesHeld);
            if (pensUnit >= 0) tag.m_128405_("PensUnit", pensUnit);
            put(tag, "HomeDay", homeDay);
            if (converted > 0) tag.m_128405_("Converted", converted);
            if (!hands.isEmpty()) tag.m_128365_("Hands", Hands.save(hands));
            return tag;
        }

        private static void put(CompoundTag tag, String key, long value) {
            if (value != -1) tag.m_128356_(key, value);
        }

        public boolean saved() {
            return cowboyDied != -1 || wardenDied != -1 || gateLost != -1 || zooFed != -1
                    || cellsOpen != 0 || openDay != -1 || zooOpen != -1 || gatesHeld != 0
                    || pensUnit >= 0 || homeDay != -1 || converted > 0 || !hands.isEmpty() || !unknown.m_128456_();
        }

        /**
         * Moves saved days back by the given count; -1 stays unset so it doesn't become a real
         * day. zooFed is not shifted.
         */
        public void shift(int days) {
            if (cowboyDied != -1) cowboyDied -= days;
            if (wardenDied != -1) wardenDied -= days;
            if (gateLost != -1) gateLost -= days;
            if (openDay != -1) openDay -= days;
            if (zooOpen != -1) zooOpen -= days;
            if (homeDay != -1) homeDay -= days;
            for (int i = 0; i < hands.size(); i++) {
                Hands.Entry e = hands.get(i);
                // Entries are replaced since Hands.Entry is built anew to change its day.
                hands.set(i, new Hands.Entry(e.uuid(), e.trade(), e.day() - days));
            }
        }

        /** one bit per cell in cellsOpen, for cells 0 to 30. */
        public boolean cellOpen(int i) {
            // Bit 31 is the int's sign bit and is not used as a cell.
            return i >= 0 && i < 31 && (cellsOpen & (1 << i)) != 0;
        }

        /** -1 when unset. */
        public int pensUnit = -1;
    }
}
