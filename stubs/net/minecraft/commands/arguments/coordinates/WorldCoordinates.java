// Stand-in for Minecraft's WorldCoordinates: x y z each absolute or ~relative, and ^local coordinates along the source's look.
package net.minecraft.commands.arguments.coordinates;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.*;
/**
 * Both ~ and ^ forms are handled in this one class, whereas Minecraft parses ^ input into a
 * separate LocalCoordinates type; the rotation and per-axis relative queries that Minecraft's
 * Coordinates types offer are not present here.
 */
public class WorldCoordinates implements Coordinates {
  public static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(Component.m_237115_("argument.pos.incomplete")), MIXED = new SimpleCommandExceptionType(Component.m_237115_("argument.pos.mixed"));
  private final double[] v = new double[3]; private final boolean[] rel = new boolean[3]; private final boolean local;
  private WorldCoordinates(boolean local) { this.local = local; }
  public static WorldCoordinates parse(StringReader r, boolean centerIntegers) throws CommandSyntaxException {
    int start = r.getCursor(); boolean local = r.canRead() && r.peek() == '^'; WorldCoordinates c = new WorldCoordinates(local);
    for (int i = 0; i < 3; i++) {
      if (i > 0) { if (!r.canRead() || r.peek() != ' ') { r.setCursor(start); throw INCOMPLETE.createWithContext(r); } r.skip(); }
      if (!r.canRead()) throw INCOMPLETE.createWithContext(r);
      char p = r.peek();
      if ((p == '^') != local) throw MIXED.createWithContext(r);
      if (p == '~' || p == '^') { r.skip(); c.rel[i] = true; }
      if (r.canRead() && r.peek() != ' ') {
        int at = r.getCursor(); double d = r.readDouble(); c.v[i] = d;
        if (!c.rel[i] && centerIntegers && i != 1 && !r.getString().substring(at, r.getCursor()).contains(".")) c.v[i] += 0.5;
      } else if (!c.rel[i]) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedDouble().createWithContext(r);
    }
    return c;
  }
  public Vec3 m_6955_(CommandSourceStack s) {
    Vec3 p = s.m_81371_();
    if (!local) return new Vec3(rel[0] ? p.f_82479_ + v[0] : v[0], rel[1] ? p.f_82480_ + v[1] : v[1], rel[2] ? p.f_82481_ + v[2] : v[2]);
    Vec2 rot = s.m_81376_(); Vec3 at = s.m_81373_() == null ? p : s.m_81378_().m_90378_(p, s.m_81373_());
    float c1 = Mth.m_14089_((rot.f_82471_ + 90f) * 0.017453292f), s1 = Mth.m_14031_((rot.f_82471_ + 90f) * 0.017453292f), c2 = Mth.m_14089_(-rot.f_82470_ * 0.017453292f), s2 = Mth.m_14031_(-rot.f_82470_ * 0.017453292f);
    float c3 = Mth.m_14089_((-rot.f_82470_ + 90f) * 0.017453292f), s3 = Mth.m_14031_((-rot.f_82470_ + 90f) * 0.017453292f);
    Vec3 fwd = new Vec3(c1 * c2, s2, s1 * c2), up = new Vec3(c1 * c3, s3, s1 * c3), left = fwd.m_82537_(up).m_82490_(-1);
    return at.m_82520_(left.f_82479_ * v[0] + up.f_82479_ * v[1] + fwd.f_82479_ * v[2], left.f_82480_ * v[0] + up.f_82480_ * v[1] + fwd.f_82480_ * v[2], left.f_82481_ * v[0] + up.f_82481_ * v[1] + fwd.f_82481_ * v[2]);
  }
}
