/*
 * Handles multipart file uploads: doPost picks a cached key=value config file, UploadFile streams
 * the file part into a temp file in the configured directory and renames it to the client's base
 * file name, then the result is logged, stored in the session, mailed and reported. Configs live
 * in the static cfgs cache and are reread when the file's modification time changes. Failures
 * carry a one-character code through a shared String[] slot, so callers can choose an error page,
 * a redirect or a script callback. Locks serialize log appends, temp-name generation and the
 * delete-then-rename step.
 */
package com.lanbetra.upload;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UploadServlet extends HttpServlet {

/**
 * Keys looked up in the parsed config Hashtable; UPLOADEDFILE and UPLOADERROR are also used as
 * request attribute or query parameter names.
 */
private static final String REPLY = "reply";
private static final String ERROR = "error";
private static final String DIR = "dir";
private static final String VERSION = "ver. 2.8";
private static final String NAME = "name";
private static final String PORT = "port";
private static final String FROM = "from";
private static final String TO = "to";
private static final String DOMAIN = "domain";
private static final String HOST = "host";
private static final String SUBJECT = "subject";
private static final String LOG = "log";
private static final String EDITED = "edited";
private static final String ATTACH = "attach";
private static final String SESSION = "session";
private static final String MAX = "max";
private static final String OVERWRITE = "overwrite";
private static final String UPLOADEDFILE = "uploadedFile";
private static final String UPLOADERROR = "uploadError";
private static final String CALLBACK = "callback";
private static final String EXTENSIONS = "extensions";
private static final String CONFIG = "config";

/**
 * Marker replaced by the uploaded file name in the reply URL and the mail subject.
 */
private static final String META = "$f";

private static final String DEFAULT_DIR = ".";
private static final String DEFAULT_PORT = "25";
private static final String DEFAULT_SUBJECT = "see attachment for the uploaded file";
private static final String DEFAULT_ATTACH = "1";
private static final String DEFAULT_OVERWRITE = "1";

private static final String CPR = "&nbsp;&copy;&nbsp;<a href=\"mailto:support@vendor.example\">Example Corp</a>&nbsp;" + VERSION;

                          /**
                           * Filled from system properties in init and shared by every instance;
                           * path joining and end-of-part trimming depend on them.
                           */
                          static String separator   = "";
                          static String newline= "\n";

/**
 * Parsed configs keyed by config file path, shared across requests and recreated on every init.
 */
private static Hashtable cfgs;
private static Object logLock = new Object();
private static Object renameLock = new Object();
private static Object idLock = new Object();
private ServletContext context;

/**
 * Number of random digits appended to the timestamp in getId.
 */
private static int HOW_LONG = 6;

/**
 * Initialize a servlet.
 */
public void init(ServletConfig config) throws ServletException {

	// super.init must run first so getInitParameter and getServletConfig work in doPost.
	super.init(config);
	context = config.getServletContext();

 	separator   = System.getProperty("file.separator");
    newline= System.getProperty("line.separator");

	cfgs = new Hashtable();
}

/**
 * Supports Get requests
 */
public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	doPost(request,response);
}

/**
 * Handle the Post.
 */
