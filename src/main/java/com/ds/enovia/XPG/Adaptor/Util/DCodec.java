package com.ds.enovia.XPG.Adaptor.Util;

/**
 * 
 * This class provides methods to encode and decode byte array data using Base64 and
 * substitution cipher.<br><br>
 */
public class DCodec {

  // substitution cipher class
  private DSubstcipher cipher = new DSubstcipher();
  
  // Base64 class
  private DBase64      b64    = new DBase64();

  /**
   * Default base constructor
   */
  public DCodec()
  {    
  }
  
  /**
   *  Decodes a string.
   * @param data The string to be decoded.
   * @return whole data decoded
   * (following Base64 and substitution cipher codecs)
   */
  public String decode(String data)
  {
    // return if data is not valid
    if(data == null)
      return new String();

    // The string is turned into bytes with the platform default charset, and the result is
    // built with the same default. Encoder and decoder must therefore share that charset.
    byte[] b = decode(data.getBytes());

    return new String(b);
  }

  /**
   *  Decodes a byte array,
   * following successively Base64 and substitution cipher codecs
   *  to convert the raw byte array to the original byte array.
   * @param data The byte array to be decoded.
   * @return decoded byte array from raw byte array.
   */
  public byte[] decode(byte data[])
  {
    // return if data is not valid
    if(data.length == 0)
    {
      // Empty input gives an empty array without calling either codec.
      return new byte[0];
    }

    // decode with b64
    byte actualb[] = new byte[b64.getDecodedLength(data.length)];
    int len = b64.decode(data, actualb, data.length);

    // The Base64 output buffer is sized before decoding, so only the first len bytes are the
    // decoded content.
    // decode with cipher
    byte cipherActual[] = new byte[cipher
        .getDecodedLength(len)];
    int cipherlen = cipher
        .decode(actualb, cipherActual, len);

    // The cipher keeps the length, so cipherlen equals len here.
    byte cipherActualActual[] = new byte[cipherlen];
    for (int i = 0; i < cipherlen; i++)
    {
      cipherActualActual[i] = cipherActual[i];
    }

    return cipherActualActual;
  }  
}
