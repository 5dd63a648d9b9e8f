/*
 * Picks one rendition per issue for the current device. filterFolioByRenditions groups folios by
 * issue and, while the kept folio is not viewable, ranks rivals with compareFolioRenditions. That
 * method tries three tests in turn: an exact fit to the display, covering the display (with pixel
 * count as a tie-break), then the least letter-boxed area. Each test scores portrait and landscape
 * separately and skips any orientation the folio does not support.
 */
package issf.issfnews.android.utils;

import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.TargetDimension;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * General purpose utilities for evaluating and working with folio renditions.
 */
@Singleton
public class RenditionUtils {

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioDescriptorUtils _folioDescriptorUtils;


	@Inject
	public RenditionUtils(){}

	/**
	 * Keeps the first folio seen for each key and replaces it only while the kept one is not
	 * viewable. A viewable newcomer then always wins; otherwise the better-ranked rendition wins,
	 * and on a rank tie the earlier non-null date wins. A kept viewable folio is never replaced,
	 * and an empty list gives an empty result.
	 */
	public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {
		Map<String,FolioDescriptor> facade = new HashMap<String, FolioDescriptor>();
		// Display sizes and orientation are read once, so every comparison in one call uses the
		// same device values.
		Dimension portraitSpace = _deviceUtils.getPortraitDisplaySpace();
		Dimension landscapeSpace = _deviceUtils.getLandscapeDisplaySpace();
		Orientation preferredOrientation = _deviceUtils.getDefaultOrientation();

		for(FolioDescriptor folio: folios) {
			String issueName = folio.issueId;
			// Stage folios are keyed by issue id plus subpath, so each stage variant keeps its own
			// entry instead of competing with the issue's other renditions.
			if(_folioDescriptorUtils.isStage(folio)) {
				issueName = issueName + "_" + folio.subpath;
			}
			FolioDescriptor prev = facade.get(issueName);
			if(prev == null) {
				facade.put(issueName, folio);
			}
			else if(!_folioDescriptorUtils.isViewable(prev)) {
				if(_folioDescriptorUtils.isViewable(folio)) {
					facade.put(issueName, folio);
				}
				else {
					final int compareResult = compareFolioRenditions(folio, prev, portraitSpace, landscapeSpace, preferredOrientation);
					if(compareResult > 0) {
						facade.put(issueName, folio);
					}
					else if(compareResult == 0) {
						final Date folioDate = folio.date;
						final Date prevDate = prev.date;
						// A dated folio replaces an undated one; two undated folios, or an undated
						// newcomer, leave the kept folio in place.
						if((folioDate != null && prevDate == null) || (folioDate != null && prevDate != null && folioDate.before(prevDate))) {
							facade.put(issueName, folio);
						}
					}
				}
			}
		}
		// Values come from a HashMap, so the output order does not follow the input order.
		return new ArrayList<FolioDescriptor>(facade.values());
	}

	/**
	 * Determine the canvas of the target folio.
	 */
	protected Integer getFolioPixelCount(FolioDescriptor foliodescriptor) {
		// Canvas area as narrow times wide, e.g. 768 by 1024 gives 786432; used only to break ties
		// between renditions where neither covers the display.
		int portraitHeight = foliodescriptor.targetDimensions.narrowDimension;
		int landscapeHeight = foliodescriptor.targetDimensions.wideDimension;
		return new Integer(portraitHeight * landscapeHeight);
	}


