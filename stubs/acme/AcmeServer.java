// Stand-in for the ACME v1 certificate authority, at both the staging and the production host that
// LetsEncrypt.Start names. Clients reach it through the JVM's https.proxyHost/https.proxyPort: it
// answers CONNECT to either host on port 443 and tunnels the bytes to its own HTTPS server, whose
// certificate (written into TRUSTSTORE, password "changeit") names both hosts. It registers
// accounts, hands out http-01 authorizations, validates them by reading WEBROOT/<token>, and
// issues certificates signed by its own issuer key.
//   java -cp "target/classes:target/lib/*" acme.AcmeServer PORT WEBROOT TRUSTSTORE
package acme;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AcmeServer {

    static final List<String> HOSTS = List.of("acme-staging.api.letsencrypt.org", "acme-v01.api.letsencrypt.org");
    static final char[] PASS = "changeit".toCharArray();
    static final SecureRandom random = new SecureRandom();

    static File webroot;
    static KeyPair issuerKeys;
    static X509Certificate issuerCert;
    static Set<String> nonces = new HashSet<>();
    static Map<String, String> accounts = new HashMap<>();       // key thumbprint -> account id
    static Set<String> agreed = new HashSet<>();                 // thumbprints that agreed to the terms
    static Map<String, JSONObject> challenges = new HashMap<>(); // challenge id -> challenge
    static Map<String, String> owners = new HashMap<>();         // challenge id -> "thumbprint domain"
    static Set<String> valid = new HashSet<>();                  // "thumbprint domain" validated
    static Map<String, byte[]> certs = new HashMap<>();          // certificate id -> DER

    /** An ACME error: the status and the detail that the client gets. */
    static class Refused extends Exception {
        final int status;
        Refused(int status, String detail){ super(detail); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        int port = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("AcmeServer listening on 127.0.0.1:" + port + " for " + HOSTS);
    }

    /** Starts the authority; gives the port of its CONNECT proxy. */
    public static int start(int port, String webrootPath, String truststore) throws Exception {
        webroot = new File(webrootPath);
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        issuerKeys = keyGen.generateKeyPair();
        X500Name issuer = new X500Name("CN=ACME stand-in issuer");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 3650L * 86400000L), issuer, issuerKeys.getPublic());
        // One self-signed certificate is both the issuing CA and the TLS certificate for both API
        // hosts in this stub, unlike the real service, whose API is served with an ordinary
        // certificate from a public chain.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, HOSTS.get(0)), new GeneralName(GeneralName.dNSName, HOSTS.get(1))}));
        issuerCert = sign(builder);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("acme", issuerCert);
        try(FileOutputStream out = new FileOutputStream(truststore)){
            trust.store(out, PASS);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("acme", issuerKeys.getPrivate(), PASS, new Certificate[]{issuerCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", AcmeServer::handle);
        https.start();
        int httpsPort = https.getAddress().getPort();

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while(true){
                try{
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, httpsPort)).start();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }).start();
        return proxy.getLocalPort();
    }

    static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /** Answers one CONNECT to either host on port 443 and pumps the bytes to and from the HTTPS server. */
    static void tunnel(Socket client, int httpsPort){
        try(client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)){
            InputStream in = client.getInputStream();
            Matcher request = Pattern.compile("CONNECT (\\S+):443( .*)?").matcher(readLine(in));
            while(!readLine(in).isEmpty());
            if(!request.matches() || !HOSTS.contains(request.group(1))){
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try(client){
                    server.getInputStream().transferTo(client.getOutputStream());
                }catch(IOException e){
                }
            }).start();
            in.transferTo(server.getOutputStream());
        }catch(IOException e){
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for(int c = in.read(); c != '\n'; c = in.read()){
            if(c < 0)
                throw new EOFException();
            if(c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }

    static String randomId(){
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64Url.encode(bytes);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        String nonce = randomId();
        nonces.add(nonce);
        ex.getResponseHeaders().set("Replay-Nonce", nonce);
        try{
            if(ex.getRequestMethod().equals("HEAD")){
                reply(ex, 200, null, null);
            }else if(ex.getRequestMethod().equals("GET")){
                get(ex, path);
            }else if(ex.getRequestMethod().equals("POST")){
                post(ex, base, path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }else{
                throw new Refused(405, "method not allowed");
            }
        }catch(Refused r){
            problem(ex, r.status, r.getMessage());
        }catch(JoseException | ClassCastException | IllegalArgumentException e){
            problem(ex, 400, "malformed: " + e);
        }catch(Exception e){
            e.printStackTrace();
            problem(ex, 500, e.toString());
        }
    }

    static void get(HttpExchange ex, String path) throws Exception {
        if(path.startsWith("/acme/challenge/") && challenges.containsKey(path.substring(16))){
            json(ex, 200, challenges.get(path.substring(16)));
        }else if(path.startsWith("/acme/cert/") && certs.containsKey(path.substring(11))){
            reply(ex, 200, "application/pkix-cert", certs.get(path.substring(11)));
        }else if(path.equals("/acme/issuer-cert")){
            reply(ex, 200, "application/pkix-cert", issuerCert.getEncoded());
        }else{
            throw new Refused(404, "not found: " + path);
        }
    }

    static void post(HttpExchange ex, String base, String path, String body) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(body);
        PublicJsonWebKey jwk = jws.getJwkHeader();
        if(jwk == null)
            throw new Refused(400, "malformed: no jwk in the protected header");
        jws.setKey(jwk.getKey());
        if(!jws.verifySignature())
            throw new Refused(400, "malformed: the JWS signature does not verify");
        if(!nonces.remove(jws.getHeader("nonce")))
            throw new Refused(400, "badNonce: " + jws.getHeader("nonce"));
        JSONObject claim = (JSONObject)JSONValue.parse(jws.getPayload());
        String resource = path.equals("/acme/new-reg") ? "new-reg" : path.startsWith("/acme/reg/") ? "reg"
                : path.equals("/acme/new-authz") ? "new-authz" : path.startsWith("/acme/challenge/") ? "challenge"
                : path.equals("/acme/new-cert") ? "new-cert" : null;
        if(resource == null)
            throw new Refused(404, "not found: " + path);
        if(claim == null || !resource.equals(claim.get("resource")))
            throw new Refused(400, "malformed: the resource does not fit " + path);
        String account = jwk.calculateBase64urlEncodedThumbprint("SHA-256");
        String terms = base + "/terms";
        String link = "<" + terms + ">;rel=\"terms-of-service\"";

        if(resource.equals("new-reg")){
            String id = accounts.computeIfAbsent(account, k -> randomId());
            ex.getResponseHeaders().set("Location", base + "/acme/reg/" + id);
            ex.getResponseHeaders().set("Link", link);
            // A second registration with the same key gives 201 and the same id here, whereas the
            // ACME v1 service answers 409 Conflict with the existing registration's Location.
            json(ex, 201, new JSONObject(Map.of("id", id)));
        }else if(resource.equals("reg")){
            if(!path.substring(10).equals(accounts.get(account)))
                throw new Refused(403, "unauthorized: not this key's account");
            if(!terms.equals(claim.get("agreement")))
                throw new Refused(400, "malformed: agreement must be " + terms);
            agreed.add(account);
            ex.getResponseHeaders().set("Link", link);
            json(ex, 202, new JSONObject(Map.of("id", path.substring(10), "agreement", terms)));
        }else if(resource.equals("new-authz")){
            if(!agreed.contains(account))
                throw new Refused(403, "unauthorized: no account that agreed to " + terms);
            JSONObject identifier = (JSONObject)claim.get("identifier");
            String domain = identifier == null || !"dns".equals(identifier.get("type")) ? "" : String.valueOf(identifier.get("value")).toLowerCase();
            if(!domain.matches("([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]*[a-z0-9]"))
                throw new Refused(400, "malformed: not a DNS identifier: " + identifier);
            JSONArray list = new JSONArray();
            for(String type : new String[]{"http-01", "dns-01"}){
                String id = randomId();
                JSONObject challenge = new JSONObject();
                challenge.put("type", type);
                challenge.put("uri", base + "/acme/challenge/" + id);
                challenge.put("token", randomId());
                challenge.put("status", "pending");
                challenges.put(id, challenge);
                owners.put(id, account + " " + domain);
                list.add(challenge);
            }
            JSONObject authz = new JSONObject();
            authz.put("identifier", identifier);
            authz.put("status", "pending");
            authz.put("challenges", list);
            // No Location header is sent for the authorization here, unlike the ACME v1 service,
            // which gives the new authorization's URL.
            json(ex, 201, authz);
        }else if(resource.equals("challenge")){
            String id = path.substring(16);
            JSONObject challenge = challenges.get(id);
            if(challenge == null)
                throw new Refused(404, "not found: " + path);
            if(!owners.get(id).startsWith(account + " "))
                throw new Refused(403, "unauthorized: not this key's challenge");
            if(challenge.get("status").equals("pending")){
                // http-01: the domain's web server publishes WEBROOT at /.well-known/acme-challenge/
                File file = new File(webroot, (String)challenge.get("token"));
                // The token is read straight from WEBROOT on disk, not fetched over HTTP from the
                // domain's /.well-known/acme-challenge/ path as the real service does, and dns-01
                // is never satisfied here.
                boolean ok = challenge.get("type").equals("http-01") && file.isFile()
                        && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(challenge.get("token") + "." + account);
                // The outcome is decided within this POST, while the real service answers pending
                // and validates afterwards, so clients there have to poll.
                challenge.put("status", ok ? "valid" : "invalid");
                if(ok)
                    valid.add(owners.get(id));
            }
            json(ex, 202, challenge);
        }else{
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64Url.decode((String)claim.get("csr")));
            if(!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
                throw new Refused(400, "malformed: the CSR signature does not verify");
            Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            GeneralNames names = attributes.length == 0 ? null : GeneralNames.fromExtensions(
                    Extensions.getInstance(attributes[0].getAttrValues().getObjectAt(0)), Extension.subjectAlternativeName);
            if(names == null)
                throw new Refused(400, "malformed: the CSR requests no subjectAltName");
            for(GeneralName name : names.getNames()){
                if(name.getTagNo() != GeneralName.dNSName || !valid.contains(account + " " + name.getName().toString().toLowerCase()))
                    throw new Refused(403, "unauthorized: no valid authorization for " + name.getName());
            }
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded()),
                    new BigInteger(64, random), new Date(), new Date(System.currentTimeMillis() + 90L * 86400000L),
                    new X500Name("CN=" + names.getNames()[0].getName()), csr.getSubjectPublicKeyInfo());
            builder.addExtension(Extension.subjectAlternativeName, false, names);
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, base + "/acme/issuer-cert")));
            String id = randomId();
            certs.put(id, sign(builder).getEncoded());
            ex.getResponseHeaders().set("Location", base + "/acme/cert/" + id);
            reply(ex, 201, "application/pkix-cert", certs.get(id));
        }
    }

    static void problem(HttpExchange ex, int status, String detail) throws IOException {
        reply(ex, status, "application/problem+json", new JSONObject(Map.of("detail", detail, "status", status)).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        reply(ex, status, "application/json", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if(type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if(body != null)
            ex.getResponseBody().write(body);
        ex.close();
    }
}
