/*
 * Reports whether a file or directory exists at the given path.
 */
package app.render;

import java.io.File;

public final class FileUtil {
    public static boolean exists2(String path) {
        return new File(path).exists();

    }
}
