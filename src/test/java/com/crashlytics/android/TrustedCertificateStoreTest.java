/*
 * Checks TrustedCertificateStore loaded from an in-memory BKS keystore that holds one self-signed
 * root. isKnown must match the stored certificate itself. findIssuer must return the root only for
 * a certificate that names it as issuer and whose signature the root's key verifies.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustedCertificateStoreTest {
    private static final X500Principal ROOT = new X500Principal("CN=Root");

    /**
     * Builds a v3 certificate with serial 1 for subject and key, naming issuer and signed with
     * issuerKey's private key using SHA256withECDSA; passing the same name and key pair twice
     * makes it self-signed.
     */
    private static X509Certificate cert(X500Principal subject, KeyPair key, X500Principal issuer, KeyPair issuerKey)
            throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                issuer, BigInteger.ONE, new Date(0), new Date(4102444800000L), subject, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
    }

    @Test
    public void knowsStoredCertificatesAndFindsIssuersThatVerify() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair rootKey = generator.generateKeyPair();
        KeyPair otherKey = generator.generateKeyPair();
        X509Certificate root = cert(ROOT, rootKey, ROOT, rootKey);

        // load(null, null) starts an empty keystore; it is written out with the password and read
        // back by the store under test, as a keystore file would be.
        KeyStore store = KeyStore.getInstance("BKS");
        store.load(null, null);
        store.setCertificateEntry("root", root);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.store(bytes, "secret".toCharArray());
        TrustedCertificateStore trusted =
                new TrustedCertificateStore(new ByteArrayInputStream(bytes.toByteArray()), "secret");

        assertTrue(trusted.isKnown(root));
        // Same subject as the root but a different key, so matching on the name alone is not
        // enough.
        assertFalse(trusted.isKnown(cert(ROOT, otherKey, ROOT, otherKey)));

        X500Principal leaf = new X500Principal("CN=Leaf");
        assertEquals(root, trusted.findIssuer(cert(leaf, otherKey, ROOT, rootKey)));
        // Names the root as issuer but is signed by another key, so the signature check fails and
        // no issuer is found.
        assertNull(trusted.findIssuer(cert(leaf, otherKey, ROOT, otherKey)));
        // The stored root, though self-signed, gets no issuer back.
        assertNull(trusted.findIssuer(root));
        assertNull(trusted.findIssuer(cert(leaf, otherKey, new X500Principal("CN=Unknown"), otherKey)));
    }
}
