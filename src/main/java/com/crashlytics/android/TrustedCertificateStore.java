package com.crashlytics.android;

import android.content.res.Resources.NotFoundException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

final class TrustedCertificateStore {
    /**
     * Loads the key store and indexes it to quickly find certificates by subject.
     */
    public TrustedCertificateStore(InputStream inputStream, String password) {
        // The store is loaded (and its stream closed) before the subject index is built from it.
        KeyStore keyStore = loadKeyStore(inputStream, password);
        this.certificatesBySubject = indexBySubject(keyStore);
        this.keyStore = keyStore;
    }

    final KeyStore keyStore;

    /**
     * Certificates of the key store, indexed by subject.
     */
    private final HashMap<Principal, X509Certificate> certificatesBySubject;

    /**
     * Asserts whether a certificate with the same subject and public key is
     * known by this store.
     *
     * @param cert Certificate to look up.
     * @return True, if a certificate with the same subject and public key is known.
     */
    public final boolean isKnown(X509Certificate cert) {
        final Principal subject = cert.getSubjectX500Principal();

        // Only one certificate is kept per subject.
        X509Certificate stored = certificatesBySubject.get(subject);
        // A subject match alone is not enough; the public key must be equal too.
        return stored != null && stored.getPublicKey().equals(cert.getPublicKey());
    }

    /**
     * Fetches the issuer certificate for {@code cert}.
     *
     * @param cert The cert whose issuer certificate is wanted.
     * @return The issuer certificate, or null if it is not in the store, is
     *         {@code cert}'s own subject, or does not verify {@code cert}.
     */
    public final X509Certificate findIssuer(X509Certificate cert) {
        final Principal issuer = cert.getIssuerX500Principal();

        X509Certificate issuerCert = certificatesBySubject.get(issuer);
        if (issuerCert == null) {
            return null;
        }

        // Self-signed certs are not cert crosses.
        if (issuerCert.getSubjectX500Principal().equals(cert.getSubjectX500Principal())) {
            return null;
        }

        try {
            // The issuer is returned only if its key verifies cert's signature.
            cert.verify(issuerCert.getPublicKey());
            return issuerCert;
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    /**
     * Helper method that turns a keystore into a hash map of certificates for
     * quick lookup by subject.
     */
    private static HashMap<Principal, X509Certificate> indexBySubject(
            KeyStore keystore) {
        try {
            HashMap<Principal, X509Certificate> certificates =
                    new HashMap<Principal, X509Certificate>();
            for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements();) {
                final X509Certificate cert = (X509Certificate) keystore.getCertificate(
                        aliases.nextElement());
                if (cert != null) {
                    // A later alias with the same subject replaces an earlier one.
                    certificates.put(cert.getSubjectX500Principal(), cert);
                }
            }

            return certificates;
        } catch (KeyStoreException e) {
            // Checked keystore failures are turned into unchecked AssertionErrors.
            throw new AssertionError(e);
        }
    }

    /**
     * Loads a BKS KeyStore from the given stream and closes the stream.
     *
     * @return The keystore.
     */
    private static KeyStore loadKeyStore(InputStream inputStream, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            BufferedInputStream bufStream = new BufferedInputStream(inputStream);
            try {
                // The stream must hold a BKS keystore protected by this password.
                keyStore.load(bufStream, password.toCharArray());
            } finally {
                // The stream is closed even when loading throws.
                bufStream.close();
            }
            return keyStore;
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (CertificateException e) {
            throw new AssertionError(e);
        } catch (NotFoundException e) {
            throw new AssertionError(e);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
