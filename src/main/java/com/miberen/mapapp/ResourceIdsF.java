/*
 * Holds int ids as public static fields of a class with no instance members: 400 literal values
 * named by letter and suffix, then 65 values copied from R.string members. Every literal shares
 * the upper half 0x7f12. Upper-case groups A to J and all lower-case groups carry a bare name plus
 * suffixes 0 to 6, while upper-case K to Z stop at suffix 5. Within each tier the lower-case run
 * lies just below the upper-case run, so numeric order goes lower base, upper base, lower 0, upper
 * 0, up to upper 6. No field is final, so any code may reassign one.
 */
package com.miberen.mapapp;

/**
 *
 * R类资源的ID
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsF {

	/**
	 * Not being final, these fields are not constant expressions and cannot be switch case labels.
	 * Upper-case base run: 0x7f120079 here up to 0x7f1200b4 for stringZ, above the whole
	 * lower-case base run that ends at stringLowerZ (0x7f12004f).
	 */
	public static int stringA = 0x7f120079;
	/**
	 * Upper-case suffix 0 run: 0x7f120118 up to 0x7f120141 for stringZ0, starting one above
	 * stringLowerZ0 (0x7f120117).
	 */
	public static int stringA0 = 0x7f120118;
	/**
	 * Upper-case suffix 1 run: 0x7f120172 up to 0x7f1201d4. The lower-case suffix 1 run ends at
	 * 0x7f12016e, so 0x7f12016f to 0x7f120171 belong to no field here; tiers need not touch.
	 */
	public static int stringA1 = 0x7f120172;
	/**
	 * Upper-case suffix 2 run: 0x7f120208 up to 0x7f1202ed, after stringLowerZ2 at 0x7f120205.
	 */
	public static int stringA2 = 0x7f120208;
	/**
	 * Upper-case suffix 3 run: 0x7f120345 up to 0x7f1203a5; stringLowerZ3 below it is 0x7f120336,
	 * a gap of 0xf.
	 */
	public static int stringA3 = 0x7f120345;
	/**
	 * Upper-case suffix 4 run: 0x7f120425 up to 0x7f120457, after stringLowerZ4 at 0x7f120422.
	 */
	public static int stringA4 = 0x7f120425;
	/**
	 * Upper-case suffix 5 run: 0x7f12049c up to 0x7f1204d9; this is the last suffix that every
	 * upper-case group has.
	 */
	public static int stringA5 = 0x7f12049c;
	/**
	 * Suffix 6 exists for upper case only in groups A to J: 0x7f12052b here up to 0x7f120544 for
	 * stringJ6, the largest literal in the class, two above stringLowerZ6 (0x7f120529).
	 */
	public static int stringA6 = 0x7f12052b;

	public static int stringB = 0x7f12007b;
	public static int stringB0 = 0x7f120119;
	public static int stringB1 = 0x7f12017a;
	public static int stringB2 = 0x7f120213;
	public static int stringB3 = 0x7f120367;
	public static int stringB4 = 0x7f120426;
	public static int stringB5 = 0x7f12049d;
	public static int stringB6 = 0x7f12052c;

	public static int stringC = 0x7f12007c;
	public static int stringC0 = 0x7f12011a;
	public static int stringC1 = 0x7f12017d;
	/**
	 * Steps within a tier vary: stringB2 is 0x7f120213 and this one is 0x7f12024e, a gap of 0x3b,
	 * so ids cannot be computed from neighbours.
	 */
	public static int stringC2 = 0x7f12024e;
	public static int stringC3 = 0x7f120368;
	public static int stringC4 = 0x7f120427;
	public static int stringC5 = 0x7f12049e;
	public static int stringC6 = 0x7f12052d;

	public static int stringD = 0x7f12007d;
	public static int stringD0 = 0x7f12011b;
	public static int stringD1 = 0x7f12017e;
	public static int stringD2 = 0x7f12024f;
	public static int stringD3 = 0x7f120369;
	public static int stringD4 = 0x7f120428;
	public static int stringD5 = 0x7f12049f;
	public static int stringD6 = 0x7f12052e;

	public static int stringE = 0x7f120082;
	public static int stringE0 = 0x7f12011d;
	public static int stringE1 = 0x7f120180;
	public static int stringE2 = 0x7f120250;
	public static int stringE3 = 0x7f12036a;
	public static int stringE4 = 0x7f12042a;
	public static int stringE5 = 0x7f1204a0;
	public static int stringE6 = 0x7f120531;

	public static int stringF = 0x7f120083;
	public static int stringF0 = 0x7f120121;
	public static int stringF1 = 0x7f120182;
	public static int stringF2 = 0x7f120251;
	public static int stringF3 = 0x7f12036e;
	public static int stringF4 = 0x7f12042b;
	public static int stringF5 = 0x7f1204a1;
	public static int stringF6 = 0x7f120532;

	public static int stringG = 0x7f120084;
	public static int stringG0 = 0x7f120123;
	public static int stringG1 = 0x7f12018a;
	public static int stringG2 = 0x7f12025e;
	public static int stringG3 = 0x7f120370;
	public static int stringG4 = 0x7f12042c;
	public static int stringG5 = 0x7f1204a3;
	public static int stringG6 = 0x7f120533;

	public static int stringH = 0x7f120085;
	public static int stringH0 = 0x7f120124;
	public static int stringH1 = 0x7f12018b;
	public static int stringH2 = 0x7f12025f;
	public static int stringH3 = 0x7f120372;
	public static int stringH4 = 0x7f12042d;
	public static int stringH5 = 0x7f1204a5;
	/**
	 * stringG6 is 0x7f120533 and this one is 0x7f120539, six apart, while stringA6 to stringD6
	 * step by one.
	 */
	public static int stringH6 = 0x7f120539;

	public static int stringI = 0x7f120087;
	public static int stringI0 = 0x7f120125;
	public static int stringI1 = 0x7f12018c;
	public static int stringI2 = 0x7f120271;
	public static int stringI3 = 0x7f120375;
	public static int stringI4 = 0x7f12042e;
	public static int stringI5 = 0x7f1204a6;
	public static int stringI6 = 0x7f12053c;

	public static int stringJ = 0x7f12008c;
	public static int stringJ0 = 0x7f120126;
	public static int stringJ1 = 0x7f12018f;
	public static int stringJ2 = 0x7f120272;
	public static int stringJ3 = 0x7f12037c;
	public static int stringJ4 = 0x7f12042f;
	public static int stringJ5 = 0x7f1204aa;
	public static int stringJ6 = 0x7f120544;

	/**
	 * Groups K to Z have seven fields, ending at suffix 5; no upper-case suffix 6 field exists
	 * from here on, so anything written per letter for suffixes 0 to 6 must treat these letters
	 * apart.
	 */
	public static int stringK = 0x7f12008d;
	public static int stringK0 = 0x7f120127;
	public static int stringK1 = 0x7f120190;
	public static int stringK2 = 0x7f120273;
	public static int stringK3 = 0x7f12037d;
	public static int stringK4 = 0x7f120430;
	public static int stringK5 = 0x7f1204ad;

	public static int stringL = 0x7f12008f;
	public static int stringL0 = 0x7f12012b;
	public static int stringL1 = 0x7f120194;
	public static int stringL2 = 0x7f120277;
	public static int stringL3 = 0x7f12037f;
	public static int stringL4 = 0x7f120432;
	public static int stringL5 = 0x7f1204b2;

	public static int stringM = 0x7f120090;
	public static int stringM0 = 0x7f12012d;
	public static int stringM1 = 0x7f120195;
	public static int stringM2 = 0x7f120278;
	public static int stringM3 = 0x7f120380;
	public static int stringM4 = 0x7f120433;
	public static int stringM5 = 0x7f1204b9;

	public static int stringN = 0x7f120091;
	public static int stringN0 = 0x7f120130;
	/**
	 * stringM1 is 0x7f120195 and this one is 0x7f1201aa, a step of 0x15 inside the suffix 1 run.
	 */
	public static int stringN1 = 0x7f1201aa;
	public static int stringN2 = 0x7f12027a;
	public static int stringN3 = 0x7f120381;
	public static int stringN4 = 0x7f120434;
	public static int stringN5 = 0x7f1204bb;

	public static int stringO = 0x7f120093;
	public static int stringO0 = 0x7f120131;
	public static int stringO1 = 0x7f1201b4;
	public static int stringO2 = 0x7f12027b;
	public static int stringO3 = 0x7f120384;
	public static int stringO4 = 0x7f12043c;
	public static int stringO5 = 0x7f1204c1;

	public static int stringP = 0x7f120095;
	public static int stringP0 = 0x7f120132;
	public static int stringP1 = 0x7f1201b8;
	public static int stringP2 = 0x7f12027e;
	public static int stringP3 = 0x7f12038d;
	public static int stringP4 = 0x7f12043d;
	public static int stringP5 = 0x7f1204c3;

	public static int stringQ = 0x7f120097;
	public static int stringQ0 = 0x7f120135;
	public static int stringQ1 = 0x7f1201bb;
	public static int stringQ2 = 0x7f12027f;
	public static int stringQ3 = 0x7f12038e;
	public static int stringQ4 = 0x7f12043e;
	public static int stringQ5 = 0x7f1204c4;

	public static int stringR = 0x7f12009a;
	public static int stringR0 = 0x7f120136;
	public static int stringR1 = 0x7f1201c4;
	public static int stringR2 = 0x7f120280;
	public static int stringR3 = 0x7f12038f;
	public static int stringR4 = 0x7f120441;
	public static int stringR5 = 0x7f1204c8;

	public static int stringS = 0x7f12009b;
	public static int stringS0 = 0x7f120137;
	public static int stringS1 = 0x7f1201c5;
	public static int stringS2 = 0x7f120299;
	public static int stringS3 = 0x7f120390;
	public static int stringS4 = 0x7f120442;
	public static int stringS5 = 0x7f1204c9;

	public static int stringT = 0x7f1200a7;
	public static int stringT0 = 0x7f120138;
	public static int stringT1 = 0x7f1201c9;
	public static int stringT2 = 0x7f12029a;
	public static int stringT3 = 0x7f120391;
	public static int stringT4 = 0x7f120444;
	public static int stringT5 = 0x7f1204ca;

	public static int stringU = 0x7f1200a8;
	public static int stringU0 = 0x7f120139;
	public static int stringU1 = 0x7f1201ca;
	public static int stringU2 = 0x7f12029b;
	public static int stringU3 = 0x7f120392;
	public static int stringU4 = 0x7f120446;
	public static int stringU5 = 0x7f1204cd;

	public static int stringV = 0x7f1200aa;
	public static int stringV0 = 0x7f12013d;
	public static int stringV1 = 0x7f1201cb;
	public static int stringV2 = 0x7f12029f;
	public static int stringV3 = 0x7f120393;
	public static int stringV4 = 0x7f120448;
	public static int stringV5 = 0x7f1204ce;

	public static int stringW = 0x7f1200ab;
	public static int stringW0 = 0x7f12013e;
	public static int stringW1 = 0x7f1201cd;
	public static int stringW2 = 0x7f1202a0;
	public static int stringW3 = 0x7f12039d;
	public static int stringW4 = 0x7f120451;
	public static int stringW5 = 0x7f1204cf;

	public static int stringX = 0x7f1200ac;
	public static int stringX0 = 0x7f12013f;
	public static int stringX1 = 0x7f1201ce;
	public static int stringX2 = 0x7f1202aa;
	public static int stringX3 = 0x7f1203a2;
	public static int stringX4 = 0x7f120452;
	public static int stringX5 = 0x7f1204d2;

	public static int stringY = 0x7f1200b2;
	public static int stringY0 = 0x7f120140;
	public static int stringY1 = 0x7f1201d0;
	public static int stringY2 = 0x7f1202ab;
	public static int stringY3 = 0x7f1203a3;
	public static int stringY4 = 0x7f120453;
	public static int stringY5 = 0x7f1204d3;

	public static int stringZ = 0x7f1200b4;
	public static int stringZ0 = 0x7f120141;
	public static int stringZ1 = 0x7f1201d4;
	/**
	 * stringY2 is 0x7f1202ab and this one is 0x7f1202ed, so the last step of the upper-case suffix
	 * 2 run is 0x42.
	 */
	public static int stringZ2 = 0x7f1202ed;
	public static int stringZ3 = 0x7f1203a5;
	public static int stringZ4 = 0x7f120457;
	public static int stringZ5 = 0x7f1204d9;

	/**
	 * Lower-case groups each have eight fields, a bare name plus suffixes 0 to 6. Their base run
	 * starts here at 0x7f120001, the smallest literal in the class, and ends at 0x7f12004f for
	 * stringLowerZ.
	 */
	public static int stringLowerA = 0x7f120001;
	/**
	 * Lower-case suffix 0 run: 0x7f1200b6 up to 0x7f120117, starting two above stringZ
	 * (0x7f1200b4).
	 */
	public static int stringLowerA0 = 0x7f1200b6;
	/**
	 * Lower-case suffix 1 run: 0x7f120142 up to 0x7f12016e, starting one above stringZ0
	 * (0x7f120141).
	 */
	public static int stringLowerA1 = 0x7f120142;
	/**
	 * Lower-case suffix 2 run: 0x7f1201d6 up to 0x7f120205, starting two above stringZ1
	 * (0x7f1201d4).
	 */
	public static int stringLowerA2 = 0x7f1201d6;
	/**
	 * Lower-case suffix 3 run: 0x7f1202f2 up to 0x7f120336, starting five above stringZ2
	 * (0x7f1202ed).
	 */
	public static int stringLowerA3 = 0x7f1202f2;
	/**
	 * Lower-case suffix 4 run: 0x7f1203a6 up to 0x7f120422, starting one above stringZ3
	 * (0x7f1203a5).
	 */
	public static int stringLowerA4 = 0x7f1203a6;
	/**
	 * Lower-case suffix 5 run: 0x7f120459 up to 0x7f120499, starting two above stringZ4
	 * (0x7f120457).
	 */
	public static int stringLowerA5 = 0x7f120459;
	/**
	 * Lower-case suffix 6 run: 0x7f1204da up to 0x7f120529, starting one above stringZ5
	 * (0x7f1204d9) and ending just below stringA6.
	 */
	public static int stringLowerA6 = 0x7f1204da;

	public static int stringLowerB = 0x7f120003;
	public static int stringLowerB0 = 0x7f1200c4;
	public static int stringLowerB1 = 0x7f120143;
	public static int stringLowerB2 = 0x7f1201d7;
	public static int stringLowerB3 = 0x7f1202f4;
	public static int stringLowerB4 = 0x7f1203a7;
	public static int stringLowerB5 = 0x7f12045b;
	public static int stringLowerB6 = 0x7f1204db;

	public static int stringLowerC = 0x7f120004;
	public static int stringLowerC0 = 0x7f1200c6;
	public static int stringLowerC1 = 0x7f120147;
	public static int stringLowerC2 = 0x7f1201da;
	public static int stringLowerC3 = 0x7f12030b;
	public static int stringLowerC4 = 0x7f1203aa;
	public static int stringLowerC5 = 0x7f120460;
	public static int stringLowerC6 = 0x7f1204dd;

	public static int stringLowerD = 0x7f120005;
	public static int stringLowerD0 = 0x7f1200cd;
	public static int stringLowerD1 = 0x7f120148;
	public static int stringLowerD2 = 0x7f1201dc;
	public static int stringLowerD3 = 0x7f120312;
	public static int stringLowerD4 = 0x7f1203ab;
	public static int stringLowerD5 = 0x7f120461;
	public static int stringLowerD6 = 0x7f1204de;

	public static int stringLowerE = 0x7f120006;
	public static int stringLowerE0 = 0x7f1200ce;
	public static int stringLowerE1 = 0x7f120149;
	public static int stringLowerE2 = 0x7f1201dd;
	public static int stringLowerE3 = 0x7f120313;
	public static int stringLowerE4 = 0x7f1203ac;
	public static int stringLowerE5 = 0x7f120463;
	public static int stringLowerE6 = 0x7f1204df;

	public static int stringLowerF = 0x7f120007;
	public static int stringLowerF0 = 0x7f1200cf;
	public static int stringLowerF1 = 0x7f12014a;
	public static int stringLowerF2 = 0x7f1201de;
	public static int stringLowerF3 = 0x7f120314;
	public static int stringLowerF4 = 0x7f1203b0;
	public static int stringLowerF5 = 0x7f120464;
	public static int stringLowerF6 = 0x7f1204e1;

	public static int stringLowerG = 0x7f120008;
	public static int stringLowerG0 = 0x7f1200d1;
	public static int stringLowerG1 = 0x7f12014d;
	public static int stringLowerG2 = 0x7f1201e0;
	public static int stringLowerG3 = 0x7f120315;
	public static int stringLowerG4 = 0x7f1203b1;
	public static int stringLowerG5 = 0x7f120465;
	public static int stringLowerG6 = 0x7f1204e2;

	/**
	 * Base values run consecutively from 0x7f120003 for stringLowerB to 0x7f120008 for
	 * stringLowerG, then jump to 0x7f120029 here; adjacent letters do not imply adjacent ids.
	 */
	public static int stringLowerH = 0x7f120029;
	public static int stringLowerH0 = 0x7f1200d2;
	public static int stringLowerH1 = 0x7f12014e;
	public static int stringLowerH2 = 0x7f1201e7;
	public static int stringLowerH3 = 0x7f120319;
	public static int stringLowerH4 = 0x7f1203b5;
	public static int stringLowerH5 = 0x7f120466;
	public static int stringLowerH6 = 0x7f1204e3;

	public static int stringLowerI = 0x7f12002b;
	public static int stringLowerI0 = 0x7f1200d5;
	public static int stringLowerI1 = 0x7f12014f;
	public static int stringLowerI2 = 0x7f1201ea;
	public static int stringLowerI3 = 0x7f12031a;
	public static int stringLowerI4 = 0x7f1203b6;
	public static int stringLowerI5 = 0x7f120468;
	public static int stringLowerI6 = 0x7f1204e4;

	public static int stringLowerJ = 0x7f12002e;
	public static int stringLowerJ0 = 0x7f1200ec;
	public static int stringLowerJ1 = 0x7f120150;
	public static int stringLowerJ2 = 0x7f1201f3;
	public static int stringLowerJ3 = 0x7f12031b;
	public static int stringLowerJ4 = 0x7f1203b7;
	public static int stringLowerJ5 = 0x7f12046d;
	public static int stringLowerJ6 = 0x7f1204e6;

	public static int stringLowerK = 0x7f120034;
	public static int stringLowerK0 = 0x7f1200ee;
	public static int stringLowerK1 = 0x7f120151;
	public static int stringLowerK2 = 0x7f1201f4;
	public static int stringLowerK3 = 0x7f12031c;
	public static int stringLowerK4 = 0x7f1203bd;
	public static int stringLowerK5 = 0x7f12046e;
	public static int stringLowerK6 = 0x7f1204e7;

	public static int stringLowerL = 0x7f120036;
	public static int stringLowerL0 = 0x7f1200ef;
	public static int stringLowerL1 = 0x7f120154;
	public static int stringLowerL2 = 0x7f1201f5;
	public static int stringLowerL3 = 0x7f12031d;
	public static int stringLowerL4 = 0x7f1203c7;
	public static int stringLowerL5 = 0x7f12046f;
	public static int stringLowerL6 = 0x7f1204e9;

	public static int stringLowerM = 0x7f120037;
	public static int stringLowerM0 = 0x7f1200f0;
	public static int stringLowerM1 = 0x7f120159;
	public static int stringLowerM2 = 0x7f1201f6;
	public static int stringLowerM3 = 0x7f12031e;
	public static int stringLowerM4 = 0x7f1203cb;
	public static int stringLowerM5 = 0x7f120471;
	public static int stringLowerM6 = 0x7f1204ea;

	public static int stringLowerN = 0x7f120038;
	public static int stringLowerN0 = 0x7f1200f6;
	public static int stringLowerN1 = 0x7f12015a;
	public static int stringLowerN2 = 0x7f1201f7;
	public static int stringLowerN3 = 0x7f120320;
	public static int stringLowerN4 = 0x7f1203da;
	public static int stringLowerN5 = 0x7f120473;
	public static int stringLowerN6 = 0x7f1204ed;

	public static int stringLowerO = 0x7f120039;
	public static int stringLowerO0 = 0x7f1200f7;
	public static int stringLowerO1 = 0x7f12015c;
	public static int stringLowerO2 = 0x7f1201f8;
	public static int stringLowerO3 = 0x7f120323;
	public static int stringLowerO4 = 0x7f1203e0;
	public static int stringLowerO5 = 0x7f120474;
	public static int stringLowerO6 = 0x7f1204ef;

	public static int stringLowerP = 0x7f12003a;
	public static int stringLowerP0 = 0x7f1200f8;
	public static int stringLowerP1 = 0x7f12015d;
	public static int stringLowerP2 = 0x7f1201f9;
	public static int stringLowerP3 = 0x7f120327;
	public static int stringLowerP4 = 0x7f1203ee;
	public static int stringLowerP5 = 0x7f120475;
	public static int stringLowerP6 = 0x7f1204f3;

	public static int stringLowerQ = 0x7f12003b;
	public static int stringLowerQ0 = 0x7f1200f9;
	public static int stringLowerQ1 = 0x7f12015e;
	public static int stringLowerQ2 = 0x7f1201fa;
	public static int stringLowerQ3 = 0x7f120328;
	public static int stringLowerQ4 = 0x7f1203ef;
	public static int stringLowerQ5 = 0x7f120476;
	public static int stringLowerQ6 = 0x7f1204f4;

	public static int stringLowerR = 0x7f12003c;
	public static int stringLowerR0 = 0x7f1200fb;
	public static int stringLowerR1 = 0x7f12015f;
	public static int stringLowerR2 = 0x7f1201fb;
	public static int stringLowerR3 = 0x7f120329;
	public static int stringLowerR4 = 0x7f1203f1;
	public static int stringLowerR5 = 0x7f12047a;
	public static int stringLowerR6 = 0x7f1204f8;

	public static int stringLowerS = 0x7f12003d;
	public static int stringLowerS0 = 0x7f120100;
	public static int stringLowerS1 = 0x7f120160;
	public static int stringLowerS2 = 0x7f1201fc;
	public static int stringLowerS3 = 0x7f12032a;
	public static int stringLowerS4 = 0x7f1203f2;
	public static int stringLowerS5 = 0x7f12047d;
	/**
	 * stringLowerR6 is 0x7f1204f8 and this one is 0x7f120514, a step of 0x1c in the suffix 6 run.
	 */
	public static int stringLowerS6 = 0x7f120514;

	public static int stringLowerT = 0x7f12003e;
	public static int stringLowerT0 = 0x7f120105;
	public static int stringLowerT1 = 0x7f120161;
	public static int stringLowerT2 = 0x7f1201fd;
	public static int stringLowerT3 = 0x7f12032b;
	public static int stringLowerT4 = 0x7f1203f6;
	public static int stringLowerT5 = 0x7f120481;
	public static int stringLowerT6 = 0x7f12051a;

	public static int stringLowerU = 0x7f120046;
	public static int stringLowerU0 = 0x7f120106;
	public static int stringLowerU1 = 0x7f120162;
	public static int stringLowerU2 = 0x7f1201fe;
	public static int stringLowerU3 = 0x7f12032c;
	/**
	 * stringLowerT4 is 0x7f1203f6 and this one is 0x7f120415, a step of 0x1f.
	 */
	public static int stringLowerU4 = 0x7f120415;
	public static int stringLowerU5 = 0x7f120488;
	public static int stringLowerU6 = 0x7f12051b;

	public static int stringLowerV = 0x7f120047;
	public static int stringLowerV0 = 0x7f120108;
	public static int stringLowerV1 = 0x7f120164;
	public static int stringLowerV2 = 0x7f1201ff;
	public static int stringLowerV3 = 0x7f12032f;
	public static int stringLowerV4 = 0x7f120419;
	public static int stringLowerV5 = 0x7f12048e;
	public static int stringLowerV6 = 0x7f12051d;

	public static int stringLowerW = 0x7f12004c;
	public static int stringLowerW0 = 0x7f120109;
	public static int stringLowerW1 = 0x7f120165;
	public static int stringLowerW2 = 0x7f120200;
	public static int stringLowerW3 = 0x7f120330;
	public static int stringLowerW4 = 0x7f12041a;
	public static int stringLowerW5 = 0x7f120490;
	public static int stringLowerW6 = 0x7f12051e;

	public static int stringLowerX = 0x7f12004d;
	public static int stringLowerX0 = 0x7f120111;
	public static int stringLowerX1 = 0x7f120166;
	public static int stringLowerX2 = 0x7f120202;
	public static int stringLowerX3 = 0x7f120333;
	public static int stringLowerX4 = 0x7f12041e;
	public static int stringLowerX5 = 0x7f120496;
	public static int stringLowerX6 = 0x7f12051f;

	public static int stringLowerY = 0x7f12004e;
	public static int stringLowerY0 = 0x7f120112;
	public static int stringLowerY1 = 0x7f12016d;
	public static int stringLowerY2 = 0x7f120204;
	public static int stringLowerY3 = 0x7f120335;
	public static int stringLowerY4 = 0x7f120421;
	public static int stringLowerY5 = 0x7f120497;
	public static int stringLowerY6 = 0x7f120527;

	public static int stringLowerZ = 0x7f12004f;
	public static int stringLowerZ0 = 0x7f120117;
	public static int stringLowerZ1 = 0x7f12016e;
	public static int stringLowerZ2 = 0x7f120205;
	public static int stringLowerZ3 = 0x7f120336;
	public static int stringLowerZ4 = 0x7f120422;
	public static int stringLowerZ5 = 0x7f120499;
	public static int stringLowerZ6 = 0x7f120529;
	/**
	 * From here the fields take R.string members instead of literals, 65 in all. Java assigns
	 * static fields once, in textual order, when the class is first initialized, and copies each
	 * int, so reassigning a field here leaves its source member unchanged, and a later change to
	 * the source is not seen here.
	 */
	public static int distance = R.string.distance;
	public static int bearing = R.string.bearing;
	public static int city = R.string.city;
	public static int groupDialogPositiveText = R.string.groupDialogPositiveText;
    public static int activeLayers = R.string.activeLayers;
    public static int allLayers = R.string.allLayers;
    public static int overlays = R.string.overlays;
    public static int mapOverlays = R.string.mapOverlays;
    public static int mapLayers = R.string.mapLayers;
    public static int overlaysForMapLayer = R.string.overlaysForMapLayer;
    public static int projection = R.string.projection;
	/**
	 * Field names here mix underscore and camel case; each matches its source member's name
	 * exactly.
	 */
	public static int export_name = R.string.export_name;
	public static int folder_description = R.string.folder_description;
	public static int reversed = R.string.reversed;
	public static int copy_of = R.string.copy_of;
	public static int exportTitle = R.string.exportTitle;
	public static int cachedFilesItemName = R.string.cachedFilesItemName;
	public static int tracksItemName = R.string.tracksItemName;
	public static int routesItemName = R.string.routesItemName;
	public static int jsonLabel = R.string.jsonLabel;
	public static int jsonItemName = R.string.jsonItemName;
	public static int kmlLabel = R.string.kmlLabel;
	public static int kmlItemName = R.string.kmlItemName;
	public static int itemsLabel = R.string.itemsLabel;
	public static int exportToStorageLabel = R.string.exportToStorageLabel;
	public static int exportAndShareLabel = R.string.exportAndShareLabel;
	public static int save = R.string.save;
	public static int discard = R.string.discard;
	public static int saveChangesTitle = R.string.saveChangesTitle;
	public static int saveChangesMessage = R.string.saveChangesMessage;
	public static int task_cancelled = R.string.task_cancelled;
	public static int task_finished = R.string.task_finished;
	public static int delete_bulk_download = R.string.delete_bulk_download;
	public static int deleting_x = R.string.deleting_x;
	public static int deleting_empty_dirs = R.string.deleting_empty_dirs;
	public static int updateCachedMapInfo = R.string.updateCachedMapInfo;
	public static int cancel = R.string.cancel;
	public static int longRunningTasks = R.string.longRunningTasks;
	/**
	 * Each of the eleven hint fields renames an underscore member into camel case, for example
	 * hint_menu_0 into hintMenu0, while every other copied field keeps its source's exact name; a
	 * text search for hint_menu_0 finds this block but not the uses of hintMenu0.
	 */
	public static int hintIntro = R.string.hint_intro;
	public static int hintButton = R.string.hint_button;
	public static int hintOverflow = R.string.hint_overflow;
	/**
	 * hintMenu0 to hintMenu4 are five separate fields, not an array, so stepping through them
	 * means naming each one.
	 */
	public static int hintMenu0 = R.string.hint_menu_0;
	public static int hintMenu1 = R.string.hint_menu_1;
	public static int hintMenu2 = R.string.hint_menu_2;
	public static int hintMenu3 = R.string.hint_menu_3;
	public static int hintMenu4 = R.string.hint_menu_4;
	public static int hintMap = R.string.hint_map;
	public static int hintOffline = R.string.hint_offline;
	public static int hintEnd = R.string.hint_end;
	/**
	 * From image onward the names again match their source members one to one.
	 */
	public static int image = R.string.image;
	public static int undo = R.string.undo;
	public static int redo = R.string.redo;
	public static int addPoint = R.string.addPoint;
	public static int clearRoute = R.string.clearRoute;
	public static int deletePoint = R.string.deletePoint;
	public static int movePoint = R.string.movePoint;
	public static int reverseRoute = R.string.reverseRoute;
    public static int edit = R.string.edit;
    public static int showMap = R.string.showMap;
    public static int navigation = R.string.navigation;
    public static int streetView = R.string.streetView;
    public static int preferences = R.string.preferences;
    public static int elevation = R.string.elevation;
    public static int gotoActive = R.string.gotoActive;
    public static int gotoWaypoint = R.string.gotoWaypoint;
}
