package app.chart;

import app.render.ByteUtil;
import app.render.CompoundFile;
import app.render.DecodeParams;
import app.render.DirectoryEntry;
import app.render.EntryStream;
import app.render.FileFormat;
import app.render.NameTable;
import app.render.NamedDecodeParams;
import app.render.PackageParser;
import app.render.PackageXmlParser;
import app.render.PartInfo;
import app.render.PathUtil;
import app.render.ScanContext;
import app.render.ShapeUtil;
import app.render.StreamReader;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.WordStream;
import app.render.XmlFactory;
import app.render.XmlReader;
import app.render.XmlScanner;
import app.render.ZipDirectory;
import app.render.ZipEntryReader;
import java.util.Objects;
import java.util.zip.ZipException;

public final class FormatDetector {
    public ScanContext reader;
    public DetectionResult result;

    public static final NameTable contentTypeNames;

    static {
        String[] table = new String[]{
                "Application",
                "Default",
                "Override",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                "application/vnd.ms-word.document.macroEnabled.main+xml",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml",
                "application/vnd.ms-word.template.macroEnabledTemplate.main+xml"
        };
        contentTypeNames = new NameTable(table);
    }

    public static boolean isWpsCustomDataSettings(DecodeParams input) {
        input.seek(0L);
        XmlReader reader = XmlFactory.open(input);
        try {
            reader.moveToRoot();
            if (!"settings".equals(reader.nodeName())) {
                return false;
            }

            String value = "";
            while (reader.nextChild()) {
                if (StringFormat.equal(reader.nodeName(), "wpsCustomData")) {
                    value = reader.nodeText();
                    break;
                }
            }

            return "http://www.wps.cn/officeDocument/2013/wpsCustomData".equals(value);
        } finally {
            reader.close();
        }
    }

    public final DetectionResult detect(DecodeParams input, FileFormat defaultFormat) {
        this.reader = new ScanContext(input, defaultFormat);
        this.result = new DetectionResult();
        try {
            if (!this.detectOleCompound()) {
                if (!this.detectZipPackage()) {
                    boolean rtf = this.reader.startsWith("{\\rtf");
                    if (rtf) {
                        this.result.type = 30;
                    }
                    if (!rtf && !this.detectCompressedStream()) {
                        this.detectTextFormat();
                    }
                }
            }
        } finally {
            this.reader.release();
        }
        return this.result;
    }

