package hr.unizg.fer.diglog.jgpio;

import java.io.IOException;

import jd2xx.JD2XX;

/** GPIO on an FTDI chip in asynchronous bit-bang mode: writes and reads act on the pins at once. */
public class FTAsynchronousGPIO {
	/** The FTDI device. */
	protected JD2XX jd;
	
	/** Puts the device into asynchronous bit-bang mode.
	 * @param outputMask Bits set here are outputs, the others inputs.
	 */
	public FTAsynchronousGPIO(JD2XX jd, byte outputMask) throws IOException {
		this.jd = jd;
		// The & 0xFF keeps a negative byte, such as 0x80, from sign-extending into higher bits.
		jd.setBitMode(outputMask & 0xFF, JD2XX.BITMODE_ASYNC_BITBANG);
	}
	
	/** Puts v on the pins. */
	public void outb(byte v) throws IOException {
		jd.write(new byte[] {v});
	}
	
	/** @return The pin state now. */
	public byte inb() throws IOException {
		// The pins are read at this moment, so the sample is tied to no particular written byte.
		return (byte)jd.getBitMode();
	}
}
