/*
 * Stand-in for the com.jtstand.intelhex library, which no registry serves:
 * a small replacement written from this program's callers.
 */
package com.jtstand.intelhex;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HexFormat;
import java.util.List;

/** Memory segments read from and written to Intel HEX. */
public class IntelHex {
	/** Segments in file order. */
	public List<Memory> memorySegments = new ArrayList<Memory>();
	
	public IntelHex() {
	}
	
	/** Reads Intel HEX records, adding their data to memorySegments. */
	public void read(BufferedReader reader) throws IOException {
		int base = 0;
		String line;
		
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			byte r[] = new byte[0];
			try {
				if (line.startsWith(":")) {
					r = HexFormat.of().parseHex(line, 1, line.length());
				}
			} catch (IllegalArgumentException e) {
				// not hex: left empty, so refused below
			}
			int sum = 0;
			for (byte b : r) {
				sum += b;
			}
			if (r.length < 5 || r.length != (r[0] & 0xFF)+5 || (sum & 0xFF) != 0) {
				throw new IOException("Bad Intel HEX line: "+line);
			}
			int address = (r[1] & 0xFF) << 8 | (r[2] & 0xFF);
			int value = r.length < 7 ? 0 : (r[4] & 0xFF) << 8 | (r[5] & 0xFF);
			switch (r[3]) {
			case 0:
				add(base+address, Arrays.copyOfRange(r, 4, r.length-1));
				break;
			case 1:
				return;
			case 2:
				base = value << 4;
				break;
			case 4:
				base = value << 16;
				break;
			default:
				// start address records
			}
		}
	}
	
	/** Joins data to the last segment where it ends at address, else starts a new one. */
	private void add(int address, byte data[]) {
		Memory last = memorySegments.isEmpty() ? null : memorySegments.get(memorySegments.size()-1);
		if (last != null && last.address+last.data.length == address) {
			byte joined[] = Arrays.copyOf(last.data, last.data.length+data.length);
			System.arraycopy(data, 0, joined, last.data.length, data.length);
			last.data = joined;
		} else {
			memorySegments.add(new Memory(address, data));
		}
	}
	
	/** Writes memorySegments as Intel HEX. */
	public void write(Formatter f) {
		int upper = 0;
		
		for (Memory m : memorySegments) {
			for (int i = 0; i < m.data.length; ) {
				int address = m.address+i;
				if (address >>> 16 != upper) {
					upper = address >>> 16;
					record(f, 0, 4, new byte[] {(byte)(upper >> 8), (byte)upper});
				}
				// At most 16 bytes, never across a 64 KiB boundary.
				int n = Math.min(Math.min(16, m.data.length-i), 0x10000-(address & 0xFFFF));
				record(f, address & 0xFFFF, 0, Arrays.copyOfRange(m.data, i, i+n));
				i += n;
			}
		}
		record(f, 0, 1, new byte[0]);
	}
	
	private void record(Formatter f, int address, int type, byte data[]) {
		int sum = data.length+(address >> 8)+address+type;
		
		f.format(":%02X%04X%02X", data.length, address, type);
		for (byte b : data) {
			f.format("%02X", b);
			sum += b;
		}
		f.format("%02X%n", -sum & 0xFF);
	}
}
