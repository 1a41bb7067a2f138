// Stand-in for the host file-transfer server: it loads the plug-in and runs fetch_certs as the host
// does, and no more.
//   java ... host.PluginHost SETTINGS_FILE
// SETTINGS_FILE holds the plug-in's settings as a person fills them in (Java properties: plain
// passwords, plain paths, domains, enabled, staging, debug, the name fields, validity).
package host;

import com.crushftp.client.Common;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import LetsEncrypt.Start;

public class PluginHost {

    public static void main(String[] args) throws Exception {
        Start plugin = new Start();
        Properties settings = plugin.getDefaults();
        try(InputStream in = new FileInputStream(args[0])){
            settings.load(in);
        }
        Properties info = new Properties();
        info.putAll(settings);
        plugin.setSettings(settings);

        // The host keeps passwords encrypted and posts paths form-encoded.
        info.put("key_pass", Common.encryptDecrypt(settings.getProperty("key_pass"), true));
        info.put("keystore_pass", Common.encryptDecrypt(settings.getProperty("keystore_pass"), true));
        info.put("keystore_path", URLEncoder.encode(settings.getProperty("keystore_path"), StandardCharsets.UTF_8));
        info.put("challenge_path", URLEncoder.encode(settings.getProperty("challenge_path"), StandardCharsets.UTF_8));
        info.put("action", "fetch_certs");
        plugin.run(info);

        System.out.println("STATUS: " + info.get("STATUS"));
        if(info.get("ERROR") != null)
            System.out.println("ERROR: " + info.get("ERROR"));
    }
}
