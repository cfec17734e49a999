package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarChecker
{

	/**
	 * Is this Jar file signed by the given certificate
	 * @return true/false
	 * @throws TamperedException if the jar entries cannot be read
	 */
	static boolean isJarSignedByCertificate(IADLogger logger, JarFile jarFile, Certificate certificate) throws TamperedException
	{
		logger.debugParams("Checking {}", new Object[]{jarFile.getName()});
		
		boolean signedAsExpected = false;

		Vector<JarEntry> jarEntries = checkAndGetSignedJarEntries(jarFile);
		for (JarEntry jarEntry : jarEntries)
		{
			logger.traceParams("Checking {}", new Object[]{jarEntry.getName()});
			
			Certificate[] jarEntryCertificates = jarEntry.getCertificates();
			if (jarEntryCertificates == null || jarEntryCertificates.length == 0)
			{
				// At this point, all entries except (1) ones in the manifest file and (2) directories are checked for
				// signatures
				// If we find something that is supposed to be signed but isn't, then throw a SecurityException.
				if (!jarEntry.getName().startsWith("META-INF"))
				{
					String msg = "The provider has unsigned class files.";
					throw new SecurityException(msg);
				}
			}
			else
			{
				boolean entrySignedAsExpected = false;
				Certificate[] certificateChain;
				// Each pass starts where the previous chain ended, so the certificates of one
				// entry are walked as consecutive chains until getAChain returns null.
				for (int startIndex = 0; true; startIndex += certificateChain.length)
				{
					certificateChain = getAChain(logger, jarEntryCertificates, startIndex);
					if (certificateChain == null)
					{
						break;
					} 
					
					// Only the first certificate of each chain, the signer, is compared with the
					// expected certificate.
					if (certificateChain[0].equals(certificate))
					{
						entrySignedAsExpected = true;
						logger.traceParams("Found trusted signer: {}", new Object[]{certificate});
						break;
					}
				}
				if (!entrySignedAsExpected) {
					logger.debug("Unable to find trusted signer for " + jarEntry.getName());
					return false;
				}
				// Set only after an entry passed, so a jar with nothing but META-INF entries stays
				// false.
				signedAsExpected = true;
			}
		}
		return signedAsExpected;
	}
	
	@SuppressWarnings("resource")
	private static Vector<JarEntry> checkAndGetSignedJarEntries(JarFile jarFile) throws TamperedException 
	{
		final Vector<JarEntry> jarEntries = new Vector<JarEntry>();
		try
		{
			byte[] buffer = new byte[8192];

			Enumeration<JarEntry> e = jarFile.entries();
			
			while (e.hasMoreElements())
			{
				JarEntry jarEntry = e.nextElement();
				if (jarEntry.isDirectory())
				{
					continue;
				}
				
				jarEntries.addElement(jarEntry);
				
				InputStream is = jarFile.getInputStream(jarEntry);

				// read in each byte and throw it away, this is necessary
				// in order to ensure that the signature in the entry
				// is computed. the JAR verification code does not compute
				// that signature until you do this.

				int n;
				// Certificates of a JarEntry are only available once its data has been read to the
				// end, so the bytes are read and dropped.
				while ((n = is.read(buffer, 0, buffer.length)) != -1)
				{
				}
				is.close();
			}
		}
		catch (IOException e)
		{
			throw new TamperedException(e);
		}
		return jarEntries;
	}

	

	/**
	 * Returns the chain starting at startIndex, extended while each certificate's issuer equals
	 * the next one's subject, or null when startIndex is past the last certificate.
	 */
	private static Certificate[] getAChain(IADLogger logger, Certificate[] jarEntryCertificates, int startIndex)
	{
		// This holds the last valid index, not the count.
		final int nJarEntryCertificates = jarEntryCertificates.length - 1;
		
		if(startIndex > nJarEntryCertificates ){
			logger.debugParams("startIndex {} > {}",new Object[]{startIndex,nJarEntryCertificates});
			return null;
		}
		
		// extend the chain while each certificate is issued by the next one
		int i;
		for (i = startIndex; i < nJarEntryCertificates; i++)
		{
			final Principal subjectDN = ((X509Certificate) jarEntryCertificates[i + 1]).getSubjectDN();
			final Principal issuerDN = ((X509Certificate) jarEntryCertificates[i]).getIssuerDN();
			
			if (!subjectDN.equals(issuerDN))
			{
				logger.debugParams("Found root - subjectDN {} isserDN {}",new Object[]{subjectDN,issuerDN});
				break;
			}
		}
		
		// With startIndex 0 and a break at i = 1 the chain is certificates 0 and 1, size 2; with
		// no break i ends at the last index.
		int foundCertificateChainSize = i - startIndex + 1;
		final X509Certificate[] result = new X509Certificate[foundCertificateChainSize];
		for(int j = 0; j < foundCertificateChainSize; j++){
			result[j] =  (X509Certificate) jarEntryCertificates[startIndex + j];
		}
		return result;
	}

}
