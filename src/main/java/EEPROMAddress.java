/** An immutable wrapper class for int used for addressing EEPROM. */
public class EEPROMAddress {
	/** Initializes new EEPROMAddress with value 0. */
	public EEPROMAddress() {
		address = 0;
	}
	
	/** Initializes new EEPROMAddress with specified value. */
	public EEPROMAddress(int address) {
		this.address = address;
	}
	
	/** Storage for int value. */
	protected int address = 0;
	
	/** Provides something similar to a "constructor", through a static method.
	 * @param address Address in integer form.
	 * @return New, initialized EEPROMAddress.
	 */
	public static EEPROMAddress valueOf(int address) {
		// Always allocates a new instance; no caching.
		return new EEPROMAddress(address);
	}
	
	/** Provides something similar to a "constructor", through a static method.
	 * @param address Address in String form (e.g. hexadecimal).
	 * @return New, initialized EEPROMAddress.
	 */
	public static EEPROMAddress valueOf(String address) {
		// Integer.decode accepts decimal, 0x/# hex and leading-0 octal, and throws
		// NumberFormatException on anything else, so "010" becomes 8.
		return new EEPROMAddress(Integer.decode(address));
	}
	
	/**
	 * @return A primitive integer equivalent to this invocation's EEPROMAddress.
	 */
	public int toInteger() {
		return address;
	}
	
	@Override
	public String toString() {
		// Pads to at least four hex digits; wider values print in full.
		return String.format("0x%04X", address);
	}
}
