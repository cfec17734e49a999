/*
 * Turns on CurveZMQ encryption for the proxy's ZeroMQ sockets when a system property asks for it.
 * init looks up the needed ZMQ helper classes and methods by reflection, then loads or creates a
 * key pair kept in certificate files. wrapContext attaches an authenticator to a context, and
 * wrapSocket and wrapClientSocket put the stored keys on server and client sockets. All state is
 * static and shared: the reflected members and key arrays set by init are read by the later calls,
 * so init must run first. A caught failure in any method clears curve_enabled, after which every
 * call returns at once.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;

import org.zeromq.ZMQ;

/**
 *  This class initializes classes from the ZMQ library through Java
 *  Reflection. If the classes and methods are not found, CurveZMQ will
 *  not be enabled.
 */

public class ZMQCurveUtil
{
    
    final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ZMQCurveUtil");
    
    private static final String CURVE_ENABLED         = "appdynamics.proxy.curveenabled";
    private static final String CURVE_SECRET_FILE     = "appdynamics.proxy.curvesecretfile";
    private static final String CURVE_PUBLIC_FILE     = "appdynamics.proxy.curvepublicfile";
    private static final String CURVE_PUBLIC_KEY_DIR  = "appdynamics.proxy.curvepublickeydir";
    private static final Path   SHARED_TEMP_FOLDER    = Paths.get("/tmp");
    
    /**
     * Only the exact value "no" keeps Curve off, and an unset property defaults to it;
     * -Dappdynamics.proxy.curveenabled=yes or =true both enable it.
     */
    private static Boolean    curve_enabled           = !System.getProperty(CURVE_ENABLED, "no").equals("no");
    /**
     * Raw key bytes filled by loadCertificates and read by both socket wrappers; they stay null if
     * no keys were loaded.
     */
    private static byte[]     public_key;
    private static byte[]     secret_key;
    
    // Classes containers
    private static Class      zAuth;
    private static Class      zCert;
    private static Class      zConfig;
    private static Class      zContext;
    
    // Methods containers
    private static Method     savePublicCert;
    private static Method     saveSecretCert;
    private static Method     getPublicKey;
    private static Method     getSecretKey;
    private static Method     loadConfig;
    private static Method     getConfigValue;
    private static Method     setContext;
    private static Method     configureCurve;
    
    
    public static void init() {
        
        if(!curve_enabled) {
            return;
        }
        
        try {
           
            // If the ZMQ library on the classpath lacks any of these classes or methods, the catch
            // below turns Curve off.
            zAuth    = Class.forName("org.zeromq.ZAuth");
            zCert    = Class.forName("org.zeromq.ZCert");
            zConfig  = Class.forName("org.zeromq.ZConfig");
            zContext = Class.forName("org.zeromq.ZContext");
            
            savePublicCert   = zCert.getMethod("savePublic", String.class);
            saveSecretCert   = zCert.getMethod("saveSecret", String.class);
            getPublicKey     = zCert.getMethod("getPublicKey");
            getSecretKey     = zCert.getMethod("getSecretKey");
            loadConfig       = zConfig.getMethod("load", String.class);
            getConfigValue   = zConfig.getMethod("getValue", String.class);
            // setContext lets a ZContext wrap the caller's existing ZMQ.Context, so the
            // authenticator built in wrapContext works on that same context.
            setContext       = zContext.getMethod("setContext", ZMQ.Context.class);
            configureCurve   = zAuth.getMethod("configureCurve", String.class);
            
        } catch (Exception e) {
            logger.info("Cannot load ZMQ Curve classes - Disabling CurveZMQ");
            curve_enabled = false;
        }
                
        // This is called even after a lookup failure; the reflected members are then null, and
        // loadCertificates catches the resulting error and keeps Curve disabled.
        loadCertificates();
        
    }
    
