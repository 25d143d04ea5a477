/*
 * Wraps each server endpoint in a static method that puts named fields into a form-encoded POST,
 * sends it through sendHttpRequest and reads the reply through getStringResult, which keeps only
 * the first line of a 200 response. Most callers parse that line as a JSON object and pick out one
 * key. Network, status and parsing failures are caught inside each method and turned into a
 * fallback value (null, false, an empty list, "none" or one of the status constants) instead of
 * being thrown. Many calls also send the current language code from Utilities. Every request uses
 * a freshly built client with 30 second timeouts.
 */
package org.zenbevio.dailyword.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zenbevio.dailyword.Utilities;
import org.zenbevio.dailyword.contracts.Favorite;
import org.zenbevio.dailyword.contracts.Meditation;

/**
 * Provides utility methods for communicating with the server.
 */
final public class NetworkUtilities {

    // Status values returned by authenticate and getAuth.
    public static final String HTTP_AUTHENTICATED = "http_authenticated";
    /**
     * Returned when the server answered but did not grant access: a "false" or empty token in
     * authenticate, or "access" false in getAuth.
     */
    public static final String HTTP_FAILED_AUTH = "http_failed_auth";
    /**
     * Returned when no usable reply came back: no response at all, or a reply that could not be
     * read or parsed.
     */
    public static final String HTTP_NO_RESPONSE = "http_no_response";

    /** Base URL of the API server; the system property "dailyword.api.url" points it elsewhere. */
    private static final String BASE_URL = System.getProperty("dailyword.api.url", "https://www.devotional.example/api/devotional");

    /** URI for auth calls. */
    private static final String AUTH_URI = BASE_URL + "/authorize.json";

    /** URI for login call. */
    private static final String LOGIN_URI = BASE_URL + "/login.json";

    /** URI for word call. */
    private static final String WORD_URI = BASE_URL + "/word.json";

    /** URI for meditation audios call. */
    private static final String MEDITATION_AUDIO_URI = BASE_URL + "/get-meditation-audio.json";

    /** URI for search call. */
    private static final String SEARCH_URI = BASE_URL + "/search.json";

    /** URI for get-favorites call. */
    private static final String GET_FAV_URI = BASE_URL + "/get-favorites.json";

    /** URI for add-favorite call. */
    private static final String ADD_FAV_URI = BASE_URL + "/add-favorite.json";

    /** URI for remove-favorite call. */
    private static final String REMOVE_FAV_URI = BASE_URL + "/remove-favorite.json";

    /** URI for get-last-date call. */
    private static final String GET_LAST_DATE_URI = BASE_URL + "/get-last-date.json";

    /** URI for is-favorite call. */
    private static final String IS_FAV_URI = BASE_URL + "/is-favorite.json";

    /** URI for get-email-pref call. */
    private static final String EMAIL_PREF_URI = BASE_URL + "/get-email-pref.json";

    /** URI for update-email-pref call. */
    private static final String UPDATE_EMAIL_URI = BASE_URL + "/update-email-pref.json";

    /**
     * URI for the forgot-password request call.
     */
    private static final String FORGOT_PASS_URI = BASE_URL + "/forgot-password-request.json";

    /** URI for forgot-username call. */
    private static final String FORGOT_USER_URI = BASE_URL + "/forgot-username.json";

    /**
     * 30 * 1000 = 30000 ms, applied to connecting, to waiting for socket data, and to waiting for
     * a connection from the connection manager.
     */
    private static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;

    // The login HTTP POST field names.
    private static final String POST_USERNAME = "loginid";

    /**
     * Only the login call sends the name under "username"; every other per-user call sends it
     * under "loginid" through POST_USERNAME.
     */
    private static final String POST_LOGIN_USERNAME = "username";
    private static final String POST_PASSWORD = "password";
    private static final String POST_TOKEN = "token";
    private static final String POST_NID = "nid";
    private static final String POST_KEYWORDS = "keywords";
    private static final String POST_PAGE = "page";
    private static final String POST_LANGUAGE = "language";
    private static final String POST_PREFERNCE = "preference";

    /**
     * Sent only by forgotUsername, which identifies the account by email address instead of login
     * ID.
     */
    private static final String POST_EMAIL = "email";

