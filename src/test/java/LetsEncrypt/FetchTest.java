package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import acme.AcmeServer;

/** The jobs that fetch a certificate, against the authority's stand-in. */
class FetchTest {

    // main's fixed keystore_path and challenge_path
    static final String KEYSTORE = "/Users/exampleuser/crushftp/cert_or_keys/domain.jks";
    static final String WEBROOT = "/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/";

    @BeforeAll
    static void startAuthority() throws Exception {
        // The JVM reads the trust store once, on its first TLS use: one authority serves every test.
        new File(KEYSTORE).getParentFile().mkdirs();
        new File(WEBROOT).mkdirs();
        String trustStore = Files.createTempFile("acme-trust", ".p12").toString();
        int port = AcmeServer.start(0, WEBROOT, trustStore);
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(port));
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Each domain holds the key with the chain [issued certificate naming both domains, issuer]. */
    static void assertIssued(String keystore, String storePass, String keyPass) throws Exception {
        KeyStore jks = KeyStore.getInstance("JKS");
        try(InputStream in = new FileInputStream(keystore)){
            jks.load(in, storePass.toCharArray());
        }
        for(String domain : new String[]{"a.example", "b.example"}){
            Certificate[] chain = jks.getCertificateChain(domain);
            assertEquals(2, chain.length);
            X509Certificate leaf = (X509Certificate)chain[0];
            leaf.verify(chain[1].getPublicKey());
            assertEquals(List.of(List.of(2, "a.example"), List.of(2, "b.example")), new ArrayList<>(leaf.getSubjectAlternativeNames()));
            RSAPrivateKey key = (RSAPrivateKey)jks.getKey(domain, keyPass.toCharArray());
            assertEquals(((RSAPublicKey)leaf.getPublicKey()).getModulus(), key.getModulus());
        }
    }

    @Test
    void mainStoresTheIssuedChainUnderEachDomain() throws Exception {
        Files.deleteIfExists(Path.of(KEYSTORE));
        Start.main(new String[]{"a.example", "b.example"});
        assertIssued(KEYSTORE, "password", "password");
    }
}
