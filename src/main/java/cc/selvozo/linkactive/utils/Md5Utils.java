/*
 * Computes lowercase hex MD5 digests and a request signature. A ThreadLocal gives each thread its
 * own MessageDigest, so md5Hex can reset, update and finish that instance without sharing it.
 * Strings and long arrays are first turned into bytes and hashed by md5Hex, and bytesToHex writes
 * the 16-byte digest as 32 hex digits.
 */
package cc.selvozo.linkactive.utils;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * MD5计算工具类
 * <p>
 * This class is thread safe.
 */
public class Md5Utils {

    // ThreadLocal的特点是在哪个线程中创建就在哪个线程中访问
    private static ThreadLocal<MessageDigest> digestHolder =
            new ThreadLocal<MessageDigest>() {
                protected MessageDigest createDigest() {
                    try {
                        // 结合ThreadLocal特性每个线程都会有自己的一份实例
                        return MessageDigest.getInstance("MD5");
                    } catch (Exception e) {
                        // 理论情况下不会抛出这个异常
                    }
                    return null;
                }

                @Override
                protected MessageDigest initialValue() {
                    return createDigest();
                }
            };

    @NonNull
    private static String md5Hex(String string) {
        // getBytes uses the default charset (UTF-8 on Android).
        return md5Hex(string.getBytes());
    }

    @NonNull
    public static String md5(String string) {
        return md5Hex(string);
    }

    @NonNull
    private static String md5Hex(byte[] bytes) {
        // Empty input returns an empty string, not the MD5 of zero bytes.
        if (bytes.length == 0) return "";
        MessageDigest digest = digestHolder.get();
        // reset clears any state left in this thread's reused digest.
        digest.reset();
        digest.update(bytes);
        return bytesToHex(digest.digest());
    }

    /**
     * 将Byte数组转换为16进制String字符串
     */
    @NonNull
    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte aByte : bytes) {
            // byteValue 范围[-128, 127 ]
            // 需要转换为[0,255]再转字符串
            if ((aByte & 0xff) < 0x10) {
                builder.append("0");
            }
            builder.append(Long.toString(aByte & 0xff, 16));
        }
        return builder.toString();
    }

    /**
     * 将Long型数组转换为Byte类型数组
     */
    private static byte[] longsToBytes(long[] serialNumber) {
        byte[] buffer = new byte[8 * serialNumber.length];
        // Big Endian (most significant part first)
        for (int i = 0; i < serialNumber.length; i++) {
            // Each long is written most significant byte first, eight bytes per long, so
            // 0x0102030405060708L gives bytes 01 through 08.
            buffer[0 + 8 * i] = (byte) (serialNumber[i] >> 56);
            buffer[1 + 8 * i] = (byte) (serialNumber[i] >> 48);
            buffer[2 + 8 * i] = (byte) (serialNumber[i] >> 40);
            buffer[3 + 8 * i] = (byte) (serialNumber[i] >> 32);
            buffer[4 + 8 * i] = (byte) (serialNumber[i] >> 24);
            buffer[5 + 8 * i] = (byte) (serialNumber[i] >> 16);
            buffer[6 + 8 * i] = (byte) (serialNumber[i] >> 8);
            buffer[7 + 8 * i] = (byte) (serialNumber[i] >> 0);
        }
        return buffer;
    }

    /**
     * 将Long型数组转换为Byte类型数组
     */
    private static byte[] longsToBytesBigEndian(long[] serialNumber) {
        byte[] buffer = new byte[8 * serialNumber.length];
        // Big Endian (most significant part first)
        for (int i = 0; i < serialNumber.length; i++) {
            // 8 * (7 - k) gives shifts from 56 down to 0, the same big-endian layout as
            // longsToBytes.
            buffer[0 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 0));
            buffer[1 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 1));
            buffer[2 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 2));
            buffer[3 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 3));
            buffer[4 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 4));
            buffer[5 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 5));
            buffer[6 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 6));
            buffer[7 + 8 * i] = (byte) (serialNumber[i] >> 8 * (7 - 7));
        }
        return buffer;
    }

    /**
     * MD5 of the big-endian bytes of the given longs, as 32 hex digits.
     */
    @NonNull
    private static String md5OfLongs(long[] longs) {
        return md5Hex(longsToBytesBigEndian(longs));
    }

    @NonNull
    public static String signParams(JSONObject jsonObject, String appKey) {
        List<String> signParams = new ArrayList<>();

        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            // Only the values are collected, via toString, not the keys.
            signParams.add(jsonObject.opt(keysItr.next()).toString());
        }

        // The sort is lexicographic on strings: {"b":"2","a":"10"} sorts to "10", "2" and is
        // signed as the MD5 of "10&2" followed by appKey. An empty object hashes appKey alone.
        Collections.sort(signParams);

        return md5Hex(TextUtils.join("&", signParams) + appKey);
    }
}