public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	String dir = "";
	String log = "";
	String fileIdentifier = "";

	String callback = null;
	String extensions = null;

	ServletInputStream  in = null;
	String	enc = null;
	String boundary = "";

	int j;

	// check for configuration file, if specified at init() use it otherwise check query string
	String configFile = getInitParameter(CONFIG);
	// Without a config init parameter, name= and config= come from the query string; otherwise
	// only name= is taken from the query.
	if (configFile == null) {

		configFile = request.getQueryString();
		fileIdentifier = getFromQuery(configFile,NAME + "=");

		String tmp = getFromQuery(configFile,CONFIG + "=");
		if (tmp.length() != 0) configFile = tmp;
	}
	else {
		fileIdentifier = getFromQuery(request.getQueryString(),NAME + "=");
	}

	if (configFile == null) configFile = "";

	Hashtable config = getConfig(configFile);

    String def_dir = (String)config.get(DIR);
    String reply = (String)config.get(REPLY);
	String error = (String)config.get(ERROR);

	// A name in the query wins over the config's name entry; this value replaces the
	// client-supplied file name in UploadFile.
	if (fileIdentifier.length() == 0) fileIdentifier = (String)config.get(NAME);
	String session = (String)config.get(SESSION);
	String max =(String)config.get(MAX);
	String overwrite =(String)config.get(OVERWRITE);
    callback =(String)config.get(CALLBACK);
	extensions =(String)config.get(EXTENSIONS);

	in = request.getInputStream();
    enc = request.getCharacterEncoding();
    String contentType = request.getContentType();
    if (contentType == null) contentType = "";

    // without a boundary parameter the whole content type is used as the boundary
    boundary = contentType;

    // For "multipart/form-data; boundary=XYZ" the boundary becomes "--XYZ", the prefix of each
    // delimiter line in the body.
    if ((j = contentType.indexOf("boundary=")) != -1) {

		boundary = contentType.substring(j + "boundary=".length());
		boundary = "--" + boundary;
	}

	// One-element array so UploadFile can report why it threw: "0" empty file, "1" general
	// failure, "2" existing file kept, "3" extension refused.
	String errorCode[] = new String[1]; errorCode[0]= "";

	try {

		dir = UploadFile(fileIdentifier,def_dir,boundary,in,enc,max,extensions,overwrite,errorCode);
	}
	catch (Exception e) {

		e.printStackTrace(System.out);
		// Exceptions thrown without setting a code, such as a bad max value, report "1".
		if (errorCode[0].length() == 0) errorCode[0]="1";
		if (error != null) {


			if (error.toUpperCase().startsWith("HTTP")) {

				// Appends the code as a query parameter, starting with "?" or continuing with "&"
				// depending on whether the URL already has a query.
				error += (error.indexOf("?") < 0) ? "?" : "&";
				response.sendRedirect(response.encodeRedirectURL(error + UPLOADERROR + "=" + errorCode[0]));
			}
			else {

				request.setAttribute(UPLOADERROR,errorCode[0]);
				RequestDispatcher dispatcher = getServletConfig().getServletContext().getRequestDispatcher(error);
				dispatcher.forward(request,response);
			}
		}
		else {


			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			// With a callback, the response is a script calling the parent frame's function with a
			// null name and the error code.
			if (callback != null) {

				out.println("<script language=\"JavaScript\">\n");
				out.println("parent." + callback +"(null,'" + errorCode[0]+"');");
				out.println("</script>\n");
			}
			else {

	            out.println("<html>");
		        out.println("<br><br>Could not upload file");
				out.println("<br><br><br>" + CPR);
			    out.println("</html>");
			}

			out.flush();
			out.close();
		}

		return;
	}

	// Everything after this point runs only when UploadFile returned normally.
	if ((log =(String)config.get(LOG)) != null) {

		writeLog(log,request.getRemoteAddr(),dir);
	}

	if (session != null){

 		// The session attribute named by the session config entry receives the stored file name.
 		HttpSession sess = request.getSession(true);

		if (sess != null) {

	 		sess.setAttribute(session,dir);
		}
	}

	// send notification email if wished
	sendMail(def_dir,dir,config);

			// redirect the client to the right resource
				if (reply != null) {

					// The name is URL-encoded before it is placed into the reply URL; a reply not
					// starting with HTTP is forwarded inside the application with the name as a
					// request attribute.
					reply = replace(reply,META,URLEncoder.encode(dir));
					if (reply.toUpperCase().startsWith("HTTP")) {

						response.sendRedirect(response.encodeRedirectURL(reply));
					}
					else {

						request.setAttribute(UPLOADEDFILE,dir);
						RequestDispatcher dispatcher = getServletConfig().getServletContext().getRequestDispatcher(reply);
						dispatcher.forward(request,response);
					}
				}
				else {

							response.setContentType("text/html");

							PrintWriter out = response.getWriter();

							if (callback != null) {

								out.println("<script language=\"JavaScript\">\n");
								// Success form of the callback: the escaped file name and a null
								// error code.
								out.println("parent." + callback + "(\'" + jsEscape(dir) +"\',null);");
								out.println("</script>\n");
							}
							else {

					            out.println("<html>");
						        out.println("<head>");
						        out.println("<title>Upload servlet</title>");
						        out.println("</head>");
						        out.println("<body>");
						        out.println("<font face=\"Arial\">");
						        out.println("<br><br>File: " + htmlEscape(dir) + " has been uploaded");
								out.println("<br><br><br>" + CPR);
							    out.println("</font></body></html>");
							}

							out.flush();
							out.close();
				}




}

