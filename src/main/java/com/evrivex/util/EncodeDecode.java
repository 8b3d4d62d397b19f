/*
 * Converts between bytes and hex text, hashes strings with MD5, and runs a reversible byte cipher
 * whose running key is fed by each ciphertext byte. Two helpers splice hex digits into a copy of a
 * hex key string: one writes a fixed-width hex number after the first key character, and the other
 * uses it to store the payload length, appends a hex payload at the key's tail and ends with a
 * one-digit checksum. The token builders join a random number, an integer access token, JSON text
 * and UUID text, keep the first 60 characters and Base64-encode them.
 */
package com.evrivex.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class EncodeDecode {
    private final static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    //将byte数组转化为hex字符串
    public static String bytesToHexString(byte[] src) {
        // Each byte becomes two lowercase digits; values under 0x10 get a leading zero because
        // Integer.toHexString drops it, so 0x0A gives "0a" rather than "a".
        StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (int i = 0; i < src.length; i++) {
            if ((src[i] & 0xFF) < 0x10)
                stringBuilder.append("0");

            stringBuilder.append(Integer.toHexString(src[i] & 0xFF));
        }
        return stringBuilder.toString();
    }

    //将一个hex字符串的值转化为成byte数组值
    public static byte[] hexStringToBytes(String src) {
        // Null or empty input gives null; the length is halved with integer division, so an odd
        // final character is ignored and "ABC" yields the single byte 0xAB.
        if (src == null || src.equals("")) return null;
        src = src.toUpperCase();
        int length = src.length() / 2;
        char[] hexChars = src.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    //传入时转化为UTF-8
    public static String string2utf8ToMD5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest of the UTF-8 bytes is printed as 32 lowercase hex digits; any exception,
            // such as null data, is printed and gives null.
            byte[] digest = md.digest(data.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder(digest.length * 2);
            for (byte aDigest : digest) {
                int i = aDigest & 0xFF;
                if (i < 0x10)
                    stringBuilder.append("0");
                stringBuilder.append(Integer.toHexString(i));
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Hex dsp 加密
    public static byte[] Encode_HEXDSP_Encrypt(byte[] pData, int key, int c1, int c2) {
        // Each output byte is the input XOR bits 8-15 of the running key, and the key then becomes
        // (key + output byte) * c1 + c2 with int wraparound. Example: key 0x1234 and input 0x41
        // give 0x41 ^ 0x12 = 0x53, then key = (0x1234 + 0x53) * c1 + c2.
        if (pData == null) return null;
        int nLen = pData.length;
        byte[] Res = new byte[nLen];
        for (int i = 0; i < nLen; i++) {
            Res[i] = (byte) ((pData[i] & 0xFF) ^ (byte) (key >> 8));
            key = (key + (Res[i] & 0xFF)) * c1 + c2;
        }
        return Res;
    }

    //Hex dsp 解密
    public static byte[] Encode_HEXDSP_Decrypt(byte[] pData, int key, int c1, int c2) {
        if (pData == null) return null;
        int nLen = pData.length;
        byte[] Res = new byte[nLen];

        for (int i = 0; i < nLen; i++) {
            int Res2 = 0;
            Res2 = (int) (pData[i] & 0xFF);
            Res[i] = (byte) ((Res2 ^ (byte) (key >> 8)));
            // The key advances on the ciphertext byte, the same value the encryptor fed in, so
            // with the same key, c1 and c2 this reverses Encode_HEXDSP_Encrypt.
            key = (key + Res2) * c1 + c2;
        }
        return Res;
    }

    //将整数按十六进制写入密钥串
    public static byte[] IntIntoHexstring_Encrypt(int nSrc, String pKey, int nSize) {
        byte[] Key = pKey.getBytes();
        // This is zero-padded lowercase hex of nSrc with width nSize; a value that needs more
        // digits makes the string longer and returns null, e.g. 300 with nSize 2 gives "12c".
        String pVar1 = String.format(String.format("%%0%dx", nSize), nSrc);
        if (pVar1.length() != nSize) return null;

        int nVarLenth = pVar1.length();
        int nNewLen = pKey.length();

        byte[] pVar2 = pVar1.getBytes();
        int key = 1;

        if ((nVarLenth + key) > nNewLen) return null;

        for (int i = 0; i < nVarLenth; i++) {
            int keyTmp1 = 0;
            int keyTmp2 = 0;

            keyTmp1 = pVar2[i];
            if ((keyTmp1 >= 48) && (keyTmp1 <= 57)) keyTmp2 = (keyTmp1 - 48); //数字0-9
            else if ((keyTmp1 >= 97) && (keyTmp1 <= 102))
                keyTmp2 = ((keyTmp1 - 97) + 10);//a--f
            else if ((keyTmp1 >= 65) && (keyTmp1 <= 70))
                keyTmp2 = ((keyTmp1 - 65) + 10);//A--F

            // 读取的是上一轮刚写入的位置
            keyTmp1 = Key[i];
            if ((keyTmp1 >= 48) && (keyTmp1 <= 57)) keyTmp1 = (keyTmp1 - 48); //数字0-9
            else if ((keyTmp1 >= 97) && (keyTmp1 <= 102))
                keyTmp1 = ((keyTmp1 - 97) + 10);//a--f
            else if ((keyTmp1 >= 65) && (keyTmp1 <= 70))
                keyTmp1 = ((keyTmp1 - 65) + 10);//A--F
            else keyTmp1 = keyTmp2;
            // The sum of the two digits mod 16 is written one position ahead, and a non-hex key
            // character counts as the digit itself. Example: nSrc 5, nSize 2, key "3a7f" gives
            // "05"; at i=0, 0+3 writes '3' to Key[1]; at i=1, Key[1] is read back as 3 and 5+3
            // writes '8' to Key[2], so the result is "338f".
            Key[key++] = (byte) HEX_DIGITS[(keyTmp2 + keyTmp1) % 16];
        }
        return Key;
    }

    //将十六进制串写入密钥串末尾，最后一位为校验位
    public static byte[] HexIntoHexstring_Encrypt(String pVar, String pKey) {
        int nVarLenth = pVar.length();
        byte[] pVar2 = pVar.getBytes();

        int nNewLen = pKey.length();
        // The key needs room for its leading character, two length digits, the payload and the
        // checksum digit.
        if ((nVarLenth + 4) > nNewLen) return null;

        // Positions 1-2 now hold the payload length mixed into the key; a payload over 255
        // characters does not fit in two digits and gives null.
        byte[] pKey2 = IntIntoHexstring_Encrypt(nVarLenth, pKey, 2);
        if (pKey2 == null) return null;

        int keyTmp1 = 0;
        int keyTmp2 = 0;
        int key = 0;
        // Payload digits go to the tail and end just before the last position, which is kept for
        // the checksum.
        int index = nNewLen - nVarLenth - 1;
        for (int i = 0; i < nVarLenth; i++) {
            keyTmp1 = pVar2[i];
            if ((keyTmp1 >= 48) && (keyTmp1 <= 57)) keyTmp2 = (keyTmp1 - 48); //数字0-9
            else if ((keyTmp1 >= 97) && (keyTmp1 <= 102))
                keyTmp2 = ((keyTmp1 - 97) + 10);//a--f
            else if ((keyTmp1 >= 65) && (keyTmp1 <= 70))
                keyTmp2 = ((keyTmp1 - 65) + 10);//A--F

            keyTmp1 = pKey2[i];
            if ((keyTmp1 >= 48) && (keyTmp1 <= 57)) keyTmp1 = (keyTmp1 - 48); //数字0-9
            else if ((keyTmp1 >= 97) && (keyTmp1 <= 102))
                keyTmp1 = ((keyTmp1 - 97) + 10);//a--f
            else if ((keyTmp1 >= 65) && (keyTmp1 <= 70))
                keyTmp1 = ((keyTmp1 - 65) + 10);//A--F
            else keyTmp1 = keyTmp2;
            pKey2[index++] = (byte) HEX_DIGITS[(keyTmp2 + keyTmp1) % 16];
            // 非十六进制字符沿用上一个密钥位的值
            keyTmp2 = keyTmp1;
        }

        key = 0;
        for (int i = 0; i < nNewLen - 1; i++)
            key += pKey2[i];
        // The checksum is the sum of all earlier byte values mod 16; for example, a sum of 700
        // gives 700 % 16 = 12, which is the digit 'C'.
        pKey2[nNewLen - 1] = (byte) HEX_DIGITS[key % 16];
        return pKey2;
    }

    //将用户数据转化为token
    public static String Interface_UserToken(String jsonData, String accesstoken) {
        return Interface_UserToken(jsonData, accesstoken, (UUID.randomUUID().toString()).replaceAll("-", ""));
    }

    //将用户数据转化为token
    public static String Interface_UserToken(String jsonData, String accesstoken, String uuid) {
        // accesstoken must parse as an int or NumberFormatException propagates; reformatting drops
        // leading zeros, so "007" becomes "7".
        String pInput = String.format("%d", Integer.parseInt(accesstoken));
        Random mRand = new SecureRandom();
        String pRand = String.format("%d", mRand.nextInt(100000000)) + "\r\n";
        pRand += pInput;
        pRand += "\r\n";
        pRand += jsonData;
        pRand += "\r\n";
        pRand += uuid;
        pRand += (UUID.randomUUID().toString());
        // Only the first 60 characters are kept, so how much of the JSON and uuid survives depends
        // on the width of the random number (0 to 99999999); a joined text shorter than 60
        // characters makes substring throw.
        pInput = pRand.substring(0, 60);
        // Base64.DEFAULT inserts line breaks, and they are stripped here to give a single line.
        pRand = android.util.Base64.encodeToString(pInput.getBytes(), Base64.DEFAULT).replace("\n", "").replace("\r", "");

        return pRand;
    }
}
