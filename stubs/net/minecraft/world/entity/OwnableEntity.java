// Stand-in for Minecraft's OwnableEntity: an entity that may belong to an owner.
package net.minecraft.world.entity;
import java.util.UUID;
public interface OwnableEntity { UUID m_21805_(); LivingEntity m_269323_(); }
