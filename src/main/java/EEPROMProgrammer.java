import hr.unizg.fer.diglog.jgpio.AbstractSynchronizedGPIO;
import hr.unizg.fer.diglog.jgpio.BitMaskGenerator;

import java.io.IOException;

/** 
 * Programs an EEPROM chip through a GPIO interface and shift registers.<br><br>
 * 
 * Bit usage:<br>
 * BIT | FUNCTION             | DIRECTION
 *   0 | READ ENABLE          | OUTPUT
 *   1 | ADDRESS SELECT       | OUTPUT
 *   2 | OUTPUT ENABLE        | OUTPUT
 *   3 | Vcc CONTROL          | OUTPUT
 *   4 | CHIP ENABLE          | OUTPUT
 *   5 | EEPROM DATA IN       | INPUT
 *   6 | SHIFT REGISTER CP    | OUTPUT
 *   7 | EEPROM DATA OUT      | OUTPUT
 */

public class EEPROMProgrammer {
	/** Read enable. Cleared while reading. */
	public static final int BIT_READ_ENABLE = 0;
	/** Address select. Pulsed to advance the address counter. */
	public static final int BIT_ADDRESS_SELECT = 1;
	/** Output enable. Negated bit. */
	public static final int BIT_OUTPUT_ENABLE = 2;
	/** Vcc control. Negated bit. */
	public static final int BIT_PWR_CONTROL = 3;
	/** Chip enable. */
	public static final int BIT_CHIP_ENABLE = 4;
	/** EEPROM data input. */
	public static final int BIT_DATA_IN = 5;
	/** Shift register clock pin. */
	public static final int BIT_SHIFT_REG_CP = 6;
	/** EEPROM data output. */
	public static final int BIT_DATA_OUT = 7;
	
	/** Everything except EEPROM data in is output. */
	public static final byte OUTPUT_MASK = (byte)BitMaskGenerator.pack(new int[] {
		BIT_READ_ENABLE,
		BIT_ADDRESS_SELECT,
		BIT_OUTPUT_ENABLE,
		BIT_PWR_CONTROL,
		BIT_CHIP_ENABLE,
		// not 5, which is input bit
		BIT_SHIFT_REG_CP,
		BIT_DATA_OUT
	});
	
	/** Interface to the programmer. */
	protected AbstractSynchronizedGPIO gpio;
	
	/** Last value stored after filling the output shift register. */
	private int lastShRegOut = -1;
	
	/** Event used for reporting the progress to user. */
	protected EEPROMProgressEvent progressEvent = new EEPROMDummyProgressEvent();
	
	/** Constructs new EEPROMProgrammer instance.<br>
	 * progressEvent is set to blank, dummy function. For progress reports, use setProgressEvent().
	 * @param gpio Interface between JAVA GPIO commands and actual hardware-specific implementation.
	 */
	public EEPROMProgrammer(AbstractSynchronizedGPIO gpio) {
		this.gpio = gpio;
	}
	
	/** Sets the progress event which is to be called. */
	public void setProgressEvent(EEPROMProgressEvent progressEvent) {
		this.progressEvent = progressEvent;
	}
	
	/**
	 * Uninterruptable sleep. Repeats sleep until InterruptedException
	 * is not caught again.
	 * @param msecs Milliseconds to sleep.
	 */
	private void uninterruptableSleep(int msecs) {
		// Re-sleeps the full interval after each interruption, so total delay can exceed msecs.
		boolean forever = true;
		
		while (forever == true) {
			forever = false;
			
			try {
				Thread.sleep(msecs);
			} catch (InterruptedException e) {
				forever = true;
			}
		}
	}
	
	/** Initializes the programmer hardware. */
	public void initHardware() throws IOException {
		// everything low except PWR_CONTROL, which keeps Vcc off
		gpio.outb((byte)BitMaskGenerator.pack(new int[] {BIT_PWR_CONTROL}));
		gpio.flush();
		
		currentAddress = 0;
	}
	
	/** Turns Vcc on, then sets output enable and read enable high. */
	protected void powerOn() throws IOException {
		gpio.clearBit(BIT_PWR_CONTROL);
		gpio.flush();
		// Gives Vcc time to settle before the control lines go high.
		uninterruptableSleep(50);
		
		gpio.or((byte)BitMaskGenerator.pack(new int[] {
			BIT_OUTPUT_ENABLE,
			BIT_READ_ENABLE
		}));
		gpio.flush();
	}
	
