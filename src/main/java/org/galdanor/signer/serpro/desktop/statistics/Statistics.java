/*
 * Records one signing operation's metadata (hash algorithm, signature policy, content and
 * signature sizes, timings, success, OS and app version) in mutable fields and sends it as a JSON
 * POST over HTTPS to an endpoint read from the "agent-desktop" resource bundle. Callers fill the
 * fields through the setters, then send with doCollect, or with run when the instance is handed to
 * a thread. clean resets the per-operation fields between uses. Send failures are only logged, so
 * a caller never sees an exception from sending.
 */
package org.galdanor.signer.serpro.desktop.statistics;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Statistics implements Runnable {

	/**
	 * Loaded during class initialization and must stay above URL_BASE, because static initializers
	 * run in textual order and URL_BASE reads it.
	 */
	private static ResourceBundle resourceBundle  = ResourceBundle.getBundle("agent-desktop");

	private static final Logger logger = LoggerFactory.getLogger(Statistics.class);

	/**
	 * The bundle value is joined to "statistics" with no separator added, so the configured value
	 * must already end with the separator the endpoint needs.
	 */
	private static final String URL_BASE = resourceBundle.getString("urlStatistics") + "statistics";

	/**
	 * Empty-string default for text fields that have not been set.
	 */
	private final String UNKNOW = "";

	/**
	 * Gates collect; clean does not reset it, so a disabled instance stays disabled.
	 */
	private boolean collecting	= true;
	/**
	 * Not reset by clean, so the agent persists across operations.
	 */
	private String  agent 		= UNKNOW;
	private String  origin 		= "desktop";
	private String  type 		= UNKNOW;

	private String  version	= AppVersion.VERSION;
	/**
	 * Read from Configuration and lowercased here, and again on every clean.
	 */
	private String  so		= Configuration.getInstance().getSO().toLowerCase();

	private String  token				= "";
	private String  caURL				= "";
	private String  algorithm			= "";			// algoritmo de hash
	private String  source				= "desktop";
	private String  signaturePolicy		= "";	
	private long  lengthOriginalContent	= 0;
	private long  lengthSignature		= 0;

	private String  action	= "signer";
	/**
	 * A zero start is sent as-is, while an end below 1 is replaced with System.currentTimeMillis()
	 * when the JSON is built, so start should use the same clock.
	 */
	private long  start 	= 0; 
	private long  end  		= 0;

	private boolean	success	= false;
	private String 	host	= "desktop";
	/**
	 * Decides whether doCollect sends origin unchanged or forces "desktop"; clean leaves it
	 * untouched.
	 */
	private boolean isWeb = false;

	/**
	 * Default constructor
	 */
	public Statistics() {
		// Calling clean makes construction and reset produce the same per-operation defaults.
		this.clean();
	}

	/**
	 * Despite its name this returns compact JSON text, which collect writes as the POST body. It
	 * also mutates state: with end = 0 it stores the current time, so a second call sends that
	 * same timestamp again.
	 */
	public String toURL() {
		
		StringBuilder result = new StringBuilder();
		result.append("?");
		
		JsonObject jso = new JsonObject();
		
		if (this.end <1)
			this.end = System.currentTimeMillis();
		
        jso.addProperty("source", this.source);  
        jso.addProperty("type", this.type);  
        
        jso.addProperty("token", this.token);
        jso.addProperty("algorithm", this.algorithm);  
        jso.addProperty("signaturePolicy", this.signaturePolicy);  
        
        jso.addProperty("caURL", this.caURL);
        
        jso.addProperty("action", this.action);
        jso.addProperty("lengthOriginalContent", this.lengthOriginalContent);
        jso.addProperty("lengthSignature", this.lengthSignature);
        
        jso.addProperty("start", this.start);  
        jso.addProperty("end", this.end);  

        jso.addProperty("version", this.version);
        jso.addProperty("so", this.so);  
        jso.addProperty("success", this.success);  
        jso.addProperty("origin", this.origin);  
        jso.addProperty("agent", this.agent);  
        jso.addProperty("host", this.host);  
		return  jso.toString();
	}
		
	/**
	 * Resets every per-operation field but leaves collecting, agent and isWeb as they were, so
	 * these survive between operations.
	 */
	public void clean() {

		this.type 		= UNKNOW;

		this.token 		= UNKNOW;
		this.caURL 		= UNKNOW;
		this.algorithm 	= UNKNOW;
	    this.signaturePolicy		= "";	
		this.lengthOriginalContent	= 0;
		this.lengthSignature		= 0;
		
		this.action 	= "signer";
		this.start 	= 0;
		this.end 	= 0;

		this.success= false;

		this.origin = "desktop";
		this.host	= "desktop";
		this.version= AppVersion.VERSION;
		this.so 	= Configuration.getInstance().getSO().toLowerCase();
		
		this.source = "desktop";
	}
	
	/**
	 * Preserva a origem original, a menos que seja Web
	 */
	public void doCollect() {
		// For example, with origin "x" and isWeb false, "desktop" is sent and origin is "x" again
		// afterwards.
		String mainOrigin = this.origin; 
		if (!this.isWeb)
			this.origin = "desktop";
		collect();
		this.origin = mainOrigin;
	}
	
	/**
	 * Coleta os dados de estatística
	 */
	private void collect() {

        // When collecting is false, no connection is opened and no JSON is built, so end is not
        // filled in.
        if (isCollecting()) {

            String statURL = URL_BASE; 

            try {
                URL url = new java.net.URL(statURL);
                // If the configured URL is not https, this cast throws ClassCastException, which
                // reaches the final catch and is logged.
                HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
                
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Only the read wait is capped at 30 s; no connect timeout is set.
                urlConn.setReadTimeout(30000);
                urlConn.connect();

                // write parameters
                OutputStreamWriter osw = new OutputStreamWriter(urlConn.getOutputStream(), StandardCharsets.UTF_8);
                osw.write(toURL());
                // Closing flushes the body, and this must happen before getResponseCode, which
                // completes the request and reads the reply.
                osw.close();

                // Any status other than 200, including other 2xx codes, is only logged at debug
                // level.
                if (urlConn.getResponseCode() != 200)
                    logger.debug( "Erro " + urlConn.getResponseCode() + " ao enviar estat\u00edsticas para: " + statURL);

            } catch (MalformedURLException e) {
                // Each failure is logged by its message only and swallowed, so a failed send never
                // reaches the signing flow.
                logger.warn(e.getMessage());
            } catch (ProtocolException e) {
                logger.warn(e.getMessage());
            } catch (IOException e) {
                logger.warn(e.getMessage());
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }
    }

	public boolean isCollecting() {
		return this.collecting;
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public String getAgent() {
		return this.agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getOrigin() {
		return this.origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSo() {
		return this.so;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCaURL() {
		return this.caURL;
	}

	public void setCaURL(String caURL) {
		this.caURL = caURL;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}
	
	public String getSignaturePolicy() {
		return this.signaturePolicy;
	}

	public void setSignaturePolicy(String signaturePolicy) {
		this.signaturePolicy = signaturePolicy;
	}

	public long getLengthOriginalContent() {
		return this.lengthOriginalContent;
	}

	public void setLengthOriginalContent(long lengthOriginalContent) {
		this.lengthOriginalContent = lengthOriginalContent;
	}

	public long getLengthSignature() {
		return this.lengthSignature;
	}

	public void setLengthSignature(long lengthSignature) {
		this.lengthSignature = lengthSignature;
	}

	public String getAction() {
		return this.action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getStart() {
		return this.start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return this.end;
	}

	public void setEnd(long end) {
		// A value below 1 is overwritten with the current time when the JSON is built.
		this.end = end;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isWeb() {
		return this.isWeb;
	}

	/**
	 * Read only by doCollect when it chooses the origin to send.
	 */
	public void setWeb(boolean isWeb) {
		this.isWeb = isWeb;
	}

	@Override
	public void run() {
		// Sends on whichever thread runs this, reading the fields as they stand at that moment.
		doCollect();
	}
	
}
