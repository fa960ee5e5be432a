/*
 * Exposes two actions to the Cordova JavaScript side: encrypting bytes to a caller-supplied
 * elliptic-curve public key, and checking a SHA-256 ECDSA signature. execute routes by action
 * name, and each handler reads its ArrayBuffer arguments through CordovaArgs and reports back
 * through the CallbackContext. Encryption makes a fresh P-256 key pair per call, derives a shared
 * secret by ECDH with the caller's key, and encrypts with AES-GCM under a random IV. It returns
 * one little-endian, length-prefixed packet. No state is kept between calls.
 */
package com.amazon.thor.cordovaplugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class EciesPlugin extends CordovaPlugin {

    /**
     * Width of each length prefix that ByteBuffer.putInt writes into the packet.
     */
    private static final int INTEGER_BYTES = 4;
    /**
     * GCM nonce size in bytes; it sets the IV buffer size and is also written as the IV's length
     * prefix.
     */
    private static final int ECDH_IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * 128 / 8 = 16 bytes, the tag length that the packet's third prefix records.
     */
    private static final int TAG_LENGTH_BYTES = TAG_LENGTH_BITS / 8;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Unknown actions fall through to an error callback and return false.
        if(action.equals("encrypt")) {
            return encrypt(args, callbackContext);
        } else if(action.equals("verifySignature")) {
            return verifySignature(args, callbackContext);
        }

        callbackContext.error("\"" + action + "\" is not a recognized action.");
        return false;
    }

    private boolean encrypt(JSONArray args, CallbackContext callbackContext) {
        // Both arguments, the recipient key and the plaintext, are required; anything else is
        // rejected before parsing.
        if(args.length() != 2) {
            callbackContext.error("Unexpected number of arguments!");
            return false;
        }

        byte[] pubKey;
        byte[] plainText;
        try {
            // An argument that cannot be decoded as an ArrayBuffer throws JSONException and ends
            // the call with an error.
            CordovaArgs argsClass = new CordovaArgs(args);
            pubKey = argsClass.getArrayBuffer(0);
            plainText = argsClass.getArrayBuffer(1);
        } catch (JSONException ex) {
            callbackContext.error("Error encountered: " + ex.getMessage());
            return false;
        }

        // Algorithm parameters specified
        final ECGenParameterSpec params = new ECGenParameterSpec("secp256r1");
        try {
            // Generate ECDH Key Pair
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(params);
            // A new ephemeral key pair per call means encrypting the same plaintext twice gives
            // different packets.
            final KeyPair kp = kpg.generateKeyPair();

            final byte[] ourPublicKeyData = kp.getPublic().getEncoded();
            final byte[] ourPrivateKeyData = kp.getPrivate().getEncoded();

            //Get the private key
            final KeyFactory kf = KeyFactory.getInstance("EC");
            // The private key is rebuilt from its PKCS#8 encoding by the same EC KeyFactory that
            // parses the peer key below.
            final PKCS8EncodedKeySpec pkcs8ks = new PKCS8EncodedKeySpec(ourPrivateKeyData);
            final PrivateKey privateKey = kf.generatePrivate(pkcs8ks);

            //Need to get their public key
            System.out.println("Try to import their pubKey...");
            // The caller's key must be an X.509 SubjectPublicKeyInfo encoding of an EC key;
            // otherwise the exception reaches the error path.
            final X509EncodedKeySpec eckeySpecPublic = new X509EncodedKeySpec(pubKey);
            final PublicKey publicKey = kf.generatePublic(eckeySpecPublic);
            System.out.println("Their pubkey imported!");

            //Submit our Private Key and their public key to ECDH for secret key derivation
            final KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(privateKey);
            ka.doPhase(publicKey, true);
            // On P-256 the ECDH secret is 32 bytes, so it serves directly as a 256-bit AES key.
            final byte[] sharedKey = ka.generateSecret();

            //Generate secret symmetric key
            final SecretKeySpec secret = new SecretKeySpec(sharedKey, "AES_256");

            //Generate random iv
            SecureRandom srand = new SecureRandom();
            // A fresh random 12-byte IV per message, so no IV repeats under a key.
            byte[] ecdhIv = new byte[ECDH_IV_LENGTH];
            srand.nextBytes(ecdhIv);

            //Encrypt AES-GCM
            final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(TAG_LENGTH_BITS, ecdhIv));
            // GCM output is the ciphertext followed by the 16-byte tag, so its length is the
            // plaintext length plus 16.
            byte[] encryptedMessage = c.doFinal(plainText);

            // Pack up the finals in a buffer:
            ByteBuffer packer = ByteBuffer.allocate(INTEGER_BYTES + ourPublicKeyData.length +
                    INTEGER_BYTES + ECDH_IV_LENGTH +
                    INTEGER_BYTES +
                    encryptedMessage.length);
            // Every length prefix is little-endian, and a reader must decode it that way. Example:
            // a 91-byte encoded key and 10-byte plaintext give 4+91+4+12+4+26 = 141 bytes.
            packer.order(ByteOrder.LITTLE_ENDIAN);
            packer.putInt(ourPublicKeyData.length);
            packer.put(ourPublicKeyData);
            packer.putInt(ECDH_IV_LENGTH);
            packer.put(ecdhIv);
            // The GCM tag is appended to the ciphertext; only its length is written here
            packer.putInt(TAG_LENGTH_BYTES);
            packer.put(encryptedMessage);
            // The backing array is exactly full, because the allocation summed every prefix and
            // field written.
            callbackContext.success(packer.array());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return true;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                 InvalidKeySpecException | InvalidKeyException | NoSuchPaddingException |
                 BadPaddingException | IllegalBlockSizeException e) {
            // A failure in any crypto step is reported with its message and returns false.
            e.printStackTrace();
            callbackContext.error("Error encountered: " + e.getMessage());
            return false;
        }
    }

    private boolean verifySignature(JSONArray args, CallbackContext callbackContext) {
        // Expects three arguments: the encoded public key, the signed bytes and the signature.
        if(args.length() != 3) {
            callbackContext.error("Unexpected number of arguments!");
            return false;
        }

        byte[] ecDsaPublicKey;
        byte[] signedData;
        byte[] signature;
        try {
            CordovaArgs argsClass = new CordovaArgs(args);
            ecDsaPublicKey = argsClass.getArrayBuffer(0);
            signedData = argsClass.getArrayBuffer(1);
            signature = argsClass.getArrayBuffer(2);
        } catch (JSONException ex) {
            callbackContext.error("Error encountered: " + ex.getMessage());
            return false;
        }

        try {
            //restore the public key from its encoded format
            final KeyFactory factory = KeyFactory.getInstance("EC");
            final X509EncodedKeySpec eckeySpecPublic = new X509EncodedKeySpec(ecDsaPublicKey);
            final PublicKey publicKey = factory.generatePublic(eckeySpecPublic);

            //Verify that the signature is as expected
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(publicKey);
            sig.update(signedData);
            // A mismatch goes to the error callback but still returns true; false is reserved for
            // argument and crypto exceptions.
            if (sig.verify(signature)) {
                callbackContext.success();
            } else {
                callbackContext.error("Signature verification failed!");
            }

            return true;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            e.printStackTrace();
            callbackContext.error("Error encountered: " + e.getMessage());
            return false;
        }
    }
}
