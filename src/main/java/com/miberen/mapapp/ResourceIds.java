/*
 * Holds int values in public static fields of an abstract class, so callers read them by class
 * name and never need an instance. There are three runs of fields. The first 312 have
 * resourceIdLower names and literal values. The next 295 have plain resourceId names and literal
 * values. The last 115 copy R.id or R.string members when the class is initialized. The two
 * literal runs interleave numerically block by block and share no value. No initializer refers to
 * another field here, so reordering fields does not change any value.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class ResourceIds {
    /**
     * This field, like every field below, is not final, so it is not a compile-time constant. It
     * cannot be a switch case label or an annotation value, and each read fetches the field's
     * current value at run time. Values in the resourceIdLower run rise strictly from 2131296331
     * here to 2131297619 at resourceIdLowerZa, with gaps: the next field holds 2131296334, not
     * 2131296332. No value can be found by adding an offset to a neighbour.
     */
    public static int resourceIdLowerA = 2131296331;
    public static int resourceIdLowerB = 2131296334;
    public static int resourceIdLowerC = 2131296335;
    public static int resourceIdLowerD = 2131296336;
    public static int resourceIdLowerE = 2131296337;
    public static int resourceIdLowerF = 2131296343;
    public static int resourceIdLowerG = 2131296366;
    public static int resourceIdLowerH = 2131296372;
    public static int resourceIdLowerI = 2131296373;
    public static int resourceIdLowerJ = 2131296379;
    public static int resourceIdLowerK = 2131296382;
    public static int resourceIdLowerL = 2131296383;
    public static int resourceIdLowerM = 2131296384;
    public static int resourceIdLowerN = 2131296395;
    public static int resourceIdLowerO = 2131296396;
    public static int resourceIdLowerP = 2131296397;
    public static int resourceIdLowerQ = 2131296398;
    public static int resourceIdLowerR = 2131296399;
    public static int resourceIdLowerS = 2131296400;
    public static int resourceIdLowerT = 2131296401;
    public static int resourceIdLowerU = 2131296402;
    public static int resourceIdLowerV = 2131296403;
    public static int resourceIdLowerW = 2131296404;
    public static int resourceIdLowerX = 2131296405;
    public static int resourceIdLowerY = 2131296406;
    /**
     * Ends the unsuffixed lowercase block at 2131296407. The plain resourceIdA block starts at
     * 2131296408, so the two runs meet here without a gap.
     */
    public static int resourceIdLowerZ = 2131296407;
    /**
     * The A0 block spans 2131296443 to 2131296473. It starts one above resourceIdZ's 2131296442,
     * so the uppercase A..Z block fills the whole numeric range between resourceIdLowerZ and this
     * field.
     */
    public static int resourceIdLowerA0 = 2131296443;
    public static int resourceIdLowerB0 = 2131296445;
    public static int resourceIdLowerC0 = 2131296446;
    public static int resourceIdLowerD0 = 2131296447;
    public static int resourceIdLowerE0 = 2131296448;
    public static int resourceIdLowerF0 = 2131296449;
    public static int resourceIdLowerG0 = 2131296450;
    public static int resourceIdLowerH0 = 2131296451;
    public static int resourceIdLowerI0 = 2131296452;
    public static int resourceIdLowerJ0 = 2131296453;
    public static int resourceIdLowerK0 = 2131296456;
    public static int resourceIdLowerL0 = 2131296457;
    public static int resourceIdLowerM0 = 2131296458;
    public static int resourceIdLowerN0 = 2131296459;
    public static int resourceIdLowerO0 = 2131296460;
    public static int resourceIdLowerP0 = 2131296462;
    public static int resourceIdLowerQ0 = 2131296463;
    public static int resourceIdLowerR0 = 2131296464;
    public static int resourceIdLowerS0 = 2131296465;
    public static int resourceIdLowerT0 = 2131296466;
    public static int resourceIdLowerU0 = 2131296467;
    public static int resourceIdLowerV0 = 2131296468;
    public static int resourceIdLowerW0 = 2131296469;
    public static int resourceIdLowerX0 = 2131296470;
    public static int resourceIdLowerY0 = 2131296472;
    public static int resourceIdLowerZ0 = 2131296473;
    /**
     * The A1 block spans 2131296537 to 2131296616. It follows resourceIdZ0 at 2131296535, and no
     * field in this class holds 2131296536. Its values skip often, for example 2131296540 to
     * 2131296546 between resourceIdLowerB1 and resourceIdLowerC1.
     */
    public static int resourceIdLowerA1 = 2131296537;
    public static int resourceIdLowerB1 = 2131296540;
    public static int resourceIdLowerC1 = 2131296546;
    public static int resourceIdLowerD1 = 2131296547;
    public static int resourceIdLowerE1 = 2131296550;
    public static int resourceIdLowerF1 = 2131296551;
    public static int resourceIdLowerG1 = 2131296552;
    public static int resourceIdLowerH1 = 2131296553;
    public static int resourceIdLowerI1 = 2131296555;
    public static int resourceIdLowerJ1 = 2131296556;
    public static int resourceIdLowerK1 = 2131296557;
    public static int resourceIdLowerL1 = 2131296562;
    public static int resourceIdLowerM1 = 2131296564;
    public static int resourceIdLowerN1 = 2131296565;
    public static int resourceIdLowerO1 = 2131296566;
    public static int resourceIdLowerP1 = 2131296571;
    public static int resourceIdLowerQ1 = 2131296577;
    public static int resourceIdLowerR1 = 2131296589;
    public static int resourceIdLowerS1 = 2131296591;
    public static int resourceIdLowerT1 = 2131296601;
    public static int resourceIdLowerU1 = 2131296608;
    public static int resourceIdLowerV1 = 2131296609;
    public static int resourceIdLowerW1 = 2131296611;
    public static int resourceIdLowerX1 = 2131296612;
    public static int resourceIdLowerY1 = 2131296613;
    public static int resourceIdLowerZ1 = 2131296616;
    /**
     * The A2 block spans 2131296687 to 2131296719 and starts one above resourceIdZ1's 2131296686.
     * Its first sixteen fields, A2 through P2, are consecutive (2131296687 to 2131296702). Q2 then
     * skips 2131296703.
     */
    public static int resourceIdLowerA2 = 2131296687;
    public static int resourceIdLowerB2 = 2131296688;
    public static int resourceIdLowerC2 = 2131296689;
    public static int resourceIdLowerD2 = 2131296690;
    public static int resourceIdLowerE2 = 2131296691;
    public static int resourceIdLowerF2 = 2131296692;
    public static int resourceIdLowerG2 = 2131296693;
    public static int resourceIdLowerH2 = 2131296694;
    public static int resourceIdLowerI2 = 2131296695;
    public static int resourceIdLowerJ2 = 2131296696;
    public static int resourceIdLowerK2 = 2131296697;
    public static int resourceIdLowerL2 = 2131296698;
    public static int resourceIdLowerM2 = 2131296699;
    public static int resourceIdLowerN2 = 2131296700;
    public static int resourceIdLowerO2 = 2131296701;
    public static int resourceIdLowerP2 = 2131296702;
    public static int resourceIdLowerQ2 = 2131296704;
    public static int resourceIdLowerR2 = 2131296705;
    public static int resourceIdLowerS2 = 2131296706;
    public static int resourceIdLowerT2 = 2131296710;
    public static int resourceIdLowerU2 = 2131296711;
    public static int resourceIdLowerV2 = 2131296712;
    public static int resourceIdLowerW2 = 2131296713;
    public static int resourceIdLowerX2 = 2131296714;
    public static int resourceIdLowerY2 = 2131296717;
    public static int resourceIdLowerZ2 = 2131296719;
    /**
     * The A3 block spans 2131296800 to 2131296854 and starts one above resourceIdZ2's 2131296799.
     * Its spacing is irregular, with steps of 1, 2, 6 and 8 between neighbours.
     */
    public static int resourceIdLowerA3 = 2131296800;
    public static int resourceIdLowerB3 = 2131296802;
    public static int resourceIdLowerC3 = 2131296808;
    public static int resourceIdLowerD3 = 2131296810;
    public static int resourceIdLowerE3 = 2131296814;
    public static int resourceIdLowerF3 = 2131296816;
    public static int resourceIdLowerG3 = 2131296817;
    public static int resourceIdLowerH3 = 2131296825;
    public static int resourceIdLowerI3 = 2131296826;
    public static int resourceIdLowerJ3 = 2131296828;
    public static int resourceIdLowerK3 = 2131296829;
    public static int resourceIdLowerL3 = 2131296830;
    public static int resourceIdLowerM3 = 2131296831;
    public static int resourceIdLowerN3 = 2131296832;
    public static int resourceIdLowerO3 = 2131296834;
    public static int resourceIdLowerP3 = 2131296836;
    public static int resourceIdLowerQ3 = 2131296837;
    public static int resourceIdLowerR3 = 2131296840;
    public static int resourceIdLowerS3 = 2131296843;
    public static int resourceIdLowerT3 = 2131296844;
    public static int resourceIdLowerU3 = 2131296845;
    public static int resourceIdLowerV3 = 2131296846;
    public static int resourceIdLowerW3 = 2131296849;
    public static int resourceIdLowerX3 = 2131296850;
    public static int resourceIdLowerY3 = 2131296853;
    public static int resourceIdLowerZ3 = 2131296854;
    /**
     * The A4 block spans 2131296894 to 2131297049, which is 155 numbers for 26 fields and the
     * widest spread of any lowercase block. It follows resourceIdZ3 at 2131296892, and 2131296893
     * is held by no field here.
     */
    public static int resourceIdLowerA4 = 2131296894;
    public static int resourceIdLowerB4 = 2131296898;
    public static int resourceIdLowerC4 = 2131296899;
    public static int resourceIdLowerD4 = 2131296900;
    public static int resourceIdLowerE4 = 2131296901;
    public static int resourceIdLowerF4 = 2131296902;
    public static int resourceIdLowerG4 = 2131296904;
    public static int resourceIdLowerH4 = 2131296905;
    public static int resourceIdLowerI4 = 2131296906;
    public static int resourceIdLowerJ4 = 2131296908;
    public static int resourceIdLowerK4 = 2131296909;
    public static int resourceIdLowerL4 = 2131296910;
    public static int resourceIdLowerM4 = 2131296939;
    public static int resourceIdLowerN4 = 2131296947;
    public static int resourceIdLowerO4 = 2131296972;
    public static int resourceIdLowerP4 = 2131296975;
    public static int resourceIdLowerQ4 = 2131296976;
    public static int resourceIdLowerR4 = 2131296984;
    public static int resourceIdLowerS4 = 2131296994;
    public static int resourceIdLowerT4 = 2131296995;
    /**
     * The step from resourceIdLowerT4 (2131296995) to this field (2131297004) is where the literal
     * values pass 2131297000. Compare whole ints rather than trailing digits.
     */
    public static int resourceIdLowerU4 = 2131297004;
    public static int resourceIdLowerV4 = 2131297018;
    public static int resourceIdLowerW4 = 2131297037;
    public static int resourceIdLowerX4 = 2131297046;
    public static int resourceIdLowerY4 = 2131297048;
    public static int resourceIdLowerZ4 = 2131297049;
    /**
     * The A5 block spans 2131297119 to 2131297201. It starts one above resourceIdZ4's 2131297118
     * and ends one below resourceIdA5's 2131297202.
     */
    public static int resourceIdLowerA5 = 2131297119;
    public static int resourceIdLowerB5 = 2131297120;
    public static int resourceIdLowerC5 = 2131297126;
    public static int resourceIdLowerD5 = 2131297127;
    public static int resourceIdLowerE5 = 2131297130;
    public static int resourceIdLowerF5 = 2131297131;
    public static int resourceIdLowerG5 = 2131297132;
    public static int resourceIdLowerH5 = 2131297133;
    public static int resourceIdLowerI5 = 2131297135;
    public static int resourceIdLowerJ5 = 2131297137;
    public static int resourceIdLowerK5 = 2131297144;
    public static int resourceIdLowerL5 = 2131297156;
    public static int resourceIdLowerM5 = 2131297160;
    public static int resourceIdLowerN5 = 2131297161;
    public static int resourceIdLowerO5 = 2131297162;
    public static int resourceIdLowerP5 = 2131297164;
    public static int resourceIdLowerQ5 = 2131297166;
    public static int resourceIdLowerR5 = 2131297182;
    public static int resourceIdLowerS5 = 2131297183;
    public static int resourceIdLowerT5 = 2131297184;
    public static int resourceIdLowerU5 = 2131297191;
    public static int resourceIdLowerV5 = 2131297192;
    public static int resourceIdLowerW5 = 2131297193;
    public static int resourceIdLowerX5 = 2131297196;
    public static int resourceIdLowerY5 = 2131297200;
    public static int resourceIdLowerZ5 = 2131297201;
    /**
     * The A6 block spans 2131297292 to 2131297340 and starts one above resourceIdZ5's 2131297291.
     * Its ten fields F6 through O6 are consecutive, from 2131297306 to 2131297315.
     */
    public static int resourceIdLowerA6 = 2131297292;
    public static int resourceIdLowerB6 = 2131297294;
    public static int resourceIdLowerC6 = 2131297298;
    public static int resourceIdLowerD6 = 2131297299;
    public static int resourceIdLowerE6 = 2131297305;
    public static int resourceIdLowerF6 = 2131297306;
    public static int resourceIdLowerG6 = 2131297307;
    public static int resourceIdLowerH6 = 2131297308;
    public static int resourceIdLowerI6 = 2131297309;
    public static int resourceIdLowerJ6 = 2131297310;
    public static int resourceIdLowerK6 = 2131297311;
    public static int resourceIdLowerL6 = 2131297312;
    public static int resourceIdLowerM6 = 2131297313;
    public static int resourceIdLowerN6 = 2131297314;
    public static int resourceIdLowerO6 = 2131297315;
    public static int resourceIdLowerP6 = 2131297329;
    public static int resourceIdLowerQ6 = 2131297330;
    public static int resourceIdLowerR6 = 2131297331;
    public static int resourceIdLowerS6 = 2131297332;
    public static int resourceIdLowerT6 = 2131297333;
    public static int resourceIdLowerU6 = 2131297334;
    public static int resourceIdLowerV6 = 2131297335;
    public static int resourceIdLowerW6 = 2131297337;
    public static int resourceIdLowerX6 = 2131297338;
    public static int resourceIdLowerY6 = 2131297339;
    public static int resourceIdLowerZ6 = 2131297340;
    /**
     * The A7 block spans 2131297373 to 2131297401 and starts one above resourceIdZ6's 2131297372.
     * Its first sixteen fields, A7 through P7, run consecutively from 2131297373 to 2131297388.
     */
    public static int resourceIdLowerA7 = 2131297373;
    public static int resourceIdLowerB7 = 2131297374;
    public static int resourceIdLowerC7 = 2131297375;
    public static int resourceIdLowerD7 = 2131297376;
    public static int resourceIdLowerE7 = 2131297377;
    public static int resourceIdLowerF7 = 2131297378;
    public static int resourceIdLowerG7 = 2131297379;
    public static int resourceIdLowerH7 = 2131297380;
    public static int resourceIdLowerI7 = 2131297381;
    public static int resourceIdLowerJ7 = 2131297382;
    public static int resourceIdLowerK7 = 2131297383;
    public static int resourceIdLowerL7 = 2131297384;
    public static int resourceIdLowerM7 = 2131297385;
    public static int resourceIdLowerN7 = 2131297386;
    public static int resourceIdLowerO7 = 2131297387;
    public static int resourceIdLowerP7 = 2131297388;
    public static int resourceIdLowerQ7 = 2131297390;
    public static int resourceIdLowerR7 = 2131297391;
    public static int resourceIdLowerS7 = 2131297392;
    public static int resourceIdLowerT7 = 2131297393;
    public static int resourceIdLowerU7 = 2131297394;
    public static int resourceIdLowerV7 = 2131297395;
    public static int resourceIdLowerW7 = 2131297397;
    public static int resourceIdLowerX7 = 2131297398;
    public static int resourceIdLowerY7 = 2131297399;
    public static int resourceIdLowerZ7 = 2131297401;
    /**
     * The A8 block spans 2131297432 to 2131297464. It starts one above resourceIdZ7's 2131297431
     * and ends one below resourceIdA8's 2131297465.
     */
    public static int resourceIdLowerA8 = 2131297432;
    public static int resourceIdLowerB8 = 2131297433;
    public static int resourceIdLowerC8 = 2131297435;
    public static int resourceIdLowerD8 = 2131297436;
    public static int resourceIdLowerE8 = 2131297437;
    public static int resourceIdLowerF8 = 2131297438;
    public static int resourceIdLowerG8 = 2131297440;
    public static int resourceIdLowerH8 = 2131297441;
    public static int resourceIdLowerI8 = 2131297442;
    public static int resourceIdLowerJ8 = 2131297443;
    public static int resourceIdLowerK8 = 2131297445;
    public static int resourceIdLowerL8 = 2131297446;
    public static int resourceIdLowerM8 = 2131297447;
    public static int resourceIdLowerN8 = 2131297448;
    public static int resourceIdLowerO8 = 2131297449;
    public static int resourceIdLowerP8 = 2131297450;
    public static int resourceIdLowerQ8 = 2131297451;
    public static int resourceIdLowerR8 = 2131297452;
    public static int resourceIdLowerS8 = 2131297453;
    public static int resourceIdLowerT8 = 2131297454;
    public static int resourceIdLowerU8 = 2131297456;
    public static int resourceIdLowerV8 = 2131297458;
    public static int resourceIdLowerW8 = 2131297459;
    public static int resourceIdLowerX8 = 2131297462;
    public static int resourceIdLowerY8 = 2131297463;
    public static int resourceIdLowerZ8 = 2131297464;
    /**
     * The A9 block spans 2131297496 to 2131297530. It starts one above resourceIdZ8's 2131297495
     * and ends one below resourceIdA9's 2131297531.
     */
    public static int resourceIdLowerA9 = 2131297496;
    public static int resourceIdLowerB9 = 2131297497;
    public static int resourceIdLowerC9 = 2131297498;
    public static int resourceIdLowerD9 = 2131297499;
    public static int resourceIdLowerE9 = 2131297500;
    public static int resourceIdLowerF9 = 2131297501;
    public static int resourceIdLowerG9 = 2131297503;
    public static int resourceIdLowerH9 = 2131297504;
    public static int resourceIdLowerI9 = 2131297505;
    public static int resourceIdLowerJ9 = 2131297506;
    public static int resourceIdLowerK9 = 2131297508;
    public static int resourceIdLowerL9 = 2131297509;
    public static int resourceIdLowerM9 = 2131297510;
    public static int resourceIdLowerN9 = 2131297511;
    public static int resourceIdLowerO9 = 2131297512;
    public static int resourceIdLowerP9 = 2131297513;
    public static int resourceIdLowerQ9 = 2131297515;
    public static int resourceIdLowerR9 = 2131297516;
    public static int resourceIdLowerS9 = 2131297517;
    public static int resourceIdLowerT9 = 2131297518;
    public static int resourceIdLowerU9 = 2131297519;
    public static int resourceIdLowerV9 = 2131297520;
    public static int resourceIdLowerW9 = 2131297521;
    public static int resourceIdLowerX9 = 2131297522;
    public static int resourceIdLowerY9 = 2131297523;
    public static int resourceIdLowerZ9 = 2131297530;
    /**
     * The last lowercase block, Aa through Za, spans 2131297563 to 2131297619. It follows
     * resourceIdZ9 at 2131297561, and no field holds 2131297562.
     */
    public static int resourceIdLowerAa = 2131297563;
    public static int resourceIdLowerBa = 2131297564;
    public static int resourceIdLowerCa = 2131297565;
    public static int resourceIdLowerDa = 2131297566;
    public static int resourceIdLowerEa = 2131297567;
    public static int resourceIdLowerFa = 2131297568;
    public static int resourceIdLowerGa = 2131297569;
    public static int resourceIdLowerHa = 2131297570;
    public static int resourceIdLowerIa = 2131297576;
    public static int resourceIdLowerJa = 2131297577;
    public static int resourceIdLowerKa = 2131297580;
    public static int resourceIdLowerLa = 2131297582;
    public static int resourceIdLowerMa = 2131297588;
    public static int resourceIdLowerNa = 2131297590;
    public static int resourceIdLowerOa = 2131297591;
    public static int resourceIdLowerPa = 2131297592;
    public static int resourceIdLowerQa = 2131297596;
    public static int resourceIdLowerRa = 2131297597;
    public static int resourceIdLowerSa = 2131297598;
    public static int resourceIdLowerTa = 2131297599;
    public static int resourceIdLowerUa = 2131297600;
    public static int resourceIdLowerVa = 2131297603;
    public static int resourceIdLowerWa = 2131297612;
    public static int resourceIdLowerXa = 2131297613;
    public static int resourceIdLowerYa = 2131297614;
    /**
     * Ends the resourceIdLower run at 2131297619, its largest value. The uppercase Aa block
     * continues at 2131297620.
     */
    public static int resourceIdLowerZa = 2131297619;
    /**
     * Begins the plain resourceId run. Values here are not ordered after the run above. The
     * unsuffixed block spans 2131296408 to 2131296442 and sits exactly between resourceIdLowerZ
     * (2131296407) and resourceIdLowerA0 (2131296443). Each later block repeats this pattern with
     * the lowercase block of the same suffix.
     */
    public static int resourceIdA = 2131296408;
    public static int resourceIdB = 2131296409;
    public static int resourceIdC = 2131296410;
    public static int resourceIdD = 2131296411;
    public static int resourceIdE = 2131296412;
    public static int resourceIdF = 2131296413;
    public static int resourceIdG = 2131296414;
    public static int resourceIdH = 2131296415;
    public static int resourceIdI = 2131296416;
    public static int resourceIdJ = 2131296418;
    public static int resourceIdK = 2131296419;
    public static int resourceIdL = 2131296420;
    public static int resourceIdM = 2131296423;
    public static int resourceIdN = 2131296425;
    public static int resourceIdO = 2131296426;
    public static int resourceIdP = 2131296427;
    public static int resourceIdQ = 2131296428;
    public static int resourceIdR = 2131296429;
    public static int resourceIdS = 2131296433;
    public static int resourceIdT = 2131296434;
    public static int resourceIdU = 2131296435;
    public static int resourceIdV = 2131296436;
    public static int resourceIdW = 2131296437;
    public static int resourceIdX = 2131296439;
    public static int resourceIdY = 2131296441;
    public static int resourceIdZ = 2131296442;
    /**
     * The A0 block spans 2131296474 to 2131296535 and starts one above resourceIdLowerZ0's
     * 2131296473. It has a wide step from resourceIdI0 (2131296485) to resourceIdJ0 (2131296495).
     */
    public static int resourceIdA0 = 2131296474;
    public static int resourceIdB0 = 2131296475;
    public static int resourceIdC0 = 2131296476;
    public static int resourceIdD0 = 2131296477;
    public static int resourceIdE0 = 2131296480;
    public static int resourceIdF0 = 2131296481;
    public static int resourceIdG0 = 2131296482;
    public static int resourceIdH0 = 2131296484;
    public static int resourceIdI0 = 2131296485;
    public static int resourceIdJ0 = 2131296495;
    public static int resourceIdK0 = 2131296497;
    public static int resourceIdL0 = 2131296498;
    public static int resourceIdM0 = 2131296499;
    public static int resourceIdN0 = 2131296502;
    public static int resourceIdO0 = 2131296503;
    public static int resourceIdP0 = 2131296504;
    public static int resourceIdQ0 = 2131296505;
    public static int resourceIdR0 = 2131296506;
    public static int resourceIdS0 = 2131296507;
    public static int resourceIdT0 = 2131296509;
    public static int resourceIdU0 = 2131296510;
    public static int resourceIdV0 = 2131296512;
    public static int resourceIdW0 = 2131296522;
    public static int resourceIdX0 = 2131296523;
    public static int resourceIdY0 = 2131296525;
    public static int resourceIdZ0 = 2131296535;
    /**
     * The A1 block spans 2131296617 to 2131296686. It starts one above resourceIdLowerZ1's
     * 2131296616 and ends one below resourceIdLowerA2's 2131296687, so it fills that gap
     * completely.
     */
    public static int resourceIdA1 = 2131296617;
    public static int resourceIdB1 = 2131296618;
    public static int resourceIdC1 = 2131296619;
    public static int resourceIdD1 = 2131296620;
    public static int resourceIdE1 = 2131296630;
    public static int resourceIdF1 = 2131296631;
    public static int resourceIdG1 = 2131296650;
    public static int resourceIdH1 = 2131296652;
    public static int resourceIdI1 = 2131296659;
    public static int resourceIdJ1 = 2131296662;
    public static int resourceIdK1 = 2131296664;
    public static int resourceIdL1 = 2131296665;
    public static int resourceIdM1 = 2131296666;
    public static int resourceIdN1 = 2131296668;
    public static int resourceIdO1 = 2131296669;
    public static int resourceIdP1 = 2131296674;
    public static int resourceIdQ1 = 2131296677;
    public static int resourceIdR1 = 2131296678;
    public static int resourceIdS1 = 2131296679;
    public static int resourceIdT1 = 2131296680;
    public static int resourceIdU1 = 2131296681;
    public static int resourceIdV1 = 2131296682;
    public static int resourceIdW1 = 2131296683;
    public static int resourceIdX1 = 2131296684;
    public static int resourceIdY1 = 2131296685;
    public static int resourceIdZ1 = 2131296686;
    /**
     * The A2 block spans 2131296721 to 2131296799. It follows resourceIdLowerZ2 at 2131296719,
     * with 2131296720 unused here, and ends one below resourceIdLowerA3's 2131296800.
     */
    public static int resourceIdA2 = 2131296721;
    public static int resourceIdB2 = 2131296732;
    public static int resourceIdC2 = 2131296734;
    public static int resourceIdD2 = 2131296736;
    public static int resourceIdE2 = 2131296737;
    public static int resourceIdF2 = 2131296738;
    public static int resourceIdG2 = 2131296739;
    public static int resourceIdH2 = 2131296741;
    public static int resourceIdI2 = 2131296743;
    public static int resourceIdJ2 = 2131296744;
    public static int resourceIdK2 = 2131296745;
    public static int resourceIdL2 = 2131296746;
    public static int resourceIdM2 = 2131296747;
    public static int resourceIdN2 = 2131296750;
    public static int resourceIdO2 = 2131296751;
    public static int resourceIdP2 = 2131296752;
    public static int resourceIdQ2 = 2131296762;
    public static int resourceIdR2 = 2131296771;
    public static int resourceIdS2 = 2131296772;
    public static int resourceIdT2 = 2131296773;
    public static int resourceIdU2 = 2131296784;
    public static int resourceIdV2 = 2131296791;
    public static int resourceIdW2 = 2131296793;
    public static int resourceIdX2 = 2131296794;
    public static int resourceIdY2 = 2131296795;
    public static int resourceIdZ2 = 2131296799;
    /**
     * The A3 block spans 2131296856 to 2131296892 and follows resourceIdLowerZ3 at 2131296854. Its
     * seventeen fields A3 through Q3 are consecutive, from 2131296856 to 2131296872.
     */
    public static int resourceIdA3 = 2131296856;
    public static int resourceIdB3 = 2131296857;
    public static int resourceIdC3 = 2131296858;
    public static int resourceIdD3 = 2131296859;
    public static int resourceIdE3 = 2131296860;
    public static int resourceIdF3 = 2131296861;
    public static int resourceIdG3 = 2131296862;
    public static int resourceIdH3 = 2131296863;
    public static int resourceIdI3 = 2131296864;
    public static int resourceIdJ3 = 2131296865;
    public static int resourceIdK3 = 2131296866;
    public static int resourceIdL3 = 2131296867;
    public static int resourceIdM3 = 2131296868;
    public static int resourceIdN3 = 2131296869;
    public static int resourceIdO3 = 2131296870;
    public static int resourceIdP3 = 2131296871;
    public static int resourceIdQ3 = 2131296872;
    public static int resourceIdR3 = 2131296878;
    public static int resourceIdS3 = 2131296883;
    public static int resourceIdT3 = 2131296886;
    public static int resourceIdU3 = 2131296887;
    public static int resourceIdV3 = 2131296888;
    public static int resourceIdW3 = 2131296889;
    public static int resourceIdX3 = 2131296890;
    public static int resourceIdY3 = 2131296891;
    public static int resourceIdZ3 = 2131296892;
    /**
     * The A4 block spans 2131297051 to 2131297118. It follows resourceIdLowerZ4 at 2131297049 and
     * ends one below resourceIdLowerA5's 2131297119.
     */
    public static int resourceIdA4 = 2131297051;
    public static int resourceIdB4 = 2131297054;
    public static int resourceIdC4 = 2131297056;
    public static int resourceIdD4 = 2131297057;
    public static int resourceIdE4 = 2131297058;
    public static int resourceIdF4 = 2131297065;
    public static int resourceIdG4 = 2131297066;
    public static int resourceIdH4 = 2131297067;
    public static int resourceIdI4 = 2131297074;
    public static int resourceIdJ4 = 2131297076;
    public static int resourceIdK4 = 2131297081;
    public static int resourceIdL4 = 2131297091;
    public static int resourceIdM4 = 2131297092;
    public static int resourceIdN4 = 2131297093;
    public static int resourceIdO4 = 2131297094;
    public static int resourceIdP4 = 2131297096;
    public static int resourceIdQ4 = 2131297097;
    public static int resourceIdR4 = 2131297099;
    public static int resourceIdS4 = 2131297100;
    public static int resourceIdT4 = 2131297101;
    public static int resourceIdU4 = 2131297102;
    public static int resourceIdV4 = 2131297105;
    public static int resourceIdW4 = 2131297112;
    public static int resourceIdX4 = 2131297116;
    public static int resourceIdY4 = 2131297117;
    public static int resourceIdZ4 = 2131297118;
    /**
     * The A5 block spans 2131297202 to 2131297291. It starts one above resourceIdLowerZ5's
     * 2131297201 and ends one below resourceIdLowerA6's 2131297292.
     */
    public static int resourceIdA5 = 2131297202;
    public static int resourceIdB5 = 2131297203;
    public static int resourceIdC5 = 2131297204;
    public static int resourceIdD5 = 2131297205;
    public static int resourceIdE5 = 2131297206;
    public static int resourceIdF5 = 2131297227;
    public static int resourceIdG5 = 2131297228;
    public static int resourceIdH5 = 2131297230;
    public static int resourceIdI5 = 2131297233;
    public static int resourceIdJ5 = 2131297240;
    public static int resourceIdK5 = 2131297241;
    public static int resourceIdL5 = 2131297242;
    public static int resourceIdM5 = 2131297244;
    public static int resourceIdN5 = 2131297245;
    public static int resourceIdO5 = 2131297246;
    public static int resourceIdP5 = 2131297247;
    public static int resourceIdQ5 = 2131297248;
    public static int resourceIdR5 = 2131297249;
    public static int resourceIdS5 = 2131297250;
    public static int resourceIdT5 = 2131297251;
    public static int resourceIdU5 = 2131297268;
    public static int resourceIdV5 = 2131297269;
    public static int resourceIdW5 = 2131297273;
    public static int resourceIdX5 = 2131297288;
    public static int resourceIdY5 = 2131297289;
    public static int resourceIdZ5 = 2131297291;
    /**
     * The A6 block spans 2131297341 to 2131297372. It starts one above resourceIdLowerZ6's
     * 2131297340 and ends one below resourceIdLowerA7's 2131297373.
     */
    public static int resourceIdA6 = 2131297341;
    public static int resourceIdB6 = 2131297342;
    public static int resourceIdC6 = 2131297343;
    public static int resourceIdD6 = 2131297344;
    public static int resourceIdE6 = 2131297345;
    public static int resourceIdF6 = 2131297346;
    public static int resourceIdG6 = 2131297347;
    public static int resourceIdH6 = 2131297348;
    public static int resourceIdI6 = 2131297350;
    public static int resourceIdJ6 = 2131297351;
    public static int resourceIdK6 = 2131297352;
    public static int resourceIdL6 = 2131297353;
    public static int resourceIdM6 = 2131297354;
    public static int resourceIdN6 = 2131297357;
    public static int resourceIdO6 = 2131297358;
    public static int resourceIdP6 = 2131297360;
    public static int resourceIdQ6 = 2131297361;
    public static int resourceIdR6 = 2131297363;
    public static int resourceIdS6 = 2131297364;
    public static int resourceIdT6 = 2131297365;
    public static int resourceIdU6 = 2131297366;
    public static int resourceIdV6 = 2131297367;
    public static int resourceIdW6 = 2131297368;
    public static int resourceIdX6 = 2131297369;
    public static int resourceIdY6 = 2131297370;
    public static int resourceIdZ6 = 2131297372;
    /**
     * The A7 block spans 2131297402 to 2131297431. It starts one above resourceIdLowerZ7's
     * 2131297401 and ends one below resourceIdLowerA8's 2131297432.
     */
    public static int resourceIdA7 = 2131297402;
    public static int resourceIdB7 = 2131297403;
    public static int resourceIdC7 = 2131297404;
    public static int resourceIdD7 = 2131297407;
    public static int resourceIdE7 = 2131297408;
    public static int resourceIdF7 = 2131297409;
    public static int resourceIdG7 = 2131297410;
    public static int resourceIdH7 = 2131297411;
    public static int resourceIdI7 = 2131297412;
    public static int resourceIdJ7 = 2131297413;
    public static int resourceIdK7 = 2131297414;
    public static int resourceIdL7 = 2131297415;
    public static int resourceIdM7 = 2131297416;
    public static int resourceIdN7 = 2131297418;
    public static int resourceIdO7 = 2131297420;
    public static int resourceIdP7 = 2131297421;
    public static int resourceIdQ7 = 2131297422;
    public static int resourceIdR7 = 2131297423;
    public static int resourceIdS7 = 2131297424;
    public static int resourceIdT7 = 2131297425;
    public static int resourceIdU7 = 2131297426;
    public static int resourceIdV7 = 2131297427;
    public static int resourceIdW7 = 2131297428;
    public static int resourceIdX7 = 2131297429;
    public static int resourceIdY7 = 2131297430;
    public static int resourceIdZ7 = 2131297431;
    /**
     * The A8 block spans 2131297465 to 2131297495 and sits exactly between resourceIdLowerZ8
     * (2131297464) and resourceIdLowerA9 (2131297496). Its nineteen fields H8 through Z8 are
     * consecutive, from 2131297477 to 2131297495.
     */
    public static int resourceIdA8 = 2131297465;
    public static int resourceIdB8 = 2131297466;
    public static int resourceIdC8 = 2131297467;
    public static int resourceIdD8 = 2131297469;
    public static int resourceIdE8 = 2131297470;
    public static int resourceIdF8 = 2131297473;
    public static int resourceIdG8 = 2131297475;
    public static int resourceIdH8 = 2131297477;
    public static int resourceIdI8 = 2131297478;
    public static int resourceIdJ8 = 2131297479;
    public static int resourceIdK8 = 2131297480;
    public static int resourceIdL8 = 2131297481;
    public static int resourceIdM8 = 2131297482;
    public static int resourceIdN8 = 2131297483;
    public static int resourceIdO8 = 2131297484;
    public static int resourceIdP8 = 2131297485;
    public static int resourceIdQ8 = 2131297486;
    public static int resourceIdR8 = 2131297487;
    public static int resourceIdS8 = 2131297488;
    public static int resourceIdT8 = 2131297489;
    public static int resourceIdU8 = 2131297490;
    public static int resourceIdV8 = 2131297491;
    public static int resourceIdW8 = 2131297492;
    public static int resourceIdX8 = 2131297493;
    public static int resourceIdY8 = 2131297494;
    public static int resourceIdZ8 = 2131297495;
    /**
     * The A9 block spans 2131297531 to 2131297561 and starts one above resourceIdLowerZ9's
     * 2131297530. It is followed by resourceIdLowerAa at 2131297563.
     */
    public static int resourceIdA9 = 2131297531;
    public static int resourceIdB9 = 2131297532;
    public static int resourceIdC9 = 2131297534;
    public static int resourceIdD9 = 2131297535;
    public static int resourceIdE9 = 2131297539;
    public static int resourceIdF9 = 2131297540;
    public static int resourceIdG9 = 2131297541;
    public static int resourceIdH9 = 2131297542;
    public static int resourceIdI9 = 2131297543;
    public static int resourceIdJ9 = 2131297544;
    public static int resourceIdK9 = 2131297545;
    public static int resourceIdL9 = 2131297546;
    public static int resourceIdM9 = 2131297547;
    public static int resourceIdN9 = 2131297548;
    public static int resourceIdO9 = 2131297549;
    public static int resourceIdP9 = 2131297550;
    public static int resourceIdQ9 = 2131297551;
    public static int resourceIdR9 = 2131297552;
    public static int resourceIdS9 = 2131297553;
    public static int resourceIdT9 = 2131297554;
    public static int resourceIdU9 = 2131297555;
    public static int resourceIdV9 = 2131297557;
    public static int resourceIdW9 = 2131297558;
    public static int resourceIdX9 = 2131297559;
    public static int resourceIdY9 = 2131297560;
    public static int resourceIdZ9 = 2131297561;
    /**
     * The final uppercase block has only nine fields, Aa through Ia. They span 2131297620 to
     * 2131297631, starting one above resourceIdLowerZa. resourceIdIa holds the largest literal in
     * the class.
     */
    public static int resourceIdAa = 2131297620;
    public static int resourceIdBa = 2131297621;
    public static int resourceIdCa = 2131297622;
    public static int resourceIdDa = 2131297625;
    public static int resourceIdEa = 2131297626;
    public static int resourceIdFa = 2131297627;
    public static int resourceIdGa = 2131297628;
    public static int resourceIdHa = 2131297629;
    public static int resourceIdIa = 2131297631;
    /**
     * From here on, each field copies an R member instead of holding a literal. The int is read
     * once when ResourceIds is initialized. Assigning this field later does not write back to
     * R.id.tvLabel. Every R member named below must exist, or this class does not compile.
     */
    public static int tvLabel = R.id.tvLabel;
    public static int tvDesc = R.id.tvDesc;
    public static int tvDetails = R.id.tvDetails;
    public static int tvCoords = R.id.tvCoords;
    public static int tvProvider = R.id.tvProvider;
    public static int tvDistance = R.id.tvDistance;
    public static int btFavorite = R.id.btFavorite;
    public static int tvMore = R.id.tvMore;
    public static int tvGroupLabel = R.id.tvGroupLabel;
    public static int group_title = R.id.group_title;
    public static int viewPager = R.id.viewPager;
    public static int buttonViewSwitcher = R.id.buttonViewSwitcher;
    public static int btClose = R.id.btClose;
    public static int btReset = R.id.btReset;
    public static int btClearMap = R.id.btClearMap;
    /**
     * The ten fields from liveTrack through markerDetail copy R.string members, not R.id members.
     * Both kinds are plain int, so passing one of these where an R.id value is expected compiles
     * without any error.
     */
    public static int liveTrack = R.string.liveTrack;
    public static int gotoTarget = R.string.gotoTarget;
    public static int route = R.string.route;
    public static int grid = R.string.grid;
    public static int markers = R.string.markers;
    public static int waypoints = R.string.waypoints;
    public static int tracks = R.string.tracks;
    public static int markerTitle = R.string.markerTitle;
    public static int markerDescription = R.string.markerDescription;
    public static int markerDetail = R.string.markerDetail;
    /**
     * R.id copies resume here and continue to the end of the class. As in the block above, each
     * field name matches the R.id member it reads.
     */
    public static int pos = R.id.pos;
    public static int label = R.id.label;
    public static int latLon = R.id.latLon;
    public static int routeName = R.id.routeName;
    public static int routeLength = R.id.routeLength;
    public static int empty = R.id.empty;
    /**
     * These eleven fields share the resourceId prefix with the literal runs above, but they copy
     * R.id members. The ascending order and block pairing of the literals tell nothing about their
     * values.
     */
    public static int resourceIdBulkDownloadProgress = R.id.resourceIdBulkDownloadProgress;
    public static int resourceIdDetails = R.id.resourceIdDetails;
    public static int resourceIdProgress = R.id.resourceIdProgress;
    public static int resourceIdTimeRemain = R.id.resourceIdTimeRemain;
    public static int resourceIdTilesCount = R.id.resourceIdTilesCount;
    public static int resourceIdTilesLoad = R.id.resourceIdTilesLoad;
    public static int resourceIdTilesExisting = R.id.resourceIdTilesExisting;
    public static int resourceIdTilesFailed = R.id.resourceIdTilesFailed;
    public static int resourceIdBytesLoad = R.id.resourceIdBytesLoad;
    public static int resourceIdFreeSpace = R.id.resourceIdFreeSpace;
    public static int resourceIdNetSpeed = R.id.resourceIdNetSpeed;
    public static int etName = R.id.etName;
    public static int actvCategory = R.id.actvCategory;
    public static int etDesc = R.id.etDesc;
    public static int spFolder = R.id.spFolder;
    public static int folderGroup = R.id.folderGroup;
    public static int icon = R.id.icon;
    public static int time = R.id.time;
    public static int activity = R.id.activity;
    public static int name = R.id.name;
    public static int desc = R.id.desc;
    public static int duration = R.id.duration;
    public static int length = R.id.length;
    public static int points = R.id.points;
    public static int distance = R.id.distance;
    public static int iconCloud = R.id.iconCloud;
    public static int dist = R.id.dist;
    public static int coord = R.id.coord;
    public static int elev = R.id.elev;
    public static int editText = R.id.editText;
    public static int tvStart = R.id.tvStart;
    public static int tvEnd = R.id.tvEnd;
    public static int btRouteInverse = R.id.btRouteInverse;
    public static int spinnerRouteType = R.id.spinnerRouteType;
    public static int routeCard = R.id.routeCard;
    public static int infoText = R.id.infoText;
    public static int mapPreview = R.id.mapPreview;
    public static int menuFromMap = R.id.menuFromMap;
    public static int menuFromWaypoint = R.id.menuFromWaypoint;
    public static int tutorialView = R.id.tutorialView;
    public static int endText = R.id.endText;
    public static int zoomLevel = R.id.zoomLevel;
    public static int zoomIn = R.id.zoomIn;
    public static int zoomOut = R.id.zoomOut;
    public static int ivIcon = R.id.ivIcon;
    public static int btSave = R.id.btSave;
    public static int btShare = R.id.btShare;
    public static int etTrackName = R.id.etTrackName;
    public static int etTrackActivity = R.id.etTrackActivity;
    public static int etTrackDesc = R.id.etTrackDesc;
    public static int img_scale_view = R.id.img_scale_view;
    public static int tvDist = R.id.tvDist;
    public static int cbKMLForDesktopOption = R.id.cbKMLForDesktopOption;
    public static int progressBar = R.id.progressBar;
    public static int spinnerKMLForDesktopOption = R.id.spinnerKMLForDesktopOption;
    public static int containerRoundTrip = R.id.containerRoundTrip;
    public static int cbRoundTrip = R.id.cbRoundTrip;
    public static int spinnerRoundTripDistance = R.id.spinnerRoundTripDistance;
    /**
     * This is the only field in the R-backed section whose name differs from the member it copies
     * (R.id.bottom_sheet_container). Renaming either side means changing this line as well.
     */
    public static int bottomSheetContainer = R.id.bottom_sheet_container;
    public static int viewSwitcher = R.id.viewSwitcher;
    public static int tvValLength = R.id.tvValLength;
    public static int tvValArea = R.id.tvValArea;
    public static int tvValPerimeter = R.id.tvValPerimeter;
    public static int onScreenCursors = R.id.onScreenCursors;
    public static int rbTypePath = R.id.rbTypePath;
    public static int rbTypeArea = R.id.rbTypeArea;
    public static int containerPeek = R.id.containerPeek;
    public static int tvName = R.id.tvName;
    public static int tvElevation = R.id.tvElevation;
    public static int tvBearing = R.id.tvBearing;
    public static int coordsContainer = R.id.coordsContainer;
    public static int tvCoordsPlugin = R.id.tvCoordsPlugin;
    public static int btGoto = R.id.btGoto;
    public static int btRoute = R.id.btRoute;
    public static int btWeather = R.id.btWeather;
    public static int btPinned = R.id.btPinned;
    public static int btMore = R.id.btMore;
    public static int idLabelView = R.id.idLabelView;
    public static int tvPhone = R.id.tvPhone;
    public static int tvOpeningHours = R.id.tvOpeningHours;
    public static int tvExtra = R.id.tvExtra;
    public static int btShowOnMap = R.id.btShowOnMap;
    public static int btNavigate = R.id.btNavigate;
    /**
     * This is the last field. A field added after it copies its R member at class initialization,
     * in the same way as the rest of this section.
     */
    public static int btSearchNearby = R.id.btSearchNearby;
}
