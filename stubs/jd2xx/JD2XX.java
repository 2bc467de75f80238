/*
 * Stand-in for the JD2XX FTDI driver, whose native library and device are not
 * here. It plays the FTDI chip in bit-bang mode, the programmer board (address
 * counter, input and data-out shift registers, Vcc switch) and an 8 KiB parallel
 * EEPROM with 64-byte pages, whose bytes live in the file named by the system
 * property jd2xx.eeprom (default eeprom.bin). Writes to the chip take at once.
 */
package jd2xx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;

public class JD2XX {
	public static final int BITMODE_ASYNC_BITBANG = 0x01;
	public static final int BITMODE_SYNC_BITBANG = 0x04;
	
	// The board's wiring, as in EEPROMProgrammer's bit table.
	private static final int READ_ENABLE = 1 << 0;
	private static final int ADDRESS_CLOCK = 1 << 1;
	private static final int OUTPUT_ENABLE = 1 << 2;
	private static final int VCC_OFF = 1 << 3;
	private static final int CHIP_ENABLE = 1 << 4;
	private static final int DATA_IN = 1 << 5;
	private static final int SHIFT_CLOCK = 1 << 6;
	
	private static final int CHIP_SIZE = 8192;
	
	private byte chip[] = new byte[CHIP_SIZE];
	private int mask, mode, pins, address, inReg, outReg;
	/** Pin samples of synchronous mode, not read yet. */
	private ArrayDeque<Byte> received = new ArrayDeque<Byte>();
	
	private static Path chipFile() {
		return Path.of(System.getProperty("jd2xx.eeprom", "eeprom.bin"));
	}
	
	/** Loads the chip from its file; no file is an erased chip. */
	public void open(int index) throws IOException {
		// The index is ignored here; the real driver opens the device with that index.
		Arrays.fill(chip, (byte)0xFF);
		if (Files.exists(chipFile())) {
			byte saved[] = Files.readAllBytes(chipFile());
			System.arraycopy(saved, 0, chip, 0, Math.min(saved.length, CHIP_SIZE));
		}
	}
	
	/** Saves the chip to its file. */
	public void close() throws IOException {
		Files.write(chipFile(), chip);
	}
	
	/**
	 * This does nothing here; in the real driver it sets the rate at which bit-bang bytes reach
	 * the pins.
	 */
	public void setBaudRate(int baudRate) {
	}
	
	public void setBitMode(int mask, int mode) {
		this.mask = mask;
		this.mode = mode;
	}
	
	/** @return The pins now: the driven ones as last written, and data in from the board. */
	public int getBitMode() {
		boolean powered = (pins & VCC_OFF) == 0;
		return pins | (powered && (inReg & 0x80) != 0 ? DATA_IN : 0);
	}
	
	public int write(byte bytes[]) {
		for (byte b : bytes) {
			if (mode == BITMODE_SYNC_BITBANG) {
				received.add((byte)getBitMode());
			}
			put(b & mask);
		}
		return bytes.length;
	}
	
	public int read(byte buffer[], int offset, int length) {
		int n = 0;
		while (n < length && !received.isEmpty()) {
			buffer[offset+n++] = received.poll();
		}
		return n;
	}
	
	/** Puts a byte on the pins; the board acts on the rising edges. */
	private void put(int next) {
		int rising = next & ~pins;
		boolean powered = (next & VCC_OFF) == 0;
		pins = next;
		
		if (!powered) {
			address = 0;
		} else if ((rising & ADDRESS_CLOCK) != 0) {
			address = (address+1) % CHIP_SIZE;
		}
		if ((rising & SHIFT_CLOCK) != 0) {
			boolean load = (next & CHIP_ENABLE) != 0 && (next & READ_ENABLE) == 0;
			inReg = load ? chip[address] & 0xFF : inReg << 1 & 0xFF;
			outReg = (outReg << 1 | next >> 7) & 0xFF;
		}
		if (powered && (rising & CHIP_ENABLE) != 0 && (next & READ_ENABLE) != 0
				&& (next & OUTPUT_ENABLE) == 0) {
			chip[address] = (byte)outReg;
		}
	}
}
