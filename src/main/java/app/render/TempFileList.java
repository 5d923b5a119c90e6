package app.render;

import app.util.CollectionUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Tracks streams backed by temp files created in a folder and deletes those files.
 */
public final class TempFileList {

    public static final class TempFileEntry {
        public FileStream stream;
        public String path;

        public TempFileEntry(FileStream s, String p) {
            stream = s;
            path = p;
        }
    }

    public ArrayList<TempFileEntry> entries = new ArrayList<TempFileEntry>();
    public String path = null;

    public final void deleteFiles() throws IOException {
        // Each stream is closed before its file is deleted. A file that no longer exists is
        // skipped. The first file that can't be removed throws, leaving later entries untouched,
        // and the list is never cleared.
        for (TempFileEntry entry : entries) {
            entry.stream.close();
            File file = new File(entry.path);
            if (file.exists() && !file.delete()) {
                throw new IOException(TextUtil.concat("Can't delete ", entry.path, "."));
            }
        }
    }

    // Returns a stream on a new temp file in the folder when one is set, else a MemoryStream
    public final DecodeParams openTempOutput() {
        DecodeParams result;
        if (StringUtil.hasText(path)) {
            // A fresh unique id per call keeps temp names from colliding within the folder.
            String tempPath = PathUtil.combine(path, StringFormat.format("{0}.tmp", UniqueId.create()));
            result = new FileStream(tempPath, 2, 3);
            CollectionUtils.add(entries, new TempFileEntry((FileStream) result, tempPath));
        } else {
            result = new MemoryStream(0);
        }
        return result;
    }

    public TempFileList(String folder) {
        path = folder;
    }
}
