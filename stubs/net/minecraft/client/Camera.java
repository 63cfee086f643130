// Stand-in for Minecraft's Camera: placed at the viewed entity's eyes (or behind it), with real rotation vectors.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0F, 0F, 1F), up = new Vector3f(0F, 1F, 0F), left = new Vector3f(1F, 0F, 0F);
    public void m_90575_(Entity e, boolean detached, float pt) {
        entity = e;
        this.detached = detached;
        setRotation(e.m_5675_(pt), e.m_5686_(pt), 0F);
        position = new Vec3(Mth.m_14139_(pt, e.f_19854_, e.m_20185_()), Mth.m_14139_(pt, e.f_19855_, e.m_20186_()) + e.m_20192_(), Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
        // The camera backs off a fixed four blocks with no mirrored front view; the game shortens
        // this distance where blocks are in the way.
        if (detached) position = position.m_82520_(-forwards.x * 4D, -forwards.y * 4D, -forwards.z * 4D);
    }
    public void setRotation(float yaw, float pitch, float roll) {
        xRot = pitch; yRot = yaw;
        rotation.rotationYXZ(-yaw * ((float) Math.PI / 180F), pitch * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F));
        forwards.set(0F, 0F, 1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(1F, 0F, 0F).rotate(rotation);
    }
    public Vec3 m_90583_() { return position; }
    public Entity m_90592_() { return entity; }
    public boolean m_90594_() { return detached; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return rotation; }
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }
}
