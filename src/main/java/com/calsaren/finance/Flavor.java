/*
 * Holds one compile-time flag, MANAGER, which is always true.
 */
package com.calsaren.finance;

public final class Flavor {
  public static final boolean MANAGER = true;
}
