package com.elranix.dbp.core.utils;

import com.nimbusds.jose.util.X509CertUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CertificateUtils {

  private static final Log logger = LogFactory.getLog(CertificateUtils.class);

  private static final String PEM_BEGIN_MARKER = "-----BEGIN CERTIFICATE-----";
  private static final String PEM_END_MARKER = "-----END CERTIFICATE-----";
  private static final String PEM_CSR_BEGIN_MARKER = "-----BEGIN CERTIFICATE REQUEST-----";
  private static final String PEM_CSR_END_MARKER = "-----END CERTIFICATE REQUEST-----";

	/** 
	 * parseCSR parses the provided csr and returns a 
	 * JcaPKCS10CertificationRequest object
	 * @param	derEncodedCert the der encoded cert to be parsed
	 * @return	jcaPcks10Object
	 */
	public static JcaPKCS10CertificationRequest parseCSR(byte[] derEncodedCert) {
		// Null or empty input returns null, the same result as bytes that fail to parse.
		if (derEncodedCert == null || derEncodedCert.length == 0) {
			return null;
		}

		// Parse the csr
		try {
			return new JcaPKCS10CertificationRequest(derEncodedCert);
		} catch (IOException e) {
			// Failed to convert the der encoded cert
			return null;
		}
	}

	/**
	 * getCSRSubject returns the subject of the provided encoded csr
	 *
	 * @param	base64Encoded the string representation of the csr
	 * @return	the extracted subject
	 */
	public static String getCSRSubject(String base64Encoded) {
		String subject = null;

		// Strip header and footer
		StringBuffer sb = new StringBuffer();
		// A null argument throws NullPointerException. Marker lines are dropped only when the
		// input uses this platform's line separator.
		String [] lines = base64Encoded.split(System.getProperty("line.separator"));
		for (String line : lines) {
			if (!line.contains(PEM_CSR_BEGIN_MARKER) &&
					!line.contains(PEM_CSR_END_MARKER)) {
				sb.append(line);
			}
		}

		// Removes a newline only at the last position. On an empty buffer the search starts at
		// index 0 and finds nothing.
		int idxNewline = sb.indexOf("\n", sb.length() - 1);
		if (idxNewline >= 0) {
			sb.deleteCharAt(idxNewline);
		}

		// The basic decoder rejects line breaks and other non-alphabet characters with
		// IllegalArgumentException, so any that remain fail here.
		byte[] pemData = Base64.getDecoder().decode(sb.toString());

		JcaPKCS10CertificationRequest csrObject = CertificateUtils.parseCSR(pemData);
		// The subject stays null when the decoded bytes are not a valid request.
		if (csrObject != null) {
    			subject = csrObject.getSubject().toString();
		}
		return subject;
	}

	/**
	 * parseToPEM will try to parse the provided string to PEM format
	 * @param	base64Encoded the string to be parsed
	 * @return	parsed PEM string
	 */
	public static String parseToPEM(String base64Encoded) {

		// Decode the base64 input
		byte[] pemData = Base64.getDecoder().decode(base64Encoded);
		
		// Try to parse PEM
		String pemString = new String(pemData);

		X509Certificate cert = null;
		try {
			// This first tries the decoded bytes as PEM text. The DER attempt below runs only if
			// this yields no certificate.
			cert = X509CertUtils.parseWithException(pemString);
			if(logger.isInfoEnabled()){
				logger.info("Parsed PEM format certificate");
			}
		} catch(CertificateException ex) {
			logger.error("Could not parse certificate to PEM");
		}	
		// Try to parse DER format 
		if (cert == null) {
			try {
				cert = X509CertUtils.parseWithException(pemData);
				if(logger.isInfoEnabled()){
					logger.info("Parsed DER format certificate");
				}
			} catch(CertificateException ex) {
				logger.error("Could not parse certificate to DER");
			}
		}
		if (cert != null) {
			StringBuilder sb = new StringBuilder();
			try {
				// The output is re-encoded from the parsed certificate, so it is the same
				// whichever input form parsed.
				byte[] pemBytes = Base64.getEncoder().encode(cert.getEncoded());
				sb.append(PEM_BEGIN_MARKER);
				sb.append('\n');
				// Break the large stream to 64 char blocks
				for (int i = 0; i < pemBytes.length; i += 64) {
					// The second branch reduces to pemBytes.length - i. For example, 100 encoded
					// bytes give lines of 64 and 36.
					int length = (i + 64 <=  pemBytes.length ? 64 : (pemBytes.length - (i + 64) + 64));
					byte[] segment = Arrays.copyOfRange(pemBytes, i, (i + length));

					if (segment.length > 0) {
						sb.append(new String(segment));
						sb.append('\n');
					}
				}
				sb.append(PEM_END_MARKER);
				sb.append('\n');
			} catch (CertificateException e) {
				// An encoding failure returns null, just like input that neither parse accepts.
				return null;
			}
			return sb.toString();
		}
		return null;
	}	
}
