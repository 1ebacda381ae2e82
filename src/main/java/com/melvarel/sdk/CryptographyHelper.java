/*
 * Provides AES-256 CBC decryption of Base64 strings and builds the signed token used for platform
 * requests. aes256Init must run before aes256Decrypt, because it stores the single Cipher in
 * DECRYPT_MODE; without it, decryption returns its input unchanged. getJsonWebToken builds a JWT
 * with an HS256 signature that is valid for five seconds.
 */
package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptographyHelper {
    private Cipher cipher;
    private final String charset = "US-ASCII";

    Date getDate() {
        return new Date();
    }

    /**
     * Hashes the ASCII bytes of the string. The 32-byte result is used as the AES key, so the key
     * is 256 bits whatever the passphrase length.
     */
    byte[] getSha256Hash(String str) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(str.getBytes(charset));
    }

    void aes256Init(String key, String iv) throws Exception {
        // Null or empty input clears any earlier cipher, so a later aes256Decrypt returns its
        // input unchanged.
        if (key == null || key.isEmpty() || iv == null || iv.isEmpty()) {
            cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
            return;
        }

        SecretKeySpec keySpec = new SecretKeySpec(getSha256Hash(key), "AES");
        // The IV is Base64 text without line breaks; CBC needs it to decode to 16 bytes, or init
        // throws.
        IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        SMLog.i("SM_SDK", "AES decryption correctly initialized");
    }

    String aes256Decrypt(String str) throws Exception {
        if (cipher != null) {
            byte[] decoded = Base64.decode(str, Base64.NO_WRAP);
            // doFinal also strips the PKCS5 padding and resets the cipher, so the same instance
            // can decrypt the next string.
            byte[] decrypted = cipher.doFinal(decoded);

            SMLog.i("SM_SDK", "AES decryption successful!");
            return new String(decrypted, "UTF-8");
        } else {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
            return str;
        }
    }

    String getJsonWebToken(String accessKey, String appId, String url, String method) {
        String jwt = "";
        Date now = getDate();
        Calendar expiryTime = Calendar.getInstance();
        expiryTime.setTime(now);
        // Expiry is five seconds after now, so the token must be used right away.
        expiryTime.add(Calendar.SECOND, 5);

        try {
            SecretKeySpec secretKey = new SecretKeySpec(accessKey.getBytes("UTF-8"), "HmacSHA256");

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.enableComplexMapKeySerialization();
            Gson gson = gsonBuilder.create();

            HashMap<String, String> header = new HashMap<>();
            HashMap<String, Object> body = new HashMap<>();

            header.put("alg", "HS256");
            body.put("iss", "2.0.1");
            body.put("aud", appId);
            // JWT claims are in seconds, so milliseconds are divided by 1000 and cast to int; nbf
            // and iat both hold the current time.
            body.put("nbf", (int) (now.getTime() / 1000L));
            body.put("iat", (int) (now.getTime() / 1000L));
            body.put("exp", (int) (expiryTime.getTimeInMillis() / 1000L));
            body.put("url", url);
            body.put("method", method);

            // Header and body are turned into JSON, then into URL-safe Base64 without padding or
            // line breaks, and joined with a dot.
            jwt = Base64.encodeToString(gson.toJson(header).getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE) + "."
                + Base64.encodeToString(gson.toJson(body).getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            // The HMAC-SHA256 over the header.body text, keyed with the access key, is encoded the
            // same way and appended as the third part.
            byte[] hash = mac.doFinal(jwt.getBytes("UTF-8"));
            jwt += "." + Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
            // Any failure returns the empty string, never a partly built token.
            jwt = "";
        }

        return jwt;
    }
}
