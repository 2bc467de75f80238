package hr.unizg.fer.diglog.jgpio;

import java.io.IOException;

import jd2xx.JD2XX;

/** GPIO on an FTDI chip in synchronous bit-bang mode. */
public class FTSynchronousGPIO extends AbstractSynchronizedGPIO {
	/** The FTDI device. */
	protected JD2XX jd;
	
	/** Puts the device into synchronous bit-bang mode.
	 * @param outputMask Bits set here are outputs, the others inputs.
	 */
	public FTSynchronousGPIO(JD2XX jd, byte outputMask) throws IOException {
		this.jd = jd;
		jd.setBitMode(outputMask & 0xFF, JD2XX.BITMODE_SYNC_BITBANG);
	}
	
	@Override
	protected byte[] transfer(byte data[]) throws IOException {
		byte samples[] = new byte[data.length];
		
		jd.write(data);
		// The device samples the pins once for every byte written.
		for (int got = 0; got < samples.length; ) {
			int n = jd.read(samples, got, samples.length-got);
			if (n <= 0) {
				throw new IOException("No input from the device");
			}
			got += n;
		}
		
		return samples;
	}
}
