// Stand-in for Minecraft's Frustum: what lies within render distance of the camera counts as in view (no view cone).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final double camX, camY, camZ, range;
    public Frustum(double camX, double camY, double camZ, double range) { this.camX = camX; this.camY = camY; this.camZ = camZ; this.range = range; }
    public boolean m_113029_(AABB box) {
        double dx = Math.max(0, Math.max(box.f_82288_ - camX, camX - box.f_82291_));
        double dy = Math.max(0, Math.max(box.f_82289_ - camY, camY - box.f_82292_));
        double dz = Math.max(0, Math.max(box.f_82290_ - camZ, camZ - box.f_82293_));
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
