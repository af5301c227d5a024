package com.google.zxing.datamatrix.encoder;

/**
 * Encoder variant whose encode method takes an EncoderContextCompat.
 */
public interface EncoderCompat extends Encoder {

	/**
	 * Encodes the given context.
	 * 
	 * @param context
	 */
	public void encode(EncoderContextCompat context);

}
