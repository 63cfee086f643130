package com.zenrovel.ai;

import com.zenrovel.SZConfig;
import com.zenrovel.ZenroVel;
import com.zenrovel.entity.Loot;
import com.zenrovel.entity.SpecialZombie;
import com.zenrovel.horde.Packs;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestState;
import com.zenrovel.nest.farm.WildTrees;
import com.zenrovel.nest.secret.Chronicle;
import com.zenrovel.reward.Sides;
import com.zenrovel.warrior.Berserk;
import com.zenrovel.warrior.Trophies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Piles of valuable drops left where a player died, which nearby zombies may loot.
 *
 *   - {@link #fall} records the valuable drops and tells the zombies within reach about them,
 *   - {@link #takeOnPaper} lets a zombie take what it wants from its pile at once,
 *   - wearable items go into an equipment slot, the rest is carried in persistent data,
 *   - {@link #handOver} moves carried items into whatever accepts them,
 *   - {@link #dropCarried} drops them, and carried items survive conversion into a zombie.
 */
@Mod.EventBusSubscriber(modid = "zenrovel")
public final class DeathPile {

    /** How far from the body zombies are told of the pile. */
    public static final double REACT = 24.0D;

    /** A player this close to the pile or an item keeps zombies from taking it. */
    public static final double GUARD = 3.0D;

    /** How many stacks a zombie carries at once, besides what it wears. */
    public static final int STACKS = 2;

    /** How many different mobs may take from one pile. */
    public static final int TAKERS = 6;

    /** Ticks after which a pile is forgotten. */
    public static final int LIFETIME = 20 * 60 * 5;

    /** Persistent-data key of what a mob carries. */
    public static final String TAG = "zenrovel_pile";

    /** Ticks after the pile was made during which an item not yet in the level stays on the list. */
    static final int ADDED = 5;
    /**
     * One pile per player death, kept only in memory and never saved with the world.
     */
    public final static class Pile {
        public final int id;
        final ResourceKey<Level> dimension;
        public final Vec3 at;                   // where the body fell
        public final UUID owner;
        public final String name;
        final List<ItemEntity> items;
        final long born;
        /** Mobs that have taken from this pile. */
        public final Set<UUID> takers = new HashSet<>();
        /**
         * Holds the nest id, or 0 when the taker had no active nest, so the owner hears once per
         * nest and once for the wild.
         */
        final Set<Integer> told = new HashSet<>();   // nest ids already told, 0 for none

        /**
         * The items list is kept as given and shrunk in place by items(), so the caller should not
         * reuse it.
         */
        Pile(int id, ResourceKey<Level> dimension, Vec3 at, UUID owner, String name, List<ItemEntity> items, long born) {
            this.id = id;
            this.dimension = dimension;
            this.at = at;
            this.owner = owner;
            this.name = name;
            this.items = items;
            this.born = born;
        }

        /** The things still lying there. Gone items are dropped from the list here. */
        public List<ItemEntity> items() {
            // Dead items go at once; items not yet found in the level are spared for the first
            // ADDED ticks, since the drops are recorded before they are spawned.
            items.removeIf(e -> !e.m_6084_() || !inWorld(e)
                && e.m_9236_().m_46467_() - born > ADDED);
            return items;
        }
    }

    /** An item entity that is alive and actually present in its server level. */
    public static boolean inWorld(ItemEntity item) {
        // Being alive is not enough: the level must return this very entity for its id, which
        // rules out a copy that was never added or was replaced.
        return item.m_6084_() && item.m_9236_() instanceof ServerLevel level
            && level.m_6815_(item.m_19879_()) == item;
    }

    //-----------------------------------------------------------------------------

    private static final List<Pile> PILES = new ArrayList<>();
    /**
     * Ids start at 1 because 0 in ZombieMind.pile means no pile.
     */
    private static int nextId = 1;

    private DeathPile() {}

    /** Whether there are no piles at all. */
    public static boolean none() {
        return PILES.isEmpty();
    }

    public static void clear() {
        PILES.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Pruning runs only every 200 server ticks, at the end of the tick.
        if (event.phase != TickEvent.Phase.END || PILES.isEmpty() || event.getServer().m_129921_() % 200 != 0) {
            return;
        }
        // Time comes from the overworld, while born comes from the pile's own level; the now <
        // born test drops piles whose clock seems to have gone back.
        long now = event.getServer().m_129783_().m_46467_();
        PILES.removeIf(p -> p.items().isEmpty() || now - p.born > LIFETIME || now < p.born);
    }

    //--- queries ----------------------------------------------------------------

    @Nullable
    public static Pile byId(int id) {
        for (Pile p : PILES) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** The pile the zombie was told of if it still has items here, else the nearest one within reach. */
    @Nullable
    public static Pile pileFor(Mob mob, ZombieMind mind) {
        // A stale id simply finds no pile and falls through to the search below.
        Pile told = mind.pile != 0 ? byId(mind.pile) : null;
        if (told != null && told.dimension == mob.m_9236_().m_46472_() && !told.items().isEmpty()) {
            return told;
        }
        // Forget the told pile before searching so a failed search leaves the mind with no pile.
        mind.pile = 0;
        // look for another pile close enough
        Pile best = null;
        // Starting at the reach squared makes piles beyond REACT lose; ties in distance go to the
        // later pile.
        double bestSq = REACT * REACT;
        for (Pile p : PILES) {
            // Squared distance, compared against squared reach, so no square root is taken.
            double d = p.at.m_82557_(mob.m_20182_());
            if (p.dimension == mob.m_9236_().m_46472_() && d <= bestSq && !p.items().isEmpty()) {
                best = p;
                bestSq = d;
            }
        }
        if (best != null) {
            mind.pile = best.id;
        }
        return best;
    }

    //--- brains -----------------------------------------------------------------

    /**
     * A dying mob drops what it carried; a dying player (not spectator or creative) may leave a pile.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_() instanceof ServerLevel level) {
            if (dead instanceof Mob mob) {
                // carried items join the mob's own drops
                for (ItemStack stack : unload(mob)) {
                    // Raised by half a block above the feet, the same spot for each stack.
                    event.getDrops().add(new ItemEntity(level, mob.m_20185_(), mob.m_20186_() + 0.5D, mob.m_20189_(), stack));
                }
                // A mob never leaves a pile of its own, even if it is not a zombie.
                return;
            }
            // Runs at low priority so that drops added or removed by other handlers are already in
            // the list.
            if (dead instanceof ServerPlayer player && !player.m_5833_() && !player.m_7500_() && SZConfig.lootDeathPile()) {
                fall(level, player.m_20182_(), player.m_20148_(), player.m_36316_().getName(), event.getDrops());
            }
        }
    }

    //--- making one -------------------------------------------------------------

    /**
     * A body fell. Makes the pile — or nothing, if none of the drops is valuable or no zombie
     * is within reach.
     */
    @Nullable
    public static Pile fall(ServerLevel level, Vec3 at, UUID owner, String name, Collection<ItemEntity> drops) {
        List<ItemEntity> items = new ArrayList<>();
        for (ItemEntity e : drops) {
            // Null entries in the drop list are skipped.
            if (e != null && valuable(e.m_32055_())) {
                items.add(e);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        // The box is a cube of half-side REACT; the squared distance test trims it to a sphere.
        List<Mob> near = level.m_6443_(Mob.class,
            new AABB(at, at).m_82400_(REACT),
            candidate -> candidate.m_6084_() && !(candidate instanceof SpecialZombie)
                && ZombieMind.get(candidate) != null
                && candidate.m_20238_(at) <= REACT * REACT);
        if (near.isEmpty()) {
            return null;
        }
        // Born uses this level's game time, which the tick prune then compares with the
        // overworld's.
        Pile pile = new Pile(nextId++, level.m_46472_(), at, owner, name, items, level.m_46467_());
        PILES.add(pile);
        for (Mob m : near) {
            // Every zombie within reach is pointed at the new pile, replacing any pile it was told
            // of before.
            ZombieMind.get(m).pile = pile.id;
        }
        ZenroVel.LOGGER.debug("Death pile {} of {} at {}: {} things, {} zombies near", pile.id, name,
            BlockPos.m_274446_(at), items.size(), near.size());
        return pile;
    }

    /** Gear, enchanted things, ingots and gems. */
    public static boolean valuable(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        // Enchanted stacks of any item count too, besides the listed kinds and the ingot and gem
        // tags.
        return item instanceof ArmorItem || item instanceof TieredItem
            || item instanceof ProjectileWeaponItem || item instanceof TridentItem
            || item instanceof ShieldItem || item instanceof ElytraItem
            || item instanceof EnchantedBookItem
            || stack.m_41793_()
            || stack.m_204117_(Tags.Items.INGOTS) || stack.m_204117_(Tags.Items.GEMS);
    }

    //--- the taking -------------------------------------------------------------

    /** A living, non-spectator player within GUARD of the pile or of the given spot. */
    public static boolean guarded(ServerLevel level, Pile pile, @Nullable Vec3 at) {
        for (Player p : level.m_6907_()) {
            // The pile spot is always checked; the item spot only when one is given.
            if (p.m_6084_() && !p.m_5833_() && (p.m_20238_(pile.at) <= GUARD * GUARD
                || at != null && p.m_20238_(at) <= GUARD * GUARD)) {
                return true;
            }
        }
        return false;
    }

    /** Mob griefing must be allowed and the spot must not be protected. */
    public static boolean mayPickUp(ServerLevel level, Mob mob, ItemEntity item) {
        BlockPos pos = item.m_20183_();
        // Both the griefing rule and the protection check must allow it.
        return ForgeEventFactory.getMobGriefingEvent(level, mob)
            && WildTrees.mayDestroy(level, mob, pos, level.m_8055_(pos));
    }

    /**
     * How much this mob wants the item, 0 for not at all. Anything it can wear comes first;
     * otherwise only while it has room to carry more.
     */
    public static int want(Mob mob, ItemEntity item) {
        ItemStack stack = item.m_32055_();
        if (!inWorld(item) || stack.m_41619_() || Berserk.is(mob)) {
            return 0;
        }
        // Wearable items start at 100000 so they always beat carried ones, assuming Loot.value
        // stays below that.
        if (Trophies.slotFor(mob, stack) != null) {
            return 100_000 + Loot.value(stack);
        }
        // Carried items start at 1 so even a worthless stack beats 0, which means not wanted.
        return carriedCount(mob) < STACKS ? 1 + Loot.value(stack) : 0;
    }

    public static boolean mayTake(Pile pile, Mob mob) {
        // A mob that has already taken may keep taking after the limit of TAKERS different mobs is
        // reached.
        return pile.takers.contains(mob.m_20148_()) || pile.takers.size() < TAKERS;
    }

    /**
     * Takes an item from the pile: wears it if it fits a slot, otherwise carries it.
     * Berserk mobs take nothing.
     */
    public static boolean take(ServerLevel level, Pile pile, Mob mob, ItemEntity item) {
        ItemStack stack = item.m_32055_();
        if (!inWorld(item) || stack.m_41619_() || !mayTake(pile, mob)) {
            return false;
        }
        // Berserk mobs get no slot, so they fall to the carry branch, which also refuses them.
        EquipmentSlot trophy = Berserk.is(mob) ? null : Trophies.slotFor(mob, stack);
        if (trophy != null) {
            if (!Scavenging.takeInto(mob, item, trophy)) {
                return false;
            }
        } else {
            if (carriedCount(mob) >= STACKS || Berserk.is(mob)) {
                return false;
            }
            mob.m_7938_(item, stack.m_41613_()); // pickup animation
            // A copy is stored before the item entity is discarded, so the stack survives.
            carry(mob, stack.m_41777_(), pile);
            item.m_146870_();
        }
        mob.m_21530_(); // no despawning with the loot
        pile.takers.add(mob.m_20148_());
        // Only after a successful take is the owner told.
        tell(level, pile, mob);
        return true;
    }

    /**
     * Takes from the mob's pile at once, without walking there, best wanted item first,
     * for up to TAKERS rounds. Returns how many items were taken.
     */
    public static int takeOnPaper(ServerLevel level, Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        if (PILES.isEmpty() || mind == null || mob instanceof SpecialZombie
            || Berserk.is(mob) || !SZConfig.lootDeathPile()) {
            return 0;
        }
        Pile pile = pileFor(mob, mind);
        if (pile == null || guarded(level, pile, null)) {
            return 0;
        }
        int took = 0;
        // Each round takes at most one item, so up to TAKERS items per call.
        for (int round = 0; round < TAKERS; round++) {
            ItemEntity best = null;
            int bestWant = 0;
            for (ItemEntity e : pile.items()) {
                // Items claimed by another mob are worth 0 and never chosen.
                int w = ItemClaims.isFree(e, mob) ? want(mob, e) : 0;
                // Ties keep the first item found, since only a strictly higher want replaces it.
                if (w > bestWant && !guarded(level, pile, e.m_20182_()) && mayPickUp(level, mob, e)) {
                    best = e;
                    bestWant = w;
                }
            }
            // Stops at the first failure rather than trying the next best item.
            if (best == null || !take(level, pile, mob, best)) {
                break;
            }
            took++;
        }
        return took;
    }

    /** Tells the owner once per nest (or once for no nest) that his things were taken, and notes it in the nest's chronicle. */
    private static void tell(ServerLevel level, Pile pile, Mob mob) {
        ZombieMind mind = ZombieMind.get(mob);
        Nest n = mind != null && mind.home != null && SZConfig.lootCarryHome()
            ? NestManager.byId(level, mind.home.nestId) : null;
        // A nest that is not active or was dissolved counts as no nest.
        if (n != null && (n.state != NestState.ACTIVE || n.dissolved)) {
            n = null;
        }
        // Set.add returns false when this nest, or the wild, was already told.
        if (!pile.told.add(n != null ? n.id : 0)) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(pile.owner);
        if (owner != null) {
            owner.m_213846_(taken(owner, n));
        }
        if (n != null) {
            Chronicle.note(level, n, "pile", 0, 0, pile.name);
        }
    }

    public static Component taken(ServerPlayer owner, @Nullable Nest n) {
        if (n == null) {
            return Component.m_237115_("zenrovel.pile.taken_wild");
        }
        // Directions are given only in the overworld; elsewhere the message says only that the
        // things were taken away.
        if (owner.m_9236_().m_46472_() != Level.f_46428_) {
            return Component.m_237115_("zenrovel.pile.taken_away");
        }
        return Component.m_237110_("zenrovel.pile.taken", Sides.of(owner.m_20182_(), n.gate()));
    }

    //--- carrying ---------------------------------------------------------------

    /** Adds a stack to what the mob carries in its persistent data, noting the pile's owner if given. */
    public static void carry(Mob mob, ItemStack stack, @Nullable Pile pile) {
        CompoundTag tag = mob.getPersistentData().m_128469_(TAG);
        // Type 10 is a compound tag; a missing list comes back empty, so the first carry starts a
        // new one.
        ListTag items = tag.m_128437_("Items", 10);
        items.add(stack.m_41739_(new CompoundTag()));
        // Put back explicitly in case the fetched list or tag was a fresh, unattached one.
        tag.m_128365_("Items", items);
        if (pile != null) {
            // A later carry from another pile overwrites the owner and name; a null pile keeps the
            // old ones.
            tag.m_128362_("Owner", pile.owner);
            tag.m_128359_("Name", pile.name);
        }
        mob.getPersistentData().m_128365_(TAG, tag);
        mob.m_21530_(); // no despawning with the loot
        Packs.leave(mob); // a carrier leaves its pack
    }

    /** Copies of the non-empty stacks the mob carries. */
    public static List<ItemStack> carried(Mob mob) {
        List<ItemStack> out = new ArrayList<>();
        if (mob.getPersistentData().m_128425_(TAG, 10)) {
            ListTag items = mob.getPersistentData().m_128469_(TAG).m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++) {
                // Entries that read back as empty stacks are skipped here but still counted by
                // carriedCount.
                ItemStack stack = ItemStack.m_41712_(items.m_128728_(i));
                if (!stack.m_41619_()) {
                    out.add(stack);
                }
            }
        }
        return out;
    }

    /** Number of carried stack entries. */
    public static int carriedCount(Mob mob) {
        return mob.getPersistentData().m_128425_(TAG, 10)
            ? mob.getPersistentData().m_128469_(TAG).m_128437_("Items", 10).size() : 0;
    }

    public static boolean carries(Mob mob) {
        return carriedCount(mob) > 0;
    }

    public static List<ItemStack> unload(Mob mob) {
        List<ItemStack> all = carried(mob);
        // Removes the owner and name too, not just the items.
        mob.getPersistentData().m_128473_(TAG);
        return all;
    }

    /**
     * Offers each carried stack to {@code into}; whatever it gives back is carried again.
     * Returns how many stacks went in whole.
     */
    public static int handOver(Mob mob, UnaryOperator<ItemStack> into) {
        int whole = 0;
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : unload(mob)) {
            // A copy is offered, so into may change it freely.
            ItemStack rest = into.apply(stack.m_41777_());
            if (rest.m_41619_()) {
                whole++;
            } else {
                kept.add(rest);
            }
        }
        // Leftovers are carried again only after all stacks were offered, and lose the owner and
        // name.
        for (ItemStack rest : kept) {
            carry(mob, rest, null);
        }
        return whole;
    }

    /** Drops everything carried at the mob's feet. */
    public static void dropCarried(Mob mob) {
        for (ItemStack stack : unload(mob)) {
            mob.m_19983_(stack);
        }
    }

    //--- surviving ------------------------------------------------------------

    /**
     * On conversion a zombie outcome keeps what was carried; any other outcome drops it.
     */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post event) {
        // Client-side conversions are ignored.
        if (!(event.getEntity() instanceof Mob from) || !carries(from) || from.m_9236_().m_5776_()) {
            return;
        }
        // The whole tag, with owner and name, is copied before unload removes it from the old mob.
        CompoundTag tag = from.getPersistentData().m_128469_(TAG).m_6426_();
        List<ItemStack> things = unload(from);
        if (event.getOutcome() instanceof Zombie zombie) {
            // The zombie takes the tag as it is, with any empty entries, and stays persistent.
            zombie.getPersistentData().m_128365_(TAG, tag);
            zombie.m_21530_();
        } else {
            for (ItemStack stack : things) {
                event.getOutcome().m_19983_(stack);
            }
        }
    }
}
