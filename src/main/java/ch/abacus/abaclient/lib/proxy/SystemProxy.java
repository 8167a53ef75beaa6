package ch.abacus.abaclient.lib.proxy;

/**
 * Uses the proxy settings of the operating system (java.net.useSystemProxies).
 */
public class SystemProxy extends AbstractProxy {
}
