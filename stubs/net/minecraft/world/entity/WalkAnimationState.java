// Stand-in for Minecraft's WalkAnimationState: limb swing speed and position of a walking entity.
package net.minecraft.world.entity;
public class WalkAnimationState {
  private float speedOld, speed, position;
  public void m_267566_(float target, float factor) { speedOld = speed; speed += (target - speed) * factor; position += speed; }
  public float m_267731_() { return speed; }
  public float m_267711_(float pt) { return speedOld + (speed - speedOld) * pt; }
  public float m_267590_(float pt) { return position - speed * (1.0F - pt); }
}
