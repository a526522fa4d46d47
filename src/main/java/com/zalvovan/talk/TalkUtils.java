package com.zalvovan.talk;

import android.content.Context;
import android.util.Log;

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

		try {
			bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

    public static void run(Runnable task) {
        receiveExecutor.execute(task);
    }
}
