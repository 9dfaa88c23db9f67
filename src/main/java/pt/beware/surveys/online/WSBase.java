package pt.beware.surveys.online;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * WebService Requests can be handled by extending this class and using its functionality
 * 
 */
public class WSBase extends Thread{


	/**
	 * Prepared by initParser; it stays null if initParser was never called or failed before this
	 * point.
	 */
	protected XMLReader xr;
	private SAXParserFactory spf;
	private SAXParser sp;
	
	/**
	 * Like xr, this is null until initParser runs, so executeRequest and run in subclasses depend
	 * on initParser having succeeded.
	 */
	protected HttpGet request;
	protected HttpClient client;
	private Handler handler;
	
	/**
	 * Sets handler for this service. The handler will receive (possible, if
	 * service doesn't fail) responses
	 * 
	 * @param h
	 *            Must be an instance of Handler, with custom handleMessage
	 *            method
	 */
	protected void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * Returns current handler to receive messages as a result to this
	 * WebService
	 * 
	 * @return the handler
	 */
	protected Handler getHandler() {
		return handler;
	}

	private DefaultHandler parser = null;

	/**
	 * Sets parser to run on results
	 * 
	 * @param parser
	 *            is an instance of a valid DefaultHandler, with overriden
	 *            methods
	 */
	protected void setParser(DefaultHandler parser) {
		this.parser = parser;
	}

	/**
	 * @return the current parser
	 */
	protected DefaultHandler getParser() {
		return parser;
	}

	/**
	 * Init class parser
	 */
	protected void initParser(String url) {
		// Any failure here, including a malformed URL, is only printed. The fields set so far stay
		// set and the rest stay null, so the later request fails with an exception instead.
		try {
			spf = SAXParserFactory.newInstance();
			sp = spf.newSAXParser();


			xr = sp.getXMLReader();
			// External entities resolve to nothing, so a response cannot pull in outside content
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			request = new HttpGet();

			final HttpParams httpParameters = new BasicHttpParams();
			// Both the connect timeout and the read timeout are 20000 ms, so a stalled server ends
			// the request after 20 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			
			client = new DefaultHttpClient(httpParameters);
			
			// The URI is set last, so an invalid URL still leaves the reader and client built but
			// the request has no target.
			request.setURI(new URI(url));


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Without a parser the response body is never read or parsed. Callers get no signal apart from
	 * the absence of an exception.
	 */
	protected void executeRequest() throws Exception{
		HttpResponse response = client.execute(request);
		
		if (getParser() != null) {
			xr.setContentHandler(getParser());
			xr.parse(new InputSource(response.getEntity().getContent()));

			

		}
		
	}
	
	/**
	 * The handler must be set with setHandler first; otherwise obtainMessage is called on null.
	 */
	protected void sendMessage(String tag, boolean valid){
		/*
		 * Prepare message
		 */
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("tag", tag);
		b.putBoolean("valid", valid);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	@Override
	public void run() {}

}
