/*
 * Computes a file's MD5 by streaming it through a digest in 1 KB reads, returning 32 lowercase hex
 * digits, or null on any exception such as a missing file.
 */
package com.evrivex.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

//检查文件MD5
public class FileMD5 {
    public static String MD5(String fileName) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileName);

            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead;
            while ((numRead = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }


            inputStream.close();
            // The 16-byte digest becomes lowercase hex, the form the download code compares with
            // the fetched MD5 text.
            return EncodeDecode.bytesToHexString(digest.digest());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
            }
        }

    }
}
