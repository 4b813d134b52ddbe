/*
 * Sends HTTP GET and POST requests over HttpURLConnection and returns the body of a 200 response
 * as text, reporting the status code and any exception through a U8CommException. For an HTTPS
 * URL, each request first attaches the shared TLS socket factory and hostname verifier. It then
 * merges a caller cookie into the instance's CookieManager and sends the matching cookies, and it
 * saves response cookies only after a 200. HTTPS trust rests on one embedded certificate parsed at
 * construction, and SGTrustManager checks each server chain link by link up to it. A static worker
 * thread drains a bounded FIFO of fire-and-forget requests on a separate client until a null-URL
 * sentinel stops it.
 */
package com.sg.calnovan;

import android.text.TextUtils;

import com.u8.sdk.utils.U8CommException;
import com.u8.sdk.utils.U8HttpClientInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
   http client encapsulation, with HttpURLConnection make requests
*/
public class SGHttp implements U8HttpClientInterface {
	/**
	 * Certificate bytes that the constructor hands to loadCertificate; the parsed result becomes
	 * the only entry in trustedCerts, so it is the sole anchor SGTrustManager accepts.
	 */
	private static final byte[] caCertBytes = {48, -126, 3, -59, 48, -126, 2, -83, -96, 3, 2, 1, 2, 2, 9, 0, -75, 110, 56, -35,
		-42, -89, 11, -123, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0, 48, 121, 49, 11, 48, 9, 6, 3,
		85, 4, 6, 19, 2, 67, 78, 49, 16, 48, 14, 6, 3, 85, 4, 8, 12, 7, 66, 101, 105, 106, 105, 110, 103, 49, 17,
		48, 15, 6, 3, 85, 4, 7, 12, 8, 67, 104, 97, 111, 121, 97, 110, 103, 49, 19, 48, 17, 6, 3, 85, 4, 10, 12, 10,
		83, 71, 32, 83, 116, 117, 100, 105, 111, 115, 49, 20, 48, 18, 6, 3, 85, 4, 11, 12, 11, 69, 110, 103, 105,
		110, 101, 101, 114, 105, 110, 103, 49, 26, 48, 24, 6, 3, 85, 4, 3, 12, 17, 116, 101, 99, 104, 46, 115, 103,
		115, 116, 117, 100, 105, 111, 115, 46, 99, 110, 48, 30, 23, 13, 49, 54, 49, 50, 51, 49, 49, 49, 50, 55, 51,
		50, 90, 23, 13, 50, 54, 49, 50, 51, 49, 49, 49, 50, 55, 51, 50, 90, 48, 121, 49, 11, 48, 9, 6, 3, 85, 4, 6,
		19, 2, 67, 78, 49, 16, 48, 14, 6, 3, 85, 4, 8, 12, 7, 66, 101, 105, 106, 105, 110, 103, 49, 17, 48, 15, 6,
		3, 85, 4, 7, 12, 8, 67, 104, 97, 111, 121, 97, 110, 103, 49, 19, 48, 17, 6, 3, 85, 4, 10, 12, 10, 83, 71,
		32, 83, 116, 117, 100, 105, 111, 115, 49, 20, 48, 18, 6, 3, 85, 4, 11, 12, 11, 69, 110, 103, 105, 110, 101,
		101, 114, 105, 110, 103, 49, 26, 48, 24, 6, 3, 85, 4, 3, 12, 17, 116, 101, 99, 104, 46, 115, 103, 115, 116,
		117, 100, 105, 111, 115, 46, 99, 110, 48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5,
		0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -101, 106, 102, -103, 28, -32, -42, 91, 95, 116,
		-10, -31, 101, 35, 16, -41, 88, 97, 13, 76, 68, 82, 17, 16, 116, -72, -128, -83, 80, 73, -111, 83, 92, 120,
		24, 15, 53, -53, 18, -15, 52, -22, -62, 78, 61, 51, 55, 96, 102, -41, -90, -76, -33, 123, 70, 103, -35, -4,
		-122, 77, 114, -83, -20, 72, -63, 79, -5, -90, 10, -122, -106, 33, 50, -57, 62, 124, -127, 90, -79, -14,
		-47, -91, 86, 112, 103, -37, -128, 51, -70, 49, -114, -65, -91, 115, 110, 106, 124, 106, 96, -33, 48, -38,
		-37, -65, -97, -1, -95, -30, -60, -90, -100, -44, 100, 42, -44, -97, 98, 56, 51, 112, -47, 96, 94, -90, 90,
		-56, 22, -10, 118, -91, 50, -1, -25, 117, -31, -109, 30, 6, -52, 97, 69, 51, -44, -116, -67, 95, -83, -40,
		23, 48, 109, -41, -69, 100, 53, 74, 40, -6, 88, -107, 27, 50, 66, 67, -118, -43, 81, -121, 99, 69, 118, -78,
		57, 97, -30, -99, -49, 70, -69, 18, -46, 83, -66, 5, -20, -51, 49, 68, -16, -95, -116, 27, -15, -20, -115,
		64, -110, 125, 26, 78, -86, -59, -46, -48, -43, -110, 120, 46, -109, 108, -116, -78, -72, -32, 68, -48, 16,
		107, -44, 37, -116, -53, 75, -25, -91, 29, 22, 7, 79, 119, 4, -48, -80, 112, 31, -55, 93, -69, 24, -2, -111,
		72, 82, 12, 67, 18, -35, 63, -78, 37, -32, 113, -57, -82, -82, -69, 2, 3, 1, 0, 1, -93, 80, 48, 78, 48, 29,
		6, 3, 85, 29, 14, 4, 22, 4, 20, -38, 29, -105, -8, -26, -42, -110, -78, -20, -73, 33, -91, 0, 83, -73, -31,
		-34, 124, -27, 10, 48, 31, 6, 3, 85, 29, 35, 4, 24, 48, 22, -128, 20, -38, 29, -105, -8, -26, -42, -110,
		-78, -20, -73, 33, -91, 0, 83, -73, -31, -34, 124, -27, 10, 48, 12, 6, 3, 85, 29, 19, 4, 5, 48, 3, 1, 1, -1,
		48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0, 3, -126, 1, 1, 0, -128, -45, 44, -61, -116, -80,
		47, 101, -12, -100, -60, 60, -76, -51, 59, -94, -57, 5, -63, -5, 92, 72, -121, -37, 51, 17, -63, -35, 97,
		-108, 60, 33, 90, -40, -76, 81, 46, 95, 77, 119, 108, -58, -101, 123, -16, 126, -34, 108, 111, 95, -115,
		-79, -83, 20, 34, -61, -50, 87, -85, 69, -70, 94, -55, -107, -104, -26, 76, -10, 60, 120, -25, 35, 32, -106,
		81, 124, -86, -13, 77, -28, 12, -80, 103, 47, -55, 49, -52, -38, 2, -37, 3, -90, 21, -80, 80, -67, 55, -36,
		-71, -25, 48, 115, 50, -125, 16, 82, 94, -58, -58, 104, -32, 112, 122, -98, 74, -48, 98, 78, -116, 95, 14,
		16, 15, 17, -52, 49, -23, -67, -4, 111, 74, 45, -51, -87, 104, -85, -111, 72, -121, 90, 81, -20, 91, 15,
		103, 40, -30, 105, 59, 42, 0, -44, 52, -72, 54, 80, -120, -4, -92, 45, -57, 106, -107, -123, -46, -68, -32,
		64, 114, -36, 16, -26, 53, -76, 10, 39, 88, -121, 24, 10, 80, -38, -84, -87, 23, 16, 41, -36, 24, 60, -53,
		115, -5, 0, 65, 51, -87, 104, -30, 21, 119, -65, 76, -92, 61, -114, -67, -26, 55, 80, 68, -84, -22, -29,
		-36, 67, 56, 7, -126, 39, 54, 70, 41, 74, -102, 45, -51, 117, -86, 66, -40, -103, 109, 19, 86, -91, 0, -49,
		28, 50, -57, -47, -3, -106, -49, 75, 55, 57, -55, 120, 47, 60, 5, 28, 18, -72};
	/**
	 * Declared after caCertBytes because static fields initialize in source order; placed earlier,
	 * the constructor would see caCertBytes still null.
	 */
	private static SGHttp instance = new SGHttp();

