/*
 * Ten mutable public static int literals sharing upper half 0x7f10; values ascend with the ordinal
 * names but skip 0x7f100005 to 0x7f100007, 0x7f10000a and 0x7f10000c.
 */
package com.miberen.mapapp;

/**
 * 
 * R类资源的ID
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsD {

	public static int firstId = 0x7f100001;
	public static int secondId = 0x7f100002;
	public static int thirdId = 0x7f100003;
	public static int fourthId = 0x7f100004;
	public static int fifthId = 0x7f100008;
	public static int sixthId = 0x7f100009;
	public static int seventhId = 0x7f10000b;
	public static int eighthId = 0x7f10000d;
	public static int ninthId = 0x7f10000e;
	public static int tenthId = 0x7f10000f;
}
