package app.ads2;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for hash operations
 * Keeps the integrity checks in one place
 */
public abstract class HashUtils {
    /**
     * Makes the MD5 hash of a string
     * @param string String to hash
     * @return Hexadecimal string of the MD5 hash, or null on error
     */
    public static String md5(String string) {
        try {
            // Gets an instance of the MD5 algorithm
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // string must not be null. getBytes uses the platform default charset, so non-ASCII
            // input hashes according to that charset.
            byte[] bytes = messageDigest.digest(string.getBytes());
            StringBuilder hexString = new StringBuilder();
            
            // Converts the bytes to hexadecimal
            for (int i = 0; i < bytes.length; i++) {
                // OR with 0x100 forces three hex digits, and substring keeps the last two with any
                // leading zero. For example, 0x0A gives "10a", then "0a".
                hexString.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1, 3));
            }
            
            return hexString.toString();
        } catch (NoSuchAlgorithmException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        }
    }

    /**
     * Checks whether a file's MD5 hash matches the expected one
     * @param expectedMd5 Expected MD5 hash
     * @param file File to check
     * @return true if the hash matches, false otherwise
     */
    public static boolean verifyMd5(String expectedMd5, File file) {
        if (TextUtils.isEmpty(expectedMd5) || file == null) {
            return false;
        }

        String actualMd5 = computeMd5(file);

        // Null covers a missing file, an unavailable algorithm and a read error alike. The
        // comparison ignores case because computeMd5 returns lowercase hex.
        if (actualMd5 == null) {
            return false;
        }

        // Compares ignoring upper/lower case
        return actualMd5.equalsIgnoreCase(expectedMd5);
    }

    /**
     * Computes the MD5 hash of a file
     * @param file File to hash
     * @return Hexadecimal string of the MD5 hash, or null on error
     */
    public static String computeMd5(File file) {
        final int BUFFER_SIZE = 8192;
        MessageDigest digest;
        
        // Gets an instance of the MD5 algorithm
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream inputStream;

        // Opens the file for reading
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        // Reads the file in chunks to compute the hash
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            int bytesRead;

            // Reads until read returns -1 at end of file. The buffer is never empty, so 0 does not
            // occur.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, bytesRead);
            }

            byte[] md5 = digest.digest();
            // Signum 1 reads the digest as unsigned. toString drops leading zeros, so "%32s" pads
            // back to 32 characters; a digest starting 0x0F gives 31 digits plus one leading "0".
            BigInteger bigInt = new BigInteger(1, md5);

            // Formats as a 32-character hexadecimal string
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Closes the stream
            try {
                // Closes the stream on every path once it is open, including after an IOException.
                inputStream.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Reached only after an IOException.
        return null;
    }
}
