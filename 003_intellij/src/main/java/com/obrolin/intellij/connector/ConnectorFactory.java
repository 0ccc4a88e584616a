package com.obrolin.intellij.connector;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.connector.ServiceConnector;

public class ConnectorFactory {
    /**
     * Call only after ObrolinMain has read the HTTP settings; before that, useProxy is false.
     */
    public static ServiceConnector getInstance() {
        if (ObrolinMain.useProxy()) {
            ObrolinUtils.LOG.info("===Using Proxy===");
            return CachedProxyServiceConnector.instance();
        } else {
            return CachedServiceConnector.instance();
        }
    }
}
