package com.atlassian.sal.api.transaction;

/** Stand-in for the Atlassian SAL API type of this name. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
