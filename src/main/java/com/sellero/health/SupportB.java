/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.sellero.health;

public abstract class SupportB {
}
