/*
 * Gathers static helpers for a crash-reporting component: device and runtime probes, gzip, MD5 and
 * Base64 encoding, backtrace summarizing, crash-report file storage, a properties-text parser, and
 * reflection and resource-id lookups. SystemInfo holds the only shared mutable state here, a time
 * base that setTimeBase fixes once and getSyncedTime reads afterwards. Report files live under the
 * app files directory at nmscrash/<reportDir>: writeCrashReport stores them, listCrashReports
 * finds the .stacktrace names, readCrashReport reads them back and deleteCrashReport removes them.
 * hashSharedLibraries walks a directory through listSharedLibraries and getFileMd5, and
 * loadProperties sniffs a header with hasBinaryHeader before handing the stream to
 * parseProperties. Many helpers swallow failures and return a sentinel such as -1, an empty
 * string, an empty array, an empty map or null.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class CrashReportUtils {
	static class UiUtils {
		/**
		 * Always posts to the main looper, even when already on the main thread, so the runnable
		 * runs on a later loop turn rather than inline.
		 */
		static void runOnUiThread(Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

		/**
		 * Scales by densityDpi / 160 in float math and truncates toward zero; at 480 dpi, 10 dp
		 * gives 3.0 * 10 = 30 px, and at 420 dpi, 1 dp gives 2.625, truncated to 2.
		 */
		static int dpToPx(Context context, float fDp) {
			return (int) (((float) context.getResources().getDisplayMetrics().densityDpi / 160) * fDp);
		}

		/**
		 * Can be called from any thread, since the toast is built and shown inside a runnable
		 * posted to the main thread; resId must be a string resource id.
		 */
		static void showToast(final Context context, final int resId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	static class SystemInfo {
		/**
		 * Wall-clock anchor and the matching System.nanoTime reading; both stay zero until
		 * setTimeBase runs, and zero in both is what marks the base as unset.
		 */
		static long syncedTimeMillis = 0;
		static long syncNanoTime = 0;

		/**
		 * Because the unset test is both values being zero, a call passing zero for both leaves
		 * the base unset, so a later call can still take it.
		 */
		static void setTimeBase(long currentTimeMillis, long nanoTime) {
			// Time only can be synchronized once.
			if (syncedTimeMillis == 0 && syncNanoTime == 0) {
				syncedTimeMillis = currentTimeMillis;
				syncNanoTime = nanoTime;
			}
		}

		/**
		 * Adds the monotonic time elapsed since the anchor, in ms, to the anchored wall time, so
		 * later wall-clock changes do not shift it; e.g. anchor 1,000,000 ms plus 2,500,000,000 ns
		 * elapsed gives 1,002,500 ms, or 1,002 when isServerTime asks for whole seconds.
		 * setTimeBase must have run first for the result to mean wall time.
		 */
		static long getSyncedTime(boolean isServerTime) {
			long diffMs = (long) ((System.nanoTime() - syncNanoTime) / 1e6);
			long currTimeMs = syncedTimeMillis + diffMs;

			if (isServerTime) {
				currTimeMs = currTimeMs / 1000;
			}
			return currTimeMs;
		}

		/**
		 * Convert a hostname to ip address
		 *
		 * @param hostname
		 * @throws UnknownHostException
		 */
		static String[] resolveHostAddresses(String hostname) {
			// Wraps the lookup so the checked UnknownHostException, from the resolver or from the
			// empty-result check, leaves through sneakyThrow without a throws clause; callers get
			// that exception itself, not a wrapper. Each returned entry is the textual address of
			// one resolved InetAddress, in resolver order.
			try {
				InetAddress[] iAddrs;

				try {
					iAddrs = Inet4Address.getAllByName(hostname);
				} catch (UnknownHostException e) {
					throw e;
				}

				if (iAddrs.length < 1) {
					throw new UnknownHostException("No such ip address from domain[" + hostname + "]");
				}

				String ips[] = new String[iAddrs.length];
				for (int i = 0; i < iAddrs.length; i++) {
					ips[i] = iAddrs[i].getHostAddress();
				}
				return ips;
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}

		/**
		 * @return SdkVersion string
		 */
		static String getSdkVersion() {
			// Finds getSDKVersion on a class loaded by name at run time and invokes it with the
			// Class object as receiver; any of the four caught reflection failures leaves the
			// empty string as the result.
			String sdkVersion = "";
			try {
				Class<?> cfgClass = Class.forName("com.zalvovan.Configuration");
				Method getVersionMethod = cfgClass.getDeclaredMethod("getSDKVersion");
				if (null != getVersionMethod) {
					getVersionMethod.setAccessible(true);
					sdkVersion = (String) getVersionMethod.invoke(cfgClass);
				}
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			return sdkVersion;
		}

		/**
		 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
		 * intent without keeping any registration.
		 */
		static int getBatteryPercent(Context context) {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent intent = context.registerReceiver(null, intentFilter);
			int level = 0;
			int scale = 0;

			try {
				level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			} catch (NullPointerException e) {
				Logger.error("NullPointerException was occurred. Error Message : " + e.getMessage());
			}

			// The fallback of 50 is used when either extra is missing (-1); otherwise level 45 of
			// scale 100 gives 45.0, and level 7 of scale 8 gives 87.5, truncated to 87.
			float batteryPct = 50;
			if (level != -1 && scale != -1) {
				batteryPct = (level / (float) scale) * 100;
			}
			return (int) batteryPct;
		}

		/**
		 * Only ORIENTATION_PORTRAIT maps to 1; landscape and every other configuration value,
		 * undefined included, map to 0.
		 */
		static int getScreenOrientation(Context context) {
			int orientation = 0;
			orientation = context.getResources().getConfiguration().orientation;
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				orientation = 0; // Landscape
			} else {
				orientation = 1; // Portrait
			}
			return orientation;
		}

		/**
		 * Fills a MemoryInfo from ActivityManager and converts availMem from bytes to MiB by
		 * integer division by 0x100000 (1,048,576), so 3,221,225,472 bytes becomes 3072; a
		 * NoSuchFieldError or NullPointerException leaves -1.
		 */
		static long getAvailableMemoryMb(Context context) {
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			long availMemMb = -1; // failed to get memory value, returns unknown
			try {
				actManager.getMemoryInfo(memInfo);
				availMemMb = memInfo.availMem / (0x100000);
			} catch (NoSuchFieldError e) {
			} catch (NullPointerException e) {
			}
			return availMemMb;
		}

		static long getTotalMemoryMb(Context context) {
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			long totalMemMb = -1; // failed to get memory value, returns unknown
			try {
				actManager.getMemoryInfo(memInfo);
				totalMemMb = memInfo.totalMem / (0x100000);
			} catch (NoSuchFieldError e) {
			} catch (NullPointerException e) {
			}
			return totalMemMb;
		}

		/**
		 * Counts only the headroom the heap can still grow into, maxMemory minus totalMemory; free
		 * space already inside totalMemory is not included, so max 256 MiB and total 64 MiB give
		 * 192.
		 */
		static long getFreeJavaHeapMb() {
			return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (0x100000);
		}

		static long getMaxJavaHeapMb() {
			return Runtime.getRuntime().maxMemory() / (0x100000);
		}

		/**
		 * @param context
		 * @return PackageInfo, may NULL
		 */
		static PackageInfo getPackageInfo(Context context) {
			// Returns null when there is no PackageManager, when the app's own package is not
			// found (logged), or when the lookup throws any RuntimeException.
			PackageInfo pInfo = null;
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				try {
					pInfo = pm.getPackageInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					Logger.debug("Failed to find PackageInfo for current App : " + context.getPackageName());
				} catch (RuntimeException ex) {
				}
			}
			return pInfo;
		}

		/**
		 * Sizes external storage or the data partition from StatFs as block size times block
		 * count, then converts to MiB: 4096-byte blocks times 2,621,440 blocks is 10,737,418,240
		 * bytes, or 10240. A NoSuchMethodError leaves -1.
		 */
		static int getTotalStorageMb(boolean isExternalMem) {
			long totalSize = -1; // failed to get memory value, returns unknown
			StatFs stat;

			try {
				stat = getStatFs(isExternalMem);
				// Below API 18 only the int getters exist; the Long operand makes the product
				// long, so the multiplication itself does not overflow int.
				if (Build.VERSION.SDK_INT < 18) {
					@SuppressWarnings("deprecation")
					Long blockCount = Long.valueOf(stat.getBlockCount());
					totalSize = (stat.getBlockSize() * blockCount);
				} else {
					Long blockCount = Long.valueOf(stat.getBlockCountLong());
					totalSize = stat.getBlockSizeLong() * blockCount;
				}
				totalSize = totalSize / (0x100000);

			} catch (NoSuchMethodError e) {
			}
			return (int) totalSize;
		}

		/**
		 * Same computation as getTotalStorageMb but over available blocks, the free space usable
		 * by the app.
		 */
		static int getAvailableStorageMb(boolean isExternalMem) {
			long availSize = -1; // failed to get memory value, returns unknown
			StatFs stat;

			try {
				stat = getStatFs(isExternalMem);
				if (Build.VERSION.SDK_INT < 18) {
					@SuppressWarnings("deprecation")
					Long availBlocks = Long.valueOf(stat.getAvailableBlocks());
					availSize = (stat.getBlockSize() * availBlocks);
				} else {
					Long availBlocks = Long.valueOf(stat.getAvailableBlocksLong());
					availSize = stat.getBlockSizeLong() * availBlocks;
				}
				availSize = availSize / (0x100000);

			} catch (NoSuchMethodError e) {
			}
			return (int) availSize;
		}

		/**
		 * Block size of the data partition, or 4096 when a getter is missing; readLogcat uses it
		 * as its reader buffer size.
		 */
		static int getStorageBlockSize() {
			long blockSize = 4096; // failed to get value, returns default value
			StatFs stat;

			try {
				stat = getStatFs(false);
				if (Build.VERSION.SDK_INT < 18) {
					@SuppressWarnings("deprecation")
					int sBlockSize = stat.getBlockSize();
					blockSize = sBlockSize;

				} else {
					blockSize = stat.getBlockSizeLong();
				}
			} catch (NoSuchMethodError e) {
			}
			return (int) blockSize;
		}

		private static StatFs getStatFs(boolean isExternalPath) {
			String storagePath;

			if (isExternalPath) {
				storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				storagePath = Environment.getDataDirectory().getPath();
			}
			return new StatFs(storagePath);
		}

		/**
		 * Compresses the string's bytes in the platform default charset; the output buffer starts
		 * at the character count and grows as needed, and an IOException yields an empty array.
		 */
		static byte[] gzipString(String rawString) {
			byte[] data = null;

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(rawString.length());
				GZIPOutputStream gos;
				gos = new GZIPOutputStream(bos);
				gos.write(rawString.getBytes());
				// Closing the gzip stream writes its trailer, so the bytes must be taken only
				// after this step or the output would be cut short.
				gos.close();

				data = bos.toByteArray();
				bos.close();
			} catch (IOException e) {
				// Never occur situation
				data = new byte[0];
			}
			return data;
		}

		/**
		 * Same as gzipString but compresses the given bytes as they are, with no charset step.
		 */
		static byte[] gzipBytes(byte[] rawBytes) {
			byte[] data = null;

			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream(rawBytes.length);
				GZIPOutputStream gos;
				gos = new GZIPOutputStream(bos);
				gos.write(rawBytes);
				gos.close();

				data = bos.toByteArray();
				bos.close();
			} catch (IOException e) {
				// Never occur situation
				data = new byte[0];
			}
			return data;
		}

		/**
		 * Streams the file through MD5 in 8 KB chunks and returns 32 lowercase hex digits; an
		 * empty string signals a missing algorithm, a missing file or a read error.
		 */
		static String getFileMd5(File file) {
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				return "";
			}

			InputStream is = null;
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				return "";
			}
			byte[] buffer = new byte[8192];
			int read = 0;
			String md5 = null;
			try {
				while ((read = is.read(buffer)) > 0) {
					digest.update(buffer, 0, read);
				}
				byte[] md5sum = digest.digest();
				// Signum 1 keeps the digest positive, but toString(16) drops leading zeros, so
				// %32s pads with spaces that become '0'; a digest starting with byte 0x0a prints
				// as 31 digits beginning with 'a' and is padded back to '0a...'.
				BigInteger bigInt = new BigInteger(1, md5sum);
				md5 = bigInt.toString(16);
				md5 = String.format("%32s", md5).replace(' ', '0');

			} catch (IOException e) {
				md5 = "";

			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					Logger.error("Failed to close inputstream. Exception message : " + e.getMessage());
				}
			}
			return md5;
		}

		/**
		 * Runs logcat for the last linesMaxLogcat lines with timestamps, merging its stderr into
		 * stdout, and appends a newline after each line; a count below 1 returns an empty string
		 * without starting a process, and on an IOException the lines read so far are returned.
		 */
		static String readLogcat(int linesMaxLogcat) {
			StringBuilder backtraceBuilder = new StringBuilder();
			if (linesMaxLogcat < 1) {
				return backtraceBuilder.toString();
			}

			try {
				Process logcatProc = new ProcessBuilder("logcat", "-v", "time", "-t", String.valueOf(linesMaxLogcat)).redirectErrorStream(true).start();

				String line;
				BufferedReader output = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), getStorageBlockSize());
				while ((line = output.readLine()) != null) {
					backtraceBuilder.append(line + "\n");
				}
				output.close();
				logcatProc.destroy();

			} catch (IOException e) {
				Logger.error("IO exception occurred. Exception message : " + e.getMessage());
			}
			return backtraceBuilder.toString();
		}

		/**
		 * Anything containing v7 becomes armeabi-v7a, anything containing aarch64 becomes
		 * arm64-v8a, and every other os.arch value keeps armeabi.
		 */
		static String getCpuAbi() {
			String cpuAbi = "armeabi";
			String cpuArch = System.getProperty("os.arch");
			if (cpuArch.contains("v7")) {
				cpuAbi = cpuAbi + "-v7a";
			} else if (cpuArch.contains("aarch64")) {
				// This flow is ARM64 architecture
				cpuAbi = "arm64-v8a";
			}
			return cpuAbi;
		}

		/**
		 * Builds a short title-plus-detail summary from a backtrace; a backtrace with no newline
		 * at all yields Unknown Exception, and the result is capped in length at the end.
		 */
		static String extractErrorSummary(String backtrace) {
			// backtrace example :
			//   java.lang.Error: FATAL EXCEPTION in Unity
			//   Unity version     : 2017.1.0p2
			//   Device model      : samsung SM-G930L
			//   Caused by: java.lang.NullPointerException: Attempt to invoke virtual method 'void android.app.Activity.startActivityForResult(android.content.Intent, int)' on a null object reference
			//   	at com.xxxx.xxxxx.xxxxxxxxxx.AndroidJNI.AttachCurrentThread(Native Method)
			//   ...More...

			String summary = "";
			// Ordinary traces use the first line as title and the second as detail: a first line X
			// followed by a tab-indented line 'at a.B.c(B.java:10)' gives 'X:', a newline, then
			// 'at a.B.c(B.java:10)'.
			int firstLineEnd = backtrace.indexOf('\n');
			if (firstLineEnd != -1) {
				String titleLine = backtrace.substring(0, firstLineEnd); // java.lang.Error: FATAL EXCEPTION in Unity
				final String unityErrorPrefix = "java.lang.Error: FATAL EXCEPTION";

				int headingLineEnd = firstLineEnd; // End of the title line; the detail msg line follows it, -1 if none
				String causedByMarker = "Caused by: ";

				// Unity fatal errors take the title from the first Caused by line and the detail
				// from the line after it; with no marker the Unity title stays and no detail is
				// added, and a marker with no newline after it gives Unknown Exception.
				if (titleLine.startsWith(unityErrorPrefix)) {
					headingLineEnd = -1;
					int causedByIdx = backtrace.indexOf(causedByMarker);
					if (causedByIdx != -1) {
						causedByIdx += causedByMarker.length();
						String causedByLine = backtrace.substring(causedByIdx); // java.lang.NullPointerException: Attempt to invoke virtual method 'void android.app.Activity.startActivityForResult(android.content.Intent, int)' on a null object reference
						headingLineEnd = causedByLine.indexOf('\n');

						if (headingLineEnd != -1) {
							titleLine = causedByLine.substring(0, headingLineEnd);
							// Turns the offset within causedByLine into an index in the whole
							// backtrace, so the detail lookup below starts right after that line.
							headingLineEnd += causedByIdx;
						} else {
							titleLine = "Unknown Exception";
						}
					}
				} else if (titleLine.startsWith("Native Crash Reason :")) {
					// Native crash summaries use only their first line, with no detail.
					headingLineEnd = -1;
				}

				titleLine = titleLine.trim();

				String descLine = "";
				if (headingLineEnd != -1) {
					// The detail line is taken only when a newline ends it, so a second line that
					// is also the unterminated last line gives no detail.
					int detailEnd = backtrace.substring(headingLineEnd + 1).indexOf('\n');
					if (detailEnd != -1) {
						String rawDescLine = backtrace.substring(headingLineEnd + 1, headingLineEnd + 1 + detailEnd);
						descLine = rawDescLine.trim();
					}
				}

				summary = titleLine.trim();
				if (descLine.length() > 0) {
					summary += ":\n" + descLine;
				}
			} else {
				summary = "Unknown Exception";
			}

			// Summaries up to 256 characters are kept whole; longer ones are cut to their first
			// 255 characters, so 300 characters become 255.
			final int SUMMARY_MAX_LEN = 255 + 1;

			if (summary.length() > SUMMARY_MAX_LEN) {
				summary = summary.substring(0, SUMMARY_MAX_LEN - 1);
			}
			return summary;
		}

		/**
		 * Base64.DEFAULT wraps output lines and ends with a newline; null or empty input gives an
		 * empty string.
		 */
		static String encodeBase64(byte[] rawData) {
			if (null != rawData && rawData.length != 0) {
				return Base64.encodeToString(rawData, Base64.DEFAULT);
			} else {
				return "";
			}
		}

		/**
		 * Reads the whole dump file and deletes it whether or not the read succeeded; a missing
		 * file or an IOException yields an empty array. Try-with-resources closes the stream
		 * before the finally block deletes the file.
		 */
		static byte[] readAndDeleteDumpFile(String dumpFilename) {
			File dumpFile = new File(dumpFilename);
			byte[] dumpData;

			if (dumpFile.exists()) {
				try (DataInputStream dumpFileDis = new DataInputStream(new FileInputStream(dumpFile))) {
					// available() on a file stream gives the bytes left to read, used here as the
					// file size.
					dumpData = new byte[dumpFileDis.available()];
					dumpFileDis.readFully(dumpData);
				} catch (IOException e) {
					Logger.error("Error to write dumpData. Error message : " + e.getMessage());
					dumpData = new byte[0];
				} finally {
					dumpFile.delete();
				}
			} else {
				dumpData = new byte[0];
			}
			return dumpData;
		}

		/**
		 * Reports root as soon as one of three checks hits, in order: test-keys in the build tags,
		 * one of the listed su paths existing, then which printing any line for su. Any Throwable
		 * in the last check, such as which being absent, gives false, and a started process is
		 * destroyed on every path.
		 */
		static boolean isDeviceRooted() {
			String tag = Build.TAGS;
			if (tag != null && tag.contains("test-keys")) {
				return true;
			}

			String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};

			for (String path : paths) {
				if (new File(path).exists()) {
					return true;
				}
			}

			Process proc = null;
			try {
				proc = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
				BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				return (in.readLine() != null);
			} catch (Throwable t) {
				return false;
			} finally {
				if (proc != null) {
					proc.destroy();
				}
			}
		}

		static String getTimeZoneOffset() {
			Date nowDate = Calendar.getInstance().getTime();
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("Z", Locale.US);
			// The Z pattern yields a sign and four digits such as +0900 or -0530, and splitting
			// after three characters gives +09:00 or -05:30.
			String result = simpleDateformat.format(nowDate);

			// Ex. "+0900"
			result = result.substring(0, 3) + ":" + result.substring(3);
			return result;
		}

		/**
		 * Depth-first walk collecting every file ending in .so under path, subdirectories
		 * included; when listFiles returns null the NullPointerException goes to the caller, which
		 * hashSharedLibraries turns into an empty map.
		 */
		private static List<File> listSharedLibraries(File path) {
			List<File> sharedLibsList = new ArrayList<File>();

			File[] subPathList = path.listFiles();
			for (File subPath : subPathList) {
				if (subPath.isDirectory()) {
					sharedLibsList.addAll(listSharedLibraries(subPath));
				} else if (subPath.getName().endsWith(".so")) {
					sharedLibsList.add(subPath);
				}
			}
			return sharedLibsList;
		}

		/**
		 * Maps each library's bare file name to its MD5 hex; a later library with the same name in
		 * another subdirectory replaces the earlier entry, files whose hash is empty are left out,
		 * and any exception during the walk discards everything collected.
		 */
		static Map<String, String> hashSharedLibraries(String targetLibPath) {
			Map<String, String> sharedLibs;

			try {
				List<File> sharedLibsFileList = listSharedLibraries(new File(targetLibPath));
				sharedLibs = new HashMap<String, String>();

				for (File sharedLib : sharedLibsFileList) {
					String libHash = getFileMd5(sharedLib);
					if (TextUtils.isEmpty(libHash) == false) {
						sharedLibs.put(sharedLib.getName(), libHash);
					}
				}
			} catch (Exception e) {
				sharedLibs = new HashMap<String, String>();
			}
			return sharedLibs;
		}

		// Rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// The cast to T is erased at run time, so nothing is checked and the original
			// throwable propagates unchanged; the RuntimeException return type lets callers write
			// throw sneakyThrow(t) so the compiler sees the path end.
			throw (T) thrown;
		}
	}

	static class FileUtils {
		/**
		 * Deletes only an existing, readable file; null, missing or unreadable files give false
		 * without an attempt.
		 */
		static boolean deleteFileIfReadable(File fileToDelete) {
			if (fileToDelete != null && fileToDelete.exists() && fileToDelete.canRead()) {
				return fileToDelete.delete();
			}
			return false;
		}

		/**
		 * Copies an asset to filePath under the app files directory, creating parent directories
		 * only when the target does not exist yet and overwriting it otherwise; any Exception,
		 * including a missing asset, gives false.
		 */
		static boolean copyAsset(Context context, String assetFile, String filePath) {
			byte[] buf = new byte[1024];
			int len;
			try {
				InputStream is = context.getAssets().open(assetFile);

				File targetFile = new File(context.getFilesDir(), filePath);
				if (!targetFile.exists()) {
					targetFile.getParentFile().mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(targetFile);
				while ((len = is.read(buf)) >= 0) {
					fos.write(buf, 0, len);
				}

				fos.close();
				is.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Same byte copy as copyAsset from any source file to destFile, with the same
		 * parent-directory step and false on any Exception.
		 */
		static boolean copyFile(File srcFile, File destFile) {
			byte[] buf = new byte[1024];
			int len;
			try {
				InputStream is = new FileInputStream(srcFile);

				if (!destFile.exists()) {
					destFile.getParentFile().mkdirs();
				}

				FileOutputStream fos = new FileOutputStream(destFile);
				while ((len = is.read(buf)) >= 0) {
					fos.write(buf, 0, len);
				}

				fos.close();
				is.close();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		static String[] listCrashReports(Context context, String reportDir) {
			String[] stackTraces;
			// The leading slash does not make the child absolute; java.io.File resolves it under
			// getFilesDir(), giving files/nmscrash/<reportDir>.
			File parentDir = new File(context.getFilesDir(), "/nmscrash" + "/" + reportDir);

			// Ensure this directory exists.
			if (!parentDir.exists()) {
				Logger.warn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
				stackTraces = new String[0];

			} else {
				Logger.debug("Looking for files in " + parentDir.getAbsolutePath());

				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".stacktrace");
					}
				};
				// Returns bare names, not paths, of entries ending in .stacktrace; list() gives
				// null on an I/O error, which becomes an empty array like the missing-directory
				// case.
				stackTraces = parentDir.list(filter);
				if (null == stackTraces) {
					stackTraces = new String[0];
				}
			}
			return stackTraces;
		}

		/**
		 * Uses the same nmscrash/<reportDir> layout as listCrashReports; a failed delete is logged
		 * and a SecurityException is swallowed, both giving false.
		 */
		static boolean deleteCrashReport(Context context, String reportDir, String filename) {
			String filePath = "/nmscrash" + "/" + reportDir + "/" + filename;

			boolean deleted = false;
			File crashReportFile = new File(context.getFilesDir(), filePath);
			try {
				deleted = crashReportFile.delete();
				if (!deleted) {
					final String errorMessage = "Could not delete error report : " + filename;
					Logger.warn(errorMessage);
				}
			} catch (SecurityException e) {
			}
			return deleted;
		}

		/**
		 * Creates or overwrites nmscrash/<reportDir>/filename but does not create directories, so
		 * the report directory must already exist; IOExceptions reach the caller and the stream is
		 * closed either way.
		 */
		static void writeCrashReport(Context context, byte[] content, String reportDir, String filename) throws IOException {
			Logger.debug("Writting crash report file " + filename + ".");
			String filePath = "/nmscrash" + "/" + reportDir + "/" + filename;
			File crashReportFile = new File(context.getFilesDir(), filePath);

			try (FileOutputStream trace = new FileOutputStream(crashReportFile)) {
				trace.write(content);
			}
		}

		static void writeFile(byte[] content, File targetFile) throws IOException {
			Logger.debug("Writting file " + targetFile + ".");
			// A null target is only logged, with nothing written; otherwise the file is created or
			// replaced with content.
			if (targetFile != null) {
				FileOutputStream trace = new FileOutputStream(targetFile);
				trace.write(content);
				trace.close();
			}
		}

		static byte[] readCrashReport(Context context, String reportDir, String filename) {
			// Builds the same path as writeCrashReport by string concatenation instead of a parent
			// File, then reads it with readFileBytes.
			String filePath = context.getFilesDir() + "/nmscrash" + "/" + reportDir + "/" + filename;
			File crashReportFile = new File(filePath);
			return readFileBytes(crashReportFile);
		}

		static byte[] readFileBytes(File targetFile) {
			byte[] fileContent;

			if (targetFile.exists() && targetFile.canRead()) {
				// The array is sized from length(); a missing or unreadable file, or any exception
				// while reading, gives an empty array.
				fileContent = new byte[(int) targetFile.length()];
				try {
					final FileInputStream input = new FileInputStream(targetFile);
					input.read(fileContent);
					input.close();
				} catch (Exception e) {
					fileContent = new byte[0];
				}
			} else {
				fileContent = new byte[0];
			}
			return fileContent;
		}

		/**
		 * Returns null when the file cannot be opened or read, since the IOException is swallowed;
		 * an IllegalArgumentException from a bad escape in parseProperties is not caught and
		 * reaches the caller.
		 */
		static Map<String, Object> loadProperties(Context context, String reportDir, String propertiesFilename) {
			Map<String, Object> props = null;
			String filePath = context.getFilesDir() + "/nmscrash" + "/" + reportDir + "/" + propertiesFilename;
			try {
				File propertiesFile = new File(filePath);
				FileInputStream propetiesFileInputStream = new FileInputStream(propertiesFile);
				BufferedInputStream inputStream = new BufferedInputStream(propetiesFileInputStream, 8 * 1024);
				// Marking with Integer.MAX_VALUE lets reset() rewind to the start however far
				// hasBinaryHeader reads, the buffer growing as needed.
				inputStream.mark(Integer.MAX_VALUE);
				boolean binFormat = hasBinaryHeader(inputStream);
				inputStream.reset();

				// The header test only picks the charset, UTF-8 for text and the platform default
				// when the 0x15 marker was found; the same parser reads both.
				if (!binFormat) {
					InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
					props = parseProperties(streamReader);
				} else {
					InputStreamReader streamReader = new InputStreamReader(inputStream);
					props = parseProperties(streamReader);
				}
				inputStream.close();

			} catch (IOException e) {
			}
			return props;
		}

		/**
		 * Scans from the start for the first decisive byte: 0x15 means true; end of stream, '#',
		 * newline or '=' means false; every other byte is skipped.
		 */
		private static boolean hasBinaryHeader(BufferedInputStream propetiesInputStream) throws IOException {
			int ch = -1;

			do {
				ch = (byte) propetiesInputStream.read();

				switch (ch) {
					case 0x15: // Ctrl+U
						return true;

					case -1: // EOF (not found)
					case '#':
					case '\n':
					case '=':
						return false;

					default:
						break;
				}
			} while (true);
		}

		/**
		 * Parses properties-style text and returns the information as a map with keys and values as Strings.
		 *
		 * @param inStreamReader
		 *            , properties text reader.
		 * @return Map<String, Object>
		 * @throws IOException
		 * @throws IllegalArgumentException
		 *             if encounters a bad unicode escape
		 */

		private static synchronized Map<String, Object> parseProperties(Reader inStreamReader) throws IOException {
			// Parses one character at a time, with a mode that remembers escapes and
			// continuations: SLASH follows a backslash, UNICODE collects the hex digits of a
			// backslash-u escape, CONTINUE waits for the LF of an escaped CRLF, DELIM means
			// whitespace has ended the key, and KEY_DONE skips leading whitespace on a continued
			// line. Being static synchronized, all calls are serialized on the FileUtils class
			// lock.
			final int NONE = 0, SLASH = 1, UNICODE = 2, CONTINUE = 3, DELIM = 4, KEY_DONE = 5;
			final Map<String, Object> props = new HashMap<String, Object>();

			// standard properties objects are string to string mappings
			int mode = NONE, unicode = 0, count = 0;

			char ch;
			// buf holds the current line's key followed by its value; keylimit is the key's length
			// within it, -1 until a separator or key-ending whitespace is seen, and firstChar
			// marks the start of a line for comment detection.
			char[] buf = new char[40];
			int offset = 0, keylimit = -1, keyLen;
			boolean firstChar = true;
			BufferedReader reader = new BufferedReader(inStreamReader, 8192);

			int ci;
			while (true) {
				ci = reader.read();
				if (ci == -1) {
					break;
				}
				ch = (char) ci;

				// Grows before each possible write so buf[offset] is always in range; capacity
				// doubles from 40 to 80, 160 and so on.
				if (offset == buf.length) {
					char[] newBuf = new char[buf.length * 2];
					System.arraycopy(buf, 0, newBuf, 0, offset);
					buf = newBuf;
				}

				if (mode == UNICODE) {
					int digit = Character.digit(ch, 16);
					if (digit >= 0) {
						// Each hex digit shifts four bits in; digits 0, 0, 4, 1 build 0x41, and
						// after the fourth the character 'A' is appended. A non-hex character
						// before the fourth digit throws.
						unicode = (unicode << 4) + digit;
						if (++count < 4) {
							continue;
						}
					} else if (count <= 4) {
						throw new IllegalArgumentException("luni.09"); //$NON-NLS-1$
					}
					mode = NONE;
					buf[offset++] = (char) unicode;
					if (ch != '\n' && ch != '\u0085') {
						continue;
					}
					// fall into next if block
				}

				// After a backslash, line terminators continue the logical line, b, f, n, r and t
				// become control characters, u starts a Unicode escape, and any other character,
				// such as a colon, equals sign, space or backslash, is kept literally and never
				// separates.
				if (mode == SLASH) {
					mode = NONE;
					switch (ch) {
						case '\r':
							mode = CONTINUE; // Look for a following \n
							continue;
						case '\u0085':
						case '\n':
							mode = KEY_DONE; // Skip leading whitespace on the next line
							continue;
						case 'b':
							ch = '\b';
							break;
						case 'f':
							ch = '\f';
							break;
						case 'n':
							ch = '\n';
							break;
						case 'r':
							ch = '\r';
							break;
						case 't':
							ch = '\t';
							break;
						case 'u':
							mode = UNICODE;
							unicode = count = 0;
							continue;
					}
				} else {
					switch (ch) {
						case '#':
						case '!':
							// A '#' or '!' starts a comment only as the first non-whitespace
							// character of a line; the rest of the line is read and dropped, and
							// firstChar stays true for the next line.
							if (firstChar) {
								while (true) {
									ci = reader.read();
									if (ci == -1) {
										break;
									}
									ch = (char) ci;

									if (ch == '\r' || ch == '\n') {
										break;
									}

									if (ch == '\u0085') {
										break;
									}
								}
								continue;
							}
							break;

						// An LF right after an escaped CR completes the CRLF continuation; any
						// other terminator ends the logical line and stores its entry.
						case '\n':
							if (mode == CONTINUE) {
								mode = KEY_DONE;
								continue;
							}

							// fall into next if block
						case '\u0085':
						case '\r':
							mode = NONE;
							firstChar = true;
							// A blank line stores nothing; offset == 0 with keylimit == 0 keeps a
							// line holding only a separator, storing an empty key and value.
							// Without a separator keylimit becomes offset, so the whole line is
							// the key with an empty value, and a duplicate key keeps its last
							// value.
							if (offset > 0 || (offset == 0 && keylimit == 0)) {
								if (keylimit == -1) {
									keylimit = offset;
								}

								String keyString = new String(buf, 0, offset);
								String valueString = new String(buf, keylimit, offset - keylimit);
								props.put(keyString.substring(0, keylimit), valueString);
								keylimit = -1;
								offset = 0;
							}
							continue;

						// A backslash after key-ending whitespace marks the key end first, so the
						// escaped character starts the value.
						case '\\':
							if (mode == DELIM) {
								keylimit = offset;
							}
							mode = SLASH;
							continue;

						// Only the first unescaped ':' or '=' separates; later ones go into the
						// value, so a=b=c maps a to b=c.
						case ':':
						case '=':
							if (keylimit == -1) {
								keylimit = offset;
								mode = NONE;
								continue;
							}
							break;
					}

					// Whitespace is dropped at line start, right after the key ends and at the
					// start of a continued line; inside the key it ends the key by entering DELIM,
					// and elsewhere it is kept, so trailing spaces stay in the value.
					if (Character.isWhitespace(ch)) {
						if (mode == CONTINUE) {
							mode = KEY_DONE;
						}
						if (offset == 0 || offset == keylimit || mode == KEY_DONE) {
							continue;
						}
						if (keylimit == -1) {
							mode = DELIM;
							continue;
						}
					}

					if (mode == KEY_DONE || mode == CONTINUE) {
						mode = NONE;
					}
				}

				if (firstChar) {
					firstChar = false;
				}
				// A non-separator character after key-ending whitespace starts the value: for
				// 'name Bob' the space enters DELIM and 'B' sets keylimit to 4, giving key name
				// and value Bob; for 'name = Bob' the '=' sets keylimit instead and the spaces
				// around it are dropped.
				if (mode == DELIM) {
					keylimit = offset;
					mode = NONE;
				}
				buf[offset++] = ch;
			}

			// At end of input an unfinished Unicode escape throws, and a last line with no
			// terminator is still stored with the same key/value split.
			if (mode == UNICODE && count <= 4) {
				throw new IllegalArgumentException("luni.08"); //$NON-NLS-1$
			}
			keyLen = keylimit;
			if (keyLen == -1 && offset > 0) {
				keyLen = offset;
			}
			if (keyLen >= 0) {
				String keyString = new String(buf, 0, offset);
				String valueString = new String(buf, keyLen, offset - keyLen);
				// Input ending right after a backslash leaves SLASH mode, and the value then gets
				// a NUL character appended.
				props.put(keyString.substring(0, keyLen), mode == SLASH ? valueString + "\0" : valueString);
			}
			return props;
		}
	}

	static class ReflectionUtils {
		/**
		 * Makes the field accessible and reads it from obj, which may be null for a static field;
		 * a null field or either caught exception gives null, the exception being logged.
		 */
		static Object getFieldValue(Field field, Object obj) {
			Object object = null;
			if (field != null) {
				field.setAccessible(true);

				try {
					object = field.get(obj);
				} catch (IllegalAccessException e) {
					// 1. if this Field object is enforcing Java language
					// access control and the underlying Field is inaccessible.

					// 2. if the specified object is not an instance of the
					// class or interface declaring the underlying field
					object = null;
					Logger.error("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
				} catch (IllegalArgumentException e) {
					// 3. if the underlying field is static and the specified
					// object is non-null
					object = null;
					Logger.error("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
				}
			}
			return object;
		}

		/**
		 * Returns the first field declared on clazz itself, not inherited, whose type is type or a
		 * subtype, made accessible, or null; getDeclaredFields has no specified order, so with
		 * several matches which one is found is not guaranteed.
		 */
		static Field findFieldByType(Class<?> clazz, Class<?> type) {
			Field field = null;
			Field[] fields = clazz.getDeclaredFields();

			for (Field f : fields) {
				if (type.isAssignableFrom(f.getType())) {
					field = f;
					break;
				}
			}

			if (field != null) {
				field.setAccessible(true);
			}
			return field;
		}

		/**
		 * Returns null for a null class or empty name. An explicit null paramTypes matches by name
		 * alone, returning the first declared method with that name whatever its parameters;
		 * calling with no varargs passes an empty array instead, which looks up the no-argument
		 * method exactly. Only methods declared on clazz itself are searched, and a match is made
		 * accessible.
		 */
		static Method findMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
			Method method = null;

			if (clazz == null || TextUtils.isEmpty(methodName)) {
				return method;
			}

			if (paramTypes == null) {
				for (Method m : clazz.getDeclaredMethods()) {
					if (m.getName().equals(methodName)) {
						m.setAccessible(true);
						return m;
					}
				}
				return null;
			}

			try {
				method = clazz.getDeclaredMethod(methodName, paramTypes);
			} catch (NoSuchMethodException e) {
				Logger.error("NoSuchMethodException Occurred ReflectionUtils.getMethod. Error Message : " + e.getMessage());
				method = null;
			}

			if (method != null) {
				method.setAccessible(true);
			}
			return method;
		}

		/**
		 * False for null; otherwise the component's own isEnabled answer.
		 */
		static boolean isAvailable(BaseComponent compnt) {
			return compnt != null && compnt.isEnabled();
		}
	}

	static class ResourceUtils {
		/**
		 * Each lookup resolves a resource by name within the app's own package through
		 * getIdentifier, which returns 0 when no resource of that type and name exists.
		 */
		static int getStringId(Context context, String stringKey) {
			return context.getResources().getIdentifier(stringKey, "string", context.getPackageName());
		}

		static int getViewId(Context context, String viewKey) {
			return context.getResources().getIdentifier(viewKey, "id", context.getPackageName());
		}

		static int getLayoutId(Context context, String layoutKey) {
			return context.getResources().getIdentifier(layoutKey, "layout", context.getPackageName());
		}
	}
}
