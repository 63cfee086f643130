package com.zenrovel.reward;

import com.zenrovel.SZConfig;
import com.zenrovel.event.ModDays;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.secret.Chronicle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Rewards for freeing captives. Each game day a player's freed count
 * grows, and with it the amplifier of the effect they receive, capped at
 * {@value #MAX_AMPLIFIER}. A freed villager close to the player may also
 * drop a gift once. The count is transient and resets with the world.
 */
public final class Hero {
    /** Duration of the reward effect, in ticks. */
    public static final int TICKS = 48_000;

    /** Highest amplifier the reward effect reaches. */
    public static final int MAX_AMPLIFIER = 4;

    /** How close a freed villager must still be to give a gift. */
    public static final double GIFT_NEAR = 8.0;

    /** Latch on the villager so it never gives a gift twice. */
    public static final String GIFT = "zenrovel_gift";


    /** Loot table used as a gift, by the villager's profession. */
    private static final Map<VillagerProfession, ResourceLocation> GIFTS = Map.ofEntries(
            Map.entry(VillagerProfession.f_35586_, BuiltInLootTables.f_78725_),
            Map.entry(VillagerProfession.f_35587_, BuiltInLootTables.f_78726_),
            Map.entry(VillagerProfession.f_35588_, BuiltInLootTables.f_78727_),
            Map.entry(VillagerProfession.f_35589_, BuiltInLootTables.f_78728_),
            Map.entry(VillagerProfession.f_35590_, BuiltInLootTables.f_78729_),
            Map.entry(VillagerProfession.f_35591_, BuiltInLootTables.f_78730_),
            Map.entry(VillagerProfession.f_35592_, BuiltInLootTables.f_78731_),
            Map.entry(VillagerProfession.f_35593_, BuiltInLootTables.f_78732_),
            Map.entry(VillagerProfession.f_35594_, BuiltInLootTables.f_78733_),
            Map.entry(VillagerProfession.f_35595_, BuiltInLootTables.f_78734_),
            Map.entry(VillagerProfession.f_35597_, BuiltInLootTables.f_78735_),
            Map.entry(VillagerProfession.f_35598_, BuiltInLootTables.f_78736_),
            Map.entry(VillagerProfession.f_35599_, BuiltInLootTables.f_78737_));

    private Hero() {
    }


    /** (game day, captives freed that day). */
    private record Count(long day, int freed) {
    }

    /** Transient on purpose: a fresh world starts everyone at zero. */
    private static final Map<UUID, Count> FREED = new HashMap<>();

    /** Gifts actually dropped for players, for the tests. */
    public static int testGifts;

    /** Resets every player's count and the gift counter. */
    public static void clear() {
        FREED.clear();
        testGifts = 0;
    }


    /** A captive mob was freed by a player. */
    public static void freed(Mob mob, long home, @Nullable ServerPlayer by) {
        // Only villagers freed by a real player in a server level count; a zero home is ignored,
        // so a mob that never had a nest earns nothing.
        if (by == null || home == 0 || !(mob instanceof Villager villager)
                || !(mob.m_9236_() instanceof ServerLevel level)
                || !NestManager.isRealPlayer(by)) {
            return;
        }
        // The count and effect come before the gift roll, so a freed villager that gives nothing
        // still raises the player's amplifier.
        count(level, by);
        int chance = SZConfig.rewardsGiftChance();
        // The gift needs a live villager, an unset latch, the player within GIFT_NEAR (compared
        // squared, 64) and a roll of 0..99 below the chance; a chance of 0 never gifts and 100
        // always does.
        if (chance > 0 && villager.m_6084_()
                && !villager.getPersistentData().m_128471_(GIFT)
                && villager.m_20280_(by) <= GIFT_NEAR * GIFT_NEAR
                && villager.m_217043_().m_188503_(100) < chance) {
            // The latch is set before the loot is rolled, so even an empty loot list uses up the
            // villager's one gift.
            villager.getPersistentData().m_128379_(GIFT, true);
            for (ItemStack gift : gift(level, villager)) {
                BehaviorUtils.m_22613_(villager, gift, by.m_20182_());
                // Counts each stack thrown, not each gift, so a table yielding three stacks adds
                // three.
                testGifts++;
            }
        }
    }

    /** A captive was freed without a live mob; counts the same, traders excepted. */
    public static void freedOnPaper(ServerLevel level, long home, boolean trader, @Nullable ServerPlayer by) {
        // Traders are excluded here, unlike in freed, which takes any villager.
        if (by != null && home != 0 && !trader && NestManager.isRealPlayer(by)) {
            count(level, by);
        }
    }

    private static void count(ServerLevel level, ServerPlayer player) {
        // With hero rewards off, nothing is counted at all, so turning them on later starts every
        // player from zero.
        if (!SZConfig.rewardsHero()) {
            return;
        }
        long day = ModDays.day(level);
        Count entry = FREED.get(player.m_20148_());
        // An entry from an earlier day is dropped rather than carried over, so the count restarts
        // at 1 on each new game day.
        int freed = (entry != null && entry.day() == day ? entry.freed() : 0) + 1;
        FREED.put(player.m_20148_(), new Count(day, freed));
        // Each call replaces the effect with a fresh full duration at the new amplifier, so the
        // timer restarts with every captive freed.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19595_, TICKS,
                amplifier(freed), false, false, true));
    }

    /** The amplifier rises by one every two captives freed in a day,
     *  up to {@value #MAX_AMPLIFIER}. */
    public static int amplifier(int freed) {
        // Worked numbers: 1 or 2 freed give 0, 3 or 4 give 1, 9 and above give 4. The max guards
        // freed of 0 or less, where (freed - 1) / 2 would be negative.
        return Math.max(0, Math.min(MAX_AMPLIFIER, (freed - 1) / 2));
    }


    /** The gift loot: a fixed item for a baby, the profession's loot
     *  table otherwise, and a fixed item for unlisted professions. */
    public static List<ItemStack> gift(ServerLevel level, Villager villager) {
        // A baby gets the fixed item whatever its profession.
        if (villager.m_6162_()) {
            return List.of(new ItemStack(Items.f_41940_));
        }
        ResourceLocation table = GIFTS.get(villager.m_7141_().m_35571_());
        if (table == null) {
            return List.of(new ItemStack(Items.f_42404_));
        }
        // Loot is rolled at the villager's position with the villager as the looting entity; an
        // empty table gives an empty list.
        LootTable loot = level.m_7654_().m_278653_().m_278676_(table);
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, villager.m_20182_())
                .m_287286_(LootContextParams.f_81455_, villager)
                .m_287235_(LootContextParamSets.f_81416_);
        return loot.m_287195_(params);
    }


    /** Notes an escape from a nest in the chronicle, with the player's
     *  name if a real player helped. */
    public static void escaped(ServerLevel level, @Nullable Nest nest, int freed, @Nullable ServerPlayer by) {
        if (nest == null || freed <= 0 || !SZConfig.rewards() || !Chronicle.on()) {
            return;
        }
        // An empty name means no real player helped; the chronicle entry is still written.
        String name = by != null && NestManager.isRealPlayer(by) ? by.m_6302_() : "";
        Chronicle.note(level, nest, "escaped", freed, 0, name);
    }
}
