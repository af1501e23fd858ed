/*
 * Pins a server by its certificate fingerprint, and separately builds a TLS context from
 * certificates bundled as a raw resource. matchFingerprint opens an HTTPS connection whose
 * handshake does not reject the chain. It reads the first server certificate, hashes its DER
 * encoding with SHA-1 through getThumbPrint and hexify, and compares the uppercase hex text with a
 * string-array resource. getSSLConfig reads concatenated PEM certificates, splits them at each
 * BEGIN marker and loads each one into an empty BKS key store. It returns a TLS context whose
 * trust managers trust only those entries. The two paths share no state.
 */
package de.zalritro.idgard.transporter.httputils;

import android.content.Context;

import de.zalritro.idgard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;

public class SSLTest  {

    /**
     * match the fingerprint of the current server to the valid thumbprints
     * 
     * @param url
     * @return
     * @throws Exception
     */
    public static boolean matchFingerprint(Context c, String url) throws Exception {
        SSLContext ctxSSL = SSLContext.getInstance("TLS");

        // Accepts any certificate; the server certificate is checked against the valid thumbprints below
        X509TrustManager x509TrustManager = new X509TrustManager() {

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        X509TrustManager[] array = new X509TrustManager[] { x509TrustManager };
        // Create an SSLContext that uses our TrustManager  
        ctxSSL.init(null, array, new SecureRandom());
        // getResponseCode forces the connection and handshake, and getServerCertificates can only
        // be read after that; index 0 of the chain is the server's own certificate, not an issuer.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setSSLSocketFactory(ctxSSL.getSocketFactory());
        conn.getResponseCode();
        X509Certificate cert = (X509Certificate) conn.getServerCertificates()[0];
        // The comparison below is exact and case-sensitive, so resource entries must be 40
        // uppercase hex characters with no separators, as hexify produces from the 20 SHA-1 bytes.
        String actSHA1 = getThumbPrint(cert);
        conn.disconnect();
        // Stays false when nothing matches, including when the resource array is empty.
        boolean result = false;
        String[] validThumbPrints = getValidThumbprints(c);
        for (String thumbPrint : validThumbPrints) {
            if (actSHA1.equals(thumbPrint)) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    public static String[] getValidThumbprints(Context c) {
        return c.getResources().getStringArray(R.array.VALID_SHA1);
    }

    public static String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        // The hash covers the whole DER encoding, so a reissued certificate with the same key
        // still gets a different thumbprint.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        String digestHex = hexify(digest);
        return digestHex;
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; an empty array gives an
     * empty string.
     */
    public static String hexify(byte[] bytes) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xf0 before the shift keeps negative bytes in range: byte -1 (0xFF)
            // gives 0xF0>>4 = 15 and 0x0F = 15, so the output is "FF".
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Reads lines with the platform default charset and ends every line, the last included, with
     * '\n'; on an IOException it prints it and returns the text read so far, and the stream is
     * closed in every case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // get SSL config
    public static SSLContext getSSLConfig(final Context c)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        // Load CAs from an File, it may be located in raw folder
        InputStream caIn = c.getResources().openRawResource(R.raw.cert_info);
        String s = convertStreamToString(caIn);
        // split drops the marker, so the loop starts at index 1 to skip the text before the first
        // certificate and puts the marker back on each piece; for example "x-----BEGIN
        // CERTIFICATE-----A-----BEGIN CERTIFICATE-----B" yields entries av-ca1 and av-ca2.
        String[] splitCert = s.split("-----BEGIN CERTIFICATE-----");
        KeyStore trusted = KeyStore.getInstance("BKS");
        // Loading with nulls creates an empty key store, which must happen before
        // setCertificateEntry can be called.
        trusted.load(null, null);

        // Load CAs from an InputStream  
        for (int i = 1; i < splitCert.length; i++) {
            splitCert[i] = "-----BEGIN CERTIFICATE-----" + splitCert[i];
            InputStream cis = IOUtils.toInputStream(splitCert[i]);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca;
            try {
                ca = cf.generateCertificate(cis);
            } finally {
                caIn.close();
            }

            // Add the CA to the KeyStore of trusted CAs  
            trusted.setCertificateEntry("av-ca" + i, ca);
        }

        // Create a TrustManager that trusts the CAs in our keyStore 
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Chains are then checked only against the entries loaded above, not against the system CA
        // store.
        tmf.init(trusted);

        // Create an SSLContext that uses our TrustManager  
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean the context offers no client certificate.
        context.init(null, tmf.getTrustManagers(), new SecureRandom());
        return context;
    }

    private static class DefaultTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
