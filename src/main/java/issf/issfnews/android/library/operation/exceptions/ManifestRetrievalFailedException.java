package issf.issfnews.android.library.operation.exceptions;

import issf.issfnews.android.ViewerExceptionCode;

/**
 * The communications with the manifest service failed.
 */
public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {

    /**
     * Construct a @ManifestRetrievalFailedException.
     * 
     * @param errorCode the problem encountered when retrieving the manifest.
     */
    public ManifestRetrievalFailedException(final ViewerExceptionCode errorCode) {
        super(errorCode);
    }
    
    /**
     * Construct a @ManifestRetrievalFailedException for ViewerExceptionCode.UNKNOWN_ERROR .
     */
    public ManifestRetrievalFailedException() {
        // The no-argument form always reports UNKNOWN_ERROR. The user-facing text is inherited and
        // is the same for every code.
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
    
    private static final long serialVersionUID = 1L;

}
