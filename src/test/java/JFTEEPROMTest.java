/*
 * Runs JFTEEPROM in a child JVM for each case and checks its exit status, its console text and the
 * chip or output files it leaves behind. The chip contents live in chip.bin under a fresh
 * temporary folder, and the jd2xx.eeprom property points JD2XX at that file. Each run sends two
 * newlines on standard input and merges standard error into the captured output, so the assertions
 * can match messages from either stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does, on the stand-in chip file. */
public class JFTEEPROMTest {
	/**
	 * Two Intel HEX data records: the first puts bytes 0x00 to 0x0F at 0x10, the second four bytes
	 * at 0x40, as the expected image in writeHexPutsSegmentsAtTheirAddresses shows.
	 */
	private static final String SEGMENT_10 = ":10001000000102030405060708090A0B0C0D0E0F68\n";
	private static final String SEGMENT_40 = ":040040001122334412\n";
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private Path chip;
	private String output;
	
	@Before
	public void setUp() {
		chip = path("chip.bin");
	}
	
	/** Runs JFTEEPROM, pressing Enter at both prompts. @return Exit status. */
	private int run(String... args) throws Exception {
		// The child uses the same Java installation and class path as the test; its working
		// directory is the temporary folder, so relative names such as x.hex land beside chip.bin.
		String command[] = {System.getProperty("java.home")+"/bin/java", "-Djd2xx.eeprom="+chip, "-cp", System.getProperty("java.class.path"), "JFTEEPROM"};
		String all[] = Arrays.copyOf(command, command.length+args.length);
		System.arraycopy(args, 0, all, command.length, args.length);
		Process p = new ProcessBuilder(all).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Closing standard input after the two newlines means a read past them sees end of input
		// instead of waiting.
		p.getOutputStream().write("\n\n".getBytes());
		p.getOutputStream().close();
		// Output is read to its end before waitFor, so a child that prints more than the pipe
		// holds cannot stall with nobody reading.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}
	
	private Path path(String name) {
		return tmp.getRoot().toPath().resolve(name);
	}
	
	private Path file(String name, String text) throws Exception {
		return Files.writeString(path(name), text);
	}
	
	/** Fills the chip with a known pattern. */
	private byte[] patternChip() throws Exception {
		byte data[] = new byte[8192];
		for (int n = 0; n < data.length; n++) {
			// Byte n holds (n*7+3) cut to 8 bits; for example, address 0x100 gives 1795, whose low
			// byte is 3.
			data[n] = (byte)(n*7+3);
		}
		Files.write(chip, data);
		return data;
	}
	
	@Test
	public void helpPrintsOptions() throws Exception {
		assertEquals(0, run("-h"));
		assertTrue(output, output.contains("set programmer interface"));
	}
	
	@Test
	public void writeHexPutsSegmentsAtTheirAddresses() throws Exception {
		assertEquals(output, 0, run("-w", file("fw.hex", SEGMENT_10+SEGMENT_40+":00000001FF\n").toString()));
		assertTrue(output, output.contains("Sve OK! :)"));
		byte expected[] = new byte[8192];
		// chip.bin does not exist yet here, so JD2XX.open starts from an erased chip of 0xFF, and
		// bytes that no record covers must stay 0xFF.
		Arrays.fill(expected, (byte)0xFF);
		for (int n = 0; n < 16; n++) {
			expected[0x10+n] = (byte)n;
		}
		System.arraycopy(new byte[] {0x11, 0x22, 0x33, 0x44}, 0, expected, 0x40, 4);
		assertArrayEquals(expected, Files.readAllBytes(chip));
	}
	
	@Test
	public void readRangeIntoHexAndBinary() throws Exception {
		byte range[] = Arrays.copyOfRange(patternChip(), 0x100, 0x130);
		assertEquals(output, 0, run("-r", "x.hex", "-o", "0x100", "-s", "0x30"));
		// The two runs differ only in the file extension, so the extension alone picks between hex
		// and binary output.
		assertEquals(output, 0, run("-r", "x.bin", "-o", "0x100", "-s", "0x30"));
		assertArrayEquals(range, Files.readAllBytes(path("x.bin")));
		MemoryFile hex = new MemoryFile(path("x.hex").toString());
		assertEquals(1, hex.memorySegments.size());
		// The hex output starts at address 0, not 0x100, so addresses in it count from the read
		// offset.
		assertEquals(0, hex.memorySegments.get(0).address);
		assertArrayEquals(range, hex.memorySegments.get(0).data);
	}
	
	@Test
	public void verifyTellsMatchFromMismatch() throws Exception {
		byte data[] = Arrays.copyOf(patternChip(), 0x20);
		Path good = Files.write(path("good.bin"), data);
		assertEquals(output, 0, run("-v", good.toString()));
		assertTrue(output, output.contains("Sve OK! :)"));
		// Only the last of the 32 bytes changes, so a single differing byte must be enough to fail
		// verification with exit status 1.
		data[0x1F]++;
		Path bad = Files.write(path("bad.bin"), data);
		assertEquals(1, run("-v", bad.toString()));
		assertTrue(output, output.contains("Nije prosla provjera. :("));
	}
	
	@Test
	public void asyncInterfaceWritesAndReadsBack() throws Exception {
		byte data[] = new byte[100];
		for (int n = 0; n < data.length; n++) {
			data[n] = (byte)(n*37);
		}
		Path in = Files.write(path("in.bin"), data);
		// Writing 100 bytes at 0x230 and reading them back runs the whole job through the
		// asynchronous interface.
		assertEquals(output, 0, run("-w", in.toString(), "-o", "0x230", "-I", "FTAsync"));
		assertEquals(output, 0, run("-r", "back.bin", "-o", "0x230", "-s", "100", "-I", "FTAsync"));
		assertArrayEquals(data, Files.readAllBytes(path("back.bin")));
		
		assertEquals(1, run("-r", "x.bin", "-I", "Foo"));
		assertTrue(output, output.contains("Unknown programmer interface."));
	}
	
	@Test
	public void failuresExitWithError() throws Exception {
		assertEquals(1, run("-v", "missing.bin"));
		assertTrue(output, output.contains("File not found:"));
		
		// Replacing "68" changes only the record's checksum, so its bytes no longer sum to zero
		// and the read refuses the line.
		assertEquals(1, run("-w", file("bad.hex", SEGMENT_10.replace("68", "69")).toString()));
		assertTrue(output, output.contains("IOException:"));
		
		// The second record's address 0x10 lies below the first one's 0x40, an order the program
		// refuses.
		assertEquals(1, run("-w", file("back.hex", SEGMENT_40+SEGMENT_10).toString()));
		assertTrue(output, output.contains("IOException: Can't decrease address!"));
		
		// a full disk
		Files.createSymbolicLink(path("full.hex"), Path.of("/dev/full"));
		// full.hex links to /dev/full, where every write fails for lack of space, so saving the
		// read data must end in an IOException and exit status 1.
		assertEquals(1, run("-r", "full.hex", "-s", "0x20"));
		assertTrue(output, output.contains("IOException:"));
	}
}
