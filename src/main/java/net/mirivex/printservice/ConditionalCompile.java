/*
 * Holds a single compile-time boolean constant, MINT, set to false.
 */
package net.mirivex.printservice;

public class ConditionalCompile {
	public static final boolean MINT = false;
}
