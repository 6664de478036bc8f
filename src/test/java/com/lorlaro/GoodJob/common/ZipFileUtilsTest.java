/*
 * Checks ZipFileUtils against a small zip built fresh in a temporary folder for each test, with
 * its book entries encoded the way the app's books are. Extraction is expected to decode matching
 * entries into a folder under BOOK_PATH named after the zip. It renames .qzys3 to .mp3 and .qzysa
 * to .jpg, and reports each file and then the end to a listener. The other tests cover entry
 * counting, reading a plain entry as text, saving one decoded file, size checks that delete a
 * mismatched file, and descriptors over decoded content.
 */
package com.lorlaro.GoodJob.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipFileUtilsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private String mDir;

	/** the book's encoding: Base64 with 13 filler characters before the last 7 */
	private static String encode(String text) {
		String base64 = java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		int len = base64.length();
		// Worked example: "a song" is 8 Base64 characters, so the result is the first 1, then the
		// 13 fillers, then the last 7, 21 in all.
		return base64.substring(0, len - 7) + "0123456789abc" + base64.substring(len - 7);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		mDir = mFolder.getRoot().getAbsolutePath() + File.separator;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mDir + "tale.zip"));
		// info.txt is stored plain, not encoded, so it can be read back as text.
		String[][] entries = { { "music/page1.qzys3", encode("narration one") },
				{ "music/page2.qzys3", encode("narration two") }, { "cover.qzysa", encode("cover picture") },
				{ "info.txt", "The Ugly Duckling" } };
		for (String[] entry : entries) {
			zip.putNextEntry(new ZipEntry(entry[0]));
			zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
	}

	@Test
	public void unZipFileDecodesTheMatchingEntriesIntoTheBookFolder() throws Exception {
		List<String> told = new ArrayList<String>();
		ZipFileUtils utils = new ZipFileUtils();
		// The listener records the path of each written file, or "end" on the finishing call.
		utils.setOnUnZipFileCompletedListener((fileName, finished) -> told.add(finished ? "end" : fileName));
		// Only entries under music/ ending in .qzys3 are extracted, so the cover stays unwritten.
		utils.unZipFile(mDir, "tale.zip", "music/", ".qzys3");
		File book = new File(Constants.BOOK_PATH, "tale");
		assertEquals("narration one", read(new File(book, "page1.mp3")));
		assertEquals("narration two", read(new File(book, "page2.mp3")));
		assertFalse(new File(book, "cover.jpg").exists());
		// There are three calls: one per narration file, then the end.
		assertEquals(3, told.size());
		assertEquals(new File(book, "page1.mp3").getAbsolutePath(), told.get(0));
		assertEquals("end", told.get(2));

		// A suffix alone matches the cover entry anywhere in the zip.
		utils.unZipFile(mDir, "tale.zip", ".qzysa");
		assertEquals("cover picture", read(new File(book, "cover.jpg")));

		told.clear();
		// A zip that does not exist still reports the end once, with no file calls.
		utils.unZipFile(mDir, "missing.zip");
		assertEquals(Arrays.asList("end"), told);
	}

	@Test
	public void countsAndLoadsEntries() throws Exception {
		assertEquals(2, ZipFileUtils.getFileCount(mDir, "tale.zip", ".qzys3"));
		// The third argument matches the start of the entry name and the fourth its end. Null
		// leaves that side open, so two nulls count all 4 entries.
		assertEquals(1, ZipFileUtils.getFileCount(mDir, "tale.zip", "cover", null));
		assertEquals(4, ZipFileUtils.getFileCount(mDir, "tale.zip", null, null));
		assertEquals(0, ZipFileUtils.getFileCount(mDir, "missing.zip", null));
		assertEquals("The Ugly Duckling", ZipFileUtils.loadZipFile(mDir, "tale.zip", "info.txt"));
		// An absent entry gives null rather than an error.
		assertEquals(null, ZipFileUtils.loadZipFile(mDir, "tale.zip", "none.txt"));
		assertEquals("The Ugly Duckling",
				ZipFileUtils.loadZipFile(new FileInputStream(mDir + "tale.zip"), "info.txt"));
	}

	@Test
	public void saveFileDecodesAndFileChecksFollowTheSize() throws Exception {
		String saved = ZipFileUtils.saveFile(encode("a song"), mDir + "out", "music/song.qzys3");
		assertEquals(new File(mDir + "out", "song.mp3").getAbsolutePath(), saved);
		assertArrayEquals("a song".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(saved).toPath()));

		assertEquals(6, ZipFileUtils.getFileSize(saved));
		assertTrue(ZipFileUtils.isDownloaded(saved, 6));
		assertFalse(ZipFileUtils.isDownloaded(saved, 7));
		// A size mismatch is expected to delete the file, after which the size reads -1.
		assertFalse(new File(saved).exists());
		assertEquals(-1, ZipFileUtils.getFileSize(saved));

		// the player reads the decoded file through the descriptor
		File song = mFolder.newFile("song.qzys3");
		Files.write(song.toPath(), encode("a song").getBytes(StandardCharsets.UTF_8));
		Context context = RuntimeEnvironment.getApplication();
		FileDescriptor fd = ZipFileUtils.getFileDescriptor(context, song);
		assertEquals("a song", IOUtils.toString(new FileInputStream(fd), StandardCharsets.UTF_8));
		// A bare entry name finds music/page2.qzys3, and the returned descriptor gives its decoded
		// bytes.
		fd = ZipFileUtils.getFileDescriptor(context, new FileInputStream(mDir + "tale.zip"), "page2.qzys3");
		assertEquals("narration two", IOUtils.toString(new FileInputStream(fd), StandardCharsets.UTF_8));
	}
}
