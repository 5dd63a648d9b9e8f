package issf.issfnews.android.library.preview;

import com.google.common.base.Objects;

import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.Orientation;

/**
 * Names one preview image: a folio's cover in one orientation at one size. Immutable. Two
 * descriptors are equal when they name the same folio id, orientation and dimensions.
 */
public class PreviewDescriptor {

    /**
     * The aspect used when the folio has no target dimensions: 1024x768.
     */
    private static final TargetDimension DEFAULT_TARGET_DIMENSIONS = new TargetDimension(1024, 768);

    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    /**
     * The height follows from the width and the folio's target dimensions in that orientation.
     * For example, width 300 of a 1024x768 folio gives 300x400 in portrait and 300x225 in
     * landscape.
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;

        TargetDimension target = folio.getTargetDimensions();
        if (target == null || target.wideDimension <= 0 || target.narrowDimension <= 0) {
            target = DEFAULT_TARGET_DIMENSIONS;
        }
        final int height;
        if (orientation == Orientation.LANDSCAPE) {
            height = Math.round((float) width * target.narrowDimension / target.wideDimension);
        } else {
            height = Math.round((float) width * target.wideDimension / target.narrowDimension);
        }
        this.dimensions = new Dimension(width, height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PreviewDescriptor)) {
            return false;
        }
        PreviewDescriptor other = (PreviewDescriptor) o;
        return Objects.equal(folio.getId(), other.folio.getId())
                && orientation == other.orientation
                && dimensions.equals(other.dimensions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(folio.getId(), orientation, dimensions);
    }

    @Override
    public String toString() {
        return folio.getId() + " " + orientation + " " + dimensions;
    }
}
