/*
 * Declares one operation that saves a trainee by id, name and description.
 */
package com.cyririx;

import com.cyririx.annotations.PublicApi;

@PublicApi
public interface Trainee {
    void saveTrainee(String id, String name, String description);
}