	/**
	 * Shared client for direct calls; its cookie store is separate from queueClient's, so cookies
	 * saved here are never sent by queued requests.
	 */
	public static SGHttp getInstance() {
		return instance;
	}

	// CA certificates list
	private List<X509Certificate> certificates = new ArrayList<X509Certificate>();

	/**
	 * Parses the bytes with the BC provider and appends the result to certificates. On a parse
	 * error or a missing provider it only prints the stack trace and adds nothing; trustedCerts is
	 * then empty and checkServerTrusted throws for every chain.
	 */
	private void loadCertificate(byte[] cert) {
		try {
			X509Certificate x509Cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(cert));
	        if (x509Cert != null) {
	            certificates.add(x509Cert);
	        }
		}
		catch (CertificateException e) {
			e.printStackTrace();
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}

	private X509Certificate[] trustedCerts;					// trusted certificat list
	private SGTrustManager[] trustManagers;					// trust manager list
	private SGHostnameVerifier hostnameVerifier;			// hostname validate
	private SSLSocketFactory sslSocketFactory;				// built from trustManagers on first use
	private CookieManager cookieManager;					// CookieManager

	public SGHttp() {
		loadCertificate(caCertBytes);

		// Copied into a fixed array because getAcceptedIssuers returns it and chainsToTrusted
		// indexes it; with one loadCertificate call its length is 0 or 1.
		trustedCerts = new X509Certificate[certificates.size()];
		for (int i = 0; i < trustedCerts.length; ++i) {
			trustedCerts[i] = certificates.get(i);
		}

		// A single trust manager; applyTrust builds the SSLContext from this array.
		trustManagers = new SGTrustManager[] {
			new SGTrustManager()
		};

		hostnameVerifier = new SGHostnameVerifier();

		// Starts with ACCEPT_NONE, so until setCookiePolicy changes it the manager rejects every
		// cookie: neither the caller's cookie in applyCookies nor server Set-Cookie headers in
		// storeCookies are kept, and no Cookie header is sent.
		cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
	}

