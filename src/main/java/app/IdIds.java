package app;

/**
 * Static and non-final, so these cannot label switch cases, and a reassignment is seen by every
 * reader. Every value shares the upper half 0x7f09. Read in group order, the values rise steadily.
 * The groups run: lowercase letters, then uppercase, then lowercase with 0, uppercase with 0,
 * lowercase with 1, uppercase with 1, and lowercase with 2. For example, idz (0x7f0900f1) sits
 * just below idA (0x7f0900f6), and idz0 (0x7f090192) sits just below idA0 (0x7f090195).
 * Declaration order follows the names instead, so neighbouring lines are not neighbouring values.
 */
public abstract class IdIds {
  public static int idA = 0x7f0900f6;

  public static int idA0 = 0x7f090195;

  public static int idA1 = 0x7f09030e;

  public static int idB = 0x7f0900f7;

  public static int idB0 = 0x7f0901b1;

  public static int idB1 = 0x7f090314;

  public static int idC = 0x7f0900f8;

  public static int idC0 = 0x7f0901c6;

  public static int idC1 = 0x7f090319;

  public static int idD = 0x7f0900fc;

  public static int idD0 = 0x7f0901d3;

  public static int idD1 = 0x7f090326;

  public static int idE = 0x7f0900fe;

  public static int idE0 = 0x7f0901d4;

  public static int idE1 = 0x7f090327;

  public static int idF = 0x7f090107;

  public static int idF0 = 0x7f0901ef;

  public static int idF1 = 0x7f090328;

  public static int idG = 0x7f090108;

  public static int idG0 = 0x7f0901fa;

  public static int idG1 = 0x7f090329;

  public static int idH = 0x7f090111;

  public static int idH0 = 0x7f0901fb;

  public static int idH1 = 0x7f09032a;

  public static int idI = 0x7f090112;

  public static int idI0 = 0x7f090202;

  public static int idI1 = 0x7f09032c;

  public static int idJ = 0x7f090113;

  public static int idJ0 = 0x7f090203;

  public static int idJ1 = 0x7f09032d;

  public static int idK = 0x7f090114;

  public static int idK0 = 0x7f09020c;

  public static int idK1 = 0x7f09032f;

  public static int idL = 0x7f090126;

  public static int idL0 = 0x7f09020e;

  public static int idL1 = 0x7f090330;

  public static int idM = 0x7f090128;

  public static int idM0 = 0x7f090211;

  public static int idM1 = 0x7f090332;

  public static int idN = 0x7f09012d;

  public static int idN0 = 0x7f090212;

  public static int idN1 = 0x7f090333;

  public static int idO = 0x7f09012e;

  public static int idO0 = 0x7f090213;

  public static int idO1 = 0x7f09033b;

  public static int idP = 0x7f09012f;

  public static int idP0 = 0x7f090218;

  public static int idP1 = 0x7f09033e;

  public static int idQ = 0x7f090132;

  public static int idQ0 = 0x7f09021b;

  public static int idQ1 = 0x7f09033f;

  public static int idR = 0x7f09013a;

  public static int idR0 = 0x7f09022e;

  public static int idR1 = 0x7f090340;

  public static int idS = 0x7f09013b;

  public static int idS0 = 0x7f090235;

  public static int idS1 = 0x7f090341;

  public static int idT = 0x7f09013c;

  public static int idT0 = 0x7f090240;

  public static int idT1 = 0x7f090342;

  public static int idU = 0x7f09013d;

  public static int idU0 = 0x7f090241;

  public static int idU1 = 0x7f090343;

  public static int idV = 0x7f090141;

  public static int idV0 = 0x7f090247;

  public static int idV1 = 0x7f090344;

  public static int idW = 0x7f090145;

  public static int idW0 = 0x7f090248;

  public static int idW1 = 0x7f090345;

  public static int idX = 0x7f09014c;

  public static int idX0 = 0x7f090254;

  public static int idX1 = 0x7f090347;

  public static int idY = 0x7f09014e;

  public static int idY0 = 0x7f09025e;

  public static int idY1 = 0x7f090348;

  public static int idZ = 0x7f09014f;