// escapes a value for use as HTML text
private String htmlEscape(String s) {

	// Ampersands are replaced first so the entities added by the later replacements are not
	// escaped again.
	return replace(replace(replace(replace(s,"&","&amp;"),"<","&lt;"),">","&gt;"),"\"","&quot;");
}

// escapes a value for use inside a single-quoted JavaScript string
private String jsEscape(String s) {

	// Backslashes are doubled first so the escapes added for quotes are not doubled as well.
	return replace(replace(replace(s,"\\","\\\\"),"'","\\'"),"<","\\x3c");
}

private void writeLog(String logFile, String remote, String file) {


	try {

		// Each request opens, appends one line and closes the log, holding the lock; any failure
		// is swallowed so logging never aborts a finished upload.
		synchronized (logLock) {

			FileOutputStream os = new FileOutputStream(lookupFile(logFile),true);

			os.write((new Date().toString() + " " + (remote == null ? "-" : remote) + " " +  file + "\n").getBytes());
			os.close();
		}

	}
	catch (Exception e) {


	}
}

private String UploadFile(String file,String dir,String boundary,ServletInputStream  in,String enc,String max,String extensions, String overwrite, String[] errorCode) throws ServletException, IOException {

            String tmp = null;
			String tmpName = "";
            String bn=null;
            byte []buf = new byte[4096];
            byte []buf1 = new byte[4096];
            int []len = new int[1];
            int []len1 = new int[1];
			File tmpFile = null;
			FileOutputStream wr = null;
			long maxBytes = 0l;
			long writtenSoFar = 0l;
			long readSoFar = 0l;
			int j;

 			// Temp name unique enough to let parallel uploads write into the same directory before
 			// renaming.
 			String tid =  getId();

			// A non-numeric max throws NumberFormatException, which doPost reports as code "1".
			if (max != null) maxBytes = Long.parseLong(max);

        	while((bn = readLine(buf,len,in,enc)) != null){

				if ((j = bn.indexOf("filename=")) < 0) continue;

				// Skips "filename=" plus one character, the opening quote, then cuts at the
				// closing quote: filename="a.txt" gives a.txt.
				tmp = bn.substring(j+ "filename=".length() + 1);
				if ((j = tmp.indexOf("\"")) > 0) tmp = tmp.substring(0,j);
				break;
        	}

			// A configured or query-supplied name replaces the client's name; getFileName then
			// strips any directory part.
			if (file != null) tmp = file;

			file = tmp;

			if (file != null) {

				file = getFileName(file);

				if (extensions != null) {

					// Trailing commas make the test match a whole list entry: "jpg,png," contains
					// "PNG," after upper-casing, so a.PNG passes.
					extensions = extensions + ",";

					tmp = getExtension(file);
					if (tmp.length() == 0) {

						errorCode[0] = "3";
						throw new IOException("Not allowed file extension");
					}

					tmp = tmp + ",";

					if (extensions.toUpperCase().indexOf(tmp.toUpperCase()) < 0) {

							errorCode[0] = "3";
							throw new IOException("Not allowed file extension");
					}
				}

            	// skip an optional Content-Type header
            	if ((readLine(buf,len,in,enc)).indexOf("Content-Type") >= 0) {

		            // Content-Type:
                    readLine(buf,len,in,enc);
               	}

				// The body goes to a temp file and is renamed only after it is complete.
				tmpFile = lookupFile(getFileName(dir,tid));

 				// check if we should overwrite existing file
				if (overwrite.equals("0")) {

					// With overwrite "0", an existing readable file of the same name aborts with
					// code "2" before anything is written.
					File f2 = lookupFile(getFileName(dir,file));
					if (f2 != null && f2.isFile() && f2.canRead()) {

						errorCode[0] = "2";
						throw new IOException("Could not overwrite existing file");
					}
				}

				wr = new FileOutputStream(tmpFile);

        		// Lines are read alternately into buf and buf1 and each is written one step late,
        		// so the last content line is still unwritten when the boundary appears and its
        		// line break can be trimmed.
        		while ( (tmp = readLine(buf,len,in,enc)) != null) {

					readSoFar += len[0];

 					if (tmp.indexOf(boundary) == 0 && buf[0] == 45) {

						break;
 					}

	                if (bn != null) {

						// Once writtenSoFar reaches maxBytes nothing more is written, but the rest
						// of the part is still read; the line that crosses the limit is written
						// whole.
						if (max == null) wr.write(buf1,0,len1[0]);
						else {

							if (writtenSoFar < maxBytes) wr.write(buf1,0,len1[0]);
						}

						writtenSoFar += len1[0];

						wr.flush();
					}

 					// A line in buf1 that starts with the boundary and has 45 as its first byte
 					// ends the part.
 					if(( bn = readLine(buf1,len1,in,enc)) == null || (bn.indexOf(boundary) == 0 && buf1[0] == 45) ) {

						break;
 					}

					if (max == null) wr.write(buf,0,len[0]);
					else {

						if (writtenSoFar < maxBytes) wr.write(buf,0,len[0]);
					}

					writtenSoFar += len[0];

					wr.flush();
	        	}


				int added = 0;

				// Both cases trim two bytes: a one-character newline gives 1*2, a two-character
				// one 2*1, matching the line break before the boundary.
				if (newline.length() == 1) added = 2;
				else added = 1;

				// readSoFar counts only lines read into buf; two bytes or fewer means an empty
				// part, so the temp file is removed and code "0" reported.
				if (readSoFar <= newline.length()*added) {

					errorCode[0] = "0";
					wr.close();
					tmpFile.delete();
 					throw new IOException("Empty file");
				}

                // Writes the pending line minus its two trailing bytes, provided it is not the
                // boundary and is longer than two bytes.
                if ((max == null || writtenSoFar < maxBytes) && bn != null && !(bn.indexOf(boundary) == 0 && buf1[0] == 45) && len1[0] > newline.length()*added) wr.write(buf1,0,len1[0] - newline.length()*added);
				if ((max == null || writtenSoFar < maxBytes) && tmp != null && !(tmp.indexOf(boundary) == 0 && buf[0] == 45) && len[0] > newline.length()*added) wr.write(buf,0,len[0] - newline.length()*added);

				wr.flush();

	            wr.close();

				try {

					// Deleting the old file and renaming happen under one lock so two uploads of
					// the same name cannot interleave; a failed rename sets code "1".
					synchronized (renameLock){

						File f1 = lookupFile(getFileName(dir,file));

						try {

							if (f1 != null && f1.isFile()) {

								f1.delete();
							}
						}
						catch (Exception e) {}

						if (!tmpFile.renameTo(f1)) errorCode[0] = "1";
					}
				} catch ( Exception es) {

				}
				if (errorCode[0].length() != 0) throw new IOException("Could not create a new file");
				tmpName = file;
            } else {

				errorCode[0] = "1";
 				throw new IOException("Could not get file name");
            }

			return tmpName;
        }