	/**
	 * Affects only this instance's cookie store; the queue's client is changed through
	 * queueSetCookiePolicy.
	 */
	public void setCookiePolicy(CookiePolicy cookiePolicy) {
		cookieManager.setCookiePolicy(cookiePolicy);
	}

	/**
	 * Builds key=value pairs joined by '&', URL-encoding both sides with the given charset, in the
	 * map's key iteration order. Pairs whose key or value is null or empty are skipped, and a pair
	 * hit by an unsupported charset is dropped; with UTF-8, {"a b": "x&y", "c": ""} gives
	 * "a+b=x%26y". An empty or fully skipped map yields "", and params must not be null.
	 */
	public String formatUrlParams(Map<String, String> params, String charset) {
		StringBuilder sb = new StringBuilder();
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String val = params.get(key);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
				try {
					key = URLEncoder.encode(key, charset);
					val = URLEncoder.encode(val, charset);
					// Separator goes only between written pairs, so skipped entries leave no stray
					// '&'.
					if (sb.length() > 0) sb.append("&");
					sb.append(key).append("=").append(val);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
        }
		return sb.toString();
	}

	/**
	 * Must run before the connection opens, since request headers cannot be changed afterwards.
	 * The caller's cookie string is first stored as though the server at url had sent it in
	 * Set-Cookie, then the manager returns every stored cookie matching url. Errors such as a
	 * malformed url are printed and the request goes out without cookies.
	 */
	private void applyCookies(String url, HttpURLConnection conn, String cookie) {
		try {
			URI uri = new URI(url);

			if (cookie != null) {
				List<String> list = new ArrayList<String>();
				list.add(cookie);
				Map<String, List<String>> headers = new HashMap<String, List<String>>();
				headers.put("Set-Cookie", list);
				cookieManager.put(uri, headers);
			}

			Map<String, List<String>> headers = cookieManager.get(uri, conn.getRequestProperties());
			List<String> cookies = headers.get("Cookie");
			// one entry per cookie, all sent in one header
			if (cookies != null && !cookies.isEmpty()) conn.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the response's Set-Cookie headers against url; called only after a 200, so failed
	 * responses never change the store.
	 */
	private void storeCookies(String url, HttpURLConnection conn) {
		try {
			Map<String, List<String>> headers = conn.getHeaderFields();
			cookieManager.put(new URI(url), headers);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// HTTPS is checked by SGHttp's own trust manager and hostname verifier; one socket factory
	// serves every connection, so TLS sessions can be reused
	private void applyTrust(HttpsURLConnection conn) throws GeneralSecurityException {
		if (sslSocketFactory == null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Only trust managers are supplied; the null key managers and random source leave
			// those to the provider's defaults.
			sslContext.init(null, trustManagers, null);
			sslSocketFactory = sslContext.getSocketFactory();
		}
		conn.setSSLSocketFactory(sslSocketFactory);
		conn.setHostnameVerifier(hostnameVerifier);
	}

	/**
	   http ext request interface
	   @param url request url
	   @param params request parameters
	   @param cookie cookie string
	   @param err error output

	   @return text of http request's response
	 */
	@Override
	public String httpPost(String url, Map<String, String> params, String cookie, U8CommException err) {
		// Null params send an empty form body rather than failing inside formatUrlParams.
		String paramStr = "";
		if (params != null) {
			paramStr = formatUrlParams(params, "UTF-8");
		}
		
		return httpPost(url, "application/x-www-form-urlencoded", paramStr, "utf-8", cookie, err);
	}

	/**
	   http ext request interface
	   @param url request url
	   @param contentType http request content type
	   @param paramStr request parameters
	   @param charset request parameters encoding
	   @param cookie cookie string
	   @param err error output

	   @return text of http request's response
	 */
	public String httpPost(String url, String contentType, String paramStr, String charset, String cookie, U8CommException err) {
		// Stays null unless the server answers 200, so callers detect failure by a null return and
		// read err for the cause.
		String retStr	= null;

		HttpURLConnection conn = null;
		InputStreamReader isr = null;
		
		// Preset so err.code reads -1 when an exception occurs before any status arrives; with a
		// null err, status and errors are not reported at all.
		if (err != null) err.code = -1;

		try {
			conn = (HttpURLConnection)(new URL(url)).openConnection();

			// Set before getOutputStream connects, so the handshake uses SGTrustManager and
			// SGHostnameVerifier.
			if (conn instanceof HttpsURLConnection) {
				applyTrust((HttpsURLConnection)conn);
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			if (charset != null) {
				conn.setRequestProperty("Charset", charset);
			}

			// Called before getOutputStream, which connects and fixes the request headers.
			applyCookies(url, conn, cookie);

			// body
			DataOutputStream output = new DataOutputStream(conn.getOutputStream());
			// A null charset encodes the body with the platform default.
			output.write(charset != null ? paramStr.getBytes(charset) : paramStr.getBytes());
			output.flush();
			output.close();

			// Any status other than 200, including other 2xx codes, counts as failure and the body
			// is not read.
			int resCode = conn.getResponseCode();
			if (err != null) err.code = resCode;
			if (resCode == 200) {
				// Decodes with the platform default charset, not the request charset, and readLine
				// drops line breaks, so a body "a\nb" comes back as "ab".
				isr = new InputStreamReader(conn.getInputStream());

				BufferedReader br = new BufferedReader(isr);
				String s;
				StringBuffer sb = new StringBuffer();
				while ((s = br.readLine()) != null) {
					sb.append(s);
				}
				retStr = sb.toString();

				storeCookies(url, conn);
			}
			else {
				if (err != null) err.e = new Exception("invalid response code " + conn.getResponseCode());
			}
		}
		catch (Exception e) {
			// Every failure, TLS handshake rejections included, ends here, so the method never
			// throws and returns null.
			e.printStackTrace();
			if (err != null) err.e = e;
		}
		finally {
			if (conn != null) conn.disconnect();
			if (isr != null) {
				try { isr.close(); }
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return retStr;
	}

	/**
	   http ext get request interface
	   @param url request url
	   @param params request parameters
	   @param cookie cookie string
	   @param err error output

	   @return text of http request's response 
	 */
	@Override
	public String httpGet(String url, Map<String, String> params, String cookie, U8CommException err) {
		String retStr	= null;

		HttpURLConnection conn = null;
		InputStreamReader isr = null;
		
		if (err != null) err.code = -1;

		try {
			String paramStr = "";
			if (params != null) {
				paramStr = formatUrlParams(params, "UTF-8");
			}
			// cookies are bound to the url without query parameters
			String reqUrl = url;
			if (paramStr.length() > 0) {
				reqUrl += url.contains("?") ? "&" : "?";
				reqUrl += paramStr;
			}
			conn = (HttpURLConnection)(new URL(reqUrl)).openConnection();

			if (conn instanceof HttpsURLConnection) {
				applyTrust((HttpsURLConnection)conn);
			}
			
			applyCookies(url, conn, cookie);

			// getResponseCode is what opens the connection here, so trust and cookies must already
			// be applied above.
			int resCode = conn.getResponseCode();
			if (err != null) err.code = resCode;
			if (resCode == 200) {
				isr = new InputStreamReader(conn.getInputStream());

				BufferedReader br = new BufferedReader(isr);
				String s;
				StringBuffer sb = new StringBuffer();
				while ((s = br.readLine()) != null) {
					sb.append(s);
				}
				retStr = sb.toString();

				storeCookies(url, conn);
			}
			else {
				if (err != null) err.e = new Exception("invalid response code " + conn.getResponseCode());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			if (err != null) err.e = e;
		}
		finally {
			if (conn != null) conn.disconnect();
			if (isr != null) {
				try { isr.close(); }
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return retStr;
	}

	/**
	   validate http server certificate
	 */
	class SGTrustManager implements X509TrustManager {
		/**
		 * True when caCert's public key verifies cert's signature; algorithm, key, provider and
		 * signature failures become false, while a CertificateException from verify propagates to
		 * the caller.
		 */
		private boolean isSignedBy(X509Certificate cert, X509Certificate caCert) throws CertificateException {
			try {
				cert.verify(caCert.getPublicKey());
			}
			catch (NoSuchAlgorithmException e) {
				return false;
			}
			catch (InvalidKeyException e) {
				return false;
			}
			catch (NoSuchProviderException e) {
				return false;
			}
			catch (SignatureException e) {
				return false;
			}

			return true;
		}

		/**
		 * Scans trustedCerts in order for one whose public key verifies lastCert, skipping those
		 * that do not; returns false when none does, including when trustedCerts is empty.
		 */
		private boolean chainsToTrusted(X509Certificate cert) throws CertificateException {
			X509Certificate lastCert = cert;
			for (int i = 0; i < trustedCerts.length; ++i) {
				X509Certificate caCert = trustedCerts[i];
				if (!isSignedBy(lastCert, caCert)) {
					continue;
				}
				Principal principal = caCert.getIssuerDN();
				if (principal.equals(caCert.getIssuerDN())) {
					return true;
				}
				else {
					lastCert = caCert;
				}
			}
			return false;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) {

		}

		/**
		 * Walks the chain from the server's own certificate: each must be within its validity
		 * period, each but the last must be signed by the next, and the last must verify against a
		 * trusted certificate. Any failure, or an empty chain, throws CertificateException; for
		 * [leaf, intermediate], the leaf must verify with the intermediate's key and the
		 * intermediate with the embedded certificate.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
			for (int i = 0; i < cert.length; ++i) {
				X509Certificate x = cert[i];
				x.checkValidity();
				if (i < cert.length - 1) {
					X509Certificate issuer = cert[i + 1];
					if (!isSignedBy(x, issuer)) {
						throw new CertificateException();
					}
				}
				else if (chainsToTrusted(x)) {
					return;
				}
			}
			throw new CertificateException();
		}

		/**
		 * Returns the shared trustedCerts array itself, not a copy.
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return trustedCerts;
		}
	}

	/**
	   validate server domain
	 */
	class SGHostnameVerifier implements HostnameVerifier {
		/**
		 * Accepts only when the CN in the first peer certificate's subject equals hostname,
		 * ignoring case; the CN runs up to the first space, tab or comma, so "CN=api.example.com,
		 * O=X" yields "api.example.com". A null matcher, a null hostname or an unverified peer
		 * gives false.
		 */
		@Override
		public boolean verify(String hostname, SSLSession sslSession) {
			try {
				javax.security.cert.X509Certificate[] cert = sslSession.getPeerCertificateChain();
				String subjectDN = cert[0].getSubjectDN().toString();
				Matcher m = SGRegUtil.regMatch("CN=([^ \\t,]+)", subjectDN);
				if (m == null) return false;
				String domain = m.group(1);
				return hostname != null && domain.equalsIgnoreCase(hostname);
			} catch (SSLPeerUnverifiedException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Separate client for the background queue, initialized after instance in source order; queued
	 * requests pass no cookie and no err, so their responses are discarded and errors only
	 * printed.
	 */
	private static SGHttp queueClient = new SGHttp();

	public static void queueSetCookiePolicy(CookiePolicy cookiePolicy) {
		queueClient.setCookiePolicy(cookiePolicy);
	}
	
	/**
	 * FIFO shared by callers and the worker thread; every access holds its monitor, which also
	 * serves for wait and notify.
	 */
	private static List<HttpReq> bgRequestQueue = new LinkedList<HttpReq>();
	/**
	 * One queued request: a non-null body marks a raw POST using contentType and charset,
	 * otherwise params go as a form POST or a GET query according to isPost. A null url is the
	 * stop sentinel.
	 */
	public static class HttpReq {
		String url;
		Map<String, String> params;
		boolean isPost;

		String contentType;
		String body;
		String charset;
	}

	// append request to background thread queue
	public static boolean ququeBgReq(String url, Map<String, String> params, boolean isPost) {
		// Returns false when the queue already holds 4096 requests. A null url first clears every
		// pending request and then enqueues the sentinel; because clearing precedes the size
		// check, a stop request is never refused.
		HttpReq req = new HttpReq();
		req.url = url;
		req.params = params;
		req.isPost = isPost;
		boolean ret = false;
		
		synchronized (bgRequestQueue) {
			if (url == null) bgRequestQueue.clear();

			if (bgRequestQueue.size() < 4096) {
				ret = bgRequestQueue.add(req);
				// Wakes the worker only on the empty-to-one transition, since the worker waits
				// only after finding the queue empty; later additions are picked up by its loop
				// without a notify.
				if (ret && bgRequestQueue.size() == 1) {
					bgRequestQueue.notify();
				}
			}
		}
		return ret;
	}

	/**
	 * Queues a raw POST sent with the given body; same capacity, sentinel and wake-up rules as the
	 * form overload.
	 */
	public static boolean ququeBgReq(String url, String contentType, String body, String charset) {
		HttpReq req = new HttpReq();
		req.url = url;
		req.isPost = true;
		req.contentType = contentType;
		req.body = body;
		req.charset = charset;
		boolean ret = false;
		
		synchronized (bgRequestQueue) {
			if (url == null) bgRequestQueue.clear();

			if (bgRequestQueue.size() < 4096) {
				ret = bgRequestQueue.add(req);
				if (ret && bgRequestQueue.size() == 1) {
					bgRequestQueue.notify();
				}
			}
		}
		return ret;
	}

	// startup background thread queue
	public static void startupBgReqQueue() {
		// Starts a worker that takes requests oldest first and runs each outside the lock, so
		// producers are not blocked during network I/O; it exits on the null-url sentinel.
		// Requests queued before this call wait until it runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					HttpReq req = null;
					synchronized (bgRequestQueue) {
						if (bgRequestQueue.size() > 0) {
							req = bgRequestQueue.get(0);
							bgRequestQueue.remove(0);
						}
						else {
							// After wait returns, the loop re-checks the queue, so a spurious or
							// interrupted wake-up simply waits again.
							try { bgRequestQueue.wait(); }
							catch (InterruptedException e) { }
						}
					}

					if (req != null) {
						// Stop sentinel ends the thread; anything queued after it is never run.
						if (req.url == null) break;

						if (req.isPost) {
							if (req.body != null) {
								queueClient.httpPost(req.url, req.contentType, req.body, req.charset, null, null);
							}
							else {
								queueClient.httpPost(req.url, req.params, null, null);
							}
						}
						else {
							queueClient.httpGet(req.url, req.params, null, null);
						}
					}
				}
			}
		}).start();
	}

	// shutdown background thread queue
	public static void shutdownBgReqQueue() {
		// Goes through the queue, so pending requests are cleared, while a request already running
		// finishes first.
		ququeBgReq(null, null, false);
	}
}
