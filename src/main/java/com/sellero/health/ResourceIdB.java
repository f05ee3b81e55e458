/*
 * Holds one public, mutable, static integer resource identifier.
 */
package com.sellero.health;

public abstract class ResourceIdB {
    public static int resourceId = 2131886094;
}
