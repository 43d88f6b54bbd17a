/*
 * Parses one certificate from a string by encoding it as UTF-8 and passing the bytes to the
 * standard X.509 CertificateFactory. Null input returns null; malformed input throws
 * CertificateException.
 */
package com.torsarix.connectivity.android.wifi.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509CertificateUtil {

    private X509CertificateUtil() {

    }

    public static X509Certificate getX509Certificate(String pemString) throws CertificateException {
        if (pemString == null) {
            return null;
        }
        InputStream pemInputStream = new ByteArrayInputStream(pemString.getBytes(Charset.forName("UTF-8")));
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // The result is cast to X509Certificate, the type an X.509 factory produces.
        return (X509Certificate) certificateFactory.generateCertificate(pemInputStream);
    }

}
