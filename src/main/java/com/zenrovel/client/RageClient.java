package com.zenrovel.client;

import com.zenrovel.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side rage state per entity, received from the server, and the matching held arm poses.
 */
@Mod.EventBusSubscriber(modid = "zenrovel", value = Dist.CLIENT)
public final class RageClient {

    /** Ticks to ease into a held pose. */
    public static final int EASE = 3;

    /** Rage state keyed by entity id. */
    private static final Map<Integer, Rage> RAGING = new HashMap<>();

    /**
     * The since field is the level game time in ticks when the current pose started. It is used by
     * amount().
     */
    private record Rage(byte pose, long since, boolean rage) {}

    private RageClient() {}

    public static void accept(ModNetwork.RagePacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // No rage and pose 0 means there is no state to keep, so the entry is dropped instead of
        // stored.
        if (!packet.rage() && packet.pose() == 0) {
            RAGING.remove(packet.captain());
            return;
        }
        // Prune ids whose entities are gone so the map cannot grow without bound.
        if (RAGING.size() > 64) RAGING.keySet().removeIf(id -> level.m_6815_(id) == null);
        // A changed pose restarts the ease; a repeated pose keeps its original start time.
        Rage old = RAGING.get(packet.captain());
        // The rage flag is always taken from the newest packet, even when since is kept.
        RAGING.put(packet.captain(), new Rage(packet.pose(),
                old != null && old.pose() == packet.pose() ? old.since() : level.m_46467_(),
                packet.rage()));
    }

    public static boolean raging(Entity entity) {
        Rage rage = RAGING.get(entity.m_19879_());
        return rage != null && rage.rage();
    }

    public static byte pose(Entity entity) {
        Rage rage = RAGING.get(entity.m_19879_());
        return rage != null ? rage.pose() : (byte) 0;
    }

    /** 0→1 ease toward the held pose; 0 when the entity has no state. */
    public static float amount(Entity entity, float partialTick) {
        Rage rage = RAGING.get(entity.m_19879_());
        if (rage == null) return 0.0F;
        // For example, with since 100, game time 101 and partialTick 0.5, the result is 1.5 / 3 =
        // 0.5. It is clamped to 1 from 3 ticks on.
        return Mth.m_14036_((entity.m_9236_().m_46467_() - rage.since() + partialTick)
                / (float) EASE, 0.0F, 1.0F);
    }

    static boolean bothArms(byte pose) {
        // Pose 1 is the only pose that moves a single arm.
        return pose != 1;
    }

    /**
     * Blends the arms toward the held pose by {@code t}; pose 1 moves only the sword arm.
     */
    static void poseArms(HumanoidModel<?> model, LivingEntity entity, byte pose, float t) {
        // The arm for pose 1 comes from CommandClient.swordArm and may be either side.
        ModelPart main = CommandClient.swordArm(model, entity);
        ModelPart right = model.f_102811_;
        ModelPart left = model.f_102812_;
        switch (pose) {
            // The roll sign flips with the side, so the raised arm tilts outward on both sides.
            case 1 -> set(main, t, -2.95F, 0.0F, main == right ? 0.12F : -0.12F);
            case 2 -> {
                set(right, t, -1.75F, 0.55F, 0.0F);
                set(left, t, -1.75F, -0.55F, 0.0F);
            }
            case 3 -> {
                set(right, t, -2.45F, -0.25F, 0.0F);
                set(left, t, -2.45F, 0.25F, 0.0F);
            }
            case 4 -> {
                set(right, t, -0.8F, -0.2F, 0.0F);
                set(left, t, -0.8F, 0.2F, 0.0F);
            }
            case 5 -> {
                set(right, t, 0.6F, 0.0F, 0.2F);
                set(left, t, 0.6F, 0.0F, -0.2F);
            }
            case 6 -> {
                set(right, t, -0.3F, 0.0F, 0.6F);
                set(left, t, -0.3F, 0.0F, -0.6F);
            }
            case 7 -> {
                set(right, t, 1.0F, 0.0F, 0.45F);
                set(left, t, 1.0F, 0.0F, -0.45F);
            }
            case 8 -> {
                set(right, t, -0.55F, 0.0F, 0.5F);
                set(left, t, -0.55F, 0.0F, -0.5F);
            }
            case 9 -> {
                set(right, t, 0.5F, 0.0F, 0.15F);
                set(left, t, -1.1F, 0.6F, 0.0F);
            }
            case 10 -> {
                set(right, t, 0.8F, 0.0F, 0.25F);
                set(left, t, -1.3F, 0.7F, 0.0F);
            }
            case 11 -> {
                set(right, t, -0.5F, 0.0F, 0.85F);
                set(left, t, -0.5F, 0.0F, -0.85F);
            }
            default -> { /* no held pose */ }
        }
    }

    private static void set(ModelPart arm, float t, float x, float y, float z) {
        // When t is 0 the current angles stay as they are. When t is 1 the targets are reached.
        // Values in between blend linearly.
        arm.f_104203_ = Mth.m_14179_(t, arm.f_104203_, x);
        arm.f_104204_ = Mth.m_14179_(t, arm.f_104204_, y);
        arm.f_104205_ = Mth.m_14179_(t, arm.f_104205_, z);
    }

    /** Drops the state of entities leaving the client level. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only entities leaving the client-side level are removed. An empty map is skipped.
        if (!(event.getLevel().m_5776_() && !RAGING.isEmpty())) return;
        RAGING.remove(event.getEntity().m_19879_());
    }

    /** Clears all state when disconnecting. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        RAGING.clear();
    }
}
