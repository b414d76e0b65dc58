/*
 * Holds int ids as public static fields of a class with no instance members: 209 literal
 * hexadecimal values named by letter and suffix, then five values copied from R.layout members.
 * Every literal shares the upper half 0x7f0c. The literals form tiers (bare name, then suffix 0,
 * 1, 2), and within each tier the lower-case run lies just below the upper-case run, so the
 * numeric order is lower base, upper base, lower 0, upper 0, and so on up to upper 2. No field is
 * final, so any code may reassign one.
 */
package com.miberen.mapapp;

/**
 * 
 * R类资源的Id集合
 *
 */
@SuppressWarnings("all")
public abstract class ResourceIdsA {

	/**
	 * Because none of these fields is final, none is a constant expression, so they cannot serve
	 * as case labels in a switch; compare them with if/else instead. Upper-case base values rise
	 * with the letter, from 0x7f0c0049 here to 0x7f0c0099 for layoutZ.
	 */
	public static int layoutA = 0x7f0c0049;
	/**
	 * Upper-case suffix 0 run: 0x7f0c00c5 here up to 0x7f0c00e9 for layoutZ0, starting one above
	 * layoutLowerZ0 (0x7f0c00c4).
	 */
	public static int layoutA0 = 0x7f0c00c5;
	/**
	 * Upper-case suffix 1 run: 0x7f0c0116 up to 0x7f0c013d for layoutZ1; 0x7f0c0115 falls between
	 * layoutLowerZ1 (0x7f0c0114) and this field and is held by no field in this class, so tiers
	 * need not touch.
	 */
	public static int layoutA1 = 0x7f0c0116;
	/**
	 * Upper-case suffix 2 run: 0x7f0c0168 up to 0x7f0c01f8 for layoutZ2, starting one above
	 * layoutLowerZ2 (0x7f0c0167).
	 */
	public static int layoutA2 = 0x7f0c0168;

	public static int layoutB = 0x7f0c004a;
	public static int layoutB0 = 0x7f0c00c7;
	public static int layoutB1 = 0x7f0c0117;
	public static int layoutB2 = 0x7f0c016a;

	public static int layoutC = 0x7f0c004b;
	public static int layoutC0 = 0x7f0c00c9;
	public static int layoutC1 = 0x7f0c0118;
	public static int layoutC2 = 0x7f0c016b;

	public static int layoutD = 0x7f0c004c;
	public static int layoutD0 = 0x7f0c00ca;
	public static int layoutD1 = 0x7f0c0119;
	/**
	 * Steps between letters are uneven: layoutC2 is 0x7f0c016b and this one is 0x7f0c01a7, a gap
	 * of 0x3c, so no value can be derived from a neighbour by arithmetic.
	 */
	public static int layoutD2 = 0x7f0c01a7;

	public static int layoutE = 0x7f0c004d;
	public static int layoutE0 = 0x7f0c00cb;
	public static int layoutE1 = 0x7f0c011b;
	public static int layoutE2 = 0x7f0c01aa;

	public static int layoutF = 0x7f0c004e;
	public static int layoutF0 = 0x7f0c00ce;
	public static int layoutF1 = 0x7f0c011d;
	public static int layoutF2 = 0x7f0c01ae;

	public static int layoutG = 0x7f0c0050;
	public static int layoutG0 = 0x7f0c00cf;
	public static int layoutG1 = 0x7f0c011e;
	public static int layoutG2 = 0x7f0c01b6;

	public static int layoutH = 0x7f0c0052;
	public static int layoutH0 = 0x7f0c00d0;
	public static int layoutH1 = 0x7f0c011f;
	public static int layoutH2 = 0x7f0c01b9;

	public static int layoutI = 0x7f0c0056;
	public static int layoutI0 = 0x7f0c00d1;
	public static int layoutI1 = 0x7f0c0122;
	public static int layoutI2 = 0x7f0c01cd;

	public static int layoutJ = 0x7f0c005c;
	public static int layoutJ0 = 0x7f0c00d2;
	public static int layoutJ1 = 0x7f0c0126;
	public static int layoutJ2 = 0x7f0c01cf;

