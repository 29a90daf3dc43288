/*
 * Static update routine that fetches update.xml from a base URL, compares its version with the
 * running one and downloads the listed files. It then swaps them into the application folder,
 * keeping a backup to roll back to. All state lives in static fields shared between calls: readXML
 * fills configDoc and latestVersion, checkProxy sets the global proxy properties and
 * encodedPassword, and getFiles records name-to-dest pairs in files while downloading. That sets
 * the order: checkVersion or readXML before getFiles, and getFiles before copyFiles. Each download
 * reports progress to registered IDownloadListener objects.
 */
package NORDEREX;

import NORDEREX.ProgressEvent.DownloadEvent;
import NORDEREX.ProgressEvent.IDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@SuppressWarnings(value={"unchecked", "rawtypes"})
public class Main {
	
    private static Document configDoc = null;
    private static String remoteURL = null;
    private static String localURL = null;
    private static String encodedPassword = null;
    // Maps each downloaded file name to its dest attribute, where an empty dest means the
    // application folder itself; a repeated name keeps only the last dest.
    private static Hashtable files = new Hashtable();
	private static String latestVersion = null;
	protected static EventListenerList listenerList = new EventListenerList();
	
	// This method allows objects to register for events.
	// The objects that want to receive notification of events must implement the IDownloadListener interface.
	public static void addDownloadEventListener(IDownloadListener listener) {
		listenerList.add(IDownloadListener.class, listener);
	}
	
	public static void removeDownloadEventListener(IDownloadListener listener) {
		listenerList.remove(IDownloadListener.class, listener);
	}
    
    // EventListenerList stores listeners as a flat array of (class, listener) pairs, so the loop
    // steps by two and calls each listener registered under IDownloadListener in registration
    // order.
    private static void fireDownloadEvent(DownloadEvent e) {
    	Object[] listeners = listenerList.getListenerList();
    	for (int i=0; i<listeners.length; i+=2) {
    		if (listeners[i]==IDownloadListener.class) {
    			((IDownloadListener)listeners[i+1]).downloadEventOccured(e);
    		}
    	}
    }

    // Returns true when the version named in update.xml differs from versionId, ignoring case:
    // "1.3" against "1.4" gives true, "1.3" against "1.3" gives false, and an older remote version
    // also counts as different.
    public static boolean checkVersion(String versionId, String remoteURL, String proxyParms[]) throws Exception{
        boolean result = false;
        readXML(remoteURL,proxyParms);
        if (!latestVersion.equalsIgnoreCase(versionId)){
        	result = true;
        }
        return result;
    }
    
    // "update.xml" is appended directly to remoteURL, so the base needs a trailing slash. The
    // connection is cast to HttpURLConnection, so the URL must use http or https. A 401 reply
    // becomes a ConnectException before the body is read.
    public static void readXML(String remoteURL, String proxyParms[]) throws Exception{
        URL versionURL = new URL(remoteURL+"update.xml");

        // connection
        URLConnection URLConn = versionURL.openConnection();
        // Disabling caches and sending no-cache headers asks for a fresh copy of update.xml rather
        // than one held by the client or a proxy.
        URLConn.setDefaultUseCaches(false);
        URLConn.setUseCaches(false);
        URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
        URLConn.setRequestProperty("Pragma", "no-cache");
        checkProxy(proxyParms,URLConn);
        
        if(encodedPassword!=null)
           URLConn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
        
        URLConn.connect();
        
        HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
        int code = httpConnection.getResponseCode();
        if(code==HttpURLConnection.HTTP_UNAUTHORIZED)
           throw new java.net.ConnectException("HTTP Authorization failure");
        
        InputStream is = URLConn.getInputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setIgnoringElementContentWhitespace(true);
        // do not resolve external entities or DTDs of the downloaded document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder parser = dbf.newDocumentBuilder();
        // Warnings and recoverable errors are only printed and parsing goes on. A fatal error is
        // rethrown, so parse fails and the finally block still closes the stream.
        parser.setErrorHandler(new ErrorHandler() {
           public void warning(SAXParseException e) { System.err.println("WARNING: "+e.getMessage());    }
           public void error(SAXParseException e) { System.err.println("ERROR: "+e.getMessage());        }
           public void fatalError(SAXParseException e) throws SAXException {
              System.err.println("FATAL ERROR: "+e.getMessage());
              throw e;
           }
        });
        try {
           configDoc = parser.parse(is);
        } finally {
           is.close();
        }
        
        // Get the configuration table
        Element element = (Element) configDoc.getElementsByTagName("version").item(0);
        if (element.hasChildNodes()) {
           Text text = (Text)element.getFirstChild();
           String version = text.getData().trim();
           if(!version.equalsIgnoreCase("")){
           	latestVersion = version;
           }
        }
    }
    