    /**
     * Creates an HttpClient with the request timeouts set.
     */
    public static HttpClient getHttpClient() {
        // A new client is built for every request, so no connections or cookies carry over from
        // one call to the next.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Returns the server's response, or null when execute throws an IOException such as a timeout
     * or an unreachable host. Callers either check for null or let the null reach a step that
     * throws inside their own try, which ends in their fallback value.
     */
    private static HttpResponse sendHttpRequest(ArrayList<NameValuePair> params, String URI) {
        HttpEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params);
        } catch (final UnsupportedEncodingException e) {
            // this should never happen.
            throw new IllegalStateException(e);
        }
        final HttpPost post = new HttpPost(URI);
        // The entity's form content type is copied into a request header so the server reads the
        // body as form fields.
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
        HttpResponse resp = null;

        try {
            resp = NetworkUtilities.getHttpClient().execute(post);
        } catch (IOException e) {
        }

        return resp;
    }

    /**
     * Connects to the server with the given username and password, returning
     * the authentication token.
     * 
     * @param username The user's username.
     * @param password The user's password.
     * @return The authentication token returned by the server, or
     *         HTTP_FAILED_AUTH / HTTP_NO_RESPONSE.
     */
    public static String authenticate(String username, String password) {
        // Example outcomes: a body of {"token":"abc"} returns "abc"; {"token":"false"} or
        // {"token":""} returns HTTP_FAILED_AUTH; a missing "token" key, a non-200 status or no
        // response returns HTTP_NO_RESPONSE.
        String authToken = null;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_LOGIN_USERNAME, username));
        params.add(new BasicNameValuePair(POST_PASSWORD, password));

        try {
            // Send request
            HttpResponse resp = sendHttpRequest(params, LOGIN_URI);

            if (resp != null) {
                // Get result of request
                String result = getStringResult(resp);

                // grab the token from the returned json
                final JSONObject obj = new JSONObject(result);
                // getString throws when "token" is absent, so a reply without the key is reported
                // as HTTP_NO_RESPONSE, not as a failed login.
                result = obj.getString("token");
  
                // The server signals a rejected login with the literal string "false" in place of
                // a token.
                if (!result.equals("false")) {
                    authToken = result;
                }
                else {
                    authToken = null;
                }
                
                // If there is no token, then return the failed login code.
                if( authToken==null || authToken.length()==0){
                    authToken = HTTP_FAILED_AUTH;
                }
            } else {
                authToken = HTTP_NO_RESPONSE;
            }

        } catch (final Exception e) {
            // A non-200 status also lands here, because getStringResult then returns null and
            // building the JSONObject fails.
            authToken = HTTP_NO_RESPONSE;
        }

        return authToken;
    }

    /**
     * Connects to the server for the specified date.
     * 
     * @param date - The date to query.
     * @param language - The language of the word.
     * @return The raw response, or null
     */
    public static String getWordByDate(String date, String language) {

        // Unlike the other calls, the reply is returned as the raw first line of the body without
        // JSON parsing; it stays null when the status is not 200 or reading fails.
        String result = null;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("date", date));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, WORD_URI);

            result = getStringResult(resp);

        } catch (Exception e) {

        }

        return result;

    }

    /**
     * Returns the trimmed first line of the body only for a 200 response, and null otherwise. It
     * also returns null when the entity or its stream is missing, or when the body is empty,
     * because the trim on a null line throws and the catch leaves finalResult unset. A null resp
     * ends the same way.
     */
    private static String getStringResult(HttpResponse resp) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        String finalResult = null;

        try {

            String result = null;

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = resp.getEntity();
                if (entity != null) {
                    inputStream = entity.getContent();
                }

                // Only the first line of the response is read
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    result = reader.readLine().trim();
                }
            }

            // finalResult is assigned only after the read succeeds, so any exception above leaves
            // the method returning null.
            finalResult = result;

        } catch (IOException e) {

        } catch (Exception e) {

        } finally {

            // Exceptions while closing are ignored, so a value already read is still returned.
            try {
                inputStream.close();
                reader.close();
            } catch (Exception e) {

            }

        }

       return finalResult;
    }

    public static String getEmailDelivery( String loginID ) {

        // Stays "none" when the request fails, the reply is not JSON, or the "emailPreference" key
        // is missing.
        String result = "none";

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair( POST_USERNAME, loginID));

        try {

            HttpResponse resp = sendHttpRequest(params, EMAIL_PREF_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            result = obj.getString("emailPreference");

        } catch (Exception e) {

        }

        return result;
    }
    
    public static ArrayList<Meditation> getMeditations() {
        JSONArray meditations = null;
        // The language is read once, so the request and every Meditation built from the reply
        // carry the same code.
        String language = Utilities.getLanguageCode();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, MEDITATION_AUDIO_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            // A missing or non-array "meditations" value leaves the array null, and the method
            // then returns an empty list rather than null.
            meditations = obj.getJSONArray("meditations");

        } catch (Exception e) {

        }

        ArrayList<Meditation> meditationsList = new ArrayList<Meditation>();

        if (meditations == null) {
            return meditationsList;
        }

        // A row that lacks "title" or "path" is skipped on its own; the other rows are still added
        // in server order.
        for (int i = 0; i < meditations.length(); i++) {
            try {
                JSONObject row = meditations.getJSONObject(i);
                
                String title = row.getString("title");
                String path = row.getString("path");
                
                Meditation meditation = new Meditation();
                meditation.setTitle(title);
                meditation.setPath(path);
                meditation.setLanguage(language);
                meditationsList.add(meditation);
                
            } catch (Exception e) {

            }

        }

        return meditationsList;
    }
    
    public static ArrayList<Favorite> search( String keywords ) {
        // The search is sent as page "0"; page numbers travel as strings.
        return search( keywords, "0" );
    }

    public static ArrayList<Favorite> search( String keywords, String page ) {

        JSONArray results = null;
        String language = Utilities.getLanguageCode();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_KEYWORDS, keywords));
        params.add(new BasicNameValuePair(POST_PAGE, page));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, SEARCH_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            results = obj.getJSONArray("results");

        } catch (Exception e) {

        }

        // Callers always get a list: empty on any failure, never null.
        ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();

        if (results == null) {
            return favoritesList;
        }

        // Each row needs all five keys; a row missing any of them is dropped and the loop
        // continues with the next.
        for (int i = 0; i < results.length(); i++) {

            try {

                JSONObject row = results.getJSONObject(i);

                String date = row.getString("date");
                String formattedDate = row.getString("formattedDate");
                String word = row.getString("word");
                String affirmation = row.getString("affirmation");
                String nodeID = row.getString("nid");

                Favorite favorite = new Favorite(date, formattedDate,
                        word, affirmation, nodeID, Utilities.getLanguageCode());

                favoritesList.add(favorite);

            } catch (Exception e) {

            }

        }

        return favoritesList;

    }

    /**
     * Fetches the user's favorites in the current language.
     * 
     * @param loginId - The user's login ID
     * @return The favorites, or null
     */
    public static JSONArray getFavorites(String loginId) {

        // The favorites are filtered by the language current at call time, so switching languages
        // changes which favorites come back.
        String language = Utilities.getLanguageCode();

        JSONArray result = null;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_USERNAME, loginId));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, GET_FAV_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            // The array is returned unparsed, and any failure yields null instead of an empty
            // array.
            result = obj.getJSONArray("favorites");

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Fetches the last date available on the server.
     * 
     * @return The last available date, or null
     */
    public static String getLastDateAvailable() {

        // The request carries no fields, so an empty form body is posted.
        String result = null;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        try {

            HttpResponse resp = sendHttpRequest(params, GET_LAST_DATE_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            result = obj.getString("date");

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Never returns null: the boxed result starts as false and both the inner and outer catch
     * leave it false.
     */
    public static Boolean isFavorite(String loginId, String nid) {

        Boolean result = false;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_USERNAME, loginId));
        params.add(new BasicNameValuePair(POST_NID, nid));

        try {

            HttpResponse resp = sendHttpRequest(params, IS_FAV_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            try {
                // A missing or non-boolean "isFavorite" value is caught here, so only an explicit
                // true from the server marks the item as a favorite.
                result = obj.getBoolean("isFavorite");
            } catch (Exception e) {
                result = false;
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Adds a favorite for the user.
     * 
     * @param loginId - The user's login ID
     * @param nodeID - The node ID of the favorite
     * @return success status
     */
    public static boolean addFavorite(String loginId, String nodeID) {

        // Success is judged only by a 200 status, and the body is never read; a null response
        // throws on the status check, which the catch turns into false.
        boolean result = false;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The favorite is stored under the current language, whereas removeFavorite takes the
        // language from its caller.
        String language = Utilities.getLanguageCode();

        params.add(new BasicNameValuePair(POST_USERNAME, loginId));
        params.add(new BasicNameValuePair(POST_NID, nodeID));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, ADD_FAV_URI);

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = true;
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Removes a favorite of the user.
     * 
     * @param loginId - The user's login ID
     * @param nodeID - The node ID of the favorite
     * @param language - The language of the favorite
     * @return success status
     */
    public static boolean removeFavorite(String loginId, String nodeID,
            String language) {

        boolean result = false;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_USERNAME, loginId));
        params.add(new BasicNameValuePair(POST_NID, nodeID));
        // The caller supplies the language, so a favorite can be removed under the language it was
        // stored with, even when that differs from the current one.
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        try {

            HttpResponse resp = sendHttpRequest(params, REMOVE_FAV_URI);

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = true;
            }

        } catch (Exception e) {

        }

        return result;
    }

    public static boolean forgotPassword(String username) {

        String language = Utilities.getLanguageCode();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_USERNAME, username));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        boolean result = false;

        try {

            HttpResponse resp = sendHttpRequest(params, FORGOT_PASS_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            // org.json's getBoolean accepts either a JSON boolean or the strings "true" and
            // "false"; any other value throws and leaves the result false.
            result = obj.getBoolean("result");

        } catch (Exception e) {
        }

        return result;
    }

    public static boolean forgotUsername(String emailAddress) {

        String language = Utilities.getLanguageCode();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_EMAIL, emailAddress));
        params.add(new BasicNameValuePair(POST_LANGUAGE, language));

        boolean result = false;

        try {

            HttpResponse resp = sendHttpRequest(params, FORGOT_USER_URI);

            String resultTmp = getStringResult(resp);

            final JSONObject obj = new JSONObject(resultTmp);

            // As in forgotPassword, the server's "result" flag is returned, and every failure path
            // leaves it false.
            result = obj.getBoolean("result");
            
        } catch (Exception e) {
        }

        return result;
    }

    public static Boolean setEmailDelivery(String loginId, String delivery) {

        // A 200 status gives true and any other status gives false; a null response throws on the
        // status check and the catch keeps the initial false.
        Boolean result = false;

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_USERNAME, loginId));
        // The preference string is passed through unchecked; getEmailDelivery reads the stored
        // value back from "emailPreference".
        params.add(new BasicNameValuePair(POST_PREFERNCE, delivery));

        try {

            HttpResponse resp = sendHttpRequest(params, UPDATE_EMAIL_URI);

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Connects to the server with the given auth token, returning the
     * authentication status.
     * 
     * @param token - The authentication token.
     * @return The authentication status.
     */
    public static String getAuth(String token) {

        // Example outcomes: {"access":true} gives HTTP_AUTHENTICATED, {"access":false} gives
        // HTTP_FAILED_AUTH, and a missing key, non-200 status or unparseable reply gives
        // HTTP_NO_RESPONSE.
        String result = HTTP_NO_RESPONSE;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair(POST_TOKEN, token));

        try {

            // Send request
            HttpResponse resp = sendHttpRequest(params, AUTH_URI);

            // Sort out response
            if (resp == null) {
                result = HTTP_NO_RESPONSE;
            } else {
                // Get result of request
                String resultTmp = getStringResult(resp);

                final JSONObject obj = new JSONObject(resultTmp);

                Boolean access;

                // getBoolean throws when "access" is absent or not boolean-like, which sends
                // control to the catch and HTTP_NO_RESPONSE.
                access = obj.getBoolean("access");

                if (access) {
                    result = HTTP_AUTHENTICATED;
                } else {
                    result = HTTP_FAILED_AUTH;
                }
            }

        } catch (final Exception e) {
            result = HTTP_NO_RESPONSE;
        }

        return result;
    }

    /**
     * Not instantiable; all methods are static.
     */
    private NetworkUtilities() {
    }
}
