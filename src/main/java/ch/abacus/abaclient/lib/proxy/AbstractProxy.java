package ch.abacus.abaclient.lib.proxy;

/**
 * The proxy chosen in the settings; see GlobalBase.getProxy.
 */
public abstract class AbstractProxy {
}
