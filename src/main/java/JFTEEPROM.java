/*
 * Reads, writes and verifies an EEPROM through an FTDI device from the command line. main parses
 * the options, opens the device with getProgrammerInterface, builds an EEPROMProgrammer that
 * reports to the shared static progressEvent, and then runs read, write (followed by verify) and
 * verify in that order. Each step runs only while the earlier steps succeeded. The exit status is
 * 0 only if none of them failed.
 */
import com.jtstand.intelhex.Memory;

import hr.unizg.fer.diglog.jgpio.AbstractSynchronizedGPIO;
import hr.unizg.fer.diglog.jgpio.FTAsynchronousGPIO;
import hr.unizg.fer.diglog.jgpio.FTSynchronousGPIO;
import hr.unizg.fer.diglog.jgpio.GPIOSynchronizer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import jd2xx.JD2XX;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class JFTEEPROM {
	
	/** JD2XX handle of the FTDI device. */
	protected static JD2XX jd;
	
	/** The EEPROM programmer instance. */
	protected static EEPROMProgrammer ep;
	
	/** Progress of operation is output to system console.
	 * Before reading or writing, this needs be initialized with appropriate method.
	 */
	protected static ConsoleEEPROMProgressEvent
		progressEvent = new ConsoleEEPROMProgressEvent();
	
	/** Address offset used while writing to EEPROM.
	 * Also affects reading from EEPROM. */
	protected static int eeOffset;
	/** How much to read from EEPROM, in bytes. */
	protected static int eeSize;
	
	/**
	 * Prints each flag as 1 or 0 on one line, or NULL for a null array.
	 */
	private static void dumpBits(boolean b[]) {
		System.out.println("Bits:");
		if (b != null) {
			for (int n = 0; n < b.length; n++) {
				System.out.print((b[n] == true) ? '1' : '0');
			}
			System.out.println();
		} else {
			System.out.println("NULL");
		}
	}
	
	/** Opens the first FTDI device and wraps it into the named GPIO interface.
	 * Returns null for an unknown interface name.
	 */
	protected static AbstractSynchronizedGPIO getProgrammerInterface(String iName) throws Exception {
		// Device index 0 is opened, and the handle is kept in jd so that main can close it at
		// exit.
		jd = new JD2XX();
		jd.open(0);
		jd.setBaudRate(31250);
		
		// Both wrappers get OUTPUT_MASK, so bit 5 stays an input. Any other name returns null, and
		// main then exits with status 1.
		switch (iName) {
		case "FTSynced":
			// Synchronous mode.
			return new FTSynchronousGPIO(jd, EEPROMProgrammer.OUTPUT_MASK);
		case "FTAsync":
			// Asynchronous bit-bang mode.
			return new GPIOSynchronizer(new FTAsynchronousGPIO(jd, EEPROMProgrammer.OUTPUT_MASK));
		default:
			return null;
		}
	}
	
	/**
	 * All segments are read in one power cycle, and the first mismatch stops the loop. Segments
	 * must come in ascending, non-overlapping address order, because readSegmented can only seek
	 * forward and throws otherwise.
	 */
	private static boolean verify(MemoryFile mf) throws IOException {
		boolean r = true;
		
		System.out.println("Verifying...");
		ep.powerOn();
		progressEvent.init(mf.memorySegments.size());
		for (Memory m : mf.memorySegments) {
			byte data[] = ep.readSegmented(
				m.address+eeOffset,
				m.data.length
			);
			
			// This is true only if the lengths and every byte match.
			if (!Arrays.equals(data, m.data)) {
				r = false;
				break;
			}
			
			progressEvent.nextSegment();
		}
		ep.powerOff();
		
		if (r) {
			System.out.println("Sve OK! :)");
		} else {
			System.out.println("Nije prosla provjera. :(");
		}
		
		return r;
	}
	
	public static void main(String[] args) throws Exception {
		// The o and s values go through EEPROMAddress.valueOf(String), which uses Integer.decode,
		// so hex such as 0x100 is accepted.
		OptionParser parser = new OptionParser() {{
			accepts( "h", "show help" ).forHelp();
			accepts( "w", "write" ).withRequiredArg().describedAs( "file" );
			accepts( "r", "read" ).withRequiredArg().describedAs( "file" );
			accepts( "v", "verify" ).withRequiredArg().describedAs( "file" );
			accepts( "o", "offset reading/writing by this value" )
			.withRequiredArg()
			.ofType( EEPROMAddress.class )
			.describedAs( "offset" )
			.defaultsTo( EEPROMAddress.valueOf( 0 ) );
			accepts( "s", "set reading size limit" )
			.withRequiredArg()
			.ofType( EEPROMAddress.class )
			.describedAs( "size" )
			.defaultsTo( EEPROMAddress.valueOf( 8192 ) );
			accepts( "I", "set programmer interface" )
			.withRequiredArg()
			.describedAs( "interface" )
			.defaultsTo( "FTSynced" )
			;
		}};
		
		OptionSet options = null;
		
		try {
			// parse the command-line arguments
			options = parser.parse(args);
		} catch (OptionException e) {
			System.out.println(e.getMessage());
			// Exiting here means options is non-null past this point.
			System.exit(1);
		}
		
		if (options.has("h")) {
			parser.printHelpOn(System.out);
			System.exit(0);
		}
		
		eeOffset = ((EEPROMAddress)options.valueOf("o")).toInteger();
		eeSize = ((EEPROMAddress)options.valueOf("s")).toInteger();
		
		AbstractSynchronizedGPIO gpio = getProgrammerInterface(options.valueOf("I").toString());
		if (gpio == null) {
			System.out.println("Unknown programmer interface."
				+ " See the code (getProgrammerInterface) for the list"
				+ " of all supported interfaces.");
			System.exit(1);
		}
		ep = new EEPROMProgrammer(gpio);
		ep.setProgressEvent(progressEvent);
		// This leaves Vcc off and resets the address counter before the pause below.
		ep.initHardware();
		
		System.out.println("Ubaci EEPROM i lupi po tipci ENTER!");
		// Blocks until one byte arrives on standard input.
		System.in.read();
		boolean ok = true;
		
		try {
			// READ
			if (ok && options.has("r")) {
				System.out.println("Reading...");
				// A single segment, because read covers one range.
				progressEvent.init();
				byte eeData[] = ep.read(eeOffset, eeSize);
				
				MemoryFile mf = new MemoryFile();
				// Data is stored at file address 0 whatever the offset: -o 0x100 -s 16 puts chip
				// bytes 0x100 to 0x10F at file addresses 0 to 15.
				mf.memorySegments.add(new Memory(0, eeData));
				
				mf.writeToFile(options.valueOf("r").toString());
			}

			// WRITE
			if (ok && options.has("w")) {
				MemoryFile mf = new MemoryFile(options.valueOf("w").toString());
				
				System.out.println("Programming...");
				// writeSegmented does not power the chip, so one power cycle wraps all segments.
				ep.powerOn();
				progressEvent.init(mf.memorySegments.size());
				for (Memory m : mf.memorySegments) {
					ep.writeSegmented(
						m.data,
						m.address+eeOffset
					);
					
					progressEvent.nextSegment();
				}
				ep.powerOff();
				
				// check written bytes
				ok = verify(mf);
			}
			
			if (ok && options.has("v")) {
				ok = verify(new MemoryFile(options.valueOf("v").toString()));
			}
		} catch (FileNotFoundException e) {
			System.err.println("File not found: "+e.getMessage());
			ok = false;
		} catch (IOException e) {
			System.err.println("IOException: "+e.getMessage());
			ok = false;
		}
		
		try {
			// Turns Vcc off even when an exception left the chip powered. Failures are ignored.
			ep.powerOff();
		} catch (Exception e) {
			// no need to care here, gotta disconnect it anyway
		}
		
		System.out.println("Izvuci EEPROM i lupi po tipci ENTER!");
		System.in.read();
		
		jd.close();
		System.exit(ok ? 0 : 1);
	}
}
