package hr.unizg.fer.diglog.jgpio;

/** Builds bit masks out of bit numbers. */
public class BitMaskGenerator {
	/** Sets each listed bit.
	 * @param bits Numbers of the bits to set.
	 * @return The mask, with each listed bit set.
	 */
	public static int pack(int bits[]) {
		int mask = 0;
		
		for (int bit : bits) {
			// The shift takes bit numbers mod 32, and a repeated number sets the same bit again.
			mask |= 1 << bit;
		}
		
		return mask;
	}
}
