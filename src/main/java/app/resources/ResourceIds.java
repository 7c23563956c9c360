/*
 * Holds fixed tables of attribute ids as public int arrays, followed by int constants that are
 * positions within such arrays. The class has no methods, so nothing here checks that a position
 * fits the array it is used with: any constant read against an array must be below that array's
 * length, or Java throws ArrayIndexOutOfBoundsException. Every table is built once, when the class
 * is first initialized, and the same array objects are then shared by every reader. Ids repeat
 * across arrays at different positions, so a position counted in one array carries no meaning for
 * another.
 */
package app.resources;

/**
 * Attribute id arrays for styleable groups, and the indices of single attributes inside them.
 */
public final class ResourceIds {
  /**
   * Twenty-nine ids, so positions run 0 to 28. The final modifier fixes only the reference, not
   * the elements, so a write such as a[0] = x would change this shared table for every reader.
   * Five of these ids reappear in e in the same relative order but at other positions: 0x7f04026a
   * is at 13 here and at 3 in e.
   */
  public static final int[] a = new int[] {
    0x7f040055,
    0x7f04005d,
    0x7f04005e,
    0x7f040187,
    0x7f040188,
    0x7f040189,
    0x7f04018a,
    0x7f04018b,
    0x7f04018c,
    0x7f0401b4,
    0x7f0401c9,
    0x7f0401ca,
    0x7f0401e9,
    0x7f04026a,
    0x7f040272,
    0x7f04027a,
    0x7f04027b,
    0x7f04027f,
    0x7f040292,
    0x7f0402a9,
    0x7f04032a,
    0x7f0403c2,
    0x7f0403f9,
    0x7f040404,
    0x7f040405,
    0x7f0404a3,
    0x7f0404a7,
    0x7f04052e,
    0x7f04053c
  };
  /**
   * Its one id, 0x10100b3, also opens D1, i2 and k4, so position 0 selects the same id in all four
   * arrays.
   */
  public static final int[] b = new int[] {
    0x10100b3
  };
  /**
   * One entry, the same id that sits at position 0 of r0.
   */
  public static final int[] c = new int[] {
    0x101013f
  };
  /**
   * Zero entries, so reading any position, even 0, throws ArrayIndexOutOfBoundsException. It is a
   * separate object from z, so d == z is false even though both are empty.
   */
  public static final int[] d = new int[] { };
  /**
   * Six ids, positions 0 to 5; 0x7f040132 at position 2 is the only one that does not also appear
   * in a.
   */
  public static final int[] e = new int[] {
    0x7f040055,
    0x7f04005d,
    0x7f040132,
    0x7f04026a,
    0x7f0404a7,
    0x7f04053c
  };
  public static final int[] f = new int[] {
    0x7f040205,
    0x7f040298
  };
  /**
   * Eight ids in ascending numeric order. Inserting an id in the middle of any table here shifts
   * every later entry up by one, and any position constant pointing past the insertion point would
   * then select a different id.
   */
  public static final int[] g = new int[] {
    0x10100f2,
    0x7f0400a2,
    0x7f0400a5,
    0x7f04031e,
    0x7f04031f,
    0x7f0403be,
    0x7f040461,
    0x7f040473
  };
  /**
   * Same six ids in the same order as h5, but built by a separate array creation, so h == h5 is
   * false while java.util.Arrays.equals(h, h5) is true. Editing one table leaves the other
   * unchanged.
   */
  public static final int[] h = new int[] {
    0x101011c,
    0x1010194,
    0x1010195,
    0x1010196,
    0x101030c,
    0x101030d
  };
  /**
   * Its second id, 0x1010199, is the only entry of i5 and the first entry of j, so that id sits at
   * position 1 here but at 0 in i5 and j.
   */
  public static final int[] i = new int[] {
    0x10100d0,
    0x1010199
  };
  public static final int[] j = new int[] {
    0x1010199,
    0x1010449,
    0x101044a,
    0x101044b
  };
  /**
   * Nine ids, positions 0 to 8. The id at position 3, 0x7f0401e9, also appears in a, P, H1, L1,
   * u2, i4, k4, y4 and U4, and is the only entry of G1, each time at its own position.
   */
  public static final int[] k = new int[] {
    0x10100d4,
    0x101048f,
    0x1010540,
    0x7f0401e9,
    0x7f040206,
    0x7f040313,
    0x7f040314,
    0x7f040315,
    0x7f040499
  };
  public static final int[] u = new int[] {
    0x7f040490,
    0x7f040491,
    0x7f040495,
    0x7f040496
  };
  /**
   * Three consecutive ids, 0x7f04030f to 0x7f040311.
   */
  public static final int[] v = new int[] {
    0x7f04030f,
    0x7f040310,
    0x7f040311
  };
  /**
   * Empty, like d, and a separate object from it; any indexed read throws.
   */
  public static final int[] z = new int[] { };
  public static final int[] A = new int[] {
    0x1010119,
    0x7f040485,
    0x7f04052b,
    0x7f04052c
  };
  public static final int[] B = new int[] {
    0x1010142,
    0x7f040524,
    0x7f040525,
    0x7f040526
  };
  /**
   * Seven ids, all with the 0x0101 prefix, in ascending order.
   */
  public static final int[] C = new int[] {
    0x1010034,
    0x101016d,
    0x101016e,
    0x101016f,
    0x1010170,
    0x1010392,
    0x1010393
  };
  /**
   * Twenty-two ids, positions 0 to 21. Its first id, 0x1010034, also opens t0, X6, y4, z4, c7 and
   * N3. The ids 0x7f040251, 0x7f04025a, 0x7f0404d3 and 0x7f04050a also close o5, there at
   * positions 12 to 15.
   */
  public static final int[] D = new int[] {
    0x1010034,
    0x7f040049,
    0x7f04004a,
    0x7f04004b,
    0x7f04004c,
    0x7f04004d,
    0x7f0401d6,
    0x7f0401d7,
    0x7f0401d8,
    0x7f0401d9,
    0x7f0401db,
    0x7f0401dc,
    0x7f0401dd,
    0x7f0401de,
    0x7f0401ed,
    0x7f04022c,
    0x7f040251,
    0x7f04025a,
    0x7f0402c4,
    0x7f040317,
    0x7f0404d3,
    0x7f04050a
  };
  /**
   * At 127 ids, positions 0 to 126, this is the largest table, so every position constant in the
   * class, the highest being 71, is in bounds for it.
   */
  public static final int[] E = new int[] {
    0x1010057,
    0x10100ae,
    0x7f040002,
    0x7f040003,
    0x7f040004,
    0x7f040005,
    0x7f040006,
    0x7f040007,
    0x7f040008,
    0x7f040009,
    0x7f04000a,
    0x7f04000b,
    0x7f04000c,
    0x7f04000d,
    0x7f04000e,
    0x7f040010,
    0x7f040011,
    0x7f040012,
    0x7f040013,
    0x7f040014,
    0x7f040015,
    0x7f040016,
    0x7f040017,
    0x7f040018,
    0x7f040019,
    0x7f04001a,
    0x7f04001b,
    0x7f04001c,
    0x7f04001d,
    0x7f04001e,
    0x7f04001f,
    0x7f040020,
    0x7f040021,
    0x7f040022,
    0x7f040026,
    0x7f04002d,
    0x7f04002e,
    0x7f04002f,
    0x7f040030,
    0x7f040046,
    0x7f040086,
    0x7f04009a,
    0x7f04009b,
    0x7f04009c,
    0x7f04009d,
    0x7f04009e,
    0x7f0400a7,
    0x7f0400a8,
    0x7f0400fd,
    0x7f040108,
    0x7f04013f,
    0x7f040140,
    0x7f040141,
    0x7f040143,
    0x7f040144,
    0x7f040145,
    0x7f040146,
    0x7f04015f,
    0x7f040161,
    0x7f040177,
    0x7f040196,
    0x7f0401c6,
    0x7f0401c7,
    0x7f0401c8,
    0x7f0401cc,
    0x7f0401d1,
    0x7f0401e2,
    0x7f0401e3,
    0x7f0401e6,
    0x7f0401e7,
    0x7f0401e8,
    0x7f04027a,
    0x7f04028c,
    0x7f04031a,
    0x7f04031b,
    0x7f04031c,
    0x7f04031d,
    0x7f040320,
    0x7f040321,
    0x7f040322,
    0x7f040323,
    0x7f040324,
    0x7f040325,
    0x7f040326,
    0x7f040327,
    0x7f040328,
    0x7f0403dd,
    0x7f0403de,
    0x7f0403df,
    0x7f0403f8,
    0x7f0403fa,
    0x7f04040c,
    0x7f04040e,
    0x7f04040f,
    0x7f040410,
    0x7f040445,
    0x7f040446,
    0x7f040447,
    0x7f040448,
    0x7f04047d,
    0x7f04047e,
    0x7f0404b0,
    0x7f0404ea,
    0x7f0404ec,
    0x7f0404ed,
    0x7f0404ee,
    0x7f0404f0,
    0x7f0404f1,
    0x7f0404f2,
    0x7f0404f3,
    0x7f0404fe,
    0x7f0404ff,
    0x7f04053f,
    0x7f040540,
    0x7f040543,
    0x7f040544,
    0x7f040586,
    0x7f040594,
    0x7f040595,
    0x7f040596,
    0x7f040597,
    0x7f040598,
    0x7f040599,
    0x7f04059a,
    0x7f04059b,
    0x7f04059c,
    0x7f04059d
  };
  /**
   * Twenty-two ids. The run from 0x7f040061 stops at 0x7f040065 and resumes at 0x7f040067, so
   * those two ids are adjacent at positions 5 and 6.
   */
  public static final int[] F = new int[] {
    0x7f040056,
    0x7f040061,
    0x7f040062,
    0x7f040063,
    0x7f040064,
    0x7f040065,
    0x7f040067,
    0x7f040068,
    0x7f040069,
    0x7f04006a,
    0x7f04006b,
    0x7f04006c,
    0x7f04006d,
    0x7f04006e,
    0x7f04006f,
    0x7f04027c,
    0x7f04027d,
    0x7f04036a,
    0x7f0403c8,
    0x7f0403ca,
    0x7f040583,
    0x7f040584
  };
  public static final int[] G = new int[] {
    0x1010139,
    0x7f04026f,
    0x7f040293,
    0x7f040386,
    0x7f040459,
    0x7f04045c,
    0x7f04054d,
    0x7f040550,
    0x7f040555
  };
  /**
   * Seventeen ids, including the seven consecutive ids 0x7f04021a through 0x7f040220 at positions
   * 3 to 9.
   */
  public static final int[] P = new int[] {
    0x7f04002c,
    0x7f04005f,
    0x7f0401e9,
    0x7f04021a,
    0x7f04021b,
    0x7f04021c,
    0x7f04021d,
    0x7f04021e,
    0x7f04021f,
    0x7f040220,
    0x7f040273,
    0x7f040382,
    0x7f0403c1,
    0x7f0403d6,
    0x7f0403d8,
    0x7f0403d9,
    0x7f04041a
  };
  public static final int[] Q = new int[] {
    0x1010140,
    0x7f04017d,
    0x7f0402a3
  };
  /**
   * Twenty-four ids. The first five match the first five of M4, so positions 0 to 4 select the
   * same ids in both arrays, but they diverge at 5 (0x7f040079 here, 0x7f040199 in M4). All seven
   * ids of a2 also appear here, in the same order.
   */
  public static final int[] R = new int[] {
    0x101011f,
    0x1010120,
    0x1010440,
    0x7f04005f,
    0x7f040078,
    0x7f040079,
    0x7f04007a,
    0x7f04007b,
    0x7f04007c,
    0x7f04007e,
    0x7f04007f,
    0x7f040080,
    0x7f040081,
    0x7f040263,
    0x7f040330,
    0x7f040331,
    0x7f040332,
    0x7f0403d6,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403dc,
    0x7f04044c,
    0x7f040454,
    0x7f040458
  };
  public static final int[] p0 = new int[] {
    0x7f040031
  };
  public static final int[] q0 = new int[] {
    0x7f04040b,
    0x7f040457
  };
  /**
   * Thirteen ids, the first matching c's only entry.
   */
  public static final int[] r0 = new int[] {
    0x101013f,
    0x1010140,
    0x7f0400b6,
    0x7f0400b7,
    0x7f0400b8,
    0x7f0400ba,
    0x7f0400bb,
    0x7f0400bc,
    0x7f04018d,
    0x7f04018e,
    0x7f040190,
    0x7f040191,
    0x7f040193
  };
  public static final int[] s0 = new int[] {
    0x1010108,
    0x7f0400fa,
    0x7f0400fb,
    0x7f0400fc
  };
  /**
   * Forty-two ids, so positions run 0 to 41. A position of 41 reaches its last entry, 0x7f04050f;
   * 42 would throw.
   */
  public static final int[] t0 = new int[] {
    0x1010034,
    0x1010095,
    0x1010098,
    0x10100ab,
    0x101011f,
    0x101014f,
    0x10101e5,
    0x7f040100,
    0x7f040101,
    0x7f040105,
    0x7f040106,
    0x7f040109,
    0x7f04010a,
    0x7f04010b,
    0x7f04010d,
    0x7f04010e,
    0x7f04010f,
    0x7f040110,
    0x7f040111,
    0x7f040112,
    0x7f040113,
    0x7f040118,
    0x7f040119,
    0x7f04011a,
    0x7f04011c,
    0x7f04012b,
    0x7f04012c,
    0x7f04012d,
    0x7f04012e,
    0x7f04012f,
    0x7f040130,
    0x7f040131,
    0x7f0401f9,
    0x7f040270,
    0x7f040280,
    0x7f040284,
    0x7f040420,
    0x7f04044c,
    0x7f040454,
    0x7f04045e,
    0x7f040500,
    0x7f04050f
  };
  public static final int[] i1 = new int[] {
    0x7f0400ff,
    0x7f040114,
    0x7f040115,
    0x7f040116,
    0x7f040449,
    0x7f040474,
    0x7f040475
  };
  public static final int[] j1 = new int[] {
    0x7f040294,
    0x7f040296,
    0x7f040297
  };
  public static final int[] n1 = new int[] {
    0x7f040127,
    0x7f04012a
  };
  /**
   * Its position 1, 0x7f040356, is the only entry of q4, where it sits at position 0.
   */
  public static final int[] q1 = new int[] {
    0x7f040128,
    0x7f040356,
    0x7f04044a
  };
  /**
   * Twenty-four ids, positions 0 to 23.
   */
  public static final int[] u1 = new int[] {
    0x7f040136,
    0x7f040137,
    0x7f040138,
    0x7f040194,
    0x7f040208,
    0x7f040209,
    0x7f04020a,
    0x7f04020b,
    0x7f04020c,
    0x7f04020d,
    0x7f04020e,
    0x7f04020f,
    0x7f040219,
    0x7f04025c,
    0x7f04036d,
    0x7f04043a,
    0x7f04043c,
    0x7f04049a,
    0x7f04052e,
    0x7f040530,
    0x7f040531,
    0x7f040538,
    0x7f04053b,
    0x7f04053e
  };
  public static final int[] v1 = new int[] {
    0x7f0402d1,
    0x7f0402d2
  };
  public static final int[] w1 = new int[] {
    0x10101a5,
    0x101031f,
    0x1010647,
    0x7f040032,
    0x7f0402c0
  };
  /**
   * Its first two ids, 0x1010107 and 0x7f04009f, are also the first two of p3, so positions 0 and
   * 1 agree between the two arrays, and position 2 differs.
   */
  public static final int[] x1 = new int[] {
    0x1010107,
    0x7f04009f,
    0x7f0400a9,
    0x7f0400aa
  };
  /**
   * 124 ids. The arrays y1, z1, B1 and g2 share a long run of ids from 0x7f0402d3 toward
   * 0x7f040312 but are not identical, so each id lands at a different position in each array:
   * 0x7f0402d3 is at 55 here, 57 in z1, 59 in B1 and 16 in g2.
   */
  public static final int[] y1 = new int[] {
    0x10100c4,
    0x10100d0,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103b5,
    0x10103b6,
    0x10103fa,
    0x1010440,
    0x7f040036,
    0x7f040039,
    0x7f040073,
    0x7f040074,
    0x7f040075,
    0x7f0400f9,
    0x7f040182,
    0x7f040183,
    0x7f0401d5,
    0x7f04023d,
    0x7f04023e,
    0x7f04023f,
    0x7f040240,
    0x7f040241,
    0x7f040242,
    0x7f040243,
    0x7f040244,
    0x7f040245,
    0x7f040246,
    0x7f040247,
    0x7f040248,
    0x7f040249,
    0x7f04024b,
    0x7f04024c,
    0x7f04024d,
    0x7f04024e,
    0x7f04024f,
    0x7f040265,
    0x7f0402d3,
    0x7f0402d4,
    0x7f0402d5,
    0x7f0402d6,
    0x7f0402d7,
    0x7f0402d8,
    0x7f0402d9,
    0x7f0402da,
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f0402de,
    0x7f0402df,
    0x7f0402e0,
    0x7f0402e1,
    0x7f0402e2,
    0x7f0402e3,
    0x7f0402e4,
    0x7f0402e5,
    0x7f0402e6,
    0x7f0402e7,
    0x7f0402e8,
    0x7f0402e9,
    0x7f0402ea,
    0x7f0402eb,
    0x7f0402ec,
    0x7f0402ed,
    0x7f0402ee,
    0x7f0402ef,
    0x7f0402f0,
    0x7f0402f1,
    0x7f0402f2,
    0x7f0402f3,
    0x7f0402f4,
    0x7f0402f5,
    0x7f0402f6,
    0x7f0402f7,
    0x7f0402f8,
    0x7f0402f9,
    0x7f0402fa,
    0x7f0402fb,
    0x7f0402fc,
    0x7f0402fd,
    0x7f0402fe,
    0x7f0402ff,
    0x7f040300,
    0x7f040302,
    0x7f040303,
    0x7f040304,
    0x7f040305,
    0x7f040306,
    0x7f040307,
    0x7f040308,
    0x7f040309,
    0x7f04030a,
    0x7f04030d,
    0x7f040312,
    0x7f0403b8,
    0x7f0403b9,
    0x7f0403e5,
    0x7f0403ec,
    0x7f0403f6,
    0x7f040406,
    0x7f040407,
    0x7f040408,
    0x7f040558,
    0x7f04055a,
    0x7f04055c,
    0x7f04058b
  };
  /**
   * 115 ids. Unlike y1, it holds 0x7f0402cb just before the shared run and 0x7f04030e right after
   * 0x7f04030d.
   */
  public static final int[] z1 = new int[] {
    0x10100c4,
    0x10100d5,
    0x10100d6,
    0x10100d7,
    0x10100d8,
    0x10100d9,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f6,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x10103b3,
    0x10103b4,
    0x10103b5,
    0x10103b6,
    0x1010440,
    0x101053b,
    0x101053c,
    0x7f040073,
    0x7f040074,
    0x7f040075,
    0x7f0400f9,
    0x7f040120,
    0x7f040121,
    0x7f040122,
    0x7f040123,
    0x7f040124,
    0x7f04017f,
    0x7f040182,
    0x7f040183,
    0x7f04023d,
    0x7f04023e,
    0x7f04023f,
    0x7f040240,
    0x7f040241,
    0x7f040242,
    0x7f040243,
    0x7f040244,
    0x7f040245,
    0x7f040246,
    0x7f040247,
    0x7f040248,
    0x7f040249,
    0x7f04024b,
    0x7f04024c,
    0x7f04024d,
    0x7f04024e,
    0x7f04024f,
    0x7f040265,
    0x7f0402cb,
    0x7f0402d3,
    0x7f0402d4,
    0x7f0402d5,
    0x7f0402d6,
    0x7f0402d7,
    0x7f0402d8,
    0x7f0402d9,
    0x7f0402da,
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f0402de,
    0x7f0402df,
    0x7f0402e0,
    0x7f0402e1,
    0x7f0402e2,
    0x7f0402e3,
    0x7f0402e4,
    0x7f0402e5,
    0x7f0402e6,
    0x7f0402e7,
    0x7f0402e8,
    0x7f0402e9,
    0x7f0402ea,
    0x7f0402eb,
    0x7f0402ec,
    0x7f0402ed,
    0x7f0402ee,
    0x7f0402ef,
    0x7f0402f0,
    0x7f0402f1,
    0x7f0402f2,
    0x7f0402f3,
    0x7f0402f4,
    0x7f0402f5,
    0x7f0402f6,
    0x7f0402f7,
    0x7f0402f8,
    0x7f0402f9,
    0x7f0402fa,
    0x7f0402fb,
    0x7f0402fc,
    0x7f0402fd,
    0x7f0402fe,
    0x7f0402ff,
    0x7f040300,
    0x7f040302,
    0x7f040303,
    0x7f040304,
    0x7f040305,
    0x7f040306,
    0x7f040307,
    0x7f040308,
    0x7f040309,
    0x7f04030a,
    0x7f04030d,
    0x7f04030e,
    0x7f040312
  };
  public static final int[] A1 = new int[] {
    0x7f040185,
    0x7f0403f2
  };
  /**
   * 122 ids. Within the shared run it lacks 0x7f0402e5 and 0x7f0402fc, both of which y1 contains,
   * so positions after those points drift further from y1's.
   */
  public static final int[] B1 = new int[] {
    0x10100c4,
    0x10100d0,
    0x10100dc,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x101011f,
    0x1010120,
    0x101013f,
    0x1010140,
    0x10101b5,
    0x10101b6,
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103b5,
    0x10103b6,
    0x10103fa,
    0x1010440,
    0x7f040036,
    0x7f040039,
    0x7f040073,
    0x7f040074,
    0x7f040075,
    0x7f0400f9,
    0x7f04017e,
    0x7f040182,
    0x7f040183,
    0x7f0401c5,
    0x7f0401d5,
    0x7f04023d,
    0x7f04023e,
    0x7f04023f,
    0x7f040240,
    0x7f040241,
    0x7f040242,
    0x7f040243,
    0x7f040244,
    0x7f040245,
    0x7f040246,
    0x7f040247,
    0x7f040248,
    0x7f040249,
    0x7f04024b,
    0x7f04024c,
    0x7f04024d,
    0x7f04024e,
    0x7f04024f,
    0x7f040265,
    0x7f0402d3,
    0x7f0402d4,
    0x7f0402d5,
    0x7f0402d6,
    0x7f0402d7,
    0x7f0402d8,
    0x7f0402d9,
    0x7f0402da,
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f0402de,
    0x7f0402df,
    0x7f0402e0,
    0x7f0402e1,
    0x7f0402e2,
    0x7f0402e3,
    0x7f0402e4,
    0x7f0402e6,
    0x7f0402e7,
    0x7f0402e8,
    0x7f0402e9,
    0x7f0402ea,
    0x7f0402eb,
    0x7f0402ec,
    0x7f0402ed,
    0x7f0402ee,
    0x7f0402ef,
    0x7f0402f0,
    0x7f0402f1,
    0x7f0402f2,
    0x7f0402f3,
    0x7f0402f4,
    0x7f0402f5,
    0x7f0402f6,
    0x7f0402f7,
    0x7f0402f8,
    0x7f0402f9,
    0x7f0402fa,
    0x7f0402fb,
    0x7f0402fd,
    0x7f0402fe,
    0x7f0402ff,
    0x7f040300,
    0x7f040302,
    0x7f040303,
    0x7f040304,
    0x7f040305,
    0x7f040306,
    0x7f040307,
    0x7f040308,
    0x7f040309,
    0x7f04030a,
    0x7f04030d,
    0x7f040312,
    0x7f0403b8,
    0x7f0403b9,
    0x7f0403e5,
    0x7f0403ec,
    0x7f0403f6,
    0x7f040408,
    0x7f04055a,
    0x7f04055c
  };
  public static final int[] C1 = new int[] {
    0x7f0402bf,
    0x7f040498
  };
  /**
   * Seven ids, one of them 0x7f040301, which is absent from the long runs in y1, z1, B1 and g2
   * (each goes straight from 0x7f040300 to 0x7f040302).
   */
  public static final int[] D1 = new int[] {
    0x10100b3,
    0x7f0402ce,
    0x7f0402cf,
    0x7f0402d0,
    0x7f040301,
    0x7f04030b,
    0x7f04030c
  };
  public static final int[] E1 = new int[] {
    0x7f040044,
    0x7f0401ae,
    0x7f0401af,
    0x7f0401b0,
    0x7f0401b1,
    0x7f0401b2,
    0x7f0401b3,
    0x7f0401b5,
    0x7f0401b6,
    0x7f0401b7,
    0x7f040384
  };
  public static final int[] F1 = new int[] {
    0x7f040040,
    0x7f040041,
    0x7f040070,
    0x7f04013e,
    0x7f0401da,
    0x7f040262,
    0x7f04047c,
    0x7f040515
  };
  public static final int[] G1 = new int[] {
    0x7f0401e9
  };
  public static final int[] H1 = new int[] {
    0x7f040135,
    0x7f0401e9,
    0x7f040210,
    0x7f040211,
    0x7f040270,
    0x7f04045e,
    0x7f04046b
  };
  public static final int[] I1 = new int[] {
    0x7f040076,
    0x7f040077
  };
  public static final int[] L1 = new int[] {
    0x101000e,
    0x7f04005f,
    0x7f040060,
    0x7f040085,
    0x7f0401e9,
    0x7f0401f9,
    0x7f040221,
    0x7f040222,
    0x7f040270,
    0x7f04027e,
    0x7f04036c,
    0x7f040400,
    0x7f040420,
    0x7f04044c,
    0x7f040454,
    0x7f04045e,
    0x7f04057c
  };
  /**
   * Its one id is the first entry of I1.
   */
  public static final int[] M1 = new int[] {
    0x7f040076
  };
  public static final int[] O1 = new int[] {
    0x7f0402b4,
    0x7f040318
  };
  /**
   * Seven consecutive ids, 0x7f040252 to 0x7f040258, so the position is the id minus 0x7f040252.
   */
  public static final int[] P1 = new int[] {
    0x7f040252,
    0x7f040253,
    0x7f040254,
    0x7f040255,
    0x7f040256,
    0x7f040257,
    0x7f040258
  };
  public static final int[] Q1 = new int[] {
    0x1010532,
    0x1010533,
    0x101053f,
    0x101056f,
    0x1010570,
    0x7f040250,
    0x7f040259,
    0x7f04025a,
    0x7f04025b,
    0x7f040561
  };
  public static final int[] R1 = new int[] {
    0x1010109,
    0x1010200,
    0x7f04025e
  };
  public static final int[] V1 = new int[] {
    0x1010003,
    0x10100d0,
    0x10100d1
  };
  /**
   * V1 without its middle entry, so 0x10100d1 is at position 2 in V1 and at 1 here.
   */
  public static final int[] W1 = new int[] {
    0x1010003,
    0x10100d1
  };
  public static final int[] X1 = new int[] {
    0x101019d,
    0x101019e,
    0x10101a1,
    0x10101a2,
    0x10101a3,
    0x10101a4,
    0x1010201,
    0x101020b,
    0x1010510,
    0x1010511,
    0x1010512,
    0x1010513
  };
  /**
   * Its first id, 0x10101a5, also opens w1 and h4.
   */
  public static final int[] Y1 = new int[] {
    0x10101a5,
    0x1010514
  };
  public static final int[] Z1 = new int[] {
    0x7f040034,
    0x7f040082,
    0x7f040098,
    0x7f040195,
    0x7f0401ab,
    0x7f04028d,
    0x7f04028e,
    0x7f04028f,
    0x7f040290,
    0x7f0403d3,
    0x7f040422,
    0x7f040428,
    0x7f040432,
    0x7f04058d
  };
  /**
   * Seven ids, all of which also appear in R in this order but starting at R's position 14.
   */
  public static final int[] a2 = new int[] {
    0x7f040330,
    0x7f040331,
    0x7f040332,
    0x7f0403d6,
    0x7f0403d8,
    0x7f0403d9,
    0x7f0403dc
  };
  public static final int[] b2 = new int[] {
    0x101031f,
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f0401ad,
    0x7f040261,
    0x7f0403b8,
    0x7f0403ba,
    0x7f040558,
    0x7f04055a,
    0x7f04055c
  };
  /**
   * Twenty-one ids, like e2. The two agree on positions 0 to 15 and differ after that: this array
   * ends 0x7f04058f to 0x7f040593, e2 ends 0x7f04058e to 0x7f040592. So 0x7f04058f is at 16 here
   * and at 17 in e2.
   */
  public static final int[] c2 = new int[] {
    0x101031f,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f0401ad,
    0x7f040261,
    0x7f0403b8,
    0x7f0403ba,
    0x7f04055a,
    0x7f04055c,
    0x7f04058f,
    0x7f040590,
    0x7f040591,
    0x7f040592,
    0x7f040593
  };
  public static final int[] d2 = new int[] {
    0x7f0401ad,
    0x7f0401d5,
    0x7f040261,
    0x7f0402bd,
    0x7f0403ba,
    0x7f0403e5,
    0x7f0403e7,
    0x7f0403e8,
    0x7f0403e9,
    0x7f0403ea,
    0x7f040476,
    0x7f04055a
  };
  public static final int[] e2 = new int[] {
    0x101031f,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f0401ad,
    0x7f040261,
    0x7f0403b8,
    0x7f0403ba,
    0x7f04055a,
    0x7f04055c,
    0x7f04058e,
    0x7f04058f,
    0x7f040590,
    0x7f040591,
    0x7f040592
  };
  public static final int[] f2 = new int[] {
    0x7f040261,
    0x7f0403ba,
    0x7f0403bb,
    0x7f0403bc,
    0x7f0403cb,
    0x7f0403cd,
    0x7f0403ce,
    0x7f04055e,
    0x7f04055f,
    0x7f040560,
    0x7f040588,
    0x7f040589,
    0x7f04058a
  };
  /**
   * Seventy-six ids, positions 0 to 75, so every position constant in this class is in bounds for
   * it. Within the shared run it skips 0x7f0402f5, which y1 holds.
   */
  public static final int[] g2 = new int[] {
    0x10100c4,
    0x10100f4,
    0x10100f5,
    0x10100f7,
    0x10100f8,
    0x10100f9,
    0x10100fa,
    0x10103b5,
    0x10103b6,
    0x7f040073,
    0x7f040074,
    0x7f040075,
    0x7f0400f9,
    0x7f040182,
    0x7f040183,
    0x7f040265,
    0x7f0402d3,
    0x7f0402d4,
    0x7f0402d5,
    0x7f0402d6,
    0x7f0402d7,
    0x7f0402d8,
    0x7f0402d9,
    0x7f0402da,
    0x7f0402db,
    0x7f0402dc,
    0x7f0402dd,
    0x7f0402de,
    0x7f0402df,
    0x7f0402e0,
    0x7f0402e1,
    0x7f0402e2,
    0x7f0402e3,
    0x7f0402e4,
    0x7f0402e5,
    0x7f0402e6,
    0x7f0402e7,
    0x7f0402e8,
    0x7f0402e9,
    0x7f0402ea,
    0x7f0402eb,
    0x7f0402ec,
    0x7f0402ed,
    0x7f0402ee,
    0x7f0402ef,
    0x7f0402f0,
    0x7f0402f1,
    0x7f0402f2,
    0x7f0402f3,
    0x7f0402f4,
    0x7f0402f6,
    0x7f0402f7,
    0x7f0402f8,
    0x7f0402f9,
    0x7f0402fa,
    0x7f0402fb,
    0x7f0402fc,
    0x7f0402fd,
    0x7f0402fe,
    0x7f0402ff,
    0x7f040300,
    0x7f040302,
    0x7f040303,
    0x7f040304,
    0x7f040305,
    0x7f040306,
    0x7f040307,
    0x7f040308,
    0x7f040309,
    0x7f04030a,
    0x7f04030d,
    0x7f040312,
    0x7f04036b,
    0x7f04036f,
    0x7f040385,
    0x7f040389
  };
  public static final int[] h2 = new int[] {
    0x10100af,
    0x10100c4,
    0x1010126,
    0x1010127,
    0x1010128,
    0x7f0401ca,
    0x7f0401cf,
    0x7f040370,
    0x7f04045d
  };
  public static final int[] i2 = new int[] {
    0x10100b3,
    0x10100f4,
    0x10100f5,
    0x1010181
  };
  public static final int[] j2 = new int[] {
    0x7f040291,
    0x7f040295
  };
  public static final int[] k2 = new int[] {
    0x10102ac,
    0x10102ad
  };
  /**
   * Four consecutive ids, 0x7f040058 to 0x7f04005b.
   */
  public static final int[] l2 = new int[] {
    0x7f040058,
    0x7f040059,
    0x7f04005a,
    0x7f04005b
  };
  /**
   * Six consecutive ids, 0x7f04033a to 0x7f04033f.
   */
  public static final int[] m2 = new int[] {
    0x7f04033a,
    0x7f04033b,
    0x7f04033c,
    0x7f04033d,
    0x7f04033e,
    0x7f04033f
  };
  public static final int[] n2 = new int[] {
    0x1010220,
    0x101048c,
    0x7f04046f,
    0x7f040470,
    0x7f040471,
    0x7f040472
  };
  /**
   * Twenty-two ids. Positions 1 to 4 hold 0x10101b7 to 0x10101ba, the same ids that fill positions
   * 0 to 3 of d3.
   */
  public static final int[] u2 = new int[] {
    0x10100d4,
    0x10101b7,
    0x10101b8,
    0x10101b9,
    0x10101ba,
    0x10101e5,
    0x7f04005f,
    0x7f040060,
    0x7f04019f,
    0x7f0401e9,
    0x7f04027f,
    0x7f040281,
    0x7f040282,
    0x7f040283,
    0x7f040285,
    0x7f040286,
    0x7f040420,
    0x7f04044c,
    0x7f040454,
    0x7f04049b,
    0x7f04049c,
    0x7f04053d
  };
  public static final int[] P2 = new int[] {
    0x101000e,
    0x7f0400fe,
    0x7f040449,
    0x7f040475
  };
  public static final int[] U2 = new int[] {
    0x101020d,
    0x7f0401b9,
    0x7f0401ba,
    0x7f0401bb,
    0x7f0401bc,
    0x7f0403c7,
    0x7f04040d,
    0x7f04059f,
    0x7f0405a0,
    0x7f0405a1
  };
  public static final int[] d3 = new int[] {
    0x10101b7,
    0x10101b8,
    0x10101b9,
    0x10101ba,
    0x7f0402a1,
    0x7f0402ad,
    0x7f0402ae,
    0x7f0402b5,
    0x7f0402b6,
    0x7f0402ba
  };
  public static final int[] o3 = new int[] {
    0x10101e5,
    0x7f0400b9,
    0x7f040100,
    0x7f040102,
    0x7f040103,
    0x7f040104,
    0x7f040105,
    0x7f040420,
    0x7f04044c,
    0x7f040454,
    0x7f040492,
    0x7f04049b,
    0x7f04049c
  };
  public static final int[] p3 = new int[] {
    0x1010107,
    0x7f04009f,
    0x7f0400a1,
    0x7f0400a3,
    0x7f0400a4,
    0x7f0400a9,
    0x7f0400f8,
    0x7f040107,
    0x7f0401fb,
    0x7f040202,
    0x7f04057e
  };
  public static final int[] A3 = new int[] {
    0x7f040493,
    0x7f040494
  };
  public static final int[] B3 = new int[] {
    0x7f0401cb,
    0x7f0401cd,
    0x7f0401ce,
    0x7f0401d0,
    0x7f0402c5
  };
  /**
   * Both ids also appear in p3, at positions 5 and 10 there; the second is also the only entry of
   * l5.
   */
  public static final int[] C3 = new int[] {
    0x7f0400a9,
    0x7f04057e
  };
  public static final int[] F3 = new int[] {
    0x7f04044c,
    0x7f040454
  };
  public static final int[] I3 = new int[] {
    0x7f040518,
    0x7f040519,
    0x7f04051a,
    0x7f040551,
    0x7f040552,
    0x7f040553
  };
  public static final int[] J3 = new int[] {
    0x10104b6,
    0x101057f,
    0x7f040317
  };
  /**
   * Differs from J3 only at position 0; positions 1 and 2 select the same ids in both.
   */
  public static final int[] N3 = new int[] {
    0x1010034,
    0x101057f,
    0x7f040317
  };
  public static final int[] R3 = new int[] {
    0x7f040129,
    0x7f0402be
  };
  public static final int[] S3 = new int[] {
    0x7f04032b,
    0x7f04032d,
    0x7f0403c1,
    0x7f0404a4,
    0x7f04052f
  };
  public static final int[] Y3 = new int[] {
    0x101000e,
    0x10100d0,
    0x1010194,
    0x10101de,
    0x10101df,
    0x10101e0
  };
  /**
   * Twenty-three ids, positions 0 to 22.
   */
  public static final int[] Z3 = new int[] {
    0x1010002,
    0x101000e,
    0x10100d0,
    0x1010106,
    0x1010194,
    0x10101de,
    0x10101df,
    0x10101e1,
    0x10101e2,
    0x10101e3,
    0x10101e4,
    0x10101e5,
    0x101026f,
    0x7f04000f,
    0x7f040023,
    0x7f040025,
    0x7f040033,
    0x7f040186,
    0x7f040285,
    0x7f040286,
    0x7f0403c9,
    0x7f04045a,
    0x7f040546
  };
  public static final int[] a4 = new int[] {
    0x10100ae,
    0x101012c,
    0x101012d,
    0x101012e,
    0x101012f,
    0x1010130,
    0x1010131,
    0x7f0403fe,
    0x7f04049d
  };
  /**
   * Six consecutive ids, 0x7f04038a to 0x7f04038f.
   */
  public static final int[] b4 = new int[] {
    0x7f04038a,
    0x7f04038b,
    0x7f04038c,
    0x7f04038d,
    0x7f04038e,
    0x7f04038f
  };
  public static final int[] c4 = new int[] {
    0x7f040036,
    0x7f040039,
    0x7f0401d5,
    0x7f0403b7,
    0x7f0403b9,
    0x7f0403e5,
    0x7f040406,
    0x7f040407,
    0x7f040408,
    0x7f04055a
  };
  public static final int[] d4 = new int[] {
    0x7f0403cc,
    0x7f0403cf
  };
  public static final int[] e4 = new int[] {
    0x7f04003e,
    0x7f0401ac,
    0x7f0402cb,
    0x7f040390,
    0x7f0403b8,
    0x7f04045f
  };
  public static final int[] f4 = new int[] {
    0x7f0401bd,
    0x7f0402cc
  };
  public static final int[] g4 = new int[] {
    0x7f0404d0,
    0x7f0404d1,
    0x7f0404d2
  };
  public static final int[] h4 = new int[] {
    0x1010155,
    0x1010159,
    0x10101a5,
    0x7f04032f,
    0x7f04044c
  };
  public static final int[] i4 = new int[] {
    0x7f04005f,
    0x7f0401e9,
    0x7f04029f,
    0x7f0402a0,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402aa,
    0x7f0402ab,
    0x7f0402ac,
    0x7f0402b8,
    0x7f0402b9,
    0x7f0402ba,
    0x7f0402c3,
    0x7f040381
  };
  public static final int[] j4 = new int[] {
    0x7f040269,
    0x7f0402a8,
    0x7f040383,
    0x7f0403d6,
    0x7f0403dc
  };
  /**
   * Thirty-five ids, positions 0 to 34.
   */
  public static final int[] k4 = new int[] {
    0x10100b3,
    0x10100d4,
    0x10100dd,
    0x101011f,
    0x7f040088,
    0x7f0401cd,
    0x7f0401ce,
    0x7f0401e0,
    0x7f0401e9,
    0x7f040269,
    0x7f0402a0,
    0x7f0402a2,
    0x7f0402a4,
    0x7f0402a5,
    0x7f0402a6,
    0x7f0402a7,
    0x7f0402ac,
    0x7f0402ad,
    0x7f0402ae,
    0x7f0402af,
    0x7f0402b0,
    0x7f0402b1,
    0x7f0402b2,
    0x7f0402b3,
    0x7f0402b7,
    0x7f0402ba,
    0x7f0402bb,
    0x7f040381,
    0x7f04044c,
    0x7f040454,
    0x7f04049e,
    0x7f04049f,
    0x7f0404a0,
    0x7f0404a1,
    0x7f040547
  };
  public static final int[] l4 = new int[] {
    0x7f040126,
    0x7f0404cf
  };
  public static final int[] m4 = new int[] {
    0x7f040045,
    0x7f0401d2,
    0x7f0401d3,
    0x7f0401d4,
    0x7f040316,
    0x7f040367,
    0x7f04036e,
    0x7f0403bd,
    0x7f0403c5,
    0x7f0403d1,
    0x7f040421,
    0x7f040480,
    0x7f040481,
    0x7f040482,
    0x7f040483,
    0x7f040484,
    0x7f040548,
    0x7f040549,
    0x7f04054a
  };
  public static final int[] n4 = new int[] {
    0x1010176,
    0x10102c9,
    0x7f0403d2
  };
  public static final int[] o4 = new int[] {
    0x7f04048f
  };
  public static final int[] p4 = new int[] {
    0x10100dc,
    0x101031f,
    0x7f0402f5,
    0x7f0403b8,
    0x7f04058b
  };
  public static final int[] q4 = new int[] {
    0x7f040356
  };
  public static final int[] s4 = new int[] {
    0x7f040387,
    0x7f040582
  };
  public static final int[] t4 = new int[] {
    0x7f0403d5,
    0x7f0403db
  };
  public static final int[] u4 = new int[] {
    0x10100c4,
    0x10100eb,
    0x10100f1,
    0x7f040227,
    0x7f040228,
    0x7f040229,
    0x7f04022a,
    0x7f04022b,
    0x7f0402cd,
    0x7f04041f,
    0x7f04047b,
    0x7f040486
  };
  public static final int[] v4 = new int[] {
    0x7f040299
  };
  public static final int[] w4 = new int[] {
    0x7f04007d
  };
  public static final int[] y4 = new int[] {
    0x1010034,
    0x101014f,
    0x1010150,
    0x7f0401be,
    0x7f0401c0,
    0x7f0401e9,
    0x7f04025d,
    0x7f040271,
    0x7f0403c1,
    0x7f04049b,
    0x7f04049c,
    0x7f04052d
  };
  /**
   * Twenty-seven ids, positions 0 to 26.
   */
  public static final int[] z4 = new int[] {
    0x1010034,
    0x10100da,
    0x101011f,
    0x101014f,
    0x1010150,
    0x1010220,
    0x1010264,
    0x7f040037,
    0x7f040038,
    0x7f040048,
    0x7f04012b,
    0x7f04017c,
    0x7f0401bf,
    0x7f040264,
    0x7f040269,
    0x7f040271,
    0x7f040287,
    0x7f0402ca,
    0x7f040409,
    0x7f04040a,
    0x7f040442,
    0x7f040443,
    0x7f040444,
    0x7f0404a2,
    0x7f0404ab,
    0x7f04057d,
    0x7f04058c
  };
  public static final int[] A4 = new int[] {
    0x7f04019a,
    0x7f04019b,
    0x7f04019c,
    0x7f04019d,
    0x7f04019e,
    0x7f0401a0,
    0x7f0401a1,
    0x7f0401a2,
    0x7f0401a3,
    0x7f0401a4
  };
  public static final int[] L4 = new int[] {
    0x7f04018d,
    0x7f04018e,
    0x7f04018f,
    0x7f040190,
    0x7f040191,
    0x7f040192,
    0x7f040193,
    0x7f04044c,
    0x7f040454,
    0x7f04049b,
    0x7f04049c
  };
  public static final int[] M4 = new int[] {
    0x101011f,
    0x1010120,
    0x1010440,
    0x7f04005f,
    0x7f040078,
    0x7f040199,
    0x7f04044c,
    0x7f040454
  };
  /**
   * Twenty-five ids, positions 0 to 24.
   */
  public static final int[] S4 = new int[] {
    0x101000e,
    0x1010024,
    0x1010146,
    0x10102de,
    0x10102df,
    0x7f040266,
    0x7f040267,
    0x7f0402c1,
    0x7f0402c2,
    0x7f040388,
    0x7f040516,
    0x7f040517,
    0x7f04051b,
    0x7f04051c,
    0x7f04051d,
    0x7f040521,
    0x7f040522,
    0x7f040523,
    0x7f040527,
    0x7f040528,
    0x7f040529,
    0x7f04054d,
    0x7f04054e,
    0x7f04054f,
    0x7f040554
  };
  public static final int[] T4 = new int[] {
    0x7f040478,
    0x7f040479,
    0x7f04047a
  };
  public static final int[] U4 = new int[] {
    0x101011f,
    0x7f040024,
    0x7f04003a,
    0x7f04005c,
    0x7f04005f,
    0x7f040060,
    0x7f0401e9,
    0x7f040368,
    0x7f04044c,
    0x7f040454
  };
  public static final int[] f5 = new int[] {
    0x10100b2,
    0x1010176,
    0x101017b,
    0x1010262,
    0x7f0403f9
  };
  public static final int[] g5 = new int[] {
    0x10100d0,
    0x7f040184
  };
  /**
   * Same contents as h but a different object; see h.
   */
  public static final int[] h5 = new int[] {
    0x101011c,
    0x1010194,
    0x1010195,
    0x1010196,
    0x101030c,
    0x101030d
  };
  public static final int[] i5 = new int[] {
    0x1010199
  };
  public static final int[] j5 = new int[] {
    0x7f0401c1
  };
  public static final int[] k5 = new int[] {
    0x1010124,
    0x1010125,
    0x1010142,
    0x7f040460,
    0x7f04047f,
    0x7f0404ae,
    0x7f0404af,
    0x7f0404b1,
    0x7f04051e,
    0x7f04051f,
    0x7f040520,
    0x7f04054c,
    0x7f040556,
    0x7f040557
  };
  public static final int[] l5 = new int[] {
    0x7f04057e
  };
  public static final int[] m5 = new int[] {
    0x1010002,
    0x10100f2,
    0x101014f
  };
  /**
   * Twenty-seven ids from 0x7f0404b2 to 0x7f0404ce. The run leaves out 0x7f0404c8 and 0x7f0404cb,
   * so from 0x7f0404c9 on, an id's position is no longer its offset from 0x7f0404b2.
   */
  public static final int[] n5 = new int[] {
    0x7f0404b2,
    0x7f0404b3,
    0x7f0404b4,
    0x7f0404b5,
    0x7f0404b6,
    0x7f0404b7,
    0x7f0404b8,
    0x7f0404b9,
    0x7f0404ba,
    0x7f0404bb,
    0x7f0404bc,
    0x7f0404bd,
    0x7f0404be,
    0x7f0404bf,
    0x7f0404c0,
    0x7f0404c1,
    0x7f0404c2,
    0x7f0404c3,
    0x7f0404c4,
    0x7f0404c5,
    0x7f0404c6,
    0x7f0404c7,
    0x7f0404c9,
    0x7f0404ca,
    0x7f0404cc,
    0x7f0404cd,
    0x7f0404ce
  };
  public static final int[] o5 = new int[] {
    0x1010095,
    0x1010096,
    0x1010097,
    0x1010098,
    0x101009a,
    0x101009b,
    0x1010161,
    0x1010162,
    0x1010163,
    0x1010164,
    0x10103ac,
    0x1010585,
    0x7f040251,
    0x7f04025a,
    0x7f0404d3,
    0x7f04050a
  };
  public static final int[] C5 = new int[] {
    0x7f040505
  };
  /**
   * Seventy-two ids, positions 0 to 71. A position of 71 reads the last entry, 0x7f0404aa, and 72
   * would throw.
   */
  public static final int[] E5 = new int[] {
    0x101000e,
    0x101009a,
    0x101011f,
    0x101013f,
    0x1010150,
    0x1010157,
    0x101015a,
    0x7f04008d,
    0x7f04008e,
    0x7f04008f,
    0x7f040090,
    0x7f040091,
    0x7f040092,
    0x7f040093,
    0x7f040094,
    0x7f040095,
    0x7f040096,
    0x7f040097,
    0x7f0401a5,
    0x7f0401a6,
    0x7f0401a7,
    0x7f0401a8,
    0x7f0401a9,
    0x7f0401aa,
    0x7f0401ef,
    0x7f0401f0,
    0x7f0401f1,
    0x7f0401f2,
    0x7f0401f3,
    0x7f0401f4,
    0x7f0401f5,
    0x7f0401f6,
    0x7f0401fc,
    0x7f0401fd,
    0x7f0401fe,
    0x7f0401ff,
    0x7f040200,
    0x7f040201,
    0x7f040203,
    0x7f040204,
    0x7f040207,
    0x7f04026b,
    0x7f04026c,
    0x7f04026d,
    0x7f04026e,
    0x7f040276,
    0x7f040277,
    0x7f040278,
    0x7f040279,
    0x7f0403e0,
    0x7f0403e1,
    0x7f0403e2,
    0x7f0403e3,
    0x7f0403e4,
    0x7f0403ef,
    0x7f0403f0,
    0x7f0403f1,
    0x7f0403fb,
    0x7f0403fc,
    0x7f0403fd,
    0x7f04044c,
    0x7f040454,
    0x7f040488,
    0x7f040489,
    0x7f04048a,
    0x7f04048b,
    0x7f04048c,
    0x7f04048d,
    0x7f04048e,
    0x7f0404a8,
    0x7f0404a9,
    0x7f0404aa
  };
  public static final int[] X6 = new int[] {
    0x1010034,
    0x7f0401f7,
    0x7f0401f8
  };
  /**
   * Thirty ids. It shares the six consecutive ids 0x7f040187 to 0x7f04018c with a, at positions 5
   * to 10 here and 3 to 8 there.
   */
  public static final int[] b7 = new int[] {
    0x10100af,
    0x1010140,
    0x7f0400a0,
    0x7f040133,
    0x7f040134,
    0x7f040187,
    0x7f040188,
    0x7f040189,
    0x7f04018a,
    0x7f04018b,
    0x7f04018c,
    0x7f04032a,
    0x7f04032c,
    0x7f040369,
    0x7f040381,
    0x7f0403bf,
    0x7f0403c0,
    0x7f0403f9,
    0x7f0404a3,
    0x7f0404a5,
    0x7f0404a6,
    0x7f04052e,
    0x7f040532,
    0x7f040533,
    0x7f040534,
    0x7f040535,
    0x7f040536,
    0x7f040537,
    0x7f040539,
    0x7f04053a
  };
  public static final int[] c7 = new int[] {
    0x1010034,
    0x1010098,
    0x10100d5,
    0x10100f6,
    0x101013f,
    0x1010140,
    0x101014f,
    0x7f04005f
  };
  public static final int[] d7 = new int[] {
    0x1010320,
    0x1010321,
    0x1010322,
    0x1010323,
    0x1010324,
    0x1010325,
    0x1010326,
    0x1010327,
    0x1010328,
    0x10103fa,
    0x1010440,
    0x7f040558
  };
  public static final int[] e7 = new int[] {
    0x10100d0,
    0x7f04004e,
    0x7f040180,
    0x7f040181,
    0x7f0401e4,
    0x7f0402cc,
    0x7f0403b5,
    0x7f0403e5,
    0x7f040487,
    0x7f040559,
    0x7f04055b
  };
  public static final int[] f7 = new int[] {
    0x7f040184,
    0x7f040416,
    0x7f040417,
    0x7f040418,
    0x7f040419
  };
  public static final int[] g7 = new int[] {
    0x1010000,
    0x10100da,
    0x7f0403d7,
    0x7f0403da,
    0x7f040514
  };
  public static final int[] h7 = new int[] {
    0x10100d4,
    0x7f04005f,
    0x7f040060
  };
  public static final int[] i7 = new int[] {
    0x10100c4
  };
  public static final int[] j7 = new int[] {
    0x10100d0,
    0x10100f2,
    0x10100f3
  };
  /**
   * From here on, each field is a compile-time constant, so javac copies its value into any class
   * that reads it. Changing a value here does not affect classes compiled earlier until they are
   * recompiled. Several names share a value (A0 and a3 are both 7), and each is still a separate
   * field.
   */
  public static final int A0 = 7;
  public static final int a3 = 7;
  public static final int e5 = 9;
  public static final int J1 = 0;
  public static final int N1 = 0;
  public static final int S1 = 0;
  public static final int T1 = 1;
  public static final int U1 = 2;
  public static final int k1 = 0;
  public static final int l1 = 1;
  public static final int m1 = 2;
  public static final int K1 = 1;
  public static final int b3 = 8;
  public static final int V2 = 1;
  public static final int W2 = 2;
  public static final int X2 = 3;
  public static final int Y2 = 4;
  public static final int Z2 = 6;
  public static final int c3 = 9;
  public static final int u5 = 5;
  public static final int T2 = 3;
  public static final int T3 = 0;
  public static final int U3 = 1;
  /**
   * o2 through t2 are declared out of order but hold 0 to 5. Declaration order has no effect on a
   * constant's value.
   */
  public static final int s2 = 4;
  public static final int t2 = 5;
  public static final int r2 = 3;
  public static final int q2 = 2;
  public static final int p2 = 1;
  public static final int o2 = 0;
  /**
   * v2 through L2 count 0 to 16, one per name, then M2 jumps to 19. So within that lettered run,
   * positions 17 and 18 have no name.
   */
  public static final int M2 = 19;
  public static final int O2 = 21;
  public static final int v2 = 0;
  public static final int w2 = 1;
  public static final int x2 = 2;
  public static final int y2 = 3;
  public static final int x4 = 0;
  public static final int N4 = 2;
  public static final int Y4 = 3;
  public static final int W3 = 3;
  public static final int V4 = 0;
  public static final int Z4 = 4;
  public static final int r4 = 0;
  public static final int k3 = 6;
  public static final int l3 = 7;
  public static final int m3 = 8;
  public static final int n3 = 9;
  public static final int G4 = 5;
  public static final int H4 = 6;
  public static final int I4 = 7;
  public static final int J4 = 8;
  public static final int K4 = 9;
  public static final int h3 = 3;
  public static final int i3 = 4;
  public static final int j3 = 5;
  public static final int K3 = 0;
  public static final int Y5 = 19;
  public static final int e3 = 0;
  public static final int f3 = 1;
  public static final int g3 = 2;
  /**
   * h6 through M6 hold 28 to 59, and N6 through W6 hold 62 to 71. No constant in the class holds
   * 60 or 61. The top value, 71, is in bounds only for arrays of at least 72 entries: E, y1, z1,
   * B1, g2 and E5.
   */
  public static final int h6 = 28;
  public static final int i6 = 29;
  public static final int j6 = 30;
  public static final int k6 = 31;
  public static final int l6 = 32;
  public static final int m6 = 33;
  public static final int n6 = 34;
  public static final int o6 = 35;
  public static final int p6 = 36;
  public static final int q6 = 37;
  public static final int r6 = 38;
  public static final int s6 = 39;
  public static final int t6 = 40;
  public static final int u6 = 41;
  public static final int v6 = 42;
  public static final int w6 = 43;
  public static final int x6 = 44;
  public static final int y6 = 45;
  public static final int z6 = 46;
  public static final int A6 = 47;
  public static final int B6 = 48;
  public static final int C6 = 49;
  public static final int D6 = 50;
  public static final int E6 = 51;
  public static final int F6 = 52;
  public static final int G6 = 53;
  public static final int H6 = 54;
  public static final int I6 = 55;
  public static final int J6 = 56;
  public static final int K6 = 57;
  public static final int L6 = 58;
  public static final int M6 = 59;
  public static final int N6 = 62;
  public static final int O6 = 63;
  public static final int P6 = 64;
  public static final int Q6 = 65;
  public static final int R6 = 66;
  public static final int S6 = 67;
  public static final int T6 = 68;
  public static final int U6 = 69;
  public static final int V6 = 70;
  public static final int W6 = 71;
  /**
   * Y6, Z6 and a7 hold 0, 1 and 2, which fit a three-entry array such as X6.
   */
  public static final int Y6 = 0;
  public static final int Z6 = 1;
  public static final int a7 = 2;
  public static final int H2 = 12;
  public static final int H0 = 14;
  public static final int M0 = 19;
  public static final int C0 = 9;
  /**
   * B4 through K4 count 0 to 9 across their scattered declarations, so all ten point into an array
   * of at least ten entries.
   */
  public static final int C4 = 1;
  public static final int A2 = 5;
  public static final int A5 = 12;
  public static final int B0 = 8;
  public static final int B2 = 6;
  public static final int B4 = 0;
  public static final int B5 = 14;
  public static final int C2 = 7;
  public static final int D0 = 10;
  public static final int D2 = 8;
  public static final int D3 = 0;
  public static final int D4 = 2;
  public static final int D5 = 0;
  public static final int E0 = 11;
  public static final int E2 = 9;
  public static final int E3 = 1;
  public static final int E4 = 3;
  public static final int F0 = 12;
  public static final int F2 = 10;
  public static final int F4 = 4;
  public static final int F5 = 0;
  public static final int G0 = 13;
  public static final int G2 = 11;
  public static final int G3 = 0;
  public static final int G5 = 1;
  /**
   * H through O hold 1 to 8 in letter order; G itself is an array.
   */
  public static final int H = 1;
  public static final int H3 = 1;
  public static final int H5 = 2;
  public static final int I = 2;
  public static final int I0 = 15;
  public static final int I2 = 13;
  public static final int I5 = 3;
  public static final int J = 3;
  public static final int J0 = 16;
  public static final int J2 = 14;
  public static final int J5 = 4;
  public static final int K = 4;
  public static final int K0 = 17;
  public static final int K2 = 15;
  public static final int K5 = 5;
  public static final int L = 5;
  public static final int L0 = 18;
  public static final int L2 = 16;
  public static final int L3 = 1;
  public static final int L5 = 6;
  public static final int M = 6;
  public static final int M3 = 2;
  public static final int M5 = 7;
  public static final int N = 7;
  public static final int N0 = 20;
  public static final int N2 = 20;
  public static final int N5 = 8;
  public static final int O = 8;
  public static final int O0 = 21;
  public static final int O3 = 0;
  public static final int O4 = 3;
  public static final int O5 = 9;
  public static final int P0 = 22;
  public static final int P3 = 1;
  public static final int P4 = 4;
  public static final int P5 = 10;
  public static final int Q0 = 23;
  public static final int Q2 = 0;
  public static final int Q3 = 2;
  public static final int Q4 = 5;
  public static final int Q5 = 11;
  public static final int R0 = 24;
  public static final int R2 = 1;
  public static final int R4 = 6;
  public static final int R5 = 12;
  /**
   * S through Z and a0 through n0 count 0 to 21. In this run, o0 then jumps to 23, so no name here
   * holds 22, and any array read at o0 needs at least 24 entries.
   */
  public static final int S = 0;
  public static final int S0 = 25;
  public static final int S2 = 2;
  public static final int S5 = 13;
  public static final int T = 1;
  public static final int T0 = 26;
  public static final int T5 = 14;
  public static final int U = 2;
  public static final int U0 = 27;
  public static final int U5 = 15;
  public static final int V = 3;
  public static final int V0 = 28;
  public static final int V3 = 2;
  public static final int V5 = 16;
  public static final int W = 4;
  public static final int W0 = 29;
  public static final int W4 = 1;
  public static final int W5 = 17;
  public static final int X = 5;
  public static final int X0 = 30;
  public static final int X3 = 4;
  public static final int X4 = 2;
  public static final int X5 = 18;
  public static final int Y = 6;
  public static final int Y0 = 31;
  public static final int Z = 7;
  public static final int Z0 = 32;
  public static final int Z5 = 20;
  public static final int a0 = 8;
  /**
   * A0 through Z0 hold 7 to 32, and a1 through h1 continue from 33 to 41, leaving out 38 (e1 is
   * 37, f1 is 39). The highest, 41, is the last position of a 42-entry array such as t0.
   */
  public static final int a1 = 33;
  public static final int a5 = 5;
  public static final int a6 = 21;
  public static final int b0 = 9;
  public static final int b1 = 34;
  public static final int b5 = 6;
  public static final int b6 = 22;
  public static final int c0 = 10;
  public static final int c1 = 35;
  public static final int c5 = 7;
  public static final int c6 = 23;
  public static final int d0 = 11;
  public static final int d1 = 36;
  public static final int d5 = 8;
  public static final int d6 = 24;
  public static final int e0 = 12;
  public static final int e1 = 37;
  public static final int e6 = 25;
  public static final int f0 = 13;
  public static final int f1 = 39;
  public static final int f6 = 26;
  public static final int g0 = 14;
  public static final int g1 = 40;
  public static final int g6 = 27;
  public static final int h0 = 15;
  public static final int h1 = 41;
  public static final int i0 = 16;
  public static final int j0 = 17;
  public static final int k0 = 18;
  /**
   * l through t hold 0 to 8, one name per position of a nine-entry array such as k or G.
   */
  public static final int l = 0;
  public static final int l0 = 19;
  public static final int m = 1;
  public static final int m0 = 20;
  public static final int n = 2;
  public static final int n0 = 21;
  public static final int o = 3;
  public static final int o0 = 23;
  public static final int o1 = 0;
  public static final int p = 4;
  public static final int p1 = 1;
  /**
   * p5 through z5 count 0 to 10 without a break, as in the entries spread over the following
   * lines.
   */
  public static final int p5 = 0;
  public static final int q = 5;
  /**
   * q3 through z3 run 0 to 4 and then 6 to 10; within this run, 5 has no name (v3 is 6).
   */
  public static final int q3 = 0;
  public static final int q5 = 1;
  public static final int r = 6;
  public static final int r1 = 0;
  public static final int r3 = 1;
  public static final int r5 = 2;
  public static final int s = 7;
  public static final int s1 = 1;
  public static final int s3 = 2;
  public static final int s5 = 3;
  public static final int t = 8;
  public static final int t1 = 2;
  public static final int t3 = 3;
  public static final int t5 = 4;
  /**
   * u0 through z0 hold 0, 1, 3, 4, 5 and 6; in this run, position 2 has no name.
   */
  public static final int u0 = 0;
  public static final int u3 = 4;
  public static final int v0 = 1;
  public static final int v3 = 6;
  public static final int v5 = 6;
  public static final int w = 0;
  public static final int w0 = 3;
  public static final int w3 = 7;
  public static final int w5 = 7;
  public static final int x = 1;
  public static final int x0 = 4;
  public static final int x3 = 8;
  public static final int x5 = 8;
  public static final int y = 2;
  public static final int y0 = 5;
  public static final int y3 = 9;
  public static final int y5 = 9;
  public static final int z0 = 6;
  /**
   * z2 continues v2 through y2 (0 to 3) with 4, and A2 picks up at 5.
   */
  public static final int z2 = 4;
  public static final int z3 = 10;
  /**
   * z5 is 10, the same value as z3, yet the two are independent fields: changing one leaves the
   * other at 10.
   */
  public static final int z5 = 10;
}
