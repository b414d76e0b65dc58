/*
 * One mutable public static int, firstId, holding literal 0x7f0f0002.
 */
package com.miberen.mapapp;

/**
 * 
 * R类资源的ID
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsC {

	public static int firstId = 0x7f0f0002;

}
