/*
 * Resolves the directories used for resources that belong to a document path. When a source object
 * is given, every path is empty. Otherwise baseDir comes from an explicit base directory
 * (optionally placed under the document's folder) or from the document's folder itself.
 * relativeDir comes from a relative path with a leading dot segment removed, and prefix is built
 * from the path or from a versioned default name. ensureDirectory creates baseDir on demand and
 * fails with the stored message when baseDir is empty.
 */
package app.chart;

import app.render.FileUtil;
import app.render.PathPattern;
import app.render.PathUtil;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.UrlUtil;
import app.render.VersionInfo;

public class ResourcePath {
    /**
     * Matches a leading '.' that stands alone or is followed by a slash or backslash.
     */
    public static PathPattern relativePrefixPattern = new PathPattern("^\\.($|[/\\\\])", 0);
    public ResourceSource source;
    public String errorMessage;
    public String baseDir;
    public String relativeDir;
    public String prefix;

    public ResourcePath(String path, ResourceSource source, String baseDir, String relativePath, String errorMessage, boolean requireBaseDir, boolean validateBaseDir) {
        this.source = source;
        this.errorMessage = errorMessage;

        if (source != null) {
            this.baseDir = "";
            this.relativeDir = "";
            this.prefix = "";
        }
        else {
            boolean hasPath = StringUtil.hasText(path);

            boolean hasBaseDir = StringUtil.hasText(baseDir);

            boolean hasRelativePath = StringUtil.hasText(relativePath);

            if (hasBaseDir) {
                this.baseDir = baseDir;

                // A relative base directory is combined with the document's parent folder only
                // when validateBaseDir is set and that folder is not empty. Absolute base
                // directories are kept as given.
                if (!PathUtil.isAbsolute(this.baseDir) && validateBaseDir) {
                    String basePath = hasPath ? PathUtil.normalizeDir(PathUtil.parentOf(path)) : "";

                    if (StringUtil.hasText(basePath)) {
                        this.baseDir = PathUtil.combine(basePath, this.baseDir);
                    }
                }
            }
            else if (!hasPath) {
                this.baseDir = "";
            }
            else {
                this.baseDir = PathUtil.normalizeDir(PathUtil.parentOf(path));
            }

            // requireBaseDir forces relativeDir to empty. Otherwise relativeDir is the relative
            // path with its prefix stripped, or, when there is no relative path, the caller's
            // baseDir argument as passed rather than the combined one.
            if (requireBaseDir || !hasRelativePath) {
                if (requireBaseDir || !hasBaseDir) {
                    this.relativeDir = "";
                }
                else {
                    this.relativeDir = baseDir;
                }
            }
            else {
                // './img' becomes 'img' and '.' becomes an empty string.
                baseDir = relativePrefixPattern.replaceFirst(relativePath, "");
                this.relativeDir = baseDir;
            }

            // Without a path, the prefix is a fixed format string filled with the current version.
            this.prefix = hasPath ? PathUtil.stripRoot(path) : StringFormat.format("Aspose.Words.{0}", VersionInfo.getVersion());
        }
    }

    public final String toAbsolute(String path) {
        // URLs pass through unchanged; other paths are joined under relativeDir.
        return UrlUtil.isUrl(path) ? path : UrlUtil.joinPath(relativeDir, PathUtil.relativize(path));
    }

    public final String qualify(String path) {
        return PathUtil.combine(baseDir, path);
    }

    public final void ensureDirectory() {
        // An empty baseDir throws IllegalStateException with the message given at construction. An
        // existing directory is left as it is.
        if (!StringUtil.hasText(baseDir)) {
            throw new IllegalStateException(errorMessage);
        } else {
            if (!FileUtil.exists(baseDir)) {
                FileUtil.createDirectories(baseDir);
            }
        }
    }
}