	/** Turns Vcc off and clears all other outputs. */
	protected void powerOff() throws IOException {
		gpio.clearBit(BIT_CHIP_ENABLE);
		gpio.outb((byte)BitMaskGenerator.pack(new int[] {
			BIT_PWR_CONTROL
		}));
		gpio.flush();
		
		// reset address counter, as the chip is unpowered now
		currentAddress = 0;
		// Lets the supply drain before the next powerOn.
		uninterruptableSleep(100);
	}
	
	/** Advances the address counter by one. */
	protected void incAddress() throws IOException {
		// The software counter must track the hardware counter exactly, since seekAddress relies
		// on it.
		currentAddress++;
		gpio.setBit(BIT_ADDRESS_SELECT);
		gpio.clearBit(BIT_ADDRESS_SELECT);
	}
	
	/** Does N incAddress()'s. */
	protected void incAddress(int addr) throws IOException {
		for (int n = 0; n < addr; n++) {
			incAddress();
		}
	}
	
	/** Seek to specified address. If address is lower than the current one, exception is thrown. */
	protected void seekAddress(int addrTarget) throws IOException {
		// Only forward pulses exist; going back requires powerOff, which resets both counters to
		// 0.
		int n = addrTarget-currentAddress;
		if (n < 0) {
			throw new IOException("Can't decrease address!");
		} else {
			incAddress(n);
		}
	}
	
	/** Address the counter currently points to. */
	private int currentAddress;
	
	/** Latches the current EEPROM data into the input shift register. */
	protected void latchShReg() throws IOException {
		gpio.setBit(BIT_CHIP_ENABLE);
		// clock shift reg
		gpio.setBit(BIT_SHIFT_REG_CP);
		gpio.clearBit(BIT_SHIFT_REG_CP);
		gpio.clearBit(BIT_CHIP_ENABLE);
	}
	
	/** Shifts the latched byte in, MSb first.
	 * @return Content of current shift register.
	 */
	protected byte readShReg() throws IOException {
		// The first bit is already on DATA_IN after latching, so only 7 more clocks are needed.
		byte r = 0;
		
		// enable outputs
		gpio.clearBit(BIT_OUTPUT_ENABLE);
		// buffer a load of inputs
		gpio.flushInput();
		// clock out the remaining 7 bits
		for (int n = 0; n < 7; n++) {
			gpio.setBit(BIT_SHIFT_REG_CP);
			gpio.clearBit(BIT_SHIFT_REG_CP);
		}
		
		// Rewrites the current outputs so the queued clock pulses are pushed out together with the
		// input sampling.
		gpio.outb(gpio.inbOutputs());
		gpio.flushOutput();
		
		for (int n = 0; n < 7; n++) {
			// successive shifts
			if (gpio.getBit(BIT_DATA_IN)) {
				r |= 1;
			}
			
			gpio.inb();
			// The shift follows the OR so the last bit read lands in bit 0; 8 bits total, MSb
			// first.
			r <<= 1;
		}
		
		// 8th bit
		if (gpio.getBit(BIT_DATA_IN)) {
			r |= 1;
		}
		// Disable outputs.
		gpio.setBit(BIT_OUTPUT_ENABLE);
		
		return r;
	}
	
	/** Reads latched value. */
	protected byte fetchCurrentByte() throws IOException {
		// Latch must come before shifting or the previous byte is read.
		latchShReg();
		return readShReg();
	}
	
	/** Reads the first 4096 bytes of the chip. */
	public byte[] read() throws IOException {
		return read(0, 4096);
	}
	
	/** Reads chip content. */
	public byte[] read(int offset, int size) throws IOException {
		// power on
		powerOn();
		// read
		byte[] data = readSegmented(offset, size);
		// power off
		powerOff();
		return data;
	}
	
	/** Reads chip content at given address range without powering the chip. */
	public byte[] readSegmented(int offset, int size) throws IOException {
		// The read enable line stays cleared for the whole range and is restored after the loop.
		byte data[] = new byte[size];
		
		gpio.clearBit(BIT_READ_ENABLE);
		
		seekAddress(offset);
		
		// Each byte needs the counter advanced exactly once, keeping currentAddress in step with
		// the chip.
		for (int curByte = 0; curByte < size; curByte++) {
			data[curByte] = fetchCurrentByte();
			
			incAddress();
			
			progressEvent.progressEvent((double)(curByte+1)/(double)size);
		}
		
		gpio.setBit(BIT_READ_ENABLE);
		gpio.flush();
		
		return data;
	}
	
