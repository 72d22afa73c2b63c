/*
 * Wraps one S3 object key in the bucket supplied by S3ClientManager and offers file-like
 * operations on it: streaming reads, uploads, deletes, existence checks and listings. The key is
 * normalized once in the constructor, and the calls shown send it unchanged to the shared client.
 * Writes through getOutputStream go to a local temporary file, which the TransferManager uploads
 * only when the returned stream is closed. Object metadata is fetched lazily into metadataCache
 * and cleared after a delete or a stream upload, so the next length or timestamp read fetches it
 * again.
 */
package com.cyririx.resource.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.cyririx.exceptions.AppException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

public class S3Facade {

    @Getter
    private final String object;
    @Getter
    private ObjectMetadata metadataCache;

    public S3Facade(final String object) {
        String normalizedObject = object == null ? "" : object;

        // Lower-casing with Locale.ENGLISH keeps the result independent of the default locale, and
        // backslashes become slashes. For example, "\Docs\A.TXT" becomes "/docs/a.txt" and then
        // "docs/a.txt" below. Only one leading slash is removed, so "//x" keeps "/x".
        normalizedObject = normalizedObject.toLowerCase(Locale.ENGLISH).replace("\\", "/");
        if (normalizedObject.startsWith("/")) {
            this.object = normalizedObject.substring(1);
        } else {
            this.object = normalizedObject;
        }
    }

    public InputStream getInputStream() {
        return getClient().getObject(getBucket(), object).getObjectContent();
    }

    public void delete() {
        getClient().deleteObject(getBucket(), object);
        metadataCache = null;
    }

    public OutputStream getOutputStream() throws IOException {
        // Bytes written by the caller land in this temporary file, and nothing reaches S3 until
        // close.
        final File tempFile = Files.createTempFile("s3-transfer-", ".tmp").toFile();
        final FileOutputStream fos = new FileOutputStream(tempFile);
        // Runs on the first close of the returned stream, after the file stream is closed, so the
        // upload sees the complete file. The close blocks until the upload finishes, and the
        // temporary file is deleted and the cache cleared only after that. IO and interrupt
        // failures surface from close as AppException.
        return new CloseNotifyingOutputStream(fos, () -> {
            try {
                final PutObjectRequest request = getPutObjectRequest(tempFile);
                final Upload upload = getTransferManager().upload(request);
                upload.waitForCompletion();
                Files.delete(tempFile.toPath());
                metadataCache = null;
            } catch (IOException | InterruptedException ex) {
                throw new AppException("Issue saving file to S3", ex);
            }
        });
    }

    /**
     * SneakyThrows lets InterruptedException from waitForCompletion escape without a throws
     * clause.
     */
    @SneakyThrows({AmazonClientException.class, AmazonServiceException.class, InterruptedException.class})
    public void putInputStream(final InputStream inputStream, final long size) {
        final PutObjectRequest request = getPutObjectRequest(inputStream, size);
        final Upload upload = getTransferManager().upload(request);
        upload.waitForCompletion();
    }

    public boolean directoryExists() {
        return itemExists(ExistsType.FOLDER);
    }

    public boolean fileExists() {
        return itemExists(ExistsType.FILE);
    }

    /**
     * The prefix has no trailing slash, so "foo/bar" can match the object "foo/bar", which sorts
     * first. The folder "foo/bar/" is looked up with its own prefix, because siblings such as
     * "foo/bar-1" sort before it.
     */
    public boolean itemExists(final ExistsType existsType) {
        // Assuming that a match should count
        // either foo/bar or foo/bar/ will match
        final String normalizedName = normalizeItem(object);
        // With delimiter "/", keys below "foo/bar/" are folded into a common prefix instead of
        // object summaries, so only keys such as "foo/bar" or "foo/bar.txt" can be the first
        // summary compared below.
        final ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request().withBucketName(getBucket())
                .withPrefix(normalizedName)
                .withMaxKeys(2)
                .withDelimiter("/"); // Add delimiter to only get "one level"
        // Skipped for FILE. Any single key under name + "/" proves the folder, so one key is
        // enough.
        final boolean folderExists = existsType != ExistsType.FILE && !getClient().listObjectsV2(new ListObjectsV2Request()
                .withBucketName(getBucket()).withPrefix(normalizedName + "/").withMaxKeys(1)).getObjectSummaries().isEmpty();
        if (existsType == ExistsType.FOLDER) {
            return folderExists;
        }
        final ListObjectsV2Result listing = getClient().listObjectsV2(listObjectsRequest);
        if (existsType == ExistsType.BOTH) {
            return folderExists
                    || (!listing.getObjectSummaries().isEmpty() && normalizeItem(listing.getObjectSummaries().get(0).getKey()).equals(normalizedName));
        }

        // Look in the list of file names
        return !listing.getObjectSummaries().isEmpty() && normalizeItem(listing.getObjectSummaries().get(0).getKey()).equals(normalizedName);
    }

