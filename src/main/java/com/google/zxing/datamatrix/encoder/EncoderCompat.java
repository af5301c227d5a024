package com.google.zxing.datamatrix.encoder;

/**
 * Encoder variant whose encode method takes an EncoderContext.
 */
public interface EncoderCompat extends Encoder {

	/**
	 * Encodes the given context.
	 * 
	 * @param context
	 */
	public void encode(EncoderContext context);

}
