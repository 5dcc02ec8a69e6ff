package salary.com;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the salary server. Its address is the "salary.server" system property, by default
 * the stand-in server on this machine (stubs/ShiftServer.java).
 */
public class ApiRequests {

    /*
     * Gets the user's ongoing shift: {"StartTime":"dd/MM/yyyy HH:mm"}, or an empty object when no
     * shift is ongoing. Returns null when the request fails.
     */
    public static JSONObject getData(String userGuid) {
    	try {
    		return new JSONObject(request("GET", userGuid));
    	} catch (IOException | JSONException e) {
    		return null;
    	}
    }
    
    /*
     * Sets the user's shift: starts one now when none is ongoing, ends the ongoing one otherwise.
     */
    public static String postData(String userGuid) {
    	try {
    		return request("POST", userGuid);
    	} catch (IOException e) {
    		return null;
    	}
    }
    
    /*
     * Sends a request for the user's shift and returns the first line of the response.
     */
    private static String request(String method, String userGuid) throws IOException {
    	String server = System.getProperty("salary.server", "http://localhost:8080");
    	URL url = new URL(server + "/shift?userId=" + URLEncoder.encode(userGuid, "UTF-8"));
    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    	connection.setRequestMethod(method);
    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
    		return reader.readLine();
    	} finally {
    		connection.disconnect();
    	}
    }
}