	public static int layoutK = 0x7f0c0060;
	public static int layoutK0 = 0x7f0c00d3;
	public static int layoutK1 = 0x7f0c0127;
	public static int layoutK2 = 0x7f0c01d2;

	public static int layoutL = 0x7f0c0061;
	public static int layoutL0 = 0x7f0c00d4;
	public static int layoutL1 = 0x7f0c0128;
	public static int layoutL2 = 0x7f0c01d6;

	public static int layoutM = 0x7f0c0065;
	public static int layoutM0 = 0x7f0c00d5;
	public static int layoutM1 = 0x7f0c012b;
	public static int layoutM2 = 0x7f0c01d9;

	public static int layoutN = 0x7f0c0066;
	public static int layoutN0 = 0x7f0c00d8;
	public static int layoutN1 = 0x7f0c012c;
	public static int layoutN2 = 0x7f0c01da;

	public static int layoutO = 0x7f0c0068;
	public static int layoutO0 = 0x7f0c00d9;
	public static int layoutO1 = 0x7f0c012d;
	public static int layoutO2 = 0x7f0c01e2;

	public static int layoutP = 0x7f0c006c;
	public static int layoutP0 = 0x7f0c00da;
	public static int layoutP1 = 0x7f0c012f;
	public static int layoutP2 = 0x7f0c01e3;

	public static int layoutQ = 0x7f0c0070;
	public static int layoutQ0 = 0x7f0c00db;
	public static int layoutQ1 = 0x7f0c0131;
	public static int layoutQ2 = 0x7f0c01e4;

	public static int layoutR = 0x7f0c0075;
	public static int layoutR0 = 0x7f0c00dc;
	public static int layoutR1 = 0x7f0c0132;
	public static int layoutR2 = 0x7f0c01e5;

	public static int layoutS = 0x7f0c0076;
	public static int layoutS0 = 0x7f0c00dd;
	public static int layoutS1 = 0x7f0c0133;
	public static int layoutS2 = 0x7f0c01e8;

	public static int layoutT = 0x7f0c0078;
	public static int layoutT0 = 0x7f0c00e0;
	public static int layoutT1 = 0x7f0c0134;
	public static int layoutT2 = 0x7f0c01eb;

	public static int layoutU = 0x7f0c0079;
	public static int layoutU0 = 0x7f0c00e3;
	public static int layoutU1 = 0x7f0c0135;
	public static int layoutU2 = 0x7f0c01ef;

	public static int layoutV = 0x7f0c007a;
	public static int layoutV0 = 0x7f0c00e4;
	public static int layoutV1 = 0x7f0c0137;
	public static int layoutV2 = 0x7f0c01f0;

	public static int layoutW = 0x7f0c0085;
	public static int layoutW0 = 0x7f0c00e5;
	public static int layoutW1 = 0x7f0c0138;
	public static int layoutW2 = 0x7f0c01f1;

	/**
	 * layoutW is 0x7f0c0085 and this one is 0x7f0c0097, a step of 0x12 inside the same tier, so
	 * adjacent letters need not hold adjacent ids.
	 */
	public static int layoutX = 0x7f0c0097;
	public static int layoutX0 = 0x7f0c00e6;
	public static int layoutX1 = 0x7f0c013a;
	public static int layoutX2 = 0x7f0c01f2;

	public static int layoutY = 0x7f0c0098;
	public static int layoutY0 = 0x7f0c00e8;
	public static int layoutY1 = 0x7f0c013b;
	public static int layoutY2 = 0x7f0c01f7;

	public static int layoutZ = 0x7f0c0099;
	public static int layoutZ0 = 0x7f0c00e9;
	public static int layoutZ1 = 0x7f0c013d;
	public static int layoutZ2 = 0x7f0c01f8;