    public boolean exists() {
        return itemExists(ExistsType.BOTH);
    }

    public long getLength() {
        return getMetadata().getContentLength();
    }

    public long getLastModified() {
        return getMetadata().getLastModified().getTime();
    }

    public List<S3ListItem> listDirectory() {
        String normalizedPath = object;
        if (!object.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }
        // For example, "docs" becomes "docs/", so only direct children come back, while "" or "/"
        // ends as "", which lists the top level of the bucket.
        if (normalizedPath.length() == 1) {
            normalizedPath = "";
        }
        return listContents(normalizedPath, null);
    }

    public List<S3ListItem> listContents() {
        // Uses the key as a raw prefix, so "rep" returns both the object "report.txt" and the
        // folder prefix "rep/".
        return listContents(object, null);
    }

    private PutObjectRequest getPutObjectRequest(final InputStream inputStream, final long size) {
        final ObjectMetadata metadata = new ObjectMetadata();
        // Giving the length up front lets the SDK stream the data instead of buffering it to
        // measure it.
        metadata.setContentLength(size);
        // Both request builders ask S3 for AES-256 server-side encryption.
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        return new PutObjectRequest(getBucket(), object, inputStream, metadata);
    }

    private PutObjectRequest getPutObjectRequest(final File file) {
        final PutObjectRequest request = new PutObjectRequest(getBucket(), object, file);
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        request.setMetadata(metadata);
        return request;
    }

    private static String normalizeItem(final String path) {
        // Removes at most one trailing slash: "a/b/" gives "a/b", and "a//" gives "a/".
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Collects every page of a delimited listing, and maxKeys, when given, limits each page rather
     * than the total. Each page appends its object summaries before its common prefixes, so
     * folders are not sorted among files.
     */
    private List<S3ListItem> listContents(final String prefix, final Integer maxKeys) {
        String continuationToken = null;

        final List<S3ListItem> contents = new ArrayList<>();
        do {
            final ListObjectsV2Request listObjectsRequest = new ListObjectsV2Request().withBucketName(getBucket()).withDelimiter("/");
            // A blank prefix is left unset so the listing covers the bucket's top level.
            if (StringUtils.isNotBlank(prefix)) {
                listObjectsRequest.setPrefix(prefix);
            }
            if (maxKeys != null) {
                listObjectsRequest.setMaxKeys(maxKeys);
            }
            if (continuationToken != null) {
                listObjectsRequest.setContinuationToken(continuationToken);
            }

            final ListObjectsV2Result listing = getClient().listObjectsV2(listObjectsRequest);
            contents.addAll(listing.getObjectSummaries()
                    .stream()
                    .map(S3ListItem::fromObjectSummary)
                    .collect(Collectors.toList()));

            contents.addAll(listing.getCommonPrefixes()
                    .stream()
                    .map(S3ListItem::fromFolder)
                    .collect(Collectors.toList()));
            continuationToken = listing.getNextContinuationToken();
        } while (StringUtils.isNotBlank(continuationToken));
        return contents;
    }

    public boolean isDirectory() {
        // Decided by the trailing slash alone, without any request.
        return object.endsWith("/");
    }

    private ObjectMetadata getMetadata() {
        if (metadataCache == null) {
            metadataCache = getClient().getObjectMetadata(getBucket(), object);
        }
        return metadataCache;
    }

    public AmazonS3 getClient() {
        return S3ClientManager.getClient();
    }

    TransferManager getTransferManager() {
        return S3ClientManager.getTransferManager();
    }

    public String getBucket() {
        return S3ClientManager.getBucket();
    }

    public enum ExistsType {
        FILE, FOLDER, BOTH;
    }

    @Slf4j
    private static class CloseNotifyingOutputStream extends OutputStream {
        private final OutputStream outputStream;
        private boolean isOpen = true;
        private final Runnable[] listeners;

        CloseNotifyingOutputStream(final OutputStream outputStream, final Runnable... listeners) {
            this.outputStream = outputStream;
            this.listeners = Arrays.copyOf(listeners, listeners.length);
        }

        @Override
        public void write(int b) throws IOException {
            outputStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            outputStream.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // The wrapped stream is closed before the listeners run, so they see every written
            // byte.
            outputStream.close();
            // Later closes still close the wrapped stream but skip the listeners.
            if (isOpen) {
                for (Runnable listener : listeners) {
                    listener.run();
                }
            }
            isOpen = false;
        }
    }
}
