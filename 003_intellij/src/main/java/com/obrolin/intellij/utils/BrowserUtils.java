/*
 * Builds web addresses on the connector's base address and opens them in the system browser
 * through the platform's BrowserUtil. A code fragment is sent by its concrete type to either a
 * scenario page or a snippet page. A cross-reference lookup goes to a find-usages page whose query
 * string carries the class name, the method name and the signature, each URL-encoded as UTF-8.
 */
package com.obrolin.intellij.utils;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.service.connector.ConnectorSettings;
import com.obrolin.service.model.CodeFragment;
import com.obrolin.service.model.Scenario;
import com.obrolin.service.model.Snippet;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;

public class BrowserUtils {
    private static final String METHOD_PARAM = "&methodName=";
    private static final String SIGNATURE_PARAM = "&signature=";
    private static final String ENCODING = "UTF-8";

    public static void openBrowserAtScenario (@NotNull Scenario scenario) {
        String url = ConnectorSettings.getBase() + scenario.url();
        if (StringUtil.isNotEmpty(url)) {
            com.intellij.ide.BrowserUtil.browse(url);
        }
    }

    private static void openBrowserAtSnippet(@NotNull Snippet snippet) {
        String url = ConnectorSettings.getBase() + "/codebox/#/" + snippet.id() + "/full";
        if (StringUtil.isNotEmpty(url)) {
            com.intellij.ide.BrowserUtil.browse(url);
        }
    }
    public static void openBrowserAtURL (@NotNull String url) {
        if (StringUtil.isNotEmpty(url)) {
            com.intellij.ide.BrowserUtil.browse(url);
        }
    }


    public static void openBrowserAtCodeFragment(CodeFragment fragment) {
        // A fragment that is neither a Snippet nor a Scenario, null included, opens nothing.
        if (fragment instanceof Snippet) openBrowserAtSnippet((Snippet)fragment);
         else if (fragment instanceof Scenario) openBrowserAtScenario((Scenario) fragment);
    }

    public static void openBrowserAtCrossRef(@NotNull String codepack, XRefItem xref) {

        String xref_url = ConnectorSettings.getBase() + "/xref/#/"+ codepack + "/" + "findUsages";

        final String className = xref.getClassName();
        final String methodName = xref.getMethodName();
        // The signature is converted into the form the web page expects before it is encoded.
        final String methodSignature = PsiUtils.methodSignatureForWebfront(xref.getMethodSignature());
        ObrolinUtils.LOG.info("openBrowserAtCrossRef "+ xref_url+className);
        // With no class name the page opens without any query, and the method name and signature
        // are dropped even when present.
        if (StringUtil.isNotEmpty(className)) {
            try {
                // The query parameter comes first with "?", and the rest start with "&". For class
                // "Foo" and method "bar" with a null signature, the result ends in
                // "findUsages?query=Foo&methodName=bar&origin=IntelliJ".
                xref_url += "?query=" + URLEncoder.encode(className, ENCODING);
                if (methodName != null && StringUtil.isNotEmpty(methodName)) {
                    xref_url += METHOD_PARAM + URLEncoder.encode(methodName, ENCODING);
                }

                if (methodSignature != null) {
                    xref_url += SIGNATURE_PARAM + URLEncoder.encode(methodSignature, ENCODING);
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run;
                // if it did, the parameters added so far would stay.
                e.printStackTrace();
            }
            // Sits outside the try, so the origin is added whenever a class name is present.
            xref_url += "&origin=IntelliJ";
        }

        com.intellij.ide.BrowserUtil.browse(xref_url);

    }
}