	/**
	 * Lower-case groups follow the same name pattern; their base run, 0x7f0c001c here to
	 * 0x7f0c0047 for layoutLowerZ, holds the smallest literals in the class and ends two below
	 * layoutA (0x7f0c0049).
	 */
	public static int layoutLowerA = 0x7f0c001c;
	/**
	 * Lower-case suffix 0 run: 0x7f0c009a up to 0x7f0c00c4, beginning one above layoutZ
	 * (0x7f0c0099).
	 */
	public static int layoutLowerA0 = 0x7f0c009a;
	/**
	 * Lower-case suffix 1 run: 0x7f0c00ea up to 0x7f0c0114, beginning one above layoutZ0
	 * (0x7f0c00e9).
	 */
	public static int layoutLowerA1 = 0x7f0c00ea;
	/**
	 * Lower-case suffix 2 run: 0x7f0c013e up to 0x7f0c0167, beginning one above layoutZ1
	 * (0x7f0c013d).
	 */
	public static int layoutLowerA2 = 0x7f0c013e;
	/**
	 * The only suffix 3 field in the class, so a group shape of bare name plus suffixes 0 to 2
	 * does not reach it. At 0x7f0c01f9 it is one above layoutZ2 (0x7f0c01f8) and is the largest
	 * literal here.
	 */
	public static int layoutLowerA3 = 0x7f0c01f9;

	public static int layoutLowerB = 0x7f0c0024;
	public static int layoutLowerB0 = 0x7f0c009c;
	public static int layoutLowerB1 = 0x7f0c00eb;
	public static int layoutLowerB2 = 0x7f0c0141;

	public static int layoutLowerC = 0x7f0c0025;
	public static int layoutLowerC0 = 0x7f0c009d;
	public static int layoutLowerC1 = 0x7f0c00ed;
	public static int layoutLowerC2 = 0x7f0c0142;

	public static int layoutLowerD = 0x7f0c0027;
	public static int layoutLowerD0 = 0x7f0c009f;
	public static int layoutLowerD1 = 0x7f0c00ee;
	public static int layoutLowerD2 = 0x7f0c0143;

	public static int layoutLowerE = 0x7f0c0029;
	public static int layoutLowerE0 = 0x7f0c00a0;
	public static int layoutLowerE1 = 0x7f0c00ef;
	public static int layoutLowerE2 = 0x7f0c0144;

	public static int layoutLowerF = 0x7f0c002b;
	public static int layoutLowerF0 = 0x7f0c00a2;
	public static int layoutLowerF1 = 0x7f0c00f0;
	public static int layoutLowerF2 = 0x7f0c0145;

	public static int layoutLowerG = 0x7f0c002d;
	public static int layoutLowerG0 = 0x7f0c00a4;
	public static int layoutLowerG1 = 0x7f0c00f1;
	public static int layoutLowerG2 = 0x7f0c0148;

	public static int layoutLowerH = 0x7f0c0030;
	public static int layoutLowerH0 = 0x7f0c00a5;
	public static int layoutLowerH1 = 0x7f0c00f2;
	public static int layoutLowerH2 = 0x7f0c0149;

	public static int layoutLowerI = 0x7f0c0031;
	public static int layoutLowerI0 = 0x7f0c00a6;
	public static int layoutLowerI1 = 0x7f0c00f3;
	public static int layoutLowerI2 = 0x7f0c014a;

	public static int layoutLowerJ = 0x7f0c0032;
	public static int layoutLowerJ0 = 0x7f0c00a9;
	public static int layoutLowerJ1 = 0x7f0c00f4;
	public static int layoutLowerJ2 = 0x7f0c014b;

	public static int layoutLowerK = 0x7f0c0033;
	public static int layoutLowerK0 = 0x7f0c00aa;
	public static int layoutLowerK1 = 0x7f0c00f5;
	public static int layoutLowerK2 = 0x7f0c014c;

	public static int layoutLowerL = 0x7f0c0034;
	public static int layoutLowerL0 = 0x7f0c00ab;
	public static int layoutLowerL1 = 0x7f0c00f8;
	public static int layoutLowerL2 = 0x7f0c014d;

	public static int layoutLowerM = 0x7f0c0035;
	public static int layoutLowerM0 = 0x7f0c00ac;
	public static int layoutLowerM1 = 0x7f0c00fd;
	public static int layoutLowerM2 = 0x7f0c014f;