  public static int idZ0 = 0x7f09025f;

  public static int idZ1 = 0x7f090349;

  /**
   * The lowercase names take the lowest values, starting at 0x7f09000e. Only a through f carry a
   * suffix 2, and that group holds the highest values, up to 0x7f090353 at idf2.
   */
  public static int ida = 0x7f09000e;

  public static int ida0 = 0x7f090151;

  public static int ida1 = 0x7f090262;

  public static int ida2 = 0x7f09034a;

  public static int idb = 0x7f090033;

  public static int idb0 = 0x7f090152;

  public static int idb1 = 0x7f090263;

  public static int idb2 = 0x7f09034d;

  public static int idc = 0x7f090034;

  public static int idc0 = 0x7f090158;

  public static int idc1 = 0x7f090264;

  public static int idc2 = 0x7f09034f;

  public static int idd = 0x7f090051;

  public static int idd0 = 0x7f090169;

  public static int idd1 = 0x7f090267;

  public static int idd2 = 0x7f090350;

  public static int ide = 0x7f090052;

  public static int ide0 = 0x7f09016a;

  public static int ide1 = 0x7f090268;

  public static int ide2 = 0x7f090351;

  public static int idf = 0x7f090053;

  public static int idf0 = 0x7f09016b;

  public static int idf1 = 0x7f090271;

  public static int idf2 = 0x7f090353;

  public static int idg = 0x7f090059;

  public static int idg0 = 0x7f09016c;

  public static int idg1 = 0x7f090272;

  public static int idh = 0x7f09005d;

  public static int idh0 = 0x7f09016d;

  public static int idh1 = 0x7f09027b;

  public static int idi = 0x7f090060;

  public static int idi0 = 0x7f09016e;

  public static int idi1 = 0x7f09027e;

  public static int idj = 0x7f090061;

  public static int idj0 = 0x7f090171;

  public static int idj1 = 0x7f09027f;

  public static int idk = 0x7f090063;

  public static int idk0 = 0x7f090172;

  public static int idk1 = 0x7f090283;

  public static int idl = 0x7f090064;

  public static int idl0 = 0x7f090173;

  public static int idl1 = 0x7f0902a7;

  public static int idm = 0x7f090070;

  public static int idm0 = 0x7f090174;

  public static int idm1 = 0x7f0902ac;

  public static int idn = 0x7f090083;

  public static int idn0 = 0x7f090175;

  public static int idn1 = 0x7f0902c7;

  public static int ido = 0x7f090089;

  public static int ido0 = 0x7f090176;

  public static int ido1 = 0x7f0902cb;

  public static int idp = 0x7f09008a;

  public static int idp0 = 0x7f090177;

  public static int idp1 = 0x7f0902dd;

  public static int idq = 0x7f090092;

  public static int idq0 = 0x7f090178;

  public static int idq1 = 0x7f0902de;

  public static int idr = 0x7f09009b;

  public static int idr0 = 0x7f09017a;

  public static int idr1 = 0x7f0902f0;

  public static int ids = 0x7f0900b4;

  public static int ids0 = 0x7f09017b;

  public static int ids1 = 0x7f0902f5;

  public static int idt = 0x7f0900c0;

  public static int idt0 = 0x7f09017c;

  public static int idt1 = 0x7f0902f6;

  public static int idu = 0x7f0900c2;

  public static int idu0 = 0x7f09017d;

  public static int idu1 = 0x7f0902f8;

  public static int idv = 0x7f0900c4;

  public static int idv0 = 0x7f09017e;

  public static int idv1 = 0x7f090308;

  public static int idw = 0x7f0900ca;

  public static int idw0 = 0x7f090182;

  public static int idw1 = 0x7f09030a;

  public static int idx = 0x7f0900d9;

  public static int idx0 = 0x7f090186;

  public static int idx1 = 0x7f09030b;

  public static int idy = 0x7f0900e6;

  public static int idy0 = 0x7f090188;

  public static int idy1 = 0x7f09030c;

  public static int idz = 0x7f0900f1;

  public static int idz0 = 0x7f090192;

  public static int idz1 = 0x7f09030d;
}
