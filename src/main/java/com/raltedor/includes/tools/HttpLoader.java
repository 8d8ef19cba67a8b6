/*
 * Builds and sends HTTP requests to the app's API, and downloads images, documents and zip files.
 * For a request, the caller sets the URL and method, adds parameters, files or a raw JSON body,
 * then calls load, or loadObject or loadArray, which parse the text load returns. For GET, load
 * puts the tenant token and encoded parameters in the query string; for other methods it sends
 * them as a body or multipart form. The static helpers open their own connection with both tokens
 * in the query and write to local storage. Several network failures end as an empty string, null
 * or false rather than an exception.
 */
package com.raltedor.includes.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.raltedor.MainApplication;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.exceptions.NetworkEmptyException;
import com.raltedor.components.exceptions.NetworkException;
import com.raltedor.includes.Const;
import com.raltedor.includes.documents.DocumentsDb;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class HttpLoader
{	
	// Values are turned to text with String.valueOf in load. Keys containing "[]" are expected to
	// hold lists and are expanded into one pair per element.
	public Bundle parameters = new Bundle();
    // Keyed by form field name. These are written only in the multipart branch of load.
    private HashMap<String, File> files = new HashMap<String, File>();
	// url is a path appended to the API base, and load appends the query string to this field in
	// place. When raw is non-empty and the method is not GET, raw becomes the request body and the
	// parameters move to the query.
	String url="",method="GET",raw = "";
	
	// When true, load adds the account token as parameter "token" unless the caller already set
	// one.
	Boolean show_auth_token = true;
	
	/**
	 * Constructeur
	 * @param String URL
	 * @param String Methode
	 */
	public HttpLoader(String url,String method)
	{
		this.url = url;
		this.method = method;
	}
	
	/**
	 * Définie un parametre String void addParameter(key,String)
	 * @param value (String)
	 */
	public void addParameter(String key,String value)		
	{
		parameters.putString(key,value);
	}
    
    /**
     * Définie un parametre Int void addParameter(key,Int)
     * @param value (Int)
     */
    public void addParameter(String key,Integer value)      
    {
    	parameters.putInt(key,value);
    }
    
    /**
     * Définie un parametre Double void addParameter(key,Double)
     * @param value (Double)
     */
    public void addParameter(String key,Double value)      
    {
    	parameters.putDouble(key,value);
    }

    public void addFile(String key,File file) {
        files.put(key, file);
    }
	
	// The key should contain "[]" for load to expand the list. Under any other key, the whole list
	// is sent as its String.valueOf text, so [1, 2] becomes "[1, 2]".
	public void addParameterIntegerList(String key,ArrayList<Integer> value)
	{
		parameters.putIntegerArrayList(key,value);
	}
	
	public void addParameterStringList(String key,ArrayList<String> value)
	{
		parameters.putStringArrayList(key,value);
	}
	
	// false stops load from adding the account token. The tenant token is still put in the query.
	public void setAuthToken(Boolean show_auth_token)
	{
		this.show_auth_token = show_auth_token;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	// Stored as JSON text. It is ignored for GET requests.
	public void setRaw(JSONArray raw)
	{
		this.raw = raw.toString();
	}
	
	public void setRaw(JSONObject raw)
	{
		this.raw = raw.toString();
	}
	
	/**
	 * Charge une image
	 * @param Integer Id de document
	 * @return Bitmap
	 */
	public static Bitmap loadImg(Integer img_id) throws Exception
	{
		HttpURLConnection httpconn = null;
		Bitmap bitmap = null;

		try
		{
			// Both tokens and the document id travel in the query string. Only an unknown host is
			// caught, giving null; other IOExceptions, such as an error status thrown by
			// getInputStream, reach the caller.
			URL url = new URL(Const.get_api_url() + "/images/file/?logtoken=" + Authenticator.getTenantToken() + "&token=" + Authenticator.getAccountToken() + "&id=" + img_id);
			
			httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setConnectTimeout(30000);
			httpconn.setReadTimeout(30000);
			InputStream is = httpconn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image, so callers must
			// handle null even on a successful transfer.
			bitmap = BitmapFactory.decodeStream(is);
			
			is.close();
			httpconn.disconnect();
		}
		catch(UnknownHostException e)
		{
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Charge un document et le stocke localement
	 * @param Integer Id de document
	 * @return Boolean success
	 */
	public static Boolean loadDoc(Integer id) throws Exception
	{
		Boolean	success = false;

		try
		{
			URL url = new URL(Const.get_api_url() + "/documents/file/?logtoken=" + Authenticator.getTenantToken() + "&token=" + Authenticator.getAccountToken() + "&id=" + id);
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
			
			httpconn.setConnectTimeout(30000); // Timeout de 30 secondes
			httpconn.setReadTimeout(30000); // Timeout de 30 secondes
			
            InputStream is = httpconn.getInputStream();

            // The destination comes from DocumentsDb, and any existing file at that path is
            // overwritten.
            File file = new File(DocumentsDb.getInstance().docPath(id));
			
            if(!file.exists()) file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024*1024]; // 1MO
            
            int n;

            try
            {
                // success turns true only after at least one byte is written, so an empty response
                // body leaves it false and the file is deleted below.
                while((n = is.read(buf)) > 0)
                {
                    fos.write(buf,0,n);
                    success = true;
                }
            }
            catch(IOException e)
            {
                // On a read or write failure, streams are closed, the partial file is deleted and
                // the IOException is rethrown to the caller rather than turned into false.
                fos.close();
                try { is.close(); } catch(IOException ignored) {}
                httpconn.disconnect();
                file.delete();
                throw e;
            }
            
            is.close();
            fos.close();
            httpconn.disconnect();
			
			if(!success)
			{
				file.delete();
				success = false;				
			}
		}
		catch(UnknownHostException e)
		{
			success = false;
		}

		return success;
	}
    
    /**
     * Charge un fichier Zip et le place dans tmp
     * @param raw_url
     * @return chemin du fichier, ou chaine vide en cas d'échec
     */
	public static String loadZip(String raw_url) throws Exception
	{
		// response holds the target path under getTmpDir and is set to "" on any failure. The
		// finally block relies on that to delete the partial file.
		String response = getTmpDir() + Strings.getTimestamp() + ".zip";
		File file = new File(response);
		
		try
		{
			URL url = new URL(raw_url);
			
			Tools.verbose(raw_url);
			
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
			
			httpconn.setConnectTimeout(60000); // Timeout de 60 secondes
			httpconn.setReadTimeout(60000);
			
            InputStream is = httpconn.getInputStream();

            if(!file.exists()) file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            byte[] buf = new byte[1024*1024]; // 1MO
            
            int n;
            Boolean success = false;

            try
            {
                while((n = is.read(buf)) > 0)
                {
                    fos.write(buf,0,n);
                    success = true;
                }
            }
            catch(IOException e)
            {
                fos.close();
                try { is.close(); } catch(IOException ignored) {}
                httpconn.disconnect();
                // The rethrown IOException is caught by the IOException branch of this method's
                // outer try, so the caller gets "" and the finally block removes the file.
                throw e;
            }
            
            is.close();
            fos.close();
            httpconn.disconnect();
			
			if(!success)
			{
				file.delete();
				response = "";				
			}
		}
		catch(SSLException err) {response = "";} // Mauvaise url ( Regarder url Host )
		catch(UnknownHostException err) {response = "";} // Mauvaise url ( Regarder url Host )
		catch(SocketTimeoutException err) {response = "";} // Temps d'attente operation socket écoulé
		catch(SocketException err) {response = "";} // WiFi deconnecté en pleine operation
		catch(IOException err) {response = "";} // Autre erreur de transfert
		catch(Exception err)
		{
			// Only this catch-all branch logs. The specific network cases return "" silently.
			response = "";
			Tools.log("Load Zip",raw_url,err);
		}
		finally
		{
			// Runs after every catch branch and after an empty download, so no failed zip is left
			// in the tmp directory.
			if (response.equals("") && file.exists()) file.delete();
		}

		return response;
	}
	
    
    /**
     * Retourne un objet JSON depuis la réponse de l'url
     */
    public JSONObject loadObject() throws NetworkException,NetworkEmptyException
    {
	    try
	    {
			String response = load();
			// load returns "" on most caught failures, so both an empty body and a swallowed
			// network error surface here as NetworkEmptyException. Invalid JSON becomes
			// NetworkException.
			if(response == null || response.trim().equals("")) throw new NetworkEmptyException("Requete vide");
			return new JSONObject(response);
	    }
	    catch (JSONException err)
	    {
		    throw new NetworkException("Le résultat donnée par ventora n'est pas du json");
	    }
    }
    
    /**
     * Retourne un JSONArray depuis la réponse de l'url
     */
    public JSONArray loadArray() throws NetworkException,NetworkEmptyException
    {
	    try
	    {
			String response = load();
			// Same contract as loadObject, but the body must be a JSON array.
			if(response == null || response.trim().equals("")) throw new NetworkEmptyException("Requete vide");
			return new JSONArray(response);
	    }
	    catch (JSONException err)
	    {
			throw new NetworkException("Le résultat donnée par ventora n'est pas du json");
	    }
    }
	
	/**
	 * Charge les donnés, en ajoutant le token automatiquement dans les paremetre post
	 * @return String Réponse
	 */
	public String load() throws NetworkException
	{
		// Every caught failure below resets response to "", so callers cannot tell an empty body
		// from a transfer error by value alone.
		String response = "";
		
		// Checked before anything is built, so no token is added and url is unchanged when
		// offline.
		if(!Tools.isConnected()) throw new NetworkException("Connexion indisponible.");
		
		try
		{

			// The token is stored in the parameters Bundle itself, so it stays on this instance.
			if(show_auth_token && !parameters.containsKey("token")) addParameter("token",Authenticator.getAccountToken());
			
			ArrayList<String> pairs = new ArrayList<String>();
			
			for(String key : parameters.keySet())
			{
				// List keys keep their name unencoded and get one pair per element. For example,
				// key "ids[]" with [3, 7] gives "ids[]=3" and "ids[]=7". A non-list value under
				// such a key is dropped.
				if(key.indexOf("[]") != -1)
				{
					Object eltlst = parameters.get(key);
					if(eltlst instanceof ArrayList)
					{
						for(int i = 0;i < ((ArrayList<String>)eltlst).size();i++)
						{
							pairs.add(String.format("%s=%s",key,URLEncoder.encode(String.valueOf(((ArrayList)eltlst).get(i)),"UTF-8"),"UTF-8"));
						}
					}
				}
				else
				{
					// Both key and value are URL-encoded. An Integer 5 becomes "5", and a Double
					// becomes its Java text form.
					pairs.add(String.format("%s=%s",URLEncoder.encode(key,"UTF-8"),URLEncoder.encode(String.valueOf(parameters.get(key)),"UTF-8")));
				}
			}
				
			// data is the url-encoded form string, for example "a=1&token=…". It is later either
			// put in the query or written as the body.
			String data = Strings.join(pairs,"&");

			String logtoken = Authenticator.getTenantToken();
			
			// logtoken only selects the base URL passed to Const.get_api_url. The query string
			// always carries Authenticator.getTenantToken().
			if(url == "/") logtoken = parameters.getString("logtoken");
			
			// For example, GET on "/orders" with data "id=4" becomes
			// "/orders?logtoken=<tenant>&id=4". A non-GET request with raw puts the parameters in
			// the query and the JSON in the body. Without raw, only the tenant token goes in the
			// query, and the parameters are sent in the body below.
			if(method.equals("GET"))
			{
				url += "?logtoken=" + Authenticator.getTenantToken() + ((data.equals("")) ? "" : "&" + data);
			}
			else
			{
				if(!raw.equals(""))
				{
					url += "?logtoken=" + Authenticator.getTenantToken() + ((data.equals("")) ? "" : "&" + data);
					data = raw;
				}
				else
				{
					url += "?logtoken=" + Authenticator.getTenantToken();
				}
			}
			
			// Les tokens sont masqués dans les logs
			Tools.verbose(method + " : " + Const.get_api_url(logtoken) + url.replaceAll("token=[^&]*","token=***"));
			
			URL Murl = new URL(Const.get_api_url(logtoken) + url);
			HttpURLConnection con= (HttpURLConnection)Murl.openConnection();
			
			con.setRequestProperty("Accept-Charset","UTF-8");
			con.setRequestProperty("Connection","Keep-Alive");
			con.setRequestProperty("Cache-Control","no-cache");
			
			con.setUseCaches(false);
			con.setDoInput(true);
			
			// Any other method string sets nothing, so HttpURLConnection keeps its default GET and
			// no body is written.
			if(method.equals("GET"))
			{
				con.setRequestMethod("GET");
			}
			else if(method.equals("POST"))
			{
				con.setRequestMethod("POST");
				con.setDoOutput(true);
			}
			else if(method.equals("PUT"))
			{
				con.setRequestMethod("PUT");
				con.setDoOutput(true);
			}
			else if(method.equals("DELETE"))
			{
				// DELETE is sent as a POST carrying an override header, so it can have a body.
				con.setRequestProperty("X-HTTP-Method-Override","DELETE");
				con.setRequestMethod("POST");
				con.setDoOutput(true);
			}
			
			if(method.equals("PUT") || method.equals("POST") || method.equals("DELETE"))
			{
				// With raw, PUT or DELETE, data is written unchanged, either as raw JSON or as the
				// url-encoded pairs. Only POST without raw uses the multipart form.
				if(!raw.equals("") || method.equals("PUT") || method.equals("DELETE"))
				{
					DataOutputStream buffer = new DataOutputStream(con.getOutputStream());
				
					buffer.write(data.toString().getBytes("UTF-8"));

					buffer.flush();
					buffer.close();
				}				
				else
				{
					String boundary = "*****";
				    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    DataOutputStream dos = new DataOutputStream(con.getOutputStream());

                    // Values were URL-encoded, so an "&" or "=" inside them is escaped and these
                    // splits recover each pair. Each value is decoded back into a text/plain part,
                    // while keys stay in their encoded form.
                    String[] pairlst = data.split("&");

                    for (String pairstr : pairlst) {

                        String[] pair = pairstr.split("=");

                        dos.writeBytes("--" + boundary + "\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + pair[0] + "\"\n");
                        dos.writeBytes("Content-Type: text/plain; charset=" + "UTF-8\n");
                        dos.writeBytes("\n");
                        dos.writeBytes((pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "") + "\n");
                        dos.flush();
                    }

					// File parts follow the text parts. Each is streamed in 4096-byte chunks under
					// its map key with the file's own name.
					if (files.size() > 0 && (method.equals("PUT") || method.equals("POST")))
					{
                    	for(Map.Entry<String, File> file : files.entrySet())
                    	{
                    		String filename = file.getValue().getName();

                    		dos.writeBytes("--" + boundary + "\n");
							dos.writeBytes("Content-Disposition: form-data; name=\"" + file.getKey() + "\";filename=\"" + filename + "\"\n");
					        dos.writeBytes("\n");

				            FileInputStream fileInputStream = new FileInputStream(file.getValue());

				            int bytesRead, maxBufferSize = 4096;
				            byte[] buffer = new byte[maxBufferSize];
				            
				            try
				            {
				                while((bytesRead = fileInputStream.read(buffer)) != -1) dos.write(buffer, 0, bytesRead);
				            }
				            catch(IOException e)
				            {
				                // Closes the file and the output, drops the connection and
				                // rethrows. The IOException branch at the end of load then turns
				                // this into "".
				                fileInputStream.close();
				                try { dos.close(); } catch(IOException ignored) {}
				                con.disconnect();
				                throw e;
				            }

				            dos.flush();
				            fileInputStream.close();
						}
                    }

					// The closing boundary marks the end of the multipart body.
					dos.writeBytes("\n");
                    dos.writeBytes("--" + boundary + "--" + "\n");
                    dos.flush();
                    dos.close();
				}
			}
			
			// Token values in the logged body are masked in the same way as in the URL.
			Tools.verbose("data : " + data.replaceAll("token=[^&]*","token=***"));
			
			int status = con.getResponseCode();
			BufferedReader in = null;
			
			// A non-2xx status is read from the error stream, so the server's error body is
			// returned as the response instead of raising an exception.
			if(200 <= status && status <= 299)
			{
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			}
			else
			{
				in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}
			
		    String line = "";
			
		    while((line = in.readLine()) != null) response += line + "\n";
		    
			in.close();
			Tools.verbose("REPONSE : " + response);
			con.disconnect();
		}
		catch(InterruptedIOException err) {response = "";} // Un problème au niveau de la connexion
		catch(SSLException err) {Tools.log(err.getMessage()); response = "";} // Mauvaise url ( Regarder url Host )
		catch(UnknownHostException err) {Tools.log(err.getMessage()); response = "";} // Mauvaise url ( Regarder url Host )
		catch(SocketException err) {throw new NetworkException("Connexion indisponible ( socket )");} // WiFi deconnecté en pleine operation
		catch(IOException err) {Tools.log(err.getMessage()); response = "";} // Autre erreur de transfert
		catch(Exception err) {Tools.log("HTTPloader",err.getMessage(),err); response = "";}

		return response;
	}
	

	// Points to a "tmp" folder under the app's internal files directory and creates it if it is
	// missing. The returned path ends with "/" so callers can append a file name directly.
	public static String getTmpDir()
	{
		String dir = MainApplication.getAppContext().getFilesDir() + "/tmp/";
		File dirr = new File(dir);
		if (!dirr.isDirectory())
		{
			dirr.mkdirs();
		}
		return dir;
	}


}
