/*
 * Queues a user by id, optionally with a document type override.
 */
package com.cyririx;

import com.cyririx.annotations.PublicApi;

@PublicApi
public interface TrainingGaps {

    void queueUser(String userId);

    void queueUser(String userId, String documentTypeOverride);
}
