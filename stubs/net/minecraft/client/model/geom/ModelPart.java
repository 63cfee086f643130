// Stand-in for Minecraft's ModelPart: a posed tree of boxes; rendering sends each visible face's 4 vertices through the pose matrices.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1F, f_233554_ = 1F, f_233555_ = 1F;
    public boolean f_104207_ = true, f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }
    public PartPose m_171308_() { return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }
    public PartPose m_233566_() { return initialPose; }
    public void m_233560_(PartPose pose) { initialPose = pose; }
    public void m_233569_() { m_171322_(initialPose); }
    public void m_171322_(PartPose p) {
        f_104200_ = p.f_171405_; f_104201_ = p.f_171406_; f_104202_ = p.f_171407_;
        f_104203_ = p.f_171408_; f_104204_ = p.f_171409_; f_104205_ = p.f_171410_;
        f_233553_ = f_233554_ = f_233555_ = 1F;
    }
    public void m_104315_(ModelPart o) {
        f_233553_ = o.f_233553_; f_233554_ = o.f_233554_; f_233555_ = o.f_233555_;
        f_104203_ = o.f_104203_; f_104204_ = o.f_104204_; f_104205_ = o.f_104205_;
        f_104200_ = o.f_104200_; f_104201_ = o.f_104201_; f_104202_ = o.f_104202_;
    }
    public ModelPart m_171324_(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }
    public void m_104227_(float x, float y, float z) { f_104200_ = x; f_104201_ = y; f_104202_ = z; }
    public void m_171327_(float x, float y, float z) { f_104203_ = x; f_104204_ = y; f_104205_ = z; }
    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) { m_104306_(pose, out, light, overlay, 1F, 1F, 1F, 1F); }
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) for (Cube c : cubes) c.m_171332_(pose.m_85850_(), out, light, overlay, r, g, b, a);
        for (ModelPart child : children.values()) child.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16F, f_104201_ / 16F, f_104202_ / 16F);
        if (f_104203_ != 0F || f_104204_ != 0F || f_104205_ != 0F) pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        if (f_233553_ != 1F || f_233554_ != 1F || f_233555_ != 1F) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }
    public Stream<ModelPart> m_171331_() { return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_)); }

    public static final class Cube {
        private final float[][] quads;
        private final float[] normals;
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float gx, float gy, float gz,
                    boolean mirror, float texW, float texH, Set<Direction> faces) {
            float x0 = x - gx, y0 = y - gy, z0 = z - gz, x1 = x + w + gx, y1 = y + h + gy, z1 = z + d + gz;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            quads = new float[faces.size()][];
            normals = new float[faces.size() * 3];
            int i = 0;
            for (Direction f : faces) {
                float[] q = switch (f) {
                    case DOWN -> quad(x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0, u1, v0, u2, v1);
                    case UP -> quad(x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1, u2, v1, u3, v0);
                    case WEST -> quad(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, u0, v1, u1, v2);
                    case NORTH -> quad(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, u1, v1, u2, v2);
                    case EAST -> quad(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, u2, v1, u4, v2);
                    default -> quad(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, u4, v1, u5, v2);
                };
                for (int k = 3; k < 20; k += 5) { q[k] /= texW; q[k + 1] /= texH; }
                quads[i] = q;
                // The game's polygon also reverses the order of a quad's four vertices when the
                // cube is mirrored; this stub keeps the order, so mirrored faces wind the other
                // way from the game's.
                int s = mirror && (f == Direction.EAST || f == Direction.WEST) ? -1 : 1;
                normals[i * 3] = s * f.m_122429_(); normals[i * 3 + 1] = f.m_122430_(); normals[i * 3 + 2] = f.m_122431_();
                i++;
            }
        }
        private static float[] quad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz,
                                    float dx, float dy, float dz, float ua, float va, float ub, float vb) {
            return new float[] {ax, ay, az, ub, va, bx, by, bz, ua, va, cx, cy, cz, ua, vb, dx, dy, dz, ub, vb};
        }
        public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
            Matrix4f m = pose.m_252922_();
            Matrix3f nm = pose.m_252943_();
            for (int i = 0; i < quads.length; i++) {
                Vector3f n = nm.transform(new Vector3f(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]));
                float[] q = quads[i];
                for (int k = 0; k < 20; k += 5) {
                    Vector4f p = m.transform(new Vector4f(q[k] / 16F, q[k + 1] / 16F, q[k + 2] / 16F, 1F));
                    out.m_5954_(p.x, p.y, p.z, r, g, b, a, q[k + 3], q[k + 4], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
