// Stand-in for the host's client class Common, which the host puts on the plug-in's class path:
// only the members that the plug-in calls.
package com.crushftp.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {

    // The key with which this stand-in keeps passwords in the host's settings.
    private static final SecretKeySpec KEY = new SecretKeySpec("stand-in host 16".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * true encrypts s into base64 text; false turns such text back into the original.
     */
    public static String encryptDecrypt(String s, boolean encrypt) throws Exception{

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        if(encrypt){
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            return Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        }
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        return new String(cipher.doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
    }

    /**
     * Decodes %XX sequences as UTF-8; a '+' stays a '+'.
     */
    public static String url_decode(String s){

        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public static void streamCopier(InputStream in, OutputStream out, boolean async, boolean closeInput, boolean closeOutput) throws Exception{

        in.transferTo(out);
        if(closeInput)
            in.close();
        if(closeOutput)
            out.close();
    }

    public static void log(String tag, int level, String s){

        System.out.println(tag + ":" + s);
    }

    public static void log(String tag, int level, Exception e){

        System.out.print(tag + ":");
        e.printStackTrace(System.out);
    }
}