	/** Fill the shift register with new data (MSb-first).
	 * If the value equals the last stored one, do nothing. */
	protected void fillShReg(int shRegOut) throws IOException {
		// Skips reshifting when the byte matches the last one, saving 8 clock pulses.
		if (lastShRegOut == shRegOut) {
			return;
		}
		
		// confirm *current* bit.
		boolean prev = gpio.confirmBit(BIT_DATA_OUT);
		
		for (int n = 0; n < 8; n++) {
			// Takes bit 7 each round; the left shift brings the next bit into place.
			boolean cur = ((shRegOut&0x80) == 0x80) ? true : false;
			
			// cur is next state, prev is the state currently output
			if (cur != prev) {
				if (cur == true) {
					gpio.setBit(BIT_DATA_OUT);
				} else {
					gpio.clearBit(BIT_DATA_OUT);
				}
				prev = cur;
			}
			
			gpio.setBit(BIT_SHIFT_REG_CP);
			gpio.clearBit(BIT_SHIFT_REG_CP);
			shRegOut <<= 1;
		}
		
		// Stores the shifted value, not the original argument.
		lastShRegOut = shRegOut;
	}
	
	/** Writes the content */
	public void write(byte data[]) throws IOException {
		write(data, 0, data.length);
	}
	
	/** Waits until the chip reads back the written byte, or gives up after 100 tries. */
	private void pollWrite(byte data) throws IOException {
		// Gives up after 100 reads; the loop exits with the counter at 0 and the exception
		// follows.
		int writeTimeoutEventCount = 100;
		
		// READ
		gpio.setBit(BIT_OUTPUT_ENABLE);
		gpio.clearBit(BIT_READ_ENABLE);
		// Reading back the written byte signals the internal write cycle is done.
		while (fetchCurrentByte() != data) {
			if (--writeTimeoutEventCount <= 0) {
				break;
			}
		}
		gpio.setBit(BIT_READ_ENABLE);
		if (writeTimeoutEventCount <= 0) {
			throw new IOException("Page write failed");
		}
		
		// WRITE
		gpio.clearBit(BIT_OUTPUT_ENABLE);
	}
	
	/** Powers the chip on, writes the data and powers it off.
	 * @param data Array to extract data bytes from.
	 * @param offset EEPROM address to start writing at.
	 * @param pageSize Number of bytes to write.
	 */
	public void write(byte data[], int offset, int pageSize) throws IOException {
		// power on
		powerOn();
		// write
		writeSegmented(data, offset, pageSize);
		// power off
		powerOff();
	}
	
	/** Writes whole array. */
	public void writeSegmented(byte data[]) throws IOException {
		writeSegmented(data, 0, data.length);
	}
	
	/** Writes whole array starting at given address. */
	public void writeSegmented(byte data[], int offset) throws IOException {
		writeSegmented(data, offset, data.length);
	}
	
	/** Writes the content without powering the chip.<br>
	 * 
	 * At each 64-byte page boundary and at the final byte, the write is
	 * polled until the chip reads back the written byte.
	 * 
	 * @param data Array to extract data bytes from.
	 * @param offset EEPROM address to start writing at.
	 * @param pageSize Number of bytes to write.
	 */
	public void writeSegmented(byte data[], int offset, int pageSize) throws IOException {
		// OUTPUT_ENABLE is cleared for writing; pollWrite sets it again while reading.
		gpio.clearBit(BIT_OUTPUT_ENABLE);
		// seek can only go forward
		seekAddress(offset);
		// push buffered data through the pipe
		gpio.flush();
		
		for (int i = 0; i < pageSize; i++) {
			// Masking yields 0..255, so a negative byte is never compared against lastShRegOut's
			// initial -1.
			fillShReg(data[i] & 0xFF);
			gpio.setBit(BIT_CHIP_ENABLE);
			gpio.clearBit(BIT_CHIP_ENABLE);
			
			// Write cycle at page boundary?
			// Write cycle at final byte?
			if ((((currentAddress&0x3F) == 0x3F)) || (i == (pageSize-1))) {
				pollWrite(data[i]);
			}
			
			incAddress();
			// Reports fraction within this call only; ConsoleEEPROMProgressEvent combines it with
			// segment count.
			progressEvent.progressEvent((double)(i+1)/(double)pageSize);
		}
		
		gpio.setBit(BIT_OUTPUT_ENABLE);
		gpio.flush();
	}
}
