/*
 * Encrypts the first argument with JCECrypto AES using the second argument's UTF-8 bytes as the
 * password, prints the ciphertext as Base64, then decrypts it with the same password and prints
 * the text.
 */
import com.brirolor.security.JCECrypto;
import com.brirolor.util.Functions;

import java.nio.charset.StandardCharsets;

/**
 * 示例: 用口令以 AES 加密一段文本, 打印 Base64 密文, 再解密打印原文
 * <p>用法: Example "文本" "口令"
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Both arguments are required; with fewer, args[1] throws ArrayIndexOutOfBoundsException.
        byte[] pwd = args[1].getBytes(StandardCharsets.UTF_8);
        JCECrypto crypto = new JCECrypto(JCECrypto.ALG_AES);

        byte[] secret = crypto.encode(args[0].getBytes(StandardCharsets.UTF_8), pwd);
        System.out.println(Functions.toBase64(secret));

        byte[] plain = crypto.decode(secret, pwd);
        System.out.println(new String(plain, StandardCharsets.UTF_8));
    }
}
