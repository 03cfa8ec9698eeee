/*
 * Encrypts and decrypts byte arrays, streams and files with DES, DESede or AES, keyed by a
 * password rather than a stored key. Every public call first runs init, which hashes the password
 * with SHA-1, cuts it to the key length, seeds a SHA1PRNG with it and draws the key from the
 * KeyGenerator. Only then does it reinitialize the shared cipher in the wanted mode. Because the
 * cipher and generator are instance fields reset on each call, calls on one instance must not
 * overlap. Encoding and decoding with one password rely on the seeded generator giving the same
 * key both times.
 */
package com.brirolor.security;

import com.sun.crypto.provider.SunJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * JCE加解密
 */
public class JCECrypto {
	/** 目标密钥生成器 */
	private KeyGenerator keygen;
	
	/** 目标加解密专家 */
	private Cipher cipher;
	
	/** 密钥强度 */
	private int keysize;
	
	public static final String ALG_DES = "DES";
	public static final String ALG_DESede = "DESede";
	public static final String ALG_AES = "AES";
	
	/**
	 * @param algorithm 算法, 取值范围：AES，DES，DESede
	 * @throws GeneralSecurityException
	 */
	public JCECrypto(String algorithm) throws GeneralSecurityException {
		// Registers SunJCE; addProvider ignores a provider that is already installed, so building
		// many instances adds it only once.
		Security.addProvider(new SunJCE());
		
		keygen = KeyGenerator.getInstance(algorithm);
		// A bare algorithm name gets the provider's default mode and padding, so both ends must
		// use this class with the same algorithm string.
		cipher = Cipher.getInstance(algorithm);
		
		//设置密钥大小
		keysize = 128;
		// Key bits by algorithm: DES 56, DESede 168, anything else (AES) 128; init derives the
		// seed length from this as keysize / 8 bytes.
		if(ALG_DES.equalsIgnoreCase(algorithm)) keysize = 56;
		else if(ALG_DESede.equalsIgnoreCase(algorithm)) keysize = 168;
	}
	/**
	 * 加密
	 * @param buf
	 * @param pwd
	 * @return
	 * @throws GeneralSecurityException
	 */
	public byte[] encode(byte[] buf, byte[] pwd) throws GeneralSecurityException {
		// Re-derives the key on every call, then encrypts the whole buffer in one doFinal, padding
		// included.
		init(Cipher.ENCRYPT_MODE, pwd);
		return cipher.doFinal(buf);
	}
	
	/**
	 * @param buf
	 * @param offset
	 * @param len
	 * @param pwd
	 * @return
	 * @throws GeneralSecurityException
	 */
	public byte[] encode(byte[] buf, int offset, int len, byte[] pwd) throws GeneralSecurityException {
		// Only buf[offset, offset+len) is encrypted; the rest of the array is ignored.
		init(Cipher.ENCRYPT_MODE, pwd);
		return cipher.doFinal(buf, offset, len);
	}
	
	/**
	 * 解密
	 * @param buf
	 * @param pwd
	 * @return
	 * @throws GeneralSecurityException
	 */
	public byte[] decode(byte[] buf, byte[] pwd) throws GeneralSecurityException {
		// Fails with a GeneralSecurityException if the password differs from the one used to
		// encode or the data is not whole cipher blocks.
		init(Cipher.DECRYPT_MODE, pwd);
		return cipher.doFinal(buf);
	}
	
	/**
	 * @param buf
	 * @param offset
	 * @param len
	 * @param pwd
	 * @return
	 * @throws GeneralSecurityException
	 */
	public byte[] decode(byte[] buf, int offset, int len, byte[] pwd) throws GeneralSecurityException {
		// Decrypts only buf[offset, offset+len), which must hold one complete ciphertext.
		init(Cipher.DECRYPT_MODE, pwd);
		return cipher.doFinal(buf, offset, len);
	}
	
	public void encode(InputStream is, OutputStream os, byte[] pwd) throws GeneralSecurityException, IOException {
		init(Cipher.ENCRYPT_MODE, pwd);
		
		// Bytes are encrypted as doCopy reads them; doCopy closes both the caller's streams when
		// it finishes.
		CipherInputStream cis = new CipherInputStream(is, cipher);
		doCopy(cis, os);
	}
	
	public void decode(InputStream is, OutputStream os, byte[] pwd) throws GeneralSecurityException, IOException {
		init(Cipher.DECRYPT_MODE, pwd);
		
		// Decryption also happens during reading, so a bad password or padding error surfaces as
		// an IOException from the stream.
		CipherInputStream cis = new CipherInputStream(is, cipher);
		doCopy(cis, os);
	}
	
	/**
	 * Argument order is destination first, then source.
	 */
	public void encode(File desfile, File srcfile, byte[] pwd) throws GeneralSecurityException, IOException {
		if(!desfile.exists()) desfile.createNewFile();
		// doCopy has already closed both streams by the time try-with-resources closes them again.
		try (InputStream is = new FileInputStream(srcfile); OutputStream os = new FileOutputStream(desfile)) {
			encode(is, os, pwd);
		}
	}
	
	public void decode(File desfile, File srcfile, byte[] pwd) throws GeneralSecurityException, IOException {
		if(!desfile.exists()) desfile.createNewFile();
		try (InputStream is = new FileInputStream(srcfile); OutputStream os = new FileOutputStream(desfile)) {
			decode(is, os, pwd);
		}
	}

	private void init(int opmode, byte[] pwd) throws InvalidKeyException, NoSuchAlgorithmException {
		// Hashes the password so any length works; SHA-1 gives 20 bytes.
		final MessageDigest sha = MessageDigest.getInstance("SHA-1");
        pwd = sha.digest(pwd);
        // Cuts the digest to the key length: DES 56/8 = 7 bytes, AES 128/8 = 16 bytes; DESede
        // 168/8 = 21 bytes, so copyOf pads the 20-byte digest with one zero byte.
        pwd = Arrays.copyOf(pwd, keysize / 8);
		
		/* 设置产生密钥的种子 */
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		// The generator is seeded before it produces any output, which is what ties the generated
		// key to the password.
		random.setSeed(pwd);
		keygen.init(keysize, random);

		/* 生成密钥 */
		SecretKey secretKey = keygen.generateKey();
		
		/* 初始化加密工具，声明是以什么密钥加密 */
		cipher.init(opmode, secretKey);
	}
	
	/**
	 * 拷贝后关闭两个流
	 * @param is
	 * @param os
	 * @throws IOException
	 */
	private static void doCopy(InputStream is, OutputStream os) throws IOException {
		// Copies in 100 KiB chunks until read returns -1.
		byte[] bytes = new byte[100 * 1024];
		int numBytes;
		try {
			while ((numBytes = is.read(bytes)) != -1) {
				os.write(bytes, 0, numBytes);
			}
			os.flush();
		} finally {
			// Each close has its own try so that a failed output close neither skips the input
			// close nor replaces an exception thrown by the copy.
			try {
				os.close();
			} catch (IOException e) {
			}
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
