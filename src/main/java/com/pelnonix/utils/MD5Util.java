/*
 * Hashes a file with MD5, streaming it in 8 KB blocks so the file never has to fit in memory, and
 * returns the 16-byte digest as 32 lower-case hex characters.
 */
package com.pelnonix.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    /** Lower-case hex MD5 of the file at path. */
    public static String EncodeFile(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // %02x keeps the leading zero and prints a negative byte as unsigned: 10 gives 0a, and
            // -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
