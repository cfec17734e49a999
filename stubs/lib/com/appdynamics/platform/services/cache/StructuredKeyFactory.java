// Stand-in for the cache key-factory interface of another module of the maker (served by no
// registry): a plain declaration with the members that LoggedInUserEntity.Factory implements.
package com.appdynamics.platform.services.cache;

public interface StructuredKeyFactory<K> {
    K intern(K key);

    byte[] serialize(K key);
}
