// Stand-in for the platform's cache availability policy; the in-memory cache has no replicas.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
