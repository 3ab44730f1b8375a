/*
 * Provides stateless static helpers for the engine: null-safe string checks, a volume level from
 * 16-bit PCM, the TCP request header JSON, gzip compression, big-endian int encoding, a device ID
 * derived from build fields, and the MD5 request signature. Each method stands alone, and none
 * keeps state between calls.
 */
package com.sybelio.library.engine.utils;

import android.os.Build;

import com.sybelio.library.engine.voicescore.VoiceScoreFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static boolean isStringEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isStringEquals(String str1, String str2) {
        // Two nulls count as equal; a null and any string do not.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 音量：16位小端PCM样本均方值的分贝数，静音为0
     */
    public static int getVolume(byte[] pcm, int length) {
        long sum = 0;
        // A trailing odd byte is ignored, because only whole 2-byte samples are read; length must
        // not exceed pcm.length.
        int samples = length / 2;
        for (int i = 0; i < samples * 2; i += 2) {
            // Low byte first, with the high byte's sign kept, gives a signed little-endian sample.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (long) sample * sample;
        }
        if (samples == 0) {
            return 0;
        }
        // Adding 1 keeps silence at log10(1) = 0. The 8000-amplitude tone in TestHost has a mean
        // square of about 32,000,000, which gives 10 * 7.505, or 75. Full scale tops out near 90.
        return (int) (10 * Math.log10(1 + (double) sum / samples));
    }

    /**
     * TCP评测请求头：文件信息的TCP参数，加上本次的文本、会话ID和编码
     */
    public static JSONObject buildRequestParams(VoiceScoreFileInfo fileInfo, String text, String sessionId,
            String codec) {
        try {
            // Fields added below replace any key of the same name that buildTcpParams already set.
            JSONObject jsonObject = new JSONObject(fileInfo.buildTcpParams());
            jsonObject.put("text", text);
            jsonObject.put("session-id", sessionId);
            jsonObject.put("codec", codec);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON failure yields an empty object, which has none of the fields above.
        return new JSONObject();
    }

    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing writes the gzip trailer; reading out before the close would give an incomplete
        // stream.
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] intToBytesBig(int value) {
        // Big-endian, the byte order of the 4-byte length field that SimpleNettyClientInitializer
        // reads, so 300 becomes 00 00 01 2C.
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * 由设备的硬件信息生成，同一设备不变
     */
    public static String generateDeviceID() {
        String info = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // The six fields are joined without separators and hashed into a name-based (MD5, type 3)
        // UUID with the platform charset. Devices that share all six values share the ID.
        return UUID.nameUUIDFromBytes(info.getBytes()).toString();
    }

    /**
     * 签名规则：参数按键名升序排列，拼成 key1=value1&key2=value2，末尾直接接上秘钥，
     * 取其UTF-8字节的MD5，小写十六进制
     */
    public static String getSign(Map<String, Object> params, String secretKey) {
        StringBuilder builder = new StringBuilder();
        // TreeMap sorts keys in natural String order, so uppercase comes before lowercase. A null
        // key throws, and a null value is written as "null". With {b=2, a=1} and the key k, the
        // signed text is "a=1&b=2k". An empty map signs just the key.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        builder.append(secretKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and using %02x gives two digits per byte, so the signature is
                // always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure of the digest or the encoding returns an empty signature rather than
        // throwing.
        return "";
    }
}