    public static String getLatestVersion(){
    	return latestVersion;
    } 
    
    // Sets the JVM-wide http.proxyHost and http.proxyPort properties, which then apply to later
    // HTTP connections in the process as well. When a user name is given, user:password is
    // Base64-encoded into encodedPassword, which stays set for every later request, including
    // calls that pass no proxyParms.
    private static void checkProxy(String proxyParms[], URLConnection conn){
        // check connection
        if(proxyParms!=null){
           System.getProperties().put("http.proxyHost", proxyParms[0]);
           System.getProperties().put("http.proxyPort", proxyParms[1]);
           if(!proxyParms[2].equals("")){
              String password = proxyParms[2] + ":" + proxyParms[3];
              encodedPassword = java.util.Base64.getEncoder().encodeToString(password.getBytes());
           }
        }
    }
    
    // Downloads remoteURL+fileName into the folder held in localURL, so both must already be set
    // by getAutoUpdater or getFiles.
    private static void downloadFile(String fileName, String proxyParms[]) throws Exception{
        URL fileURL = new URL(remoteURL+fileName);

        // connection
        URLConnection URLConn = fileURL.openConnection();
        URLConn.setDefaultUseCaches(false);
        URLConn.setUseCaches(false);
        URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
        URLConn.setRequestProperty("Pragma", "no-cache");
        if(proxyParms!=null)
           checkProxy(proxyParms,URLConn);
        
        if(encodedPassword!=null)
           URLConn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
        
        URLConn.connect();
        
        HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
        int code = httpConnection.getResponseCode();
        if(code==HttpURLConnection.HTTP_UNAUTHORIZED)
           throw new java.net.ConnectException("HTTP Authorization failure");
        
        // getContentLength gives -1 when the server sends no length, and that value is passed on
        // as the total in every event.
        int totalLength = URLConn.getContentLength();
        InputStream is = URLConn.getInputStream();
        
        // DownloadEvent notification
        DownloadEvent e = new DownloadEvent(0,totalLength,0,fileName,new URL(remoteURL));
        fireDownloadEvent(e);
        FileOutputStream destFile = null;
        byte[] buffer = new byte[10240]; int length = 0; int received = 0;
        try {
           // resolveInside rejects a file name that would land outside localURL, such as one
           // starting with ../.
           destFile = new FileOutputStream(resolveInside(localURL, fileName));
           while ((length=is.read(buffer))>0){
                received += length;
                // DownloadEvent notification
                e = new DownloadEvent(1,totalLength,received,fileName,new URL(remoteURL));
                fireDownloadEvent(e);
                
                destFile.write(buffer, 0, length);
           }
        } finally {
           if(is!=null) is.close();
           if(destFile!=null) destFile.close();
        }
        
        // DownloadEvent notification
        e = new DownloadEvent(2,totalLength,received,fileName,new URL(remoteURL));
        fireDownloadEvent(e);
    }
    
    // Stores both paths for downloadFile, removes any earlier autoupdater.jar and downloads it
    // again. Null is passed as proxyParms, so only proxy settings left by earlier calls apply.
    public static void getAutoUpdater(String remotePath, String localPath) throws Exception{
        // ensure a variables are set
        remoteURL = remotePath;
        localURL = localPath;
		File file = new File(localURL + "autoupdater.jar");
		// does the file exist?
		if (file.exists()) {
			// delete file
            file.delete();
		}
        downloadFile("autoupdater.jar", null);
    }
    
    public static void getFiles(String remotePath, String localPath, String proxyParms[]) throws Exception{
        // ensure a variables are set
        remoteURL = remotePath;
        localURL = localPath;
        
        // Each file element supplies a name and a dest attribute; getAttribute gives an empty
        // string when dest is absent, which copyFiles treats as the application folder.
        NodeList nodes = configDoc.getElementsByTagName("file");
        int count = nodes.getLength();

        // are there any new files
         if (count == 0) { return; }
         
         for(int i = 0;i<count;i++){
            Element node = (Element)nodes.item(i);
            String name = node.getAttribute("name");
            String dir  = node.getAttribute("dest");
            files.put(name,dir);
            downloadFile(name,proxyParms);
         }
    }
    
