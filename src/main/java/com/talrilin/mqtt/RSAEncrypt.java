package com.talrilin.mqtt;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Decodes the push login message: UTF-8 JSON encrypted with RSA/ECB/PKCS1Padding under the public
 * half of a 1024-bit key pair, in plaintext chunks of at most 117 bytes, each giving one 128-byte
 * block, the blocks concatenated. The public key (X.509, base64) is what the sender holds.
 */
public class RSAEncrypt {

	private static final int BLOCK_SIZE = 128;

	// PKCS#8, base64
	private static final String PRIVATE_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAJwmBWWbQOMSUSNcd17rD/PkZGjN" +
			"DoOaVcEex9cTZCH1KUyrZ7kBayRgT6vDNDjf6m/yWF7yXBMBJwPXQmsobomgkVmRdY9xR6r95Iee" +
			"B69kY39OfHcj6XsxTo91IwTfl/odb5ppt2voZvpmsc+/MqiaogWNvzdfCkG4w+mrneojAgMBAAEC" +
			"gYAIdyM5w/X7mYWelie+lJ3TyiELcXqE9fwKMUICTgHSuXjYuD4yUHpfiX0oQbf2EWWjVg8mbptB" +
			"SIG1+piWOKXtaICrWE5lSNkgCHxB1sOE8FwohFJdHP/Em9nmPBimRzmBMwbzSovMCoJVje+7/18i" +
			"DQ3KhtAIvbTgJHtIXP9ZgQJBAMzlyNOXB+ECUmyLy0+Ucu42ALoo9ZvczwCEjo4YBhiFrhgc4acd" +
			"sSyAfG7qoUzI0b5cIaO+qXkGwtbh1NyVUMECQQDDF7nij/NV4SFndq+NQOS2FKU8k2Jzc4TOQfar" +
			"5ZLH86T3aAavNlPk3uwLI6Dt+Qw8wwCehga/flrUqsG2fA/jAkEAxc2/RqUzMgGv2KJMMBM7sMPp" +
			"h84q7cEJBZLynDKND/ddzmFzZoW/mRqhBeL0vM/RzFfdEdrqeLASQKfbeuebAQJACUpq9sgmLXPQ" +
			"NG4phA+QFL+88rqOGLNqoqvvhFYlfFI1C/cvQk7TBfY7xXgH5O1UUNx0fhgh4CKzTqdnHDqiQwJA" +
			"FNFfRMeCiJPfkreoYTZciI9dZ2myvzIMHiZo27iTutQxAizlSwkzIHN7WxOO2XbzF2cRBeIqwGqx" +
			"Nvi9k+0l5g==";

	public static String decrypt_msg(byte[] payload) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int offset = 0; offset < payload.length; offset += BLOCK_SIZE) {
				out.write(cipher.doFinal(payload, offset, Math.min(BLOCK_SIZE, payload.length - offset)));
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e("xxc", "decrypt_msg", e);
			return null;
		}
	}

}
