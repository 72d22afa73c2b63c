/*
 * Builds and caches the process-wide S3 client and transfer manager from the "s3" vault secret. It
 * also derives bucket names and credentials from that same map. getClient and getTransferManager
 * create both lazily under the class lock and subscribe to changes of the "s3" static
 * configuration. A change drops the client and the subscription, so the next call rebuilds both
 * objects and subscribes again. createClient and bucketExists(Map) work on a caller-given map
 * without touching the cache.
 */
package com.cyririx.resource.s3;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigService;
import com.cyririx.systemconfiguration.staticconfiguration.StaticConfigSubscriber;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.lang.NonNull;

public final class S3ClientManager {

  /**
   * Shared by every caller; clearClient resets it to null, which triggers a rebuild on the next
   * access.
   */
  private static AmazonS3 client;
  private static TransferManager transferManager;
  /**
   * Created once and never reset, so its region comes from the first map that needed role
   * credentials.
   */
  private static AWSSecurityTokenService stsClient;

  private static final String S3_ACCESS_KEY_KEY = "access_key";
  private static final String S3_SECRET_KEY_KEY = "secret_key";
  private static final String S3_BUCKET = "bucket";
  private static final String S3_URL = "url";
  private static final String S3_REGION = "region";
  private static final String S3_CUSTOMER_IDENTIFIER = "identifier";
  private static final String S3_ROLE = "role";
  private static final String S3_ASSUME_ROLE_DURATION = "assume_role_duration";
  private static final String S3_STATIC_CONFIG_KEY = "s3";
  /**
   * Size in bytes from which the transfer manager splits an upload into multiple parts.
   */
  private static final long MULTI_PART_UPLOAD_THRESHOLD = 5248000L;
  /**
   * Reacts to any change of the "s3" configuration by discarding the cached client.
   */
  private static final StaticConfigSubscriber SUBSCRIBER = change -> clearClient();

  private S3ClientManager() {

  }

  public static synchronized AmazonS3 getClient() {
    initializeClientIfNeeded();
    return client;
  }

  public static synchronized TransferManager getTransferManager() {
    initializeClientIfNeeded();
    return transferManager;
  }

  public static String getBucket() {
    return getBucket(getS3ConfigurationInformation());
  }

  /**
   * The bucket setting is lower-cased and trimmed, then joined to the region with a hyphen: " Docs
   * " in region "us-west-2" gives "docs-us-west-2". With no region in the map or detected for the
   * host, this throws NoFileSystemConfiguredException.
   */
  public static String getBucket(final Map<String, String> s3Info) {
    return s3Info.get(S3_BUCKET).toLowerCase(Locale.ENGLISH).trim() + "-" +
        getRegion(s3Info)
            .orElseThrow(() -> new NoFileSystemConfiguredException("No Region Configured or Discovered"))
            .trim();
  }

  /**
   * Any failure, including missing configuration or credentials, is reported as false.
   */
  public static boolean bucketExists() {
    try {
      getClient().headBucket(new HeadBucketRequest(getBucket()));
      return true;
    } catch (final Exception ex) {
      return false;
    }
  }

  public static boolean bucketExists(final Map<String, String> s3Info) {
    try {
      final String bucket = getBucket(s3Info);
      // Builds a temporary client from the given map; the finally block shuts it down so the check
      // leaves no client open.
      final AmazonS3 s3Client = createClient(s3Info);
      try {
        s3Client.headBucket(new HeadBucketRequest(bucket));
      } finally {
        s3Client.shutdown();
      }
      return true;
    } catch (final Exception e) {
      return false;
    }
  }

  private static synchronized void initializeClientIfNeeded() {
    // Both fields are checked because clearClient nulls only the client, so a rebuild also
    // replaces the transfer manager.
    if (client == null || transferManager == null) {

      final Map<String, String> s3Config = getS3ConfigurationInformation();

      client = createClient(s3Config);
      transferManager = createTransferManager(client);

      // Subscribing happens only when the objects are built. clearClient removes the subscription
      // before the next build adds it again.
      StaticConfigService.getInstance().subscribe(S3_STATIC_CONFIG_KEY, SUBSCRIBER);

    }
  }

