package com.ds.enovia.XPG.Adaptor.Util;

/**
 * This class provides encoding and decoding of data using simple substitution cipher<br>
 */
class DSubstcipher {


  // decode look up table (LUT)
  private static final int[] DecLUT =
  {
      167, 171, 120, 40, 17, 18, 48, 52, 183, 108, 31, 138, 230, 225, 148,
      125, 56, 153, 15,
      91, 30, 123, 25, 51, 157, 131, 116, 63, 137, 92, 2, 66, 140, 86, 249,
      110, 76, 147,
      238, 115, 149, 41, 212, 255, 69, 180, 39, 75, 244, 182, 204, 142,
      133, 28, 0, 239,
      200, 177, 150, 59, 179, 128, 119, 45, 214, 151, 246, 251, 10, 53, 47,
      6, 196, 195,
      221, 192, 36, 175, 236, 121, 135, 218, 102, 178, 189, 58, 127, 67,
      64, 209, 111,
      206, 43, 44, 42, 134, 74, 158, 98, 191, 33, 162, 234, 95, 176, 101, 50,
      96, 7, 68,
      89, 169, 253, 84, 35, 106, 211, 132, 250, 247, 14, 146, 82, 213, 231,
      235, 193, 49,
      94, 223, 4, 186, 99, 210, 222, 245, 103, 117, 8, 88, 141, 5, 219, 78,
      27, 19, 87,
      107, 172, 174, 233, 156, 136, 72, 184, 126, 144, 217, 197, 227, 113,
      21, 23, 37,
      224, 154, 164, 198, 122, 38, 61, 129, 46, 124, 109, 80, 85, 203, 160, 165,
      60, 62, 168, 26,
      70, 190, 93, 71, 201, 22, 216, 79, 232, 163, 181, 194, 155, 170, 16,
      229, 24, 159,
      139, 242, 240, 243, 130, 237, 161, 228, 215, 185, 55, 166, 29, 199,
      205, 187, 220, 207,
      20, 57, 143, 202, 83, 112, 54, 105, 208, 32, 241, 77, 152, 9, 13,
      104, 3, 114,
      248, 254, 252, 118, 11, 73, 188, 173, 100, 90, 81, 12, 145, 65, 226, 97,
      1, 34
  };

    
  /**
   * no args default constructor.
   */
  DSubstcipher() {
  }

  /**
   * Methods used to determine the length of the output array for decoding data.
   * Since a substitution cipher is "length preserving", the method return argument.
   * @param n the argument for which the length of the output array is to be computed.
   * @return int the length of the outputted array.
   */
  int getDecodedLength(int n){
    // A substitution cipher maps each byte to exactly one byte, so output length equals input
    // length.
    return n;
  }

  /**
   * Decode a byte array following a substitution cipher decoding scheme.
   * Requires decoding table.
   */
  int decode(byte in[], byte out[], int arraylen)
  {
    int ival = 0;

    for (int i = 0; i < arraylen; i++) {
      // Java bytes are signed (-128..127). Adding 256 to negatives gives an unsigned index 0..255.
      // For example, byte -1 becomes index 255, so DecLUT needs an entry for every value 0..255.
      int tempval = in[i];
      if(tempval < 0)
      {
        tempval += 256;
      }
      // Each output byte is the table entry for the input byte. The out array must be at least
      // arraylen long.
      out[i] = (byte) DecLUT[tempval];
    }

    // The input length is returned as the decoded length, matching getDecodedLength.
    return arraylen;
  }
}
