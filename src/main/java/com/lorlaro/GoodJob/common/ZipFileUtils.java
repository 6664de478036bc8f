/*
 * Reads zip archives whose entries hold text: it counts or extracts entries by name and turns
 * entry text into binary files on disk. The extraction and descriptor helpers share one decoding
 * step: they cut characters out of the text, Base64-decode the rest and stream the bytes into a
 * file placed by getFileName, named with .jpg or .mp3. Only the four-argument unZipFile calls the
 * stored listener, and the shorter overloads reach it, so set the listener before extracting.
 * Small helpers check whether a file exists, compare its size or report its length.
 */
package com.lorlaro.GoodJob.common;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipFileUtils {

	public static final String TAG = "ZipFileUtils";

	/**
	 * Held per instance and read only during extraction, so static methods never notify it.
	 */
	private OnUnZipFileCompletedListener mOnUnZipFileCompletedListener;
	
	public void setOnUnZipFileCompletedListener(
			OnUnZipFileCompletedListener onUnZipFileCompletedListener) {
		this.mOnUnZipFileCompletedListener = onUnZipFileCompletedListener;
	}

	@SuppressWarnings("resource")
	public static int getFileCount(String zippath, String zipname,String subFix) {
		return getFileCount(zippath,zipname,null,subFix);
	}

	/**
	 * A null prefix or suffix becomes the empty string, which matches every entry name. An
	 * IOException partway through returns the count reached so far instead of failing.
	 */
	public static int getFileCount(String zippath, String zipname,String preFix, String subFix) {
		int count = 0;
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zippath + zipname));
			ZipEntry entry;
			String name;
			if (preFix == null){
				preFix = "";
			}
			if (subFix == null){
				subFix = "";
			}
			while ((entry = zin.getNextEntry()) != null) {
				name = entry.getName();
				if ( name.startsWith(preFix) && name.endsWith(subFix)) {
					count++;
				}
				zin.closeEntry();
			}
		} catch (IOException e) {
			Log.d("eeee", e.getMessage());
		} finally {
			IOUtils.closeQuietly(zin);
		}
		return count;
	}
	
	/**
	 * Reads the whole stream as text with the platform default charset and leaves the stream open
	 * for the caller to close. It returns null for a null stream or on any read error.
	 */
	public static String loadZipFile(InputStream zin){
		String result = null;
		if (zin != null) {
			try {
				result = IOUtils.toString(zin);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the text of the first entry whose name equals name exactly, or null if none matches.
	 * Closing zin in finally also closes the stream the caller passed in.
	 */
	public static String loadZipFile(InputStream is,String name){
		ZipInputStream zin = null;
		String result = null;
		BufferedReader fopen = null;
		try {
			zin = new ZipInputStream(is);
			ZipEntry entry;
			String entryName;
			while ((entry = zin.getNextEntry()) != null) {
				entryName = entry.getName();
				if ( name.equals(entryName)) {
					// Breaking here leaves zin positioned inside the matched entry, so the reader
					// below sees only that entry's bytes.
					fopen = new BufferedReader(new InputStreamReader(zin));
					break;
				}
				zin.closeEntry();
			}
			
			if (fopen != null) {
				result = IOUtils.toString(fopen);
			}

		} catch (IOException e) {
			Log.d("eeee", e.getMessage());
		} finally {
			
			IOUtils.closeQuietly(zin);
		}
		return result;
	}
	
	@SuppressWarnings("resource")
	public static String loadZipFile(String zippath, String zipname,String name){
		ZipInputStream zin = null;
		String result = null;
		BufferedReader fopen = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zippath + zipname));
			ZipEntry entry;
			String entryName;
			while ((entry = zin.getNextEntry()) != null) {
				entryName = entry.getName();
				if ( name.equals(entryName)) {
					fopen = new BufferedReader(new InputStreamReader(zin));
					break;
				}
				zin.closeEntry();
			}
			
			if (fopen != null) {
				result = IOUtils.toString(fopen);
			}

		} catch (IOException e) {
			Log.d("eeee", e.getMessage());
		} finally {
			
			IOUtils.closeQuietly(zin);
		}
		return result;
	}
	
	/**
	 * An empty path leaves zipname to be resolved against the process working directory.
	 */
	public void unZipFile(String zipname) {
		unZipFile("", zipname);
	}

	public void unZipFile(String zippath, String zipname) {
		unZipFile(zippath,zipname,null);
	}
	
	public void unZipFile(String zippath, String zipname,String subFix) {
		unZipFile(zippath,zipname,null,subFix);
	}
	
	@SuppressWarnings("resource")
	public String unZipFile(Context context ,InputStream is,String name){
		String filePath = null;
		try {
			String fileEntity = IOUtils.toString(is);
			String aboslutePath = Constants.BOOK_PATH + File.separator + context.getPackageName();
			filePath = saveFile(fileEntity, aboslutePath, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath;
	}
	
	@SuppressWarnings("resource")
	public void unZipFile(String zippath, String zipname, String preFix,String subFix) {
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(zippath + zipname));
			ZipEntry entry;
			String entryName;
			if (preFix == null){
				preFix = "";
			}
			if (subFix == null){
				subFix = "";
			}
			// The folder name is the archive name without its last extension, e.g. "book1.zip"
			// gives "book1". A name with no dot, or whose only dot is at index 0 such as ".zip",
			// is kept whole.
			String bookDir = zipname;
			int indexP = bookDir.lastIndexOf(".");
			if (indexP > 0) {
				bookDir = bookDir.substring(0, indexP);
			}
			while ((entry = zin.getNextEntry()) != null) {
				entryName = entry.getName();
				if ( entryName.startsWith(preFix) && entryName.endsWith(subFix)) {
					BufferedReader fopen = new BufferedReader(new InputStreamReader(zin));
					String fileEntity = IOUtils.toString(fopen);
					String aboslutePath = Constants.BOOK_PATH + File.separator + bookDir;
					String filename = saveFile(fileEntity, aboslutePath, entryName);
					if (filename != null) {
						Log.i(TAG, "save " + filename + " successful");
						if (mOnUnZipFileCompletedListener != null) {
							// false marks one saved file. The true call after the loop marks the
							// end of the run.
							mOnUnZipFileCompletedListener.OnUnZipFileCompleted(filename,false);
						}
					}else{
						Log.i(TAG, "save " + filename + " failed");
					}
				}
				zin.closeEntry();
			}
		} catch (IOException e) {
			Log.d("eeee", e.getMessage());
		} finally {
			IOUtils.closeQuietly(zin);
		}
		// Runs after finally, so the finished notice fires even when opening or reading the
		// archive threw.
		if (mOnUnZipFileCompletedListener != null) {
			mOnUnZipFileCompletedListener.OnUnZipFileCompleted(null,true);
		}
	}

	/**
	 * Returns the absolute path of the written file, or null if any step throws. A filename
	 * without a dot makes lastIndexOf return -1, so substring throws and the method returns null.
	 */
	public static String saveFile(String fileEntity, String aboslutePath,String filename) {
		InputStream is = null;
		FileOutputStream os = null;
		String mp3Name = null;
		try {
			// Keeps only the part after the last "/", e.g. "dir/track.qzysa" becomes
			// "track.qzysa", which maps to "track.jpg". Any other extension maps to .mp3.
			filename = filename.substring(filename.lastIndexOf("/") + 1);
			String extName = filename.substring(filename.lastIndexOf("."));
			File file;
			if (".qzysa".equals(extName)) {
				file = getFileName(aboslutePath,
						filename.replace(extName, "") + ".jpg");
			} else {
				file = getFileName(aboslutePath,
						filename.replace(extName, "") + ".mp3");
			}
			// drop the 13 filler characters that precede the last 7 before decoding
			int len = fileEntity.length();
			// With len 30, chars 0 to 9 are kept and the last 7 appended, giving 17 characters.
			// Text shorter than 20 makes substring throw.
			String endStr = fileEntity.substring(len - 7);
			fileEntity = fileEntity.substring(0, len - 20);
			fileEntity += endStr;
			is = new ByteArrayInputStream(Base64.decode(fileEntity));
			os = new FileOutputStream(file);
			byte buf[] = new byte[128];
			do {
				int numread = is.read(buf);
				// A read of 0 or -1 ends the copy, so the loop never spins on an empty read.
				if (numread == -1 || numread <= 0) {
					break;
				}
				os.write(buf, 0, numread);
			} while (true);
			mp3Name = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		return mp3Name;
	}
	
	/**
	 * Decodes a file stored on disk into the app cache as name.mp3. It returns null when f is
	 * null, missing or not a regular file.
	 */
	public static FileDescriptor getFileDescriptor(Context context ,File f){
		InputStream is = null;
		FileOutputStream os = null;
		FileDescriptor fdf = null;
		FileInputStream fd = null;
		if (f != null && f.exists() && f.isFile()  ) {
			try {
				fd = new FileInputStream(f);
				String fileName = f.getName();
				String extName = fileName.substring(fileName.lastIndexOf("."));
				File file = getFileName(context.getCacheDir().getAbsolutePath(), fileName.replace(extName, "") + ".mp3");
				String fileEntity = IOUtils.toString(fd);
				int len = fileEntity.length();
				String endStr = fileEntity.substring(len - 7);
				fileEntity = fileEntity.substring(0, len - 20);
				fileEntity += endStr;
				is = new ByteArrayInputStream(Base64.decode(fileEntity));
				os = new FileOutputStream(file);
				byte buf[] = new byte[128];
				do {
					int numread = is.read(buf);
					if (numread == -1 || numread <= 0) {
						break;
					}
					os.write(buf, 0, numread);
				} while (true);
				// Closing here flushes the decoded bytes before a new stream reopens the same file
				// for reading.
				os.close();
				// the caller reads the decoded file through the descriptor, so its stream stays open
				fdf = new FileInputStream(file).getFD();
			} catch (IOException e) {
				Log.d("eeee", e.getMessage());
			}  finally {
				// Only IOException is caught, so a too-short file's substring error reaches the
				// caller.
				IOUtils.closeQuietly(fd);
				IOUtils.closeQuietly(os);
			}
		}
		return fdf;
	}

	@SuppressWarnings("resource")
	public static FileDescriptor getFileDescriptor(Context context ,InputStream is,String zipEntryName){
		ZipInputStream zin = null;
		FileOutputStream os = null;
		FileDescriptor fd = null;
		BufferedReader fopen = null;
		try {
			zin = new ZipInputStream(is);
			String extName = zipEntryName.substring(zipEntryName.lastIndexOf("."));
			File file = getFileName(context.getCacheDir().getAbsolutePath(), zipEntryName.replace(extName, "") + ".mp3");
			ZipEntry entry;
			String entryName;
			while ((entry = zin.getNextEntry()) != null) {
				entryName = entry.getName();
				if ( entryName.endsWith(zipEntryName)) {
					fopen = new BufferedReader(new InputStreamReader(zin));
					break;
				}
				zin.closeEntry();
			}
			
			if (fopen != null) {

				String fileEntity = IOUtils.toString(fopen);

				int len = fileEntity.length();
				String endStr = fileEntity.substring(len - 7);
				fileEntity = fileEntity.substring(0, len - 20);
				fileEntity += endStr;
				is = new ByteArrayInputStream(Base64.decode(fileEntity));
				os = new FileOutputStream(file);
				byte buf[] = new byte[128];
				do {
					int numread = is.read(buf);
					if (numread == -1 || numread <= 0) {
						break;
					}
					os.write(buf, 0, numread);
				} while (true);
				os.close();
				// the caller reads the decoded file through the descriptor, so its stream stays open
				fd = new FileInputStream(file).getFD();
				zin.closeEntry();
			}

		} catch (IOException e) {
			Log.d("eeee", e.getMessage());
		} finally {
			
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(zin);
		}
		
		return fd;
	}
	
	
	/**
	 * Walks the path one segment at a time and calls mkdir for each missing directory, so all
	 * intermediate folders get created. mkdir results are not checked. The returned File is not
	 * created, only named.
	 */
	public static File getFileName(String filepath, String filename) {
		// For a path starting with the separator, dirs[0] is the empty string.
		String[] dirs = filepath.split(File.separator);
		File file = new File(dirs[0]);
		if (dirs.length > 1) {
			for (int j = 1; j < dirs.length; j++) {
				file = new File(file, dirs[j]);
				if (!file.exists()) {
					file.mkdir();
				}
			}
		}
		file = new File(file, filename);
		return file;
	}
	
	public static boolean isDownloaded(final String filePath) {
		File file = new File(filePath);
		return file != null && file.exists();
	}

	/**
	 * A file whose length differs from size is deleted as a side effect, so a later check or
	 * download starts fresh. It returns true only on an exact length match.
	 */
	public static boolean isDownloaded(final String filePath,final long size) {
		boolean result = false;
		File file = new File(filePath);
		if (file != null && file.exists()) {
			if (file.length() != size) {
				file.delete();
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns -1 when the file does not exist, which is distinct from a real empty file's 0.
	 */
	public static long getFileSize(final String filePath) {
		long result = -1;
		File file = new File(filePath);
		if (file != null && file.exists()) {
			result = file.length();
		}
		return result;
	}
	
	 /**
	  * fileName carries each saved path with finished false. The last call passes null with
	  * finished true.
	  */
	 public interface OnUnZipFileCompletedListener {
		public void OnUnZipFileCompleted(String fileName, boolean finished);
	}

}
