package com.google.zxing.datamatrix.encoder;

/**
 * The context that EncoderCompat.encode takes; its callers use no members of it.
 */
public class EncoderContextCompat {
}
