/*
 * Sends an HTTP POST whose parameters go into the URL query string rather than a body, and returns
 * the response text for status 200 or an empty string otherwise. An https URL gets its client from
 * HttpClientUtils.wrapperHttpClient, and any other scheme gets a plain DefaultHttpClient with the
 * given timeouts and the compatibility cookie policy. A gzip-encoded response is decompressed and
 * read line by line through getHTMLContent; any other response is read whole by EntityUtils. IO
 * failures during the request are logged and rethrown.
 */
package kd.bos.message.service.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil
{
  private static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

  /**
   * Read from system properties, falling back to 3000 and 5000 ms when a property is unset or not
   * an integer.
   */
  private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3000);
  private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 5000);
  private static String SCHEME_HTTPS = "https";

  /**
   * Boolean.parseBoolean yields false when the property is unset or holds anything other than
   * "true" in any letter case.
   */
  private static Boolean mstTls12 = Boolean.parseBoolean(System.getProperty("httpclient.tsl12.enable"));

  /**
   * The connection timeout bounds connection setup, and the read timeout is set as the socket
   * timeout; both are in milliseconds.
   */
  private static HttpClient createHttpClient(int connectionTimeout, int readTimeout)
  {
    HttpClient client = new DefaultHttpClient();

    HttpParams httpParams = client.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
    HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
    return client;
  }

  public static String post(String url, Map<String, String> header, Map<String, Object> requestParam, int connectionTimeout, int readTimeout)
    throws IOException, URISyntaxException
  {
    String data = StringUtils.getEmpty();
    URIBuilder uriBuilder = new URIBuilder(url);

    // Null values are skipped, and every other value is added through String.valueOf, so {"id": 5}
    // appends "id=5" after any query the URL already has.
    if ((requestParam != null) && (requestParam.size() != 0)) {
      Iterator<String> iterator = requestParam.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        Object obj = requestParam.get(key);
        if (obj != null)
        {
          uriBuilder.addParameter(key, String.valueOf(obj));
        }
      }
    }
    HttpPost post = new HttpPost(uriBuilder.build());
    URI uri = post.getURI();

    HttpClient client = null;
    // The scheme is compared exactly as written in the URL, so only lower-case "https" takes this
    // branch.
    if (SCHEME_HTTPS.equals(uri.getScheme())) {
      client = HttpClientUtils.wrapperHttpClient(connectionTimeout, readTimeout);
      if (client == null)
      {
        // No request is sent when no https client is available, and the caller gets the empty
        // string.
        return data;
      }
    } else {
      client = createHttpClient(connectionTimeout, readTimeout);
      HttpClientParams.setCookiePolicy(client.getParams(), "compatibility");
    }

    try
    {
      if ((header != null) && (header.size() != 0)) {
        Iterator<String> iterator = header.keySet().iterator();
        while (iterator.hasNext()) {
          String key = iterator.next();
          // setHeader replaces any header already set under the same name.
          post.setHeader(key, header.get(key));
        }
      }

      HttpResponse response = client.execute(post);
      // Any status other than 200 leaves data as the empty string.
      if (response.getStatusLine().getStatusCode() == 200) {
        HttpEntity resEntity = response.getEntity();
        Header respHeader = resEntity.getContentEncoding();

        // The Content-Encoding value is matched case-insensitively against gzip and x-gzip.
        if ((respHeader == null) || (
          (!"gzip".equalsIgnoreCase(respHeader.getValue())) && 
          (!"x-gzip".equalsIgnoreCase(respHeader.getValue())))) {
          data = EntityUtils.toString(resEntity);
        } else {
          GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
          InputStream in = gzipEntity.getContent();
          data = getHTMLContent(in);
        }
      }
    } catch (IOException ex) {
      logger.warn("Http post error", ex);
      throw ex;
    } finally {
      // Runs after success and after a rethrown IOException, so the connection is freed either
      // way.
      post.releaseConnection();
    }

    return data;
  }

  private static String getHTMLContent(InputStream in)
  {
    StringBuffer sb = new StringBuffer();
    // Decodes with the platform default charset, and readLine drops line terminators, so "a\nb"
    // comes back as "ab".
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    try {
      String line = null;
      while ((line = br.readLine()) != null)
        sb.append(line);
    }
    catch (IOException e) {
      // A read failure is logged, and the text read so far is still returned.
      logger.error("getHTMLContent error", e);
    } finally {
      try {
        br.close();
      } catch (IOException e) {
        logger.error("getHTMLContent error", e);
      }
    }
    return sb.toString();
  }
}