private void sendMail(String dir,String uploadedFile,Hashtable config) {


	String port = (String)config.get(PORT);
	String domain = (String)config.get(DOMAIN);
    String smtp = (String)config.get(HOST);
	String from = (String)config.get(FROM);
	String to = (String)config.get(TO);
	String attach = (String)config.get(ATTACH);

		    // check if user wanted to notify him via email

    	    if (port != null && domain != null && smtp != null && from != null && to != null) {

			    // The SMTP client is used only when port, domain, host, from and to are all
			    // configured.
			    smtpMail smail = new smtpMail();
                int pport  = 25;

			    try {

		    	    // An unparsable port silently skips the mail.
		    	    pport     = Integer.parseInt(port);
			    } catch (Exception e) {

                    return;
			    }

			    // open socket and connect
			    if (smail.open(smtp, pport) != 1) {

                    // Any result from open other than 1 skips the mail.
                    return;
			    }

			    smail.setDomain(domain);
			    smail.setFrom(from);
			    smail.setTo(to);

                String subject = "";

                // The configured subject has the META marker replaced by the file name; the
                // built-in default has no marker.
                if ((subject = (String)config.get(SUBJECT)) == null) subject = DEFAULT_SUBJECT;
				else subject = replace(subject,META,uploadedFile);
			    smail.addHeader("Subject", subject);

			    // attach uploaded file
			    if (attach.equals("1")) {

					// dir is the configured upload directory, so the attachment path is directory,
					// separator and stored name, resolved through lookupFile.
					String path = dir;

					if (!path.endsWith(separator)) path += separator;

			        smail.addAttachment(lookupFile(path + uploadedFile).getPath());
			    }

			    smail.transmit();
			    smail.close();
        }
}

