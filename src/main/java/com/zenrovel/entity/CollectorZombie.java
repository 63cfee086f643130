/*
 * Collector zombie that never fights. It fills a nine-slot sack with loot during a raid and hands
 * the loot in at the cart, or scatters it from dropSack. Each sack change runs sackChanged on the
 * server, which publishes the occupied-slot count and a one-item preview of the most valuable
 * stack as synced data. On the client, m_7350_ turns changes to that count into fillBefore and
 * fillChangedTick. A hit starts a timed escape unless collectors are configured bold, and at most
 * once per CALL_COOLDOWN it asks idle raiders of the same nest and raid for help. EscapeGoal and
 * WaryGoal both move it away with runFrom and report their work through the mind's task.
 */
package com.zenrovel.entity;

import com.zenrovel.SZConfig;
import com.zenrovel.ai.Burrowing;
import com.zenrovel.ai.ItemClaims;
import com.zenrovel.ai.ZombieMind;
import com.zenrovel.entity.goal.CollectGoal;
import com.zenrovel.nest.NestLink;
import com.zenrovel.nest.ai.RaidGoal;
import com.zenrovel.nest.ai.ToCartGoal;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.nest.raid.RaidEnd;
import com.zenrovel.nest.raid.RaidRules;
import com.zenrovel.nest.raid.RaidStage;
import com.zenrovel.nest.raid.RaidView;

import java.util.EnumSet;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Gyűjtő zombi: nem támad, hanem zsákmányt szed a zsákjába ({@link CollectGoal}), és a kocsihoz viszi leadni.
 * Ha megtámadják, menekül és segítségül hívja a társait.
 */
public class CollectorZombie extends SpecialZombieBase implements InventoryCarrier {

    /** A gyűjtő zsákjának mérete. */
    public static final int SACK_SLOTS = 9;
    /** Ennyi foglalt hely után számít telinek a zsák. */
    public static final int HAND_IN = 7;
    /** Szem magassága — köznapi zombinál alacsonyabban. */
    public static final float EYE_HEIGHT = 0.95F;
    /** A menekülés hossza (tick) egy találat után. */
    public static final int ESCAPE_TICKS = 5 * 20;
    /** Menekülési keresési sugár (blokk). */
    public static final int FLEE = 12;
    /** Ennyi blokkon belül hívja segítségül a társait. */
    public static final double CALL_RANGE = 16;
    /** Két segélyhívás közti szünet (tick). */
    public static final int CALL_COOLDOWN = 3 * 20;
    /** Ennél közelebbi játékostól tart és elhúzódik. */
    public static final double WARY_RANGE = 6;
    /** Ennél távolabbi játékostól már nem húzódik el — hiszterézis a riasztás és a megnyugvás között. */
    public static final double WARY_CLEAR = 7.5;
    /** Kicsit magasabban ordít, mint egy köznapi zombi. */
    public static final float SQUEAL_PITCH = 1.7F;
    /** Séta sebesség-szorzója. */
    public static final double WALK = 1.0;
    /** Menekülés sebesség-szorzója. */
    public static final double RUN = 1.05;
    /**
     * Occupied-slot count, clamped to 0..SACK_SLOTS so it always fits in a byte.
     */
    private static final EntityDataAccessor<Byte> DATA_FILL =
            SynchedEntityData.m_135353_(CollectorZombie.class, EntityDataSerializers.f_135027_);
    /**
     * Single-item copy of the highest-value stack; setSackDisplay forces it empty whenever the
     * fill is zero.
     */
    private static final EntityDataAccessor<ItemStack> DATA_SHOW =
            SynchedEntityData.m_135353_(CollectorZombie.class, EntityDataSerializers.f_135033_);
    /** Mikor változott utoljára a zsák telítettsége (kliens-tick). */
    public int fillChangedTick = Integer.MIN_VALUE / 2;
    /** A zsák kihasznált helyeinek száma a változás előtt (kliens-oldalon hasznos). */
    public int fillBefore;

