/*
 * Identifies a user by account id and user id and serves as a cache key. equals and hashCode both
 * use the two ids, and the nested Factory turns a key into bytes for the structured cache. Both
 * ids are boxed, so either may be null.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.platform.services.cache.StructuredKeyFactory;
import com.google.common.base.Charsets;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.beans.ConstructorProperties;
import java.util.Objects;

public class LoggedInUserEntity {
    private Long accountId;
    private Long userId;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {

        if ( o == this ) {
            return true;
        }

        if ( !( o instanceof LoggedInUserEntity ) ) {
            return false;
        }

        LoggedInUserEntity other = (LoggedInUserEntity)o;

        // Objects.equals treats two null ids as equal, so two instances with both fields unset
        // compare equal.
        if ( Objects.equals( accountId, other.getAccountId() )
                && Objects.equals( userId, other.getUserId() ) ) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return HashCodeUtil.calculateHashCode2( accountId, userId );
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getUserId() {
        return userId;
    }
    
    public void setAccountId ( Long accountId ) {
        this.accountId = accountId;
    }
    
    public void setUserId ( Long userId ) {
        this.userId = userId;
    }
    
    public LoggedInUserEntity() {
    }

    @ConstructorProperties({ "accountId", "userId" })
    public LoggedInUserEntity(
            final Long accountId,
            final Long userId)            
    {
        this.accountId = accountId;
        this.userId = userId;
    }
    /**
     * Adapts this class to StructuredKeyFactory. intern hands back the same instance it receives,
     * and serialize builds the key bytes.
     */
    public static class Factory implements
            StructuredKeyFactory<LoggedInUserEntity> {

        @Override
        public LoggedInUserEntity intern(LoggedInUserEntity key) {
            return key;
        }

        @Override
        public byte[] serialize(LoggedInUserEntity key) {
            // Writes accountId, a colon, userId and a colon as UTF-8 bytes. For account 7 and user
            // 42 that gives "7:42:", and a null id is written as the text null.
            return ( ""
                    + key.accountId + ':' + key.userId + ':' )
                            .getBytes(Charsets.UTF_8);
        }
    }
}
