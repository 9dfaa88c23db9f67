/*
 * Builds request URLs for a JSON webservice endpoint and sends GET and POST calls through a shared
 * ApiClient, which returns bolts Tasks. The setup method stores the server URL, customer id and
 * app id, and precomputes the id parameter string. Setup, or the copy constructor, must run before
 * any call that appends ids, because getUrlWithIds asserts that this string is set. ServerType
 * builds a base URL by joining the static staging or production URL with ENDPOINT.
 */
package pt.beware.common;

import android.support.annotation.NonNull;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Wrapper for the Beware webservice.
 */
public class BewareApi {

  public static final String BEWARE_ID = "00000000-0000-0000-0000-000000000000";
  /**
   * Must be assigned before ServerType.getURL is used, since getURL concatenates it with ENDPOINT.
   */
  public static String URL_STAGING;
  public static String URL_PRODUCTION;
  public static String ENDPOINT = "/handlers/JsonProtocolHandler.ashx";

  protected final String TAG = CodeUtils.getTag(getClass());
  protected String mUrl;
  protected String mCustomerId;
  protected int mAppId;

  /**
   * Rebuilt by every setup call and appended to requests by getUrlWithIds.
   */
  protected String mAppIdParameters;
  public final ApiClient client;
  public static final Pattern spacePattern = Pattern.compile(" ");

  public BewareApi(ApiClient client) {
    this.client = client;
  }

  // Copy constructor for inheritance
  public <T extends BewareApi> BewareApi(T other) {
    this.client = other.client;
    // Routing through setup rebuilds mAppIdParameters and logs the values again, rather than just
    // copying fields.
    setup(other.mUrl, other.mCustomerId, other.mAppId);
  }

  public PushNotificationApi getPushNotificationAPI() {
    return new PushNotificationApi(this);
  }

  public void setup(String url, String customerId, int appId) {
    mUrl = url;
    mCustomerId = customerId;
    mAppId = appId;
    // For example, appId 7 and customerId "abc" give "applicationId=7;customerId=abc;".
    mAppIdParameters = "applicationId=" + appId + ";customerId=" + customerId + ";";

    Log.put("Server", mUrl);
    Log.put("Params", mAppIdParameters);
  }

  /**
   * @return "applicationId=N;customerId=uuid;"
   */
  public String getAppIdCustomerIdParameters() {
    return mAppIdParameters;
  }

  public int getAppId() {
    return mAppId;
  }

  public static enum ServerType {
    PRODUCTION, STAGING;

    public String getURL() {
      String url = this == STAGING ? URL_STAGING : URL_PRODUCTION;
      return url + ENDPOINT;
    }

    public static ServerType isProd(boolean prod) {
      return prod ? PRODUCTION : STAGING;
    }
  }

  public void setup(@NonNull ServerType server, @NonNull String customerId, int appId) {
    setup(server.getURL(), customerId, appId);
  }

  public void setServer(@NonNull ServerType server) {
    // Only the URL changes; the previously set customer and app ids stay in mAppIdParameters.
    mUrl = server.getURL();
  }

  public void setUseProdServer(boolean prodServer) {
    mUrl = ServerType.isProd(prodServer).getURL();
  }

  public void setUser(@NonNull String customerId, int appId) {
    // Keeps the current URL and rebuilds the id parameters.
    setup(mUrl, customerId, appId);
  }

  public String getUrlWithIds(@NonNull String params) {
    Assert.assertNotNull(mAppIdParameters);
    // For example, params "a=1" become "a=1;applicationId=7;customerId=abc;" before being wrapped
    // by getUrl.
    return getUrl(params + ";" + mAppIdParameters);
  }

  public String getUrl() {
    return mUrl;
  }

  public String getUrl(@NonNull String params) {
    Assert.assertNotNull(mUrl);
    Assert.assertNotNull(params);
    // Spaces anywhere in the result, base URL included, become %20; params "a b" yield base +
    // "?Request=[a%20b]".
    return spacePattern.matcher(mUrl + ("?Request=[" + params + "]")).replaceAll("%20");
  }

  public <T> Task<T> get(String params, Class<T> resultClass) {
    return get(params, resultClass, false);
  }

  public <T> Task<T> get(String params, Class<T> resultClass, boolean safe) {
    return client.get(getUrlWithIds(params), resultClass, safe);
  }

  public <T> Task<T> getWithoutIds(String params, Class<T> resultClass) {
    return getWithoutIds(params, resultClass, false);
  }

  public <T> Task<T> getWithoutIds(String params, Class<T> resultClass, boolean safe) {
    // Same as get, but without the application and customer ids.
    return client.get(getUrl(params), resultClass, safe);
  }

  public <T> Task<T> getFromUrl(String url, Class<T> resultClass) {
    return getFromUrl(url, resultClass, false);
  }

  public <T> Task<T> getFromUrl(String url, Class<T> resultClass, boolean safe) {
    // The URL is passed as given, with no Request wrapping and no space encoding.
    return client.get(url, resultClass, safe);
  }

  public <T> Task<T> post(String parameters, Object postObject, Class<T> resultClass) {
    return client.post(getUrlWithIds(parameters), postObject, resultClass);
  }

  protected <T> Task<T> postWithoutIds(String parameters, Object postObject, final Class<T> resultClass) {
    return client.post(getUrl(parameters), postObject, resultClass);
  }

  public <T> Task<T> load(String directory, Class<T> resultClass) {
    return client.load(directory, resultClass);
  }

}
