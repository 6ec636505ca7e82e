package com.pelnemex.airmoreplus.fileutil;

import java.io.File;

public class FileMover {

    /**
     * Moves the file into targetDir by renaming it, under a free name ("a.mp3" becomes "a(1).mp3"
     * when taken). Returns the new path, or null when the rename fails (e.g. another volume).
     */
    public static String moveTo(String path, String targetDir) {
        File src = new File(path);
        File dir = new File(targetDir);
        // mkdirs returns false when the folder already exists as well.
        dir.mkdirs();
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, so ".nomedia" becomes ".nomedia(1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(dir, name);
        // Counts up from 1 to the first free name: a.mp3, then a(1).mp3, then a(2).mp3.
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, base + "(" + i + ")" + ext);
        }
        return src.renameTo(target) ? target.getAbsolutePath() : null;
    }
}
