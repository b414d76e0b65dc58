/*
 * One mutable public static int, firstId, holding literal 0x7f0e0001.
 */
package com.miberen.mapapp;

/**
 * 
 * R类资源的ID.
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsB {

	public static int firstId = 0x7f0e0001;

}
