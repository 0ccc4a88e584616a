// Stand-in for IntelliJ IDEA: what the certificate manager does with a certificate it does not trust.
package com.intellij.util.net.ssl;

public enum UntrustedCertificateStrategy {
    REJECT
}
