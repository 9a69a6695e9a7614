package app;

/**
 * Static and non-final, so these are not compile-time constants and cannot label switch cases.
 * Read by group, the values rise without overlap: lowercase (0x7f12001c to 0x7f120091), then
 * uppercase (0x7f120095 to 0x7f1200ef). After those come lowercase with 0 (0x7f1200f1 to
 * 0x7f120193) and uppercase with 0 (0x7f120198 to 0x7f1201dc). Last are lowercase with 1
 * (0x7f1201e5 to 0x7f1202a0) and uppercase with 1 (0x7f1202a2 to 0x7f1202ca). Declaration follows
 * name order, so adjacent lines do not hold adjacent values.
 */
public abstract class StringResIds {
  public static int stringResA = 0x7f120095;

  public static int stringResA0 = 0x7f120198;

  public static int stringResA1 = 0x7f1202a2;

  public static int stringResB = 0x7f1200a2;

  public static int stringResB0 = 0x7f1201a1;

  public static int stringResB1 = 0x7f1202a4;

  public static int stringResC = 0x7f1200b2;

  public static int stringResC0 = 0x7f1201a5;

  public static int stringResC1 = 0x7f1202a7;

  public static int stringResD = 0x7f1200b6;

  public static int stringResD0 = 0x7f1201a6;

  public static int stringResD1 = 0x7f1202a8;

  public static int stringResE = 0x7f1200b7;

  public static int stringResE0 = 0x7f1201a7;

  public static int stringResE1 = 0x7f1202ab;

  public static int stringResF = 0x7f1200be;

  public static int stringResF0 = 0x7f1201b0;

  public static int stringResF1 = 0x7f1202ac;

  public static int stringResG = 0x7f1200c7;

  public static int stringResG0 = 0x7f1201b1;

  public static int stringResG1 = 0x7f1202b0;

  public static int stringResH = 0x7f1200c8;

  public static int stringResH0 = 0x7f1201b9;

  public static int stringResH1 = 0x7f1202b2;

  public static int stringResI = 0x7f1200ca;

  public static int stringResI0 = 0x7f1201bd;

  public static int stringResI1 = 0x7f1202b4;

  public static int stringResJ = 0x7f1200ce;

  public static int stringResJ0 = 0x7f1201be;

  public static int stringResJ1 = 0x7f1202ba;

  public static int stringResK = 0x7f1200cf;

  public static int stringResK0 = 0x7f1201bf;

  public static int stringResK1 = 0x7f1202bb;

  public static int stringResL = 0x7f1200d0;

  public static int stringResL0 = 0x7f1201c0;

  public static int stringResL1 = 0x7f1202bc;

  public static int stringResM = 0x7f1200d1;

  public static int stringResM0 = 0x7f1201c1;

  public static int stringResM1 = 0x7f1202bd;

  public static int stringResN = 0x7f1200d3;

  public static int stringResN0 = 0x7f1201c2;

  public static int stringResN1 = 0x7f1202c3;

  public static int stringResO = 0x7f1200d4;

  public static int stringResO0 = 0x7f1201c3;

  public static int stringResO1 = 0x7f1202c4;

  public static int stringResP = 0x7f1200d8;

  public static int stringResP0 = 0x7f1201c5;

  public static int stringResP1 = 0x7f1202c5;

  public static int stringResQ = 0x7f1200d9;

  public static int stringResQ0 = 0x7f1201c6;

  public static int stringResQ1 = 0x7f1202c6;

  public static int stringResR = 0x7f1200da;

  public static int stringResR0 = 0x7f1201c9;

  public static int stringResR1 = 0x7f1202c7;

  public static int stringResS = 0x7f1200df;

  public static int stringResS0 = 0x7f1201cb;

  public static int stringResS1 = 0x7f1202c8;

  public static int stringResT = 0x7f1200e0;

  public static int stringResT0 = 0x7f1201ce;

  public static int stringResT1 = 0x7f1202ca;

  /**
   * From U through Z the uppercase names have only the plain and 0 forms; no U1 to Z1 fields
   * exist.
   */
  public static int stringResU = 0x7f1200e1;

  public static int stringResU0 = 0x7f1201d0;

  public static int stringResV = 0x7f1200e2;

  public static int stringResV0 = 0x7f1201d4;

  public static int stringResW = 0x7f1200e5;

  public static int stringResW0 = 0x7f1201d6;

