/*
 * Tests TalkContent media uploads against the HTTP server run by StandIns. Each upload targets the
 * room tagged guild, and its outcome arrives through the content listener into a shared reference
 * that the helpers wait on. Two content providers serve files by Uri, one with a size column and
 * one as an unsized stream. Together the tests cover an upload by path, by a sized Uri and by an
 * unsized Uri, a server error status, and a byte array over the size limit.
 */
package com.zalvovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TalkContentTest {

    /**
     * The last result the content listener delivered; reset to null before each upload so the wait
     * sees only the new one.
     */
    private final AtomicReference<Map<String, Object>> uploaded = new AtomicReference<>();

    /** Uploads to the room "guild" and returns what the listener got, whatever the result. */
    private Map<String, Object> uploadResult(Object... keysAndValues) {
        Talk.TalkRoomID room = new Talk.TalkRoomID();
        room.setRoomTag("guild");
        Map<String, Object> args = TestSession.args(keysAndValues);
        // Added after the caller's pairs, so every upload goes to the room tagged guild whatever
        // the caller passed.
        args.put("talkRoomID", room);
        uploaded.set(null);
        // Only a positive return is accepted here; the outcome itself is awaited below.
        assertTrue(TalkContent.execute(TalkContent.Action.UPLOAD_MEDIA_FILE, args) > 0);
        assertTrue(StandIns.waitFor(() -> uploaded.get() != null));
        return uploaded.get();
    }

    private Map<String, Object> upload(Object... keysAndValues) {
        Map<String, Object> result = uploadResult(keysAndValues);
        // The whole result map is the assertion message, so a failed upload shows its result in
        // the test output.
        assertTrue(result.toString(), ((Result) result.get("result")).isSuccess());
        return result;
    }

    /** A gallery-like provider: content://picked/<name> is the file of that name in the cache dir. */
    public static class PickedFiles extends ContentProvider {
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the SIZE column, holding the file's length, e.g. 3000 in the upload test.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * A streaming provider: no size column, and a stream that reports no available bytes, as pipes
     * do (here a /proc file, the same for every read).
     */
    public static class StreamedFiles extends PickedFiles {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A display name but no SIZE column, so the upload cannot learn the length from the
            // query.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"version"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens /proc/version, whatever its path.
            return ParcelFileDescriptor.open(new File("/proc/version"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** T29: a file uploaded by path and by a content Uri is stored byte for byte under its name, and its URL comes back. */
    @Test
    public void uploadMediaFile() throws Exception {
        Activity activity = TestSession.start();
        TalkContent.setTalkContentListener((id, args) -> uploaded.set(args));
        byte[] bytes = new byte[3000];
        // Byte i is i*7 cut to 8 bits (i=37 gives 259, stored as 3), so a shifted or reordered
        // copy would not compare equal.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        File file = new File(activity.getCacheDir(), "picked");
        Files.write(file.toPath(), bytes);

        // By path: the URL is baseUrl/file/talk/<game code>/guild/ plus the given name and the
        // file type's extension, here photo.png.
        String url = (String) upload("filePath", file.getPath(), "fileType", TalkContent.FileType.IMAGE_PNG, "fileName", "photo").get("downloadUrl");
        assertEquals(StandIns.baseUrl + "/file/talk/" + Configuration.getGameCode() + "/guild/photo.png", url);
        assertArrayEquals(bytes, new URL(url).openStream().readAllBytes());

        // Registers the provider under authority picked, so the Uri below resolves to the file
        // written above.
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        Map<String, Object> byUri = upload("fileUri", Uri.parse("content://picked/picked"), "fileType", TalkContent.FileType.VIDEO_MP4, "fileName", "clip");
        assertTrue(((String) byUri.get("downloadUrl")).endsWith("/guild/clip.mp4"));
        // The reported size equals the provider's SIZE value, 3000.
        assertEquals(bytes.length, byUri.get("fileSize"));
        assertArrayEquals(bytes, new URL((String) byUri.get("downloadUrl")).openStream().readAllBytes());

        Robolectric.setupContentProvider(StreamedFiles.class, "streamed");
        Map<String, Object> streamed = upload("fileUri", Uri.parse("content://streamed/version"), "fileType", TalkContent.FileType.IMAGE_PNG, "fileName", "streamed");
        // Compares with a new read of /proc/version, which yields the same bytes on each read.
        assertArrayEquals(Files.readAllBytes(new File("/proc/version").toPath()), new URL((String) streamed.get("downloadUrl")).openStream().readAllBytes());
    }

    /** An error status without a body reaches the listener as a failed upload. */
    @Test
    public void uploadToABusyServer() throws Exception {
        StandIns.start();
        // Reads the whole request body before answering 503; a length of -1 sends the status with
        // no response body.
        StandIns.http.createContext("/busy/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // Points uploads at the failing context; the finally block restores the base URL and
        // removes the context so later tests upload normally.
        StandIns.urls.put("fileServerUrl", StandIns.baseUrl + "/busy");
        try {
            TestSession.start();
            TalkContent.setTalkContentListener((id, args) -> uploaded.set(args));
            // uploadResult rather than upload, since this result is expected to fail; the data
            // goes as fileBinary with no path or Uri.
            Map<String, Object> busy = uploadResult("fileType", TalkContent.FileType.IMAGE_PNG, "fileBinary", new byte[]{1, 2, 3});
            // a failed connection (65539), not a crashed task reported as "user canceled." (131073)
            assertEquals(65539, ((Result) busy.get("result")).getCode());
        } finally {
            StandIns.urls.put("fileServerUrl", StandIns.baseUrl);
            StandIns.http.removeContext("/busy/");
        }
    }

    /** A file over talkFileUploadMaxSize (10 MB from the URL table) is refused before any upload. */
    @Test
    public void uploadOverTheSizeLimit() throws Exception {
        TestSession.start();
        Talk.TalkRoomID room = new Talk.TalkRoomID();
        room.setRoomTag("guild");
        // 10 * 1024 * 1024 + 1 = 10485761 bytes, one over the limit; execute returns -7 at once,
        // so no listener result is awaited.
        assertEquals(-7, TalkContent.execute(TalkContent.Action.UPLOAD_MEDIA_FILE, TestSession.args("talkRoomID", room,
                "fileType", TalkContent.FileType.IMAGE_JPEG, "fileBinary", new byte[10 * 1024 * 1024 + 1])));
    }
}