private String readLine(byte []buf,int []len,ServletInputStream in,String enc){

        	try {

					// ServletInputStream.readLine stops after a newline or when the buffer is
					// full, so lines longer than 4096 bytes arrive in several pieces; len carries
					// the byte count back to UploadFile.
					len[0] = in.readLine(buf,0,buf.length);
					if (len[0] == -1) return null;
        	}
        	catch (IOException e) {

            		return null;
        	}

        	try {

			// Without a request encoding the platform default charset decodes the bytes; a read or
			// decode failure ends the stream as null.
			if (enc == null) {

                return new String(buf,0,len[0]);
			}
			else {

                return new String(buf,0,len[0],enc);
			}
        	}
        	catch (Exception e) {

            		return null;
        	}
}

private Hashtable getConfig(String key) {

	Hashtable config = null;
	Object tmp = null;

	// A null key yields a default config holding only dir "."; doPost always passes a non-null
	// key.
	if (key != null) config = (Hashtable)cfgs.get(key);
	else config = getDefaultConfig();

	if (config != null) {

		if (key == null) return config;

		tmp = config.get(EDITED);
		File file = lookupFile(key);
		if (file == null) {

			cfgs.remove(key);
		}
		else {

			// The cached EDITED value must equal the file's current lastModified; a missing config
			// file stores "" and lastModified gives 0, so it is reread on every request.
			if (tmp.equals("" + file.lastModified())) return config;
			else cfgs.remove(key);
			}
	}

	// create config Hashtable
	Hashtable confHash = new Hashtable();

	// read config and fill Hashtable with values
    readConfig(confHash,key);

	// cache it
	cfgs.put(key,confHash);

	return confHash;
}

private Hashtable getDefaultConfig() {

		// Default config used only for a null key.
		Hashtable t = new Hashtable();

		t.put(DIR, DEFAULT_DIR);
		t.put(EDITED, "");

    return t;
}

