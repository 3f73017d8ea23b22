package com.elnevia;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parses a three word address and extracts the words
 */
public class ThreeWordAddress {
    private String address;
    private List<String> words;
    private int mode = ResultKind.TWO;
    private String delimiter = ".";

    /**
     * Construct a three word address from a string
     *
     * @param address a three word address, e.g. "filled.count.soap"
     */
    public ThreeWordAddress(String address) {
        this(address, "en");
    }

    public ThreeWordAddress(String address, String locale) {
        this.address = address;
    }

    /**
     * Construct a three word address from a list of words
     *
     * @param words a list containing 3 words, e.g. filled count soap
     */
    public ThreeWordAddress(List<String> words) throws InvalidThreeWordAddressException {
        this(words, "en");
    }

    public ThreeWordAddress(List<String> words, String locale) throws InvalidThreeWordAddressException {
        this.words = words;
    }

    /**
     * Builds an AES/CBC cipher in decrypt mode (2 is Cipher.DECRYPT_MODE). On VMs whose vendor
     * contains "android" the padding is named PKCS7, and elsewhere PKCS5; for AES's 16-byte blocks
     * the two are equivalent.
     */
    public static Cipher createCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
                                  InvalidAlgorithmParameterException {
        IvParameterSpec aesIv = new IvParameterSpec(CipherKeys.aesIv);
        SecretKeySpec aesKey = new SecretKeySpec(CipherKeys.aesKey, "AES");
        String prop = System.getProperties().getProperty("java.vm.vendor");
        Cipher cipher = Cipher.getInstance(
                (prop.contains("Android") || prop.contains("android")) ? "AES/CBC/PKCS7PADDING" :
                        "AES/CBC/PKCS5PADDING");
        cipher.init(2, aesKey, aesIv);
        return cipher;
    }

    /**
     * A word list takes priority over the address string. It must hold exactly 3 non-empty,
     * non-null words, and it is joined with the delimiter to form the address. A null or empty
     * address is left as it is.
     */
    private void parse() throws InvalidThreeWordAddressException {
        if (words != null && !words.isEmpty()) {
            String formattedAddress = TextJoiner.withSeparator(delimiter).skippingNulls().appendTo(new StringBuilder(),
                                                                            words.iterator()).toString();
            if (words.size() != 3 || words.contains("") || words.contains(null)) {
                throw new InvalidThreeWordAddressException("Invalid format three word address " + formattedAddress);
            }
            address = formattedAddress;
            return;
        }
        if (address == null || address.isEmpty()) {
            return;
        }
        // In every mode except ResultKind.ONE, the address is trimmed and each listed separator or
        // space becomes a dot before splitting.
        if (mode != ResultKind.ONE) {
            //remove any leading/trailing spaces
            address = address.trim();
            // replace any delimiter with a (.) dot.
            address = address.replaceAll("[_,;:/!@#$%&*=\\\\\\-\\+\\| ]", ".");
        }

        //finally split into words...
        words = TextSplitter.withSeparator(delimiter).omittingEmpty().trimming().split((CharSequence) address);
    }

    /**
     * Requires three runs of Unicode letters separated by the delimiter, e.g. "filled.count.soap".
     * A null address here throws NullPointerException.
     */
    private void validate() throws InvalidThreeWordAddressException {
        String validChars = "\\p{L}";
        String re = String.format("^%s+\\%s%s+\\%s%s+$",
                                         validChars, delimiter, validChars, delimiter, validChars);
        if (!address.matches(re)) {
            throw new InvalidThreeWordAddressException("Invalid format three word address " + address);
        }
    }

    public ThreeWordAddress withMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Returns the three word address
     */
    public String getAddress() throws InvalidThreeWordAddressException {
        parse();
        validate();
        return address;
    }

    /**
     * Returns the three words that make up a three word address
     */
    public ArrayList<String> getWords() throws InvalidThreeWordAddressException {
        parse();
        validate();
        return new ArrayList<>(words);
    }
}
