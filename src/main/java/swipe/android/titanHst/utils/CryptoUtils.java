/*
 * Static crypto helpers built on the Bouncy Castle provider: random identifiers, X.509 parsing and
 * CA signature checks, SHA-256 RSA signing and verification, PKCS#8 private key loading, AES-CBC
 * encryption and PBKDF2-SHA256 key derivation. deriveKey turns a generateRandom value into the 32
 * bytes that encrypt and decrypt split into an AES-128 key and IV. Most methods catch exceptions
 * and report failure as null or false instead of throwing.
 */
package swipe.android.titanHst.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtils {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Number of alphanumeric characters in generateRandom's output before Base64 encoding.
     */
    private static final int KEY_LENGTH = 32;
    /**
     * PBKDF2 iteration count for deriveKey; a different value derives different keys, so data
     * encrypted under the old value could no longer be decrypted.
     */
    private static final int v2ITERATIONS = 20508;

    static {
        // Runs once when the class loads and puts Bouncy Castle first, so lookups without an
        // explicit provider, as in buildCA, prefer it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public static String generateRandom() {
        // 32 letters or digits from SecureRandom, Base64 encoded; 32 ASCII bytes encode to 44
        // characters. deriveKey later reads the first 16 characters as a password and the next 16
        // as a salt.
        String random = RandomStringUtils.random(KEY_LENGTH, 0, 0, true, true, null, SECURE_RANDOM);
        return Base64.encodeToString(random.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns null when the bytes are not a parsable X.509 certificate.
     */
    public static X509Certificate buildCA(byte[] ca) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(ca);
        CertificateFactory certificateFactory;
        X509Certificate returnValue = null;

        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
            if (certificateFactory != null) {
                returnValue = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            }
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }

    public static byte[] sign(byte[] data, PrivateKey privateKey) {
        byte[] returnValue = null;

        try {
            // Returns null on any failure, such as a key that is not RSA.
            Signature signature = Signature.getInstance("SHA256WithRSA", new BouncyCastleProvider());
            if (signature != null) {
                signature.initSign(privateKey);
                signature.update(data);

                returnValue = signature.sign();
            }
        } catch (Exception ex) {
            returnValue = null;
            ex.printStackTrace();
        }

        return returnValue;
    }

    public static boolean verify(byte[] signature, byte[] data, PublicKey publicKey) {
        boolean returnValue = false;

        try {
            Signature sig = Signature.getInstance("SHA256WithRSA", new BouncyCastleProvider());
            if (sig != null) {
                sig.initVerify(publicKey);
                sig.update(data);

                // A bad signature, a wrong key and an exception all give false, so callers cannot
                // tell a mismatch from an error.
                returnValue = sig.verify(signature);
            }
        } catch (Exception e) {
            returnValue = false;
            e.printStackTrace();
        }

        return returnValue;
    }

    public static PrivateKey buildPrivateKey(byte[] keyBytes) {
        PrivateKey returnValue = null;

        // Null or empty input returns null without trying to parse.
        if (keyBytes != null && keyBytes.length != 0) {
            PKCS8EncodedKeySpec privateKeySpec = new java.security.spec.PKCS8EncodedKeySpec(keyBytes);

            try {
                KeyFactory kf = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
                if (kf != null) {
                    returnValue =  kf.generatePrivate(privateKeySpec);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return returnValue;
    }

    public static PublicKey verifyCertificateAndBuildPublicKey(byte[] cert, X509Certificate ca) {
        ByteArrayInputStream inStream = new ByteArrayInputStream(cert);
        PublicKey returnValue = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            if (cf != null) {
                X509Certificate c = (X509Certificate) cf.generateCertificate(inStream);

                // verify throws when the certificate was not signed by the CA's key, and the catch
                // then returns null, so a non-null result means this check passed.
                c.verify(ca.getPublicKey());

                returnValue = c.getPublicKey();
            }
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        List<byte[]> temp = crypt(Cipher.ENCRYPT_MODE, key, Collections.singletonList(data));
        // The single ciphertext, or null when crypt failed; decrypt works the same way.
        return temp != null ? temp.get(0) : null;
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        List<byte[]> temp = crypt(Cipher.DECRYPT_MODE, key, Collections.singletonList(data));
        return temp != null ? temp.get(0) : null;
    }

    /**
     * key must hold at least 32 bytes: bytes 0 to 15 become the AES-128 key and bytes 16 to 31 the
     * IV. Each chunk gets its own doFinal, giving one independent result per input, and any
     * failure returns null for the whole list.
     */
    public static List<byte[]> crypt(int encryptMode, byte[] key, List<byte[]> data) {
        List<byte[]> returnValue = new ArrayList<>();

        try {
            byte[] keyData = Arrays.copyOfRange(key, 0, 16);
            byte[] iv = Arrays.copyOfRange(key, 16, 32);
            SecretKeySpec skeySpec = new SecretKeySpec(keyData, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", new BouncyCastleProvider());
            if (cipher != null) {
                cipher.init(encryptMode, skeySpec, ivSpec);

                for (byte[] chunk : data) {
                    byte[] chunkData = cipher.doFinal(chunk);
                    returnValue.add(chunkData);
                }
            }
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }

    public static byte[] deriveKey(String cacheId) {
        byte[] returnValue = null;

        try {
            // cacheId must decode to at least 32 characters, as generateRandom's output does;
            // shorter input makes substring throw and the method returns null.
            byte[] data = Base64.decode(cacheId, Base64.NO_WRAP);

            String str = new String(data);
            char[] password = str.substring(0, 16).toCharArray();
            byte[] salt = str.substring(16, 32).getBytes();

            PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
            gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, v2ITERATIONS);

            // 256 bits of output gives 32 bytes, exactly what crypt splits into key and IV.
            returnValue = ((KeyParameter) gen.generateDerivedMacParameters(256)).getKey();
        } catch (Exception e) {
            returnValue = null;
        }

        return returnValue;
    }
}