    private static void loadCertificates() {
        
        try {
            
            // If certificates already exist, we must reuse them
            File curve_secret_file = new File(System.getProperty(CURVE_SECRET_FILE, "/tmp/appd/certs/private/proxy.key_secret"));
            File curve_public_file = new File(System.getProperty(CURVE_PUBLIC_FILE, "/tmp/appd/certs/public/proxy.key"));
            // Only the default location gets the ownership and permission check; a path given by
            // property is used as it stands.
            if (System.getProperty(CURVE_SECRET_FILE) == null) {
                // the default folder lies in the shared temp directory
                keepSecretFolderPrivate(curve_secret_file);
            }
            
            // create certificates
            if (!curve_secret_file.exists()) {

                logger.info("No Curve certificates found: Creating new certificates");

                // A new ZCert generates a fresh key pair, and both files are written from that one
                // object so the public and secret files match.
                Object cert = zCert.newInstance();
                savePublicCert.invoke(cert, curve_public_file.getAbsolutePath());
                saveSecretCert.invoke(cert, curve_secret_file.getAbsolutePath());
                
                public_key = (byte[]) getPublicKey.invoke(cert);
                secret_key = (byte[]) getSecretKey.invoke(cert);
            } else {
                
                logger.info("Curve certificates already exist: Using old certs");
                
                // The existing secret file is parsed as a ZConfig, and its /curve entries hold Z85
                // text; Z85 turns every 5 characters into 4 bytes, so a 40-character key gives 32
                // bytes.
                Object conf = loadConfig.invoke(null, curve_secret_file.getPath());
                public_key = ZMQ.Curve.z85Decode ((String) getConfigValue.invoke(conf,"/curve/public-key"));
                secret_key = ZMQ.Curve.z85Decode ((String) getConfigValue.invoke(conf,"/curve/secret-key"));
            }
            
            logger.info("Curve certificates loaded - CurveZMQ is enabled");
            
        } catch (Exception e) {
            logger.info("Error while initializing Curve certificates - Disabling curve");
            curve_enabled = false;
        }
        
    }

    /**
     * On a POSIX file system the secret key's folder is made readable by this user alone. A key
     * file, or a folder on its path below the shared temp directory, that another user owns is
     * refused, as that user could read the key, have chosen it or swap the folder.
     */
    private static void keepSecretFolderPrivate(File secretFile) throws IOException {
        if (!FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            return;
        }
        Path folder = secretFile.getAbsoluteFile().getParentFile().toPath();
        Files.createDirectories(folder);
        // The owner of a file this process has just created tells which user it runs as, without
        // asking the operating system directly.
        Path probe = Files.createTempFile(folder, null, null);
        UserPrincipal user = Files.getOwner(probe);
        Files.delete(probe);
        if (secretFile.exists() && !Files.getOwner(secretFile.toPath()).equals(user)) {
            throw new IOException("Curve secret key " + secretFile + " belongs to another user");
        }
        // Walks up from the key folder and stops before /tmp itself; for /tmp/appd/certs/private
        // it checks private, certs and appd, and for a path outside /tmp it goes up to the file
        // system root.
        for (Path p = folder; p != null && !p.equals(SHARED_TEMP_FOLDER); p = p.getParent()) {
            if (!Files.getOwner(p).equals(user)) {
                throw new IOException("Folder " + p + " of the curve secret key belongs to another user");
            }
        }
        // Only the innermost folder gets the owner-only permissions; the parent folders were just
        // checked for ownership.
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwx------"));
    }
    
    public static void wrapContext(ZMQ.Context context) {
        
        if(!curve_enabled) {
            return;
        }
        
        try {
        
            // get a ZMQ context
            Object ctx = zContext.newInstance();
            // The auth object is built on the ZContext that wraps the caller's context, so the
            // authenticator applies to sockets made from that context.
            setContext.invoke(ctx, context);
            
            // configure the auth library
            Object auth = zAuth.getDeclaredConstructor(zContext).newInstance(ctx);
            
        
            // configureCurve receives either the given directory or the library's CURVE_ALLOW_ANY
            // constant, which is read by reflection from a static field.
            if(System.getProperty(CURVE_PUBLIC_KEY_DIR) != null){
                // If a public key directory was provided, use it
                configureCurve.invoke(auth, System.getProperty(CURVE_PUBLIC_KEY_DIR));
            } else {
                // Otherwise allow any client
                configureCurve.invoke(auth, (String)zAuth.getField("CURVE_ALLOW_ANY").get(null));
            }
            
        } catch (Exception e) {
            logger.info("Error while wrapping context - Disabling curve");
            curve_enabled = false;
        }
    }
    
    public static void wrapSocket(ZMQ.Socket socket) {
       
        if(!curve_enabled) {
            return;
        }
        
        try {
            // The server side uses its own stored pair, so connecting clients must know this
            // public key.
            socket.setCurveServer(true);
            socket.setCurvePublicKey(public_key);
            socket.setCurveSecretKey(secret_key);
        } catch (Exception e) {
            // A failure here turns Curve off for every later context and socket, not just this
            // one.
            logger.info("Error while wrapping socket - Disabling curve");
            curve_enabled = false;
        }
    }
    
    public static void wrapClientSocket(ZMQ.Socket socket) {
       
        if(!curve_enabled) {
            return;
        }
        
        try {
            // The server key expected is this process's own public key, so the client pairs only
            // with a server that uses the same certificate files.
            socket.setCurveServerKey(public_key);
            socket.setCurvePublicKey(public_key);
            socket.setCurveSecretKey(secret_key);
        } catch (Exception e) {
            logger.info("Error while wrapping client socket - Disabling curve");
            curve_enabled = false;
        }
    }
    
}
