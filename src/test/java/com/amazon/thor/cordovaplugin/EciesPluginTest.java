/*
 * Drives the EciesPlugin the way Cordova would, by loading the plugins that config.xml declares
 * into a real PluginManager whose web view is a mock. Each call goes through exec, which
 * Base64-encodes the byte arguments, sends them to the plugin and captures the single result the
 * plugin reports back for that callback id. The tests then unpack and decrypt the encrypt output
 * with the recipient's own key. They also check signature verification and the error text returned
 * for bad input or an unknown action.
 */
package com.amazon.thor.cordovaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.util.Xml;

import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** Runs each job as the app's JavaScript reaches it: config.xml, Cordova's PluginManager, exec. */
@RunWith(RobolectricTestRunner.class)
public class EciesPluginTest {

    private static final byte[] MESSAGE = "sensor reading 42".getBytes(StandardCharsets.UTF_8);

    private CordovaWebView webView;
    private PluginManager pluginManager;
    private KeyPair recipient;
    /**
     * Counts exec calls so that each call gets a new callback id.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        parser.parse(xml);
        webView = mock(CordovaWebView.class);
        // The plugin is found only if the service name "EciesPlugin" used by exec matches an entry
        // that config.xml registers.
        pluginManager = new PluginManager(webView, null, parser.getPluginEntries());
        recipient = keyPair("secp256r1");
    }

    private static KeyPair keyPair(String curve) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(curve));
        return kpg.generateKeyPair();
    }

    /** Calls the action with each argument sent as Cordova's bridge sends an ArrayBuffer. */
    private PluginResult exec(String action, byte[]... args) {
        JSONArray rawArgs = new JSONArray();
        for (byte[] arg : args) {
            rawArgs.put(Base64.getEncoder().encodeToString(arg));
        }
        // The id is unique per call, so verifying with eq(callbackId) checks that exactly one
        // result went out for this call and ignores results from earlier calls in the same test.
        String callbackId = "EciesPlugin" + ++calls;
        pluginManager.exec("EciesPlugin", action, callbackId, rawArgs.toString());
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    private static void assertError(String message, PluginResult result) {
        // getStatus returns an int, so it is compared against the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static void assertEncountered(PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage(), result.getStrMessage().startsWith("Error encountered: "));
    }

    private byte[] sign(byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(recipient.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    @Test
    public void encryptGivesWhatTheRecipientDecrypts() throws Exception {
        PluginResult result = exec("encrypt", recipient.getPublic().getEncoded(), MESSAGE);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, result.getMessageType());

        // The ArrayBuffer result is delivered as Base64. It holds a little-endian int length and
        // the ephemeral key, an int length and the IV, an int tag length, and then the ciphertext
        // with the tag appended. For this 17-byte message with a P-256 key that is 4+91+4+12+4+33
        // = 148 bytes.
        ByteBuffer packed = ByteBuffer.wrap(Base64.getDecoder().decode(result.getMessage()))
                .order(ByteOrder.LITTLE_ENDIAN);
        byte[] ephemeral = new byte[packed.getInt()];
        packed.get(ephemeral);
        byte[] iv = new byte[packed.getInt()];
        packed.get(iv);
        int tagLength = packed.getInt();
        byte[] sealed = new byte[packed.remaining()];
        packed.get(sealed);
        assertEquals(12, iv.length);
        assertEquals(16, tagLength);

        // The ephemeral key arrives in X.509 SubjectPublicKeyInfo form, the same form as the
        // recipient key that was sent in.
        PublicKey theirs = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ephemeral));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(recipient.getPrivate());
        ka.doPhase(theirs, true);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The raw 32-byte ECDH secret from P-256 is used directly as an AES-256 key, with no KDF,
        // which matches what the plugin's output has to decrypt under.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ka.generateSecret(), "AES"),
                new GCMParameterSpec(tagLength * 8, iv));
        assertArrayEquals(MESSAGE, c.doFinal(sealed));
    }

    @Test
    public void verifySignatureAcceptsOnlyTheSignedData() throws Exception {
        byte[] signature = sign(MESSAGE);
        PluginResult result = exec("verifySignature", recipient.getPublic().getEncoded(), MESSAGE, signature);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        byte[] changed = MESSAGE.clone();
        // Flipping the low bit turns 's' (0x73) into 'r' (0x72), so the data differs from what was
        // signed while the signature stays the same.
        changed[0] ^= 1;
        assertError("Signature verification failed!",
                exec("verifySignature", recipient.getPublic().getEncoded(), changed, signature));
    }

    @Test
    public void refusesWhatItCannotTake() throws Exception {
        byte[] key = recipient.getPublic().getEncoded();
        // Encrypt needs a key and a message, and verifySignature needs a key, data and a
        // signature, so each call here is one argument short.
        assertError("Unexpected number of arguments!", exec("encrypt", key));
        assertError("Unexpected number of arguments!", exec("verifySignature", key, MESSAGE));

        // A P-384 key is valid EC but not the recipient curve used here, and the test expects it
        // to be reported as an encountered error.
        assertEncountered(exec("encrypt", keyPair("secp384r1").getPublic().getEncoded(), MESSAGE));
        // Message bytes are not a decodable X.509 key, so this also surfaces as an encountered
        // error.
        assertEncountered(exec("verifySignature", MESSAGE, MESSAGE, sign(MESSAGE)));

        assertError("\"decrypt\" is not a recognized action.", exec("decrypt", key, MESSAGE));
    }
}
