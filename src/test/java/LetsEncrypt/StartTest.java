/*
 * Unit tests for Start's static certificate helpers and its settings calls, all built on one RSA
 * key pair made once in setUp. selfSigned wraps generateCert with fixed name fields, so the other
 * tests can make certificates cheaply. addReply and getCACertificateURL get certificates built
 * here, while findCN and the settings checks need only strings and Properties.
 */
package LetsEncrypt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    static KeyPair keys;

    @BeforeAll
    static void setUp() throws Exception {
        // fetchCertificate registers BouncyCastle before it calls generateCert; so does this test.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        keys = keyGen.generateKeyPair();
    }

    static X509Certificate selfSigned(String cn) throws Exception {
        // Arguments run CN, OU, O, L, ST, C, E, then validity in days, keys and signature
        // algorithm; the expected name in the next test confirms this order, and the empty C still
        // appears as C=.
        return Start.generateCert(cn, "unit", "org", "town", "state", "", "a@b.example", 30, keys.getPublic(), keys.getPrivate(), "SHA256WITHRSA");
    }

    @Test
    void generateCertIsSelfSignedWithTheGivenNameAndValidity() throws Exception {
        X509Certificate cert = selfSigned("host.example");
        // Verifying with its own public key proves generateCert signs the certificate itself.
        cert.verify(keys.getPublic());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        X500Name name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
        // X500Name prints the RDNs in encoded order, so this pins generateCert's order OU, O, L,
        // ST, C, E, CN and shows the empty C is kept rather than dropped.
        assertEquals("OU=unit,O=org,L=town,ST=state,C=,E=a@b.example,CN=host.example", name.toString());
        // 86400000 ms is one day; integer division floors, so a 30-day span cut by even a
        // millisecond gives 29, which the range allows.
        long days = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / 86400000L;
        assertTrue(days >= 29 && days <= 30, "validity " + days);
    }

    @Test
    void addReplyPutsTheReplyThenTheIntermediateInTheChain() throws Exception {
        KeyStore jks = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store; a KeyStore must be loaded before entries can
        // be set.
        jks.load(null, null);
        X509Certificate reply = selfSigned("reply.example");
        // reply and intermediate share one key but are not linked by name, so passing shows
        // addReply stores the chain as given without checking it.
        X509Certificate intermediate = selfSigned("issuer.example");
        // The key entry must already exist: addReply replaces its chain and reuses the key under
        // the password "kp".
        jks.setKeyEntry("a.example", keys.getPrivate(), "kp".toCharArray(), new Certificate[]{selfSigned("a.example")});

        Start.addReply(jks, reply, "a.example", "kp", intermediate);
        assertArrayEquals(new Certificate[]{reply, intermediate}, jks.getCertificateChain("a.example"));
        // The private key is the same object's value after the chain swap.
        assertEquals(keys.getPrivate(), jks.getKey("a.example", "kp".toCharArray()));

        // With no intermediate the chain holds only the reply.
        Start.addReply(jks, reply, "a.example", "kp", null);
        assertArrayEquals(new Certificate[]{reply}, jks.getCertificateChain("a.example"));
    }

    @Test
    void getCACertificateURLReadsCaIssuersOrGivesNull() throws Exception {
        X500Name name = new X500Name("CN=leaf.example");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        // The OCSP entry comes first, so getCACertificateURL must pick the caIssuers entry rather
        // than the first access description.
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[]{
                new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.example/")),
                new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.example/issuer.der"))}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        assertEquals("http://ca.example/issuer.der", Start.getCACertificateURL(cert));
        // A certificate without the authorityInfoAccess extension gives null.
        assertNull(Start.getCACertificateURL(selfSigned("host.example")));
    }

    @Test
    void findCNGivesTheUpperCasedCN() {
        // With a CN anywhere, only that component is kept, upper-cased, and the other components
        // are dropped.
        assertEquals("CN=HOST.EXAMPLE", Start.findCN("o=x, cn=host.example"));
        assertEquals("CN=HOST.EXAMPLE", Start.findCN("cn=host.example, o=x"));
        // Without a CN the whole string is upper-cased and kept as it is.
        assertEquals("O=X, OU=Y", Start.findCN("o=x, ou=y"));
    }

    @Test
    void settingsCalls() throws Exception {
        Start start = new Start();
        Properties defaults = start.getDefaults();
        assertEquals("1.0.0", defaults.getProperty("version"));
        // Each call builds a new Properties, so a caller may change the result freely.
        assertNotSame(defaults, start.getDefaults());

        Properties p = new Properties();
        p.put("domains", "a.example");
        // p has only domains, yet the default version comes back, so getSettings returns the given
        // keys with the defaults filled in.
        start.setSettings(p);
        Properties got = start.getSettings();
        assertEquals("a.example", got.getProperty("domains"));
        assertEquals("1.0.0", got.getProperty("version"));
    }
}
