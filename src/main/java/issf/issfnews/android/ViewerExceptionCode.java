package issf.issfnews.android;

/**
 * Error codes, grouped in 200's by category.
 */
public enum ViewerExceptionCode
{
  /**
   * Each block starts at a multiple of 200 from 1000, and codes step by 10 within a block. For
   * example, NOT_ENOUGH_SPACE_TO_DOWNLOAD at 2240 falls in the 2200 to 2399 download block.
   * Exception messages show the constant's name, so renaming a constant changes message text even
   * though the number stays the same.
   */
  NETWORK_UNAVAILABLE(1000),                             // there's no network connection available
  UNKNOWN_ERROR(1200),                                   // unspecified failure
  INVALID_TICKET(1210),                                  // the ticket sent with the request does not authorize for the access requested

  INVALID_ARGUMENTS(1400),                               // bad request arguments submitted by client
  NOT_FOUND(1410),                                       // service or information not found on request
  SERVICE_UNAVAILABLE(1420),                             // a non-descript but clear error indicating that the service requested is not available
  UNAUTHORIZED(1430),

  INVALID_PURCHASE(1440),                                // the user-generated purchase no longer exists in their user account (e.g. credit card expired)
  INVALID_BROKER(1450),                                  // the broker-generated purchase is no longer "valid" (e.g. App Store transaction gone bad)
  STORE_DOWN(1460),                                      // the remote app store appears to be down
  PUBLICATION_CONFIGURATION(1470),                       // no service configuration was available for the publication requested
  VERIFICATION_FAILED(1480),                             // a verification check failed
  INVALID_CREDENTIALS(1490),                             // login credentials provided are invalid

  BAD_RESPONSE(1600),                                    // general error indicating that a gateway received bad input, or a bad gateway from upstream
  UNEXPECTED_CONTENT_TYPE(1610),                         // an HTTPUrlConnection response had an unexpected Content-Type

  INTERNAL_SERVER_ERROR(1800),                           // general error indicating some kind on bug/oversight in the server (normally 500)
  PARSE_ERROR(1810),                                     // an error class indicating we had an error parsing some JSON

  DOUBLE_COMPLETION(2000),                               // could not begin the operation because it was previously completed
  INVALID_OPERATION_STATE(2010),                         // attempted to make an operation transition from current state to a new state that isn't allowed

  APP_VERSION_NOT_SUPPORTED(2200),                       // Download cannot complete because the application in the .aml requires a version of the DPS app that is newer than the version installed on the device.
  DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),                  // Server rejected the completion request for the download (it never accepted the download)
  DOWNLOAD_VERIFICATION_FAILED(2220),                    // The server told us the download was verified, but we verified it locally as invalid
  ENTITLEMENT_VERIFICATION_FAILED(2230),                 // We were unable to authenticate the download for the updated Folio.
  NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),                    // The storage device does not have enough space to store the downloaded files, SD card _or_ internal storage.
  SD_FILESYSTEM_ERROR(2250),                             // An error occurred creating the directory for the download on the SD card
  EXTERNAL_STORAGE_ERROR(2260),                          // Error creating the download directory or persisting the file.
  FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),              // the format version of the Folio is not supported by this version of the Viewer
  DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),                  // Failed to download Article assets (e.g., images).

  NO_FREE_DISK_SPACE(2400),                              // an error class indicating that we couldn't write to disk because there isn't enough space.
  FULFILLMENT_ERROR(2410),                               // general fulfillment error code (e.g. for a failed in-app store charge)
  ENTITLEMENT_ERROR(2420),                               // general entitlement error code (e.g. for when the entitlement check at login fails)

  INTERNAL_FILESYSTEM_EXCEPTION(2600),                   // Internal I/O error (e.g. to/from the application directory)
  EXTRACTION_EXCEPTION(2610),                            // Error extracting the .aml archive
  INVALID_MD5(2620),                                     // The MD5 hash provided by the server does not match the locally calculated one.

  /**
   * The only code in the 2800 block.
   */
  PURCHASING_EXCEPTION(2800);
  
  
  private final int                   _code;
  
  /**
   * Nothing checks that codes are unique, so a duplicate number compiles and only shows up where
   * codes are compared.
   */
  ViewerExceptionCode(int code)
  {
    _code = code;
  }
  
  /**
   * Returns the assigned number, which differs from ordinal(). Reordering the constants changes
   * ordinal() but leaves these numbers unchanged.
   */
  public int getCode()
  {
    return _code;
  }
}
