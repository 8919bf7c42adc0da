package com.ds.enovia.XPG.Adaptor.Util;

import java.util.Arrays;
import java.util.Base64;

/**
 * This class provides decoding of data using Base64<br>
 */
class DBase64 {

  /**
   * no args default constructor.
   */
  DBase64() {
  }

  /**
   * Methods used to determine the length of the output array for decoding data.
   * @param n the length of the Base64 input.
   * @return int the largest length of the decoded array.
   */
  int getDecodedLength(int n){
    return (n / 4 + 1) * 3;
  }

  /**
   * Decode a Base64 byte array.
   * @return the decoded length, or -1 when the input is not Base64.
   */
  int decode(byte in[], byte out[], int arraylen)
  {
    byte decoded[];
    try {
      decoded = Base64.getDecoder().decode(Arrays.copyOf(in, arraylen));
    } catch (IllegalArgumentException notBase64) {
      return -1;
    }
    System.arraycopy(decoded, 0, out, 0, decoded.length);
    return decoded.length;
  }
}
