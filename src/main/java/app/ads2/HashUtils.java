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
 * Classe utilitária para operações de hash
 * Centraliza operações de verificação de integridade
 */
public abstract class HashUtils {
    /**
     * Gera hash MD5 de uma string
     * @param string String para gerar hash
     * @return String hexadecimal do hash MD5 ou null em caso de erro
     */
    public static String md5(String string) {
        try {
            // Obtém instância do algoritmo MD5
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // string must not be null. getBytes uses the platform default charset, so non-ASCII
            // input hashes according to that charset.
            byte[] bytes = messageDigest.digest(string.getBytes());
            StringBuilder hexString = new StringBuilder();
            
            // Converte bytes para hexadecimal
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
     * Verifica se o hash MD5 de um arquivo corresponde ao esperado
     * @param expectedMd5 Hash MD5 esperado
     * @param file Arquivo para verificar
     * @return true se o hash corresponde, false caso contrário
     */
    public static boolean verifyMd5(String expectedMd5, File file) {
        if (TextUtils.isEmpty(expectedMd5) || file == null) {
            return false;
        }

        String path = computeMd5(file);

        // Null covers a missing file, an unavailable algorithm and a read error alike. The
        // comparison ignores case because computeMd5 returns lowercase hex.
        if (path == null) {
            return false;
        }

        // Compara ignorando maiúsculas/minúsculas
        return path.equalsIgnoreCase(expectedMd5);
    }

    /**
     * Calcula o hash MD5 de um arquivo
     * @param file Arquivo para calcular hash
     * @return String hexadecimal do hash MD5 ou null em caso de erro
     */
    public static String computeMd5(File file) {
        final int BUFFER_SIZE = 8192;
        MessageDigest digest;
        
        // Obtém instância do algoritmo MD5
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream inputStream;

        // Abre arquivo para leitura
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        // Lê arquivo em chunks para calcular hash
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

            // Formata como string hexadecimal de 32 caracteres
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Fecha o stream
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
