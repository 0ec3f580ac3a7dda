package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/** Stand-in for the Atlassian ActiveObjects plug-in's service: the members this project calls. */
public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    void delete(RawEntity<?>... entities);

    <K> int count(Class<? extends RawEntity<K>> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);
}
