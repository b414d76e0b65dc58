/*
 * Two mutable public static int literals, 0x7f13012a and then the larger 0x7f1304f7.
 */
package com.miberen.mapapp;

/**
 * R类资源的ID
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsG {
	
	public static int firstId = 0x7f13012a;
	public static int secondId = 0x7f1304f7;
}
