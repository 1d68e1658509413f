// Stand-in for the network proxy settings: no proxy is configured.
package norterex;

public final class ProxySettings {
}
