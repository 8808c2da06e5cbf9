// Stand-in for the host platform: the registry of remote services. No host runs here, so it holds
// none and callers fall back to creating the implementation themselves.
package kd.bos.service;

public class ServiceFactory {

    public static Object getService(Class<?> serviceType) {
        return null;
    }
}
