package hr.unizg.fer.diglog.jgpio;

import java.io.IOException;

/** Makes an asynchronous GPIO behave as a synchronous one, byte by byte in software. */
public class GPIOSynchronizer extends AbstractSynchronizedGPIO {
	/** The wrapped GPIO. */
	protected FTAsynchronousGPIO gpio;
	
	public GPIOSynchronizer(FTAsynchronousGPIO gpio) {
		this.gpio = gpio;
	}
	
	@Override
	protected byte[] transfer(byte data[]) throws IOException {
		byte samples[] = new byte[data.length];
		
		// Synchronous order: read the pins, then write the byte.
		for (int n = 0; n < data.length; n++) {
			// The sample is taken before the byte is written, as in synchronous mode. Swapping
			// these lines would give the state after each byte instead.
			samples[n] = gpio.inb();
			gpio.outb(data[n]);
		}
		
		return samples;
	}
}
