/*
 * RSA signature checks (SHA1withRSA, X.509 public keys in base64): the Play Store's signature of
 * purchase data, made with the app's key, and the validation server's signature of its replies.
 */
package com.syrenor.libs.billing.google;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

final class Security
{
	private Security()
	{

	}

	static PublicKey generatePublicKey(String base64EncodedKey) throws GeneralSecurityException
	{
		byte[] key = Base64.decode(base64EncodedKey, Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
	}

	static boolean verify(PublicKey key, String data, String base64Signature) throws GeneralSecurityException
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
	}
}
