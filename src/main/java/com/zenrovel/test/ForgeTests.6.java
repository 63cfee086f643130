package com.zenrovel.test;

import com.zenrovel.SZConfig;
import com.zenrovel.entity.MarauderZombie;
import com.zenrovel.entity.goal.MarauderRaidGoal;
import com.zenrovel.nest.Job;
import com.zenrovel.nest.Nest;
import com.zenrovel.nest.NestBank;
import com.zenrovel.nest.NestManager;
import com.zenrovel.nest.NestTemp;
import com.zenrovel.nest.NestThieves;
import com.zenrovel.nest.SimEnv;
import com.zenrovel.nest.Treasury;
import com.zenrovel.nest.build.Anchors;
import com.zenrovel.nest.build.NestLayout;
import com.zenrovel.nest.forge.ForgeSettings;
import com.zenrovel.nest.forge.Forged;
import com.zenrovel.nest.forge.NestForge;
import com.zenrovel.nest.forge.SleeperGear;
import com.zenrovel.nest.forge.Station;
import com.zenrovel.nest.raid.Raid;
import com.zenrovel.nest.raid.RaidDirector;
import com.zenrovel.registry.ModEntities;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the Iron Forge. */
@GameTestHolder("zenrovel")
@PrefixGameTestTemplate(false)
public class ForgeTests {

    // ---- THE FORGE -------------------------------------------------------

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_shields", m_177042_ = 200)
    public static void craftingTableStocksShields(GameTestHelper h) {
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            long gameTime = 9_000_000L, day = 400L;
            int nestId = 9660;

            /* ---- a pending crafting table: shields over three nights ---- */
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(nestId, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest);
            NestBank.Sleeper guard = ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            bank.sleepers.add(guard);
            ForgeTestKit.pending(bank, Blocks.f_50091_);
            bank.forge.iron = 10;
            SimEnv env = ForgeTestKit.quiet(h, bank);

            // The night index runs from 1, one call per night with the same start time and day
            // length.
            for (int i = 1; i <= 3; i++) ForgeTestKit.night(nest, env, gameTime, day, i);

            // Over three nights the pending table yields 2 shields at one iron each, taking iron
            // from 10 to 8. Both shields stay in the rack, so the guard's offhand is still empty.
            h.m_246336_(ForgeTestKit.count(bank, Items.f_42740_) == 2
                    && bank.forge.rack.size() == 2
                    && bank.forge.iron == 8
                    && SleeperGear.get(guard.nbt, EquipmentSlot.OFFHAND).m_41619_(),
                "Shields: " + ForgeTestKit.gear(bank));

            /* ---- without one, no shields ---- */
            NestBank naked = new NestBank();
            Nest plain = ForgeTestKit.dataNest(nestId + 1, 3, gameTime, day);
            plain.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(plain);
            naked.sleepers.add(ForgeTestKit.sleeper(h, plain, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_)));
            naked.forge.iron = 10;

            ForgeTestKit.night(plain, ForgeTestKit.quiet(h, naked), gameTime, day, 1);

