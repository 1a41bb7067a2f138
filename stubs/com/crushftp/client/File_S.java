// Stand-in for the host's client class File_S, which the host puts on the plug-in's class path:
// a plain java.io.File.
package com.crushftp.client;

public class File_S extends java.io.File {

    public File_S(String path){
        super(path);
    }
}
