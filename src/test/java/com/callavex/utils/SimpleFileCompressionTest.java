/*
 * Tests SimpleFileCompression.zip: 20000 bytes written to one file come back whole, in one zip
 * entry named after the file, and a missing input file makes zip return false.
 */
package com.callavex.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleFileCompressionTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void zipReadsBackWhole() throws Exception {
		File track = folder.newFile("h1");
		byte[] data = new byte[20000];
		// Because 31 is odd, i * 31 cast to a byte takes all 256 byte values in each run of 256
		// bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		Files.write(track.toPath(), data);
		String zip = folder.getRoot() + "/zip-h1";

		assertTrue(SimpleFileCompression.zip(new String[] {track.getPath()}, zip));

		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry = in.getNextEntry();
			// The entry is named with the file name only, not its full path.
			assertEquals("h1", entry.getName());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			assertArrayEquals(data, out.toByteArray());
			// No second entry: one input gives exactly one entry.
			assertNull(in.getNextEntry());
		}
	}

	@Test public void missingFileFails() {
		// Nothing was created at "none", so zip must report failure rather than write an empty
		// archive.
		assertFalse(SimpleFileCompression.zip(new String[] {folder.getRoot() + "/none"}, folder.getRoot() + "/zip-none"));
	}
}