    public final boolean detectTextFormat() {
        Object detected = null;
        boolean isText = false;
        ScanContext reader = this.reader;
        reader.rewind();
        while (true) {
            if (isText) {
                DetectionResult result = new DetectionResult();
                result.type = 51;
                result.container = FileFormat.text();
                detected = result;
                break;
            }
            StringBuilder key = new StringBuilder();
            // 0: usable header name, 1: skip this line, 2: end of the header block
            int nextState = 0;
            boolean atSpace = false;
            String rawKey = "";
            keyScan:
            while (reader.hasMore()) {
                char ch = reader.next();
                switch (ch) {
                    case '\t':
                        atSpace = true;
                        break;
                    case '\n':
                        rawKey = key.length() != 0 ? key.toString() : null;
                        nextState = key.length() != 0 ? 1 : 2;
                        break keyScan;
                    case '\r':
                        if (reader.hasMore() && reader.next() != '\n') {
                            reader.skip();
                        }
                        rawKey = key.length() != 0 ? key.toString() : null;
                        nextState = key.length() != 0 ? 1 : 2;
                        break keyScan;
                    case ' ':
                        atSpace = true;
                        break;
                    case ':':
                        rawKey = key.length() != 0 ? key.toString() : null;
                        nextState = key.length() != 0 && nextState == 0 ? 0 : 1;
                        break keyScan;
                    default:
                        if (!(StringUtil.isAsciiLetter(ch) ||
                                StringUtil.isDigit(ch) ||
                                ch == '-') || atSpace) {
                            nextState = 1;
                        }
                        key.append(ch);
                        break;
                }
            }

            if (nextState == 1) {
                continue;
            }

            if (nextState == 2) {
                detected = null;
                break;
            }

            StringBuilder value = new StringBuilder();
            boolean asciiOnly = true;
            boolean hasContent = false;
            String rawValue = null;
            while (rawValue == null && reader.hasMore()) {
                char ch = reader.next();
                if (ch == 0) {
                    break;
                }

                value.append(ch);
                asciiOnly = asciiOnly && StringUtil.isTextChar(ch);
                if (ch == '\r' || ch == '\n' || ch == '\\') {
                    if (!reader.hasMore()) {
                        break;
                    }

                    char next = reader.next();
                    if (ch != '\\') {
                        if (next == '\0') {
                            break;
                        }
                        reader.skip();
                        if (ch == '\r' && next == '\n') {
                            continue;
                        }
                        if (next == ' ' || next == '\t') {
                            reader.skipBlanks();
                            continue;
                        }
                        if (hasContent || asciiOnly) {
                            rawValue = value.toString();
                        }
                        break;
                    }
                } else if (!hasContent) {
                    hasContent = (ch >= ' ' && ch <= '~') || ch == '\t';
                }
            }

            if (rawValue == null) {
                detected = null;
                break;
            }

            if (StringUtil.equalsIgnoreCase(rawKey, "content-type") ||
                    StringUtil.equalsIgnoreCase(rawKey, "mime-version")) {
                isText = true;
            }
            reader.skipBlanks();
        }
        if (detected != null) {
            this.result = (DetectionResult) detected;
            detected = this.result;
        }

        if (detected != null) {
            return true;
        } else {
            ScanContext chmReader = this.reader;
            chmReader.rewind();
            boolean captured = false;
            if (chmReader.startsWith("ITSF")) {
                // two signature blocks follow the ITSF header at offset 24
                DecodeParams input = chmReader.input;
                input.seek(input.position() + 24L);
                boolean matches = true;
                byte[] signature = ChmSignature.signature;
                int i = 0;
                while (i < signature.length) {
                    byte expected = signature[i];
                    if (!chmReader.hasMore()) {
                        matches = false;
                        break;
                    } else if (expected != (byte) chmReader.input.read()) {
                        matches = false;
                    }
                    if (!matches) {
                        break;
                    }
                    i++;
                }

                if (matches) {
                    byte[] tail = ChmSignature.tail;
                    int j = 0;
                    while (j < tail.length) {
                        byte expected = tail[j];
                        if (!chmReader.hasMore()) {
                            matches = false;
                            break;
                        } else if (expected != (byte) chmReader.input.read()) {
                            matches = false;
                        }
                        if (!matches) {
                            break;
                        }
                        j++;
                    }
                }

                if (matches) {
                    captured = true;
                }
            }

            Object detected2 = null;
            if (captured) {
                DetectionResult result = new DetectionResult();
                result.type = 53;
                result.container = FileFormat.text();
                detected2 = result;
            }
            if (detected2 != null) {
                this.result = (DetectionResult) detected2;
                detected2 = this.result;
            }

            if (detected2 != null) {
                return true;
            } else {
                ScanContext epubReader = this.reader;
                epubReader.rewind();
                detected2 = null;
                if (epubReader.matches(ZipEntryReader.LOCAL_HEADER_SIGNATURE)) {
                    ZipEntryReader zipReader = new ZipEntryReader(epubReader.input);
                    try {
                        while (zipReader.nextEntry()) {
                            if (StringFormat.matches(zipReader.entryName(), "mimetype", 6) &&
                                    "application/epub+zip".equals(StringFormat.trim(StringFormat.normalize(FileFormat.binary().decode(zipReader.entryData()))))) {
                                DetectionResult result = new DetectionResult();
                                result.type = 55;
                                result.container = FileFormat.binary();
                                detected2 = result;
                                break;
                            }
                        }
                    } finally {
                        zipReader.close();
                    }
                }
                if (detected2 != null) {
                    this.result = (DetectionResult) detected2;
                    detected2 = this.result;
                }

                if (detected2 != null) {
                    return true;
                } else {
                    ScanContext pdfReader = this.reader;
                    DetectionResult pdfResult = this.result;
                    boolean isPdf = true;
                    if (!pdfReader.startsWith("%PDF") && !pdfReader.containsAhead("%PDF")) {
                        isPdf = false;
                    } else if (pdfResult != null) {
                        pdfResult.type = 64;
                    }
                    if (isPdf) {
                        return true;
                    } else {
                        this.reader.seek();
                        boolean wordml = this.reader.containsAhead("<w:wordDocument");
                        if (wordml) {
                            this.result.type = 31;
                        }

                        boolean handled = wordml;
                        if (!handled) {
                            handled = this.reader.containsAhead("<pkg:package");
                            if (handled) {
                                this.reader.reset();
                                PackageParser parser = new PackageXmlParser(this.reader.input);
                                PartInfo part = parser.findPart(null, PartKeys.create(0, false));
                                if (part == null) {
                                    part = parser.findPart(null, PartKeys.create(0, true));
                                }

                                switch (part == null ? -1 : contentTypeNames.indexOf(part.contentType)) {
                                    case 3:
                                        this.result.type = 24;
                                        break;
                                    case 4:
                                        this.result.type = 25;
                                        break;
                                    case 5:
                                        this.result.type = 26;
                                        break;
                                    case 6:
                                        this.result.type = 27;
                                        break;
                                    default:
                                        handled = false;
                                        break;
                                }
                            }
                        }

                        if (!handled) {
                            this.reader.seek();
                            DetectionResult htmlResult = HtmlDetector.detect(this.reader);
                            if (htmlResult.type == 50) {
                                this.result = htmlResult;
                                handled = true;
                            }
                        }

                        if (handled) {
                            return true;
                        } else {
                            ScanContext xmlReader = this.reader;
                            xmlReader.rewind();
                            DetectionResult xmlResult = null;
                            boolean hasRoot = false;
                            String namespace = null;
                            try {
                                XmlReader xml = XmlFactory.open(xmlReader.input);
                                try {
                                    if (xml.hasValue()) {
                                        namespace = xml.currentNode().root.value;
                                        hasRoot = true;
                                    }
                                } finally {
                                    xml.close();
                                }
                            } catch (IllegalStateException ignored) {
                            }

                            if (hasRoot) {
                                DetectionResult generic = new DetectionResult();
                                generic.type = 65;
                                generic.container = StringUtil.isNotEmpty(namespace) ? FileFormat.named(namespace) : FileFormat.binary();
                                xmlResult = generic;
                            }

                            if (xmlResult != null) {
                                this.result = xmlResult;
                                xmlResult = this.result;
                            } else {
                                this.reader.release();
                            }

                            if (xmlResult != null) {
                                return true;
                            } else {
                                this.reader.offset = 0;
                                this.reader.wrapped = true;
                                this.reader.skipBlanks();
                                DecodeParams input = this.reader.input;
                                DetectionResult odfResult = null;
                                NamedDecodeParams named = input instanceof NamedDecodeParams ? (NamedDecodeParams) input : null;
                                if (named != null && StringUtil.isNotEmpty(named.value) && ByteUtil.code(PathUtil.code(named.value)) == 33) {
                                    DetectionResult result = new DetectionResult();
                                    result.type = 63;
                                    result.container = this.reader.format;
                                    odfResult = result;
                                } else {
                                    odfResult = new OdfDetector(this.reader).detect();
                                }

                                if (odfResult != null) {
                                    this.result = (DetectionResult) odfResult;
                                    return true;
                                } else if (ShapeUtil.scan(this.reader.input) != 0) {
                                    return false;
                                } else {
                                    this.reader.offset = 0;
                                    this.reader.wrapped = true;
                                    this.reader.skipBlanks();
                                    DetectionResult flatResult = new FlatXmlDetector(this.reader).detect();
                                    if (flatResult != null) {
                                        this.result = (DetectionResult) flatResult;
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean detectCompressedStream() {
        ZipStreamReader zipStream = new ZipStreamReader(this.reader.input);
        int handled = 0;
        ZipLocalHeader localHeader = null;
        ZipDirectory directory = null;
        try {
            directory = new ZipDirectory(zipStream);
        } catch (Exception ignored) {
        }
        if (directory != null && directory.valid) {
            try {
                directory.readHeader(zipStream, 0);
                localHeader = new ZipLocalHeader(zipStream, 0);
            } catch (Exception ignored) {
            }

            if (localHeader != null) {
                if (localHeader.method == 8) {
                    handled = 2;
                } else {
                    int size = localHeader.compressedSize();
                    if ((directory.canSkip(size) && directory.readEntry(zipStream, size)) ||
                            directory.findCentral(zipStream) != -1) {
                        handled = 2;
                    } else {
                        handled = localHeader.method < 8 ? 1 : 0;
                    }
                }
            }
        }

        this.reader.input.seek(0L);
        switch (handled) {
            case 1:
                this.result.type = 52;
                return true;
            case 2:
                this.result.type = 54;
                return true;
            default:
                return false;
        }
    }

    public final boolean detectZipPackage() {
        ZipEntryReader zipReader = null;

        try {
            ScanContext reader = this.reader;
            reader.reset();
            if (reader.matches(ZipEntryReader.LOCAL_HEADER_SIGNATURE)) {
                zipReader = new ZipEntryReader(reader.input);
            }
        } catch (ZipException error) {
            throw new ZipWrapException(error);
        } catch (Exception ignored) {
        }

        if (zipReader == null) {
            return false;
        } else {
            try {
                while (zipReader.nextEntry()) {
                    String contentType;
                    int type;
                    DetectionResult result;
                    if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "[Content_Types].xml")) {
                        result = this.result;
                        EntryStream stream = zipReader.entryStream();
                        XmlScanner scanner = new XmlScanner(stream, true, false);

                        type = 255;
                        contentTypes:
                        while (scanner.seekElement("Types", 0)) {
                            switch (RelationshipTypes.names.indexOf(scanner.elementName())) {
                                case 0:
                                case 1:
                                    switch (RelationshipTypes.names.indexOf(scanner.attribute("ContentType", ""))) {
                                        case 2:
                                            type = 20;
                                            break contentTypes;
                                        case 3:
                                            type = 21;
                                            break contentTypes;
                                        case 4:
                                            type = 22;
                                            break contentTypes;
                                        case 5:
                                            type = 23;
                                            break contentTypes;
                                    }
                                    break;
                                default:
                                    scanner.skipElement();
                                    break;
                            }
                        }

                        result.type = type;
                    } else if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "_rels/.rels")) {
                        result = this.result;
                        EntryStream stream = zipReader.entryStream();
                        XmlScanner scanner = new XmlScanner(stream, true, false);

                        relationships:
                        while (true) {
                            if (!scanner.seekElement("Relationships", 0)) {
                                break;
                            }

                            switch (RelationshipTypes.names.indexOf(scanner.elementName())) {
                                case 6:
                                    if ("http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/origin".equals(scanner.attribute("Type", ""))) {
                                        break relationships;
                                    }
                                    break;
                                default:
                                    scanner.skipElement();
                            }
                        }
                        Objects.requireNonNull(result);
                    } else {
                        if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "mimetype")) {
                            result = this.result;
                            EntryStream stream = zipReader.entryStream();
                            result.type = XmlUtil.typeFromMimeType(new StreamReader(stream).readLine());
                            continue;
                        }

                        if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "META-INF/manifest.xml")) {
                            int encrypted = 1;
                            EntryStream stream = zipReader.entryStream();
                            XmlScanner scanner = new ManifestXmlReader(stream);

                            manifest:
                            while (true) {
                                if (!scanner.seekElement("manifest", 0)) {
                                    encrypted = 0;
                                    break;
                                }
                                if ("file-entry".equals(scanner.elementName())) {
                                    while (scanner.seekElement("file-entry", 0)) {
                                        if ("encryption-data".equals(scanner.elementName())) {
                                            break manifest;
                                        }
                                        scanner.skipElement();
                                    }
                                    continue;
                                }
                                scanner.skipElement();
                            }

                            result = this.result;
                            result.encrypted = encrypted != 0;
                            if (encrypted == 0) {
                                result.type = XmlUtil.typeFromManifest(stream);
                            }
                        } else if (!StringUtil.equalsIgnoreCase(zipReader.entryName(), "META-INF/documentsignatures.xml")) {
                            if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "word/settings.xml")) {
                                if (isWpsCustomDataSettings(zipReader.entryStream())) {
                                    this.result.subtype = 2;
                                }
                            } else if (StringUtil.equalsIgnoreCase(zipReader.entryName(), "docProps/app.xml")) {
                                result = this.result;
                                if (result.subtype == 0) {
                                    EntryStream stream = zipReader.entryStream();
                                    XmlScanner scanner = new XmlScanner(stream, true, false);
                                    contentType = "";

                                    while (scanner.seekElement("Properties", 0)) {
                                        if (contentTypeNames.indexOf(scanner.elementName()) == 0) {
                                            contentType = scanner.textValue();
                                            break;
                                        }
                                        scanner.skipElement();
                                    }

                                    type = StringFormat.startsWithIgnoreCase(contentType, "Microsoft Office", 5) ?
                                            1 :
                                            (StringFormat.startsWithIgnoreCase(contentType, "OpenOffice", 5) ?
                                                    3 :
                                                    (StringFormat.startsWithIgnoreCase(contentType, "WPS", 5) ?
                                                            2 :
                                                            0));
                                    result.subtype = type;
                                }
                            }
                        } else {
                            result = this.result;
                            EntryStream stream = zipReader.entryStream();
                            XmlScanner scanner = new ManifestXmlReader(stream);

                            while (scanner.seekElement("document-signatures", 0)) {
                                if ("Signature".equals(scanner.elementName())) {
                                    break;
                                }
                                scanner.skipElement();
                            }
                            Objects.requireNonNull(result);
                        }
                    }
                }
            } finally {
                zipReader.close();
            }

            return this.result.type != 255;
        }
    }

    public final boolean detectOleCompound() {
        this.reader.reset();
        CompoundFile ole = null;

        if (this.reader.matches(CompoundFile.SIGNATURE)) {
            DecodeParams input = this.reader.input;
            ole = new CompoundFile(input);
        }

        if (ole == null) {
            return false;
        } else {
            if (!ole.hasEntry("\u0006DataSpaces") && (!ole.hasEntry("EncryptedPackage") || !ole.hasEntry( "EncryptionInfo"))) {
                if (ole.hasEntry("WordDocument")) {
                    DirectoryEntry entry = ole.directory.find("WordDocument");
                    if (entry == null) {
                        String message = StringFormat.format("Cannot find directory entry {0}.", "WordDocument");
                        throw new IllegalStateException(message);
                    }

                    EntryStream stream = ole.openStream(entry.startSector, (int) entry.size, 512, false);
                    WordStream word = new WordStream(stream);
                    WordDocumentReader wdr = new WordDocumentReader(word, null, 0);
                    if (wdr.isEncrypted()) {
                        this.result.type = 12;
                    } else {
                        this.result.type = wdr.isTemplate ? 11 : 10;
                    }

                    this.result.encrypted = wdr.flags;
                    ole.hasEntry("_xmlsignatures");
                    ole.hasEntry("_signatures");
                    Objects.requireNonNull(this.result);
                    Objects.requireNonNull(this.result);
                    this.result.subtype = 1;
                }
            } else {
                this.result.type = 20;
                this.result.encrypted = true;
            }

            if (ole.hasEntry("WpsCustomData")) {
                this.result.subtype = 2;
            }

            this.result.storage = this.result.type != 255 ? ole : null;
            return this.result.type != 255;
        }
    }
}
