/*
 * Finds the jar or directory holding DFLI, builds class-path URLs from it, and loads the flclient
 * implementation through a new URLClassLoader whose parent is this class's loader. If the code
 * source's file name ends in a given suffix, one URL built around that location is used, and a
 * system property records the version taken from the name. Otherwise three entries are resolved in
 * a versioned library directory. Any failure is printed and yields NullFlclient.
 */
package ro.evvono.dvt.flclient;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import strings.lookup.StringResolver;

enum FlclientLoader {
    I;

    /**
     * Tries three ways to turn the code-source URL into a Path: the URI, then the raw URL path,
     * then that path with one pattern replaced. Returns null when all three fail.
     */
    private static Path locateCodeSource(Class clazz) {
        // getCodeSource can be null for some class loaders; the exception that follows is caught
        // in loadImplementation.
        URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        Path path = null;

        try {
            path = Paths.get(location.toURI());
        } catch (URISyntaxException e) {
            String encoded = location.getPath();
            try {
                path = Paths.get(encoded);
            } catch (InvalidPathException i) {
                // retry with the first match of a pattern replaced in the path
                String cleaned = encoded.replaceFirst(StringResolver.INSTANCE.resolveString(-2971948390163211717l),
                        StringResolver.INSTANCE.resolveString(-8730854458729406051l));
                try {
                    path = Paths.get(cleaned);
                } catch (InvalidPathException p) {
                }
            }
        }

        return path;
    }

    // the path must exist and be a directory exactly when mustBeDirectory is true
    private static URL toJarUrl(Path jarContents, boolean mustBeDirectory) throws MalformedURLException {
        if (Files.exists(jarContents) && mustBeDirectory == Files.isDirectory(jarContents)) {
            return jarContents.toUri().toURL();
        } else
            throw new IllegalArgumentException();
    }

    static IDFL loadImplementation() {

        try {
            Path jarCodeSource = locateCodeSource(DFLI.class);
            if (jarCodeSource != null) {
                ArrayList<URL> libsPaths = new ArrayList<>();

                String filename = jarCodeSource.getFileName().toString();
                if (filename.endsWith(StringResolver.INSTANCE.resolveString(-1856941488587171136l))) {
                    // Takes the text between the first hyphen and the last dot, so a name like
                    // a-1.2.b yields 1.2. With no hyphen, indexOf gives -1 and the substring
                    // starts at 0.
                    String flclientVersion = filename.substring(filename.indexOf('-') + 1, filename.lastIndexOf('.'));

                    System.setProperty(StringResolver.INSTANCE.resolveString(2470753881526567411l),
                            flclientVersion + StringResolver.INSTANCE.resolveString(1532230816302433446l) + BuildInfo.VERSION);

                    libsPaths.add(new URL(StringResolver.INSTANCE.resolveString(Long.valueOf(-395233716872471639l))
                            + jarCodeSource.toUri().toURL() +
                            StringResolver.INSTANCE.resolveString(Long.valueOf(-5121607137339136235l)) + BuildInfo.VERSION +
                            StringResolver.INSTANCE.resolveString(Long.valueOf(-5256749969541153749l))));
                } else {
                    System.setProperty(StringResolver.INSTANCE.resolveString(2641949932817367724l),
                            StringResolver.INSTANCE.resolveString(8540064508133314173l) + BuildInfo.VERSION);

                    String libDirName = StringResolver.INSTANCE.resolveString(82744587931001745l) + BuildInfo.VERSION;
                    // getParent followed by resolveSibling places the directory two levels above
                    // the code source. For /x/y/z the result is /x/ followed by libDirName.
                    Path libsDir = jarCodeSource.getParent().resolveSibling(libDirName);

                    // The first entry must be an existing directory and the next two existing
                    // non-directories, or toJarUrl throws and the fallback is returned.
                    libsPaths.add(toJarUrl(libsDir.resolve(StringResolver.INSTANCE.resolveString(Long.valueOf(1318911071456810350l))), true));
                    libsPaths.add(toJarUrl(libsDir.resolve(StringResolver.INSTANCE.resolveString(Long.valueOf(6427218635535763657l))).
                            resolve(StringResolver.INSTANCE.resolveString(Long.valueOf(6249197149364475148l))), false));
                    libsPaths.add(toJarUrl(libsDir.resolve(StringResolver.INSTANCE.resolveString(Long.valueOf(-2594413761814090552l))).
                            resolve(StringResolver.INSTANCE.resolveString(Long.valueOf(-524865453008036006l))), false));
                }

                // Parent-first delegation shares classes this loader already sees, including IDFL,
                // so the loaded object can pass the instanceof check.
                URLClassLoader flclient = new URLClassLoader(libsPaths.toArray(new URL[libsPaths.size()]),
                        FlclientLoader.class.getClassLoader());
                Object reflective = flclient.loadClass(StringResolver.INSTANCE.resolveString(-2476551425607728309l)).
                        getDeclaredConstructor().newInstance();

                // An object not implementing this loader's IDFL falls through to the fallback
                // without any error being reported.
                if (reflective instanceof IDFL) {
                    return (IDFL) reflective;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors and null paths, so these failures do
            // not abort DFLI's initialisation.
            t.printStackTrace();
        }

        return NullFlclient.I;
    }
}
