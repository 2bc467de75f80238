import com.jtstand.intelhex.IntelHex;
import com.jtstand.intelhex.Memory;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Formatter;

public class MemoryFile extends IntelHex {
	/** Writes to text file in Hex format. */
	public void writeToHexFile(String fileName) throws IOException {
		Formatter f = null;
		try {
			f = new Formatter(fileName);
			this.write(f);
			// Formatter keeps its write and close errors to itself; ask for them.
			f.close();
			if (f.ioException() != null) {
				throw f.ioException();
			}
		} finally {
			try {
				// If the Formatter constructor failed, f is null and the exception is swallowed
				// here.
				f.close();
			} catch (Exception e) {}
		}
	}
	
	/** Writes the raw data to new file, clearing the old one. */
	public void writeToBinaryFile(String fileName) throws IOException {
		RandomAccessFile raf = null;
		
		try {
			raf = new RandomAccessFile(fileName, "rw");
			// Clear the file.
			raf.setLength(0);
			// Rewrite the data.
			for (Memory m : this.memorySegments) {
				// Seeking past the end leaves gaps between segments as filled space in the output.
				raf.seek(m.address);
				raf.write(m.data);
			}
		} finally {
			try {
				raf.close();
			} catch (Exception e) {}
		}
	}
	
	/** Return the part of a file name, after the . (period). */
	private String getFileExtension(String name) {
		String ext = "";
		
		int i = name.lastIndexOf('.');
		// A leading dot, as in ".hex", gives i = 0 and counts as no extension.
		if (i > 0) {
			ext = name.substring(i+1);
		}
		
		return ext;
	}
	
	/** Checks whether the file name has the "hex" extension. */
	private boolean isHexFileName(String fileName) {
		// Comparison is case-sensitive, so "X.HEX" is treated as binary.
		return getFileExtension(fileName).equals("hex");
	}
	
	/** Writes the file data according to extension. In case of
	 * .hex extension, the file gets written in Intel HEX format,
	 * otherwise, raw write is used.
	 */
	public void writeToFile(String fileName) throws IOException {
		if (isHexFileName(fileName)) {
			writeToHexFile(fileName);
		} else {
			writeToBinaryFile(fileName);
		}
	}
	
	/** Loads a Intel hex file.
	 * @param fileName Self-explanatory.
	 */
	public void readFromHexFile(String fileName) throws IOException {
		FileReader fReader = null;
		try {
			fReader = new FileReader(fileName);
			read(new BufferedReader(fReader));
		} finally {
			try {
				fReader.close();
			} catch (Exception e) {}
		}
	}
	
	public void readFromBinaryFile(String fileName) throws IOException {
		RandomAccessFile raf = null;
		
		try {
			raf = new RandomAccessFile(fileName, "r");
			// Files over Integer.MAX_VALUE bytes make the cast truncate the length.
			byte data[] = new byte[(int)raf.length()];
			raf.readFully(data);
			// Binary files always load as one segment at address 0.
			this.memorySegments.add(new Memory(0, data));
		} finally {
			try {
				raf.close();
			} catch (Exception e) {}
		}
	}
	
	public void readFromFile(String fileName) throws IOException {
		if (isHexFileName(fileName)) {
			readFromHexFile(fileName);
		} else {
			readFromBinaryFile(fileName);
		}
	}
	
	public MemoryFile() {
		
	}
	
	public MemoryFile(String fileName) throws IOException {
		this.readFromFile(fileName);
	}
}
