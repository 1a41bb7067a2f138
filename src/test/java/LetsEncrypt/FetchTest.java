/*
 * Runs the certificate fetch end to end against a local ACME authority, once through Start.main
 * with its built-in paths and once through run with settings shaped the way the host passes them.
 * Both runs are checked by reading the resulting JKS back through assertIssued. startAuthority
 * must run before any test: it starts the authority and points the JVM's HTTPS proxy and trust
 * store at it, and every fetch depends on that. The last test covers the calls in which run must
 * leave the settings untouched or report an error instead of fetching.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import acme.AcmeServer;
import com.crushftp.client.Common;

/** The jobs that fetch a certificate, against the authority's stand-in. */
class FetchTest {

    // main's fixed keystore_path and challenge_path
    static final String KEYSTORE = "/Users/exampleuser/crushftp/cert_or_keys/domain.jks";
    /**
     * AcmeServer validates http-01 by reading token files from this directory, so the fetch must
     * write its answers here; the run test also expects it to be empty afterwards.
     */
    static final String WEBROOT = "/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/";

    @BeforeAll
    static void startAuthority() throws Exception {
        // The JVM reads the trust store once, on its first TLS use: one authority serves every test.
        new File(KEYSTORE).getParentFile().mkdirs();
        new File(WEBROOT).mkdirs();
        // The temporary file only reserves a path: AcmeServer.start overwrites it with a PKCS12
        // store holding its issuer certificate.
        String trustStore = Files.createTempFile("acme-trust", ".p12").toString();
        // Port 0 lets the system pick a free port for the CONNECT proxy; the returned value is the
        // port actually bound.
        int port = AcmeServer.start(0, WEBROOT, trustStore);
        // Proxied HTTPS connections reach the authority's proxy, which tunnels CONNECT to either
        // ACME host on 443 into its own HTTPS server, so the real hostnames never need to resolve.
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(port));
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        // Must match the password AcmeServer stores the trust store with (its PASS).
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Each domain holds the key with the chain [issued certificate naming both domains, issuer]. */
    static void assertIssued(String keystore, String storePass, String keyPass) throws Exception {
        KeyStore jks = KeyStore.getInstance("JKS");
        try(InputStream in = new FileInputStream(keystore)){
            jks.load(in, storePass.toCharArray());
        }
        // Both requested domains are expected as separate aliases, each holding the same
        // two-certificate chain.
        for(String domain : new String[]{"a.example", "b.example"}){
            Certificate[] chain = jks.getCertificateChain(domain);
            assertEquals(2, chain.length);
            X509Certificate leaf = (X509Certificate)chain[0];
            // Throws unless the issuer's key signed the leaf, so this also pins the order: issued
            // certificate first, issuer second.
            leaf.verify(chain[1].getPublicKey());
            // Each SAN entry is a [type, value] list and type 2 is dNSName, so this demands
            // exactly the two DNS names, a.example then b.example.
            assertEquals(List.of(List.of(2, "a.example"), List.of(2, "b.example")), new ArrayList<>(leaf.getSubjectAlternativeNames()));
            RSAPrivateKey key = (RSAPrivateKey)jks.getKey(domain, keyPass.toCharArray());
            // Equal moduli prove the stored private key belongs to the certificate that was
            // issued.
            assertEquals(((RSAPublicKey)leaf.getPublicKey()).getModulus(), key.getModulus());
        }
    }

    @Test
    void mainStoresTheIssuedChainUnderEachDomain() throws Exception {
        // Deleting first ensures the check reads a store written by this run, not one left from an
        // earlier one.
        Files.deleteIfExists(Path.of(KEYSTORE));
        Start.main(new String[]{"a.example", "b.example"});
        // main's store and key passwords are both "password".
        assertIssued(KEYSTORE, "password", "password");
    }

    @Test
    void runFetchesWithTheSettingsAsTheHostHandsThemOn() throws Exception {
        // The spaces make the form-encoded value differ from the path, so the final check passes
        // only if run decodes keystore_path back to this exact file.
        String keystore = Files.createTempDirectory("key store") + "/plug in.jks";
        Start start = new Start();
        Properties settings = start.getDefaults();
        start.setSettings(settings);
        Properties info = new Properties();
        info.putAll(settings);
        // Passwords arrive encrypted as the host keeps them; assertIssued opens the store with the
        // plain texts, so run must have decrypted both.
        info.put("key_pass", Common.encryptDecrypt("key secret", true));
        info.put("keystore_pass", Common.encryptDecrypt("store secret", true));
        info.put("keystore_path", URLEncoder.encode(keystore, StandardCharsets.UTF_8));
        info.put("challenge_path", URLEncoder.encode(WEBROOT, StandardCharsets.UTF_8));
        info.put("domains", "a.example, b.example");
        info.put("validity", "365");
        info.put("staging", "false");
        info.put("enabled", "true");
        info.put("action", "fetch_certs");

        start.run(info);
        // run reports through info itself: STATUS on success, ERROR on failure.
        assertNull(info.get("ERROR"));
        assertEquals("Success", info.get("STATUS"));
        assertIssued(keystore, "store secret", "key secret");
        // The challenge directory must be empty again, so run removes the token files it
        // published.
        assertArrayEquals(new String[0], new File(WEBROOT).list());
    }

    @Test
    void runActsOnlyOnEnabledFetchCertsAndReportsErrors() {
        Start start = new Start();
        // Each pair is an action and an enabled flag for which run must do nothing.
        for(String[] call : new String[][]{{"other", "true"}, {"fetch_certs", "false"}}){
            Properties info = new Properties();
            info.put("action", call[0]);
            info.put("enabled", call[1]);
            info.put("domains", "a.example");
            // Comparing with this snapshot shows run neither added STATUS or ERROR nor changed any
            // key.
            Properties before = (Properties)info.clone();
            start.run(info);
            assertEquals(before, info);
        }
        // Enabled fetch_certs without paths or passwords must fail inside run and be reported in
        // ERROR, not thrown, with no STATUS.
        Properties info = new Properties();
        info.put("action", "fetch_certs");
        info.put("enabled", "true");
        start.run(info);
        assertNotNull(info.get("ERROR"));
        assertNull(info.get("STATUS"));
    }
}
