/*
 * Obtains a certificate from the Let's Encrypt ACME endpoints and saves it in a Java keystore. All
 * settings and protocol state live in one static Properties map. main, setSettings or run fill
 * that map, and the protocol steps read it and add to it, so they must run in the order
 * fetchCertificate uses. fetchCertificate registers a new account key and accepts the terms. It
 * then proves control of each domain by serving an http-01 file under challenge_path, sends one
 * CSR covering all domains, and downloads the issued certificate and its issuer certificate.
 * Finally it stores the chain under one alias per domain.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Start {

    /**
     * RSA modulus length in bits for both the account key pair and the domain key pair that
     * fetchCertificate generates.
     */
    private static final int KEY_SIZE = 2048;
    /**
     * Connect and read timeout in milliseconds. It is applied to the ACME calls that set it;
     * downloadCertificate and the intermediate fetch do not set one.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Base URLs end in a slash because the callers append paths such as "acme/new-reg" directly.
     */
    private static final String V01 = "https://acme-v01.api.letsencrypt.org/";
    private static final String STAGING = "https://acme-staging.api.letsencrypt.org/";
    /**
     * Static and shared by every instance, so setSettings, run and main all change the one map
     * that fetchCertificate reads. The protocol steps also write their own keys here:
     * new-reg_location, terms-of-service, nonce, challenge_token and challenge_uri.
     */
    private static Properties data = new Properties();
    private static String version = "1.0.0";


    /**
     * Seeds the shared settings with fixed values and treats each command-line argument as one
     * domain name. The exception is logged when debug is on and then rethrown, so the process
     * exits on failure.
     */
    public static void main(String args[])throws Exception {

        try{

            data.put("key_pass", "password");
            data.put("keystore_pass", "password");
            data.put("keystore_path", "/Users/exampleuser/crushftp/cert_or_keys/domain.jks");
            data.put("challenge_path", "/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/");
            data.put("cacert_key", "changeit");
            data.put("commonName", "");
            data.put("organisationUnit", "organisationUnit");
            data.put("locality", "");
            data.put("state", "");
            data.put("countryCode", "");
            data.put("email", "");
            data.put("validity", "365");
            data.put("debug", "false");
            // With staging "true", getBaseUrl selects the staging endpoint rather than the
            // production one.
            data.put("staging", "true");
            data.put("version", version);

            try{
                fetchCertificate(args);
            }catch (Exception e){
                msg(e);
                throw e;
            }

        }catch(Exception e){
            msg(e);
            throw e;
        }
    }


    /**
     * Returns a fresh map with every setting key present, most of them empty. Callers can use it
     * as a template; it does not touch the shared data map.
     */
    public Properties getDefaults(){

        Properties p = new Properties();
        p.put("key_pass", "");
        p.put("keystore_pass", "");
        p.put("keystore_path", "");
        p.put("challenge_path", "");
        p.put("cacert_key", "");
        p.put("commonName", "");
        p.put("organisationUnit", "");
        p.put("locality", "");
        p.put("state", "");
        p.put("countryCode", "");
        p.put("email", "");
        p.put("validity", "");
        p.put("debug", "false");
        p.put("staging", "true");
        p.put("version", version);

        return p;
    }

    /**
     * Replaces the shared map outright, so any key the new map lacks falls back to the defaults
     * given at each getProperty call.
     */
    public void setSettings(Properties p)throws Exception{

        data = p;
    }

    public Properties getSettings(){

        // Version is re-stamped on each read, because setSettings may have installed a map without
        // it.
        data.put("version", version);
        
        return data;
    }

    /**
     * Only acts when action is "fetch_certs" and enabled is "true"; otherwise it returns at once.
     * The outcome is reported by writing STATUS or ERROR into the given info map. The return value
     * is null in every case.
     */
    public Object run(Properties info){

        if(info.getProperty("action", "").equals("fetch_certs") && info.getProperty("enabled", "false").equals("true")){

            try{
                // Each name is trimmed, so "a.com, b.com" yields "b.com". A missing domains
                // property throws, and the error is stored under ERROR.
                String domains[] = info.getProperty("domains").trim().split("\\s*,\\s*");
                // The two passwords arrive encoded and are passed through Common.encryptDecrypt
                // with false before use.
                data.put("key_pass", Common.encryptDecrypt(info.getProperty("key_pass", ""), false));
                data.put("keystore_pass", Common.encryptDecrypt(info.getProperty("keystore_pass", ""), false));
                // '+' is turned into a space before URL-decoding, so "a+b%2Fc" becomes "a b/c".
                data.put("keystore_path", Common.url_decode(info.getProperty("keystore_path", "").replace('+', ' ')));
                data.put("challenge_path", Common.url_decode(info.getProperty("challenge_path", "").replace('+', ' ')));
                data.put("cacert_key", info.getProperty("cacert_key", ""));
                data.put("commonName", info.getProperty("commonName", ""));
                data.put("organisationUnit", info.getProperty("organisationUnit", ""));
                data.put("locality", info.getProperty("locality", ""));
                data.put("state", info.getProperty("state", ""));
                data.put("countryCode", info.getProperty("countryCode", ""));
                data.put("email", info.getProperty("email", ""));
                // Validity defaults to 365 days. generateCert later parses it with
                // Integer.parseInt, so a non-numeric value throws there.
                data.put("validity", info.getProperty("validity", "365"));
                data.put("debug", info.getProperty("debug", "false"));
                data.put("staging", info.getProperty("staging", "true"));
                data.put("version", version);

                // Any exception from the whole ACME exchange is caught below. It is stored under
                // ERROR, and STATUS is not set.
                fetchCertificate(domains);
                info.put("STATUS", "Success");

            }catch (Exception e){
                msg(e);
                info.put("ERROR" , e);
            }
        }

        return null;
    }


    /**
     * Runs the full issue flow with the shared settings. newRegistration must come first because
     * it stores new-reg_location and terms-of-service. accept_agreement needs new-reg_location,
     * and new_authorization reads terms-of-service. A domain that fails authorization is only
     * logged, and the CSR still lists every domain.
     */
    public static void fetchCertificate(String domains[])throws Exception{


        // Registers the BouncyCastle provider. generateCert asks for the "BC" provider by name.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        java.security.KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
        java.security.KeyPair userKeyPair = keyGen.generateKeyPair();

        // The account key is created fresh on each call, so each run registers a new account.
        newRegistration(userKeyPair);

        accept_agreement(userKeyPair);

        for(int x=0;x<domains.length;x++){
            try{
                new_authorization(domains[x], userKeyPair);
                // new_authorization stores challenge_token and challenge_uri, and challenge then
                // reads them. The two calls must stay paired, once per domain.
                challenge(userKeyPair);
                try{
                    // Deletes the challenge file after each domain whether validation succeeded or
                    // not. A failure here is logged and does not stop the loop.
                    if(new File_S(data.getProperty("challenge_path", "") + data.getProperty("challenge_token")).exists())
                        new File_S(data.getProperty("challenge_path", "") + data.getProperty("challenge_token")).delete();
                }catch(Exception e){
                    msg(e);
                }
            }catch (Exception e){
                msg("Domain : " + domains[x] + " failed on authorization and challeange.");
                msg(e);
            }
        }

        // A second key pair, kept apart from the account key, becomes the private key of the
        // issued certificate.
        keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
        java.security.KeyPair domainKeyPair = keyGen.generateKeyPair();
        // Both arrays hold one slot per domain, filled in the same loop.
        GeneralName[] gns = new GeneralName[domains.length];
        Certificate[] certChain = new Certificate[domains.length];

        for(int x=0;x<domains.length;x++){

            gns[x] = new GeneralName(GeneralName.dNSName, domains[x]);

            // Builds one self-signed certificate per domain with the domain key. These fill the
            // chain that KeyStore.setKeyEntry requires. addReply later replaces that chain with
            // the issued one.
            certChain[x] = generateCert(domains[x],
                    data.getProperty("commonName", ""),
                    data.getProperty("organisationUnit", ""),
                    data.getProperty("locality", ""),
                    data.getProperty("state", ""),
                    data.getProperty("countryCode", ""),
                    data.getProperty("email", ""),
                    Integer.parseInt(data.getProperty("validity", "")),
                    domainKeyPair.getPublic(),
                    domainKeyPair.getPrivate(), "SHA1WITHRSA");
        }

        GeneralNames subjectAltName = new GeneralNames(gns);

        // The CSR subject is an empty X.500 name. The domains travel only in the subjectAltName
        // extension request added below.
        PKCS10CertificationRequestBuilder p10Builder =
                new JcaPKCS10CertificationRequestBuilder(new X500NameBuilder(X500Name.getDefaultStyle()).build(),
                        domainKeyPair.getPublic());
        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        extensionsGenerator.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false, subjectAltName);
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        ContentSigner signer = csBuilder.build(domainKeyPair.getPrivate());
        PKCS10CertificationRequest csr = p10Builder.build(signer);

        // requestCertificate returns the Location header, and downloadCertificate then fetches the
        // certificate from that URI.
        String cert_uri = requestCertificate(userKeyPair, csr);
        X509Certificate cert = downloadCertificate(cert_uri);
        String caIntermediateCertificateURL = getCACertificateURL(cert);
        X509Certificate caIntermediateCertificate = null;

        // Without an issuer URL, or if the download fails, the keystore chain holds only the
        // issued certificate.
        if(caIntermediateCertificateURL!=null){

            try{
                InputStream is = new java.net.URL(caIntermediateCertificateURL).openStream();
                org.bouncycastle.jce.provider.X509CertParser certParser = new org.bouncycastle.jce.provider.X509CertParser();
                certParser.engineInit(is);
                caIntermediateCertificate = (X509Certificate)certParser.engineRead();
                is.close();
            }catch (Exception e){
                msg(e);
            }
        }else{
            msg("Could not found intermidiate cert url!");
        }

        // An empty in-memory JKS store is built here. Writing it replaces any file already at
        // keystore_path.
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);

        for(int x=0;x<domains.length;x++){
            // The key entry must exist before addReply, which reads the key back under this alias
            // with key_pass.
            jks.setKeyEntry(domains[x], domainKeyPair.getPrivate(), data.getProperty("key_pass", "").toCharArray(), certChain);
            addReply(jks, cert, domains[x], data.getProperty("key_pass", ""), caIntermediateCertificate);
        }

        FileOutputStream out = new FileOutputStream(new File_S(data.getProperty("keystore_path", "")));
        jks.store(out, data.getProperty("keystore_pass", "").toCharArray());
        out.close();
    }

    /**
     * Fetches the issued certificate with a plain GET and parses the body with the X.509
     * CertificateFactory. A non-2xx status throws with the code, message and error body.
     */
    private static X509Certificate downloadCertificate(String cert_uri) throws Exception {

        HttpURLConnection conn = (HttpURLConnection)new URI(cert_uri).toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setDoOutput(false);
        CertificateFactory cf = CertificateFactory .getInstance("X.509");

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }

        msg("Download Certificate : " + conn.getResponseCode() + conn.getResponseMessage());

        X509Certificate cert = (X509Certificate)cf.generateCertificate(conn.getInputStream());
        conn.disconnect();

        return cert;
    }

    /**
     * Sends the CSR in DER form, base64url-encoded, as a JWS signed with the account key. The
     * certificate itself is not in the response body; its URI comes back in the Location header.
     */
    private  static String requestCertificate(java.security.KeyPair userKeyPair, PKCS10CertificationRequest csr) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, Exception, JoseException, UnsupportedEncodingException {
        //Request
        HttpURLConnection conn = (HttpURLConnection)new URI(getBaseUrl() + "acme/new-cert").toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject claim = new JSONObject();
        claim.put("resource", "new-cert");
        claim.put("csr", Base64Url.encode(csr.getEncoded()));

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString());
        // Each signed request gets a fresh nonce from a HEAD request to the same URL just before
        // signing.
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-cert"));
        // The public account key is embedded as a jwk header so the server can check the RS256
        // signature.
        jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
        conn.connect();

        OutputStream out = conn.getOutputStream();
        out.write(outputData);
        out.close();

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }

        msg("Request Certificate : " + conn.getResponseCode() + conn.getResponseMessage());

        String cert_uri = conn.getHeaderField("Location");
        conn.disconnect();
        return cert_uri;
    }

    /**
     * Answers the stored http-01 challenge in two steps. It writes the key authorization file,
     * then tells the server to validate and polls the challenge URI. Both challenge_token and
     * challenge_uri must already be set by new_authorization.
     */
    private  static void challenge(java.security.KeyPair userKeyPair) throws JoseException, NoSuchAlgorithmException, UnsupportedEncodingException, FileNotFoundException, IOException, MalformedURLException, URISyntaxException, ProtocolException, Exception, InterruptedException {
        //Write Key
        JsonWebKey jwk = JsonWebKey.Factory.newJwk(userKeyPair.getPublic());
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The public JWK parameters are put into a TreeMap so the JSON keys come out sorted. That
        // keeps the SHA-256 digest stable regardless of map order.
        md.update(JSONValue.toJSONString(new java.util.TreeMap<String, Object>(jwk.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))).getBytes("UTF-8"));

        // The path is a plain concatenation, so challenge_path must end with a separator. For
        // example, "dir/" plus token "abc" gives "dir/abc".
        RandomAccessFile raf = new RandomAccessFile(data.getProperty("challenge_path", "") + data.getProperty("challenge_token"), "rw");
        // Truncates first so a longer earlier file with the same name leaves no trailing bytes.
        raf.setLength(0);
        // The file holds the token, a dot, then the base64url digest of the key. The text is
        // encoded with the platform default charset, which is safe here because every character is
        // ASCII.
        raf.write((data.getProperty("challenge_token") + "." + Base64Url.encode(md.digest())).getBytes());
        raf.close();

        HttpURLConnection conn = (HttpURLConnection)new URI(data.getProperty("challenge_uri")).toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject claim = new JSONObject();
        claim.put("resource", "challenge");

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(data.getProperty("challenge_uri")));
        jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
        conn.connect();

        OutputStream out = conn.getOutputStream();
        out.write(outputData);
        out.close();

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }

        msg("Challenge : " + conn.getResponseCode() + conn.getResponseMessage());

        // The response body is read fully and discarded before the connection is closed.
        consumeResponse(conn.getInputStream());

        conn.disconnect();
        //Challange validation
        int attempts = 0;
        // Polls at most ten times, three seconds apart, so it waits about 30 seconds plus request
        // time. The loop ends early only when the status is "valid". After ten polls without that,
        // the method returns without throwing.
        while(data.getProperty("challenge_status", "").equals("") && attempts < 10){

            Thread.sleep(3000);
            attempts++;
            HttpURLConnection conn2 = (HttpURLConnection)new URI(data.getProperty("challenge_uri")).toURL().openConnection();
            conn2.setConnectTimeout(TIMEOUT);
            conn2.setReadTimeout(TIMEOUT);
            conn2.setUseCaches(false);
            conn2.setRequestProperty("User-Agent", "acme4j");
            conn2.setRequestMethod("GET");
            conn2.setRequestProperty("Accept-Charset", "utf-8");
            conn2.setDoOutput(false);
            conn2.connect();

            if (conn2.getResponseCode()< 200 || conn2.getResponseCode() > 299){
                throw new Exception(conn2.getResponseCode() + conn2.getResponseMessage() + consumeResponse(conn2.getErrorStream()));
            }

            msg("Challenge validation : " + conn2.getResponseCode() + conn2.getResponseMessage());

            String challenge_result = consumeResponse(conn2.getInputStream());
            JSONObject jo = (JSONObject)JSONValue.parse(challenge_result);

            conn2.disconnect();

            if(jo.get("status").equals("valid")){
                break;
            }
        }
    }

    /**
     * Asks the server to authorize one DNS name and picks the http-01 challenge from the reply.
     * The chosen token and URI are stored in the shared map for challenge to use.
     */
    private static void new_authorization(String domain, java.security.KeyPair userKeyPair) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, JoseException, Exception, UnsupportedEncodingException {
        //Send New Authorization
        HttpURLConnection conn = (HttpURLConnection)new URI(getBaseUrl() + "acme/new-authz").toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        JSONObject claim = new JSONObject();
        // terms-of-service holds a raw Link header, and the text between the first character and
        // the first '>' is taken as the agreement URL. For example, "<abc>;rel=x" gives "abc".
        claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
        JSONObject identifier = new JSONObject();
        identifier.put("type", "dns");
        identifier.put("value", domain);
        claim.put("identifier", identifier);
        claim.put("resource", "new-authz");

        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-authz"));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");

        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        conn.connect();

        OutputStream out = conn.getOutputStream();
        out.write(outputData);
        out.close();

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }

        msg("New Authorization : " + conn.getResponseCode() + conn.getResponseMessage());

        String result = consumeResponse(conn.getInputStream());
        conn.disconnect();

        // Clears the previous domain's URI so the check below cannot pass on a stale value.
        data.remove("challenge_uri");
        Object obj = ((JSONObject)JSONValue.parse(result)).get("challenges");

        if(obj instanceof JSONArray){
            JSONArray ja = (JSONArray)obj;
            for(int x=0;x<ja.size();x++){
                Object obj2 = ja.get(x);
                if(obj2 instanceof JSONObject){
                    JSONObject jo = (JSONObject)obj2;
                    if(jo.get("type").equals("http-01")){
                        checkChallengeToken(jo.get("token"));
                        // Tokens are checked before they are stored. If several http-01 entries
                        // are listed, the last one wins. If there are none, this domain's
                        // authorization fails.
                        data.put("challenge_token", jo.get("token"));
                        data.put("challenge_uri", jo.get("uri"));
                    }
                }
            }
        }

        if(data.getProperty("challenge_uri") == null)
            throw new Exception("No http-01 challenge for " + domain);
    }

    /**
     * The token becomes a file name under challenge_path, so it is limited to letters, digits, '_'
     * and '-'. That rules out separators and dots that could leave that directory. A null token is
     * rejected too.
     */
    private static void checkChallengeToken(Object token) throws Exception{
        // ACME tokens consist of base64url characters only
        if(token == null || !token.toString().matches("[A-Za-z0-9_-]+")){
            throw new Exception("Invalid challenge token : " + token);
        }
    }

    /**
     * POSTs the agreement URL to the account location returned by newRegistration. It then saves
     * the new Link and Replay-Nonce headers, overwriting those from registration, and
     * new_authorization reads the terms-of-service value later.
     */
    private static void accept_agreement(java.security.KeyPair userKeyPair) throws Exception{
        //Accept Agreement
        HttpURLConnection conn = (HttpURLConnection)new URI(data.getProperty("new-reg_location")).toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");

        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        JsonWebSignature jws = new JsonWebSignature();

        JSONObject claim = new JSONObject();
        claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
        claim.put("resource", "reg");

        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(data.getProperty("new-reg_location")));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        conn.connect();

        OutputStream out = conn.getOutputStream();
        out.write(outputData);
        out.close();

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }

        msg("Accept Agreement : " + conn.getResponseCode() + conn.getResponseMessage());

        data.put("terms-of-service", conn.getHeaderField("Link"));
        data.put("nonce", conn.getHeaderField("Replay-Nonce"));
        conn.disconnect();
    }

    /**
     * Registers the account key at new-reg. Three headers from the reply go into the shared map:
     * Location becomes new-reg_location, Link becomes terms-of-service, and Replay-Nonce becomes
     * nonce.
     */
    private static void newRegistration(java.security.KeyPair userKeyPair)throws Exception{
        HttpURLConnection conn = (HttpURLConnection)new URI(getBaseUrl() + "acme/new-reg").toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        JsonWebSignature jws = new JsonWebSignature();

        JSONObject claim = new JSONObject();
        claim.put("resource", "new-reg");

        jws.setPayload(claim.toString());
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-reg"));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");

        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        // Fixed-length mode sends an exact Content-Length of the compact JWS bytes instead of
        // buffering the body.
        conn.setFixedLengthStreamingMode(outputData.length);

        conn.connect();

        OutputStream out = conn.getOutputStream();
        out.write(outputData);
        out.close();

        if (conn.getResponseCode()< 200 || conn.getResponseCode() > 299){
            throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getErrorStream()));
        }
        msg("New Registration : " + conn.getResponseCode() + conn.getResponseMessage());

        data.put("new-reg_location", conn.getHeaderField("Location"));
        data.put("terms-of-service", conn.getHeaderField("Link"));
        data.put("nonce", conn.getHeaderField("Replay-Nonce"));
        conn.disconnect();
    }

    /**
     * Gets a one-time nonce from the Replay-Nonce header of a HEAD request to the given URL. The
     * status is read but not checked, so only the header matters.
     */
    private static String getNonce(String url) throws Exception{

        HttpURLConnection conn = (HttpURLConnection)new URI(url).toURL().openConnection();

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "acme4j");
        conn.setRequestMethod("HEAD");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        conn.setDoOutput(false);
        conn.connect();

        // Reading the status forces the request to complete before the header is looked up.
        conn.getResponseCode();
        conn.getResponseMessage();
        String nonce = conn.getHeaderField("Replay-Nonce");

        conn.disconnect();

        return nonce.trim();
    }

    /**
     * Rebuilds the chain for an existing key entry as the issued certificate, followed by the
     * intermediate when one was found. It rewrites the entry under the same alias and password,
     * keeping the private key already stored there.
     */
    public static void addReply(KeyStore jks,X509Certificate ca_reply,String private_alias,String key_pass,X509Certificate caIntermediateCertificate)throws Exception{

        Vector trusted_certs_used = new Vector();
        trusted_certs_used.addElement(ca_reply);

        if(caIntermediateCertificate!=null)
            trusted_certs_used.addElement(caIntermediateCertificate);

        X509Certificate[] certs2 = new X509Certificate[trusted_certs_used.size()];
        for(int x=0;x<trusted_certs_used.size();x++){
            certs2[x] = (X509Certificate)trusted_certs_used.elementAt(x);
        }

        jks.setKeyEntry(private_alias,
                jks.getKey(private_alias, key_pass.toCharArray()),
                key_pass.toCharArray(),
                certs2);
    }

    /**
     * Returns the first caIssuers location in the certificate's Authority Information Access
     * extension, or null when there is no such entry.
     */
    public static String getCACertificateURL(X509Certificate certificate) throws IOException {

        byte[] extensionValue = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        // no Authority Information Access extension, so no issuer URL
        if(extensionValue == null)
            return null;

        // getExtensionValue returns the extension wrapped in an OCTET STRING. It is unwrapped
        // first, and the inner bytes are then parsed as the AIA sequence.
        byte[] bOctets = ((ASN1OctetString)ASN1Primitive.fromByteArray(extensionValue)).getOctets();
        AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(ASN1Sequence.fromByteArray(bOctets));

        for(int x = 0;x < access.getAccessDescriptions().length; x++){
            AccessDescription ad = access.getAccessDescriptions()[x];

            if( ad.getAccessMethod().equals( X509ObjectIdentifiers.id_ad_caIssuers)	) {
                // The GeneralName's value is returned as text, which for a URI name is the URL
                // itself.
                return ad.getAccessLocation().getName().toString();
            }
        }

        return null;
    }

    /**
     * Builds a self-signed X.509 v1 certificate whose issuer and subject are the same name built
     * from the arguments. It is signed with the given private key and algorithm through the BC
     * provider.
     */
    public static X509Certificate generateCert(String sCommonName, String sOrganisationUnit, String sOrganisation, String sLocality, String sState, String sCountryCode, String sEmailAddress, int iValidity, PublicKey publicKey, PrivateKey privateKey, String sig_alg) throws Exception{

        String dn = "";
        // Organisation unit, organisation and locality are quoted in the name, while state,
        // country, email and CN are not. Values with commas may therefore parse differently in the
        // unquoted fields.
        dn += "  OU=\"" + sOrganisationUnit + "\"";

        dn += ", O=\"" + sOrganisation + "\"";

        dn += ", L=\"" + sLocality + "\"";

        dn += ", ST=" + sState;

        dn += ", C=" + sCountryCode;

        dn += ", EMAILADDRESS=" + sEmailAddress;

        dn += ", CN=" + sCommonName;

        // The serial number is the current time in whole seconds, so two certificates built within
        // the same second share a serial.
        X509v1CertificateBuilder certbuild = new X509v1CertificateBuilder(new X500Name(dn),
                new BigInteger(Long.toString(System.currentTimeMillis()/1000)),new Date(),
                new Date(System.currentTimeMillis() + (iValidity * 24L * 60L * 60L * 1000L)),
                new X500Name(dn), new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publicKey.getEncoded())));

        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certbuild.build(new JcaContentSignerBuilder(sig_alg)
                .setProvider("BC").build(privateKey)));
    }

    /**
     * Upper-cases the whole input, then returns the "CN=" part up to the next comma, trimmed. For
     * example, "cn=Web, o=X" gives "CN=WEB". Without a CN the whole upper-cased input is returned.
     */
    public static String findCN(String name){

        name = name.toUpperCase();

        if(name.indexOf("CN=")<0){//No CN

            return name;

        }else{//CN

            name = name.substring(name.indexOf("CN="));

            if(name.indexOf(",")>=0){
                name = name.substring(0,name.indexOf(","));
                return name.trim();
            }

            return name.trim();
        }
    }

    /**
     * A missing staging key counts as "false" here and selects the production URL, whereas the
     * defaults elsewhere set it to "true".
     */
    private static String getBaseUrl(){
        if(data.getProperty("staging", "false").equals("true"))
            return STAGING;
        else
            return V01;
    }

    /**
     * Reads the whole stream into memory and decodes it with the platform default charset.
     */
    public static String consumeResponse(InputStream in) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Common.streamCopier(in, baos, false, true, true);
        return new String(baos.toByteArray());
    }

    /**
     * Logs only when debug is "true", so with the default settings progress and errors are silent.
     */
    public static void msg(String s){

        if(data.getProperty("debug", "false").equals("true"))
            Common.log("SERVER", 0, "LetsEncrypt:" + s);
    }

    public static void msg(Exception e){

        if(data.getProperty("debug", "false").equals("true"))
            Common.log("SERVER", 0, e);
    }
}
