package hr.unizg.fer.diglog.jgpio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * An 8-bit GPIO port whose output changes are queued and sent in batches.<br><br>
 * 
 * Every byte sent brings one input sample back: the pin state read just
 * before that byte reaches the pins (read first, then write).
 */
public abstract class AbstractSynchronizedGPIO {
	/** Current output byte. */
	private byte outputs;
	
	/** Output bytes not sent yet. */
	private ByteArrayOutputStream queue = new ByteArrayOutputStream();
	
	/** Input samples not read yet, oldest first. */
	private ArrayDeque<Byte> inputs = new ArrayDeque<Byte>();
	
	/** Sends the bytes to the pins, one after another.
	 * @param data Bytes to send.
	 * @return One input sample per byte sent, each read before its byte was written.
	 */
	protected abstract byte[] transfer(byte data[]) throws IOException;
	
	/** Sets the outputs to v and queues it. */
	public void outb(byte v) {
		outputs = v;
		// Every call queues one byte, even when v is unchanged, so each call costs one pin update
		// and later yields one input sample.
		queue.write(v);
	}
	
	/** Sets the bits of the mask in the outputs. */
	public void or(byte mask) {
		outb((byte)(outputs | mask));
	}
	
	/** Sets bit n of the outputs. */
	public void setBit(int n) {
		// n must be 0 to 7; higher bits fall outside the byte and change nothing.
		or((byte)(1 << n));
	}
	
	/** Clears bit n of the outputs. */
	public void clearBit(int n) {
		outb((byte)(outputs & ~(1 << n)));
	}
	
	/** @return The current output byte. Sends nothing. */
	public byte inbOutputs() {
		return outputs;
	}
	
	/** @return Bit n of the current output byte. Sends nothing. */
	public boolean confirmBit(int n) {
		return (outputs & (1 << n)) != 0;
	}
	
	/** Sends all queued bytes in one transfer and keeps the samples that come back. */
	public void flushOutput() throws IOException {
		if (queue.size() > 0) {
			// The queue is reset only after transfer returns, so if it throws, the bytes stay
			// queued and the next flush sends them again.
			byte samples[] = transfer(queue.toByteArray());
			queue.reset();
			for (byte sample : samples) {
				inputs.add(sample);
			}
		}
	}
	
	/** Sends what is queued, then drops every sample not read yet. */
	public void flushInput() throws IOException {
		flushOutput();
		// The samples of the bytes just sent are dropped as well, so inb then throws unless more
		// bytes get queued first.
		inputs.clear();
	}
	
	/** Pushes everything through. */
	public void flush() throws IOException {
		flushInput();
	}
	
	/** @return The next unread input sample. */
	public byte inb() throws IOException {
		if (inputs.isEmpty()) {
			// A transfer happens only when no unread sample is left, so earlier samples are
			// returned first.
			flushOutput();
		}
		if (inputs.isEmpty()) {
			throw new IOException("No input sample left");
		}
		
		// A sample shows the pins before its own byte, so seeing a byte's effect needs one more
		// byte queued after it.
		return inputs.poll();
	}
	
	/** @return Bit n of the next unread input sample. */
	public boolean getBit(int n) throws IOException {
		return (inb() & (1 << n)) != 0;
	}
}