            h.m_246336_(ForgeTestKit.count(naked, Items.f_42740_) == 0,
                "A shield without a crafting table");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_takeback", m_177042_ = 400)
    public static void takingAStationBackWeakensTheForge(GameTestHelper h) {
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();

            /* ---- an anvil in the trophy room ---- */
            Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            NestLayout layout = NestManager.layout(nest);
            BlockPos anvil = layout.anchors().trophySlots.get(0).pos();
            level.m_7731_(anvil, Blocks.f_50322_.m_49966_(), 3);

            h.m_246336_(NestForge.readStations(level, nest, layout)
                    && Station.ANVIL.in(nest.forge.stations),
                "The anvil is not a station: " + nest.forge.stations);

            /* ---- a player takes it back ---- */
            ServerPlayer mine = NestTestKit.player(h, 3, 7);
            h.m_246336_(mine.f_8941_.m_9280_(anvil), "The player could not break the anvil");

            long gameTime = 9_000_000L, day = 400L;

            /* ---- one tick later the break has been handled ---- */
            h.m_177425_().m_177544_(1).m_177562_(() -> {
                h.m_246336_(!Station.ANVIL.in(nest.forge.stations)
                        && NestForge.alarms == 1,
                    "Taken back: stations " + nest.forge.stations
                        + ", alarms " + NestForge.alarms);
                NestBank bank = new NestBank();
                Nest stone = stoneNest(h, 9670, bank, gameTime, day);
                // The stone nest shares the big nest's station set, so the anvil that was just
                // taken back is missing here too.
                stone.forge.stations = nest.forge.stations;
                bank.forge.iron = 64;
                bank.forge.coal = 64;
                SimEnv env = ForgeTestKit.quiet(h, bank);
                for (int i = 1; i <= 4; i++) ForgeTestKit.night(stone, env, gameTime, day, i);
                // Without the anvil, four nights make 8 items and none of them are the two iron
                // pieces that need an anvil.
                h.m_246336_(stone.forge.made == 8
                        && ForgeTestKit.count(bank, Items.f_42470_)
                            + ForgeTestKit.count(bank, Items.f_42466_) == 0,
                    "Without the anvil: made " + stone.forge.made
                        + ": " + ForgeTestKit.gear(bank));

                /* ---- an anvil that is only pending is not a station ---- */
                ForgeTestKit.pending(bank, Blocks.f_50322_);
                ForgeTestKit.night(stone, env, gameTime, day, 5);
                h.m_246336_(stone.forge.made == 11,
                    "A pending anvil does not count: made " + stone.forge.made);
            }).m_177543_();
        });
    }

    /** A broken forge goes cold until its furnace is back; a furnace whose cell
     *  is built over keeps it cold for good. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_smashed", m_177042_ = 1600)
    public static void smashedForgeGoesCold(GameTestHelper h) {
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
            ForgeTestKit.setUp(h, nest);
            BlockPos furnace = ForgeTestKit.cell(nest, 0);

            // The day number is the overworld's day time over 24000, and the forge records the
            // break against this value.
            long day = level.m_7654_().m_129783_().m_46468_() / 24000L;
            NestBank bank = new NestBank();
            // Passing null gear here leaves these sleepers bare, so the furnace is the only thing
            // this test varies.
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, ModEntities.BLACKSMITH.get(), Job.SMITH, null));
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD, null));
            bank.sleepers.add(ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD, null));

            // Held in an array so the later steps can replace the player.
            ServerPlayer[] vandal = {NestTestKit.player(h, 3, 7)};
            h.m_246336_(vandal[0].f_8941_.m_9280_(furnace), "The player could not break the furnace");

            h.m_177425_().m_177544_(1).m_177562_(() -> {
                h.m_246336_(nest.forge.brokenDay == day && NestForge.cold(nest),
                    "Not cold: broken " + nest.forge.brokenDay);
                NestForge.daily(nest, bank, day, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(nest.forge.made == 0,
                    "A cold forge made " + nest.forge.made);

                /* ---- it comes back ---- */
                ZenroVelTests.leave(h, vandal[0]);
                // Two days, at 24000 ticks a day, are added so the repair is due when the next
                // step looks.
                level.m_8615_(level.m_46468_() + 48_000L);
            }).m_177552_(() -> h.m_246336_(
                level.m_8055_(furnace).m_60713_(Blocks.f_50094_)
                    && nest.forge.brokenDay == -1L,
                "The furnace is not back: broken " + nest.forge.brokenDay)).m_177562_(() -> {
                /* ---- and it works again ---- */
                int made = nest.forge.made;
                NestForge.daily(nest, bank, day, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(nest.forge.made - made >= 1,
                    "The forge did not work again: made " + (nest.forge.made - made));

                /* ---- a second break ---- */
                vandal[0] = NestTestKit.player(h, 3, 7);
                h.m_246336_(vandal[0].f_8941_.m_9280_(furnace), "The second break");
            }).m_177544_(1).m_177562_(() -> {
                /* The cell is built over, so the furnace cannot come back. */
                level.m_7731_(furnace, Blocks.f_50705_.m_49966_(), 3);
                ZenroVelTests.leave(h, vandal[0]);
                level.m_8615_(level.m_46468_() + 48_000L);
            }).m_177552_(() -> h.m_246336_((nest.forge.skipped & 1) != 0,
                "The furnace's cell was not skipped")).m_177562_(() -> {
                h.m_246336_(NestForge.cold(nest)
                        && level.m_8055_(furnace).m_60713_(Blocks.f_50705_),
                    "The forge is not cold for good");
                h.m_246336_(NestTestKit.command(h, "zenrovel nest forge " + nest.id)
                        .has("zenrovel.forge.why.skipped"),
                    "nest forge does not say why");

                /* ---- still cold once the broken day is cleared ---- */
                nest.forge.brokenDay = -1L;
                int made = nest.forge.made;
                NestForge.daily(nest, bank, day + 9L, SimEnv.of(level), ForgeSettings.get());
                h.m_246336_(NestForge.cold(nest) && nest.forge.made == made,
                    "A forge skipped at its setup is not cold: made " + (nest.forge.made - made));
            }).m_177543_();
        });
    }

    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_leather", m_177042_ = 200)
    public static void leatherMakesLeatherArmour(GameTestHelper h) {
        setup(h);
        forgeOn();

        whenLoaded(h, () -> {
            long gameTime = 9_000_000L, day = 400L;
            int nestId = 9680;

            /* ---- leather and nothing else: leather armour ---- */
            NestBank bank = new NestBank();
            Nest nest = ForgeTestKit.dataNest(nestId, 3, gameTime, day);
            nest.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest);
            NestBank.Sleeper guard = ForgeTestKit.sleeper(h, nest, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            bank.sleepers.add(guard);
            bank.forge.leather = 20;
            SimEnv env = ForgeTestKit.quiet(h, bank);

            ForgeTestKit.night(nest, env, gameTime, day, 1);

            // One night on leather alone dresses the guard's chest and legs and uses 15 of the 20
            // leather, leaving 5.
            h.m_246336_(SleeperGear.get(guard.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42408_)
                    && SleeperGear.get(guard.nbt, EquipmentSlot.LEGS).m_150930_(Items.f_42462_)
                    && bank.forge.leather == 5,
                "Leather: " + ForgeTestKit.gear(bank) + ", left " + bank.forge.leather);

            /* ---- with an anvil, iron and coal as well, iron wins ----
               and the leather is left untouched. */
            NestBank rich = new NestBank();
            Nest nest2 = ForgeTestKit.dataNest(nestId + 1, 3, gameTime, day);
            nest2.virtual.put("zenrovel:blacksmith#-", 1);
            crowd(nest2);
            NestBank.Sleeper guard2 = ForgeTestKit.sleeper(h, nest2, EntityType.f_20501_, Job.GUARD,
                new ItemStack(Items.f_42425_));
            rich.sleepers.add(guard2);
            // The anvil is only pending here, yet iron still beats leather. So the iron-armour
            // path needs no placed anvil, unlike the iron crafting in the takeback test.
            ForgeTestKit.pending(rich, Blocks.f_50322_);
            rich.forge.leather = 20;
            rich.forge.iron = 20;
            rich.forge.coal = 5;

            ForgeTestKit.night(nest2, ForgeTestKit.quiet(h, rich), gameTime, day, 1);

            // The leather count must stay at 20, showing that when iron is used no leather is
            // spent at all.
            h.m_246336_(SleeperGear.get(guard2.nbt, EquipmentSlot.CHEST).m_150930_(Items.f_42469_)
                    && SleeperGear.get(guard2.nbt, EquipmentSlot.LEGS).m_150930_(Items.f_42470_)
                    && rich.forge.leather == 20,
                "Iron did not win: " + ForgeTestKit.gear(rich));
            h.m_177412_();
        });
    }

    /** The Rack is handed out to the raid party at the muster, and nobody left
     *  at home is armed from it. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_party", m_177042_ = 200)
    public static void raidPartyIsArmedAtTheMuster(GameTestHelper h) {
        setup(h);
        forgeOn();
        // These switches make the raid start at once, with no travel time per block and with the
        // owners at home.
        SZConfig.testRaidAnyTime = true;   //  raid at any time of day
        SZConfig.testRaidTicksPerBlock = 0;
        SZConfig.testRaidOwnersHome = true;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            Nest nest = RaidTestKit.raidNest(h, 160, 0, NestTemp.COLD);
            NestBank bank = NestManager.bank(level, nest);

            for (int i = 0; i < 6; i++) NestTestKit.sleeper(h, nest, null, Job.FORAGER, -1);
            Map<UUID, Integer> restsAt = new HashMap<>();
            // Gear scores are taken before the muster so each member can be checked against where
            // it started.
            bank.sleepers.forEach(s -> restsAt.put(s.uuid, RaidDirector.gear(s.nbt)));

            // Two swords and two helmets go in the rack, each marked with this nest's id.
            for (int i = 0; i < 2; i++) {
                bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42383_), nest.id));
                bank.forge.rack.add(Forged.mark(new ItemStack(Items.f_42465_), nest.id));
            }

            Raid r = RaidTestKit.paperRaid(h, nest,
                RaidTestKit.target(h, nest, 7, 7, new UUID[]{RaidTestKit.absent(h, 7, 7)}));

            List<NestBank.Sleeper> party = RaidTestKit.members(level, nest, r.id);
            h.m_246336_(party.size() >= 2, "Too few sleepers went: " + party.size());
            // The rack must be empty and the bank must hold all four items, so every item went to
            // the party and none was kept back.
            h.m_246336_(bank.forge.rack.isEmpty()
                    && ForgeTestKit.count(bank, Items.f_42383_) == 2
                    && ForgeTestKit.count(bank, Items.f_42465_) == 2,
                "The Rack was not handed to the party: " + ForgeTestKit.gear(bank));

            int armed = 0;
            for (NestBank.Sleeper s : party) {
                boolean gotSword = SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_150930_(Items.f_42383_);
                armed += gotSword ? 1 : 0;
                h.m_246336_(RaidDirector.gear(s.nbt) >= restsAt.get(s.uuid),
                    "A member's gear got worse");
                if (gotSword) {
                    // A member with a rack sword must score higher than before, and the sword's
                    // drop chance must be 0.085.
                    h.m_246336_(RaidDirector.gear(s.nbt) > restsAt.get(s.uuid)
                            && Math.abs(SleeperGear.dropChance(s.nbt, EquipmentSlot.MAINHAND) - 0.085F) < 1.0E-6,
                        "An armed member's gear: " + RaidDirector.gear(s.nbt));
                }
            }
            h.m_246336_(armed == 2,
                "Swords went to " + armed + " members: " + ForgeTestKit.gear(bank));

            // A sleeper that is not in this raid must have an empty main hand, so rack items reach
            // raid members only.
            for (NestBank.Sleeper s : bank.sleepers) {
                h.m_246336_(s.raid == r.id || SleeperGear.get(s.nbt, EquipmentSlot.MAINHAND).m_41619_(),
                    "One left at home was armed");
            }
            h.m_177412_();
        });
    }

    /** Hangs a bell from a block above it and returns the bell's absolute position. */
    private static BlockPos ceilingBell(GameTestHelper h, int x, int z) {
        // The bell is attached to the ceiling, so it needs a block above it to hang from.
        h.m_177107_(x, 4, z, Blocks.f_50069_);
        h.m_177112_(x, 3, z, Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49680_, BellAttachType.CEILING));
        return h.m_177449_(new BlockPos(x, 3, z));
    }

    /** <i>stealsBells</i> on and off, both sides of <i>stealsVillageBells</i>,
     *  and a stolen bell set up in the nest. */
    @GameTest(m_177046_ = "arena", m_177043_ = "sz_forge_bell_steal", m_177042_ = 1800)
    public static void marauderStealsABell(GameTestHelper h) {
        setup(h);
        SZConfig.testStealsBells = true;

        whenLoaded(h, () -> {
            ServerLevel level = h.m_177100_();
            ForgeTestKit.noLootAround(h);

            BlockPos bell = ceilingBell(h, 11, 8);
            // Villagers within 40 blocks are removed so the bell counts as a player's bell, not a
            // village bell.
            level.m_45976_(AbstractVillager.class, new AABB(bell).m_82400_(40.0)).forEach(Entity::m_146870_);
            boolean villageChunk = MarauderRaidGoal.villageChunk(level, bell);
            // If the bell lies in a village chunk, stealsVillageBells is forced on so the first
            // theft can still happen. Otherwise it stays unset.
            SZConfig.testStealsVillageBells = villageChunk ? Boolean.TRUE : null;
            h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_) && MarauderRaidGoal.lootable(level, level.m_8055_(bell), bell),
                "No player's bell to steal: " + level.m_8055_(bell) + ", villager near "
                    + MarauderRaidGoal.villagerNear(level, bell));

            MarauderZombie[] thief = new MarauderZombie[]{
                (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8)
            };
            // The first wait ends once the marauder carries the bell as a block, drawn as the bell
            // item.
            h.m_177425_().m_177552_(() -> h.m_246336_(
                thief[0].carried().m_150930_(Items.f_42777_) && thief[0].getCarriedBlock() != null
                    && thief[0].getCarriedBlock().m_60713_(Blocks.f_50680_),
                "(no bell on its back yet: " + thief[0].carried() + ")")).m_177562_(() -> {
                h.m_246336_(!level.m_8055_(bell).m_60713_(Blocks.f_50680_),
                    "The bell is still there");
                /* A carried bell is drawn as the bell item; a furnace is not. */
                h.m_246336_(MarauderZombie.drawnAsItem(thief[0].getCarriedBlock()).m_150930_(Items.f_42777_)
                        && MarauderZombie.drawnAsItem(Blocks.f_50094_.m_49966_()).m_41619_(),
                    "A carried bell is not drawn as the bell item (or a furnace is)");
                thief[0].m_146870_();
                SZConfig.testStealsVillageBells = null;

                /* ---- stealsVillageBells unset ---- */
                BlockState floor = Blocks.f_50680_.m_49966_();
                level.m_45976_(AbstractVillager.class, new AABB(bell).m_82400_(40.0)).forEach(Entity::m_146870_);
                // With stealsVillageBells unset, the bell is loot only when it is outside a
                // village chunk.
                h.m_246336_(MarauderRaidGoal.lootable(level, floor, bell) == !villageChunk,
                    "A player's bell is not loot");
                Entity villager = h.m_177321_(EntityType.f_20492_, 3, 2, 3);
                h.m_246336_(MarauderRaidGoal.villagerNear(level, bell)
                        && !MarauderRaidGoal.lootable(level, floor, bell),
                    "A village's bell is loot by default");
                // The setting is turned on while the villager is still near, so the override is
                // tested against a real village bell.
                SZConfig.testStealsVillageBells = true;
                h.m_246336_(MarauderRaidGoal.lootable(level, floor, bell),
                    "stealsVillageBells: a village's bell is not loot");
                villager.m_146870_();

                /* ---- stealsBells false: no bell is loot ---- */
                SZConfig.testStealsBells = false;
                h.m_246336_(!MarauderRaidGoal.lootable(level, floor, bell),
                    "stealsBells off: a bell is loot");
                // A fresh bell is hung in the same place so a new marauder can show that it leaves
                // the bell alone.
                ceilingBell(h, 11, 8);
                thief[0] = (MarauderZombie) h.m_177168_(ModEntities.MARAUDER.get(), 3, 2, 8);
            }).m_177544_(100).m_177562_(() -> {
                h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_)
                        && !thief[0].hasLoot() && thief[0].lootTarget == null,
                    "stealsBells off: it went for the bell: " + thief[0].carried() + ", target "
                        + thief[0].lootTarget);
                // A bed is placed as other loot so the wait can end once the marauder takes
                // something that is not the bell.
                RaidTestKit.bed(h, 11, 12);
            }).m_177552_(() -> h.m_246336_(thief[0].carried().m_204117_(ItemTags.f_13146_),
                "(the bed is not on its back yet: " + thief[0].carried() + ")")).m_177562_(() -> {
                h.m_246336_(level.m_8055_(bell).m_60713_(Blocks.f_50680_),
                    "stealsBells off: the bell went too");
                thief[0].m_146870_();

                /* ---- what he brings back ---- */
                RaidTestKit.clearItems(h);
                SZConfig.testStealsBells = true;
                forgeOn();

                Nest nest = ForgeTestKit.forgeNest(h, NestTemp.WARM);
                NestLayout layout = NestManager.layout(nest);
                BlockState hung = Blocks.f_50680_.m_49966_().m_61124_(BellBlock.f_49680_, BellAttachType.CEILING);
                Anchors.TrophySlot slot = Treasury.freeSlot(level, nest, layout, hung);
                h.m_246336_(slot != null, "No free alcove for the bell");

                // The marauder is placed in the great hall already carrying the bell, as though it
                // had just come back from a raid.
                MarauderZombie brought = (MarauderZombie) ModEntities.MARAUDER.get().m_20615_(level);
                brought.m_20219_(Vec3.m_82539_(layout.anchors().greatHall));
                level.m_7967_(brought);
                brought.m_147272_();
                brought.take(hung, new ItemStack(Items.f_42777_));
                // The carried bell is set up in the free alcove found by freeSlot earlier.
                h.m_246336_(NestThieves.arrive(level, nest, brought, slot), "The bell was not set up");

                BlockState set = level.m_8055_(slot.pos());
                // It is carried as a ceiling bell but set down as a floor bell, facing the same
                // way as the alcove.
                h.m_246336_(set.m_60713_(Blocks.f_50680_)
                        && set.m_61143_(BellBlock.f_49680_) == BellAttachType.FLOOR
                        && set.m_61143_(BellBlock.f_49679_) == slot.facing(),
                    "The bell in the alcove: " + set + " (the room is " + slot.facing() + ")");
                h.m_246336_(!brought.hasLoot() && Station.BELL.in(nest.forge.stations),
                    "Not handed over, or no station: " + nest.forge.stations);
                brought.m_146870_();
            }).m_177543_();
        });
    }

    private static double speed(Mob mob) {
        return mob.m_21133_(Attributes.f_22279_);
    }
}
