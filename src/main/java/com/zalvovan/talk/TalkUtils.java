package com.zalvovan.talk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TalkUtils {
	private static String TAG = TalkUtils.class.getSimpleName();
    private static ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();

	static boolean fileExists(Context context, String fileName) {
		boolean result = false;

		if (context == null) {
			result = false;
		} else {
			File file = new File(context.getFilesDir(), fileName);
			result = file.exists();
		}

		return result;
	}

	static byte[] getByteArrayFromInputStream(InputStream inputStream) {
		if (inputStream == null) {
			Log.e(TAG, "inputStream is null");
			return null;
		}

		byte[] bytes = null;

		// The stream is read to its end: available() is only an estimate, and one read may return
		// fewer bytes. On an error the result stays null rather than a partly filled array.
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			bytes = outputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

    public static void run(Runnable task) {
        receiveExecutor.execute(task);
    }
}
