package de.ralvavo.simplevfr.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

/**
 * Open a SQLite database compressed in a ZIP file.
 * Only the first entry of the ZIP file is extracted.
 * 
 * @param zipName Path and name of the ZIP file.
 * @param outputName Path and name of the output file.
 * @return boolean Returns false if an error occurred.
 */
	
	public static boolean openZIPDB(String zipName, String outputName) {
		
		FileInputStream file;
		BufferedInputStream buffered;
		ZipInputStream zipInput;

		try {
			file = new FileInputStream(zipName);
			// Copy buffer of 100 KiB (100 × 1024 = 102400 bytes).
			int BUFFER = 102400;
			buffered = new BufferedInputStream(file);
			zipInput = new ZipInputStream(buffered);
			ZipEntry zipEntry;
			zipEntry = zipInput.getNextEntry();
			// An archive with no entries writes no file but still returns true.
			if (zipEntry != null) {
				// The output file is overwritten if present.
				FileOutputStream output = new FileOutputStream(outputName);
				byte data[] = new byte[BUFFER];
				int count;
				while ((count = zipInput.read(data)) != -1) {
					output.write(data,0,count);
				}
				output.close();
				zipInput.closeEntry();
			}
			zipInput.close();
		} catch (IOException e) {
			Logger.notice(e);
			return false;
		}
		return true;
	}	
}
