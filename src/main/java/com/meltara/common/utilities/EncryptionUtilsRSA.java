package com.meltara.common.utilities;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/**
 * RSA encryption helper, kept as a single shared instance. The keys are Base64 text: the public
 * key in X.509 (SubjectPublicKeyInfo) encoding and the private key in PKCS#8 encoding, the same
 * as the body of a "BEGIN PUBLIC KEY" / "BEGIN PRIVATE KEY" PEM file. Text is encrypted with the
 * public key and decrypted with the private key, using RSA/ECB/PKCS1Padding, and the ciphertext
 * travels as Base64.
 *
 * A key that cannot be decoded (for example the placeholders "YOUR_RSA_PUBLIC_KEY" and
 * "YOUR_RSA_PRIVATE_KEY") is logged and left unset. No method throws: without the needed key, or
 * on any failure, encryptB64Coded and decryptB64Coded return null.
 */
public class EncryptionUtilsRSA
{
    public static Logger logger = Logger.getLogger(EncryptionUtilsRSA.class);

    public static final String ALGORITHM = "RSA";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static volatile EncryptionUtilsRSA theInstance;

    private final String publicKeyText;
    private final String privateKeyText;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    private EncryptionUtilsRSA(String pPublicKey, String pPrivateKey)
    {
        publicKeyText = pPublicKey;
        privateKeyText = pPrivateKey;
        publicKey = readPublicKey(pPublicKey);
        privateKey = readPrivateKey(pPrivateKey);
    }

    /**
     * Makes an instance with the given keys the current one, unless the current instance already
     * holds exactly these key strings. Keys that cannot be read are logged and left unset.
     *
     * @param pPublicKey Base64 X.509 public key
     *
     * @param pPrivateKey Base64 PKCS#8 private key
     *
     * @return the current instance
     */
    public static EncryptionUtilsRSA getInstance(String pPublicKey, String pPrivateKey)
    {
        synchronized (EncryptionUtilsRSA.class)
        {
            EncryptionUtilsRSA lInstance = theInstance;
            if (lInstance == null
                    || !CommonUtilities.compare(lInstance.publicKeyText, pPublicKey)
                    || !CommonUtilities.compare(lInstance.privateKeyText, pPrivateKey))
            {
                lInstance = new EncryptionUtilsRSA(pPublicKey, pPrivateKey);
                theInstance = lInstance;
            }
            return lInstance;
        }
    }

    /**
     * The current instance. If no keys were ever given, an instance without keys is made, so
     * encryption and decryption then return null.
     */
    public static EncryptionUtilsRSA getInstance()
    {
        EncryptionUtilsRSA lInstance = theInstance;
        if (lInstance == null)
        {
            synchronized (EncryptionUtilsRSA.class)
            {
                lInstance = theInstance;
                if (lInstance == null)
                {
                    logger.warn("RSA keys not initialised; encryption and decryption are unavailable");
                    lInstance = new EncryptionUtilsRSA(null, null);
                    theInstance = lInstance;
                }
            }
        }
        return lInstance;
    }

    /**
     * Decodes Base64 key text, ignoring PEM header/footer lines and whitespace.
     */
    private static byte[] decodeKey(String pKey)
    {
        String lKey = pKey.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(lKey);
    }

    private static PublicKey readPublicKey(String pPublicKey)
    {
        if (!CommonUtilities.hasValue(pPublicKey))
        {
            return null;
        }
        try
        {
            X509EncodedKeySpec lKeySpec = new X509EncodedKeySpec(decodeKey(pPublicKey));
            return KeyFactory.getInstance(ALGORITHM).generatePublic(lKeySpec);
        }
        catch (Exception lException)
        {
            logger.warn("RSA public key could not be read, encryption is unavailable: " + lException);
            return null;
        }
    }

    private static PrivateKey readPrivateKey(String pPrivateKey)
    {
        if (!CommonUtilities.hasValue(pPrivateKey))
        {
            return null;
        }
        try
        {
            PKCS8EncodedKeySpec lKeySpec = new PKCS8EncodedKeySpec(decodeKey(pPrivateKey));
            return KeyFactory.getInstance(ALGORITHM).generatePrivate(lKeySpec);
        }
        catch (Exception lException)
        {
            logger.warn("RSA private key could not be read, decryption is unavailable: " + lException);
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text with the public key and returns the ciphertext as
     * Base64. Returns null for null text, without a public key, or when the text is too long for
     * one RSA block (key size in bytes less 11).
     */
    public String encryptB64Coded(String pText)
    {
        if (pText == null)
        {
            return null;
        }
        if (publicKey == null)
        {
            logger.warn("Cannot encrypt: no RSA public key");
            return null;
        }
        try
        {
            Cipher lCipher = Cipher.getInstance(TRANSFORMATION);
            lCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] lEncrypted = lCipher.doFinal(pText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(lEncrypted);
        }
        catch (Exception lException)
        {
            logger.error("RSA encryption failed: " + lException);
            return null;
        }
    }

    /**
     * Decodes the Base64 ciphertext, decrypts it with the private key and returns the UTF-8 text.
     * Whitespace in the input is ignored, and URL-safe Base64 is also accepted. Returns null for
     * null or blank input, without a private key, or on any failure.
     */
    public String decryptB64Coded(String pEncrypted)
    {
        if (!CommonUtilities.hasValue(pEncrypted))
        {
            return null;
        }
        if (privateKey == null)
        {
            logger.warn("Cannot decrypt: no RSA private key");
            return null;
        }
        try
        {
            String lEncrypted = pEncrypted.replaceAll("\\s", "");
            byte[] lBytes;
            if (lEncrypted.indexOf('-') >= 0 || lEncrypted.indexOf('_') >= 0)
            {
                lBytes = Base64.getUrlDecoder().decode(lEncrypted);
            }
            else
            {
                lBytes = Base64.getDecoder().decode(lEncrypted);
            }
            Cipher lCipher = Cipher.getInstance(TRANSFORMATION);
            lCipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(lCipher.doFinal(lBytes), StandardCharsets.UTF_8);
        }
        catch (Exception lException)
        {
            logger.warn("RSA decryption failed: " + lException);
            return null;
        }
    }
}