  private static synchronized void clearClient() {
    client = null;
    StaticConfigService.getInstance().unsubscribe(S3_STATIC_CONFIG_KEY, SUBSCRIBER);
  }

  public static AmazonS3 createClient(final Map<String, String> s3Info) {
    final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder
        .standard()
        .withCredentials(getCredentialsProvider(s3Info));
    addRegion(builder, s3Info);

    return builder.build();
  }

  private static TransferManager createTransferManager(@NonNull final AmazonS3 s3Client) {
    return TransferManagerBuilder
        .standard()
        .withMultipartUploadThreshold(MULTI_PART_UPLOAD_THRESHOLD)
        .withS3Client(s3Client)
        .build();
  }

  private static AWSCredentialsProvider getCredentialsProvider(final Map<String, String> s3Info) {
    // Static keys take precedence when both options are present. With an identifier, the role is
    // assumed through STS, using the identifier as the external id and the configured session
    // duration.
    if (s3Info.containsKey(S3_ACCESS_KEY_KEY)) {
      final AWSCredentials credentials = new BasicAWSCredentials(s3Info.get(S3_ACCESS_KEY_KEY),
          s3Info.get(S3_SECRET_KEY_KEY));
      return new AWSStaticCredentialsProvider(credentials);
    }

    if (s3Info.containsKey(S3_CUSTOMER_IDENTIFIER)) {
      return new STSAssumeRoleSessionCredentialsProvider.Builder(s3Info.get(S3_ROLE), "MasterControlRole")
          .withExternalId(s3Info.get(S3_CUSTOMER_IDENTIFIER))
          .withRoleSessionDurationSeconds(assumeRoleDuration(s3Info))
          .withStsClient(getStsClient(s3Info))
          .build();
    }

    throw new NoFileSystemConfiguredException("No authentication setup");
  }

  /**
   * Returns seconds from assume_role_duration, or the provider's default when the key is absent. A
   * non-numeric value throws NumberFormatException.
   */
  private static int assumeRoleDuration(final Map<String, String> s3Info) {
    final String durationString = s3Info.getOrDefault(S3_ASSUME_ROLE_DURATION,
        Integer.toString(STSAssumeRoleSessionCredentialsProvider.DEFAULT_DURATION_SECONDS));
    return Integer.parseInt(durationString);
  }

  private static synchronized AWSSecurityTokenService getStsClient(final Map<String, String> s3Info) {
    if (stsClient == null) {
      final AWSSecurityTokenServiceClientBuilder builder = AWSSecurityTokenServiceClientBuilder.standard();

      if (s3Info.containsKey(S3_REGION)) {
        builder.setRegion(s3Info.get(S3_REGION));
      }

      stsClient = builder.build();
    }

    return stsClient;
  }

  private static void addRegion(final AmazonS3ClientBuilder clientBuilder,
                                final Map<String, String> s3ConfigurationInformation) {
    // A custom url switches to path-style access against that endpoint, signed for the SDK's US
    // Standard region, and skips the region lookup.
    if (s3ConfigurationInformation.containsKey(S3_URL)) {

      clientBuilder
          .withPathStyleAccessEnabled(true)
          .setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
              s3ConfigurationInformation.get(S3_URL),
              Region.US_Standard.getFirstRegionId())
          );
    } else {
      clientBuilder.setRegion(getRegion(s3ConfigurationInformation).orElseThrow(() ->
          new NoFileSystemConfiguredException("No Region Configured or Discovered")));
    }
  }

  /**
   * Uses the configured region first, then the region the SDK detects for the host it runs on. The
   * result is empty when neither is known.
   */
  private static Optional<String> getRegion(final Map<String, String> s3Info) {
    if (s3Info.containsKey(S3_REGION)) {
      return Optional.of(s3Info.get(S3_REGION));
    } else if (Regions.getCurrentRegion() != null) {
      return Optional.of(Regions.getCurrentRegion().getName());
    }

    return Optional.empty();
  }

  /**
   * A missing secret throws NoFileSystemConfiguredException, so client creation and getBucket()
   * fail with it.
   */
  private static Map<String, String> getS3ConfigurationInformation() {
    return StaticConfigService
        .getVaultSecret(S3_STATIC_CONFIG_KEY)
        .orElseThrow(NoFileSystemConfiguredException::new);
  }
}
