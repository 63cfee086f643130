package com.zenrovel.nest.raid;

/** A raider's assigned job. */
public enum RaidRole {
  /**
   * New roles should be appended to keep ordinals stable if they are stored.
   */
  FIGHTER,
  BREAKER,
  THIEF,
  COLLECTOR,
  SCOUT,
  GUARD,
  QUENCHER,
  SCRIBE,
  CAPTAIN,
  MORTAR      // crews the raid's ZombieMortar cart
}
