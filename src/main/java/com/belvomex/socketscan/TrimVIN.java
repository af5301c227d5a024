package com.belvomex.socketscan;

import com.belvomex.scanapicore.arrays;

/**
 * Shortens VIN scans to the prefix, the last 17 characters before the suffix, and the suffix.
 */
public class TrimVIN {

	/** 17 is the maximum valid VIN (Vehicle Identification Number) length. */
	public static final byte MAX_VIN_LENGTH = 17;

	/**
	 * Trim the decoded data only if its a VIN symbology.
	 *
	 * @return the prefix, the last VIN characters and the suffix of the decoded data
	 */
	public static char[] trimVIN(char[] decodedData, int SymbologyID, int nPrefixSize, int nSuffixSize)
	{
		 // 11 is the VIN symbology ID
		 if (SymbologyID == 11 && decodedData.length > nPrefixSize+MAX_VIN_LENGTH+nSuffixSize) {
			// Data no longer than prefix + 17 + suffix skips this block and is returned unchanged,
			// as the same array. For example, with prefix 2, suffix 1 and 25 characters, the
			// result is 20 characters: the first 2 plus the last 18.
			char datawithSuffix[] = arrays.copy(decodedData, decodedData.length - nSuffixSize - MAX_VIN_LENGTH, nSuffixSize + MAX_VIN_LENGTH);
			char[] originalData = decodedData;
			decodedData = new char[nPrefixSize+MAX_VIN_LENGTH+nSuffixSize];

			if(nPrefixSize > 0) {
				char[] charsPrefix = arrays.copy(originalData, 0, nPrefixSize);
				for(int i=0;i<nPrefixSize;i++)
					decodedData[i] = charsPrefix[i];
			}

			for(int i= nPrefixSize;i<nPrefixSize+nSuffixSize+MAX_VIN_LENGTH;i++)
				decodedData[i] = datawithSuffix[i-nPrefixSize];
		 }

		 return decodedData;
	}

}