    // remotePath is treated here as a folder on disk holding the downloaded files flat, by name
    // only. For each recorded file, the current copy under localPath, in its dest subfolder, is
    // first copied to the same subfolder under localPath/Backup, then replaced by remotePath/name.
    // Any exception copies the backup tree back over localPath and is rethrown with its message;
    // the backup and remotePath folders are deleted in every case.
    public static void copyFiles(String remotePath, String localPath) throws Exception{
        String backupPath = localPath + "Backup" + System.getProperty("file.separator");
        File backupDir = new File(backupPath);
        if(!(backupDir.exists())){
        	backupDir.mkdirs();
        }
        // back up the existing files, then replace them with the downloaded ones
        try{
        	// names and dirs walk the same Hashtable in step, which pairs each name with its own
        	// dest as long as both enumerations visit entries in the same order.
        	Enumeration names = files.keys();
        	Enumeration dirs  = files.elements();
            while (names.hasMoreElements()){
                String name = (String)names.nextElement();
                String dir = (String)dirs.nextElement();
                File appFile = null;
               	File destFile = null;
                if (dir.equals("")){
                	appFile = resolveInside(localPath, name);
                	destFile = resolveInside(backupPath, name);
                } else {
              		// Appending the separator turns a dest such as lib into lib/ so that dir +
              		// name forms a relative path.
              		dir += System.getProperty("file.separator");
               		appFile = resolveInside(localPath, dir + name);
               		destFile = resolveInside(backupPath, dir + name);
                    File checkDir = destFile.getParentFile();
                    if(!(checkDir.exists())){
                    	checkDir.mkdirs();
                    }
                }
               	if (appFile.exists()){ 
                	copyFile(appFile, destFile);
                	appFile = null;
					destFile = null;
                }
                if (dir.equals("")){
                	destFile = resolveInside(localPath, name);
                   	appFile = resolveInside(remotePath, name);
                } else {
                    destFile = resolveInside(localPath, dir + name);
                    destFile.getParentFile().mkdirs();
                    appFile = resolveInside(remotePath, name);
                }
                if (destFile.exists()){
                	destFile.delete();
                }
                copyFile(appFile, destFile);
            }
		} catch (Exception exc){
        	// if there any problems then restore files and exit
        	copyDirectory(backupDir, new File(localPath));
    		throw new Exception("Unable to copy files - " + exc.getMessage() + "- Reverting to Backup");
        } finally {
			// delete backup folder and download folder
        	boolean result = deleteDirectory(backupDir);
            result = false;
            if (result != false){
            	javax.swing.JOptionPane.showMessageDialog(null, "Unable to delete Backup Directory\n please delete Manually", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
            }
        	result = deleteDirectory(new File(remotePath));
            result = false;
            if (result != false){
            	javax.swing.JOptionPane.showMessageDialog(null, "Unable to delete Download Directory\n please delete Manually", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    // Joins basePath and relative by plain concatenation, canonicalizes both, then walks the
    // target's parents looking for the base. With base /app/ and relative lib/a.jar, the parent
    // chain reaches /app and the target is returned. With ../x the target is /x, no parent equals
    // /app, and an IOException is thrown. The walk starts at the parent, so a target equal to the
    // base is rejected too.
    private static File resolveInside(String basePath, String relative) throws IOException{
        File base = new File(basePath).getAbsoluteFile().getCanonicalFile();
        File target = new File(basePath + relative).getAbsoluteFile().getCanonicalFile();
        for (File f = target.getParentFile(); f != null; f = f.getParentFile()){
            if (f.equals(base)) return target;
        }
        throw new IOException("Invalid file name: " + relative);
    }

    // Recreates sourceDir's tree under destDir file by file; copyFiles uses it to put backed-up
    // files back over the application folder.
    private static void copyDirectory(File sourceDir, File destDir) throws Exception{
         File[] sourceFiles = sourceDir.listFiles();
         for (int i = 0; i < sourceFiles.length; i++){
            File sourceFile = sourceFiles[i];
            if (sourceFile.isDirectory()){
               File newDir = new File(destDir, sourceFile.getName());
               copyDirectory(sourceFile, newDir);
            } else {
               File destFile = new File(destDir, sourceFile.getName());
               copyFile(sourceFile, destFile);
            }
         }
    }

    // Copies in chunks of 1,024,000 bytes, overwriting destFile; the finally block closes both
    // streams again, and closing a file stream twice has no further effect.
    private static void copyFile(File sourceFile, File destFile) throws Exception{
        FileInputStream in = null;
        FileOutputStream out = null;
        try{
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024000];
            int len;
            while ((len = in.read(buf)) > 0){
               out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } finally {
        	if (in != null) in.close();
        	if (out != null) out.close();
        }
    }
	
	// Deletes files and subfolders depth-first, then the folder itself. The return value reflects
	// only that final delete, so it is false when path did not exist.
	private static boolean deleteDirectory(File path) {
        if( path.exists() ) {
          File[] files = path.listFiles();
          for(int i=0; i<files.length; i++) {
             if(files[i].isDirectory()) {
               deleteDirectory(files[i]);
             } else {
               files[i].delete();
             }
          }
        }
        return( path.delete() );
      }

}
