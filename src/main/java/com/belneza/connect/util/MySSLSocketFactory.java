/*
 * Builds TLS socket factories from certificates and a private key obtained through TransMgrApi.
 * getStoredCert turns stored PEM text into Certificate arrays, getKeyStore pairs one set with a
 * private key for client authentication, and getTrustStore merges the Android CA store with two
 * further stored sets. NativeSSLSocketFactory wraps the trust store's managers in one that also
 * records the server's leaf certificate. ApacheSSLSocketFactory builds an Apache HttpClient
 * factory over the same trust store.
 */
package com.belneza.connect.util;

import android.text.TextUtils;

import com.belneza.connect.jni.transmgr.TransMgrApi;
import com.belneza.connect.net.PrivateKeyReader;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory {
	/**
	 * Used both when storing the key entry and when initialising the KeyManagerFactory, so the two
	 * uses must match.
	 */
	private final static String KEY_PASSWORD = "12345";

	/**
	 * Builds an in-memory key store holding one entry, whose chain is stored set 0 and whose key
	 * is read from the path TransMgrApi returns.
	 */
	private static KeyStore getKeyStore()
			throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
		Certificate[] certs = getStoredCert(0, false);
		
		String fileName = TransMgrApi.getCertPath(3);
		
		PrivateKeyReader mPrivateKeyReader = new PrivateKeyReader(fileName);
		PrivateKey privKey = mPrivateKeyReader.getPrivateKey();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store rather than reading one from a stream.
		ks.load(null);
		ks.setKeyEntry("importkey", privKey, KEY_PASSWORD.toCharArray(), certs);

		return ks;
	}
	
	/**
	 * Copies every certificate from the AndroidCAStore under its own alias, then appends stored
	 * sets 9 and 8, splitting the second as a PEM bundle.
	 */
	private static KeyStore getTrustStore()
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null);
		
	    KeyStore androidKs = KeyStore.getInstance("AndroidCAStore");
	    androidKs.load(null);

	    for (Enumeration<String> e = androidKs.aliases(); e.hasMoreElements();) {
	        String alias = (String) e.nextElement();
	        Certificate cert = androidKs.getCertificate(alias);
	        ks.setCertificateEntry(alias, cert);
	    }
	    
	    addCertToKeyStore(ks, getStoredCert(9, false));
	    addCertToKeyStore(ks, getStoredCert(8, true));

	    return ks;
	}
	
	/**
	 * Aliases start at the store's current size, so a second call continues numbering where the
	 * first stopped. For a store of 150 entries, two certificates become "smr-cert-alias-150" and
	 * "smr-cert-alias-151".
	 */
	private static void addCertToKeyStore(KeyStore keyStore, Certificate[] certs) throws KeyStoreException {
		int i = keyStore.size();
		
		for (Certificate cert : certs) {
            String alias = "smr-cert-alias" + "-" + i;
            keyStore.setCertificateEntry(alias, cert);

            i++;
        }
	}
	
	/**
	 * An empty or null string from TransMgrApi gives an empty array. With modifyFormat, the text
	 * is split on each END marker, each piece is cut to start at its BEGIN marker and the END
	 * marker is appended back, and then CommonUtils decodes each piece.
	 */
	public static Certificate[] getStoredCert(int certStoreNum, boolean modifyFormat) {
    	ArrayList<Certificate> certList = new ArrayList<Certificate>();
    	String certData = TransMgrApi.GetCert(certStoreNum);
    	if (!TextUtils.isEmpty(certData)) {
	    	ArrayList<String> certsDataList = new ArrayList<String>();
	    	
	    	if (modifyFormat) {
	    		// Split a PEM bundle into individual certificates
	    		final String X509_BEGIN = "-----BEGIN CERTIFICATE-----\n";
	    		final String X509_END = "-----END CERTIFICATE-----\n";
	    		
	    		for (String certPart : certData.split(X509_END))
	    			certsDataList.add(certPart.substring(certPart.indexOf(X509_BEGIN))+X509_END);
	    	}
	    	else {
	    		certsDataList.add(certData);
	    	}
	    	
	    	for (String oneCertData : certsDataList) {
	    		certList.addAll(Arrays.asList(CommonUtils.getCertFromPEMString(oneCertData)));
	    	}
    	}
    	
    	return certList.toArray(new Certificate[certList.size()]);
    }
	
	/**
	 * The instance's trust manager writes into mPendingCert, so it holds the leaf certificate from
	 * the latest handshake checked through any factory this instance built.
	 */
	public static class NativeSSLSocketFactory {
		X509Certificate mPendingCert;
		
		public X509Certificate getPendingCert() {
			return mPendingCert;
		}
		
		/**
		 * Client authentication adds key managers built from getKeyStore. Any exception while
		 * building is printed and null is returned, so callers must handle null.
		 */
		public javax.net.ssl.SSLSocketFactory get(boolean bClientAuth) {
			try {
				KeyManagerFactory kmf = null;
				
				if (bClientAuth) {
					kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		            kmf.init(getKeyStore(), KEY_PASSWORD.toCharArray());
				}
				
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(bClientAuth ? kmf.getKeyManagers() : null, new TrustManager[]{getCustomTrustManager()}, new SecureRandom());
				return sslContext.getSocketFactory();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
			
		/**
		 * Trust decisions are delegated to the managers initialised from getTrustStore. The
		 * wrapper only merges their issuer lists and records the server's leaf certificate.
		 */
		private X509TrustManager getCustomTrustManager() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
	        final TrustManagerFactory trustManagerFactory = TrustManagerFactory
	                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        trustManagerFactory.init(getTrustStore());
	        final TrustManager[] systemTMs = trustManagerFactory.getTrustManagers();
	        
	        return  new X509TrustManager() {
		        @Override
		        public X509Certificate[] getAcceptedIssuers() {
		        	ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
		        	
		        	for (TrustManager manager : systemTMs) {
		        		if (manager instanceof X509TrustManager) {
		        			issuers.addAll(Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
		        		}
		        	}
		        	
		        	return issuers.toArray(new X509Certificate[issuers.size()]);
		        }
		        
		        @Override
		        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
		        	// Remember the server's leaf certificate before validating the chain
		        	mPendingCert = chain[0];
		        	
		        	// Each X509 manager must accept the chain, and the first one to throw rejects
		        	// it. mPendingCert is already set even when a check throws.
		        	for (TrustManager manager : systemTMs) {
		        		if (manager instanceof X509TrustManager) {
		        			((X509TrustManager) manager).checkServerTrusted(chain, authType);
		        		}
		        	}
		        }
		        
		        @Override
		        public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
		        	for (TrustManager manager : systemTMs) {
		        		if (manager instanceof X509TrustManager) {
		        			((X509TrustManager) manager).checkClientTrusted(chain, authType);
		        		}
		        	}
		        }
		    };
		}
	}
	
	/**
	 * Builds an Apache SSLSocketFactory over the merged trust store. Errors are printed and
	 * produce null.
	 */
	public static class ApacheSSLSocketFactory {
		public SSLSocketFactory get(boolean hostnameVerify) {
			SSLSocketFactory result = null;

			try {
				result = new SSLSocketFactory(getTrustStore());
				
				if (!hostnameVerify) {
					result.setHostnameVerifier(new AllowAllHostnameVerifier());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
			
			return result;
		}
	}
	
}
