// Stand-in for IntelliJ IDEA: the IDE's proxy selector (no proxy here: a direct connection, as the IDE answers).
package com.intellij.util.proxy;

import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class CommonProxy {
    private static final CommonProxy INSTANCE = new CommonProxy();

    public static CommonProxy getInstance() {
        return INSTANCE;
    }

    public List<Proxy> select(URL url) {
        return Collections.singletonList(Proxy.NO_PROXY);
    }
}
