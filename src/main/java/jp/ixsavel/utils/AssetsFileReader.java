/*
 * Reads files bundled in the app's assets into a byte array, a String, a list of lines or a
 * decoded Bitmap, opening each through the context's AssetManager. Every public reader opens its
 * stream with openInputStream and moves the data through one of the two copy loops or a
 * BufferedReader. It then closes its streams with closeQuietly in a finally block, so they are
 * released whether copying succeeds or throws. I/O failures reach the caller as IOException,
 * except in getBitmap, which turns them into null.
 */
package jp.ixsavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class AssetsFileReader {

    /**
     * Chunk size, in bytes or chars, for each read in the copy loops; it changes only how many
     * read calls are made, not the result.
     */
    private static final int BUFFER_SIZE = 10;

    /**
     * Private so this class of static methods cannot be instantiated.
     */
    private AssetsFileReader() {
        // unused constructor
    }

    /**
     * Returns null when the asset cannot be opened or read, and BitmapFactory also returns null
     * when the bytes are not a decodable image; ARGB_4444 is only a preference handed to the
     * decoder.
     */
    public static Bitmap getBitmap(Context context, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        byte[] bytes;
        try {
            bytes = readAsByteArray(context, filePath);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readAsByteArray(Context context, final String fileName) throws IOException {
        final InputStream inputStream = openInputStream(context, fileName);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        try {
            copy(inputStream, byteOut);
            return byteOut.toByteArray();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(byteOut);
        }
    }


    public static String readAsString(Context context, String fileName) throws IOException {
        return readAsString(context, fileName, "UTF-8");
    }

    /**
     * The encoding is a charset name; an unknown name makes the InputStreamReader constructor
     * throw UnsupportedEncodingException, which callers receive as an IOException.
     */
    public static String readAsString(Context context, String fileName, String encoding) throws IOException {
        final InputStream inputStream = openInputStream(context, fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
        StringWriter stringWriter = new StringWriter();

        try {
            copy(inputStreamReader, stringWriter);
            return stringWriter.toString();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(stringWriter);
        }
    }

    /**
     * Get List of Strings
     *
     * @param fileName String file name
     * @throws IOException
     */
    public static List<String> readAsStringList(Context context, String fileName, String encoding) throws IOException {
        // Each readLine result, without its line terminator, becomes one element, so an empty
        // asset yields an empty list rather than null.
        List<String> result = new ArrayList<String>();

        final InputStream inputStream = openInputStream(context, fileName);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        try {
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while (null != (line = bufferedReader.readLine())) {
                result.add(line);
            }
        } finally {
            closeQuietly(bufferedReader);
            closeQuietly(inputStream);
        }

        return result;
    }


    private static InputStream openInputStream(Context context, String fileName)
            throws IOException {
        return context.getResources().getAssets().open(fileName);
    }

    private static void copy(InputStream inputStream, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        // Loops until read returns -1 and writes only the bytesRead just filled, so the last,
        // shorter chunk carries no stale data from the previous pass; a 25-byte asset is copied as
        // 10, 10 and 5.
        for (int bytesRead; -1 != (bytesRead = inputStream.read(buffer)); ) {
            output.write(buffer, 0, bytesRead);
        }
    }

    private static void copy(Reader inputReader, Writer output)
            throws IOException {
        char[] buffer = new char[BUFFER_SIZE];

        for (int bytesRead; -1 != (bytesRead = inputReader.read(buffer)); ) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Null is skipped and an IOException from close is swallowed, so cleanup in a finally block
     * cannot replace the result or the exception already under way.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException e) {
        }
    }
}