    // utoljára látott telítettség (kliens)
    private int fillSeen;
    /**
     * sackChanged is registered on this container in the constructor, so every change refreshes
     * the synced display.
     */
    private final SimpleContainer sack = new SimpleContainer(SACK_SLOTS);

    /** A kiszemelt zsákmány. */
    @Nullable
    private ItemEntity wanted;
    /**
     * World time at which the per-tick step next runs CollectGoal.lookAround.
     */
    private long nextLook;
    @Nullable
    private CollectGoal collectGoal;
    // Akitől menekül, és meddig
    @Nullable
    private LivingEntity escapeFrom;
    /**
     * Exclusive end time of the escape; escapeFrom counts only while the world time is below it.
     */
    private long escapeUntil;
    // A következő segélyhívás legkorábbi ideje
    private long nextCall;

    /**
     * The sack listener is attached here, before any goal or load can touch the sack.
     */
    public CollectorZombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        this.f_21364_ = 6;
        sack.m_19164_(this::sackChanged);
    }

    /**
     * Eye height is the same constant for every pose and size.
     */
    @Override
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return EYE_HEIGHT;
    }

    /**
     * Starts from the base zombie attribute set and overrides four of its entries.
     */
    public static AttributeSupplier.Builder m_34328_() {
        return Zombie.m_34328_().m_22268_(Attributes.f_22276_, 12.0)
                .m_22268_(Attributes.f_22279_, 0.33)
                .m_22268_(Attributes.f_22277_, 32.0)
                .m_22268_(Attributes.f_22287_, 0.0);
    }

    /**
     * Lower numbers win. Escape and wariness share priority 1, so neither interrupts the other,
     * and both outrank the cart hand-in (2) and collecting (3).
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new EscapeGoal(this));
        this.f_21345_.m_25352_(1, new WaryGoal(this));
        this.f_21345_.m_25352_(2, new ToCartGoal(this));
        // Kept in a field so collectGoal() can hand it out; it stays null until this method has
        // run.
        collectGoal = new CollectGoal(this);
        this.f_21345_.m_25352_(3, collectGoal);
        this.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(this, WALK));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    /**
     * Registers both synced values with empty defaults: fill 0 and no preview item.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_FILL, (byte) 0);
        this.f_19804_.m_135372_(DATA_SHOW, ItemStack.f_41583_);
    }

    /** A zsák kihasználtsága: 0..{@value #SACK_SLOTS}. Szinkronizálva. */
    public int getFill() {
        // The clamp also guards against a stored byte outside the sack's range.
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_FILL), 0, SACK_SLOTS);
    }

    /** A zsák legértékesebb tételének egy példánya, megjelenítéshez. */
    public ItemStack getShown() {
        return this.f_19804_.m_135370_(DATA_SHOW);
    }

    /**
     * Clamps the fill and blanks the preview when the fill is not positive. For example, fill -1
     * with a stack stores 0 and an empty stack.
     */
    public void setSackDisplay(int fill, ItemStack shown) {
        this.f_19804_.m_135381_(DATA_FILL, (byte) Mth.m_14045_(fill, 0, SACK_SLOTS));
        this.f_19804_.m_135381_(DATA_SHOW, fill <= 0 ? ItemStack.f_41583_ : shown);
    }

    /**
     * Called for each synced value change; only DATA_FILL on the client side is handled below.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Kliensen a telítettség változását jegyezzük fel; az első szinkronnál nincs "előtte" állapot.
        if (!DATA_FILL.equals(key) || !this.m_9236_().f_46443_) return;
        int fill = getFill();
        if (fill == fillSeen) return;
        // From the third tick onward the old value and the change tick are recorded. Example: at
        // tick 200 a change from 4 to 5 sets fillBefore 4 and fillChangedTick 200. An early first
        // sync of 4 only sets fillBefore to 4 and leaves fillChangedTick unchanged.
        if (f_19797_ > 1) {
            fillBefore = fillSeen;
            fillChangedTick = f_19797_;
        } else {
            fillBefore = fill;
        }
        fillSeen = fill;
    }

    // -- InventoryCarrier --------------------------------------------------------------------------

    @Override
    public SimpleContainer m_35311_() {
        return sack;
    }

    /** Hány hely foglalt. */
    public int used() {
        // Counts non-empty slots, not items, so a slot of 64 items counts as one.
        int used = 0;
        for (int i = 0; i < sack.m_6643_(); i++) {
            used += sack.m_8020_(i).m_41619_() ? 0 : 1;
        }
        return used;
    }

    /** A zsák betelt-e: {@value #HAND_IN} (vagy több) hely kihasználva. */
    public boolean full() {
        // With HAND_IN 7 and SACK_SLOTS 9, the sack counts as full while two slots are still free.
        return used() >= HAND_IN;
    }

    /**
     * The display is server-driven; clients get the result through the synced data.
     */
    private void sackChanged(Container container) {
        if (m_9236_().f_46443_) return;
		// to be viewed: most valuable pick-up
        ItemStack best = ItemStack.f_41583_;
        // The strict comparison keeps the first slot on ties and never picks a stack whose value
        // is not above zero.
        int bestValue = 0;
        for (int i = 0; i < sack.m_6643_(); i++) {
            ItemStack stack = sack.m_8020_(i);
            int value = Loot.value(stack);
            if (value > bestValue) {
                best = stack;
                bestValue = value;
            }
        }
        // The current preview is kept when it still matches the best stack under
        // ItemStack.m_150942_. Otherwise a one-count copy of the best stack replaces it.
        ItemStack shown = getShown();
        if (best.m_41619_()) shown = ItemStack.f_41583_;
        else if (shown.m_41619_() || !ItemStack.m_150942_(shown, best)) shown = best.m_255036_(1);
        // The fill is the slot count from used(), not an item total.
        int used = used();
        setSackDisplay(used, shown);
        if (used > 0) {
            // zsákmánnyal a zsákban ne tűnjön el (despawn)
            this.m_21530_();
        }
    }

    @Override
    public boolean carriesLoot() {
        return !sack.m_7983_();
    }

    /**
     * Any non-empty stack is accepted.
     */
    @Override
    public boolean m_7243_(ItemStack stack) {
        return !stack.m_41619_();
    }

    /**
     * A zsák tartalmát a megadott befogadóba üríti; ami nem fért bele, a zsákban marad.
     * Visszaadja a leadott zsákmány értékét.
     */
    public int emptyInto(UnaryOperator<ItemStack> into) {
        // Each slot's stack is offered as a copy, and the operator returns what it did not take.
        int worth = 0;
        for (int i = 0; i < sack.m_6643_(); i++) {
            ItemStack stack = sack.m_8020_(i);
            if (stack.m_41619_()) continue;
            ItemStack rest = into.apply(stack.m_41777_());
            // A slot is rewritten only when something was taken. Example: 10 offered and 3
            // returned values a 7-count copy and leaves 3 in the slot; 10 returned leaves the slot
            // and the worth unchanged.
            if (rest.m_41613_() < stack.m_41613_()) {
                worth += Loot.value(stack.m_255036_(stack.m_41613_() - rest.m_41613_()));
                sack.m_6836_(i, rest.m_41619_() ? ItemStack.f_41583_ : rest);
            }
        }
        return worth;
    }

    /** A zsák teljes tartalmát kiveszi és a földre szórja. */
    public void dropSack() {
        // Each slot's content is taken out before it is spawned, so afterwards the sack is empty
        // and carriesLoot reports false.
        for (int i = 0; i < sack.m_6643_(); i++) {
            ItemStack stack = sack.m_8016_(i);
            if (stack.m_41619_()) continue;
            this.m_19983_(stack);
        }
        sack.m_6596_();
    }

    @Override
    public void dropLoot() {
        dropSack();
    }

    /**
     * Runs the inherited behaviour first, then scatters the sack.
     */
    @Override
    protected void m_5907_() {
        super.m_5907_();
        dropSack();
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        this.m_252802_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.m_253224_(tag);
    }

    /**
     * Gyűjt-e most: a raid állapotából döntjük el.
     */
    public boolean collecting() {
        // Without a raid view it never collects.
        RaidView view = view();
        if (view == null) return false;
        // During the assault it collects only in the second wave or while CollectGoal.sweeping
        // holds. During the retreat it collects unless the raid ended because the owner went
        // offline. Every other stage returns false.
        if (view.stage == RaidStage.ASSAULT) {
            return RaidGoal.secondWave(view, m_9236_().m_46467_()) || CollectGoal.sweeping(view, m_9236_());
        }
        return view.stage == RaidStage.RETREAT && view.end != RaidEnd.OWNER_OFFLINE;
    }

    /**
     * A raid nézete, amelyhez a gyűjtő tartozik; {@code null}, ha nincs raidben.
     */
    @Nullable
    public RaidView view() {
        // Needs a mind with a home link, a non-zero raid id and the RAID phase; a miss on any of
        // these gives null.
        ZombieMind mind = ZombieMind.get(this);
        NestLink link = mind != null ? mind.home : null;
        return link != null && link.raid != 0 && link.phase == NestLink.Phase.RAID
                ? RaidDirector.view(link.nestId, link.raid) : null;
    }

    /** A kiszemelt zsákmány. {@code null}, ha nincs, vagy már eltűnt. */
    @Nullable
    public ItemEntity wanted() {
        // Drops a target that is dead, has an empty stack or is in another level, so callers only
        // ever see a live item.
        if (wanted != null && (!wanted.m_6084_() || wanted.m_32055_().m_41619_() || wanted.m_9236_() != this.m_9236_())) {
            wanted = null;
        }
        return wanted;
    }

    /**
     * Only stores the reference; claims are not touched here.
     */
    public void want(@Nullable ItemEntity item) {
        this.wanted = item;
    }

    @Nullable
    public CollectGoal collectGoal() {
        return collectGoal;
    }

    /**
     * Le kell-e adnia a zsákmányt a kocsinál.
     */
    public boolean handsIn(RaidStage stage) {
        // Example: in the retreat, with three slots used and no target item, it hands in even
        // though the sack is not full.
        return this.full() || !collecting() || (stage == RaidStage.RETREAT && wanted() == null);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // A successful bury ends this tick's step early, which also postpones escape expiry and
        // the look-around.
        if (Burrowing.tryBury(this)) return;
        // lejárt a menekülés: elfelejti a támadót
        if (escapeFrom != null && m_9236_().m_46467_() >= escapeUntil) {
            escapeFrom = null;
            ZombieMind mind = ZombieMind.get(this);
            if (mind != null) {
                mind.forgetTarget();
                mind.clearInterest();
            }
        }
        long now = m_9236_().m_46467_();
        // Runs the look-around at most once every 10 ticks.
        if (now >= this.nextLook) {
            nextLook = now + 10L;
            CollectGoal.lookAround(this);
        }
    }

    // --------------------------------------------------------------------------------------------
    // A gyűjtő nem harcol: célt nem vesz fel, nem támad.
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // csak a cél törlését engedi
        if (target == null) {
            // Only clearing reaches the parent; any non-null target is ignored.
            super.m_6710_(null);
        }
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    /**
     * Stays out of the horde-call mechanism in both directions; callForHelp is its own form of
     * summons.
     */
    @Override
    public boolean callsHorde() {
        return false;
    }

    @Override
    public boolean answersCalls() {
        return false;
    }

    @Override
    protected void m_6677_(DamageSource source) {
        // Pitch is SQUEAL_PITCH ± 0.05, so between 1.65 and 1.75.
        m_5496_(SoundEvents.f_12608_, this.m_6121_(), SQUEAL_PITCH +
                (f_19796_.m_188501_() - 0.5F) * 0.1F);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        // Reacts only when damage was actually taken, on the server, and while it is still alive.
        if (!hurt || m_9236_().f_46443_ || !m_6084_()) return hurt;
        // Damage from a non-living source or from itself triggers neither escape nor a call.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
            long now = m_9236_().m_46467_();
            // A bold collector does not flee and keeps its target item, but it still calls for
            // help.
            if (!SZConfig.raidCollectorsBold()) {
                escapeFrom = attacker;
                escapeUntil = now + ESCAPE_TICKS;
                if (wanted != null) {
                    // Releasing the claim lets other collectors pick up the abandoned item.
                    ItemClaims.release(wanted, this);
                    wanted = null;
                }
            }
            // Example: a hit at time 1000 calls and sets the next call to 1060; hits before 1060
            // do not call.
            if (now >= nextCall) {
                nextCall = now + CALL_COOLDOWN;
                callForHelp(attacker, now);
            }
        }
        return hurt;
    }

    /**
     * Segítségül hívja a közeli, ugyanabból a fészekből és raidből való társakat, akiknek nincs élő céljuk.
     * Visszaadja, hányan válaszoltak.
     */
    public int callForHelp(LivingEntity attacker, long now) {
        // Without a raider link of its own, nobody is called and the result is 0.
        NestLink link = RaidRules.raiderLink(this);
        if (link == null) return 0;
        int answered = 0;
        // The box grows by CALL_RANGE on every side; the distance check below trims its corners to
        // a sphere.
        for (Mob other : this.m_9236_().m_6443_(Mob.class, this.m_20191_().m_82400_(CALL_RANGE),
                m -> m != this && m.m_6084_())) {
            NestLink theirs = RaidRules.raiderLink(other);
            ZombieMind mind = ZombieMind.get(other);
            double d = other.m_20270_(this);
            // Skips anyone from another nest or raid, anyone without a mind, anyone beyond range,
            // and anyone whose current target is alive.
            if (theirs == null || theirs.nestId != link.nestId || theirs.raid != link.raid
                    || mind == null || d > CALL_RANGE
                    || other.m_5448_() != null && other.m_5448_().m_6084_()) continue;
            // Closer helpers get a stronger offer: at 4 blocks the weight is 12. Only offers the
            // mind accepts are counted.
            if (mind.offerInterest(ZombieMind.Interest.HELP, attacker.m_20182_(), (float) (CALL_RANGE - d),
                    attacker instanceof Player, now)) answered++;
        }
        return answered;
    }

    /**
     * Menekül-e éppen.
     */
    public boolean isEscaping() {
        return escapeFrom != null && m_9236_().m_46467_() < escapeUntil;
    }

    /** Akitől éppen menekül. {@code null}, ha nem menekül. */
    @Nullable
    public LivingEntity escapingFrom() {
        return isEscaping() ? escapeFrom : null;
    }

    /**
     * A legközelebbi látható, nem kivételezett játékos a megadott távolságon belül.
     */
    @Nullable
    private Player nearestSeenPlayer(double range) {
        // Nearest player within range that also passes EntitySelector.f_20406_.
        return this.m_9236_().m_45946_(
                TargetingConditions.m_148353_().m_26883_(range).m_26888_(EntitySelector.f_20406_::test), this);
    }

    /**
     * Távolodó pontot keres a forrástól, egyre kisebb sugárral; {@code true}, ha útnak indult.
     */
    private boolean runFrom(Vec3 from, int radius, double speed) {
        // Tries shrinking radii in steps of 4 down to 4: FLEE gives 12, 8, 4 and a radius of 8
        // gives 8, 4. The vertical spread is 7.
        for (int r = radius; r >= 4; r -= 4) {
            Vec3 away = DefaultRandomPos.m_148407_(this, r, 7, from);
            // A point counts only if it is farther from the source than the current position and
            // navigation accepts the path.
            if (away != null && from.m_82557_(away) > from.m_82557_(this.m_20182_())
                    && this.m_21573_().m_26519_(away.f_82479_, away.f_82480_, away.f_82481_, speed)) {
                return true;
            }
        }
        return false;
    }

    /** Beállítja a feladatot, ha az eddigi {@code ifWas} volt (vagy ha {@code ifWas} {@code null}). */
    private void setTask(@Nullable ZombieMind.Activity activity, @Nullable ZombieMind.Activity ifWas) {
        // Compare-and-set: with ifWas given, the task is reset only if no other goal has replaced
        // that activity since.
        ZombieMind mind = ZombieMind.get(this);
        if (mind != null && (ifWas == null || mind.task == ifWas)) mind.task = activity;
    }
    // -- Goal --------------------------------------------------------------------------------------

    /**
     * Menekülés a támadótól.
     */
    private static class EscapeGoal extends Goal {
        private final CollectorZombie collector;
        /**
         * After a failed search, the next attempt waits 10 ticks.
         */
        private long retryAt;

        EscapeGoal(CollectorZombie collector) {
            this.collector = collector;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity from = collector.escapingFrom();
            long now = collector.m_9236_().m_46467_();
            // Needs a live attacker in the same level, no pending retry, and m_20159_ false.
            if (from == null || !from.m_6084_() || from.m_9236_() != collector.m_9236_()
                    || now < retryAt || collector.m_20159_()) return false;
            // Starts only while on the ground or in water.
            if (!collector.m_20096_() && !collector.m_20069_()) return false;
            if (collector.runFrom(from.m_20182_(), FLEE, RUN)) return true;
            retryAt = now + 10;
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Ends when the escape time runs out or navigation finishes its path.
            return collector.isEscaping() && !collector.m_21573_().m_26571_();
        }

        @Override
        public void m_8056_() {
            // Sets ESCAPE whatever the current task is.
            collector.setTask(ZombieMind.Activity.ESCAPE, null);
        }

        @Override
        public void m_8041_() {
            // Clears only its own ESCAPE, leaving a task set by another goal in place.
            collector.setTask(null, ZombieMind.Activity.ESCAPE);
        }
    }

    /**
     * Elhúzódás a közeli játékostól, szemmel tartva őt.
     */
    private static class WaryGoal extends Goal {
        private final CollectorZombie collector;
        @Nullable
        private Player watched;
        private long retryAt;
        private long nextStep;

        /**
         * Takes both movement and looking, so it blocks goals that need either.
         */
        WaryGoal(CollectorZombie collector) {
            this.collector = collector;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * A collector that is escaping or has a target item ignores nearby players.
         */
        private boolean free() {
            return !SZConfig.raidCollectorsBold() && !collector.isEscaping()
                    && !collector.m_20159_() && collector.wanted() == null;
        }

        @Override
        public boolean m_8036_() {
            long now = collector.m_9236_().m_46467_();
            if (!free() || now < retryAt || (!collector.m_20096_() && !collector.m_20069_())) return false;
            // Picks the nearest visible player within WARY_RANGE. If no retreat point is found, it
            // waits 20 ticks before trying again.
            watched = collector.nearestSeenPlayer(WARY_RANGE);
            if (watched == null) return false;
            if (collector.runFrom(watched.m_20182_(), 8, WALK)) return true;
            retryAt = now + 20;
            return false;
        }

        @Override
        public boolean m_8045_() {
            // Hysteresis: it starts within 6 blocks and keeps watching until the player is beyond
            // 7.5 (squared 56.25).
            double leave = WARY_CLEAR * WARY_CLEAR;
            return free() && watched != null && watched.m_6084_()
                    && EntitySelector.f_20406_.test(watched) && watched.m_9236_() == collector.m_9236_()
                    && watched.m_20280_(collector) < leave;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            // The first re-run of the retreat waits at least 10 ticks.
            nextStep = collector.m_9236_().m_46467_() + 10;
        }

        @Override
        public void m_8037_() {
            if (watched == null) return;
            // Keeps facing the watched player while it moves away.
            collector.m_21563_().m_24960_(watched, 30, 30);
            long now = collector.m_9236_().m_46467_();
            // ha megállt és a játékos még túl közel van, újra elhúzódik
            if (collector.m_21573_().m_26571_() && now >= nextStep && watched.m_20280_(collector) < 36) {
                nextStep = now + 10;
                collector.runFrom(watched.m_20182_(), 8, WALK);
            }
        }

        @Override
        public void m_8041_() {
            // Stops the path as well, so no retreat continues after the goal ends.
            watched = null;
            collector.m_21573_().m_26573_();
        }
    }
}