private void readConfig(Hashtable config, String file){

        try {

            BufferedReader bf = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(file))));

            String line = null;

            while ((line = bf.readLine()) != null) {

                line = line.trim();
                if (line.length() <= 0) continue;

                int j = line.indexOf("=");

                // Keeps lines with "=" neither first nor last and not starting with "#" or "//";
                // "dir = /up" becomes dir to "/up".
                if (j > 0 && j < line.length() - 1 && line.charAt(0) != '#' && (!line.startsWith("//"))) {

                    config.put(line.substring(0,j).trim(),line.substring(j+1).trim());
                }
            }

            bf.close();

			// Stored modification time lets getConfig detect edits; if reading fails this is
			// skipped and EDITED falls back to "" below.
			config.put(EDITED,"" + lookupFile(file).lastModified());
        } catch (Exception ie) {

		}

        String sport = null;

        if ((sport = (String)config.get(PORT)) != null) {

            try {

                // A port or max that is non-positive or unparsable is dropped; port then gets the
                // default, so "port=-1" ends as "25".
                if (Integer.parseInt(sport) <= 0) config.remove(PORT);
            }
            catch (Exception e) {

                config.remove(PORT);
            }
		}

        String smax = null;

        if ((smax = (String)config.get(MAX)) != null) {

            try {

                if (Long.parseLong(smax) <= 0) config.remove(MAX);
            }
            catch (Exception e) {

                config.remove(MAX);
            }
		}

        String domain = null;

        if ((domain = (String)config.get(DOMAIN)) != null &&  domain.length() == 0) config.remove(DOMAIN);

        String reply = null;

        if ((reply = (String)config.get(REPLY)) != null &&  reply.length() == 0) config.remove(REPLY);

 		String arg = null;

        if ((arg = (String)config.get(FROM)) != null &&  arg.length() == 0) config.remove(FROM);

        if ((arg = (String)config.get(TO)) != null &&  arg.length() == 0) config.remove(TO);

 		if ((arg = (String)config.get(NAME)) != null &&  arg.length() == 0) config.remove(NAME);

        if ((arg = (String)config.get(DIR)) != null &&  arg.length() == 0) config.remove(DIR);

        // Defaults guarantee that port, subject, attach, overwrite, dir and edited are never null,
        // which sendMail and UploadFile rely on.
        if (config.get(PORT) == null) config.put(PORT,DEFAULT_PORT);
        if (config.get(SUBJECT) == null) config.put(SUBJECT,DEFAULT_SUBJECT);
        if (config.get(ATTACH) == null) config.put(ATTACH,DEFAULT_ATTACH);
 		if (config.get(OVERWRITE) == null) config.put(OVERWRITE,DEFAULT_OVERWRITE);
        if (config.get(DIR) == null) config.put(DIR,DEFAULT_DIR);
 		if (config.get(EDITED) == null) config.put(EDITED,"");
 }

private String replace(String s, String p, String p1){

			// Replaces every occurrence by recursing on the rest of the string:
			// replace("a$fb$f","$f","x") gives "axbx".
			int j = s.indexOf(p);

        	if (j < 0) return s;

    	    StringBuffer b = new StringBuffer("");
 			if (j > 0)  b.append(s.substring(0,j));
			b.append(p1);
            if (j+ p.length() >= s.length()) return b.toString();
			b.append(replace(s.substring(j+ p.length()),p,p1));

		return b.toString();
}

private String getId() {

		String tid = "";

		synchronized (idLock) {

			Random random = new Random();
			tid = String.valueOf(System.currentTimeMillis());

			for (int i=1; i <= HOW_LONG; i++) {

				// nextDouble is in [0,1), so each digit is 1 to 6; the id is the current millis
				// followed by six such digits.
				int rnd = (int)(1 + HOW_LONG*random.nextDouble());
				tid += rnd;
			}
		}

		return tid;


}

private String getFileName(String FileName){

        // Takes the text after the last slash or backslash: "C:\docs\a.txt" gives "a.txt", and a
        // name without either is returned unchanged.
        int j = Math.max(FileName.lastIndexOf("\\"), FileName.lastIndexOf("/"));

		return FileName.substring(j+1);
}

public String getServletInfo(){

		return "A UploadServlet (c) Example Corp " + VERSION + " mailto: support@vendor.example";
}

private File lookupFile(String fname) {

	File file = new File(fname);

	if (file.isAbsolute()) return file;

	// Relative paths are resolved against the web application's real root directory.
	file = new File(context.getRealPath("/"),fname);

	return file;
}

private String getFileName(String dir, String fname) {

	// A separator is inserted between dir and fname unless fname already ends with the platform
	// separator or "/".
	if (fname.endsWith(separator)) return dir + fname;
	else {

		if (fname.endsWith("/")) return dir + fname;
		else return (dir + separator + fname);
	}
}

private String getExtension(String fname){

            int j = fname.lastIndexOf(".");

            // A name without a dot or ending in a dot has no extension, which UploadFile refuses
            // with code "3".
            if ( j < 0 || j == fname.length()-1) return "";

			return fname.substring(j+1);
}

private String getFromQuery(String q, String c) {

	int j;

	if (q == null) return "";
	// Returns the text after the first occurrence of c up to the next "&":
	// "name=a.txt&config=x.cfg" with "config=" gives "x.cfg".
	if ((j = q.indexOf(c)) < 0) return "";

	q = q.substring(j+c.length());

	if ((j = q.indexOf("&")) < 0) return q;

 return q.substring(0,j);
}

}
