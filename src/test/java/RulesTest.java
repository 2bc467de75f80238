/*
 * Checks MemoryFile's binary and Intel HEX output, EEPROMAddress parsing and the console progress
 * text directly in the test JVM, with no child process.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jtstand.intelhex.Memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file formats, addresses and progress that the jobs rest on. */
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void binaryFilePutsSegmentsAtTheirAddresses() throws Exception {
		MemoryFile mf = new MemoryFile();
		mf.memorySegments.add(new Memory(2, new byte[] {1, 2}));
		mf.memorySegments.add(new Memory(6, new byte[] {3}));
		File f = new File(tmp.getRoot(), "x.bin");
		mf.writeToFile(f.toString());
		// The binary image starts at address 0 and fills the gaps with zeros, so segments at 2 and
		// 6 give seven bytes.
		assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 3}, Files.readAllBytes(f.toPath()));
	}
	
	@Test
	public void hexRoundTripAbove64KiB() throws Exception {
		byte low[] = new byte[20], high[] = new byte[40];
		for (int n = 0; n < high.length; n++) {
			high[n] = (byte)(200+n);
		}
		MemoryFile mf = new MemoryFile();
		mf.memorySegments.add(new Memory(0x10, low));
		// crosses the 0x20000 boundary
		mf.memorySegments.add(new Memory(0x1FFF0, high));
		File f = new File(tmp.getRoot(), "x.hex");
		mf.writeToFile(f.toString());
		
		MemoryFile back = new MemoryFile(f.toString());
		assertEquals(2, back.memorySegments.size());
		assertEquals(0x10, back.memorySegments.get(0).address);
		assertArrayEquals(low, back.memorySegments.get(0).data);
		// The second segment runs from 0x1FFF0 to 0x2002F, so the writer must switch its upper
		// address partway through, and reading must join both halves back into one segment.
		assertEquals(0x1FFF0, back.memorySegments.get(1).address);
		assertArrayEquals(high, back.memorySegments.get(1).data);
	}
	
	@Test
	public void addressParsesHexDecimalAndOctal() {
		assertEquals(0x1F0, EEPROMAddress.valueOf("0x1F0").toInteger());
		assertEquals(100, EEPROMAddress.valueOf("100").toInteger());
		assertEquals(8, EEPROMAddress.valueOf("010").toInteger());
	}
	
	@Test
	public void progressSharesSegments() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The buffer flushes on every write, and the original stream returns in finally, so later
		// tests print normally even when an assertion fails.
		System.setOut(new PrintStream(buffer, true));
		try {
			ConsoleEEPROMProgressEvent progress = new ConsoleEEPROMProgressEvent();
			progress.init(4);
			progress.nextSegment();
			progress.progressEvent(0.5);
			// After one nextSegment of four, progress 0.5 gives (1+0.5)/4 = 37.5%; the pattern
			// accepts a dot or a comma for the locale and a closing carriage return.
			assertTrue(buffer.toString(), buffer.toString().matches("Done 37[.,]500%\\s*\r"));
			progress.nextSegment();
			progress.nextSegment();
			progress.nextSegment();
			progress.progressEvent(0);
			// After the fourth nextSegment every segment counts as done, whatever the progress
			// value.
			assertTrue(buffer.toString(), buffer.toString().contains("All done!"));
		} finally {
			System.setOut(out);
		}
	}
}