	/**
	 * Determine if foliodescriptor's target dimensions exceed the display area
	 */
	protected Map<Orientation,Integer> largerThanDisplaySpace(
			FolioDescriptor foliodescriptor, Dimension portraitSpace, Dimension landscapeSpace) {
		// An orientation scores 1 only if the folio supports it and both target sides reach the
		// display sides. Landscape compares the narrow side to the display height and the wide
		// side to the display width, so the sum ranges 0 to 2.
		Map<Orientation,Integer> value = new HashMap<Orientation, Integer>();
		value.put(Orientation.LANDSCAPE, 0);
		value.put(Orientation.PORTRAIT, 0);
		SupportedOrientations mode = _folioDescriptorUtils.evaluateSupportedOrientations(foliodescriptor);
		TargetDimension dimension = foliodescriptor.targetDimensions;
		// A null mode from evaluateSupportedOrientations is treated as supporting both
		// orientations, here and in the other scoring methods.
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.PORTRAIT_ONLY) {
			if(dimension.narrowDimension >= portraitSpace.width && dimension.wideDimension >= portraitSpace.height) {
				value.put(Orientation.PORTRAIT, 1);
			}
		}
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.LANDSCAPE_ONLY) {
			if(dimension.narrowDimension >= landscapeSpace.height && dimension.wideDimension >= landscapeSpace.width) {
				value.put(Orientation.LANDSCAPE, 1);
			}
		}
		return value;
	}

	/**
	 * Determine the area of the content letter-boxed as the folio descriptor is resized to match the display space.
	 */
	protected Map<Orientation,Integer> getFolioLetterBoxArea(FolioDescriptor foliodescriptor, Dimension portraitSpace, Dimension landscapeSpace) {
		// An unsupported orientation keeps Integer.MAX_VALUE, the worst score, because
		// compareFolioRenditions prefers the smaller unused area.
		Map<Orientation,Integer> value = new HashMap<Orientation,Integer>();
		value.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
		value.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
		SupportedOrientations mode = _folioDescriptorUtils.evaluateSupportedOrientations(foliodescriptor);
		TargetDimension dimension = foliodescriptor.targetDimensions;
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.PORTRAIT_ONLY) {
			// Scale to fill the display height and check the width; if it overflows, fit the width
			// instead and count the unused strip. Example: 768x1024 on portrait space 800x1280
			// scales to width 960 > 800, so the height becomes 1066 and the unused area is 800 *
			// 214 = 171200.
			final int portraitScaled = (int) ((float)dimension.narrowDimension * portraitSpace.height / dimension.wideDimension);
			if(portraitScaled > portraitSpace.width) {
				final int landscapeScaled = (int) ((float)dimension.wideDimension * portraitSpace.width / dimension.narrowDimension);
				value.put(Orientation.PORTRAIT, portraitSpace.width * (portraitSpace.height - landscapeScaled));
			}
			else {
				value.put(Orientation.PORTRAIT, portraitSpace.height * (portraitSpace.width - portraitScaled));
			}
		}
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.LANDSCAPE_ONLY) {
			// Same computation for landscape: landscapeScaled is the width at full display height,
			// and portraitScaled is the height at full display width.
			final int landscapeScaled = (int) ((float)dimension.wideDimension * landscapeSpace.height / dimension.narrowDimension);
			if(landscapeScaled > landscapeSpace.width) {
				final int portraitScaled = (int) ((float)dimension.narrowDimension * landscapeSpace.width / dimension.wideDimension);
				value.put(Orientation.LANDSCAPE, landscapeSpace.width * (landscapeSpace.height - portraitScaled));
			}
			else {
				value.put(Orientation.LANDSCAPE, landscapeSpace.height * (landscapeSpace.width - landscapeScaled));
			}
		}
		return value;
	}



	/**
	 * Determine if foliodescriptor's target dimensions match the display area.
	 */
	protected Map<Orientation,Integer> matchDisplaySpace(FolioDescriptor foliodescriptor, Dimension portraitSpace, Dimension landscapeSpace, Orientation preferredOrientation) {
		Map<Orientation,Integer> value = new HashMap<Orientation, Integer>();
		value.put(Orientation.LANDSCAPE, 0);
		value.put(Orientation.PORTRAIT, 0);
		SupportedOrientations mode = _folioDescriptorUtils.evaluateSupportedOrientations(foliodescriptor);
		TargetDimension dimension = foliodescriptor.targetDimensions;
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.PORTRAIT_ONLY) {
			if(dimension.narrowDimension == portraitSpace.width && dimension.wideDimension == portraitSpace.height) {
				// Only an exact size match scores: 2 in the preferred orientation and 1 otherwise,
				// so the sum ranges 0 to 3.
				value.put(Orientation.PORTRAIT, preferredOrientation == Orientation.PORTRAIT ? 2 : 1);
			}
		}
		if(mode == null || mode == SupportedOrientations.BOTH || mode == SupportedOrientations.LANDSCAPE_ONLY) {
			if(dimension.narrowDimension == landscapeSpace.height && dimension.wideDimension == landscapeSpace.width) {
				value.put(Orientation.LANDSCAPE, preferredOrientation == Orientation.LANDSCAPE ? 2 : 1);
			}
		}
		return value;
	}


	/**
	 * Rank the acceptability of two folio renditions. A positive value indicates the first rendition is better suited to
	 * the target device.
	 */
	protected int compareFolioRenditions(FolioDescriptor first, FolioDescriptor second, Dimension portraitSpace, Dimension landscapeSpace, Orientation preferredOrientation) {
		int result = 0;
		
		// first check orientation equivalence
		Map<Orientation,Integer> weights1 = matchDisplaySpace(first, portraitSpace, landscapeSpace, preferredOrientation);
		Integer orCompare1 = weights1.get(Orientation.PORTRAIT) + weights1.get(Orientation.LANDSCAPE);
		Map<Orientation,Integer> weights2 = matchDisplaySpace(second, portraitSpace, landscapeSpace, preferredOrientation);
		Integer orCompare2 = weights2.get(Orientation.PORTRAIT) + weights2.get(Orientation.LANDSCAPE);
		// Exact matches decide whenever either rendition has one; e.g. a portrait match with
		// portrait preferred (2) beats a landscape match (1), giving a positive result.
		if(orCompare1 > 0 || orCompare2 > 0) {
			result = orCompare1.compareTo(orCompare2);
		}
		else {
			// second check for greater dimensions match
			weights1 = largerThanDisplaySpace(first, portraitSpace, landscapeSpace);
			orCompare1 = weights1.get(Orientation.PORTRAIT) + weights1.get(Orientation.LANDSCAPE);
			weights2 = largerThanDisplaySpace(second, portraitSpace, landscapeSpace);
			orCompare2 = weights2.get(Orientation.PORTRAIT) + weights2.get(Orientation.LANDSCAPE);
			// The product is zero when either sum is 0. Unequal sums then mean only one covers the
			// display, so coverage wins; equal sums here can only be 0 and 0, leaving pixel count
			// to decide.
			if(orCompare1 * orCompare2 == 0) {
				// at least one does not exceed the display space, the larger match gets the vote
				if(!orCompare1.equals(orCompare2)) {
					result = orCompare1.compareTo(orCompare2);
				}
				else {
					// many alternatives. Take the largest.
					result = getFolioPixelCount(first).compareTo(getFolioPixelCount(second));
				}
			}
			else {
				// third check for most area utilized with letter-box scaling
				weights1 = getFolioLetterBoxArea(first, portraitSpace, landscapeSpace);
				// Reached only when both cover the display in some orientation. The smaller unused
				// area in the preferred orientation wins, hence the negated comparison, and the
				// other orientation breaks ties.
				orCompare1 = weights1.get(preferredOrientation);
				weights2 = getFolioLetterBoxArea(second, portraitSpace, landscapeSpace);
				result = -1 * orCompare1.compareTo(weights2.get(preferredOrientation));
				if(result == 0) {
					Orientation backup = preferredOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
					result = -1 * weights1.get(backup).compareTo(weights2.get(backup));
				}
			}
		}
		return result;
	}

}
