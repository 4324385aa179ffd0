/*
 * Groups constant short and byte arrays as interface fields, so implementing classes such as
 * RichTextView read them unqualified; pointRanges and handOrigins are filled by the static
 * builders when the interface initialises.
 */
package unnamed;

public interface Tables {

	short[] kindStarts = { 1, 10, 19, 28, 29, 30, 31, 32, 33, 34, 35 };
	short[] pointTable = { 
			0, 1,
			1, 1, 2, 1, 3, 4, 4, 4,
			5, 6, 6, 1, 7, 4, 8, 4,
			9, 4, 10, 4, 11, 4, 12, 4,
			13, 4, 14, 4, 15, 8, 16, 8,
			17, 24, 18, 8, 19, 8, 20, 8,
			22,  8, 21, 1, 23, 8, 24, 8,
			25,  8, 26, 8, 27, 8, 28, 8,
			29,  8, 30, 20, 31, 20, 32, 20,
			41, 100 
	};

	short[] greenTiles = { 11, 12, 13, 15, 17, 33 };
	short[] redTiles = { 10, 14, 16, 18, 32 };
	short[] orphanTiles = { 1, 9, 10, 18, 19, 27, 28, 29, 30, 31, 32, 33, 34 };
	short[] pointRanges = buildPointRanges();
	short[] rangeScores = { 8, 5, 3, 2, 1, 0 };
	short[] handOrigins = buildHandOrigins();
	short[] rowOffsetsA = { 12, 21, 12, 21, 12, 21 };
	short[] rowOffsetsB = { 12, 15, 12, 15, 12, 15 };
	short[] xOffsets = { 0, -6, 0, -6, 0, -6 };
	short[] yOffsets = { 0, -4, 0, -3 };
	short[] cornerTable = {
		0, 63,  1, -1,
		0, 43,  1, 1
	};
	byte[] sizes = { 6, 8 };

	/**
	 * Returns a fixed six-entry array, so pointRanges is as constant as the literal tables.
	 */
	static short[] buildPointRanges() {
		int[] pr = { 0, 1, 2, 4, 8, 8, 12, 16 };
		short[] result = { 0, 15, 16, 21, 30, 39 };
		return result;
	}

	/**
	 * Likewise returns a fixed four-entry array for handOrigins.
	 */
	static short[] buildHandOrigins() {
		short[] temp = { 96, 102, 96, 10 };
		short[] result = { 0, 86, 0, 15 };
		return result;
	}

}
