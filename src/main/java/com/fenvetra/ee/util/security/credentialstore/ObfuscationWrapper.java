package com.fenvetra.ee.util.security.credentialstore;

import com.fenvetra.ee.util.security.credentialstore.exception.MachineBoundSeedGenerationException;
import com.fenvetra.ee.util.security.credentialstore.exception.ObfuscationOperationFailureException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
NOTES - WARNING
=============================================================================================================================================================================

This obfuscation scheme is only intended to make it difficult for the casual observer to discern the password. It is not suitable for true encryption.
*
*/

public final class ObfuscationWrapper {

    private static final String PREFIX_USE_MACHINE_BOUND_SEED = "m_";
    private static final String PREFIX_USE_SHARABLE_SEED = "s_";

    private static final String METHOD_NAME_GET_HARDWARE_ADDRESS = "getHardwareAddress";
    private static final long SEED_ONE = 0x5DEECE66DL;
    private static final long SEED_TWO = 0x9A3ABB48L;

    /**
     * Width of the accumulator in XORAllMacAddresses; a 6-byte address fills only its first six
     * bytes.
     */
    private static final int SIZEOF_LONG_IN_BYTES = 8;

    private ObfuscationWrapper() {

    }

    /**
     * The same flag on the same machine always gives the same key, because a Random with a fixed
     * seed yields a fixed byte sequence and XOR order does not matter. DESedeKeySpec uses only the
     * first 24 of the 32 bytes.
     */
    private static SecretKey generateSecretKey(boolean useMachineBoundSeed) throws GeneralSecurityException
    {
        long longSeed = SEED_ONE;

        if (useMachineBoundSeed) {
            // With no hardware address found the machine part is 0, so the resulting key equals
            // the sharable one.
            longSeed ^= generateMachineSpecificSeed();
        }

        longSeed ^= generateSharableSeed();

        Random randomNoGenerator = new Random(longSeed);
        byte[] randomBytes = new byte[32];
        randomNoGenerator.nextBytes(randomBytes);

        DESedeKeySpec desEdeKeySpec = new DESedeKeySpec(randomBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(CredentialStoreContants.SECRET_KEY_ALGORITHM_TRIPLE_DES);;
        return keyFactory.generateSecret(desEdeKeySpec);
    }

    /**
     * Obfuscates a clear-text string of plain text.
     *
     * @param plainText The clear text to be obfuscated
     * @param useMachineBoundSeed use the machine identification to make it more difficult to decode on another machine.
     * @return the obfuscated text
     * @throws ObfuscationOperationFailureException
     */
    public static String obfuscateString(String plainText, boolean useMachineBoundSeed) throws ObfuscationOperationFailureException {

        SecretKey secretKey = null;
        String prefix;

        try {
            secretKey = generateSecretKey(useMachineBoundSeed);

            if (useMachineBoundSeed) {
                prefix = PREFIX_USE_MACHINE_BOUND_SEED;
            } else {
                prefix = PREFIX_USE_SHARABLE_SEED;
            }

        } catch (GeneralSecurityException e) {

            throw new ObfuscationOperationFailureException("Failed to generate SecretKey: " + e.getMessage(), e);
        }

        try {
            // The output is the prefix followed by EncryptionCommon's ciphertext from its newest
            // scheme, for example s_ plus that ciphertext when the flag is false.
            return prefix + EncryptionCommon.encryptPlainTextString(plainText, secretKey);
        }  catch (GeneralSecurityException e) {

            throw new ObfuscationOperationFailureException("Failed to obfuscate: " + e.getMessage(), e);
        }
    }

    /**
     * Recovers a clear-text string of text from an obfuscated text.
     *
     * @param obfuscatedText obfuscated text
     *
     * @return the deobfuscated clear text
     * @throws ObfuscationOperationFailureException
     */
    public static String deobfuscateString(String obfuscatedText) throws ObfuscationOperationFailureException {

        String prefix = null;
        boolean useMachineBoundSeed = false;

        try {
            // substring throws for null text or text shorter than two characters; both cases are
            // reported as a format error.
            prefix = obfuscatedText.substring(0, PREFIX_USE_MACHINE_BOUND_SEED.length());
        } catch (RuntimeException e) {
            throw new ObfuscationOperationFailureException("Failed to deobfuscate: " + " Incorrectly formatted obfuscated text.");
        }

        // Any other prefix is rejected before a key is generated.
        if (prefix.equals(PREFIX_USE_MACHINE_BOUND_SEED)) {

            useMachineBoundSeed = true;

        } else if (prefix.equals(PREFIX_USE_SHARABLE_SEED)) {

            useMachineBoundSeed = false;

        } else {

            throw new ObfuscationOperationFailureException("Failed to deobfuscate: " + " Incorrectly formatted obfuscated text");
        }

        SecretKey secretKey = null;

        try {
            secretKey = generateSecretKey(useMachineBoundSeed);
        } catch (GeneralSecurityException e) {

            throw new ObfuscationOperationFailureException("Failed to generate SecretKey: " + e.getMessage(), e);
        }

        try {
            // Strips the two-character prefix and lets EncryptionCommon choose the scheme from the
            // rest; for example, m_X decrypts X with the machine-bound key.
            return EncryptionCommon.decryptCipherTextString(obfuscatedText.substring(prefix.length()), secretKey);
        } catch (GeneralSecurityException e) {

            throw new ObfuscationOperationFailureException("Failed to deobfuscate: " + e.getMessage(), e);
        }
    }

    /**
     * Packs the bytes big-endian: 8 bytes 01 02 03 04 05 06 07 08 give 0x0102030405060708. The
     * 0xff mask stops a byte such as 0xFF from being added as -1.
     */
    private static long convertMACAddressToLong(byte[] macAddressBytes)
    {
        long longValue = 0;
        for (byte macAddressByte: macAddressBytes)
        {
            longValue = (longValue << 8) + (macAddressByte & 0xff);
        }
        return longValue;
    }

    /**
     * XORs the hardware address of every interface that has one into 8 bytes, position by
     * position. Returns null when no interface has an address, or when listing the interfaces
     * fails with SocketException.
     */
    private static byte[] XORAllMacAddresses() throws MachineBoundSeedGenerationException
    {
        byte[] resultByteArray = null;

        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            for (NetworkInterface netint : Collections.list(networkInterfaces))
            {
                Class networkInterfaceClass = NetworkInterface.class;

                Method getNetworkInterfacesMethod = null;
                byte[] macAddressByteArray = null;

                try {
                    // Call "getHardwareAddress(): byte[]" through reflection to find out if allowed.
                    // This method is only available in Java6+
                    getNetworkInterfacesMethod = networkInterfaceClass.getDeclaredMethod(METHOD_NAME_GET_HARDWARE_ADDRESS, (Class[]) null);
                    macAddressByteArray = (byte[])getNetworkInterfacesMethod.invoke(netint, (Object[]) null);
                }
                catch (NoSuchMethodException e)
                {
                    throw new MachineBoundSeedGenerationException("Machine-bound seed generation supported with Java 6 and higher only");
                }
                catch (InvocationTargetException e)
                {
                    throw new MachineBoundSeedGenerationException("Machine-bound seed generation supported with Java 6 and higher only");
                }
                catch (IllegalAccessException e)
                {
                    throw new MachineBoundSeedGenerationException("Machine-bound seed generation supported with Java 6 and higher only");
                }

                if (macAddressByteArray == null)
                {
                    // Interfaces without a hardware address are skipped.
                    continue;
                }

                // The array is allocated only when the first address is found, so finding no
                // address leaves the result null.
                if (resultByteArray == null)
                {
                    resultByteArray = new byte[SIZEOF_LONG_IN_BYTES];
                }

                // For example, two 6-byte addresses with last bytes 0x0F and 0x0A leave byte 5 as
                // 0x05, and bytes 6 and 7 stay 0.
                int loopTripCount = Math.min(resultByteArray.length, macAddressByteArray.length);

                for (int i = 0; i < loopTripCount; i++)
                {
                    resultByteArray[i] = (byte) (resultByteArray[i] ^ macAddressByteArray[i]);
                }
            }

        }

        catch (SocketException e1)
        {
            // Will return null as default.
            resultByteArray = null;
        }

        return resultByteArray;
    }

    private static long generateMachineSpecificSeed() throws MachineBoundSeedGenerationException
    {
        long longSeed = 0;

        byte[] macAddressAccumulation = XORAllMacAddresses();

        if (macAddressAccumulation != null)
        {
            longSeed = convertMACAddressToLong(macAddressAccumulation);
        }

        return longSeed;
    }

    /**
     * Returns a constant, so the sharable key is identical on every machine.
     */
    private static long generateSharableSeed()
    {
        return SEED_TWO;
    }

}
