/*
 * Checks XML digital signatures embedded in documents. The code walks a Signature element, or
 * every Signature under a document-signatures root, and gathers the signed info, signature method,
 * references, certificate, signature value, signing time and signature-line data into a
 * SignatureResult. It then verifies the signature value against the certificate key and recomputes
 * each reference digest. Element names and algorithm URIs are resolved through the signatureTags
 * table, whose positions are the case labels of every switch here, so the table and the switches
 * must change together. Parse problems and invalid signatures go to the optional WarningSink,
 * while crypto failures and unknown key types raise runtime exceptions.
 */
package app.chart;

import app.render.AsymmetricKey;
import app.render.Base64Codec;
import app.render.CertificateWrapper;
import app.render.CryptoUtil;
import app.render.Culture;
import app.render.Cultures;
import app.render.CurveParams;
import app.render.CurveSpec;
import app.render.DateTime;
import app.render.DateTimeParser;
import app.render.DecodeParams;
import app.render.DigestFactory;
import app.render.DigestStream;
import app.render.Digests;
import app.render.DsaKey;
import app.render.EcCurves;
import app.render.EcKey;
import app.render.ElementNode;
import app.render.ElementSource;
import app.render.Guid;
import app.render.KeyParameters;
import app.render.NameTable;
import app.render.Providers;
import app.render.PublicKeyParameters;
import app.render.RsaKey;
import app.render.RsaParams;
import app.render.RsaSignerFactory;
import app.render.SourceHolder;
import app.render.StringFormat;
import app.render.StringUtil;
import app.render.SystemProps;
import app.render.TagReader;
import app.render.Verifier;
import app.render.X509Cert;
import app.render.XmlParserFactory;
import app.render.XmlSource;
import app.util.BitOps;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public final class SignatureValidator
{
    /**
     * Timestamp patterns handed to the date parser when reading signing-time text.
     */
    public static String[] dateFormats;
    /**
     * Element names and algorithm URIs. Each switch compares against an entry's position here, so
     * inserting or reordering an entry silently changes what every case matches.
     */
    public static final NameTable signatureTags;
    /**
     * May be null, in which case reportError discards messages instead of failing.
     */
    public WarningSink warningSink;
    
    public SignatureValidator(final WarningSink warningSink) {
        this.warningSink = warningSink;
    }
    
    /**
     * Forwards a message to the warning sink, if there is one; with no sink the message is dropped
     * and parsing continues.
     */
    public final void reportError(final String message) {
        final WarningSink sink = this.warningSink;
        if (sink != null) {
            ErrorLog.report(16777216, 0, message, sink);
        }
    }
    
    /**
     * Reports the element's name and then skips it, so the reading loop moves past the element and
     * its children instead of handling them as signature data.
     */
    public final void reportUnsupportedElement(final TagReader tagReader) {
        this.reportError(StringFormat.format("Import of element '{0}' is not supported by Aspose.Words.", tagReader.getName()));
        tagReader.skip();
    }
    
    // Maps an algorithm URI to a digest code; 0 means the algorithm is not supported.
    public final int getAlgorithmCode(final String algorithm) {
        // Positions 8–9 are the SHA-512 URIs, 10–12 the SHA-256 URIs (RSA, plain digest and
        // ECDSA), and 13–15 the SHA-1 URIs. The returned code is the value later passed to
        // DigestFactory, so signature and digest URIs sharing a hash share a code.
        switch (SignatureValidator.signatureTags.indexOf(algorithm)) {
            case 8:
            case 9: {
                return 5;
            }
            case 10:
            case 11:
            case 12: {
                return 3;
            }
            case 13:
            case 14:
            case 15: {
                return 1;
            }
            default: {
                // An unknown URI is reported and yields 0. Callers treat 0 as a failed check
                // rather than an exception.
                this.reportError(StringFormat.format("Unsupported AlgorithmId value '{0}'.", new Object[] { algorithm }));
                return 0;
            }
        }
    }
    
    /**
     * Validates each signature reachable from the input and hands every result to the consumer in
     * document order. No certificate is passed, so each signature's own X509Certificate element
     * supplies the key. A null input produces no results.
     */
    public static void collectSignatures(final DecodeParams decodeParams, final SignatureKeySource signatureKeySource, final SignatureConsumer signatureConsumer, final WarningSink warningSink) {
        final SignatureValidator signatureValidator = new SignatureValidator(warningSink);
        if (decodeParams != null) {
            final TagReader tagReader = new TagReader(decodeParams, true, false);
            // A document whose root is itself a Signature is validated once, and the
            // document-signatures loop is not entered.
            if ("Signature".equals(tagReader.getName())) {
                signatureConsumer.accept(signatureValidator.validateSignature(decodeParams, null, signatureKeySource));
                return;
            }
            final boolean hasChildren = tagReader.readChild("document-signatures", 0);
            while (hasChildren && !tagReader.isEnd("document-signatures")) {
                // Only children matching position 0 (Signature) are validated; any other child is
                // skipped so the loop keeps advancing.
                if (SignatureValidator.signatureTags.indexOf(tagReader.getName()) != 0) {
                    tagReader.skip();
                }
                else {
                    // Each Signature's outer XML is re-parsed into its own source. This gives
                    // validateSignature a tree rooted at that Signature, which it relies on when
                    // it re-reads the tree and searches Id-referenced elements.
                    signatureConsumer.accept(signatureValidator.validateSignature(new XmlSource(XmlParserFactory.getInstance().parse(tagReader.readOuterXml()), true), null, signatureKeySource));
                }
            }
        }
    }
    
    /**
     * Parses with the invariant culture against the dateFormats patterns, so the result does not
     * depend on the machine's locale.
     */
    public static DateTime parseSigningTime(final String dateTimeText) {
        return DateTimeParser.parse(dateTimeText, SignatureValidator.dateFormats, Cultures.of(Culture.INVARIANT), 16);
    }
    
    /**
     * Re-parses a fragment and serializes it through TextConverter with the XML-DSig namespace
     * set. This produces the byte form that is hashed for SignedInfo and for Id-referenced
     * elements.
     */
    public static byte[] canonicalizeSignedInfo(final String xml) {
        final XmlSource xmlSource = new XmlSource(XmlParserFactory.getInstance().parse(xml), true);
        final TextConverter textConverter = new TextConverter();
        textConverter.namespace = "http://www.w3.org/2000/09/xmldsig#";
        return textConverter.convert(xmlSource).toBytes();
    }
    
    /**
     * Reads the signature with two passes over the same input: one fetch of the first child to
     * capture SignedInfo, then a full walk that fills the result. Cryptographic checks run only
     * when SignedInfo was found; otherwise the result is returned with only the parsed metadata.
     */
    public final SignatureResult validateSignature(final DecodeParams decodeParams, final CertificateWrapper certificateWrapper, final SignatureKeySource signatureKeySource) {
        final SignatureResult it = new SignatureResult(2);
        final ArrayList<XmlReference> list = new ArrayList<XmlReference>();
        final TagReader tagReader = new TagReader(decodeParams, true, false);
        // Only the first child is inspected, so SignedInfo must come first inside Signature or it
        // will not be captured.
        tagReader.readChild("Signature", 0);
        String signedInfoXml = null;
        if ("SignedInfo".equals(tagReader.getName())) {
            signedInfoXml = tagReader.readOuterXml();
        }
        byte[] certificateBytes = null;
        byte[] signatureValue = null;
        // Stays empty when no SignatureMethod element is met, which makes getAlgorithmCode return
        // 0 and the signature count as invalid.
        String signatureMethod = "";
        final TagReader tagReader2 = new TagReader(decodeParams, true, false);
        while (tagReader2.readChild("Signature", 0)) {
            switch (SignatureValidator.signatureTags.indexOf(tagReader2.getName())) {
                case 1: {
                    signatureMethod = tagReader2.getAttribute("Algorithm", "");
                    continue;
                }
                case 2: {
                    list.add(new XmlReference(tagReader2));
                    continue;
                }
                case 3: {
                    certificateBytes = Base64Codec.decode(tagReader2.readString());
                    continue;
                }
                case 4: {
                    signatureValue = Base64Codec.decode(tagReader2.readString());
                    continue;
                }
                // Object elements carrying the signature-line images are decoded into the result.
                // Other Object elements are not consumed here.
                case 5: {
                    final String imageId = tagReader2.getAttribute("Id", "");
                    if ("idValidSigLnImg".equals(imageId)) {
                        it.validImage = Base64Codec.decode(tagReader2.readString());
                        continue;
                    }
                    if ("idInvalidSigLnImg".equals(imageId)) {
                        it.invalidImage = Base64Codec.decode(tagReader2.readString());
                        continue;
                    }
                    continue;
                }
                case 6: {
                    while (tagReader2.readChild("SignatureProperty", 0)) {
                        switch (SignatureValidator.signatureTags.indexOf(tagReader2.getName())) {
                            case 16: {
                                while (tagReader2.readChild("SignatureTime", 0)) {
                                    if (SignatureValidator.signatureTags.indexOf(tagReader2.getName()) != 19) {
                                        this.reportUnsupportedElement(tagReader2);
                                    }
                                    else {
                                        it.signingTime = parseSigningTime(tagReader2.readString());
                                    }
                                }
                                continue;
                            }
                            case 17: {
                                while (tagReader2.readChild("SignatureInfoV1", 0)) {
                                    switch (SignatureValidator.signatureTags.indexOf(tagReader2.getName())) {
                                        case 21: {
                                            final String setupIdText = tagReader2.readString();
                                            // A blank SetupID becomes Guid.EMPTY rather than being
                                            // left unset.
                                            it.setupId = (StringUtil.hasText(setupIdText) ? new Guid(setupIdText) : Guid.EMPTY);
                                            continue;
                                        }
                                        case 25: {
                                            final String providerIdText = tagReader2.readString();
                                            if (StringUtil.hasText(providerIdText)) {
                                                new Guid(providerIdText);
                                                continue;
                                            }
                                            continue;
                                        }
                                        case 22: {
                                            // SignatureText is read only to advance the reader
                                            // past its content; the text is not stored.
                                            tagReader2.readString();
                                            continue;
                                        }
                                        case 23: {
                                            // Only the exact text "2" sets flagged. Any other
                                            // SignatureType value, including a blank one, clears
                                            // it.
                                            it.flagged = "2".equals(tagReader2.readString());
                                            continue;
                                        }
                                        case 24: {
                                            final String extraDataText = tagReader2.readString();
                                            byte[] extraData = null;
                                            // A blank SignatureImage leaves extraData null rather
                                            // than an empty array.
                                            if (StringUtil.hasText(extraDataText)) {
                                                extraData = Base64Codec.decode(extraDataText);
                                            }
                                            it.extraData = extraData;
                                            continue;
                                        }
                                        case 20: {
                                            tagReader2.readString();
                                            continue;
                                        }
                                        default: {
                                            tagReader2.skip();
                                            continue;
                                        }
                                    }
                                }
                                continue;
                            }
                            case 18: {
                                // Several elements can set signingTime (the Value inside
                                // SignatureTime, date and SigningTime). Whichever is read last
                                // wins.
                                it.signingTime = parseSigningTime(tagReader2.readString());
                                continue;
                            }
                            default: {
                                this.reportUnsupportedElement(tagReader2);
                                continue;
                            }
                        }
                    }
                    continue;
                }
                case 7: {
                    it.signingTime = parseSigningTime(tagReader2.readString());
                    continue;
                }
            }
        }
        if (StringUtil.hasText(signedInfoXml)) {
            // A caller-supplied certificate takes precedence; otherwise the one decoded from
            // X509Certificate is loaded. That certificate is also recorded in the result's
            // certificate list.
            CertificateWrapper loadCert = certificateWrapper;
            if (certificateWrapper == null) {
                loadCert = CryptoUtil.loadCertificate(certificateBytes);
            }
            it.certs.add((X509Cert)loadCert.certificate);
            final byte[] canonicalize = canonicalizeSignedInfo(signedInfoXml);
            final int algorithmCode = this.getAlgorithmCode(signatureMethod);
            boolean valid;
            // With an unsupported method, the signature value is not checked, but the loop below
            // still evaluates every reference. Because valid starts false, the final result stays
            // invalid whatever the references give.
            if (algorithmCode == 0) {
                valid = false;
            }
            else {
                final AsymmetricKey key = CryptoUtil.keyOf((X509Cert)loadCert.certificate);
                // Selects the verification scheme matching the certificate's key type.
                int keyKind;
                if (key instanceof RsaKey) {
                    keyKind = 1;
                }
                else if (key instanceof DsaKey) {
                    keyKind = 0;
                }
                else {
                    if (!(key instanceof EcKey)) {
                        // Any other key type is rejected before any verification runs.
                        throw new IllegalArgumentException("Not supported asymmetric key type: " + key.getClass());
                    }
                    keyKind = 2;
                }
                // Each branch streams the canonical SignedInfo bytes into a verifier bound to the
                // certificate key and to the digest chosen by algorithmCode. Any exception inside
                // a branch is rethrown as a RuntimeException instead of producing false.
                if (keyKind == 0) {
                    final PublicKeyParameters publicKey = (PublicKeyParameters)key;
                    try {
                        final RsaSignerFactory.VerifierFactory factory = new RsaSignerFactory.VerifierFactory<>();
                        final CurveSpec digest = (CurveSpec)DigestFactory.create(algorithmCode);
                        final Verifier verifier = factory.createVerifier(publicKey, new RsaSignerFactory.Params(digest));
                        final OutputStream stream = verifier.getStream();
                        stream.write(canonicalize, 0, canonicalize.length);
                        stream.close();
                        valid = verifier.verify(signatureValue);
                    }
                    catch (Exception ex) {
                        throw new RuntimeException("CryptoException: ", ex);
                    }
                }
                else if (keyKind == 1) {
                    final KeyParameters keyParameters = (KeyParameters)key;
                    try {
                        Providers.register();
                        final CurveSpec digest = (CurveSpec)DigestFactory.create(algorithmCode);
                        final Verifier verifier = ((RsaParams.VerifierFactory)null).createVerifier(keyParameters, new RsaParams.Options(digest));
                        final DigestStream stream = verifier.getStream();
                        stream.append(canonicalize, 0, canonicalize.length);
                        stream.flush();
                        stream.close();
                        valid = verifier.verify(CryptoUtil.toUnsigned(signatureValue));
                    }
                    catch (Exception ex2) {
                        throw new RuntimeException("CryptoException: ", ex2);
                    }
                }
                else {
                    if (keyKind != 2) {
                        throw new IllegalStateException("Unexpected CryptoAlgorithm value.");
                    }
                    final KeyParameters ec = (KeyParameters)key;
                    try {
                        Providers.register();
                        // This system property lets EC verification be switched off. When it is
                        // set, the exception is wrapped like any other crypto failure.
                        if (SystemProps.getBool("org.bouncycastle.ec.disable")) {
                            throw new UnsupportedOperationException("EC has been disabled by setting \"org.bouncycastle.ec.disable\"");
                        }
                        final CurveSpec digest = (CurveSpec)DigestFactory.create(algorithmCode);
                        final CurveParams curveParams = EcCurves.defaultParams;
                        final Verifier verifier = EcCurves.verifierFactory.createVerifier(ec, new EcCurves.SignatureParams(curveParams.parameters, digest));
                        final DigestStream stream = verifier.getStream();
                        stream.append(canonicalize, 0, canonicalize.length);
                        stream.flush();
                        stream.close();
                        // A leading zero byte on the signature value is trimmed before
                        // verification. For example, a 65-byte value starting with 0x00 is passed
                        // on as its 64 remaining bytes, and any other value is passed unchanged.
                        valid = verifier.verify((signatureValue[0] == 0) ? CryptoUtil.trimLeadingZero(signatureValue) : signatureValue);
                    }
                    catch (Exception ex3) {
                        throw new RuntimeException("CryptoException: ", ex3);
                    }
                }
            }
            // Every reference must match its stored digest. Each result is kept on the reference
            // as enabled and also AND-ed into the overall validity.
            final Iterator<XmlReference> iterator = list.iterator();
            while (iterator.hasNext()) {
                final XmlReference reference = iterator.next();
                boolean referenceValid = false;
                // References starting with '#' point to an element of this signature by its Id.
                if (!!StringFormat.startsWith(reference.uri, "#", 5)) {
                    final String targetId = reference.uri.substring(1);
                    final TagReader tagReader3 = new TagReader(decodeParams, true, false);
                    final String rootName = tagReader3.getName();
                    String referencedXml = null;
                    // Searches the elements within the root of a fresh reader for the first
                    // non-empty Id equal to the text after '#'. If none matches, referencedXml
                    // stays null and the reference fails.
                    while (tagReader3.readNextIn(rootName)) {
                        final String id = tagReader3.getAttribute("Id", "");
                        if (StringUtil.hasText(id) && StringFormat.areEqual(id, targetId)) {
                            referencedXml = tagReader3.readOuterXml();
                            break;
                        }
                    }
                    referenceValid = (StringUtil.hasText(referencedXml) && this.checkSignatureValue(canonicalizeSignedInfo(referencedXml), reference.digestMethod, Base64Codec.decode(reference.digestValue)));
                    reference.enabled = referenceValid;
                }
                else {
                    final TypedList transforms = reference.transforms;
                    // Non-fragment references are resolved against the document container, so the
                    // key source must be this concrete type. Its kind selects how a reference path
                    // is turned into XML.
                    final Randomizer randomizer = (Randomizer)signatureKeySource;
                    XmlSource itemBeforeTransforms = null;
                    switch (randomizer.kind) {
                        default: {
                            itemBeforeTransforms = ((XmlDocumentResolver)((FlatXmlDetector)randomizer.source).resolver).resolve(PathUtil.toPartName(reference.getPath())).element;
                            break;
                        }
                        case 21: {
                            itemBeforeTransforms = ((SourceHolder)randomizer.source).archive.getEntry(reference.getPath()).toXmlSource();
                            break;
                        }
                        case 8: {
                            // Drops the leading '/' and descends one folder per '/' segment. For
                            // "/word/document.xml" the path becomes "word/document.xml"; the first
                            // '/' is at index 4, giving child("word"); the rest, "document.xml",
                            // has no '/' and is loaded from that node.
                            String path = reference.getPath().substring(1);
                            ElementNode node = ((ElementSource)randomizer.source).getRoot();
                            while (true) {
                                final int index = path.indexOf(47);
                                if (index <= 0) {
                                    break;
                                }
                                node = node.child(path.substring(0, index));
                                path = path.substring(index + 1);
                            }
                            itemBeforeTransforms = node.load(path);
                            break;
                        }
                    }
                    // Transforms run in their listed order, each consuming the previous output.
                    // The digest is taken over the bytes of the last output.
                    for (final Transform transform : transforms.items) {
                        itemBeforeTransforms = transform.createTransform(itemBeforeTransforms);
                    }
                    referenceValid = this.checkSignatureValue(itemBeforeTransforms.toBytes(), reference.digestMethod, Base64Codec.decode(reference.digestValue));
                    reference.enabled = referenceValid;
                }
                valid &= referenceValid;
            }
            it.valid = valid;
            if (!valid) {
                this.reportError("Digital signature is invalid, document content was tampered.");
            }
        }
        return it;
    }
    
    /**
     * Returns false for an unsupported digest URI. Otherwise it hashes data with the matching
     * digest and compares the result with expectedDigest over expectedDigest's length.
     */
    public final boolean checkSignatureValue(final byte[] data, final String digestMethod, final byte[] expectedDigest) {
        final int algorithmCode = this.getAlgorithmCode(digestMethod);
        return algorithmCode != 0 && Digests.verify(expectedDigest, BitOps.hash(new DigestFactory(algorithmCode), data, data.length), expectedDigest.length);
    }
    
    static {
        SignatureValidator.dateFormats = new String[] { "yyyy-MM-ddTHH:mm:ss,FF", "yyyy-MM-ddTHH:mm:ssZ", "yyyy-MM-ddTHH:mm:sszzz", "yyyy-MM-ddTHH:mm:ss.fzzz", "yyyy-MM-ddTHH:mm:ss.fffzzz" };
        signatureTags = new NameTable("Signature", "SignatureMethod", "Reference", "X509Certificate", "SignatureValue", "Object", "SignatureProperty", "SigningTime", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "http://www.w3.org/2001/04/xmlenc#sha512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "http://www.w3.org/2001/04/xmlenc#sha256", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", "http://www.w3.org/2000/09/xmldsig#sha1", "SignatureTime", "SignatureInfoV1", "date", "Value", "SignatureComments", "SetupID", "SignatureText", "SignatureType", "SignatureImage", "SignatureProviderId");
    }
}
