/*
 * Stand-in for the com.jtstand.intelhex library, which no registry serves:
 * a small replacement written from this program's callers.
 */
package com.jtstand.intelhex;

/** A run of bytes at an address. */
public class Memory {
	public int address;
	public byte data[];
	
	public Memory(int address, byte data[]) {
		this.address = address;
		this.data = data;
	}
}
