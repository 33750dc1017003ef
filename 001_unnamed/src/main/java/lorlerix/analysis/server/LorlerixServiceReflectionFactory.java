/*
 * Produces a separate LorlerixService that talks to the same endpoint as a given one. On each
 * create, it reads by reflection the private agent and version fields of the service's request
 * factory and the URL and HTTP client of its client. It builds a new service from these values and
 * then tries to copy the proxy host, port and first stored credentials onto it.
 */
package lorlerix.analysis.server;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.lorlerix.agent.api.dispatch.RequestFactory;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceClientImpl;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public class LorlerixServiceReflectionFactory implements LorlerixServiceFactory  {

    LorlerixService lorlerixService;

    public LorlerixServiceReflectionFactory(LorlerixService lorlerixService) {
        this.lorlerixService = lorlerixService;
    }

    /**
     * getDeclaredField looks only at the object's runtime class, not its superclasses. Because the
     * cast is unchecked, a wrong target type fails with ClassCastException at the caller's
     * assignment.
     */
    private <T,W> T getField(W obj, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = obj.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return (T) field.get(obj);
    }

    @Override
    public LorlerixService create() {
        return cloneService(lorlerixService);
    }

    private LorlerixService cloneService(LorlerixService lorlerixService) {
        try {
            RequestFactory requestFactory = lorlerixService.getRequestFactory();
            // A client of another class throws ClassCastException here, which the catch below does
            // not handle.
            WssServiceClientImpl client = (WssServiceClientImpl) lorlerixService.getClient();
            String agent = getField(requestFactory, "agent");
            String agentVersion = getField(requestFactory, "agentVersion");
            String pluginVersion = getField(requestFactory, "pluginVersion");
            String serviceUrl = getField(client, "serviceUrl");
            CloseableHttpClient clientFromParent = getField(client, "httpClient");
            LorlerixService serviceCopy = new LorlerixService(agent, agentVersion, pluginVersion, serviceUrl);
            // Any failure while copying the proxy, such as a missing field, another route planner
            // type or a null proxy, is logged and the copy is returned without a proxy.
            try {
                DefaultProxyRoutePlanner routePlanner = getField(clientFromParent, "routePlanner");
                HttpHost proxy = getField(routePlanner, "proxy");
                BasicCredentialsProvider credentialsProvider = getField(clientFromParent, "credentialsProvider");
                ConcurrentHashMap<AuthScope, Credentials> credMap = getField(credentialsProvider, "credMap");
                String userName = null;
                String password = null;
                String hostName = proxy.getHostName();
                int port = proxy.getPort();
                // With several stored credentials, only the first in the map's unspecified
                // iteration order is used. With none, the user name and password stay null.
                if (!credMap.isEmpty()) {
                    Map.Entry<AuthScope, Credentials> authScopeCredentialsEntry1 = credMap.entrySet().stream().findFirst().get();
                    UsernamePasswordCredentials value = (UsernamePasswordCredentials) authScopeCredentialsEntry1.getValue();
                    userName = value.getUserName();
                    password = value.getPassword();
                }
                serviceCopy.getClient().setProxy(hostName, port, userName, password);
            } catch (Exception e) {
                LoggerQueueSingleton.getInstance().infoWithDebug("checkVulnerabilitiesResult  no proxy"  , FSAgentServer.class);
            }
            return serviceCopy;

        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException("Couldn't clone WhitesouceService", e);
        }
    }

}
