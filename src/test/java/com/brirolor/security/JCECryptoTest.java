/*
 * Tests JCECrypto with a fixed password and text. It covers byte round trips for AES, DES and
 * DESede, a wrong password, the offset and length overloads, a file round trip, and refusal of an
 * unknown algorithm name. File tests work in JUnit's temporary folder, which is removed after each
 * test.
 */
package com.brirolor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCECryptoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] PWD = "s3cret".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TEXT = "plain text to hide".getBytes(StandardCharsets.UTF_8);

    @Test
    public void roundTripForEachAlgorithm() throws Exception {
        // A fresh instance does the decoding, so the round trip cannot depend on state left in the
        // encoding object.
        for (String alg : new String[] { JCECrypto.ALG_AES, JCECrypto.ALG_DES, JCECrypto.ALG_DESede }) {
            byte[] secret = new JCECrypto(alg).encode(TEXT, PWD);
            // The ciphertext must differ from the plain bytes.
            assertFalse(alg, Arrays.equals(TEXT, secret));
            assertArrayEquals(alg, TEXT, new JCECrypto(alg).decode(secret, PWD));
        }
    }

    @Test
    public void wrongPasswordDoesNotGiveTextBack() throws Exception {
        JCECrypto crypto = new JCECrypto(JCECrypto.ALG_AES);
        byte[] secret = crypto.encode(TEXT, PWD);
        try {
            // A wrong password passes if decode throws or if it returns bytes that differ from the
            // text.
            assertFalse(Arrays.equals(TEXT, crypto.decode(secret, "other".getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException expected) {
            // 填充校验失败
        }
    }

    @Test
    public void offsetAndLengthForms() throws Exception {
        JCECrypto crypto = new JCECrypto(JCECrypto.ALG_DESede);
        // "xx" and "yy" are two ASCII bytes each, so the 18-byte text starts at offset 2 in
        // padded.
        byte[] padded = ("xx" + new String(TEXT, StandardCharsets.UTF_8) + "yy").getBytes(StandardCharsets.UTF_8);
        byte[] secret = crypto.encode(padded, 2, TEXT.length, PWD);
        // The ciphertext sits at offset 3, with 3 zero bytes before it and 2 after, so decode must
        // keep to the given offset and length.
        byte[] framed = new byte[secret.length + 5];
        System.arraycopy(secret, 0, framed, 3, secret.length);
        assertArrayEquals(TEXT, crypto.decode(framed, 3, secret.length, PWD));
    }

    @Test
    public void fileRoundTrip() throws Exception {
        File src = tmp.newFile("src.txt");
        // 250 * 1024 = 256000 bytes of 'a', a larger input than the byte tests use.
        byte[] content = new byte[250 * 1024];
        Arrays.fill(content, (byte) 'a');
        Files.write(src.toPath(), content);
        File enc = new File(tmp.getRoot(), "src.enc");
        File dec = new File(tmp.getRoot(), "dec.txt");

        JCECrypto crypto = new JCECrypto(JCECrypto.ALG_AES);
        // Each file method takes the output file first and the input file second.
        crypto.encode(enc, src, PWD);
        crypto.decode(dec, enc, PWD);
        assertArrayEquals(content, Files.readAllBytes(dec.toPath()));
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownAlgorithmIsRefused() throws Exception {
        // The constructor itself refuses a name no provider offers.
        new JCECrypto("NoSuchCipher");
    }
}
