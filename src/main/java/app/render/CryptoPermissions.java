/*
 * Holds shared ServicesPermission instances, each built once when the class is initialized, for
 * null TLS digests and for exporting secret and private keys.
 */
package app.render;

import java.security.Permission;

public final class CryptoPermissions {

    public static final Permission tlsNullDigestPermission = new ServicesPermission("tlsNullDigestEnabled");

    static {
        // Constructed but not kept.
        new ServicesPermission("tlsPKCS15KeyWrapEnabled");
    }

    public static final Permission exportSecretKeyPermission = new ServicesPermission("exportSecretKey");
    public static final Permission exportPrivateKeyPermission = new ServicesPermission("exportPrivateKey");
}
