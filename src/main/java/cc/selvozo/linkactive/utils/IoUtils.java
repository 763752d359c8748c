/*
 * Stream and file helpers: reading a stream fully into bytes or text, reading a fixed-size block
 * after an offset, writing text, copying streams and deleting a file tree. The read, write and
 * copy methods wrap their arguments in buffered streams when needed but never close them, so the
 * caller still owns and must close what it passed in.
 */
package cc.selvozo.linkactive.utils;

import android.database.Cursor;
import android.text.TextUtils;

import cc.selvozo.linkactive.LinkedME;
import cc.selvozo.linkactive.referral.PrefHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class IoUtils {
    private IoUtils(){}

    /**
     * Any Throwable from close, including unchecked errors, is caught and only logged, so a failed
     * close never propagates; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                PrefHelper.Debug(LinkedME.TAG, e.getMessage());
            }
        }
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
                PrefHelper.Debug(LinkedME.TAG, e.getMessage());
            }
        }
    }

    /**
     * 字节数据转换
     * @param in 输入流
     * @return 转换后的字节数据
     * @throws IOException
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The loop reads 1024-byte chunks until read returns -1, so the whole remaining stream
            // is held in memory.
            while ((read = in.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            closeQuietly(byteArrayOutputStream);
        }
    }

    /**
     * 在制定流中跳转至指定偏移量
     * @param in 输入流
     * @param skip 指定偏移量
     * @param byteCount 字节数据量
     * @return 字节数据
     * @throws IOException
     */
    public static byte[] skipAndReadBytes(InputStream in, long skip, int byteCount) throws IOException {
        // skip() may skip fewer bytes than asked, so it is repeated until the offset is reached or
        // it returns 0. At end of stream fewer than skip bytes end up skipped, and the read below
        // throws EOFException.
        if (skip > 0) {
            long total = 0;
            long left = skip;
            while (left > 0 && ((total = in.skip(left)) > 0)) {
                left -= total;
            }
        }
        // 读取
        byte[] bytes = new byte[byteCount];
        // Bytes are read one at a time. If the stream ends before byteCount bytes, EOFException is
        // thrown and the partial array is discarded. A byteCount of 0 returns an empty array
        // without reading.
        for (int i = 0; i < byteCount; i++) {
            int read = in.read();
            if (read == -1) {
                throw new EOFException();
            }
            bytes[i] = (byte) read;
        }
        return bytes;
    }


    /**
     * 读取字符数据，默认UTF-8编码
     * @param in 输入流
     * @return 转换后的字符数据
     * @throws IOException
     */
    public static String readString(InputStream in) throws IOException {
        return readString(in, "UTF-8");
    }

    /**
     * 读取字符数据
     * @param in 输入流
     * @param encoding 编码格式
     * @return 转换后的字符数据
     * @throws IOException
     */
    public static String readString(InputStream in, String encoding) throws IOException {
        // A null or empty encoding falls back to UTF-8. An unknown name makes the
        // InputStreamReader constructor throw UnsupportedEncodingException.
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        // 获取字符数据流
        Reader reader = new InputStreamReader(in, encoding);
        // 将字符数据转换为指定编码字符并输出
        StringBuilder sb = new StringBuilder();
        char[] buff = new char[1024];
        int read;
        // Reader.read returns -1 only at end of stream, which ends the loop. The reader is not
        // closed, so the caller's stream stays open.
        while ((read = reader.read(buff)) >= 0) {
            sb.append(buff, 0, read);
        }
        return sb.toString();
    }

    public static void writeString(OutputStream out, String text) throws IOException {
        writeString(out, text, "UTF-8");
    }

    public static void writeString(OutputStream out, String text,
                                   String encoding) throws IOException {
        if (TextUtils.isEmpty(encoding)) {
            encoding = "UTF-8";
        }
        Writer writer = new OutputStreamWriter(out, encoding);
        writer.write(text);
        // The writer encodes into its own buffer, so without this flush the text could stay
        // unwritten; closing the writer instead would also close out.
        writer.flush();
    }

    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        out = out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out);

        int len;
        byte[] buffer = new byte[1024];
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // This flush pushes out the last bytes held by the BufferedOutputStream wrapper, which is
        // never closed.
        out.flush();
    }

    /**
     * 删除文件
     */
    public static boolean deleteRecursively(File fileOrDir) {
        // A null or missing path counts as already deleted.
        if (fileOrDir == null || !fileOrDir.exists()) {
            return true;
        }
        if (fileOrDir.isFile()) {
            return fileOrDir.delete();
        }
        // Children are deleted first because File.delete fails on a non-empty directory. Their
        // results are ignored, so the return value reports only whether this directory was
        // removed, and that fails if any child remained. If listFiles returns null on an I/O
        // error, the directory delete is still tried.
        File[] files = fileOrDir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        return fileOrDir.delete();
    }
}
