/*
 * Immutable listing entry built either from an object summary, with key, last-modified millis and
 * size, or from a common-prefix string.
 */
package com.cyririx.resource.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class S3ListItem {
    private final String key;
    private final long lastModified;
    private final long size;

    public static S3ListItem fromObjectSummary(final S3ObjectSummary objectSummary) {
        return S3ListItem.builder()
                .key(objectSummary.getKey())
                .lastModified(objectSummary.getLastModified().getTime())
                .size(objectSummary.getSize())
                .build();
    }

    /**
     * Folder entries carry only the key; lastModified and size stay 0.
     */
    public static S3ListItem fromFolder(final String folder) {
        return S3ListItem.builder()
                .key(folder)
                .build();
    }
}