	public static int layoutLowerN = 0x7f0c0036;
	public static int layoutLowerN0 = 0x7f0c00b0;
	public static int layoutLowerN1 = 0x7f0c00ff;
	public static int layoutLowerN2 = 0x7f0c0150;

	public static int layoutLowerO = 0x7f0c0037;
	public static int layoutLowerO0 = 0x7f0c00b1;
	public static int layoutLowerO1 = 0x7f0c0100;
	public static int layoutLowerO2 = 0x7f0c0151;

	public static int layoutLowerP = 0x7f0c0038;
	public static int layoutLowerP0 = 0x7f0c00b2;
	public static int layoutLowerP1 = 0x7f0c0101;
	public static int layoutLowerP2 = 0x7f0c0152;

	public static int layoutLowerQ = 0x7f0c003a;
	public static int layoutLowerQ0 = 0x7f0c00b3;
	public static int layoutLowerQ1 = 0x7f0c0104;
	public static int layoutLowerQ2 = 0x7f0c0153;

	public static int layoutLowerR = 0x7f0c003b;
	public static int layoutLowerR0 = 0x7f0c00b4;
	public static int layoutLowerR1 = 0x7f0c0105;
	public static int layoutLowerR2 = 0x7f0c0154;

	public static int layoutLowerS = 0x7f0c003f;
	public static int layoutLowerS0 = 0x7f0c00b7;
	public static int layoutLowerS1 = 0x7f0c0106;
	public static int layoutLowerS2 = 0x7f0c0155;

	public static int layoutLowerT = 0x7f0c0041;
	public static int layoutLowerT0 = 0x7f0c00be;
	public static int layoutLowerT1 = 0x7f0c0107;
	public static int layoutLowerT2 = 0x7f0c015b;

	public static int layoutLowerU = 0x7f0c0042;
	public static int layoutLowerU0 = 0x7f0c00bf;
	public static int layoutLowerU1 = 0x7f0c0109;
	public static int layoutLowerU2 = 0x7f0c015c;

	public static int layoutLowerV = 0x7f0c0043;
	public static int layoutLowerV0 = 0x7f0c00c0;
	public static int layoutLowerV1 = 0x7f0c010a;
	public static int layoutLowerV2 = 0x7f0c015f;

	public static int layoutLowerW = 0x7f0c0044;
	public static int layoutLowerW0 = 0x7f0c00c1;
	public static int layoutLowerW1 = 0x7f0c010e;
	public static int layoutLowerW2 = 0x7f0c0161;

	public static int layoutLowerX = 0x7f0c0045;
	public static int layoutLowerX0 = 0x7f0c00c2;
	public static int layoutLowerX1 = 0x7f0c0110;
	public static int layoutLowerX2 = 0x7f0c0164;

	public static int layoutLowerY = 0x7f0c0046;
	public static int layoutLowerY0 = 0x7f0c00c3;
	public static int layoutLowerY1 = 0x7f0c0112;
	public static int layoutLowerY2 = 0x7f0c0165;

	public static int layoutLowerZ = 0x7f0c0047;
	public static int layoutLowerZ0 = 0x7f0c00c4;
	public static int layoutLowerZ1 = 0x7f0c0114;
	public static int layoutLowerZ2 = 0x7f0c0167;

    /**
     * The five fields from here take R.layout members instead of literals. Java assigns static
     * fields once, in textual order, when the class is first initialized, and copies each int, so
     * reassigning a field here leaves its source member unchanged, and a later change to the
     * source is not seen here.
     */
    public static int fragmentLayerToggle = R.layout.fragment_layer_toggle;
    /**
     * These five names fall outside the letter-and-suffix scheme, so the tier ordering of the
     * literals says nothing about their values.
     */
    public static int trackSaveDialog = R.layout.dlg_track_save;
	public static int tutorialLayout = R.layout.frag_tutorial;
	public static int dlgLayerIcon = R.layout.dlg_layer_icon;
    public static int waypointInfoSheet = R.layout.waypoint_info_sheet;
}