  public static int stringResX = 0x7f1200e9;

  public static int stringResX0 = 0x7f1201d7;

  public static int stringResY = 0x7f1200ec;

  public static int stringResY0 = 0x7f1201da;

  public static int stringResZ = 0x7f1200ef;

  public static int stringResZ0 = 0x7f1201dc;

  public static int stringResa = 0x7f12001c;

  public static int stringResa0 = 0x7f1200f1;

  public static int stringResa1 = 0x7f1201e5;

  public static int stringResb = 0x7f12001e;

  public static int stringResb0 = 0x7f1200f2;

  public static int stringResb1 = 0x7f1201e6;

  public static int stringResc = 0x7f120021;

  public static int stringResc0 = 0x7f1200f4;

  public static int stringResc1 = 0x7f1201ec;

  public static int stringResd = 0x7f120022;

  public static int stringResd0 = 0x7f1200f8;

  public static int stringResd1 = 0x7f1201ed;

  public static int stringRese = 0x7f120024;

  public static int stringRese0 = 0x7f1200fa;

  public static int stringRese1 = 0x7f1201f1;

  public static int stringResf = 0x7f120026;

  public static int stringResf0 = 0x7f1200fb;

  public static int stringResf1 = 0x7f1201f2;

  public static int stringResg = 0x7f120027;

  public static int stringResg0 = 0x7f1200fc;

  public static int stringResg1 = 0x7f1201f3;

  public static int stringResh = 0x7f120028;

  public static int stringResh0 = 0x7f120100;

  public static int stringResh1 = 0x7f1201f4;

  public static int stringResi = 0x7f120029;

  public static int stringResi0 = 0x7f120102;

  public static int stringResi1 = 0x7f1201f5;

  public static int stringResj = 0x7f12002c;

  public static int stringResj0 = 0x7f120104;

  public static int stringResj1 = 0x7f1201f7;

  public static int stringResk = 0x7f120032;

  public static int stringResk0 = 0x7f120105;

  public static int stringResk1 = 0x7f1201f8;

  public static int stringResl = 0x7f120033;

  public static int stringResl0 = 0x7f120106;

  public static int stringResl1 = 0x7f1201fd;

  public static int stringResm = 0x7f120042;

  public static int stringResm0 = 0x7f120133;

  public static int stringResm1 = 0x7f1201fe;

  /**
   * Within the lowercase-1 group, values jump from 0x7f1201fe at stringResm1 to 0x7f120287 here.
   */
  public static int stringResn = 0x7f120078;

  public static int stringResn0 = 0x7f120134;

  public static int stringResn1 = 0x7f120287;

  public static int stringReso = 0x7f120079;

  public static int stringReso0 = 0x7f120135;

  public static int stringReso1 = 0x7f12028b;

  public static int stringResp = 0x7f12007a;

  public static int stringResp0 = 0x7f120136;

  public static int stringResp1 = 0x7f12028c;

  public static int stringResq = 0x7f12007b;

  public static int stringResq0 = 0x7f120137;

  public static int stringResq1 = 0x7f12028e;

  public static int stringResr = 0x7f12007c;

  public static int stringResr0 = 0x7f120138;

  public static int stringResr1 = 0x7f12028f;

  public static int stringRess = 0x7f12007d;

  public static int stringRess0 = 0x7f12017b;

  public static int stringRess1 = 0x7f120290;

  public static int stringRest = 0x7f12007f;

  public static int stringRest0 = 0x7f120185;

  public static int stringRest1 = 0x7f120296;

  public static int stringResu = 0x7f120080;

  public static int stringResu0 = 0x7f120186;

  public static int stringResu1 = 0x7f120297;

  public static int stringResv = 0x7f120082;

  public static int stringResv0 = 0x7f120188;

  public static int stringResv1 = 0x7f120299;

  public static int stringResw = 0x7f120084;

  public static int stringResw0 = 0x7f12018e;

  public static int stringResw1 = 0x7f12029c;

  public static int stringResx = 0x7f120086;

  public static int stringResx0 = 0x7f120190;

  public static int stringResx1 = 0x7f12029e;

  public static int stringResy = 0x7f12008a;

  public static int stringResy0 = 0x7f120191;

  public static int stringResy1 = 0x7f12029f;

  public static int stringResz = 0x7f120091;

  public static int stringResz0 = 0x7f120193;

  public static int stringResz1 = 0x7f1202a0;
}
