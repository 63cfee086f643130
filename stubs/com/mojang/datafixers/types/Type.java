// Stand-in for DataFixerUpper's Type: a data-fixer schema type (no data fixing here).
package com.mojang.datafixers.types;
/**
 * Empty here; DataFixerUpper's Type defines many methods.
 */
public abstract class Type<A> {}
