/*
 * Filters chat text through a native matcher loaded with a per-language binary table of
 * prohibited-word states. On the first init, or when convert sees a new language,
 * initProhibitedWords records the language, sets the matching mode, loads a table and passes it to
 * the native side with the replacement mark. refreshProhibitedWords then compares the session's
 * download file name with the stored one and may fetch a newer table in the background.
 * selectedLanguage and isInit decide when a reload happens.
 */
package com.zalvovan.talk;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TalkProhibitedWords {
    public final String TAG = TalkProhibitedWords.class.getSimpleName();
    /**
     * Set at the end of initProhibitedWords even when no table loaded, so init() loads at most
     * once; later reloads come only from convert.
     */
    private boolean isInit;
    private final String PROHIBITED_FILE_NAME = "prohibited_words_binary_550";

    /**
     * Replacement mark handed to the native side; stays "*" until the session supplies a non-empty
     * talkProhibitedMark, then keeps the last such value.
     */
    public String convertedString = "*";

    /**
     * Language of the table now in the native matcher; convert compares against it, ignoring case,
     * to decide whether to reload.
     */
    private String selectedLanguage;

    static {
        // Loads the library behind the static native methods when the class loads, before any of
        // them can be called.
        System.loadLibrary("talk");
    }

    /**
     * Returns true, meaning whole-word matching, for every language except the five listed, and
     * also when no language is set.
     */
    private boolean checkOnlyWholeWords() {
        boolean onlyWholeWords = true;

        if (!TextUtils.isEmpty(selectedLanguage)) {
            // 단어 단위로 검색을 해야하는 지 체크하기 위한 test
            // onlyWholeWords == true - 문장에서 단어 단위로 비교
            // onlyWholeWords == false - 문장에 금칙어가 포함되었는지 비교
            switch (selectedLanguage) {
                // These four cases have no break, so they fall through past the block comment into
                // case th and all five get false.
                case "ko":
                case "ja":
                case "zh-Hant":
                case "zh-Hans":
                    /*
                    이 언어들은 단어 단위로 구분되지 않기에
                    비속어 리스트와 말풍선의 전체 문자열을 비교한다.
                     */
                case "th":
                    onlyWholeWords = false;
                    break;
            }
        }
        return onlyWholeWords;
    }

    /**
     * Prefers the file saved in app storage, but only when the language in its name matches
     * selectedLanguage; if that gives null or an empty array it falls back to the bundled raw
     * resource. Returns null without a context or when neither source can be read.
     */
    private byte[] getProhibitedStates() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.e(TAG, "context is null");
            return null;
        }

        byte[] prohibitedStates = null;

        String prohibitedFileName = TalkDataManager.getProhibitedFileName(context);

        Log.v(TAG, "prohibitedFileName: " + prohibitedFileName);

        if (!TextUtils.isEmpty(prohibitedFileName) && TalkUtils.fileExists(context, prohibitedFileName)) {

            // Takes the text between the last underscore and the final four characters, e.g. a
            // name ending in _en.bin gives en.
            String filenameLanguage = prohibitedFileName.substring(prohibitedFileName.lastIndexOf("_") + 1, prohibitedFileName.length() - 4);
            Log.v(TAG, "language: " + selectedLanguage + ", filenameLanguage: " + filenameLanguage);

            if (selectedLanguage.equalsIgnoreCase(filenameLanguage)) {
                Log.v(TAG, "prohibitedWords read from file");

                try {
                    InputStream inputStream = context.openFileInput(prohibitedFileName);
                    if (inputStream != null) {
                        prohibitedStates = TalkUtils.getByteArrayFromInputStream(inputStream);
                        inputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (prohibitedStates == null || prohibitedStates.length <= 0) {

            String defaultFileName = "";
            // Raw resource names may not hold hyphens or uppercase letters, so the Chinese
            // variants get lowercase underscore suffixes, e.g. zh-Hans gives
            // prohibited_words_binary_550_zh_hans.bin, while en gives
            // prohibited_words_binary_550_en.bin.
            if (selectedLanguage.equals("zh-Hans")) {
                defaultFileName = PROHIBITED_FILE_NAME + "_zh_hans.bin";
            } else if (selectedLanguage.equals("zh-Hant")) {
                defaultFileName = PROHIBITED_FILE_NAME + "_zh_hant.bin";
            } else {
                defaultFileName = PROHIBITED_FILE_NAME + "_" + selectedLanguage + ".bin";
            }

            InputStream inputStream = null;

            try {
                // Looked up by the name without .bin; a missing resource throws NotFoundException
                // and leaves inputStream null.
                inputStream = context.getResources().openRawResource(Utils.getResourceId(context, "raw", defaultFileName.replace(".bin", "")));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            if (inputStream == null) {
                Log.e(TAG, "prohibitedWords is null or empty");
            }

            Log.v(TAG, "prohibitedWords read from default");

            // A null stream makes this return null, so the method returns null too.
            prohibitedStates = TalkUtils.getByteArrayFromInputStream(inputStream);

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return prohibitedStates;
    }

    /**
     * selectedLanguage must be set first, as checkOnlyWholeWords, getProhibitedStates and
     * refreshProhibitedWords all read it.
     */
    private void initProhibitedWords(String language) {
        Log.v(TAG, "initProhibitedWords start");
        selectedLanguage = language;
        Log.v(TAG, "language " + selectedLanguage);

        boolean onlyWholeWords = checkOnlyWholeWords();
        if (onlyWholeWords) {
            Log.v(TAG, "onlyWholeWords option was set true");
            TalkProhibitedWords.setOnlyWholeWords(true);
        } else {
            Log.v(TAG, "onlyWholeWords option was set false");
            TalkProhibitedWords.setOnlyWholeWords(false);
        }

        byte[] prohibitedStates = getProhibitedStates();

        String prohibitedMark = SessionImpl.getInstance().getUrl("talkProhibitedMark");
        if (!TextUtils.isEmpty(prohibitedMark)) {
            convertedString = prohibitedMark;
        }

        Log.v(TAG, "prohibitedMark: " + convertedString);

        // With a null table the native side gets no new states, yet isInit is still set below, so
        // init() will not retry.
        if (prohibitedStates != null) {
            TalkProhibitedWords.initProhibitedStates(ConfigurationImpl.getInstance().getUseLog(), prohibitedStates, prohibitedStates.length, convertedString);
        } else {
            Log.w(TAG, "prohibitedStates array is null");
        }

        isInit = true;
        Log.v(TAG, "initProhibitedWords end");
    }

    public void init() {

        if (isInit) {
            Log.v(TAG, "already init");
        } else {
            initProhibitedWords(Talk.getISO2LanguageCode());
            refreshProhibitedWords();
        }
    }

    /**
     * The URL key carries selectedLanguage as a suffix, so this must run after initProhibitedWords
     * has set it.
     */
    private void refreshProhibitedWords() {
        String prohibitedWordsStatesUrl = SessionImpl.getInstance().getUrl("prohibitedWordsStates_" + selectedLanguage);
        if (TextUtils.isEmpty(prohibitedWordsStatesUrl)) {
            Log.w(TAG, "prohibitedWordsStatesUrl is not invalid");
            return;
        } else {
            Log.v(TAG, "prohibitedWordsUrl : " + prohibitedWordsStatesUrl);
        }

        int lastIndexOf = prohibitedWordsStatesUrl.lastIndexOf("/");
        Log.v(TAG, "lastIndexOf : " + lastIndexOf);
        // The last path segment becomes the local file name, e.g. a URL ending in /words_en.bin
        // gives words_en.bin.
        String fileName = prohibitedWordsStatesUrl.substring(lastIndexOf + 1);
        Log.v(TAG, "fileName : " + fileName);

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        String prohibitedFileName = TalkDataManager.getProhibitedFileName(context);

        if (TextUtils.isEmpty(prohibitedFileName) || !fileName.equalsIgnoreCase(TalkDataManager.getProhibitedFileName(context))) {
	 		/* 비속어 리스트가 업데이트 되었다. */
            FileAsyncTask fileAsyncTask = new FileAsyncTask(prohibitedWordsStatesUrl, fileName);
            // The task only saves the file and its name; the new table reaches the native side on
            // a later initProhibitedWords whose language matches the name.
            fileAsyncTask.execute();
        } else {
            Log.v(TAG, "latest version");
        }
    }

    /**
     * Fetches one file by HTTP GET into app-private storage off the main thread and stores its
     * name once the copy completes.
     */
    private class FileAsyncTask extends AsyncTask<Void, Void, Void> {

        private String fileUrl;
        private String fileName;

        public FileAsyncTask(String fileUrl, String fileName) {
            this.fileUrl = fileUrl;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context == null) {
                Log.e(TAG, "context is null");
                return null;
            }

            URL url = null;
            HttpURLConnection conn = null;

            try {
                url = new URL(fileUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // conn is null only if the URL was malformed or openConnection failed; a failed
            // connect leaves it set, and getInputStream then throws into the IOException handler.
            if (conn == null) {
                return null;
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                inputStream = conn.getInputStream();
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                byte[] bytes = new byte[1024];
                int receiveLength = 0;

                while ((receiveLength = inputStream.read(bytes)) > 0) {
                    outputStream.write(bytes, 0, receiveLength);
                }

                // Closed here so the data is written before the name is stored; the second close
                // in finally has no effect on a closed stream.
                inputStream.close();
                outputStream.close();

                // only remember the file once it was downloaded completely
                Log.v(TAG, "file saved : " + fileName);
                TalkDataManager.setProhibitedFileName(context, fileName);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }

            return null;
        }

    }

    /**
     * Returns null or empty text unchanged. An empty language means the app's language; a language
     * other than selectedLanguage reloads the table and starts a refresh before the text is
     * parsed.
     */
    public String convert(String strTalk, String language) {
        if (!TextUtils.isEmpty(strTalk)) {
            if(TextUtils.isEmpty(language)) {
                language = Talk.getISO2LanguageCode();
            }

            if (!language.equalsIgnoreCase(selectedLanguage)) {
                initProhibitedWords(language);
                refreshProhibitedWords();
            }

            strTalk = TalkProhibitedWords.parseText(strTalk);
        }

        return strTalk;
    }

    /**
     * Static, so all instances share one native matcher; it receives the whole array, its length
     * and the mark.
     */
    public static native void initProhibitedStates(boolean isUseLog, byte[] byteprohibitedStates, int nStatesSize, String strConverted);

    public static native String parseText(String text);

    public static native void setOnlyWholeWords(boolean bOnlyWholeWords);
}
