/*
 * Three mutable public static int literals with upper half 0x7f11; thirdId jumps from 0x7f110001
 * to 0x7f110006.
 */
package com.miberen.mapapp;

/**
 * 
 * R类资源的ID
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsE {

	public static int firstId = 0x7f110000;
	public static int secondId = 0x7f110001;
	public static int thirdId = 0x7f110006;

}
