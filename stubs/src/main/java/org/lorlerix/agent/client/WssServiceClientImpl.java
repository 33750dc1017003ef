package org.lorlerix.agent.client;

import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the vendor agent client's HTTP client (a separate library that can't be had here), written from this
 * project's calls: posts JSON to the service URL; the fields serviceUrl and httpClient are read by name.
 */
public class WssServiceClientImpl {

    private final String serviceUrl;
    private CloseableHttpClient httpClient = HttpClientBuilder.create().build();

    public WssServiceClientImpl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setProxy(String host, int port, String user, String password) {
        HttpHost proxy = new HttpHost(host, port);
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        if (user != null) {
            credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(user, password));
        }
        httpClient = HttpClientBuilder.create().setRoutePlanner(new DefaultProxyRoutePlanner(proxy))
                .setDefaultCredentialsProvider(credentials).build();
    }

    /**
     * Posts the request as JSON to serviceUrl + path; an answer other than 200 is thrown with its body as the message.
     */
    <T> T post(String path, Object request, Class<T> resultType) throws WssServiceException {
        HttpPost post = new HttpPost(serviceUrl + path);
        post.setEntity(new StringEntity(new Gson().toJson(request), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new WssServiceException(body);
            }
            return new Gson().fromJson(body, resultType);
        } catch (IOException e) {
            throw new WssServiceException("Could not reach " + serviceUrl, e);
        }
    }
}
