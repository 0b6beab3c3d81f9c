/*
 * Turns one file-name pattern into a sorted list of existing regular files. Only the last path
 * element is matched; the directory part is taken literally.
 */
package com.app.core.util;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Expands a path whose file name may hold the wildcards * and ? into the matching files.
 */
public final class FilePattern {

    private FilePattern() {
    }

    /**
     * A path without wildcards is returned as it is, whether or not the file exists. Otherwise the
     * files of its directory whose names match are returned in name order; none may match.
     */
    public static String[] expand(String path) {
        File file = new File(path);
        String name = file.getName();
        if (name.indexOf('*') < 0 && name.indexOf('?') < 0) {
            return new String[] { path };
        }
        // Each * becomes .*, each ? one character, and every other character is quoted, so
        // lic?.dat matches lic1.dat but not lic12.dat or lic1.dat.bak.
        StringBuffer regex = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        Pattern pattern = Pattern.compile(regex.toString());
        File dir = file.getParentFile();
        // A bare pattern lists the current directory; list gives null when the directory is
        // missing, and then nothing matches.
        String[] names = (dir == null ? new File(".") : dir).list();
        Vector matches = new Vector();
        if (names != null) {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File candidate = new File(dir, names[i]);
                // Directories with matching names are left out.
                if (pattern.matcher(names[i]).matches() && candidate.isFile())
                    matches.add(candidate.getPath());
            }
        }
        return (String[]) matches.toArray(new String[matches.size()]);
    }
}
